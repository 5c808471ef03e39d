/*
 * Checked exception, a subclass of the configuration base, for an end-session (logout) endpoint
 * that is absent or invalid. It carries only a message.
 */
package com.vs.interop.openid.connect.exceptions;

/**
 * Configuration error : EndSessionEndpointURI not set or incorrect.
 */
public class EndSessionEndpointURINotSetException extends OpenIDConnectConfigurationException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message Error message
	 */
	public EndSessionEndpointURINotSetException(String message) {
		super(message);
	}
}
