// Stand-in for PingFederate's SDK, which no registry serves: only the members that the adapters call.
package org.sourceid.saml20.adapter.gui;

import java.util.ArrayList;
import java.util.List;

public class AdapterConfigurationGuiDescriptor {

	private String description;
	private final List<FieldDescriptor> fields = new ArrayList<FieldDescriptor>();

	public void setDescription(String description) {
		this.description = description;
	}

	public void addField(FieldDescriptor field) {
		fields.add(field);
	}

	public List<FieldDescriptor> getFields() {
		return fields;
	}
}
