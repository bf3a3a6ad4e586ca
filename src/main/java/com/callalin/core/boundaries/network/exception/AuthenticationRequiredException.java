/*
 * Network exception raised when authentication is required, carrying a fixed detail message.
 */
package com.callalin.core.boundaries.network.exception;

public class AuthenticationRequiredException extends NetworkException {

  private static final String DETAIL_MESSAGE = "Authentication required";

  public AuthenticationRequiredException() {
    super( DETAIL_MESSAGE );
  }
}
