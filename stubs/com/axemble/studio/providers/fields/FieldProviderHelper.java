// Stand-in for the host platform's class that creates field properties.
package com.axemble.studio.providers.fields;

import com.axemble.vdp.resource.domain.Property;
import com.axemble.vdp.resource.domain.ResourceDefinition;

/**
 * Field property helper.
 */
public class FieldProviderHelper {

	/**
	 * Create a property, not saved yet.
	 * 
	 * @param name Property name
	 * @param description Description
	 * @param language Language of the label
	 * @param label Label
	 * @param className Class of the values
	 * @param definition Definition that it belongs to
	 * @param mandatory Mandatory
	 * @param defaultValue Default value
	 * @param position Position
	 * @return Property
	 */
	public static Property createProperty(String name, String description, String language, String label, String className, ResourceDefinition definition,
			boolean mandatory, Object defaultValue, int position) {
		return new Property(name, definition);
	}
}
