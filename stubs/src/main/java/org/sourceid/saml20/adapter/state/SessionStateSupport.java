// Stand-in for PingFederate's SDK, which no registry serves: only the members that the adapters call.
// Keeps adapter state in the request's HTTP session.
package org.sourceid.saml20.adapter.state;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SessionStateSupport {

	public Object getAttribute(String name, HttpServletRequest req, HttpServletResponse resp) {
		return req.getSession().getAttribute(name);
	}

	public void setAttribute(String name, Object value, HttpServletRequest req, HttpServletResponse resp) {
		req.getSession().setAttribute(name, value);
	}

	/** The flag is taken and not used: this stand-in always keeps state in the HTTP session. */
	public void setAttribute(String name, Object value, HttpServletRequest req, HttpServletResponse resp,
			boolean useLocalSession) {
		setAttribute(name, value, req, resp);
	}

	public void removeAttribute(String name, HttpServletRequest req, HttpServletResponse resp) {
		req.getSession().removeAttribute(name);
	}
}
