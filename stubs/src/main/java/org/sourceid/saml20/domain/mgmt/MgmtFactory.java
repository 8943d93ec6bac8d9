// Stand-in for PingFederate's SDK, which no registry serves: only the members that the adapters call.
package org.sourceid.saml20.domain.mgmt;

public class MgmtFactory {

	private static final AdapterManager ADAPTER_MANAGER = new AdapterManager();

	public static AdapterManager getAdapterManager() {
		return ADAPTER_MANAGER;
	}
}
