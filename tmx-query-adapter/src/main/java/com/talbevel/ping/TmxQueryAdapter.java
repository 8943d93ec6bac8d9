package com.talbevel.ping;

import com.pingidentity.sdk.AuthnAdapterResponse;
import com.pingidentity.sdk.IdpAuthenticationAdapterV2;
import com.pingidentity.sdk.locale.LanguagePackMessages;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.sourceid.common.IDGenerator;
import org.sourceid.common.ResponseTemplateRenderer;
import org.sourceid.saml20.adapter.AuthnAdapterException;
import org.sourceid.saml20.adapter.attribute.AttributeValue;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.gui.AdapterConfigurationGuiDescriptor;
import org.sourceid.saml20.adapter.gui.CheckBoxFieldDescriptor;
import org.sourceid.saml20.adapter.gui.SelectFieldDescriptor;
import org.sourceid.saml20.adapter.gui.TextFieldDescriptor;
import org.sourceid.saml20.adapter.gui.validation.impl.RequiredFieldValidator;
import org.sourceid.saml20.adapter.idp.authn.AuthnPolicy;
import org.sourceid.saml20.adapter.idp.authn.IdpAuthnAdapterDescriptor;
import org.sourceid.saml20.adapter.state.SessionStateSupport;
import org.sourceid.saml20.domain.IdpAuthnAdapterInstance;
import org.sourceid.saml20.domain.mgmt.AdapterManager;
import org.sourceid.saml20.domain.mgmt.MgmtFactory;

/**
 * This is a ThreatMetrix Authentication Adapter for PingFederate.
 *
 * <p>
 * The high level flow to the adapter is that
 * a prior IdP adapter in the chain has authenticated the user, and then this adapter is leveraged by
 * ThreatMetrix to provide real-time fraud detection by invoking the ThreatMetrix session query API.
 * Based on the response from the TMX API, the access policy for the user is determined by whether
 * they are allowed, denied, or must perform step up authentication.
 * 
 */
public class TmxQueryAdapter implements IdpAuthenticationAdapterV2
{
	private Log log = LogFactory.getLog(this.getClass());	
	private IdpAuthnAdapterDescriptor descriptor = null;

	private TmxQueryConfigProperties tmxConfigProperties = new TmxQueryConfigProperties();
	/**
	 * Both helpers write to this adapter's log.
	 */
	private TmxQueryApiHelper tmxApiHelper = new TmxQueryApiHelper(log);
	private TmxQueryStepupHelper tmxStepupHelper = new TmxQueryStepupHelper(log);
	
	/**
	 * One instance serves all requests. Session state is kept apart by the req and resp passed on
	 * each call.
	 */
	private SessionStateSupport sessionStateSupport = new SessionStateSupport();

	/**
	 * Get the descriptor for the ThreatMetrix Authentication Adapter
	 * 
	 * The descriptor is created lazily on first use and then cached.
	 *
	 * @return the IDP Adapter Descriptor
	 */
	@Override
    public IdpAuthnAdapterDescriptor getAdapterDescriptor()
	{	
		log.debug("getAdapterDescriptor(): BEGIN");
        // The descriptor is built on the first call and the same instance is returned after that.
        if (descriptor == null)
            descriptor = createAdapterDescriptor();
		
		log.debug("getAdapterDescriptor(): END");
        return descriptor;
	}
	
