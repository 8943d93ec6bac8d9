// Stand-in for PingFederate's SDK, which no registry serves: only the members that the adapters call.
// A configuration field of an adapter, as the admin console shows it.
package org.sourceid.saml20.adapter.gui;

import java.util.ArrayList;
import java.util.List;

import org.sourceid.saml20.adapter.gui.validation.impl.RequiredFieldValidator;

public abstract class FieldDescriptor {

	private final String name;
	private final String description;
	private String defaultValue;
	private final List<RequiredFieldValidator> validators = new ArrayList<RequiredFieldValidator>();

	protected FieldDescriptor(String name, String description) {
		this.name = name;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public void addValidator(RequiredFieldValidator validator) {
		validators.add(validator);
	}

	public List<RequiredFieldValidator> getValidators() {
		return validators;
	}
}
