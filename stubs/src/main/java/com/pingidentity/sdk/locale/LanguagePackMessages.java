// Stand-in for PingFederate's SDK, which no registry serves: only the members that the adapters call.
// Reads the named language pack of <pf.server.conf>/language-packs (default ./conf) for the locale.
package com.pingidentity.sdk.locale;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Locale;
import java.util.ResourceBundle;

public class LanguagePackMessages {

	private static final ClassLoader LANGUAGE_PACKS = languagePacks();

	private final ResourceBundle messages;

	public LanguagePackMessages(String languagePack, Locale locale) {
		messages = ResourceBundle.getBundle(languagePack, locale, LANGUAGE_PACKS);
	}

	/** Called by the templates, as $pluginTemplateMessages.getMessage("key"). */
	public String getMessage(String key) {
		return messages.getString(key);
	}

	private static ClassLoader languagePacks() {
		File folder = new File(System.getProperty("pf.server.conf", "conf"), "language-packs");
		try {
			return new URLClassLoader(new URL[] { folder.toURI().toURL() }, null);
		} catch (MalformedURLException e) {
			throw new IllegalStateException(e);
		}
	}
}