	/**
	 * Create the GUI Adapter Descriptor for the ThreatMetrix Authentication Adapter
	 *
	 * This is also where adapter configuration form field descriptors are created.
	 *
	 * @return the IDP Adapter Descriptor
	 */
	private IdpAuthnAdapterDescriptor createAdapterDescriptor()
	{
		log.debug("createAdapterDescriptor(): BEGIN");

		// Configuration field descriptors
		AdapterConfigurationGuiDescriptor guiConfigDescriptor = new AdapterConfigurationGuiDescriptor();
		guiConfigDescriptor.setDescription(
				TmxQueryConstants.ADAPTER_DESC );
		
		TextFieldDescriptor orgIDDescriptor = new TextFieldDescriptor(
				TmxQueryConstants.FIELD_NAME_ORG_ID,
				TmxQueryConstants.FIELD_DESC_ORG_ID, false);
		orgIDDescriptor.addValidator(new RequiredFieldValidator());
		guiConfigDescriptor.addField(orgIDDescriptor);

		TextFieldDescriptor apiKeyDescriptor = new TextFieldDescriptor(
				TmxQueryConstants.FIELD_NAME_API_KEY,
				TmxQueryConstants.FIELD_DESC_API_KEY,
				true);
		apiKeyDescriptor.addValidator(new RequiredFieldValidator());
		guiConfigDescriptor.addField(apiKeyDescriptor);
		
		TextFieldDescriptor policyNameDescriptor = new TextFieldDescriptor(
				TmxQueryConstants.FIELD_NAME_POLICY_NAME,
				TmxQueryConstants.FIELD_DESC_POLICY_NAME ,
				false);
		policyNameDescriptor.addValidator(new RequiredFieldValidator());
		policyNameDescriptor.setDefaultValue(TmxQueryConstants.FIELD_DEFAULT_POLICY_NAME);
		guiConfigDescriptor.addField(policyNameDescriptor);

		TextFieldDescriptor userIdTypeDescriptor = new TextFieldDescriptor(
				TmxQueryConstants.FIELD_NAME_USERID_TYPE,
				TmxQueryConstants.FIELD_DESC_USERID_TYPE,
				false);
		userIdTypeDescriptor.addValidator(new RequiredFieldValidator());
		userIdTypeDescriptor.setDefaultValue(TmxQueryConstants.FIELD_DEFAULT_USERID_TYPE);
		guiConfigDescriptor.addField(userIdTypeDescriptor);

		// The chosen mode is passed to TmxQueryUtil.getUserIpAddress on each lookup.
		String[] inputIpAddressModes = {
			TmxQueryConstants.FIELD_INPUT_IP_ADDR_DISABLE,
			TmxQueryConstants.FIELD_INPUT_IP_ADDR_XFF,
			TmxQueryConstants.FIELD_INPUT_IP_ADDR_LOCAL,
			TmxQueryConstants.FIELD_INPUT_IP_ADDR_HYBRID
		};
		SelectFieldDescriptor tmxInputIPAddressOptionsDescriptor = new SelectFieldDescriptor(
				TmxQueryConstants.FIELD_NAME_INPUT_IP_ADDR_MODE,
				TmxQueryConstants.FIELD_DESC_INPUT_IP_ADDR_MODE,
				inputIpAddressModes);
		tmxInputIPAddressOptionsDescriptor.addValidator(new RequiredFieldValidator());
		guiConfigDescriptor.addField(tmxInputIPAddressOptionsDescriptor);
		
		String sessionQueryApiFailedActions[] = new String[] { TmxQueryConstants.FIELD_ACTION_API_FAIL_ALLOW, TmxQueryConstants.FIELD_ACTION_API_FAIL_REVIEW, TmxQueryConstants.FIELD_ACTION_API_FAIL_REJECT };
		SelectFieldDescriptor sessionQueryApiFailedActionDescriptor = new SelectFieldDescriptor(
				TmxQueryConstants.FIELD_NAME_API_FAIL_ACTION,
				TmxQueryConstants.FIELD_DESC_API_FAIL_ACTION,
				sessionQueryApiFailedActions);
		sessionQueryApiFailedActionDescriptor.addValidator(new RequiredFieldValidator());
		// When the session query API fails, the default action is review.
		sessionQueryApiFailedActionDescriptor.setDefaultValue(TmxQueryConstants.FIELD_ACTION_API_FAIL_REVIEW);
		guiConfigDescriptor.addField(sessionQueryApiFailedActionDescriptor);
		
		String UpdateApiFailedActions[] = new String[] { TmxQueryConstants.FIELD_ACTION_UPDATE_FAIL_ABORT, TmxQueryConstants.FIELD_ACTION_UPDATE_FAIL_CONT};
		SelectFieldDescriptor updateApiFailedActionDescriptor = new SelectFieldDescriptor(
				TmxQueryConstants.FIELD_NAME_UPDATE_API_FAIL,
				TmxQueryConstants.FIELD_DESC_UPDATE_API_FAIL,
				UpdateApiFailedActions);
		updateApiFailedActionDescriptor.addValidator(new RequiredFieldValidator());
		// When the update API fails, the default is to continue.
		updateApiFailedActionDescriptor.setDefaultValue(TmxQueryConstants.FIELD_ACTION_UPDATE_FAIL_CONT);
		guiConfigDescriptor.addField(updateApiFailedActionDescriptor);
		
		CheckBoxFieldDescriptor ignoreRiskRatingField = new CheckBoxFieldDescriptor(
				TmxQueryConstants.FIELD_NAME_IGNORE_RISKRATING,
				TmxQueryConstants.FIELD_DESC_IGNORE_RISKRATING);
		// When checked, any reject or review result becomes SUCCESS and the step-up adapter is
		// never called. Exceptions still end in failure.
		ignoreRiskRatingField.setDefaultValue(false);
		ignoreRiskRatingField.addValidator(new RequiredFieldValidator());
		guiConfigDescriptor.addField(ignoreRiskRatingField);
		
		TextFieldDescriptor timeToleranceDescriptor = new TextFieldDescriptor(
				TmxQueryConstants.FIELD_NAME_TIME_TOLERANCE,
				TmxQueryConstants.FIELD_DESC_TIME_TOLERANCE,
				false);
		timeToleranceDescriptor.addValidator(new RequiredFieldValidator());
		// The tolerance is in seconds. It is compared with the age of the saved "tmxadapter"
		// state.
		timeToleranceDescriptor.setDefaultValue(TmxQueryConstants.FIELD_DEFAULT_TIME_TOLERANCE);
		guiConfigDescriptor.addField(timeToleranceDescriptor);
		
		// The options are the adapter instances that exist at the time the form asks for them.
		guiConfigDescriptor.addField(new AdapterSelectFieldDescriptor(
				TmxQueryConstants.FIELD_NAME_STEPUP_ADAPTER,
				TmxQueryConstants.FIELD_DESC_STEPUP_ADAPTER));

		SelectFieldDescriptor stepupAuthTypesDescriptor = new SelectFieldDescriptor(
				TmxQueryConstants.FIELD_NAME_STEPUP_TYPE,
				TmxQueryConstants.FIELD_DESC_STEPUP_TYPE,
				TmxQueryConstants.STEPUP_AUTH_TYPE_DESC);
		stepupAuthTypesDescriptor.addValidator(new RequiredFieldValidator());
		guiConfigDescriptor.addField(stepupAuthTypesDescriptor);

		
		TextFieldDescriptor stepupFailedTemplateDescriptor = new TextFieldDescriptor(
				TmxQueryConstants.FIELD_NAME_STEPUP_FAIL_TEMPL,
				TmxQueryConstants.FIELD_DESC_STEPUP_FAIL_TEMPL,
				false);
		stepupFailedTemplateDescriptor.addValidator(new RequiredFieldValidator());
		stepupFailedTemplateDescriptor.setDefaultValue(TmxQueryConstants.FIELD_DEFAULT_STEPUP_FAIL_TMPL);
		guiConfigDescriptor.addField(stepupFailedTemplateDescriptor);

		TextFieldDescriptor tmxApiRejectTemplateDescriptor = new TextFieldDescriptor(
				TmxQueryConstants.FIELD_NAME_TMX_FAIL_TEMPLATE,
				TmxQueryConstants.FIELD_DESC_TMX_FAIL_TEMPLATE,
				false);
		tmxApiRejectTemplateDescriptor.addValidator(new RequiredFieldValidator());
		tmxApiRejectTemplateDescriptor.setDefaultValue(TmxQueryConstants.FIELD_DEFAULT_TMX_FAIL_TEMPL);
		guiConfigDescriptor.addField(tmxApiRejectTemplateDescriptor);

		TextFieldDescriptor errorTemplateDescriptor = new TextFieldDescriptor(
				TmxQueryConstants.FIELD_NAME_ERROR_TEMPLATE,
				TmxQueryConstants.FIELD_DESC_ERROR_TEMPLATE,
				false);
		errorTemplateDescriptor.addValidator(new RequiredFieldValidator());
		errorTemplateDescriptor.setDefaultValue(TmxQueryConstants.FIELD_DEFAULT_ERROR_TEMPLATE);
		guiConfigDescriptor.addField(errorTemplateDescriptor);
		
		// On every final SUCCESS or FAILURE, all six names are put in the attribute map.
		// IN_PROGRESS returns none.
		Set<String> attrNames = new HashSet<String>();
		attrNames.add(TmxQueryConstants.ATTR_NAME_USERNAME);
		attrNames.add(TmxQueryConstants.ATTR_NAME_TMXSESSIONID);
		attrNames.add(TmxQueryConstants.ATTR_NAME_STEPUP_PERFORMED);
		attrNames.add(TmxQueryConstants.ATTR_NAME_STEPUP_PERFORMEDBY);
		attrNames.add(TmxQueryConstants.ATTR_NAME_STEPUP_ADAPTER);
		attrNames.add(TmxQueryConstants.ATTR_NAME_TMX_API_RESPONSE);

		log.debug("createAdapterDescriptor(): END");
		
		return new IdpAuthnAdapterDescriptor(
				this,
				TmxQueryConstants.ADAPTER_NAME,
				attrNames,
				false,
				guiConfigDescriptor,
				false,
				TmxQueryConstants.ADAPTER_VERSION);
	}
	
