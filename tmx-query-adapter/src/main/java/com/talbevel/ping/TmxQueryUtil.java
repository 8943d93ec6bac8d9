package com.talbevel.ping;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static helper methods for reading cookies, resolving the client IP address
 * and working with timestamps.
 */
public class TmxQueryUtil {

	//////////////////////////////////////////////////////
	// Internal implementation variables
	//////////////////////////////////////////////////////
	private Log log = LogFactory.getLog(this.getClass());

	/**
	 * Encapsulate the interrogation of the HTTP Servlet request to extract cookies.
	 *
	 * @param req -HttpServletRequest https servlet request object from PingFederate
	 * @param resp -HttpServletResponse https servlet response object from PingFederate
	 * @param cookieName - used to scope the strings to recover.
	 *
	 * @return the string value of the cookie, null if not found
	 */
	public static String getCookieValueFromBrowser(HttpServletRequest req,
			HttpServletResponse resp, String cookieName) {

		String returnString = null;

		Cookie[] cookies = req.getCookies();
		if (cookies != null) {
			// There is no break, so when the name occurs more than once the last matching cookie
			// wins.
			for (Cookie cookie : cookies) {
				if (cookie != null) {
					if (cookie.getName().equals(cookieName)) {
						returnString = cookie.getValue();
					}
				}
			}
		}
		return returnString;
	}

	/**
	 * Encapsulate the extraction of the end user client IP address when deployed
	 * behind a layer 7, for example a Reverse Proxy Server.
	 *
	 * @param req - servlet request to read headers and remote address from
	 * @param resp - servlet response (not used)
	 * @param ipAddressMode - XFF, Local, Hybrid or Disable
	 * @return the client IP address, null if none could be determined for the mode
	 */
	public static String getUserIpAddress(HttpServletRequest req,
			HttpServletResponse resp,
			String ipAddressMode) {

		String returnIpAddress = null;

		// Hybrid and XFF modes need to check for headers set by the Reverse Proxy Server
		if ((ipAddressMode.equals(TmxQueryConstants.FIELD_INPUT_IP_ADDR_XFF)) ||
			(ipAddressMode.equals(TmxQueryConstants.FIELD_INPUT_IP_ADDR_HYBRID))){
			// The header value is returned whole, so behind several proxies it is a
			// comma-separated list of hops, not a single address.
			returnIpAddress = req.getHeader("X-Forwarded-For");
			if(returnIpAddress == null) {
				returnIpAddress = req.getHeader("HTTP_X_FORWARDED_FOR");
			}
		}

		// Local and Hybrid modes need to recover the IP address directly from the browser
		if((ipAddressMode.equals(TmxQueryConstants.FIELD_INPUT_IP_ADDR_HYBRID)) ||
		   (ipAddressMode.equals(TmxQueryConstants.FIELD_INPUT_IP_ADDR_LOCAL))){
			// Hybrid uses the socket address only when neither forwarding header is present.
			if (returnIpAddress == null) {
				returnIpAddress = req.getRemoteAddr();
			}
		}
		return returnIpAddress;
	}

	public static String getCurrentTimeStamp() {
		// A new SimpleDateFormat per call, because instances are not thread-safe; it uses the
		// default time zone and whole seconds.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date now = new Date();
		return dateFormat.format(now);
	}

	/** Returns the number of seconds between the old time and *now*
	 *
	 * @param oldTime - timestamp in the format of getCurrentTimeStamp()
	 * @return - the difference in time between oldTime and now, 0 if oldTime cannot be parsed.
	 */
	public static long calcTimeDifferenceSeconds(String oldTime) {

		String newTime = getCurrentTimeStamp();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		long seconds = 0;
		try {
		     Date oldDate = dateFormat.parse(oldTime);
		     // Now goes through the same format as oldTime, so both are truncated to the second,
		     // e.g. 12:00:00 checked at 12:01:30 the same day gives 90.
		     Date newDate = dateFormat.parse(newTime);

		     //convert milliseconds to seconds
		     seconds = (newDate.getTime() - oldDate.getTime())/1000;
		} catch (Exception e) {
		     // unparseable time, report a difference of zero
		}
		// An oldTime in the future gives a negative result, and an unparseable one gives 0, the
		// same as a timestamp taken just now.
		return seconds;
	}
}
