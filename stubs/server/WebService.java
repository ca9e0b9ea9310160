/*
 * Stand-in for the app's web service (the ASMX endpoints under /_layouts and the giving pages),
 * which can't be had here. A plain JDK server: HTTP on 127.0.0.1:80 and HTTPS on 127.0.0.1:443,
 * with a self-signed certificate for localhost made with keytool at start. Accounts, sessions,
 * tokens and orders are held in memory, seeded from data/accounts.tsv; content comes from the
 * other files in data/. Paths match case-insensitively; GET and POST are both accepted.
 *
 * Run: java -cp target/classes server.WebService KEYSTORE (from the project folder).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WebService {
	static final Path DATA = Paths.get("stubs", "server", "data");
	static final String PASSWORD = "changeit";
	static final String SESSION_COOKIE = "JOMSESSION";

	/** Accounts by lower-case email; each is a map of LrmsContact fields plus "Password". */
	final Map<String, Map<String, String>> accounts = new ConcurrentHashMap<>();
	/** Session id to account email. */
	final Map<String, String> sessions = new ConcurrentHashMap<>();
	/** One-time login tokens to account email. */
	final Map<String, String> tokens = new ConcurrentHashMap<>();
	/** Orders (their dates) by account email. */
	final Map<String, List<Date>> orders = new ConcurrentHashMap<>();
	/** Password recovery requests, by email, in the order they came. */
	final List<String> resetRequests = Collections.synchronizedList(new ArrayList<>());
	final SecureRandom random = new SecureRandom();

	public static void main(String[] args) throws Exception {
		String keystore = args.length > 0 ? args[0] : "target/server.jks";
		WebService service = new WebService();
		service.loadAccounts();
		HttpServer http;
		HttpsServer https;
		try {
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		} catch (BindException e) {
			System.err.println("Stand-in web service: port 80 or 443 on 127.0.0.1 is taken (" + e.getMessage()
					+ "); is it already running? Exiting.");
			System.exit(1);
			return;
		}
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext(keystore)));
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/", service::handle);
			server.setExecutor(Executors.newFixedThreadPool(4));
			server.start();
		}
		System.out.println("Stand-in web service on http://127.0.0.1:80 and https://127.0.0.1:443");
	}

	static SSLContext sslContext(String keystore) throws Exception {
		File file = new File(keystore);
		if (!file.isFile()) {
			file.getAbsoluteFile().getParentFile().mkdirs();
			Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
					"-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-keystore", keystore,
					"-storetype", "JKS", "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
			if (keytool.waitFor() != 0) {
				throw new IOException("keytool failed");
			}
		}
		KeyStore ks = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(file)) {
			ks.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	void loadAccounts() throws IOException {
		for (Map<String, String> row : Data.rows("accounts.tsv")) {
			addAccount(row);
		}
	}

	void addAccount(Map<String, String> fields) {
		Map<String, String> account = new ConcurrentHashMap<>(fields);
		account.put("Contactid", "C" + Long.toHexString(random.nextLong() & Long.MAX_VALUE));
		accounts.put(account.get("Emailaddress1").toLowerCase(Locale.ROOT), account);
	}

	void handle(HttpExchange exchange) throws IOException {
		Request request = new Request(exchange);
		try {
			Answer answer = route(request);
			if (answer == null) {
				answer = Answer.text(404, "text/plain", "Not found: " + request.path);
			}
			answer.send(exchange);
		} catch (RuntimeException e) {
			e.printStackTrace();
			Answer.text(500, "text/plain", String.valueOf(e)).send(exchange);
		}
	}

	Answer route(Request r) throws IOException {
		String path = r.path.toLowerCase(Locale.ROOT);
		if (path.startsWith("/images/")) {
			Path file = DATA.resolve("images").resolve(Paths.get(r.path).getFileName().toString());
			return Files.isRegularFile(file) ? new Answer(200, "image/png", Files.readAllBytes(file)) : null;
		}
		switch (path) {
			case "/_layouts/auth.asmx/login":
				return login(r);
			case "/_layouts/lrmscartapi.asmx/logout":
				String session = r.cookie(SESSION_COOKIE);
				if (session != null) {
					sessions.remove(session);
				}
				return Answer.xml(Xml.value("boolean", "true"));
			case "/_layouts/lrmscartapi.asmx/createaccountwithsubscriptionandsourcecode":
				return createAccount(r);
			case "/_layouts/lrmscartapi.asmx/resetpassword":
				boolean known = accounts.containsKey(r.param("username").toLowerCase(Locale.ROOT));
				if (known) {
					resetRequests.add(r.param("username"));
					System.out.println("Password recovery requested for " + r.param("username"));
				}
				return Answer.xml(Xml.value("boolean", String.valueOf(known)));
			case "/_layouts/lrmscartapi.asmx/getcurrentcontact":
				return currentContact(r);
			case "/_layouts/lrmscartapi.asmx/updatecontact":
				return updateContact(r);
			case "/_layouts/lrmscartapi.asmx/changepassword":
				return changePassword(r);
			case "/_layouts/mobileapi.asmx/getmobilelogintoken":
				return loginToken(r);
			case "/pages/token-redirect.aspx":
				return tokenRedirect(r);
			case "/pages/mobilegiving.aspx":
				return giving(r);
			case "/pages/termsofuse.aspx":
				return Answer.text(200, "text/html", Data.page("Terms of Use", "<p>" + Data.text("terms.txt") + "</p>"));
			case "/_layouts/lrmscartapi.asmx/getorderhistory":
				return orderHistory(r);
			case "/_layouts/lrmscartapi.asmx/getcountrylist":
				return Answer.xml(Content.countries());
			case "/_layouts/mobileapi.asmx/getcurrentadset":
				return Answer.xml(Content.ads(r.base()));
			case "/_layouts/jomhelper.asmx/getvideolistmobile":
				return Answer.xml(Content.messages(r.base()));
			case "/_layouts/mobileapi.asmx/listdevotionals":
				return Answer.xml(Content.devotionals(r.intParam("page", 0), r.intParam("resultsPerPage", 0)));
			case "/_layouts/mobileapi.asmx/listevents":
				return Answer.xml(Content.events(r.base()));
			case "/_layouts/mobileapi.asmx/findchurches":
				return Answer.xml(Content.churches(r.base(), r.doubleParam("latitude"), r.doubleParam("longitude"),
						r.doubleParam("Distance")));
			case "/_layouts/mobileapi.asmx/findbroadcasts":
				return Answer.xml(Content.broadcasts(r.doubleParam("latitude"), r.doubleParam("longitude")));
			case "/_layouts/mobileapi.asmx/listfbvideos":
				return Answer.xml(Content.clips());
			case "/_layouts/jomhelper.asmx/getcurrentaco":
				return Answer.xml(Content.offer(r.base()));
			case "/_layouts/mobileapi.asmx/getandroidversion":
				return Answer.xml(Xml.value("string", Data.text("version.txt")));
			default:
				return null;
		}
	}

	Map<String, String> sessionAccount(Request r) {
		String email = r.cookie(SESSION_COOKIE) == null ? null : sessions.get(r.cookie(SESSION_COOKIE));
		return email == null ? null : accounts.get(email);
	}

	String newSecret() {
		return Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
	}

	Answer login(Request r) {
		String email = r.param("userName").toLowerCase(Locale.ROOT);
		Map<String, String> account = accounts.get(email);
		if (account == null || !account.get("Password").equals(r.param("password"))) {
			return Answer.xml(Xml.value("boolean", "false"));
		}
		String session = newSecret();
		sessions.put(session, email);
		return Answer.xml(Xml.value("boolean", "true")).cookie(SESSION_COOKIE + "=" + session + "; Path=/");
	}

	Answer createAccount(Request r) {
		String email = r.param("username");
		boolean ok = !email.isEmpty() && !r.param("password").isEmpty() && !r.param("firstName").isEmpty()
				&& !r.param("lastName").isEmpty() && !accounts.containsKey(email.toLowerCase(Locale.ROOT));
		if (ok) {
			Map<String, String> account = new HashMap<>();
			account.put("Emailaddress1", email);
			account.put("Password", r.param("password"));
			account.put("Firstname", r.param("firstName"));
			account.put("Lastname", r.param("lastName"));
			account.put("Address1_Line1", r.param("address1"));
			account.put("Address1_Line2", r.param("address2"));
			account.put("Address1_City", r.param("city"));
			account.put("Address1_Stateorprovince", r.param("state"));
			account.put("Address1_Postalcode", r.param("zip"));
			account.put("Address1_Country", r.param("country"));
			account.put("Address1_Name", "");
			account.put("Telephone2", "");
			account.put("Donotemail", String.valueOf(r.param("subscriptionLists").isEmpty()));
			account.put("Donotpostalmail", "true");
			account.put("Subscriptions", r.param("subscriptionLists"));
			account.put("Sourcecode", r.param("sourcecode"));
			addAccount(account);
		}
		return Answer.xml(Xml.value("boolean", String.valueOf(ok)));
	}

	static final String[] CONTACT_FIELDS = { "Contactid", "Emailaddress1", "Firstname", "Lastname", "Address1_Postalcode",
			"Address1_Country", "Address1_Stateorprovince", "Telephone2", "Address1_Line1", "Address1_Line2",
			"Address1_City", "Address1_Name", "Donotemail", "Donotpostalmail" };

	Answer currentContact(Request r) {
		Map<String, String> account = sessionAccount(r);
		if (account == null) {
			return Answer.text(200, "text/xml; charset=utf-8", "");
		}
		return Answer.xml(Xml.element("LrmsContact", account, CONTACT_FIELDS));
	}

	Answer updateContact(Request r) {
		Map<String, String> account = sessionAccount(r);
		if (account == null || !account.get("Contactid").equals(r.param("userid"))) {
			return Answer.xml(Xml.value("string", "not signed in as this contact"));
		}
		String newEmail = r.param("Email").trim();
		String oldEmail = account.get("Emailaddress1").toLowerCase(Locale.ROOT);
		if (newEmail.isEmpty() || (!newEmail.equalsIgnoreCase(oldEmail) && accounts.containsKey(newEmail.toLowerCase(Locale.ROOT)))) {
			return Answer.xml(Xml.value("string", "email not available"));
		}
		String[][] fields = { { "Country", "Address1_Country" }, { "State", "Address1_Stateorprovince" },
				{ "FirstName", "Firstname" }, { "LastName", "Lastname" }, { "PhoneNumber", "Telephone2" },
				{ "Street1", "Address1_Line1" }, { "Street2", "Address1_Line2" }, { "City", "Address1_City" },
				{ "Zip", "Address1_Postalcode" }, { "AddressName", "Address1_Name" }, { "Email", "Emailaddress1" } };
		for (String[] field : fields) {
			account.put(field[1], r.param(field[0]));
		}
		account.put("Donotemail", String.valueOf(!Boolean.parseBoolean(r.param("OKEmail"))));
		account.put("Donotpostalmail", String.valueOf(!Boolean.parseBoolean(r.param("OKPost"))));
		accounts.remove(oldEmail);
		accounts.put(newEmail.toLowerCase(Locale.ROOT), account);
		sessions.replaceAll((session, email) -> email.equals(oldEmail) ? newEmail.toLowerCase(Locale.ROOT) : email);
		return Answer.xml(Xml.value("string", "ok"));
	}

	Answer changePassword(Request r) {
		Map<String, String> account = sessionAccount(r);
		boolean ok = account != null && account.get("Password").equals(r.param("oldPassword"))
				&& !r.param("newPassword").isEmpty();
		if (ok) {
			account.put("Password", r.param("newPassword"));
		}
		return Answer.xml(Xml.value("boolean", String.valueOf(ok)));
	}

	Answer loginToken(Request r) {
		Map<String, String> account = sessionAccount(r);
		if (account == null) {
			return Answer.text(200, "text/xml; charset=utf-8", "");
		}
		String token = newSecret();
		tokens.put(token, account.get("Emailaddress1").toLowerCase(Locale.ROOT));
		return Answer.xml(Xml.value("string", token));
	}

	Answer tokenRedirect(Request r) {
		String email = tokens.remove(r.param("authToken"));
		String target = r.param("redirTarget");
		if (email == null || !target.startsWith("/")) {
			return Answer.text(403, "text/html", Data.page("Sign-in expired", "<p>This link is no longer valid.</p>"));
		}
		String session = newSecret();
		sessions.put(session, email);
		return Answer.text(302, "text/html", "").header("Location", target)
				.cookie(SESSION_COOKIE + "=" + session + "; Path=/");
	}

	Answer giving(Request r) {
		Map<String, String> account = sessionAccount(r);
		if (account == null) {
			return Answer.text(403, "text/html", Data.page("Give", "<p>Please sign in from the app to give.</p>"));
		}
		String amount = r.param("amount");
		if (r.method.equals("POST") && amount.matches("\\d+(\\.\\d{1,2})?") && Double.parseDouble(amount) > 0) {
			orders.computeIfAbsent(account.get("Emailaddress1").toLowerCase(Locale.ROOT),
					k -> Collections.synchronizedList(new ArrayList<>())).add(new Date());
			return Answer.text(200, "text/html", Data.page("Thank you", "<p>Thank you, " + Xml.escape(account.get("Firstname"))
					+ ", for your gift of $" + amount + ".</p>"));
		}
		return Answer.text(200, "text/html", Data.page("Give",
				"<form method=\"post\" action=\"/Pages/mobilegiving.aspx?sc=" + Xml.escape(r.param("sc")) + "\">"
						+ "<label>Amount <input name=\"amount\" inputmode=\"decimal\"></label> <button>Give</button></form>"));
	}

	Answer orderHistory(Request r) {
		Map<String, String> account = sessionAccount(r);
		if (account == null) {
			return Answer.text(200, "text/xml; charset=utf-8", "");
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		StringBuilder xml = new StringBuilder("<ArrayOfOrder>");
		List<Date> dates = orders.getOrDefault(account.get("Emailaddress1").toLowerCase(Locale.ROOT), new ArrayList<>());
		synchronized (dates) {
			for (Date date : dates) {
				xml.append("<Order><OrderDate>").append(format.format(date)).append("</OrderDate></Order>");
			}
		}
		return Answer.xml(xml.append("</ArrayOfOrder>").toString());
	}

	/** One request: its path, method, parameters (query and form body) and cookies. */
	static class Request {
		final String path;
		final String method;
		final Map<String, String> params = new HashMap<>();
		final Map<String, String> cookies = new HashMap<>();
		final String host;

		Request(HttpExchange exchange) throws IOException {
			path = exchange.getRequestURI().getPath();
			method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
			String hostHeader = exchange.getRequestHeaders().getFirst("Host");
			host = (exchange instanceof com.sun.net.httpserver.HttpsExchange ? "https://" : "http://")
					+ (hostHeader == null ? "localhost" : hostHeader);
			parse(exchange.getRequestURI().getRawQuery());
			try (InputStream in = exchange.getRequestBody()) {
				parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
			List<String> cookieHeaders = exchange.getRequestHeaders().get("Cookie");
			if (cookieHeaders != null) {
				for (String header : cookieHeaders) {
					for (String cookie : header.split(";")) {
						int eq = cookie.indexOf('=');
						if (eq > 0) {
							cookies.put(cookie.substring(0, eq).trim(), cookie.substring(eq + 1).trim());
						}
					}
				}
			}
		}

		private void parse(String encoded) {
			if (encoded == null || encoded.isEmpty()) {
				return;
			}
			for (String pair : encoded.split("&")) {
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
				String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
				params.put(name.toLowerCase(Locale.ROOT), value);
			}
		}

		/** The parameter, "" when missing; names match case-insensitively. */
		String param(String name) {
			return params.getOrDefault(name.toLowerCase(Locale.ROOT), "");
		}

		int intParam(String name, int fallback) {
			try {
				return Integer.parseInt(param(name).trim());
			} catch (NumberFormatException e) {
				return fallback;
			}
		}

		double doubleParam(String name) {
			try {
				return Double.parseDouble(param(name).trim());
			} catch (NumberFormatException e) {
				return Double.NaN;
			}
		}

		String cookie(String name) {
			return cookies.get(name);
		}

		/** The scheme and host the client used, for absolute URLs in answers. */
		String base() {
			return host;
		}
	}

	/** An answer: status, type, body and extra headers. */
	static class Answer {
		final int status;
		final String type;
		final byte[] body;
		final Map<String, List<String>> headers = new LinkedHashMap<>();

		Answer(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		static Answer text(int status, String type, String body) {
			return new Answer(status, type, body.getBytes(StandardCharsets.UTF_8));
		}

		static Answer xml(String xml) {
			return text(200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + xml);
		}

		Answer header(String name, String value) {
			headers.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
			return this;
		}

		Answer cookie(String cookie) {
			return header("Set-Cookie", cookie);
		}

		void send(HttpExchange exchange) throws IOException {
			exchange.getResponseHeaders().set("Content-Type", type);
			headers.forEach((name, values) -> exchange.getResponseHeaders().put(name, values));
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}
}
