/*
 * Collects the fixed values the adapter shares: descriptor text, configuration field labels,
 * descriptions and defaults, the option strings allowed for some fields, attribute and API key
 * names, status strings, step-up type tables and integer state codes. Other classes compare
 * against these values instead of literals. For example, TmxQueryUtil.getUserIpAddress matches the
 * IP mode strings, and TmxQueryStepupHelper.InvokeStepUpAdapter returns the TMX_STEPUP_* codes.
 * The class holds no state and cannot be instantiated.
 */
package com.talbevel.ping;

public final class TmxQueryConstants {

	// Adapter Descriptor
	public static final String ADAPTER_VERSION = "3.1";
	/**
	 * Built by concatenation from ADAPTER_VERSION, so it is still a compile-time constant
	 * ("ThreatMetrix Query Adapter 3.1"). Changing the version string alone updates the displayed
	 * name.
	 */
	public static final String ADAPTER_NAME = "ThreatMetrix Query Adapter " + ADAPTER_VERSION;
	public static final String ADAPTER_DESC = "IdP adapter that integrates with the ThreatMetrix TrustDefender CyberCrime Platform. "
			+ "Designed to be used on PingFederate v7.x or later.";

	// Plugin Configuration Field Identifiers, Custom Descriptions
	public static final String FIELD_NAME_ORG_ID = "ThreatMetrix ORG ID";
	/**
	 * Each FIELD_NAME_* string is the label shown for a configuration field, and the matching
	 * FIELD_DESC_* string is its help text.
	 */
	public static final String FIELD_DESC_ORG_ID = "ID of the Organization (provided by ThreatMetrix CyberCrime Control Center).";
	public static final String FIELD_NAME_API_KEY = "ThreatMetrix API Key";
	public static final String FIELD_DESC_API_KEY = "API Key used to secure the ThreatMetrix API "
			+ "(provided by ThreatMetrix CyberCrime Control Center).";
	public static final String FIELD_NAME_POLICY_NAME = "ThreatMetrix Policy Name";
	public static final String FIELD_DESC_POLICY_NAME = "Policy Name used by ThreatMetrix for profiling Login event. "
			+ "If not specified, will be set to Policy Name 'default'.";
	/**
	 * The fallback policy name that FIELD_DESC_POLICY_NAME tells the administrator about.
	 */
	public static final String FIELD_DEFAULT_POLICY_NAME = "default";

	public static final String FIELD_NAME_USERID_TYPE = "User ID Field Name";
	public static final String FIELD_DESC_USERID_TYPE = "Name of field for User ID that is returned from preceeding IdP Adapter "
			+ "in the composite adapter that is used for user authentication. Examples include 'username' (from HTML "
			+ "Form Adapter) or 'subject' from OpenToken Adapter.";
	/**
	 * Holds the same text as ATTR_NAME_USERNAME but is a separate constant, so changing one does
	 * not change the other.
	 */
	public static final String FIELD_DEFAULT_USERID_TYPE = "username";

	public static final String FIELD_NAME_INPUT_IP_ADDR_MODE = "ThreatMetrix Input IP Address Mode";
	public static final String FIELD_DESC_INPUT_IP_ADDR_MODE = "This parameter is user's client workstation IP Address sent to ThreatMetrix. "
			+ "Value of Disable should be configured when client IP address is not routable between ThreatMetrix "
			+ "and the client workstation for closed networks. When routing is available the value can be configured "
			+ "as XFF = X-Forwarded-For, Local = Client IP Address, Hybrid = XFF (Primary) and Local (Secondary).";
	/**
	 * The four IP mode option values are matched with String.equals in getUserIpAddress, so they
	 * are case-sensitive. Disable matches neither branch there, so that method returns null for
	 * it.
	 */
	public static final String FIELD_INPUT_IP_ADDR_DISABLE = "Disable";
	public static final String FIELD_INPUT_IP_ADDR_XFF = "XFF";
	public static final String FIELD_INPUT_IP_ADDR_LOCAL = "Local";
	/**
	 * Hybrid takes the X-Forwarded-For header first, then HTTP_X_FORWARDED_FOR. It falls back to
	 * getRemoteAddr only when both headers are absent. XFF alone never falls back, and Local alone
	 * never reads headers.
	 */
	public static final String FIELD_INPUT_IP_ADDR_HYBRID = "Hybrid";

