/*
 * Checked exception for a JWK set URI that is absent or invalid. The second constructor passes the
 * message, the cause and the parameters up to the configuration base, so a failure that occurred
 * while reaching the key set can be kept as the cause.
 */
package com.vs.interop.openid.connect.exceptions;

/**
 * Configuration error : JWKSetURI not set or incorrect.
 */
public class JWKSetURINotSetException extends OpenIDConnectConfigurationException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message Error message
	 */
	public JWKSetURINotSetException(String message) {
		super(message);
	}

	/**
	 * @param message Error message
	 * @param cause Cause
	 * @param parameters Message parameters
	 */
	public JWKSetURINotSetException(String message, Throwable cause, String[] parameters) {
		super(message, cause, parameters);
	}
}
