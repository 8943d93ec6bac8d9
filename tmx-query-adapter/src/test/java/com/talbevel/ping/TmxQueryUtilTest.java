/*
 * Checks how TmxQueryUtil.getUserIpAddress picks an address for each mode. XFF reads
 * X-Forwarded-For and gives null without it, Local takes the remote address, and Hybrid prefers
 * the header but falls back to the remote address. Disable always gives null.
 */
package com.talbevel.ping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class TmxQueryUtilTest {

	@Test
	void userIpAddressFollowsTheMode() {
		MockHttpServletRequest proxied = new MockHttpServletRequest();
		proxied.setRemoteAddr("10.0.0.1");
		// proxied carries both a remote address and the header, while direct has only the remote
		// address, so each mode is seen with and without the header.
		proxied.addHeader("X-Forwarded-For", "192.0.2.7");
		MockHttpServletRequest direct = new MockHttpServletRequest();
		direct.setRemoteAddr("10.0.0.1");

		assertEquals("192.0.2.7", TmxQueryUtil.getUserIpAddress(proxied, null, "XFF"));
		assertNull(TmxQueryUtil.getUserIpAddress(direct, null, "XFF"));
		assertEquals("10.0.0.1", TmxQueryUtil.getUserIpAddress(proxied, null, "Local"));
		assertEquals("192.0.2.7", TmxQueryUtil.getUserIpAddress(proxied, null, "Hybrid"));
		assertEquals("10.0.0.1", TmxQueryUtil.getUserIpAddress(direct, null, "Hybrid"));
		assertNull(TmxQueryUtil.getUserIpAddress(proxied, null, "Disable"));
	}

}
