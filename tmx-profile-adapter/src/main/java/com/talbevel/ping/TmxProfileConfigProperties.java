/*
 * Holds the adapter's settings as strings, starting from the defaults in TmxProfileConstants. The
 * adapter's configure method then calls every setter with the admin's field values. lookupAuthN
 * and displayErrorPage read the org ID, profile time and template names back. Nothing is parsed or
 * checked here, so the profile time reaches the template as raw text.
 */
package com.talbevel.ping;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TmxProfileConfigProperties {

	 private Log log = LogFactory.getLog(this.getClass());
	
	 private String orgId;
	 private String apiKey;
	 private String tmxProfileTime;
	 private String tmxProfileTemplate;
	 private String runtimeErrorTemplate;
	 

	  /**
	   * These defaults last only until configure runs, because configure overwrites all five
	   * fields.
	   */
	  public TmxProfileConfigProperties() {
		  loadDefaultProperties();
	  }
	
	  private void loadDefaultProperties() {
			log.debug("loadDefaultProperties(): BEGIN");

			// The org ID and API key have no default, so they stay null until configure sets them.
			orgId = null;
			apiKey = null; 
			tmxProfileTime = TmxProfileConstants.FIELD_DEFAULT_PROFILE_TIME;
			tmxProfileTemplate = TmxProfileConstants.FIELD_DEFAULT_PROFILE_TEMPLATE;
			runtimeErrorTemplate = TmxProfileConstants.FIELD_DEFAULT_ERROR_TEMPLATE;
			
			log.debug("loadDefaultProperties(): END");
	    
	  }

	public String getThreatMetrixOrgID() {
		return orgId;
	}

	public void setThreatMetrixOrgID(String orgId) {
		this.orgId = orgId;
	}

	public String getThreatMetrixApiKey() {
		return apiKey;
	}

	public void setThreatMetrixApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public String getTmxProfileTime() {
		return tmxProfileTime;
	}

	public void setTmxProfileTime(String tmxProfileTime) {
		this.tmxProfileTime = tmxProfileTime;
	}

	public String getTmxProfileTemplate() {
		return tmxProfileTemplate;
	}

	public void setTmxProfileTemplate(String tmxProfileTemplate) {
		this.tmxProfileTemplate = tmxProfileTemplate;
	}
	
	public String getRuntimeErrorTemplate() {
		return runtimeErrorTemplate;
	}

	public void setRuntimeErrorTemplate(String runtimeErrorTemplate) {
		this.runtimeErrorTemplate = runtimeErrorTemplate;
	}


}
