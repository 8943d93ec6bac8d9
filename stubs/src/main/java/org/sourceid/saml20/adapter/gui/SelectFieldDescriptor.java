// Stand-in for PingFederate's SDK, which no registry serves: only the members that the adapters call.
package org.sourceid.saml20.adapter.gui;

import java.util.ArrayList;
import java.util.List;

public class SelectFieldDescriptor extends FieldDescriptor {

	private final List<OptionValue> optionValues = new ArrayList<OptionValue>();

	public SelectFieldDescriptor(String name, String description) {
		super(name, description);
	}

	public SelectFieldDescriptor(String name, String description, String[] options) {
		super(name, description);
		for (String option : options)
			optionValues.add(new OptionValue(option, option));
	}

	public List<OptionValue> getOptionValues() {
		return optionValues;
	}

	public static class OptionValue {

		private final String name;
		private final String value;

		public OptionValue(String name, String value) {
			this.name = name;
			this.value = value;
		}

		public String getName() {
			return name;
		}

		public String getValue() {
			return value;
		}
	}
}
