/*
 * Checked exception from a refresh through the execution context when the provider rejects the
 * grant. RefreshAccessTokenTest triggers it by replaying a refresh token that was already used.
 */
package com.vs.interop.openid.connect.exceptions;

/**
 * The refresh token grant got an error response from the provider.
 */
public class RefreshTokenException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message Error message
	 */
	public RefreshTokenException(String message) {
		super(message);
	}
}
