/*
 * Contract for fetching a push token and later releasing it; both calls may throw.
 */
package com.callalin.core.boundaries.pushtokenprovider;

public interface PushTokenProvider {
  String register() throws Exception;
  void unregister() throws Exception;
}
