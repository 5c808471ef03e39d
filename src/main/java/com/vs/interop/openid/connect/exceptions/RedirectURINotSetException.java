/*
 * Checked exception, extending the configuration base, for a redirect URI that is absent or
 * invalid. It carries only a message.
 */
package com.vs.interop.openid.connect.exceptions;

/**
 * Configuration error : RedirectURI not set or incorrect.
 */
public class RedirectURINotSetException extends OpenIDConnectConfigurationException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message Error message
	 */
	public RedirectURINotSetException(String message) {
		super(message);
	}
}
