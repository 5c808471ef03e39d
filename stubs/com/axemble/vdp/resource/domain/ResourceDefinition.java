// Stand-in for the host platform's class: the properties that a resource may hold.
package com.axemble.vdp.resource.domain;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Property definition of a resource.
 */
public class ResourceDefinition {

	private final Set<String> properties = ConcurrentHashMap.newKeySet();

	/**
	 * @param name Property name
	 * @return True when the property is defined
	 */
	public boolean hasProperty(String name) {
		return properties.contains(name);
	}

	void addProperty(String name) {
		properties.add(name);
	}
}
