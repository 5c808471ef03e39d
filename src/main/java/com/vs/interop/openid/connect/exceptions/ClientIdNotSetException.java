/*
 * Checked exception for a client id setting that is absent or invalid. OpenIDConnectServiceTest
 * expects getClientId to throw it once the client id property is cleared.
 */
package com.vs.interop.openid.connect.exceptions;

/**
 * Configuration error : ClientId not set or incorrect.
 */
public class ClientIdNotSetException extends OpenIDConnectConfigurationException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message Error message
	 */
	public ClientIdNotSetException(String message) {
		super(message);
	}
}
