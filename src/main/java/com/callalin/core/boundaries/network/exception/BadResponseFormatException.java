/*
 * Network exception for a bad response format; it wraps the given cause under a fixed message.
 */
package com.callalin.core.boundaries.network.exception;

public class BadResponseFormatException extends NetworkException {

  private static final String DETAIL_MESSAGE = "Bad response format";

  public BadResponseFormatException( Throwable cause ) {
    super( DETAIL_MESSAGE, cause );
  }
}
