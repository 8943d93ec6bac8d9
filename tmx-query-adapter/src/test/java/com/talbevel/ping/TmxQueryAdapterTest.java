/*
 * Drives TmxQueryAdapter end to end against a local ThreatMetrix API server started once for the
 * class. That server's URL is put into tmx.api.url, and a one-time code step-up adapter is
 * registered as OTP in the shared AdapterManager. Each test has its own session and client
 * address. login posts to the resume path with chained username and tmxSessionId attributes, and
 * sentCode reads the code the step-up adapter left in the session. The tests cover the descriptor,
 * step-up outcomes being reported and changing the next login, the configured failure actions,
 * ignoring the risk rating, the time tolerance, a chained step-up, an interleaved login, and
 * missing input.
 */
package com.talbevel.ping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pingidentity.sdk.AuthnAdapterResponse;
import com.pingidentity.sdk.AuthnAdapterResponse.AUTHN_STATUS;
import com.talbevel.ping.stubs.OneTimeCodeStepUpAdapter;
import com.talbevel.ping.stubs.ThreatMetrixApiStandIn;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.sourceid.saml20.adapter.attribute.AttributeValue;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.gui.FieldDescriptor;
import org.sourceid.saml20.adapter.gui.SelectFieldDescriptor;
import org.sourceid.saml20.domain.IdpAuthnAdapterInstance;
import org.sourceid.saml20.domain.mgmt.MgmtFactory;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

class TmxQueryAdapterTest {

	/**
	 * This is static so one server serves every test; it is stopped in stopThreatMetrix.
	 */
	private static ThreatMetrixApiStandIn threatMetrix;
	private static int addresses;

	private final MockHttpSession session = new MockHttpSession();
	// each test logs in from its own address, so that what the ThreatMetrix stand-in learns stays apart
	private final String address = "10.0.0." + ++addresses;
	private MockHttpServletResponse resp;

	@BeforeAll
	static void startThreatMetrix() throws Exception {
		// The server accepts org id "org" and key "key", which adapter() configures, so a test
		// that sets the key to "bad" gets refused calls.
		threatMetrix = new ThreatMetrixApiStandIn("org", "key", 0);
		// This is set before any adapter runs; the helper reads it on every call.
		System.setProperty(TmxQueryApiHelper.API_URL_PROPERTY, threatMetrix.getUrl());
		// The AdapterManager is static and keyed by id, so OTP stays registered for every test and
		// appears in the descriptor's step-up select list.
		MgmtFactory.getAdapterManager().register(new IdpAuthnAdapterInstance("OTP", "One-time code", new OneTimeCodeStepUpAdapter()));
	}

	@AfterAll
	static void stopThreatMetrix() {
		threatMetrix.stop();
	}

	/** An adapter configured as an administrator would: the descriptor's defaults, then the given fields. */
	private static TmxQueryAdapter adapter(String... fields) {
		TmxQueryAdapter adapter = new TmxQueryAdapter();
		Map<String, String> values = new HashMap<String, String>();
		for (FieldDescriptor field : adapter.getAdapterDescriptor().getGuiDescriptor().getFields())
			values.put(field.getName(), field.getDefaultValue());
		values.put("ThreatMetrix ORG ID", "org");
		values.put("ThreatMetrix API Key", "key");
		values.put("ThreatMetrix Input IP Address Mode", "Local");
		values.put("Step-Up Authentication IdP Adapter", "OTP");
		values.put("Step-Up Authentication IdP Adapter Type", "SMS Text");
		for (int i = 0; i < fields.length; i += 2)
			values.put(fields[i], fields[i + 1]);
		adapter.configure(new Configuration(values));
		return adapter;
	}

