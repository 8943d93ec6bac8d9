// Stand-in for ThreatMetrix's Session Query and Update APIs, an outside server that can't be had here.
// A small HTTP server on a loopback port; it accepts one org ID and API key, and answers key=value pairs
// joined by &, computed from what it was sent: an account seen never before from an address is reviewed,
// and passes or is rejected after an update reports its step-up passed or failed.
package com.talbevel.ping.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ThreatMetrixApiStandIn {

	private final String orgId;
	private final String apiKey;
	private final HttpServer server;
	// account_login|input_ip_address -> review status learnt from updates
	private final Map<String, String> reviewStatuses = new ConcurrentHashMap<String, String>();
	// request_id -> account_login|input_ip_address it was given for
	private final Map<String, String> requests = new ConcurrentHashMap<String, String>();

	public ThreatMetrixApiStandIn(String orgId, String apiKey, int port) throws IOException {
		this.orgId = orgId;
		this.apiKey = apiKey;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/api/session-query", exchange -> answer(exchange, this::sessionQuery));
		server.createContext("/api/update", exchange -> answer(exchange, this::update));
		server.start();
	}

	/** The base URL to set as the adapter's tmx.api.url. */
	public String getUrl() {
		return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private Map<String, String> sessionQuery(Map<String, String> in) {
		if (!orgId.equals(in.get("org_id")) || !apiKey.equals(in.get("api_key")))
			return failure("fail_access", "org_id or api_key not accepted");
		if (in.get("session_id") == null || in.get("session_id").isEmpty())
			return failure("fail_incomplete", "session_id missing");

		String requestId = UUID.randomUUID().toString();
		String account = in.get("account_login") + "|" + in.get("input_ip_address");
		requests.put(requestId, account);
		Map<String, String> out = success(requestId);
		out.put("review_status", reviewStatuses.getOrDefault(account, "review"));
		return out;
	}

	private Map<String, String> update(Map<String, String> in) {
		if (!orgId.equals(in.get("org_id")) || !apiKey.equals(in.get("api_key")))
			return failure("fail_access", "org_id or api_key not accepted");
		String account = requests.get(String.valueOf(in.get("request_id")));
		if (account == null)
			return failure("fail_invalid_parameter", "unknown request_id");
		if ("_CHALLENGE_PASSED".equals(in.get("tag_name")))
			reviewStatuses.put(account, "pass");
		else if ("_CHALLENGE_FAILED".equals(in.get("tag_name")))
			reviewStatuses.put(account, "reject");
		else
			return failure("fail_invalid_parameter", "unknown tag_name");
		return success(in.get("request_id"));
	}

	private static Map<String, String> success(String requestId) {
		Map<String, String> out = new LinkedHashMap<String, String>();
		out.put("request_id", requestId);
		out.put("request_result", "success");
		return out;
	}

	private static Map<String, String> failure(String requestResult, String errorDetail) {
		Map<String, String> out = new LinkedHashMap<String, String>();
		out.put("request_result", requestResult);
		out.put("error_detail", errorDetail);
		return out;
	}

	private static void answer(HttpExchange exchange, Function<Map<String, String>, Map<String, String>> call)
			throws IOException {
		Map<String, String> in = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			String[] keyValue = pair.split("=", 2);
			if (keyValue.length == 2)
				in.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
						URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
		}
		StringJoiner out = new StringJoiner("&");
		call.apply(in).forEach((key, value) -> out.add(key + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8)));
		byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}
}
