/*
 * Checked exception for a scope setting that is absent or invalid. OpenIDConnectServiceTest
 * expects getScope to throw it when the scope property is cleared.
 */
package com.vs.interop.openid.connect.exceptions;

/**
 * Configuration error : Scope not set or incorrect.
 */
public class ScopeNotSetException extends OpenIDConnectConfigurationException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message Error message
	 */
	public ScopeNotSetException(String message) {
		super(message);
	}
}
