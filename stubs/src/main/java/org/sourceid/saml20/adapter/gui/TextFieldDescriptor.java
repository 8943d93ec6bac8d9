// Stand-in for PingFederate's SDK, which no registry serves: only the members that the adapters call.
package org.sourceid.saml20.adapter.gui;

public class TextFieldDescriptor extends FieldDescriptor {

	/**
	 * The encrypted flag is dropped in this stub; in PingFederate it makes the field's value
	 * masked in the console and stored encrypted.
	 */
	public TextFieldDescriptor(String name, String description, boolean encrypted) {
		super(name, description);
	}
}
