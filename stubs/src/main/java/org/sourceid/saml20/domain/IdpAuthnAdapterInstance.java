// Stand-in for PingFederate's SDK, which no registry serves: only the members that the adapters call.
package org.sourceid.saml20.domain;

import org.sourceid.saml20.adapter.idp.authn.IdpAuthenticationAdapter;

public class IdpAuthnAdapterInstance {

	private final String id;
	private final String name;
	private final IdpAuthenticationAdapter adapter;

	public IdpAuthnAdapterInstance(String id, String name, IdpAuthenticationAdapter adapter) {
		this.id = id;
		this.name = name;
		this.adapter = adapter;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public IdpAuthenticationAdapter getAdapter() {
		return adapter;
	}
}
