/*
 * Checked exception from the session-based refresh path when the stored refresh token is refused.
 * RefreshAccessTokenTest triggers it by replaying a refresh token that was already used.
 */
package com.vs.interop.openid.connect.exceptions;

/**
 * The refresh token is no longer accepted (deprecated refresh).
 */
public class RefreshTokenExpiredException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message Error message
	 */
	public RefreshTokenExpiredException(String message) {
		super(message);
	}
}
