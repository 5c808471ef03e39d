// Stand-in for the host platform's navigator: the current user interface and its execution context.
package com.axemble.vdp.ui.framework.foundation;

import com.axemble.vdoc.sdk.interfaces.runtime.IExecutionContext;

/**
 * Current navigator.
 */
public class Navigator {

	private static final ThreadLocal<Navigator> CURRENT = new ThreadLocal<>();

	private final IExecutionContext executionContext;

	/**
	 * @param executionContext Its execution context
	 */
	public Navigator(IExecutionContext executionContext) {
		this.executionContext = executionContext;
	}

	/**
	 * @return Current navigator, or null when the host has set none
	 */
	public static Navigator getNavigator() {
		return CURRENT.get();
	}

	/**
	 * Set the current navigator (done by the host).
	 * 
	 * @param navigator Navigator, or null
	 */
	public static void setNavigator(Navigator navigator) {
		CURRENT.set(navigator);
	}

	/**
	 * @return Execution context
	 */
	public IExecutionContext getExecutionContext() {
		return executionContext;
	}
}
