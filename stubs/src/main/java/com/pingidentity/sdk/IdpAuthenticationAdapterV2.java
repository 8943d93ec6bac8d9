// Stand-in for PingFederate's SDK, which no registry serves: only the members that the adapters call.
package com.pingidentity.sdk;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.sourceid.saml20.adapter.AuthnAdapterException;
import org.sourceid.saml20.adapter.idp.authn.IdpAuthenticationAdapter;

public interface IdpAuthenticationAdapterV2 extends IdpAuthenticationAdapter {

	AuthnAdapterResponse lookupAuthN(HttpServletRequest req, HttpServletResponse resp, Map<String, Object> inParameters)
			throws AuthnAdapterException, IOException;

	Map<String, Object> getAdapterInfo();
}
