/*
 * Checked exception for an issuer URI that is absent or invalid. It extends the configuration
 * base, so a single catch covers it.
 */
package com.vs.interop.openid.connect.exceptions;

/**
 * Configuration error : IssuerURI not set or incorrect.
 */
public class IssuerURINotSetException extends OpenIDConnectConfigurationException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message Error message
	 */
	public IssuerURINotSetException(String message) {
		super(message);
	}
}
