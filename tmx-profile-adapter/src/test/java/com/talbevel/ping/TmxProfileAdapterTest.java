/*
 * Tests TmxProfileAdapter by calling lookupAuthN with Spring mock servlet objects. The first call
 * for a resume path and tracking id writes a profiling page and returns IN_PROGRESS. The next call
 * returns SUCCESS with a tmxSessionId attribute and a TmxProfile cookie. A cookie carrying the id
 * this session was issued skips profiling. A missing or blank resume path or tracking id gives the
 * error page. Each test gets its own MockHttpSession, which every lookup in that test shares, so
 * later calls see the state earlier calls stored.
 */
package com.talbevel.ping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pingidentity.sdk.AuthnAdapterResponse;
import com.pingidentity.sdk.AuthnAdapterResponse.AUTHN_STATUS;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.gui.FieldDescriptor;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

class TmxProfileAdapterTest {

	/**
	 * JUnit builds a new test instance for each test method, so each test gets a fresh adapter and
	 * session.
	 */
	private final TmxProfileAdapter adapter = new TmxProfileAdapter();
	private final MockHttpSession session = new MockHttpSession();
	/**
	 * This is replaced on each lookup, so assertions always read the response of the latest call.
	 */
	private MockHttpServletResponse resp;

	TmxProfileAdapterTest() {
		Map<String, String> values = new HashMap<String, String>();
		values.put("ThreatMetrix ORG ID", "org");
		values.put("ThreatMetrix API Key", "key");
		// This is set to 3000, not the default of 5000, so
		// profilesTheDeviceThenHandsOnTheSessionId can show that the configured value reaches the
		// page's redirect timer.
		values.put("ThreatMetrix Profiling Time", "3000");
		values.put("ThreatMetrix Profile Template", "tmx.profile.template.html");
		values.put("Adapter Integration Error Template", "general.error.page.template.html");
		adapter.configure(new Configuration(values));
	}

	/** Calls the adapter as PingFederate does. */
	private AuthnAdapterResponse lookup(String resumePath, String trackingId, Cookie... cookies) throws Exception {
		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/idp/startSSO.ping");
		req.setSession(session);
		// Cookies are set only when some are given, so a call without cookies sends none.
		if (cookies.length > 0)
			req.setCookies(cookies);
		resp = new MockHttpServletResponse();
		Map<String, Object> inParameters = new HashMap<String, Object>();
		// The input parameters are filled under the same keys PingFederate uses, and null values
		// are passed through so that the missing-input cases can be exercised.
		inParameters.put("com.pingidentity.adapter.input.parameter.resume.path", resumePath);
		inParameters.put("com.pingidentity.adapter.input.parameter.tracking.id", trackingId);
		return adapter.lookupAuthN(req, resp, inParameters);
	}

	@Test
	void descriptorDeclaresFieldsDefaultsAndContract() throws Exception {
		Map<String, String> defaults = new HashMap<String, String>();
		for (FieldDescriptor field : adapter.getAdapterDescriptor().getGuiDescriptor().getFields())
			defaults.put(field.getName(), field.getDefaultValue());
		// The descriptor has exactly five fields, and it reports 5000 as the default profiling
		// time even though the constructor configures 3000.
		assertEquals(5, defaults.size());
		assertEquals("5000", defaults.get("ThreatMetrix Profiling Time"));
		assertEquals("tmx.profile.template.html", defaults.get("ThreatMetrix Profile Template"));
		assertEquals(Set.of("tmxSessionId"), adapter.getAdapterDescriptor().getAttributeContract());
		assertTrue(adapter.logoutAuthN(new HashMap<String, Object>(), null, null, null));
	}

	@Test
	void profilesTheDeviceThenHandsOnTheSessionId() throws Exception {
		assertEquals(AUTHN_STATUS.IN_PROGRESS, lookup("/idp/resume/tx", "tx").getAuthnStatus());
		String page = resp.getContentAsString();
		// The page links the configured org id to a generated session id, and after the configured
		// 3000 ms it redirects the browser back to the resume path.
		assertTrue(page.contains("org_id=org&session_id="));
		assertTrue(page.contains("window.location.href = \"/idp/resume/tx\"; }, 3000)"));

		// The same session with the same tracking id resumes the transaction instead of profiling
		// again.
		AuthnAdapterResponse resumed = lookup("/idp/resume/tx", "tx");
		assertEquals(AUTHN_STATUS.SUCCESS, resumed.getAuthnStatus());
		String sessionId = (String) resumed.getAttributeMap().get("tmxSessionId");
		assertTrue(page.contains("session_id=" + sessionId));
		// The cookie is set on the second response, the one that returns SUCCESS, and it holds the
		// same id that was handed on as tmxSessionId.
		assertEquals(sessionId, resp.getCookie("TmxProfile").getValue());
	}

	@Test
	void onlyTheProfileCookieThisSessionWasGivenSkipsProfiling() throws Exception {
		// A TmxProfile cookie whose value the session did not issue does not skip profiling.
		assertEquals(AUTHN_STATUS.IN_PROGRESS, lookup("/idp/resume/tx", "tx", new Cookie("TmxProfile", "chosen")).getAuthnStatus());
		String sessionId = (String) lookup("/idp/resume/tx", "tx").getAttributeMap().get("tmxSessionId");

		// A cookie holding the issued id succeeds even with a null resume path and tracking id,
		// inputs that would otherwise give the error page, and nothing is written to the body.
		AuthnAdapterResponse response = lookup(null, null, new Cookie("TmxProfile", sessionId));
		assertEquals(AUTHN_STATUS.SUCCESS, response.getAuthnStatus());
		assertEquals(sessionId, response.getAttributeMap().get("tmxSessionId"));
		assertEquals("", resp.getContentAsString());
	}

	@Test
	void missingResumePathOrTrackingIdGivesTheErrorPage() throws Exception {
		// The three cases are a null resume path, a blank resume path (a single space), and a null
		// tracking id.
		for (String[] input : new String[][] { { null, "tx" }, { " ", "tx" }, { "/idp/resume/tx", null } }) {
			AuthnAdapterResponse response = lookup(input[0], input[1]);
			assertEquals(AUTHN_STATUS.FAILURE, response.getAuthnStatus());
			assertEquals(500, resp.getStatus());
			assertTrue(resp.getContentAsString().contains("Reference number"));
		}
		// Checks that none of the failed calls left state in the session under the key for
		// tracking id tx.
		assertNull(session.getAttribute("tmxprofileadapter-tx"));
	}
}