	/** Calls the adapter as PingFederate does, with the attributes of the adapters before it in the chain. */
	private AuthnAdapterResponse login(TmxQueryAdapter adapter, Map<String, AttributeValue> chained, String otp) throws Exception {
		// The session is shared across calls within one test, so a later login resumes what an
		// earlier one started. The remote address is the one the Local IP mode sends.
		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/idp/resume/tx");
		req.setSession(session);
		req.setRemoteAddr(address);
		// otp carries the answer to the step-up form and is added only when a code is given.
		if (otp != null)
			req.addParameter("otp", otp);
		resp = new MockHttpServletResponse();
		Map<String, Object> inParameters = new HashMap<String, Object>();
		inParameters.put("com.pingidentity.adapter.input.parameter.resume.path", "/idp/resume/tx");
		inParameters.put("com.pingidentity.adapter.input.parameter.tracking.id", "tx");
		inParameters.put("com.pingidentity.adapter.input.parameter.partner.entityid", "sp");
		inParameters.put("com.pingidentity.adapter.input.parameter.chained.attributes", chained);
		return adapter.lookupAuthN(req, resp, inParameters);
	}

	private AuthnAdapterResponse login(TmxQueryAdapter adapter, String otp) throws Exception {
		// The default chain is user joe with ThreatMetrix session session-1.
		return login(adapter, chained("joe", "session-1"), otp);
	}

	private static HashMap<String, AttributeValue> chained(String username, String tmxSessionId) {
		HashMap<String, AttributeValue> chained = new HashMap<String, AttributeValue>();
		// A null argument leaves that attribute out, which missingInputGivesTheErrorPage relies
		// on.
		if (username != null)
			chained.put("username", new AttributeValue(username));
		if (tmxSessionId != null)
			chained.put("tmxSessionId", new AttributeValue(tmxSessionId));
		return chained;
	}

	private String sentCode() {
		// This is null until the step-up adapter has started, since that adapter stores the code
		// in the session.
		return (String) session.getAttribute("onetimecodeadapter-code");
	}

	@Test
	void descriptorListsStepUpInstancesAndContract() throws Exception {
		TmxQueryAdapter adapter = adapter();
		Map<String, FieldDescriptor> fields = new HashMap<String, FieldDescriptor>();
		for (FieldDescriptor field : adapter.getAdapterDescriptor().getGuiDescriptor().getFields())
			fields.put(field.getName(), field);
		// The descriptor has 14 fields. OTP is offered as a step-up adapter only because
		// startThreatMetrix registered it.
		assertEquals(14, fields.size());
		assertEquals("60", fields.get("Time Tolerance").getDefaultValue());
		assertTrue(((SelectFieldDescriptor) fields.get("Step-Up Authentication IdP Adapter")).getOptionValues().stream()
				.anyMatch(option -> option.getValue().equals("OTP")));
		assertEquals(Set.of("username", "tmxSessionId", "stepupPerformed", "stepupPerformedBy", "stepupAdapter", "tmxApiResponse"),
				adapter.getAdapterDescriptor().getAttributeContract());
		assertTrue(adapter.logoutAuthN(new HashMap<String, Object>(), null, null, null));
	}

	@Test
	void stepUpPassedIsReportedAndTheNextLoginPasses() throws Exception {
		TmxQueryAdapter adapter = adapter();
		// A first login from a fresh address is answered with review, as the risk-rating test
		// shows, so the step-up starts and its code form is written.
		assertEquals(AUTHN_STATUS.IN_PROGRESS, login(adapter, null).getAuthnStatus());
		assertTrue(resp.getContentAsString().contains("name=\"otp\""));

		AuthnAdapterResponse stepup = login(adapter, sentCode());
		assertEquals(AUTHN_STATUS.SUCCESS, stepup.getAuthnStatus());
		assertEquals("true", stepup.getAttributeMap().get("stepupPerformed"));
		assertEquals("OTP", stepup.getAttributeMap().get("stepupAdapter"));

		// ThreatMetrix learnt _CHALLENGE_PASSED: the next login passes with no step-up
		AuthnAdapterResponse next = login(adapter, null);
		assertEquals(AUTHN_STATUS.SUCCESS, next.getAuthnStatus());
		// All six contract attributes are returned. stepupAdapter is the text "null" when no
		// step-up ran.
		assertEquals(6, next.getAttributeMap().size());
		assertEquals("joe", next.getAttributeMap().get("username"));
		assertEquals("session-1", next.getAttributeMap().get("tmxSessionId"));
		assertEquals("false", next.getAttributeMap().get("stepupPerformed"));
		assertEquals("null", next.getAttributeMap().get("stepupAdapter"));
		assertTrue(((String) next.getAttributeMap().get("tmxApiResponse")).contains("review_status=pass"));
	}

