// Stand-in for the host platform's account, kept in the session as portalUserAccount after a sign-in.
package org.apache.turbine.services.security;

import com.axemble.vdoc.sdk.interfaces.IUser;

/**
 * Signed-in account.
 */
public class UserAccount {

	private final IUser user;

	/**
	 * @param user Signed-in user
	 */
	public UserAccount(IUser user) {
		this.user = user;
	}

	/**
	 * @return Signed-in user
	 */
	public IUser getUser() {
		return user;
	}
}
