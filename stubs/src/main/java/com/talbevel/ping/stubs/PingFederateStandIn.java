// Stand-in for the PingFederate runtime, the host program that loads the adapters (it can't be had here).
// It does the host's part and no more: it creates the adapter instances named in a properties file, refuses
// one whose required field is empty, registers and configures them, prints their descriptors, starts the
// ThreatMetrix API stand-in, and runs the composite chain for /idp/startSSO.ping, its resume path and
// /idp/startSLO.ping.
package com.talbevel.ping.stubs;

import com.pingidentity.sdk.AuthnAdapterResponse;
import com.pingidentity.sdk.IdpAuthenticationAdapterV2;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.sourceid.common.IDGenerator;
import org.sourceid.saml20.adapter.AuthnAdapterException;
import org.sourceid.saml20.adapter.attribute.AttributeValue;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.gui.FieldDescriptor;
import org.sourceid.saml20.adapter.gui.SelectFieldDescriptor;
import org.sourceid.saml20.adapter.gui.validation.impl.RequiredFieldValidator;
import org.sourceid.saml20.adapter.idp.authn.IdpAuthnAdapterDescriptor;
import org.sourceid.saml20.domain.IdpAuthnAdapterInstance;
import org.sourceid.saml20.domain.mgmt.AdapterManager;
import org.sourceid.saml20.domain.mgmt.MgmtFactory;

