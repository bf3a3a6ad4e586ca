/*
 * Network exception for a request timeout, built with a fixed detail message.
 */
package com.callalin.core.boundaries.network.exception;

public class RequestTimeoutException extends NetworkException {

  private static final String DETAIL_MESSAGE = "Request timeout";

  public RequestTimeoutException() {
    super( DETAIL_MESSAGE );
  }
}
