/*
 * Network exception for a malformed authorization key, built with a fixed detail message.
 */
package com.callalin.core.boundaries.network.exception;

public class MalformedAuthorizationKeyException extends NetworkException {

  private static final String DETAIL_MESSAGE = "Malformed authorization key";

  public MalformedAuthorizationKeyException() {
    super( DETAIL_MESSAGE );
  }
}
