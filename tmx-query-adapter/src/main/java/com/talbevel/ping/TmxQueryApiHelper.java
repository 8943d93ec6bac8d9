/*
 * Calls the ThreatMetrix Session Query and Update APIs by sending form-encoded POSTs to a base URL
 * read from a system property, then splitting the key=value answers into a map.
 * invokeTmxSessionQuery stores the request id and the raw answer on the runtime properties, then
 * turns the review status into a TMXAPI_* code. When the call or its result fails, it falls back
 * to the configured failure action. invokeTmxUpdate sends the request id saved by an earlier
 * query, so a query must come before an update. A failed update throws only when the configured
 * update action is abort; otherwise it is only logged.
 */
package com.talbevel.ping;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;

/**
 * Calls the ThreatMetrix Session Query and Update APIs.
 */
public class TmxQueryApiHelper {

	// System property that holds the base URL of the ThreatMetrix API
	public static final String API_URL_PROPERTY = "tmx.api.url";
	/**
	 * This is used when the tmx.api.url property is unset. The property is read on every call, so
	 * setting it later, as the tests do, takes effect on the next request.
	 */
	public static final String API_URL_DEFAULT = "https://h-api.online-metrix.net";

	private Log log;
	/**
	 * One client per helper is reused for every call, with a 10-second connect timeout, in
	 * addition to the 10-second request timeout set in callApi.
	 */
	private HttpClient httpClient = HttpClient.newBuilder()
			.version(HttpClient.Version.HTTP_1_1)
			.connectTimeout(Duration.ofSeconds(10))
			.build();

	public TmxQueryApiHelper(Log pLog) {
		log = pLog;
	}

	// Queries ThreatMetrix about the login and maps its review status to a TMXAPI_* code
	public int invokeTmxSessionQuery(
			HttpServletRequest req,
			HttpServletResponse resp,
			TmxQueryRuntimeProperties runtimeProperties,
			TmxQueryConfigProperties tmxConfigProperties,
			Map<String, Object> inParameters) {

		// A LinkedHashMap is used so the form fields are sent in the order they are put.
		Map<String, String> query = new LinkedHashMap<String, String>();
		query.put("org_id", tmxConfigProperties.getThreatMetrixOrgID());
		query.put("api_key", tmxConfigProperties.getThreatMetrixApiKey());
		query.put("session_id", runtimeProperties.getSessionID());
		query.put("policy", tmxConfigProperties.getThreatMetrixPolicyName());
		query.put(TmxQueryConstants.KEY_NAME_ACCT_USERNAME, runtimeProperties.getUsername());
		// input_ip_address is left out when no address was found, for example with mode Disable,
		// or with XFF when the header is absent.
		if (runtimeProperties.getIpAddress() != null) {
			query.put("input_ip_address", runtimeProperties.getIpAddress());
		}

		try {
			String apiResponse = callApi("/api/session-query", query);
			Map<String, String> result = parse(apiResponse);
			// The request id is saved before the result is checked, so it is kept even for a
			// failed result; it is null when the answer lacks it.
			runtimeProperties.setRequestID(result.get(TmxQueryConstants.KEY_NAME_REQUEST_ID));
			runtimeProperties.setTmxApiResponse(apiResponse);

			// Only a success request_result leads to reading the review status. The pass, review
			// and challenge statuses map to their codes, and any other value, a missing one
			// included, maps to TMXAPI_REJECT.
			if (TmxQueryConstants.REQUEST_RESULT_SUCCESS.equals(result.get(TmxQueryConstants.KEY_NAME_REQUEST_RESULT))) {
				String reviewStatus = result.get(TmxQueryConstants.KEY_NAME_REVIEW_STATUS);
				log.debug("invokeTmxSessionQuery(): review status = " + reviewStatus);

				if (TmxQueryConstants.REVIEW_STATUS_RESULT_SUCCESS.equals(reviewStatus))
					return TmxQueryConstants.TMXAPI_PASS;
				if (TmxQueryConstants.REVIEW_STATUS_RESULT_REVIEW.equals(reviewStatus))
					return TmxQueryConstants.TMXAPI_REVIEW;
				if (TmxQueryConstants.REVIEW_STATUS_RESULT_CHALLENGE.equals(reviewStatus))
					return TmxQueryConstants.TMXAPI_CHALLENGE;
				return TmxQueryConstants.TMXAPI_REJECT;
			}
			// A result other than success, like an IOException or InterruptedException from the
			// call, falls through to the configured failure action below.
			log.error("invokeTmxSessionQuery(): Session Query API failed: "
					+ result.get(TmxQueryConstants.KEY_NAME_ERROR_DETAIL));
		} catch (IOException | InterruptedException ex) {
			log.error("invokeTmxSessionQuery(): Session Query API call failed: " + ex);
		}

		// The API failed, act as configured
		String failAction = tmxConfigProperties.getTmxApiFailAction();
		log.debug("invokeTmxSessionQuery(): Session Query API Failure Action = " + failAction);
		// FIELD_ACTION_API_FAIL_ALLOW gives PASS and FIELD_ACTION_API_FAIL_REVIEW gives REVIEW.
		// Any other action, null included, gives REJECT.
		if (TmxQueryConstants.FIELD_ACTION_API_FAIL_ALLOW.equals(failAction))
			return TmxQueryConstants.TMXAPI_PASS;
		if (TmxQueryConstants.FIELD_ACTION_API_FAIL_REVIEW.equals(failAction))
			return TmxQueryConstants.TMXAPI_REVIEW;
		return TmxQueryConstants.TMXAPI_REJECT;
	}

