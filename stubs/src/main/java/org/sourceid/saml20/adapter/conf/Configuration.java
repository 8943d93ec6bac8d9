// Stand-in for PingFederate's SDK, which no registry serves: only the members that the adapters call.
// Holds the field values that an administrator entered for one adapter instance.
package org.sourceid.saml20.adapter.conf;

import java.util.Map;

public class Configuration {

	private final Map<String, String> fieldValues;

	public Configuration(Map<String, String> fieldValues) {
		this.fieldValues = fieldValues;
	}

	public String getFieldValue(String name) {
		return fieldValues.get(name);
	}
}
