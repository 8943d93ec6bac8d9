// Stand-in for PingFederate's SDK, which no registry serves: only the members that the adapters call.
package org.sourceid.saml20.adapter;

public class AuthnAdapterException extends Exception {

	private static final long serialVersionUID = 1L;
}
