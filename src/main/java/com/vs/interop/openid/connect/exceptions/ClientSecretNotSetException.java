/*
 * Checked exception for a client secret that is absent or invalid. OpenIDConnectServiceTest
 * expects getSecret to throw it when the secret property is cleared.
 */
package com.vs.interop.openid.connect.exceptions;

/**
 * Configuration error : ClientSecret not set or incorrect.
 */
public class ClientSecretNotSetException extends OpenIDConnectConfigurationException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message Error message
	 */
	public ClientSecretNotSetException(String message) {
		super(message);
	}
}
