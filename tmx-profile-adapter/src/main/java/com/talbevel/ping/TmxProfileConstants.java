/*
 * Shared string constants: the names, descriptions and defaults of the adapter's five admin
 * fields, the contract attribute name and the cookie name. createAdapterDescriptor uses each
 * FIELD_NAME as the GUI field label. configure uses the same constant as the key for
 * getFieldValue, so a field is read under the name it was declared with. The defaults also seed
 * TmxProfileConfigProperties.
 */
package com.talbevel.ping;

public final class TmxProfileConstants  {
  /**
   * Should never be invoked.
   */
	  private TmxProfileConstants() {
		  // Throwing here blocks even reflective instantiation; the class only carries static
		  // constants.
		  throw new AssertionError();
	  }
	  
	  /**
	   * Plugin Version
	   */
	  static final public String ADAPTER_VERSION = "3.1";		  

	  /**
	   * Plugin Name
	   */
	  static final public String ADAPTER_NAME = "ThreatMetrix Profile Adapter " + ADAPTER_VERSION;

	  /**
	   * Plugin Description
	   */
	  static final public String ADAPTER_DESC = "IdP adapter that integrates with the ThreatMetrix TrustDefender CyberCrime Platform. "
				+ "Designed to be used on PingFederate v7.x or later.";
	  
	  /**
	   * Organization ID
	   */
	  static final public String FIELD_NAME_ORG_ID = "ThreatMetrix ORG ID";
	  static final public String FIELD_DESC_ORG_ID = "ID of the Organization (provided via ThreatMetrix CyberCrime Control Center Portal).";
	  
	  /**
	   * API Key
	   */
	  static final public String FIELD_NAME_API_KEY = "ThreatMetrix API Key";
	  static final public String FIELD_DESC_API_KEY = "API Key used to secure the ThreatMetrix API (provided via ThreatMetrix CyberCrime Control Center Portal).";
	  
	  /**
	   * Profile Time
	   */
	  static final public String FIELD_NAME_PROFILE_TIME = "ThreatMetrix Profiling Time";
	  static final public String FIELD_DESC_PROFILE_TIME = "Value in Milliseconds for the profile template to be displayed.  This is the amount of time that ThreatMetrix needs to profile device.";
	  /**
	   * Kept as a string because both the GUI default and the config property are strings;
	   * lookupAuthN passes it unparsed to the template as "timeout".
	   */
	  static final public String FIELD_DEFAULT_PROFILE_TIME = "5000";
	  
	  /**
	   * Profile HTML Template
	   */
	  static final public String FIELD_NAME_PROFILE_TEMPLATE = "ThreatMetrix Profile Template";
	  static final public String FIELD_DESC_PROFILE_TEMPLATE = "HTML Template(in <pf_home>/server/default/conf/template) to render for the profile of the user's device.  "
						+ "Template will display spinner while tags are executing during the profile process.";
	  /**
	   * The same file serves as the GUI default and the pre-configure value in
	   * TmxProfileConfigProperties.
	   */
	  static final public String FIELD_DEFAULT_PROFILE_TEMPLATE = "tmx.profile.template.html";
	
	  
	  /**
	   * Internal Error Template
	   */
	  static final public String FIELD_NAME_ERROR_TEMPLATE = "Adapter Integration Error Template";
	  static final public String FIELD_DESC_ERROR_TEMPLATE = "HTML Template(in <pf_home>/server/default/conf/template) to render when an integration error occurs "
				+ "within the adapter. The default value of general.error.page.template.html is the PingFederate "
				+ "template for errors.";
	  /**
	   * displayErrorPage renders this with only "referenceNumber" in its model, so a replacement
	   * template can rely on that single value.
	   */
	  static final public String FIELD_DEFAULT_ERROR_TEMPLATE = "general.error.page.template.html";
  
	  /**
	   * Adapter Contract Entry
	   */
	  static final public String ATTR_NAME_TMXSESSIONID = "tmxSessionId";
	  
	  /**
	   * Cookie Constants
	   */
	  static final public String TMX_PROFILE_COOKIENAME = "TmxProfile";

}
