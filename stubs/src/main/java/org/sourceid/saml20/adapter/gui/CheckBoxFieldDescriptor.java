// Stand-in for PingFederate's SDK, which no registry serves: only the members that the adapters call.
package org.sourceid.saml20.adapter.gui;

public class CheckBoxFieldDescriptor extends FieldDescriptor {

	public CheckBoxFieldDescriptor(String name, String description) {
		super(name, description);
	}

	public void setDefaultValue(boolean defaultValue) {
		setDefaultValue(String.valueOf(defaultValue));
	}
}
