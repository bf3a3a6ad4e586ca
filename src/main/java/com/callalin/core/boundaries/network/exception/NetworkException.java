package com.callalin.core.boundaries.network.exception;

/**
 * Base of every failure reported by the network boundary. Body-level errors arrive wrapped: the
 * specific exception is the cause.
 */
public class NetworkException extends Exception {

  public NetworkException() {
    super();
  }

  public NetworkException(String detailMessage) {
    super(detailMessage);
  }

  /**
   * With only a cause, the message becomes the cause's toString().
   */
  public NetworkException(Throwable cause) {
    super(cause);
  }

  public NetworkException(String detailMessage, Throwable cause) {
    super(detailMessage, cause);
  }
}
