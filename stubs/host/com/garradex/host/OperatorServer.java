// Stand-in for the operator's web services (settings by brand PIN, call records, balance, SMS send).
package com.garradex.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class OperatorServer {

	private final HttpServer server;
	private final String base;
	private final Map<String, String[]> brands = new HashMap<>();
	private final Map<String, List<String[]>> rates = new HashMap<>();
	private final Map<String, String> passwords = new HashMap<>();
	private final Map<String, Double> balances = new HashMap<>();
	private final Map<String, List<String[]>> cdrs = new HashMap<>();
	private double smsPrice;

	/** Loads the data file (see operator-data.txt) and serves it on 127.0.0.1:port. */
	public static OperatorServer start(File dataFile, int port) throws IOException {
		return new OperatorServer(dataFile, port);
	}

	private OperatorServer(File dataFile, int port) throws IOException {
		for (String line : Files.readAllLines(dataFile.toPath(), StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\\|");
			switch (f[0]) {
				case "sms_price": smsPrice = Double.parseDouble(f[1]); break;
				case "brand": brands.put(f[1], f); break;
				case "rate": rates.computeIfAbsent(f[1], k -> new ArrayList<>()).add(f); break;
				case "user": passwords.put(f[1], f[2]); balances.put(f[1], Double.parseDouble(f[3])); break;
				case "cdr": cdrs.computeIfAbsent(f[1], k -> new ArrayList<>()).add(f); break;
			}
		}
		base = "http://127.0.0.1:" + port + "/";
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/settings", handler(this::settings));
		server.createContext("/cdr", handler(this::cdr));
		server.createContext("/balance", handler(this::balance));
		server.createContext("/sms", handler(this::sms));
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** Answer of a request: HTTP code and JSON body. */
	private interface Endpoint {
		Object[] answer(Map<String, String> query);
	}

	private HttpHandler handler(Endpoint endpoint) {
		return (HttpExchange ex) -> {
			Map<String, String> query = new HashMap<>();
			String raw = ex.getRequestURI().getRawQuery();
			for (String pair : raw == null ? new String[0] : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
			Object[] answer;
			synchronized (this) {
				answer = endpoint.answer(query);
			}
			byte[] body = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json");
			ex.sendResponseHeaders((Integer) answer[0], body.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
		};
	}

	// A JSON object; String values are quoted, others (built JSON) go in as they are
	private static String json(Map<String, ?> fields) {
		StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<String, ?> e : fields.entrySet()) {
			Object v = e.getValue();
			sb.append(sb.length() > 1 ? "," : "").append(q(e.getKey())).append(':').append(v instanceof String ? q((String) v) : v);
		}
		return sb.append('}').toString();
	}

	private static String q(String s) {
		return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
	}

	private static Object[] error(int code, String message) {
		return new Object[] { code, json(Map.of("error", message)) };
	}

	// settings?pin=P
	private Object[] settings(Map<String, String> query) {
		String[] brand = brands.get(query.get("pin"));
		if (brand == null) {
			return error(404, "Unknown brand PIN");
		}
		Map<String, Object> s = new LinkedHashMap<>();
		s.put("registrar", brand[4]);
		s.put("size", "20");
		s.put("vpn", "0");
		s.put("newkey", "0");
		s.put("en_pref", "0");
		s.put("prefix", "");
		s.put("sprt", "5060");
		s.put("rtrp", "4000");
		s.put("header", brand[2]);
		s.put("footer", brand[3]);
		s.put("webcdr", base + "cdr?user=u1s1er");
		s.put("bal_url", base + "balance?user=u1s1erzzpass=p1a2s3s");
		s.put("sms", base + "sms?user=u1s1erzzto=d1n2u3mzztext=smstext");
		s.put("vrecharge", base + "vrecharge");
		s.put("pin2pin", base + "pin2pin");
		StringBuilder r = new StringBuilder("[");
		for (String[] rate : rates.getOrDefault(brand[1], List.of())) {
			r.append(r.length() > 1 ? "," : "").append(json(Map.of("prefix", rate[2], "rate", rate[3])));
		}
		s.put("rates", r.append(']'));
		return new Object[] { 200, json(s) };
	}

	// cdr?user=U: the user's records, a JSON array
	private Object[] cdr(Map<String, String> query) {
		String user = query.get("user");
		if (!passwords.containsKey(user)) {
			return error(404, "Unknown user");
		}
		StringBuilder sb = new StringBuilder("[");
		for (String[] c : cdrs.getOrDefault(user, List.of())) {
			Map<String, String> row = new LinkedHashMap<>();
			row.put("stime", c[2]);
			row.put("billsec", c[3]);
			row.put("salecost", c[4]);
			row.put("dialnumber", c[5]);
			sb.append(sb.length() > 1 ? "," : "").append(json(row));
		}
		return new Object[] { 200, sb.append(']').toString() };
	}

	// balance?user=U&pass=P
	private Object[] balance(Map<String, String> query) {
		String user = query.get("user");
		if (!passwords.containsKey(user) || !passwords.get(user).equals(query.get("pass"))) {
			return error(403, "Wrong username or password");
		}
		return new Object[] { 200, json(Map.of("balance", String.format(Locale.ROOT, "%.2f", balances.get(user)))) };
	}

	// sms?user=U&to=N&text=T: "0" sent and paid, "1" balance too low, "2" unknown user or no number
	private Object[] sms(Map<String, String> query) {
		String user = query.get("user");
		String code;
		if (!balances.containsKey(user) || query.getOrDefault("to", "").isEmpty()) {
			code = "2";
		} else if (balances.get(user) < smsPrice) {
			code = "1";
		} else {
			balances.put(user, balances.get(user) - smsPrice);
			code = "0";
		}
		return new Object[] { 200, json(Map.of("responsecode", code)) };
	}
}