public class PingFederateStandIn extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final String PARAMETER = "com.pingidentity.adapter.input.parameter.";

	private final List<String> chain;
	private final String defaultPartner;

	private PingFederateStandIn(List<String> chain, String defaultPartner) {
		this.chain = chain;
		this.defaultPartner = defaultPartner;
	}

	/** Where one transaction stands in the chain, and the attributes of the adapters it has passed. */
	private static class Transaction {
		int position;
		String partner;
		HashMap<String, AttributeValue> attributes = new HashMap<String, AttributeValue>();
	}

	/** Tells whether the adapter wrote a page. */
	private static class PageResponse extends HttpServletResponseWrapper {
		boolean written;

		PageResponse(HttpServletResponse resp) {
			super(resp);
		}

		@Override
		public PrintWriter getWriter() throws IOException {
			written = true;
			return super.getWriter();
		}

		@Override
		public ServletOutputStream getOutputStream() throws IOException {
			written = true;
			return super.getOutputStream();
		}
	}

	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		try (Reader in = Files.newBufferedReader(Paths.get(args[0]))) {
			settings.load(in);
		}

		// Only request_id, request_result and review_status are returned here, while the real
		// Session Query answer carries many more fields, such as policy_score and risk_rating.
		ThreatMetrixApiStandIn threatMetrix = new ThreatMetrixApiStandIn(settings.getProperty("threatmetrix.org.id"),
				settings.getProperty("threatmetrix.api.key"), Integer.parseInt(settings.getProperty("threatmetrix.port")));
		System.setProperty("tmx.api.url", threatMetrix.getUrl());
		System.out.println("ThreatMetrix API stand-in: " + threatMetrix.getUrl());

		// Create each instance by its class name, refuse it as the admin console would, and register it
		AdapterManager adapterManager = MgmtFactory.getAdapterManager();
		Map<String, Configuration> configurations = new HashMap<String, Configuration>();
		for (String id : settings.getProperty("instances").split(",")) {
			IdpAuthenticationAdapterV2 adapter = (IdpAuthenticationAdapterV2) Class.forName(settings.getProperty(id + ".class"))
					.getDeclaredConstructor().newInstance();
			Map<String, String> fieldValues = new HashMap<String, String>();
			for (FieldDescriptor field : adapter.getAdapterDescriptor().getGuiDescriptor().getFields()) {
				String value = settings.getProperty(id + ".field." + field.getName(), field.getDefaultValue());
				try {
					for (RequiredFieldValidator validator : field.getValidators())
						validator.validate(field.getName(), value);
				} catch (IllegalArgumentException e) {
					System.err.println("Adapter instance " + id + " refused: " + e.getMessage());
					System.exit(1);
				}
				fieldValues.put(field.getName(), value);
			}
			adapterManager.register(new IdpAuthnAdapterInstance(id, settings.getProperty(id + ".name"), adapter));
			configurations.put(id, new Configuration(fieldValues));
		}

		for (IdpAuthnAdapterInstance instance : adapterManager.getIdpAuthnAdapterNonConnectionBasedInstances()) {
			instance.getAdapter().configure(configurations.get(instance.getId()));
			IdpAuthnAdapterDescriptor descriptor = instance.getAdapter().getAdapterDescriptor();
			System.out.println("Adapter instance " + instance.getId() + " (" + instance.getName() + "): "
					+ descriptor.getName() + ", version " + descriptor.getVersion());
			for (FieldDescriptor field : descriptor.getGuiDescriptor().getFields()) {
				System.out.println("  field '" + field.getName() + "', default " + field.getDefaultValue());
				if (field instanceof SelectFieldDescriptor)
					for (SelectFieldDescriptor.OptionValue option : ((SelectFieldDescriptor) field).getOptionValues())
						System.out.println("    option " + option.getValue() + " (" + option.getName() + ")");
			}
			System.out.println("  contract " + descriptor.getAttributeContract());
		}

		int port = Integer.parseInt(settings.getProperty("host.port"));
		Server server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.addServlet(new ServletHolder(new PingFederateStandIn(
				Arrays.asList(settings.getProperty("chain").split(",")), settings.getProperty("partner"))), "/idp/*");
		server.setHandler(context);
		server.start();
		System.out.println("PingFederate stand-in: http://localhost:" + port + "/idp/startSSO.ping?username=joe");
		server.join();
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String path = String.valueOf(req.getPathInfo());
		try {
			if (path.equals("/startSSO.ping")) {
				String transactionId = IDGenerator.rndStr(12, IDGenerator.LOWER);
				Transaction transaction = new Transaction();
				transaction.partner = req.getParameter("PartnerSpId") != null ? req.getParameter("PartnerSpId") : defaultPartner;
				if (req.getParameter("username") != null)
					transaction.attributes.put("username", new AttributeValue(req.getParameter("username")));
				req.getSession().setAttribute("transaction-" + transactionId, transaction);
				runChain(transactionId, transaction, req, resp);
			} else if (path.startsWith("/resume/")) {
				String transactionId = path.substring("/resume/".length());
				Transaction transaction = (Transaction) req.getSession().getAttribute("transaction-" + transactionId);
				if (transaction == null)
					resp.sendError(HttpServletResponse.SC_NOT_FOUND, "No transaction " + transactionId);
				else
					runChain(transactionId, transaction, req, resp);
			} else if (path.equals("/startSLO.ping")) {
				resp.setContentType("text/plain;charset=UTF-8");
				// Each adapter gets an empty identifier map and a null resume path, unlike
				// PingFederate, which passes the attributes that adapter returned at sign-on and a
				// path to resume at.
				for (String id : chain)
					resp.getWriter().println(id + ": logoutAuthN answered "
							+ MgmtFactory.getAdapterManager().getIdpAuthnAdapter(id).logoutAuthN(new HashMap<String, Object>(), req, resp, null));
			} else {
				resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			}
		} catch (AuthnAdapterException e) {
			throw new ServletException(e);
		}
	}

	private void runChain(String transactionId, Transaction transaction, HttpServletRequest req, HttpServletResponse resp)
			throws AuthnAdapterException, IOException {
		for (; transaction.position < chain.size(); transaction.position++) {
			Map<String, Object> inParameters = new HashMap<String, Object>();
			// Only these four input parameters are set, while PingFederate passes others too, such
			// as the user ID, so an adapter reading one of those gets null here.
			inParameters.put(PARAMETER + "resume.path", req.getContextPath() + "/idp/resume/" + transactionId);
			inParameters.put(PARAMETER + "tracking.id", transactionId);
			inParameters.put(PARAMETER + "partner.entityid", transaction.partner);
			inParameters.put(PARAMETER + "chained.attributes", new HashMap<String, AttributeValue>(transaction.attributes));

			PageResponse page = new PageResponse(resp);
			IdpAuthenticationAdapterV2 adapter = (IdpAuthenticationAdapterV2) MgmtFactory.getAdapterManager()
					.getIdpAuthnAdapter(chain.get(transaction.position));
			AuthnAdapterResponse answer = adapter.lookupAuthN(req, page, inParameters);

			if (answer.getAuthnStatus() == AuthnAdapterResponse.AUTHN_STATUS.IN_PROGRESS)
				return;
			if (answer.getAuthnStatus() == AuthnAdapterResponse.AUTHN_STATUS.FAILURE) {
				req.getSession().removeAttribute("transaction-" + transactionId);
				if (!page.written) {
					resp.setContentType("text/plain;charset=UTF-8");
					resp.getWriter().println("Authentication failed: " + answer.getErrorMessage());
				}
				return;
			}
			if (answer.getAttributeMap() != null)
				for (Map.Entry<String, Object> attribute : answer.getAttributeMap().entrySet())
					transaction.attributes.put(attribute.getKey(), new AttributeValue(String.valueOf(attribute.getValue())));
		}

		// The last adapter succeeded: show what would be sent to the SP
		req.getSession().removeAttribute("transaction-" + transactionId);
		resp.setContentType("text/plain;charset=UTF-8");
		resp.getWriter().println("Signed on. Attributes sent to " + transaction.partner + ":");
		for (Map.Entry<String, AttributeValue> attribute : new TreeMap<String, AttributeValue>(transaction.attributes).entrySet())
			resp.getWriter().println(attribute.getKey() + "=" + attribute.getValue().getValue());
	}
}
