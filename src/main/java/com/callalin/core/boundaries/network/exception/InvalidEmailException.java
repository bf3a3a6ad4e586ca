/*
 * Network exception for an invalid email, passing a fixed detail message to its superclass.
 */
package com.callalin.core.boundaries.network.exception;

public class InvalidEmailException extends NetworkException {

  private static final String DETAIL_MESSAGE = "Invalid email";

  public InvalidEmailException() {
    super( DETAIL_MESSAGE );
  }
}
