package com.talbevel.ping;

import com.pingidentity.sdk.AuthnAdapterResponse;
import com.pingidentity.sdk.IdpAuthenticationAdapterV2;
import com.pingidentity.sdk.locale.LanguagePackMessages;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.sourceid.common.IDGenerator;
import org.sourceid.common.ResponseTemplateRenderer;
import org.sourceid.saml20.adapter.AuthnAdapterException;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.gui.AdapterConfigurationGuiDescriptor;
import org.sourceid.saml20.adapter.gui.TextFieldDescriptor;
import org.sourceid.saml20.adapter.gui.validation.impl.RequiredFieldValidator;
import org.sourceid.saml20.adapter.idp.authn.AuthnPolicy;
import org.sourceid.saml20.adapter.idp.authn.IdpAuthnAdapterDescriptor;
import org.sourceid.saml20.adapter.state.SessionStateSupport;

/**
 * Profiles the device in two calls. The first call renders the profile template with a new session
 * ID. The second call, on the resume path, hands that ID on as tmxSessionId and sets it in the
 * TmxProfile cookie. A later call whose cookie matches the value stored in this session skips
 * profiling.
 */
public class TmxProfileAdapter implements IdpAuthenticationAdapterV2 {

	private Log log = LogFactory.getLog(this.getClass());
	private IdpAuthnAdapterDescriptor descriptor = null;
	private TmxProfileConfigProperties tmxConfigProperties = new TmxProfileConfigProperties();

	  /**
	   * Gets the adapter metadata for PingFederate. Includes name of adapter,
	   * config fields required, attributes, etc. The descriptor is an instance
	   * variable. If it hasn't been built, it'll be done here. Otherwise, the
	   * built one is simply returned.
	   */
	  @Override
	  public IdpAuthnAdapterDescriptor getAdapterDescriptor() {
		    log.debug("getAdapterDescriptor(): BEGIN");

		    // The descriptor is built on the first call and the same instance is returned after
		    // that.
		    if (descriptor == null) {
		    	descriptor = createAdapterDescriptor();
		    }
		    log.debug("getAdapterDescriptor(): END");

		    return descriptor;
	  }
	  