	public class AdapterSelectFieldDescriptor extends SelectFieldDescriptor {
		private static final long serialVersionUID = 1L;

		protected AdapterSelectFieldDescriptor(String name, String description) {
			// No fixed options are given. getOptionValues builds them.
			super(name, description);
		}

		/**
		 * Each call lists the current non-connection-based instances, with the name as label and
		 * the ID as value.
		 */
		public List<OptionValue> getOptionValues() {
			List<OptionValue> options = new ArrayList<OptionValue>();
			AdapterManager adapterManager = MgmtFactory.getAdapterManager();
	        Collection<IdpAuthnAdapterInstance> instances = adapterManager.getIdpAuthnAdapterNonConnectionBasedInstances();
			
	        for (IdpAuthnAdapterInstance instance : instances)
	            options.add(new OptionValue(instance.getName(), instance.getId()));
			
	        return options;
		}
	}

    /*
     * @see com.pingidentity.sdk.IdpAuthenticationAdapterV2#getAdapterInfo()
     */
	@Override
    public Map<String, Object> getAdapterInfo()
	{
		return null;
    }

	
	/**
	 * Adapter configuration
	 * @param configuration containing the adapter configuration
	 */
	@Override
	public void configure(Configuration configuration)
	{
		log.debug("configure(): BEGIN");
		// Reading and parsing the fields is left to TmxQueryConfigProperties.
		tmxConfigProperties.updateConfig(configuration);
		log.debug("configure(): END");
	}
    
	
    /*
     * Evaluates the user authenticated by the previous adapter in the chain against ThreatMetrix and,
     * if required, invokes the step-up authentication adapter.
     *
     * Request states: 0 new, 1 pass, 2 reject, 3 review / in progress, 4 step-up pass, 5 step-up fail.
     */
	@Override
    public AuthnAdapterResponse lookupAuthN(HttpServletRequest req, HttpServletResponse resp, final Map<String, Object> inParameters) throws IOException
	{
		log.debug("lookupAuthN(): BEGIN");
		log.debug("Input parameters: " + inParameters);
		
		int requestState;
		AuthnAdapterResponse authnAdapterResponse = new AuthnAdapterResponse();
		// The status starts as FAILURE, so any path that never sets a status fails.
		authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.FAILURE);
		
