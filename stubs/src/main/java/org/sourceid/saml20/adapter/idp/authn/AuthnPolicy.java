// Stand-in for PingFederate's SDK, which no registry serves: only the members that the adapters call.
package org.sourceid.saml20.adapter.idp.authn;

/**
 * Empty in this stub; PingFederate's AuthnPolicy tells the adapter whether it may interact with
 * the user and whether it must reauthenticate.
 */
public class AuthnPolicy {
}
