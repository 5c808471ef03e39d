/*
 * Checked exception for a token endpoint URI that is absent or invalid. It extends the
 * configuration base and carries only a message.
 */
package com.vs.interop.openid.connect.exceptions;

/**
 * Configuration error : TokenEndpointURI not set or incorrect.
 */
public class TokenEndpointURINotSetException extends OpenIDConnectConfigurationException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message Error message
	 */
	public TokenEndpointURINotSetException(String message) {
		super(message);
	}
}
