// Stand-in for PingFederate's SDK, which no registry serves: only the members that the adapters call.
package org.sourceid.saml20.adapter.idp.authn;

import java.util.Set;

import org.sourceid.saml20.adapter.gui.AdapterConfigurationGuiDescriptor;

public class IdpAuthnAdapterDescriptor {

	private final String name;
	private final Set<String> attributeContract;
	private final AdapterConfigurationGuiDescriptor guiDescriptor;
	private final String version;

	/**
	 * This stub drops the adapter and both contract flags it is given and offers no getters for
	 * them, unlike PingFederate's descriptor, which keeps them.
	 */
	public IdpAuthnAdapterDescriptor(IdpAuthenticationAdapter adapter, String name, Set<String> attributeContract,
			boolean supportsExtendedContract, AdapterConfigurationGuiDescriptor guiDescriptor,
			boolean supportsPolicyContract, String version) {
		this.name = name;
		this.attributeContract = attributeContract;
		this.guiDescriptor = guiDescriptor;
		this.version = version;
	}

	public String getName() {
		return name;
	}

	public Set<String> getAttributeContract() {
		return attributeContract;
	}

	public AdapterConfigurationGuiDescriptor getGuiDescriptor() {
		return guiDescriptor;
	}

	public String getVersion() {
		return version;
	}
}