	public static final String FIELD_NAME_API_FAIL_ACTION = "Session Query API Failure Action";
	public static final String FIELD_DESC_API_FAIL_ACTION = "This configuration item defines what action "
			+ "should be taken when the ThreatMetrix SessionQuery API fails.  Selection of the action is "
			+ "equivalent to hardcoding what occurs, for example setting review action will result in "
			+ "the Step-Up Authentication IdP Adapter being invoked.  Selection of the action reject will halt the transaction.";
	/**
	 * The three choices offered for FIELD_NAME_API_FAIL_ACTION. Per its description, Review leads
	 * to the step-up adapter and Reject halts the transaction.
	 */
	public static final String FIELD_ACTION_API_FAIL_ALLOW = "Allow";
	public static final String FIELD_ACTION_API_FAIL_REVIEW = "Review";
	public static final String FIELD_ACTION_API_FAIL_REJECT = "Reject";

	public static final String FIELD_NAME_UPDATE_API_FAIL = "Update API Failure Action";
	public static final String FIELD_DESC_UPDATE_API_FAIL = "In the situation where a step-up authentication occurs"
			+ ", the success or failure of the Step-Up Authentication IdP Adapter is logged to the ThreatMetrix "
			+ "Update API. In the event the Update API fails, this configuration item defines what action should "
			+ "be taken.  Selection of action abort will cause the error to be displayed to the user and processing halted. "
			+ " Selection of action continue will cause processing to continue and only log the error.";
	/**
	 * The two choices offered for FIELD_NAME_UPDATE_API_FAIL.
	 */
	public static final String FIELD_ACTION_UPDATE_FAIL_ABORT = "Abort";
	public static final String FIELD_ACTION_UPDATE_FAIL_CONT = "Continue";

	/**
	 * This field has only a label and help text; no default constant is defined for it here.
	 */
	public static final String FIELD_NAME_IGNORE_RISKRATING = "Ignore ThreatMetrix Risk Rating";
	public static final String FIELD_DESC_IGNORE_RISKRATING = "When selected, this configuration will not process the risk rating returned "
			+ "from ThreatMetrix. The result is logged and the adapter returns success. This setting can be used to update and test "
			+ "policy without impacting users, as well as using this adapter to just log results for other components to process.";

	public static final String FIELD_NAME_TIME_TOLERANCE = "Time Tolerance";
	public static final String FIELD_DESC_TIME_TOLERANCE = "Maximum time difference between SSO transactions to allow for step-up authentication to complete. "
			+ "This value is set so that stale transactions from timeouts in step-up authentication can be detected. "
			+ "This value should be calibrated based on MFA product timeout thresholds.";
	/**
	 * Kept as text like the other defaults. TmxQueryUtil.calcTimeDifferenceSeconds produces a long
	 * count of seconds, so comparing the two needs a numeric conversion of this value.
	 */
	public static final String FIELD_DEFAULT_TIME_TOLERANCE = "60";

	public static final String FIELD_NAME_STEPUP_ADAPTER = "Step-Up Authentication IdP Adapter";
	public static final String FIELD_DESC_STEPUP_ADAPTER = "Instance ID of the IdP Adapter to be used for Step-Up Authentication.";

	public static final String FIELD_NAME_STEPUP_TYPE = "Step-Up Authentication IdP Adapter Type";
	public static final String FIELD_DESC_STEPUP_TYPE = "The type (classification) of IdP Adapter that was used for step-up authentication.";

	public static final String FIELD_NAME_STEPUP_FAIL_TEMPL = "Step-Up Authentication Fail Template";
	public static final String FIELD_DESC_STEPUP_FAIL_TEMPL = "HTML Template(in <pf_home>/server/default/conf/template) to render when result of "
			+ "Step-Up authentication returns failed from the configured IdP Adapter.";
	/**
	 * The template file names in the *_TEMPL and *_TEMPLATE defaults are looked up in the template
	 * directory named by the matching field descriptions.
	 */
	public static final String FIELD_DEFAULT_STEPUP_FAIL_TMPL = "tmx.stepup.fail.template.html";

