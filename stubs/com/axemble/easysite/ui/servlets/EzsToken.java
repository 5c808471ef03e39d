// Stand-in for the host platform's class: its site module gives the current execution context.
package com.axemble.easysite.ui.servlets;

import com.axemble.vdp.ui.framework.foundation.Navigator;

/**
 * Site access.
 */
public class EzsToken {

	private static final ThreadLocal<Navigator> SITE_MODULE = new ThreadLocal<>();

	/**
	 * @return Site module of the current request
	 */
	public static Navigator getSiteModule() {
		return SITE_MODULE.get();
	}

	/**
	 * Set the site module of the current request (done by the host).
	 * 
	 * @param siteModule Site module
	 */
	public static void setSiteModule(Navigator siteModule) {
		SITE_MODULE.set(siteModule);
	}
}
