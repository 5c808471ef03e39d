// Stand-in for the host platform's logger, onto java.util.logging.
package com.axemble.vdp.utils;

import java.util.logging.Level;

/**
 * Logger of a class.
 */
public class Logger {

	private final java.util.logging.Logger logger;

	private Logger(Class<?> type) {
		logger = java.util.logging.Logger.getLogger(type.getName());
	}

	/**
	 * @param type Class that logs
	 * @return Its logger
	 */
	public static Logger getLogger(Class<?> type) {
		return new Logger(type);
	}

	/**
	 * @param message Message
	 */
	public void debug(Object message) {
		logger.fine(String.valueOf(message));
	}

	/**
	 * @param message Message, or a Throwable whose stack trace is logged
	 */
	public void error(Object message) {
		if (message instanceof Throwable) {
			logger.log(Level.SEVERE, ((Throwable) message).getMessage(), (Throwable) message);
		}
		else {
			logger.severe(String.valueOf(message));
		}
	}
}
