/*
 * Holds the adapter's settings as read from a PingFederate Configuration, for TmxQueryApiHelper
 * and the adapter to read through getters. The constructor gives defaults to the policy, user id
 * type, failure actions, risk flag, time tolerance and templates. The org id, API key, IP mode,
 * step-up adapter and step-up type stay null until updateConfig runs. updateConfig then reassigns
 * every field from its named configuration field, so the defaults hold only until the first
 * configuration.
 */
package com.talbevel.ping;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.sourceid.saml20.adapter.conf.Configuration;

/**
 * Class that encapsulates the configuration values of the IdP Adapter
 */
public class TmxQueryConfigProperties {

	//////////////////////////////////////////////////////
	// Internal implementation variables
	//////////////////////////////////////////////////////
	private Log log = LogFactory.getLog(this.getClass());

	//////////////////////////////////////////////////////
	// Adapter configuration
	//////////////////////////////////////////////////////
	private String orgId;
	/**
	 * This is sent as api_key on every ThreatMetrix call, and only whether it is set is logged.
	 */
	private String apiKey;
	private String policyName;
	private String userIdType;
	/**
	 * This selects how the user's IP address is found; the tests use the modes Local, XFF, Hybrid
	 * and Disable.
	 */
	private String ipAddrMode;
	/**
	 * invokeTmxSessionQuery reads this when the query call or its result fails: allow gives PASS,
	 * review gives REVIEW, and anything else gives REJECT.
	 */
	private String apiFailAction;
	/**
	 * invokeTmxUpdate throws only when this equals FIELD_ACTION_UPDATE_FAIL_ABORT.
	 */
	private String updateFailAction;
	private boolean ignoreRiskRating;
	/**
	 * The adapter test shows that session state saved within this many seconds is resumed, while
	 * older state starts a new query.
	 */
	private long timeToleranceSeconds;
	private String stepupAdapter;
	/**
	 * This must match an entry of STEPUP_AUTH_TYPE_DESC, because its index picks the update's
	 * tag_context.
	 */
	private String stepupAuthType;
	private String stepupFailedTemplate;
	private String tmxRejectTemplate;
	private String runtimeErrorTemplate;

	/**
	 * Default constructor that sets private members to default values
	 */
	public TmxQueryConfigProperties() {
		// Defaults are loaded at construction, so the getters return usable values before
		// updateConfig is called.
		loadDefaultProperties();
	}

	/**
	 * Sets default values for the configuration
	 */
	private void loadDefaultProperties() {
		log.debug("loadDefaultProperties(): BEGIN");

		policyName = TmxQueryConstants.FIELD_DEFAULT_POLICY_NAME;
		userIdType = TmxQueryConstants.FIELD_DEFAULT_USERID_TYPE;
		// Until configured, a failed query is sent to review, and a failed update lets the login
		// continue.
		apiFailAction = TmxQueryConstants.FIELD_ACTION_API_FAIL_REVIEW;
		updateFailAction = TmxQueryConstants.FIELD_ACTION_UPDATE_FAIL_CONT;
		ignoreRiskRating = false;
		timeToleranceSeconds = Long.parseLong(TmxQueryConstants.FIELD_DEFAULT_TIME_TOLERANCE);
		stepupFailedTemplate = TmxQueryConstants.FIELD_DEFAULT_STEPUP_FAIL_TMPL;
		tmxRejectTemplate = TmxQueryConstants.FIELD_DEFAULT_TMX_FAIL_TEMPL;
		runtimeErrorTemplate = TmxQueryConstants.FIELD_DEFAULT_ERROR_TEMPLATE;

		log.debug("loadDefaultProperties(): END");
	}

	/**
	 * Reads every field of the adapter descriptor from the configuration
	 * @param configuration containing the adapter configuration
	 */
	public void updateConfig(Configuration configuration) {
		log.debug("updateConfig(): BEGIN");

		// Every field is reassigned, including those with defaults, so whatever getFieldValue
		// returns for an absent field replaces the default.
		orgId = configuration.getFieldValue(TmxQueryConstants.FIELD_NAME_ORG_ID);
		apiKey = configuration.getFieldValue(TmxQueryConstants.FIELD_NAME_API_KEY);
		policyName = configuration.getFieldValue(TmxQueryConstants.FIELD_NAME_POLICY_NAME);
		userIdType = configuration.getFieldValue(TmxQueryConstants.FIELD_NAME_USERID_TYPE);
		ipAddrMode = configuration.getFieldValue(TmxQueryConstants.FIELD_NAME_INPUT_IP_ADDR_MODE);
		apiFailAction = configuration.getFieldValue(TmxQueryConstants.FIELD_NAME_API_FAIL_ACTION);
		updateFailAction = configuration.getFieldValue(TmxQueryConstants.FIELD_NAME_UPDATE_API_FAIL);
		// parseBoolean gives true only for "true" in any letter case; null or any other text gives
		// false.
		ignoreRiskRating = Boolean.parseBoolean(configuration.getFieldValue(TmxQueryConstants.FIELD_NAME_IGNORE_RISKRATING));
		// A blank or non-numeric value throws NumberFormatException here. The fields assigned
		// above keep their new values, and those below keep their old ones.
		timeToleranceSeconds = Long.parseLong(configuration.getFieldValue(TmxQueryConstants.FIELD_NAME_TIME_TOLERANCE));
		stepupAdapter = configuration.getFieldValue(TmxQueryConstants.FIELD_NAME_STEPUP_ADAPTER);
		stepupAuthType = configuration.getFieldValue(TmxQueryConstants.FIELD_NAME_STEPUP_TYPE);
		stepupFailedTemplate = configuration.getFieldValue(TmxQueryConstants.FIELD_NAME_STEPUP_FAIL_TEMPL);
		tmxRejectTemplate = configuration.getFieldValue(TmxQueryConstants.FIELD_NAME_TMX_FAIL_TEMPLATE);
		runtimeErrorTemplate = configuration.getFieldValue(TmxQueryConstants.FIELD_NAME_ERROR_TEMPLATE);

		log.debug("updateConfig() TMX Organization ID = " + orgId);
		// Only whether the key is set is logged, never its value.
		log.debug("updateConfig() TMX API Key set = " + (apiKey != null));
		log.debug("updateConfig() Step-Up Adapter = " + stepupAdapter);
		log.debug("updateConfig(): END");
	}

	//////////////////////////////////////////////////////
	// public getters
	//////////////////////////////////////////////////////
	public String getThreatMetrixOrgID() {
		return orgId;
	}
	public String getThreatMetrixApiKey() {
		return apiKey;
	}
	public String getThreatMetrixPolicyName() {
		return policyName;
	}
	public String getThreatMetrixUserIdType() {
		return userIdType;
	}
	public String getThreatMetrixIPAddrMode() {
		return ipAddrMode;
	}
	public String getTmxApiFailAction() {
		return apiFailAction;
	}
	public String getTmxUpdateFailAction() {
		return updateFailAction;
	}
	public boolean getTmxIgnoreRiskRating() {
		return ignoreRiskRating;
	}
	public long getTmxTimeToleranceSeconds() {
		return timeToleranceSeconds;
	}
	public String getStepUpAdapter() {
		return stepupAdapter;
	}
	public String getStepUpAuthType() {
		return stepupAuthType;
	}
	public String getStepUpFailedTemplate() {
		return stepupFailedTemplate;
	}
	public String getTmxRejectTemplate() {
		return tmxRejectTemplate;
	}
	public String getRuntimeErrorTemplate() {
		return runtimeErrorTemplate;
	}
}
