// Stand-in for a step-up MFA adapter, such as an SMS one-time-code one (a sign-in service that can't be had here).
// Called without "otp" it makes a code, keeps it in session state, logs it as sent to the user and writes a form
// that posts "otp" to the resume path; called with "otp" it succeeds when the code matches.
package com.talbevel.ping.stubs;

import com.pingidentity.sdk.AuthnAdapterResponse;
import com.pingidentity.sdk.IdpAuthenticationAdapterV2;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.sourceid.common.IDGenerator;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.gui.AdapterConfigurationGuiDescriptor;
import org.sourceid.saml20.adapter.idp.authn.AuthnPolicy;
import org.sourceid.saml20.adapter.idp.authn.IdpAuthnAdapterDescriptor;
import org.sourceid.saml20.adapter.state.SessionStateSupport;

public class OneTimeCodeStepUpAdapter implements IdpAuthenticationAdapterV2 {

	private static final String CODE_ATTRIBUTE = "onetimecodeadapter-code";

	private Log log = LogFactory.getLog(this.getClass());
	private SessionStateSupport sessionStateSupport = new SessionStateSupport();

	@Override
	public AuthnAdapterResponse lookupAuthN(HttpServletRequest req, HttpServletResponse resp,
			Map<String, Object> inParameters) throws IOException {
		AuthnAdapterResponse response = new AuthnAdapterResponse();
		String otp = req.getParameter("otp");

		if (otp == null) {
			String code = IDGenerator.rndStr(6, "0123456789");
			sessionStateSupport.setAttribute(CODE_ATTRIBUTE, code, req, resp);
			log.info("One-time code " + code + " sent to user "
					+ inParameters.get("com.pingidentity.adapter.input.parameter.userid"));
			resp.setContentType("text/html;charset=UTF-8");
			resp.getWriter().write("<html><body><form method=\"post\" action=\""
					+ inParameters.get("com.pingidentity.adapter.input.parameter.resume.path") + "\">"
					+ "<label>One-time code <input name=\"otp\" autofocus></label> <button>Verify</button>"
					+ "</form></body></html>");
			response.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.IN_PROGRESS);
		} else {
			Object code = sessionStateSupport.getAttribute(CODE_ATTRIBUTE, req, resp);
			sessionStateSupport.removeAttribute(CODE_ATTRIBUTE, req, resp);
			response.setAuthnStatus(otp.equals(code)
					? AuthnAdapterResponse.AUTHN_STATUS.SUCCESS
					: AuthnAdapterResponse.AUTHN_STATUS.FAILURE);
		}
		return response;
	}

	@Override
	public IdpAuthnAdapterDescriptor getAdapterDescriptor() {
		return new IdpAuthnAdapterDescriptor(this, "One-Time Code Step-Up Stand-In", Collections.emptySet(), false,
				new AdapterConfigurationGuiDescriptor(), false, "1.0");
	}

	@Override
	public void configure(Configuration configuration) {
	}

	@Override
	public Map<String, Object> getAdapterInfo() {
		return null;
	}

	@Override
	public boolean logoutAuthN(Map authnIdentifiers, HttpServletRequest req, HttpServletResponse resp,
			String resumePath) {
		return true;
	}

	@Override
	public Map lookupAuthN(HttpServletRequest req, HttpServletResponse resp, String partnerSpEntityId,
			AuthnPolicy authnPolicy, String resumePath) {
		throw new UnsupportedOperationException();
	}
}
