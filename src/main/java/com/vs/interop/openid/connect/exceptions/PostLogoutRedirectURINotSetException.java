/*
 * Checked exception for a post-logout redirect URI that is absent or invalid.
 * OpenIDConnectServiceTest expects getPostLogoutRedirectURI to throw it when that property is
 * cleared.
 */
package com.vs.interop.openid.connect.exceptions;

/**
 * Configuration error : PostLogoutRedirectURI not set or incorrect.
 */
public class PostLogoutRedirectURINotSetException extends OpenIDConnectConfigurationException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message Error message
	 */
	public PostLogoutRedirectURINotSetException(String message) {
		super(message);
	}
}
