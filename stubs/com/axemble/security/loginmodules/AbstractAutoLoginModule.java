// Stand-in for the host platform's class: the host hands each request to its auto-login modules.
package com.axemble.security.loginmodules;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

/**
 * Auto-login module that the host calls on each request.
 */
public abstract class AbstractAutoLoginModule {

	private HttpServletRequest request;

	/**
	 * Hand in the current request (done by the host).
	 * 
	 * @param request Current request
	 */
	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}

	/**
	 * @return Current request
	 */
	public HttpServletRequest getRequest() {
		return request;
	}

	/**
	 * @return The login of the signed-in user, or null to leave the request to other modules
	 * @throws LoginException Sign-in refused
	 */
	public abstract String doAutoLogin() throws LoginException;
}
