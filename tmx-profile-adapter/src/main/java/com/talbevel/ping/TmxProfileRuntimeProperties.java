/*
 * Holds a single session ID string that can be set and read, and that clear resets to null.
 */
package com.talbevel.ping;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TmxProfileRuntimeProperties {

	private Log log = LogFactory.getLog(this.getClass());
	
	private String sessionID;
	
	public void clear() {
			sessionID = null;
	}
	
	public String getSessionID() {
		return sessionID;
	}

	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}

	
}
