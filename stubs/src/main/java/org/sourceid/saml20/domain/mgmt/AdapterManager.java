// Stand-in for PingFederate's SDK, which no registry serves: only the members that the adapters call.
// Holds the registered IdP adapter instances and hands them out.
package org.sourceid.saml20.domain.mgmt;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.sourceid.saml20.adapter.idp.authn.IdpAuthenticationAdapter;
import org.sourceid.saml20.domain.IdpAuthnAdapterInstance;

public class AdapterManager {

	private final Map<String, IdpAuthnAdapterInstance> instances = new LinkedHashMap<String, IdpAuthnAdapterInstance>();

	public void register(IdpAuthnAdapterInstance instance) {
		instances.put(instance.getId(), instance);
	}

	public Collection<IdpAuthnAdapterInstance> getIdpAuthnAdapterNonConnectionBasedInstances() {
		return instances.values();
	}

	public IdpAuthenticationAdapter getIdpAuthnAdapter(String id) {
		return instances.get(id).getAdapter();
	}
}
