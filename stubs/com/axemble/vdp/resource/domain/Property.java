// Stand-in for the host platform's class: a property, added to its definition when saved.
package com.axemble.vdp.resource.domain;

import com.axemble.vdoc.sdk.Modules.IContext;

/**
 * Property of a resource definition.
 */
public class Property {

	private final String name;

	private final ResourceDefinition definition;

	/**
	 * @param name Property name
	 * @param definition Definition that it belongs to
	 */
	public Property(String name, ResourceDefinition definition) {
		this.name = name;
		this.definition = definition;
	}

	/**
	 * @param context Context
	 */
	public void save(IContext context) {
		definition.addProperty(name);
	}
}
