// Stand-in for the host platform's directory user and its extended attributes.
package com.axemble.vdoc.sdk.interfaces;

import com.axemble.vdoc.sdk.Modules.IContext;
import com.axemble.vdp.resource.domain.ResourceDefinition;

import java.util.Map;
import java.util.function.Consumer;

/**
 * Directory user.
 */
public interface IUser {

	/**
	 * @return Login
	 */
	String getLogin();

	/**
	 * @return Language
	 */
	String getLanguage();

	/**
	 * @return Extended attributes
	 */
	ExtendedAttributes getExtendedAttributes();

	/**
	 * Save the user and its extended attributes.
	 * 
	 * @param context Context
	 */
	void save(IContext context);

	/**
	 * Extended attributes: a value is written only to a property of the definition, and kept once
	 * saved.
	 */
	class ExtendedAttributes {

		private final ResourceDefinition definition;

		private final Map<String, Object> values;

		private final Consumer<Map<String, Object>> store;

		/**
		 * @param definition Property definition
		 * @param values Values saved so far
		 * @param store Where a save puts the values
		 */
		public ExtendedAttributes(ResourceDefinition definition, Map<String, Object> values, Consumer<Map<String, Object>> store) {
			this.definition = definition;
			this.values = values;
			this.store = store;
		}

		/**
		 * @param name Property name
		 * @return True when the definition holds the property
		 */
		public boolean exists(String name) {
			return definition.hasProperty(name);
		}

		/**
		 * @param name Property name
		 * @return Value, or null
		 */
		public Object getValue(String name) {
			return values.get(name);
		}

		/**
		 * @param name Property name
		 * @param value Value
		 */
		public void setValue(String name, Object value) {
			if (!exists(name)) {
				throw new IllegalArgumentException("Unknown property " + name);
			}
			values.put(name, value);
		}

		/**
		 * @param context Context
		 */
		public void save(IContext context) {
			store.accept(values);
		}

		/**
		 * @return Property definition
		 */
		public ResourceDefinition getDefinition() {
			return definition;
		}
	}
}
