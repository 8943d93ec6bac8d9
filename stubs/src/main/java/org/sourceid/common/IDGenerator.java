// Stand-in for PingFederate's SDK, which no registry serves: only the members that the adapters call.
package org.sourceid.common;

import java.security.SecureRandom;

public class IDGenerator {

	public static final String LOWER = "abcdefghijklmnopqrstuvwxyz";

	private static final SecureRandom RANDOM = new SecureRandom();

	/** A random string of the given length, drawn from the given alphabet. */
	public static String rndStr(int length, String alphabet) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++)
			sb.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
		return sb.toString();
	}
}
