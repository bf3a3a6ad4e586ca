/*
 * Network exception for a user that already exists, with a fixed detail message.
 */
package com.callalin.core.boundaries.network.exception;

public class UserAlreadyExistsException extends NetworkException {

  private static final String DETAIL_MESSAGE = "User already exists";

  public UserAlreadyExistsException() {
    super( DETAIL_MESSAGE );
  }
}
