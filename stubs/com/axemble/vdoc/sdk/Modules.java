// Stand-in for the host platform's class: one in-memory directory.
package com.axemble.vdoc.sdk;

import com.axemble.vdoc.sdk.interfaces.IUser;
import com.axemble.vdp.resource.domain.ResourceDefinition;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Access to the host modules.
 */
public class Modules {

	private static final DirectoryModule DIRECTORY = new DirectoryModule();

	/**
	 * @return The directory
	 */
	public static DirectoryModule getDirectoryModule() {
		return DIRECTORY;
	}

	/**
	 * Context of the system administrator, under which saves are made.
	 */
	public interface IContext {
	}

	/**
	 * Directory of users, whose extended attributes share one property definition.
	 */
	public static class DirectoryModule {

		private final IContext sysadminContext = new IContext() {};

		private final ResourceDefinition definition = new ResourceDefinition();

		private final Map<String, User> users = new ConcurrentHashMap<>();

		/**
		 * Add a user (done by the host).
		 * 
		 * @param login Login
		 * @param language Language
		 */
		public void addUser(String login, String language) {
			users.put(login, new User(login, language));
		}

		/**
		 * @param login Login
		 * @return A view of the user, with the values saved so far, or null for an unknown login
		 */
		public IUser getUserByLogin(String login) {
			User user = login == null ? null : users.get(login);
			return user == null ? null : user.view();
		}

		/**
		 * @return System administrator context
		 */
		public IContext getSysadminContext() {
			return sysadminContext;
		}

		private class User {

			private final String login;

			private final String language;

			private final Map<String, Object> savedValues = new HashMap<>();

			User(String login, String language) {
				this.login = login;
				this.language = language;
			}

			synchronized void store(Map<String, Object> values) {
				savedValues.putAll(values);
			}

			synchronized IUser view() {
				IUser.ExtendedAttributes attributes = new IUser.ExtendedAttributes(definition, new HashMap<>(savedValues), this::store);
				return new IUser() {
					public String getLogin() {
						return login;
					}

					public String getLanguage() {
						return language;
					}

					public ExtendedAttributes getExtendedAttributes() {
						return attributes;
					}

					public void save(IContext context) {
						attributes.save(context);
					}
				};
			}
		}
	}
}