	// Reports the outcome of the step-up authentication (_CHALLENGE_PASSED or _CHALLENGE_FAILED) to ThreatMetrix
	public void invokeTmxUpdate(
			HttpServletRequest req,
			HttpServletResponse resp,
			String stepupOutcome,
			TmxQueryRuntimeProperties runtimeProperties,
			TmxQueryConfigProperties tmxConfigProperties) throws TmxQueryAdapterRuntimeException {

		// STEPUP_AUTH_TYPE_DESC and STEPUP_AUTH_TYPE_TAGCONTEXT are indexed in parallel. The
		// configured step-up type has to be one of the descriptions, because its position picks
		// the tag_context sent below.
		int stepupTypeIndex = Arrays.asList(TmxQueryConstants.STEPUP_AUTH_TYPE_DESC).indexOf(tmxConfigProperties.getStepUpAuthType());

		Map<String, String> query = new LinkedHashMap<String, String>();
		query.put("org_id", tmxConfigProperties.getThreatMetrixOrgID());
		query.put("api_key", tmxConfigProperties.getThreatMetrixApiKey());
		// This is the request id saved by invokeTmxSessionQuery. If it is null, it is sent as the
		// text "null" through String.valueOf in callApi.
		query.put(TmxQueryConstants.KEY_NAME_REQUEST_ID, runtimeProperties.getRequestID());
		query.put("tag_name", stepupOutcome);
		query.put("tag_context", TmxQueryConstants.STEPUP_AUTH_TYPE_TAGCONTEXT[stepupTypeIndex]);

		// Both failure paths assign this, so it is always set by the time the fail action is
		// checked.
		String errorMsg;
		try {
			Map<String, String> result = parse(callApi("/api/update", query));
			if (TmxQueryConstants.REQUEST_RESULT_SUCCESS.equals(result.get(TmxQueryConstants.KEY_NAME_REQUEST_RESULT))) {
				log.debug("invokeTmxUpdate(): Update API reported " + stepupOutcome);
				return;
			}
			errorMsg = "invokeTmxUpdate(): Update API failed: " + result.get(TmxQueryConstants.KEY_NAME_ERROR_DETAIL);
		} catch (IOException | InterruptedException ex) {
			errorMsg = "invokeTmxUpdate(): Update API call failed: " + ex;
		}

		// Only the abort action stops the login. Any other value logs the error and returns
		// normally, so authentication goes on.
		if (TmxQueryConstants.FIELD_ACTION_UPDATE_FAIL_ABORT.equals(tmxConfigProperties.getTmxUpdateFailAction())) {
			throw new TmxQueryAdapterRuntimeException(errorMsg);
		}
		log.error(errorMsg + " - continuing per configuration");
	}

	// Posts the form-encoded query to the API and returns its answer
	private String callApi(String path, Map<String, String> query) throws IOException, InterruptedException {
		StringJoiner body = new StringJoiner("&");
		// Each key and value is URL-encoded as UTF-8. For example, org_id with the value "a b"
		// becomes org_id=a+b, and a null value becomes org_id=null.
		for (Map.Entry<String, String> entry : query.entrySet()) {
			body.add(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8) + "="
					+ URLEncoder.encode(String.valueOf(entry.getValue()), StandardCharsets.UTF_8));
		}
		HttpRequest request = HttpRequest.newBuilder(URI.create(System.getProperty(API_URL_PROPERTY, API_URL_DEFAULT) + path))
				.timeout(Duration.ofSeconds(10))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body.toString()))
				.build();
		// This blocks until the answer arrives or the timeout passes; IOException and
		// InterruptedException reach the caller's catch.
		HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
		// Any status other than 200 is turned into an IOException without reading the body, so
		// callers take their failure path.
		if (response.statusCode() != 200) {
			throw new IOException("HTTP status " + response.statusCode());
		}
		return response.body();
	}

	// Splits an answer of key=value pairs joined by &
	private static Map<String, String> parse(String apiResponse) {
		// When a key repeats, the later pair overwrites the earlier one.
		Map<String, String> result = new HashMap<String, String>();
		for (String pair : apiResponse.split("&")) {
			// The limit of 2 keeps any later '=' inside the value, and a pair without '=' is
			// dropped. For example, "a=1&b=x=y&c" gives {a=1, b=x=y}, and an empty answer gives an
			// empty map.
			String[] keyValue = pair.split("=", 2);
			if (keyValue.length == 2) {
				result.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
						URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
			}
		}
		return result;
	}
}