	  	/**
	   * Builds the AdapterDescriptor to be returned to PingFederate.
	   * @return The built AdapterDescriptor
	   */
	  private IdpAuthnAdapterDescriptor createAdapterDescriptor() {

		  log.debug("getAdapterDescriptor(): BEGIN");
		  
		  RequiredFieldValidator requiredFieldValidator = new RequiredFieldValidator();

		  // Build the GUI
		  AdapterConfigurationGuiDescriptor guiConfigDescriptor = 
				  new AdapterConfigurationGuiDescriptor(); 
		  guiConfigDescriptor.setDescription(TmxProfileConstants.ADAPTER_DESC);
		  
		  /*
		   *  ThreatMetrix Organization ID for Account
		   */
		  TextFieldDescriptor orgIDDescriptor =
				  new TextFieldDescriptor(
						  TmxProfileConstants.FIELD_NAME_ORG_ID, 
						  TmxProfileConstants.FIELD_DESC_ORG_ID, 
						  false
						  );
		  orgIDDescriptor.addValidator(requiredFieldValidator);
		  guiConfigDescriptor.addField(orgIDDescriptor);		 
		  
		  /*
		   * TrustDefender API Key for accessing the Trustdefender Service
		   */
		  TextFieldDescriptor apiKeyDescriptor =
				  new TextFieldDescriptor(
						  TmxProfileConstants.FIELD_NAME_API_KEY, 
						  TmxProfileConstants.FIELD_DESC_API_KEY, 
						  true
						  );
		  apiKeyDescriptor.addValidator(requiredFieldValidator);
		  guiConfigDescriptor.addField(apiKeyDescriptor);
		  
		  /*
		   * Time in milliseconds the profile template is displayed
		   */
		  TextFieldDescriptor profileTimeDescriptor =
				  new TextFieldDescriptor(
						  TmxProfileConstants.FIELD_NAME_PROFILE_TIME, 
						  TmxProfileConstants.FIELD_DESC_PROFILE_TIME,
						  false
						  );
		  profileTimeDescriptor.addValidator(requiredFieldValidator);
		  // The default profile time is 5000 ms. The value is kept as the entered text and passed
		  // to the template as "timeout".
		  profileTimeDescriptor.setDefaultValue(TmxProfileConstants.FIELD_DEFAULT_PROFILE_TIME);
		  guiConfigDescriptor.addField(profileTimeDescriptor);
		  
		  /*
		   * HTML Template to render for ThreatMetrix Profile display
		   */
		  TextFieldDescriptor tmxProfileTemplateDescriptor =
				  new TextFieldDescriptor(
						  TmxProfileConstants.FIELD_NAME_PROFILE_TEMPLATE, 
						  TmxProfileConstants.FIELD_DESC_PROFILE_TEMPLATE,
						  false
						  );
		  tmxProfileTemplateDescriptor.addValidator(requiredFieldValidator);
		  tmxProfileTemplateDescriptor.setDefaultValue(TmxProfileConstants.FIELD_DEFAULT_PROFILE_TEMPLATE);
		  guiConfigDescriptor.addField(tmxProfileTemplateDescriptor);	

		  /*
		   * Error Template when an internal error occurs in the adapter.
		   * PingFederate template is a default value.
		   */
		  TextFieldDescriptor errorTemplateDescriptor =
				  new TextFieldDescriptor(
						  TmxProfileConstants.FIELD_NAME_ERROR_TEMPLATE, 
						  TmxProfileConstants.FIELD_DESC_ERROR_TEMPLATE,
						  false
						  );
		  errorTemplateDescriptor.addValidator(requiredFieldValidator);
		  errorTemplateDescriptor.setDefaultValue(TmxProfileConstants.FIELD_DEFAULT_ERROR_TEMPLATE);
		  guiConfigDescriptor.addField(errorTemplateDescriptor);	
		  
		  // Adapter Contract - Attribute populated from this adapter to the SP
		  Set<String> attrNames = new HashSet<String>();
		  // tmxSessionId is the only attribute in the contract, so lookupAuthN puts only this key
		  // in the attribute map.
		  attrNames.add(TmxProfileConstants.ATTR_NAME_TMXSESSIONID);

		  log.debug("getAdapterDescriptor(): END");
		  
		  return new IdpAuthnAdapterDescriptor (
				  this, 
				  TmxProfileConstants.ADAPTER_NAME, 
				  attrNames, 
				  false, 
				  guiConfigDescriptor, 
				  false, 
				  TmxProfileConstants.ADAPTER_VERSION);
	  } // end of createAdapterDescriptor() method
	  
	  @Override
	  public void configure(Configuration configuration) {
		  
		  log.debug("configure(): BEGIN");

		  // TMX Organization ID
		  tmxConfigProperties.setThreatMetrixOrgID(configuration.
				  getFieldValue(TmxProfileConstants.FIELD_NAME_ORG_ID));
		  log.debug("configure() TMX Organization ID = " + tmxConfigProperties.getThreatMetrixOrgID());
	
		  // TMX API Key
		  tmxConfigProperties.setThreatMetrixApiKey(configuration.
				  getFieldValue(TmxProfileConstants.FIELD_NAME_API_KEY));
		  // Only whether a key is set is logged, so the key value stays out of the debug log.
		  log.debug("configure() TMX API Key set = " + (tmxConfigProperties.getThreatMetrixApiKey() != null));

		  // Profile Time in Milliseconds
		  tmxConfigProperties.setTmxProfileTime(configuration.
				  getFieldValue(TmxProfileConstants.FIELD_NAME_PROFILE_TIME));
		  log.debug("configure() TMX Profile Time = " + tmxConfigProperties.getTmxProfileTime());
		  
		  // Template to display during the profile for TMX
		  tmxConfigProperties.setTmxProfileTemplate(configuration.
				  getFieldValue(TmxProfileConstants.FIELD_NAME_PROFILE_TEMPLATE));
		  log.debug("configure() TMX Profile Template = " + tmxConfigProperties.getTmxProfileTemplate());  
		  
		  // Template to display when integration error occurs
		  tmxConfigProperties.setRuntimeErrorTemplate(configuration.
				  getFieldValue(TmxProfileConstants.FIELD_NAME_ERROR_TEMPLATE));
		  log.debug("configure() Runtime Error Template = " + tmxConfigProperties.getRuntimeErrorTemplate());		  
		  
		  log.debug("configure(): END");

	}
	  
