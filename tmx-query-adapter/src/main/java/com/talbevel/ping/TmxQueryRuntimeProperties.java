/*
 * Mutable holder for the values gathered while handling one login request: user, service provider,
 * client IP, ThreatMetrix session and request IDs, step-up details and the raw API response. The
 * constructor calls clear(), so most fields start as empty strings. stepupPerformedBy and
 * stepupAdapter are not touched by clear() and start as null. Setters store whatever they are
 * given, including null, so a getter can still return null after a set.
 */
package com.talbevel.ping;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class that encapsulates the per-request runtime values of the IdP Adapter
 */
public class TmxQueryRuntimeProperties {

	//////////////////////////////////////////////////////
	// Internal implementation variables
	//////////////////////////////////////////////////////
	private Log log = LogFactory.getLog(this.getClass());

	//////////////////////////////////////////////////////
	// Internal per request state
	//////////////////////////////////////////////////////
	private String username;
	private String spEntityID;
	private String ipAddress;
	private String sessionID;
	private String requestID;
	private String stepupPerformed;
	/**
	 * Starts as null, and a later clear() leaves any value set here in place.
	 */
	private String stepupPerformedBy;
	/**
	 * Like stepupPerformedBy, starts as null and survives clear().
	 */
	private String stepupAdapter;
	private String tmxApiResponse;

	/**
	 * Default constructor that sets private members to default values
	 */
	public TmxQueryRuntimeProperties() {
		// Defaults come only from clear(), so a field added there is also initialised here.
		loadDefaultProperties();
	}

	//////////////////////////////////////////////////////
	// private methods
	//////////////////////////////////////////////////////

	/**
	 * Sets default values for the runtime properties
	 */
	private void loadDefaultProperties() {
		log.debug("loadDefaultProperties()");

		// clear() is public, so calling it between requests resets the same seven fields and keeps
		// the two step-up adapter fields.
		clear();
	}

	//////////////////////////////////////////////////////
	// public getters/setters methods
	//////////////////////////////////////////////////////

	/**
	 * Resets runtime properties to empty strings; stepupPerformedBy and
	 * stepupAdapter are left unchanged.
	 */
	public void clear() {
		// Empty strings rather than null let callers concatenate or compare these values without a
		// null check until a setter stores null.
		username = "";
		spEntityID = "";
		ipAddress = "";
		sessionID = "";
		requestID = "";
		stepupPerformed = "";
		tmxApiResponse = "";
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getSpEntityID() {
		return spEntityID;
	}
	public void setSpEntityID(String spEntityID) {
		this.spEntityID = spEntityID;
	}
	public String getIpAddress() {
		return ipAddress;
	}
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}
	public String getSessionID() {
		return sessionID;
	}
	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}
	public String getRequestID() {
		return requestID;
	}
	public void setRequestID(String requestID) {
		this.requestID = requestID;
	}
	/**
	 * Held as a String, not a boolean, so callers compare text rather than test a flag.
	 */
	public String getStepUpPerformed() {
		return stepupPerformed;
	}
	public void setStepUpPerformed(String stepupPerformed) {
		this.stepupPerformed = stepupPerformed;
	}
	public String getStepUpPerformedBy() {
		return stepupPerformedBy;
	}
	public void setStepUpPerformedBy(String stepupPerformedBy) {
		this.stepupPerformedBy = stepupPerformedBy;
	}
	public String getStepUpAdapter() {
		return stepupAdapter;
	}
	public void setStepUpAdapter(String stepupAdapter) {
		this.stepupAdapter = stepupAdapter;
	}
	public String getTmxApiResponse() {
		return tmxApiResponse;
	}
	public void setTmxApiResponse(String tmxApiResponse) {
		this.tmxApiResponse = tmxApiResponse;
	}
}
