// Stand-in for PingFederate's SDK, which no registry serves: only the members that the adapters call.
// Renders the named Velocity template of <pf.server.conf>/template (default ./conf) into the response;
// PingFederate's own templates, such as general.error.page.template.html, come from this jar.
package org.sourceid.common;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

public class ResponseTemplateRenderer {

	private static final ResponseTemplateRenderer INSTANCE = new ResponseTemplateRenderer();

	private final VelocityEngine engine = new VelocityEngine();

	private ResponseTemplateRenderer() {
		engine.setProperty(RuntimeConstants.RESOURCE_LOADERS, "file,class");
		engine.setProperty("resource.loader.file.path",
				new File(System.getProperty("pf.server.conf", "conf"), "template").getPath());
		engine.setProperty("resource.loader.class.class", ClasspathResourceLoader.class.getName());
		engine.init();
	}

	public static ResponseTemplateRenderer getInstance() {
		return INSTANCE;
	}

	public void render(HttpServletRequest req, HttpServletResponse resp, String templateName, Map params)
			throws IOException {
		resp.setContentType("text/html;charset=UTF-8");
		engine.getTemplate(templateName, "UTF-8").merge(new VelocityContext(params), resp.getWriter());
		resp.getWriter().flush();
	}
}