	@Test
	void stepUpFailedShowsFailPageAndTheNextLoginIsRejected() throws Exception {
		TmxQueryAdapter adapter = adapter();
		login(adapter, null);
		// A wrong code fails the step-up: the result is FAILURE with stepupPerformed set to
		// failed, and the fail page is written.
		AuthnAdapterResponse stepup = login(adapter, "wrong");
		assertEquals(AUTHN_STATUS.FAILURE, stepup.getAuthnStatus());
		assertEquals("failed", stepup.getAttributeMap().get("stepupPerformed"));
		assertTrue(resp.getContentAsString().contains("Verification failed"));

		// ThreatMetrix learnt _CHALLENGE_FAILED: the next login is rejected
		assertEquals(AUTHN_STATUS.FAILURE, login(adapter, null).getAuthnStatus());
		assertTrue(resp.getContentAsString().contains("Sign-on refused"));
	}

	@Test
	void failedSessionQueryFollowsTheConfiguredAction() throws Exception {
		String action = "Session Query API Failure Action";
		// With the bad key every query fails, so only the configured action decides. Allow gives
		// SUCCESS, and Review starts a step-up (IN_PROGRESS).
		assertEquals(AUTHN_STATUS.SUCCESS, login(adapter("ThreatMetrix API Key", "bad", action, "Allow"), null).getAuthnStatus());
		assertEquals(AUTHN_STATUS.IN_PROGRESS, login(adapter("ThreatMetrix API Key", "bad", action, "Review"), null).getAuthnStatus());
		// The session is cleared so the step-up the Review login started does not carry into the
		// Reject login.
		session.clearAttributes();
		assertEquals(AUTHN_STATUS.FAILURE, login(adapter("ThreatMetrix API Key", "bad", action, "Reject"), null).getAuthnStatus());
		assertTrue(resp.getContentAsString().contains("Sign-on refused"));
	}

	@Test
	void failedUpdateFollowsTheConfiguredAction() throws Exception {
		// with a key ThreatMetrix refuses, the query is reviewed by configuration and the update fails
		TmxQueryAdapter abort = adapter("ThreatMetrix API Key", "bad", "Update API Failure Action", "Abort");
		// The refused query is reviewed by default, so a step-up starts, and after the right code
		// the update fails. Abort then gives FAILURE with status 500, while Continue gives
		// SUCCESS.
		login(abort, null);
		assertEquals(AUTHN_STATUS.FAILURE, login(abort, sentCode()).getAuthnStatus());
		assertEquals(500, resp.getStatus());

		TmxQueryAdapter cont = adapter("ThreatMetrix API Key", "bad", "Update API Failure Action", "Continue");
		login(cont, null);
		assertEquals(AUTHN_STATUS.SUCCESS, login(cont, sentCode()).getAuthnStatus());
	}