		// Run time properties of this request alone, as the adapter instance serves concurrent logins
		TmxQueryRuntimeProperties tmxRuntimeProperties = new TmxQueryRuntimeProperties();
		
		// Verify we can get the user ID from the previous adapter
		if (inParameters.get("com.pingidentity.adapter.input.parameter.chained.attributes") == null)
		{
			// Without chained attributes there is no user to query, so the error page is shown and
			// the call fails.
			String errorMsg = "lookupAuthN(): No previous IdP adapter configured to fetch username";
			displayErrorPage(req, resp, errorMsg);
			authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.FAILURE);
			authnAdapterResponse.setErrorMessage(errorMsg);
			return authnAdapterResponse;
		}

		//Get the username and session id
		Map inputParameterMap = (HashMap)inParameters.get("com.pingidentity.adapter.input.parameter.chained.attributes");
		
		//Check for stepup.performed attribute
		if (inputParameterMap.get(TmxQueryConstants.ATTR_NAME_STEPUP_PERFORMED) != null)
		{
			log.debug("lookupAuthN() - Step up has already occurred.  Adding stepup attributes to parameter map");
			//Set the attributes
			tmxRuntimeProperties.setStepUpPerformed(((AttributeValue)inputParameterMap.get(TmxQueryConstants.ATTR_NAME_STEPUP_PERFORMED)).getValue());
			tmxRuntimeProperties.setStepUpPerformedBy(((AttributeValue)inputParameterMap.get(TmxQueryConstants.ATTR_NAME_STEPUP_PERFORMEDBY)).getValue());
			tmxRuntimeProperties.setStepUpAdapter(((AttributeValue)inputParameterMap.get(TmxQueryConstants.ATTR_NAME_STEPUP_ADAPTER)).getValue());
		}
		else
		{
			log.debug("lookupAuthN() - Step up has not already occurred.  Clearing stepup attributes from parameter map");
			//If no stepup performed, set the default step-up values
			tmxRuntimeProperties.setStepUpPerformed("false");
			tmxRuntimeProperties.setStepUpPerformedBy("null");
			tmxRuntimeProperties.setStepUpAdapter("null");
		}
		
		// Validate the username syntax
		if (inputParameterMap.get(tmxConfigProperties.getThreatMetrixUserIdType()) == null)
		{
			// The attribute named by the user ID type setting must be among the chained
			// attributes.
			String errorMsg = "lookupAuthN(): Authentication Failed since user ID name syntax " +
								tmxConfigProperties.getThreatMetrixUserIdType() + 
								" not in parameter map passed in composite adapter.";
			displayErrorPage(req, resp, errorMsg);
			authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.FAILURE);
			authnAdapterResponse.setErrorMessage(errorMsg);
			return authnAdapterResponse;
		}
		else
		{
			tmxRuntimeProperties.setUsername(((AttributeValue)inputParameterMap.get(tmxConfigProperties.getThreatMetrixUserIdType())).getValue());
			// This is written into inParameters, which is later handed to the API and step-up
			// helpers.
			inParameters.put("com.pingidentity.adapter.input.parameter.userid", tmxRuntimeProperties.getUsername());
		}

		
		// Fetch/validate the TMX Session ID
		if (inputParameterMap.get(TmxQueryConstants.ATTR_NAME_TMXSESSIONID) != null)
		{
			// A tmxSessionId from an earlier adapter in the chain takes precedence over the
			// cookie.
			tmxRuntimeProperties.setSessionID(((AttributeValue)inputParameterMap.get(TmxQueryConstants.ATTR_NAME_TMXSESSIONID)).getValue());
		}
		else
		{
			tmxRuntimeProperties.setSessionID(TmxQueryUtil.getCookieValueFromBrowser(req, resp, TmxQueryConstants.COOKIE_TMX_SESSION));
		}
		// If neither the chained attribute nor the cookie gives an ID, the call fails with the
		// error page.
		if (tmxRuntimeProperties.getSessionID() == null)
		{
			String errorMsg = "lookupAuthN(): TMX Session ID not set and active";
			displayErrorPage(req, resp, errorMsg);
			authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.FAILURE);
			authnAdapterResponse.setErrorMessage(errorMsg);
			return authnAdapterResponse;
		}
		
		// Get the SP Entity ID
		tmxRuntimeProperties.setSpEntityID((String)inParameters.get("com.pingidentity.adapter.input.parameter.partner.entityid"));
		
		// Get User's IP Address
		tmxRuntimeProperties.setIpAddress(TmxQueryUtil.getUserIpAddress(req,resp,tmxConfigProperties.getThreatMetrixIPAddrMode()));
		
		// Initialize request state
		String requestTime=null;
		requestState = TmxQueryConstants.TMX_NEW_REQUEST;

		// Check if we're in the middle of processing TMX or MFA integration for this user
		long timeDiff = -1;
		// The value is "requestId|time|apiResponse", written when this adapter last returned
		// IN_PROGRESS.
		String adapterState = (String)sessionStateSupport.getAttribute("tmxadapter", req, resp);
		
		if (adapterState != null)
		{
			log.debug("lookupAuthN(): TMX transaction receovered from session state");
			log.debug("lookupAuthN(): sessionState[tmxadapter] = " + adapterState);
			
			// The pipe is escaped because split takes a regex. "id|t|resp" gives three tokens. A
			// response that contains "|" gives more than three, and "id|t|" gives two, because
			// split drops trailing empty strings.
			String[] tokens = adapterState.split("\\|");
			// To be a valid, should have 3 tokens
			if (tokens.length == 3)
			{
				tmxRuntimeProperties.setRequestID(tokens[0]);
				requestTime = tokens[1];
				tmxRuntimeProperties.setTmxApiResponse(tokens[2]);
				
				// If the token count is wrong, timeDiff stays -1. The negative branch then starts
				// a new transaction.
				timeDiff = TmxQueryUtil.calcTimeDifferenceSeconds(requestTime);
				log.debug("lookupAuthN(): time difference from last saved session state = " + timeDiff);
			}
			
			// If we have a time mismatch, then transaction may have timed out.
			if (timeDiff > tmxConfigProperties.getTmxTimeToleranceSeconds())
			{
				log.debug("lookupAuthN(): TMX transaction time difference exceeds tolerance, assume this is new transaction");
				requestState = TmxQueryConstants.TMX_NEW_REQUEST;
			}
			else if (timeDiff < 0)
			{
				log.debug("lookupAuthN(): TMX transaction time difference negative, assume this is new transaction");
				requestState = TmxQueryConstants.TMX_NEW_REQUEST;
			}
			else
			{
				log.debug("lookupAuthN(): TMX transaction in progress for user " + tmxRuntimeProperties.getUsername());
				// Within the tolerance, the session query is not called again, and the API
				// response saved in the state is kept.
				requestState = TmxQueryConstants.TMX_STEPUP_IN_PROGRESS;
			}
			
			// Need to remove the SessionState for the next time or failure they are going to be reused
			sessionStateSupport.removeAttribute("tmxadapter", req, resp);
		}
		else
		{
			log.debug("lookupAuthN(): New TMX transaction for user " + tmxRuntimeProperties.getUsername());
			requestState = TmxQueryConstants.TMX_NEW_REQUEST;
		}

		try
		{
			// Invoke TMX API to determine if we have a reject, pass, or review
			if (requestState == TmxQueryConstants.TMX_NEW_REQUEST)
			{
				// The session query runs only for a new transaction.
				int apiStatus = tmxApiHelper.invokeTmxSessionQuery(
						req,
						resp,
						tmxRuntimeProperties,
						tmxConfigProperties,
						inParameters);
				// Review and challenge both lead to step-up. Reject and every other status end in
				// failure.
				switch (apiStatus)
				{
				case TmxQueryConstants.TMXAPI_PASS:
					requestState = TmxQueryConstants.TMX_ADAPTER_SUCCESS;
					break;
				case TmxQueryConstants.TMXAPI_REVIEW:
				case TmxQueryConstants.TMXAPI_CHALLENGE:
					requestState = TmxQueryConstants.TMX_STEPUP_IN_PROGRESS;
					break;
				default:
					requestState = TmxQueryConstants.TMX_ADAPTER_FAILURE;
					break;
				}
			}
			//Check to see if we should ignore return of Review/Reject
			if (tmxConfigProperties.getTmxIgnoreRiskRating())
			{
				// This overrides every state reached so far, including a resumed step-up or a
				// reject.
				log.debug("lookupAuthN(): Ignoring TMX Risk Rating per configuration - Returning SUCCESS");
				requestState = TmxQueryConstants.TMX_ADAPTER_SUCCESS;
			}

			// If we have a reject from TMX, display the reject template
			if (requestState == TmxQueryConstants.TMX_ADAPTER_FAILURE)
			{
				// The reject page is rendered here. The status is set to FAILURE further down, and
				// the attribute map is still filled.
				LanguagePackMessages lpm = new LanguagePackMessages("tmx-messages", req.getLocale());
				Map paramMap = new HashMap();
				paramMap.put("pluginLocale", req.getLocale());
				paramMap.put("pluginTemplateMessages", lpm);
				ResponseTemplateRenderer renderer = ResponseTemplateRenderer.getInstance();
				renderer.render(req, resp, tmxConfigProperties.getTmxRejectTemplate(), paramMap);
				authnAdapterResponse.setErrorMessage("lookupAuthN(): TMX API Returned Reject");
			}
			
			if (requestState == TmxQueryConstants.TMX_STEPUP_IN_PROGRESS)
			{
				//Check to see if stepup has been previously performed.  If so return success
				if (tmxRuntimeProperties.getStepUpPerformed().equals("true"))
				{
					log.debug("lookupAuthN(): TMX Session Query API returned review, however stepup previously performed, thus returning success");
					// Update the Update API with status of passed stepup
					tmxApiHelper.invokeTmxUpdate(req, resp, TmxQueryConstants.KEY_VALUE_STEPUP_SUCCESS, tmxRuntimeProperties, tmxConfigProperties);
					//Return success
					requestState = TmxQueryConstants.TMX_ADAPTER_SUCCESS;
				}
				else
				{
					// We have a review, so lets try calling the step-up adapter to see what is going on
					log.debug("lookupAuthN(): Calling the Step-Up Adapter");
					// A step-up success or failure is handled below. Any other value is kept as
					// returned, and IN_PROGRESS saves session state further down.
					requestState = tmxStepupHelper.InvokeStepUpAdapter(
						req,
						resp,
						tmxRuntimeProperties,
						tmxConfigProperties,
						inParameters);
	
					if (requestState == TmxQueryConstants.TMX_STEPUP_SUCCESS)
					{
						log.debug("lookupAuthN(): Step-Up Authentication Success");
						
						// Update the Update API with status of passed stepup
						tmxApiHelper.invokeTmxUpdate(req, resp, TmxQueryConstants.KEY_VALUE_STEPUP_SUCCESS, tmxRuntimeProperties, tmxConfigProperties);
						// These values go into the attribute map, so later adapters in the chain
						// see that step-up was done.
						tmxRuntimeProperties.setStepUpPerformed("true");
						tmxRuntimeProperties.setStepUpPerformedBy("ThreatMetrixAdapter");
						tmxRuntimeProperties.setStepUpAdapter(tmxConfigProperties.getStepUpAdapter());
						requestState = TmxQueryConstants.TMX_ADAPTER_SUCCESS;
					}
					else if (requestState == TmxQueryConstants.TMX_STEPUP_FAILURE)
					{
						log.debug("lookupAuthN(): Step-Up Authentication Failed");
						// Update the Update API with status of failed stepup
						tmxApiHelper.invokeTmxUpdate(req, resp, TmxQueryConstants.KEY_VALUE_STEPUP_FAIL, tmxRuntimeProperties, tmxConfigProperties);
						
						// We have a failure step-up authentication, so display Fail template
						LanguagePackMessages lpm = new LanguagePackMessages("tmx-messages", req.getLocale());
						Map paramMap = new HashMap();
						paramMap.put("pluginLocale", req.getLocale());
						paramMap.put("pluginTemplateMessages", lpm);
						ResponseTemplateRenderer renderer = ResponseTemplateRenderer.getInstance();
						renderer.render(req, resp, tmxConfigProperties.getStepUpFailedTemplate(), paramMap);
						authnAdapterResponse.setErrorMessage("lookupAuthN(): Step-Up Authentication Failed");
						// "failed" tells a failed step-up apart from "false", which means no
						// step-up happened.
						tmxRuntimeProperties.setStepUpPerformed("failed");
						tmxRuntimeProperties.setStepUpPerformedBy("ThreatMetrixAdapter");
						tmxRuntimeProperties.setStepUpAdapter(tmxConfigProperties.getStepUpAdapter());
						requestState = TmxQueryConstants.TMX_ADAPTER_FAILURE;
					}
					else
					{
						log.debug("lookupAuthN(): Step-up Authentication In Progress, do nothing and return control");
					}
				}
			}
		}
		catch (TmxQueryAdapterRuntimeException ex)
		{
			// This catch must stay ahead of the catch of Exception. That catch would otherwise
			// already cover this exception, and the code would not compile.
			requestState = TmxQueryConstants.TMX_ADAPTER_FAILURE;
			displayErrorPage(req, resp, ex.getMessage());
			authnAdapterResponse.setErrorMessage(ex.getMessage());
		}
		catch (Exception ex)
		{
			requestState = TmxQueryConstants.TMX_ADAPTER_FAILURE;
			displayErrorPage(req, resp, ex.getMessage());
			authnAdapterResponse.setErrorMessage(ex.getMessage());
		}

		// Determine processing of return
		if (requestState == TmxQueryConstants.TMX_STEPUP_IN_PROGRESS)
		{
			// We have no pass/fail on this step, so that means we are kicking out to invoke the next adapter
			// In this case, setup the session and return, expecting that the next adapter will be processed
			String apiRequestid = tmxRuntimeProperties.getRequestID();
			// The tolerance is measured from the time this adapter last handed control away, not
			// from the first query.
			String apiRequestTime = TmxQueryUtil.getCurrentTimeStamp();
			String apiResponse = tmxRuntimeProperties.getTmxApiResponse();
			
			log.debug("lookupAuthN(): Setting Session State");
			log.debug("lookupAuthN(): API Request ID: " + apiRequestid);
			log.debug("lookupAuthN(): API Request Time: " + apiRequestTime);

			sessionStateSupport.setAttribute(
				"tmxadapter",
				apiRequestid + "|" + apiRequestTime + "|" + apiResponse,
				req,
				resp,
				true);
			// IN_PROGRESS returns no attribute map. The saved state carries the transaction to the
			// next call.
			authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.IN_PROGRESS);
		}
		else
		{
			// If we get here, we have completed processing TMX Session Query and there are no additional member adapters to be invoked.
			// We can move to PingFederate, which will invoke the next adapter (if there is one), or connection
			
			// Set the status returned on the authnAdapterResponse
			if (requestState == TmxQueryConstants.TMX_ADAPTER_SUCCESS)
				authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.SUCCESS);
			else
				authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.FAILURE);
							
			// Put the fields to be returned within the Attribute Contract into a HashMap
			log.debug("lookupAuthN(): Setting Attribute Map values for Adapter Chain");
			Map<String, Object> adapterContract = new HashMap<String, Object>();
			adapterContract.put(TmxQueryConstants.ATTR_NAME_USERNAME, tmxRuntimeProperties.getUsername());
			adapterContract.put(TmxQueryConstants.ATTR_NAME_TMXSESSIONID, tmxRuntimeProperties.getSessionID());
			adapterContract.put(TmxQueryConstants.ATTR_NAME_STEPUP_PERFORMED, tmxRuntimeProperties.getStepUpPerformed());
			adapterContract.put(TmxQueryConstants.ATTR_NAME_STEPUP_PERFORMEDBY, tmxRuntimeProperties.getStepUpPerformedBy());
			adapterContract.put(TmxQueryConstants.ATTR_NAME_STEPUP_ADAPTER, tmxRuntimeProperties.getStepUpAdapter());
			adapterContract.put(TmxQueryConstants.ATTR_NAME_TMX_API_RESPONSE, tmxRuntimeProperties.getTmxApiResponse());
			authnAdapterResponse.setAttributeMap(adapterContract);
		}

		return authnAdapterResponse;
	}
	
	private void displayErrorPage(HttpServletRequest req, HttpServletResponse resp, String errorMessage) throws IOException
	{
        // The status is set before the body is rendered, because a servlet status set after the
        // response is committed has no effect.
        resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        // Six random lowercase letters. The same reference goes to the log and to the page, so a
        // number a user reports finds the log line.
        String reference = IDGenerator.rndStr(6, IDGenerator.LOWER);
        String logMsg = "Top level error (ref#" + reference + ") " + errorMessage;
        log.error(logMsg);
        Map errorMap = new HashMap();
        errorMap.put("referenceNumber", reference);
        ResponseTemplateRenderer renderer = ResponseTemplateRenderer.getInstance();
        renderer.render(req, resp, tmxConfigProperties.getRuntimeErrorTemplate(), errorMap);
	}
		
    /*
     * Logout. This adapter keeps nothing to clean up and always returns true.
     */
	@Override
	public boolean logoutAuthN(Map authnIdentifiers, HttpServletRequest req, HttpServletResponse resp, String resumePath) throws AuthnAdapterException, IOException
	{
        // Always reports logout as done.
        return true;
	}

    /*
     * Legacy lookup, not supported by this adapter.
     */
	@Override
	public Map lookupAuthN(HttpServletRequest req, HttpServletResponse resp, String partnerSpEntityId, AuthnPolicy authnPolicy, String resumePath) throws AuthnAdapterException, IOException
	{
		// Only the Map-parameter lookupAuthN is implemented. This signature always throws.
		throw new UnsupportedOperationException();
	}
}
