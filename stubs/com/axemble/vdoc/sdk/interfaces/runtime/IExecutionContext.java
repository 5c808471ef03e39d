// Stand-in for the host platform's execution context, with its implementation over an HTTP request.
package com.axemble.vdoc.sdk.interfaces.runtime;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Execution context of a request.
 */
public interface IExecutionContext {

	/**
	 * @return Current request
	 */
	IRequest getRequest();

	/**
	 * Request.
	 */
	interface IRequest {

		/**
		 * @return Session
		 */
		ISession getSession();

		/**
		 * @param name Name
		 * @param value Value
		 */
		void setAttribute(String name, Object value);
	}

	/**
	 * Session.
	 */
	interface ISession {

		/**
		 * @param name Name
		 * @return Value
		 */
		Object getAttribute(String name);

		/**
		 * @param name Name
		 * @param value Value
		 */
		void setAttribute(String name, Object value);
	}

	/**
	 * The host's execution context over an HTTP request and its session.
	 * 
	 * @param request HTTP request
	 * @return Execution context
	 */
	static IExecutionContext of(HttpServletRequest request) {
		return () -> new IRequest() {
			public ISession getSession() {
				HttpSession session = request.getSession();
				return new ISession() {
					public Object getAttribute(String name) {
						return session.getAttribute(name);
					}

					public void setAttribute(String name, Object value) {
						session.setAttribute(name, value);
					}
				};
			}

			public void setAttribute(String name, Object value) {
				request.setAttribute(name, value);
			}
		};
	}
}
