package com.talbevel.ping;

import com.pingidentity.sdk.AuthnAdapterResponse;
import com.pingidentity.sdk.IdpAuthenticationAdapterV2;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.sourceid.saml20.adapter.idp.authn.IdpAuthenticationAdapter;
import org.sourceid.saml20.domain.mgmt.MgmtFactory;

/**
 * Invokes the configured step-up IdP adapter on behalf of the query adapter and reports the
 * outcome as a TMX_STEPUP_* state.
 */
public class TmxQueryStepupHelper  {

	private Log log ;

	/**
	 * The caller supplies the logger, so messages appear under the caller's log category.
	 */
	public TmxQueryStepupHelper(Log pLog) {
		log = pLog;
	}

	// Chains to the configured step-up IdP adapter and maps its status to a TMX_STEPUP_* state
	public int InvokeStepUpAdapter(
			HttpServletRequest req,
			HttpServletResponse resp,
			TmxQueryRuntimeProperties runtimeProperties,
			TmxQueryConfigProperties tmxConfigProperties,
			Map<String, Object> inParameters) throws TmxQueryAdapterRuntimeException, IOException {

		// Starts as failure, so any path that does not set it reports failure.
		int retStatus = TmxQueryConstants.TMX_STEPUP_FAILURE;

		log.debug("InvokeStepUpAdapter(): Invoking adapter " + tmxConfigProperties.getStepUpAdapter() );

		try {

			// Look up the configured step-up adapter instance and invoke it directly
			IdpAuthenticationAdapter authenticationAdapter = MgmtFactory.getAdapterManager()
						.getIdpAuthnAdapter(tmxConfigProperties.getStepUpAdapter());
			// The configured adapter must implement IdpAuthenticationAdapterV2. Otherwise this
			// cast throws, and the catch below turns that into TmxQueryAdapterRuntimeException.
			IdpAuthenticationAdapterV2 adapterV2 = (IdpAuthenticationAdapterV2) authenticationAdapter;

			// The same request, response and parameters are passed straight through, so the
			// step-up adapter works on the live HTTP exchange.
			AuthnAdapterResponse authR = adapterV2.lookupAuthN(req, resp, inParameters);
			switch (authR.getAuthnStatus()) {

			// The caller must return without completing authentication and expect the flow to come
			// back here.
			case IN_PROGRESS:
				//  Step-Up authentication is in progress, do nothing and return control
				log.debug("InvokeStepUpAdapter(): Step-up Authentication In Progress, do nothing and return control");
				retStatus = TmxQueryConstants.TMX_STEPUP_IN_PROGRESS;
				break;

			case SUCCESS:
				log.debug("InvokeStepUpAdapter(): Step-Up Authentication Success");
				retStatus = TmxQueryConstants.TMX_STEPUP_SUCCESS;
				break;

			case FAILURE:
				log.debug("InvokeStepUpAdapter(): Step-Up Authentication Failed");
				retStatus = TmxQueryConstants.TMX_STEPUP_FAILURE;
				break;

			// Any other status is treated as failure rather than success.
			default:
				log.debug("InvokeStepUpAdapter(): Step-Up Authentication Unknown Result - Interpret as failure");
				retStatus = TmxQueryConstants.TMX_STEPUP_FAILURE;
			}
		} catch (Exception ex) {
			// Unable to look up or invoke the step-up adapter, abort processing.
			throw new TmxQueryAdapterRuntimeException(
							"InvokeStepUpAdapter(): Step-Up Authentication Failed, unable to invoke Step-Up IdP Adapter");
		}
		return retStatus;
	}
}
