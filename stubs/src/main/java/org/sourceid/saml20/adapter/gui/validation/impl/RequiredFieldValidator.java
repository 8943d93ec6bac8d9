// Stand-in for PingFederate's SDK, which no registry serves: only the members that the adapters call.
package org.sourceid.saml20.adapter.gui.validation.impl;

public class RequiredFieldValidator {

	/** Refuses an empty value, naming the field, as the admin console does when saving an instance. */
	public void validate(String fieldName, String value) {
		if (value == null || value.trim().isEmpty())
			throw new IllegalArgumentException("'" + fieldName + "' is required");
	}
}
