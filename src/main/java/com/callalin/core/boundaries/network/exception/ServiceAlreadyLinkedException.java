/*
 * Network exception for a service that is already linked, with a fixed detail message.
 */
package com.callalin.core.boundaries.network.exception;

public class ServiceAlreadyLinkedException extends NetworkException {

  private static final String DETAIL_MESSAGE = "Service already linked";

  public ServiceAlreadyLinkedException() {
    super( DETAIL_MESSAGE );
  }
}
