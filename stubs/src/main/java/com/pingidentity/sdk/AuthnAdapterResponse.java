// Stand-in for PingFederate's SDK, which no registry serves: only the members that the adapters call.
package com.pingidentity.sdk;

import java.util.Map;

public class AuthnAdapterResponse {

	public enum AUTHN_STATUS { SUCCESS, IN_PROGRESS, FAILURE }

	private AUTHN_STATUS authnStatus;
	private Map<String, Object> attributeMap;
	private String errorMessage;

	public AUTHN_STATUS getAuthnStatus() {
		return authnStatus;
	}

	public void setAuthnStatus(AUTHN_STATUS authnStatus) {
		this.authnStatus = authnStatus;
	}

	public Map<String, Object> getAttributeMap() {
		return attributeMap;
	}

	public void setAttributeMap(Map<String, Object> attributeMap) {
		this.attributeMap = attributeMap;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
