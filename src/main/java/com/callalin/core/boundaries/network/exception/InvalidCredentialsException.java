/*
 * Network exception for invalid credentials, passing a fixed detail message to its superclass.
 */
package com.callalin.core.boundaries.network.exception;

public class InvalidCredentialsException extends NetworkException {

  private static final String DETAIL_MESSAGE = "Invalid credentials";

  public InvalidCredentialsException() {
    super( DETAIL_MESSAGE );
  }
}
