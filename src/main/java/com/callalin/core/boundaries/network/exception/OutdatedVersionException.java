/*
 * Network exception for an outdated version, built with a fixed detail message.
 */
package com.callalin.core.boundaries.network.exception;

public class OutdatedVersionException extends NetworkException {

  private static final String DETAIL_MESSAGE = "Outdated version";

  public OutdatedVersionException() {
    super( DETAIL_MESSAGE );
  }
}