	@Test
	void ignoringRiskRatingSucceedsAndStaleStateStartsANewQuery() throws Exception {
		TmxQueryAdapter adapter = adapter("Ignore ThreatMetrix Risk Rating", "true");
		AuthnAdapterResponse reviewed = login(adapter, null);
		assertEquals(AUTHN_STATUS.SUCCESS, reviewed.getAuthnStatus());
		assertTrue(((String) reviewed.getAttributeMap().get("tmxApiResponse")).contains("review_status=review"));

		// state saved within the Time Tolerance resumes that transaction ...
		session.setAttribute("tmxadapter", "id|" + TmxQueryUtil.getCurrentTimeStamp() + "|saved");
		assertEquals("saved", login(adapter, null).getAttributeMap().get("tmxApiResponse"));
		// ... older state is a new query
		session.setAttribute("tmxadapter", "id|2020-01-01 00:00:00|saved");
		assertTrue(((String) login(adapter, null).getAttributeMap().get("tmxApiResponse")).contains("request_result=success"));
	}

	@Test
	void stepUpAlreadyPerformedInTheChainSucceeds() throws Exception {
		// These chained attributes say the step-up was already done by ThreatMetrixAdapter through
		// OTP, so the login succeeds without writing any page.
		HashMap<String, AttributeValue> chained = chained("joe", "session-1");
		chained.put("stepupPerformed", new AttributeValue("true"));
		chained.put("stepupPerformedBy", new AttributeValue("ThreatMetrixAdapter"));
		chained.put("stepupAdapter", new AttributeValue("OTP"));
		AuthnAdapterResponse response = login(adapter(), chained, null);
		assertEquals(AUTHN_STATUS.SUCCESS, response.getAuthnStatus());
		assertEquals("true", response.getAttributeMap().get("stepupPerformed"));
		assertEquals("", resp.getContentAsString());
	}

	@Test
	void aLoginMeanwhileLeavesEachLoginItsOwnUser() throws Exception {
		// The Meanwhile step-up adapter first runs ann's whole login through the same
		// TmxQueryAdapter instance and session. It then behaves as the OTP adapter for joe, whose
		// result must still name joe.
		TmxQueryAdapter adapter = adapter("Step-Up Authentication IdP Adapter", "Meanwhile");
		HashMap<String, AttributeValue> ann = chained("ann", "session-2");
		ann.put("stepupPerformed", new AttributeValue("true"));
		ann.put("stepupPerformedBy", new AttributeValue("ThreatMetrixAdapter"));
		// ann's chain already records the step-up, so her nested login completes at once.
		ann.put("stepupAdapter", new AttributeValue("Meanwhile"));
		// ann logs in through the same adapter instance while joe is at his step-up
		MgmtFactory.getAdapterManager().register(new IdpAuthnAdapterInstance("Meanwhile", "Meanwhile", new OneTimeCodeStepUpAdapter() {
			@Override
			public AuthnAdapterResponse lookupAuthN(HttpServletRequest req, HttpServletResponse resp, Map<String, Object> inParameters) throws IOException {
				try {
					// The nested login replaces the test's resp field, but joe's outer call keeps
					// the response object it was given.
					assertEquals("ann", login(adapter, ann, null).getAttributeMap().get("username"));
				} catch (Exception e) {
					// The override may only throw IOException, so other exceptions are wrapped.
					throw new IOException(e);
				}
				return super.lookupAuthN(req, resp, inParameters);
			}
		}));
		login(adapter, null);
		AuthnAdapterResponse joe = login(adapter, sentCode());
		assertEquals(AUTHN_STATUS.SUCCESS, joe.getAuthnStatus());
		assertEquals("joe", joe.getAttributeMap().get("username"));
	}

	@Test
	void missingInputGivesTheErrorPage() throws Exception {
		TmxQueryAdapter adapter = adapter();
		// The three cases are no chained attributes at all, no username, and no tmxSessionId; each
		// gives the error page with status 500.
		for (HashMap<String, AttributeValue> chained : Arrays.asList(null, chained(null, "session-1"), chained("joe", null))) {
			assertEquals(AUTHN_STATUS.FAILURE, login(adapter, chained, null).getAuthnStatus());
			assertEquals(500, resp.getStatus());
			assertTrue(resp.getContentAsString().contains("Reference number"));
		}
	}
}