	public static final String FIELD_NAME_TMX_FAIL_TEMPLATE = "ThreatMetrix User Error Template";
	public static final String FIELD_DESC_TMX_FAIL_TEMPLATE = "HTML Template(in <pf_home>/server/default/conf/template) to render "
			+ "when ThreatMetrix returns a status of reject for the users login profile.";
	public static final String FIELD_DEFAULT_TMX_FAIL_TEMPL = "tmx.api.reject.template.html";

	public static final String FIELD_NAME_ERROR_TEMPLATE = "Adapter Integration Error Template";
	public static final String FIELD_DESC_ERROR_TEMPLATE = "HTML Template(in <pf_home>/server/default/conf/template) to render "
			+ "when an integration error occurs within the adapter. The default value of general.error.page.template.html "
			+ "is the PingFederate template for errors.";
	/**
	 * Defaults to the platform's own general error page template rather than an adapter-specific
	 * one.
	 */
	public static final String FIELD_DEFAULT_ERROR_TEMPLATE = "general.error.page.template.html";

	// ThreatMetrix Cookie names
	public static final String COOKIE_TMX_SESSION = "tmx_SessionId";

	// Attribute Key Names
	public static final String ATTR_NAME_USERNAME = "username";
	/**
	 * The attribute key is "tmxSessionId", while the browser cookie read for the session is
	 * "tmx_SessionId". The two spellings differ and must not be swapped.
	 */
	public static final String ATTR_NAME_TMXSESSIONID = "tmxSessionId";

	/**
	 * These four attribute keys have the same spelling as the corresponding fields in
	 * TmxQueryRuntimeProperties.
	 */
	public static final String ATTR_NAME_STEPUP_PERFORMED = "stepupPerformed";
	public static final String ATTR_NAME_STEPUP_PERFORMEDBY = "stepupPerformedBy";
	public static final String ATTR_NAME_STEPUP_ADAPTER = "stepupAdapter";
	public static final String ATTR_NAME_TMX_API_RESPONSE = "tmxApiResponse";

	// Key Names for ThreatMetrix Session Query and Update API
	public static final String KEY_NAME_ACCT_USERNAME = "account_login";
	/**
	 * Field names used in the ThreatMetrix Session Query and Update API exchanges.
	 * "request_result" is checked against REQUEST_RESULT_SUCCESS, and "review_status" against the
	 * REVIEW_STATUS_RESULT_* strings.
	 */
	public static final String KEY_NAME_REQUEST_RESULT = "request_result";
	public static final String KEY_NAME_ERROR_DETAIL = "error_detail";
	public static final String KEY_NAME_REVIEW_STATUS = "review_status";
	public static final String KEY_NAME_REQUEST_ID = "request_id";
	/**
	 * Both values begin with an underscore, as do the STEPUP_TYPE_* tags.
	 */
	public static final String KEY_VALUE_STEPUP_SUCCESS ="_CHALLENGE_PASSED";
	public static final String KEY_VALUE_STEPUP_FAIL ="_CHALLENGE_FAILED";

	// Result Status Messages
	public static final String REQUEST_RESULT_SUCCESS = "success";

	/**
	 * The four review_status strings map to the TMXAPI_* codes by name, not by listing order.
	 * "challenge" is listed last here but is code 2, and "reject" is code 3.
	 */
	public static final String REVIEW_STATUS_RESULT_SUCCESS = "pass";
	public static final String REVIEW_STATUS_RESULT_REVIEW = "review";
	public static final String REVIEW_STATUS_RESULT_REJECT = "reject";
	public static final String REVIEW_STATUS_RESULT_CHALLENGE = "challenge";

	// Descriptor Indexes for Authentication Types
	public static final String STEPUP_TYPE_SMS ="_a_sms";
	/**
	 * Each step-up type is a triple of tag, description and index. The index must equal the
	 * position of the tag and the description in both arrays below, for example STEPUP_INDX_SMS =
	 * 0 selects "SMS Text" and "_a_sms".
	 */
	public static final String STEPUP_DESC_SMS ="SMS Text";
	public static final int STEPUP_INDX_SMS = 0;

	public static final String STEPUP_TYPE_AUTO_PHONE ="_a_voice";
	public static final String STEPUP_DESC_AUTO_PHONE = "Automated Phone Call";
	public static final int STEPUP_INDX_AUTO_PHONE= 1;

	public static final String STEPUP_TYPE_SOFT_TOKEN ="_a_otps";
	public static final String STEPUP_DESC_SOFT_TOKEN = "Soft Token";
	public static final int STEPUP_INDX_SOFT_TOKEN = 2;

