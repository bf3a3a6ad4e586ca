/*
 * Network exception for a bad password, carrying a fixed detail message.
 */
package com.callalin.core.boundaries.network.exception;

public class BadPasswordException extends NetworkException {

  private static final String DETAIL_MESSAGE = "Bad password";

  public BadPasswordException() {
    super( DETAIL_MESSAGE );
  }
}