	  /**
	   * This is the main logic of the adapter during initial resolution and
	   * after returning from the resume path.
	   */
	  public AuthnAdapterResponse lookupAuthN(HttpServletRequest req,
	                                          HttpServletResponse resp,
	                                          Map<String, Object> inParameters)
	      throws IOException {

		  log.debug("lookupAuthN(): BEGIN");
		  log.debug("Input parameters: " + inParameters);
		  
		  AuthnAdapterResponse authnAdapterResponse = new AuthnAdapterResponse();
		  // The status starts as FAILURE, so any path that never sets a status fails.
		  authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.FAILURE);
		
		  String tmxCookie = TmxQueryUtil.getCookieValueFromBrowser(req, resp, TmxProfileConstants.TMX_PROFILE_COOKIENAME);

		  // A cookie alone is not enough. It must equal the ID this session stored after a
		  // completed profile. When nothing is stored, equals gets null and gives false.
		  if ( null != tmxCookie && tmxCookie.equals(new SessionStateSupport().getAttribute("tmxprofileadapter", req, resp)) ) { 

			  // Do not process rest of adapter when valid session cookie exists: the one profiled in this session

			  log.debug("lookupAuthN(): Located TmxProfile cookie that contains Session ID, skipping profiler");

			  authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.SUCCESS);
			  Map<String, Object> adapterContract = new HashMap<String, Object>();
			  // The cookie value equals the stored session value here, so either could be handed
			  // on.
			  adapterContract.put(TmxProfileConstants.ATTR_NAME_TMXSESSIONID, tmxCookie);
			  authnAdapterResponse.setAttributeMap(adapterContract);
		  }
		  else {
			  String resumeURL = (String) inParameters.get("com.pingidentity.adapter.input.parameter.resume.path");

			  // Validation of the resumeURL
			  if (resumeURL == null || resumeURL.isEmpty() || resumeURL.trim().isEmpty()) {
				  String errorMsg = "lookupAuthN(): Resume URL was null";
				  displayErrorPage(req, resp, errorMsg);

				  authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.FAILURE);
				  authnAdapterResponse.setErrorMessage(errorMsg);

				  return authnAdapterResponse;
			  }
			  
			 
			  // The tracking ID keys the per-transaction session attribute, so parallel
			  // transactions in one session do not share a profile ID.
			  String trackID = (String) inParameters.get("com.pingidentity.adapter.input.parameter.tracking.id");

			  // Validation for the TrackID
			  if (trackID == null || trackID.isEmpty() || trackID.trim().isEmpty()) {
				  String errorMsg = "lookupAuthN(): Tracking ID was null";
				  displayErrorPage(req, resp, errorMsg);

				  authnAdapterResponse.setAuthnStatus(
						  AuthnAdapterResponse.AUTHN_STATUS.FAILURE);
				  authnAdapterResponse.setErrorMessage(errorMsg);

				  return authnAdapterResponse;
			  }

			  // at this point we need to access the session to see if TMX profile resume is missing or if this is initial request.
			  SessionStateSupport sessionStateSupport = new SessionStateSupport();	  
			  // With tracking ID "tx" the key is "tmxprofileadapter-tx". A value here means the
			  // profile page was already rendered for this transaction, so this call is the
			  // resume.
			  String sessionID = (String) sessionStateSupport.getAttribute("tmxprofileadapter-" + trackID, req, resp);

			  if (null != sessionID) {
				  // continued processing for the adapter
				  log.debug("lookupAuthN(): resume request for TMX profile adapter, indicates profiling is complete");

				  // clear the session values as its no longer needed
				  sessionStateSupport.removeAttribute("tmxprofileadapter-" + trackID, req, resp);
				  
				  // populate the adapter contract attribute
				  authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.SUCCESS);

				  // The ID handed on is the one the profile page sent to ThreatMetrix.
				  Map<String, Object> adapterContract = new HashMap<String, Object>();
				  adapterContract.put(TmxProfileConstants.ATTR_NAME_TMXSESSIONID, sessionID);
				  authnAdapterResponse.setAttributeMap(adapterContract);
				  
				  // Set session ID within a browser session cookie, and keep it to check that cookie against
				  Cookie sessionIdCookie = new Cookie(TmxProfileConstants.TMX_PROFILE_COOKIENAME, sessionID);
				  // Path "/" sends the cookie with every request to the host, not only with the
				  // resume path. No max age is set, so it lasts for the browser session.
				  sessionIdCookie.setPath("/");
				  resp.addCookie(sessionIdCookie);
				  // This stored value is what the cookie check compares against on later calls.
				  sessionStateSupport.setAttribute("tmxprofileadapter", sessionID, req, resp);
			  }
			  else {
				  // Display template for the profiling
				  log.debug("lookupAuthN(): initial request for TMX profile adapter, indicates display velocity template to profile");    

				  // A fresh random ID is made for each first call. It is stored under the
				  // tracking-ID key before the page is rendered, so the resume call finds it.
				  sessionID = UUID.randomUUID().toString();
				  
				  log.debug("lookupAuthN(): SessionID: " + sessionID);
				  log.debug("lookupAuthN(): resumeURL: " + resumeURL);
				  log.debug("lookupAuthN(): orgID: " + tmxConfigProperties.getThreatMetrixOrgID());
				  log.debug("lookupAuthN(): timeout: " + tmxConfigProperties.getTmxProfileTime());
				  
				  // Add the sessionid to the session object for future lookup
				  sessionStateSupport.setAttribute("tmxprofileadapter-" + trackID, sessionID, req, resp);

				  // Template texts come from the "tmx-messages" language pack in the request's
				  // locale.
				  LanguagePackMessages lpm = new LanguagePackMessages("tmx-messages", req.getLocale()); 
				  Map paramMap = new HashMap();
				  paramMap.put("pluginLocale", req.getLocale());
				  paramMap.put("pluginTemplateMessages", lpm);
				  paramMap.put("sessionID", sessionID);
				  paramMap.put("resumeURL", resumeURL);
				  paramMap.put("orgID", tmxConfigProperties.getThreatMetrixOrgID());
				  // The template waits this many milliseconds and then sends the browser to
				  // resumeURL, which brings the second call.
				  paramMap.put("timeout", tmxConfigProperties.getTmxProfileTime());

				  // After rendering, the status is IN_PROGRESS. The rendered page is the response,
				  // and no attributes are returned.
				  ResponseTemplateRenderer renderer = ResponseTemplateRenderer.getInstance();

				  // render the profiling page
				  renderer.render(req, resp, tmxConfigProperties.getTmxProfileTemplate(), paramMap);
				  
				  // Set AUTHN Status and return the response
				  authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.IN_PROGRESS);
			  } // end of lookup of session id
		  } // end if lookup the response

		  return authnAdapterResponse;
	  } // end of lookupAuthN() method
	  

	  /**
	   * Output the error page.
	   * @param req an HTTP servlet request.
	   * @param resp an HTTP servlet response.
	   * @param errorMessage the error message to log.
	   * @throws java.io.IOException
	   */
	  private void displayErrorPage(HttpServletRequest req, HttpServletResponse resp, String errorMessage)
	      throws IOException {
	    
		  // The status is set before the body is rendered, because a servlet status set after the
		  // response is committed has no effect.
		  resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		  // Six random lowercase letters. The same reference goes to the log and to the page, so a
		  // number a user reports finds the log line.
		  String reference = IDGenerator.rndStr(6, IDGenerator.LOWER);
		  String logMsg = "Top level error (ref#"+reference+") " + errorMessage;
		  log.error(logMsg);
		  
		  Map errorMap = new HashMap();
		  errorMap.put("referenceNumber", reference);
		  
		  ResponseTemplateRenderer renderer = ResponseTemplateRenderer.getInstance();
		  
		  // template rendered for errors
		  renderer.render(req, resp, tmxConfigProperties.getRuntimeErrorTemplate(), errorMap);  
	  }


	  @Override
	  public Map<String, Object> getAdapterInfo() 
	  {
		  return null;
	  }


	  @Override
	  public boolean logoutAuthN(Map authnIdentifiers, HttpServletRequest req, HttpServletResponse resp, String resumePath)
			  throws AuthnAdapterException, IOException 
	  {
		  // Always reports logout as done.
		  return true;
	  }


	  @Override
	  public Map lookupAuthN(HttpServletRequest req, HttpServletResponse resp, String partnerSpEntityId, AuthnPolicy authnPolicy, String resumePath)
			   throws AuthnAdapterException, IOException 
	  {
		  // Only the Map-parameter lookupAuthN is implemented. This signature always throws.
		  throw new UnsupportedOperationException();
	  }

}
