/*
 * Common parent of every missing-setting and bad-endpoint exception, so callers can handle any
 * configuration problem with one catch. It is checked, and it keeps the message and, from the
 * three-argument constructor, the cause.
 */
package com.vs.interop.openid.connect.exceptions;

/**
 * Base of the OpenID Connect configuration errors: a setting or a provider endpoint that is missing
 * or incorrect.
 */
public class OpenIDConnectConfigurationException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message Error message
	 */
	public OpenIDConnectConfigurationException(String message) {
		super(message);
	}

	/**
	 * @param message Error message
	 * @param cause Cause
	 * @param parameters Message parameters
	 */
	public OpenIDConnectConfigurationException(String message, Throwable cause, String[] parameters) {
		super(message, cause);
	}
}