	public static final String STEPUP_TYPE_HARD_TOKEN ="_a_otph";
	public static final String STEPUP_DESC_HARD_TOKEN = "Hard Token";
	public static final int STEPUP_INDX_HARD_TOKEN = 3;

	public static final String STEPUP_TYPE_QUESTIONS ="_a_kbaav";
	public static final String STEPUP_DESC_QUESTIONS = "Knowledge Based Challange Questions";
	public static final int STEPUP_INDX_QUESTIONS = 4;

	public static final String STEPUP_TYPE_BIO_VOICE ="_a_biov";
	public static final String STEPUP_DESC_BIO_VOICE = "Voice Biometric";
	public static final int STEPUP_INDX_BIO_VOICE = 5;

	public static final String STEPUP_TYPE_BIO_FINGER ="_a_biof";
	public static final String STEPUP_DESC_BIO_FINGER = "Fingerprint Biometric";
	public static final int STEPUP_INDX_BIO_FINGER = 6;

	public static final String STEPUP_TYPE_BIO_OTHER ="_a_bio";
	public static final String STEPUP_DESC_BIO_OTHER = "Other Biometric";
	public static final int STEPUP_INDX_BIO_OTHER = 7;

	public static final String STEPUP_TYPE_EMAIL ="_a_email";
	public static final String STEPUP_DESC_EMAIL = "Email confirmation";
	public static final int STEPUP_INDX_EMAIL = 8;

	// Shared arrays of descriptions and tag contexts for the different step-up authentication types,
	// ordered by the STEPUP_INDX_* values
	public static final String[] STEPUP_AUTH_TYPE_DESC = {STEPUP_DESC_SMS,
														  STEPUP_DESC_AUTO_PHONE,
														  STEPUP_DESC_SOFT_TOKEN,
														  STEPUP_DESC_HARD_TOKEN,
														  STEPUP_DESC_QUESTIONS,
														  STEPUP_DESC_BIO_VOICE,
														  STEPUP_DESC_BIO_FINGER,
														  STEPUP_DESC_BIO_OTHER,
														  STEPUP_DESC_EMAIL};

	/**
	 * Parallel to STEPUP_AUTH_TYPE_DESC, element for element.
	 * STEPUP_AUTH_TYPE_TAGCONTEXT[STEPUP_INDX_EMAIL] is element 8, "_a_email". A new type must be
	 * appended to both arrays at the same position, with its index set to 9.
	 */
	public static final String[] STEPUP_AUTH_TYPE_TAGCONTEXT = {STEPUP_TYPE_SMS,
																 STEPUP_TYPE_AUTO_PHONE,
																 STEPUP_TYPE_SOFT_TOKEN,
																 STEPUP_TYPE_HARD_TOKEN,
																 STEPUP_TYPE_QUESTIONS,
																 STEPUP_TYPE_BIO_VOICE,
																 STEPUP_TYPE_BIO_FINGER,
																 STEPUP_TYPE_BIO_OTHER,
																 STEPUP_TYPE_EMAIL };

	// Descriptors for Transaction State Machine
	public static final int TMX_NEW_REQUEST = 0;
	/**
	 * The states of one authentication transaction. InvokeStepUpAdapter only yields 3, 4 or 5, and
	 * any unknown adapter status becomes 5.
	 */
	public static final int TMX_ADAPTER_SUCCESS = 1;
	public static final int TMX_ADAPTER_FAILURE = 2;
	public static final int TMX_STEPUP_IN_PROGRESS = 3;
	public static final int TMX_STEPUP_SUCCESS = 4;
	public static final int TMX_STEPUP_FAILURE = 5;

	// Descriptors for TMX API Request ReviewStatus Codes
	public static final int TMXAPI_PASS = 0;
	/**
	 * Integer forms of the review_status results, numbered 0 to 3 in rising order of severity.
	 */
	public static final int TMXAPI_REVIEW = 1;
	public static final int TMXAPI_CHALLENGE = 2;
	public static final int TMXAPI_REJECT = 3;

	// Constants holder, must not be instantiated
	private TmxQueryConstants() {
		// Throwing here also stops instantiation through reflection, which would otherwise bypass
		// the private access.
		throw new AssertionError();
	}
}
