/*
 * Stand-in for Twitter's API server, which can't be had here: HTTP on 127.0.0.1 serving the
 * requests twitter4j 4.0.7 makes for OAuth 1.0a linking (oauth/request_token, oauth/authorize,
 * oauth/access_token) and statuses/user_timeline.json, answered from a JSON file of statuses.
 * Tokens live in memory; OAuth signatures are not verified. A relative profile_image_url in the
 * file is served from the file's folder.
 * By hand: java -cp <classes>:<twitter4j-core.jar> stubserver.TwitterApiServer PORT STATUSES.json
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import twitter4j.JSONArray;
import twitter4j.JSONException;
import twitter4j.JSONObject;

public class TwitterApiServer {

	private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	private final HttpServer server;
	private final File folder;
	private final List<JSONObject> statuses = new ArrayList<JSONObject>();
	/** the relative profile_image_url paths, served from folder */
	private final Set<String> images = new HashSet<String>();
	/** request token -> {secret, callback, verifier once authorized} */
	private final Map<String, String[]> requestTokens = new ConcurrentHashMap<String, String[]>();
	private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();

	public static void main(String[] args) throws Exception {
		TwitterApiServer server = new TwitterApiServer(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Twitter API stand-in on " + server.baseUrl() + "; point twitter4j at it with:");
		for (Map.Entry<String, String> e : twitter4jProperties(server.getPort()).entrySet()) {
			System.out.println("  -D" + e.getKey() + "=" + e.getValue());
		}
	}

	/**
	 * For tests: starts on the port twitter4j's settings already name, or else on a free port and
	 * points twitter4j there.
	 */
	public static TwitterApiServer start(File statusesFile) throws IOException {
		String rest = System.getProperty("twitter4j.restBaseURL");
		if (rest != null && rest.startsWith("http://127.0.0.1:")) {
			return new TwitterApiServer(URI.create(rest).getPort(), statusesFile);
		}
		TwitterApiServer server = new TwitterApiServer(0, statusesFile);
		pointTwitter4jAt(server.getPort());
		return server;
	}

	/**
	 * Sets twitter4j's system properties for a server on port. twitter4j reads them once, when its
	 * configuration is first built, so this must come before that.
	 */
	public static void pointTwitter4jAt(int port) {
		for (Map.Entry<String, String> e : twitter4jProperties(port).entrySet()) {
			System.setProperty(e.getKey(), e.getValue());
		}
	}

	static Map<String, String> twitter4jProperties(int port) {
		String base = "http://127.0.0.1:" + port + "/";
		Map<String, String> p = new HashMap<String, String>();
		p.put("twitter4j.restBaseURL", base);
		p.put("twitter4j.oauth.requestTokenURL", base + "oauth/request_token");
		p.put("twitter4j.oauth.authorizationURL", base + "oauth/authorize");
		p.put("twitter4j.oauth.accessTokenURL", base + "oauth/access_token");
		return p;
	}

	/** Port 0 takes a free port. */
	public TwitterApiServer(int port, File statusesFile) throws IOException {
		folder = statusesFile.getAbsoluteFile().getParentFile();
		try {
			JSONArray array = new JSONArray(new String(Files.readAllBytes(statusesFile.toPath()), StandardCharsets.UTF_8));
			for (int i = 0; i < array.length(); i++) {
				statuses.add(array.getJSONObject(i));
				String image = array.getJSONObject(i).getJSONObject("user").optString("profile_image_url", "");
				if (!image.isEmpty() && !image.contains("://")) {
					images.add(image);
				}
			}
		} catch (JSONException e) {
			throw new IOException(statusesFile + ": " + e.getMessage(), e);
		}
		statuses.sort((a, b) -> Long.compare(time(b), time(a)));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> params = params(ex);
			if (path.equals("/oauth/request_token") && ex.getRequestMethod().equals("POST")) {
				requestToken(ex, params);
			} else if (path.equals("/oauth/authorize")) {
				authorize(ex, params);
			} else if (path.equals("/oauth/access_token") && ex.getRequestMethod().equals("POST")) {
				accessToken(ex, params);
			} else if (path.equals("/statuses/user_timeline.json")) {
				userTimeline(ex, params);
			} else {
				if (images.contains(path.substring(1))) {
					send(ex, 200, "image/png", Files.readAllBytes(new File(folder, path).toPath()));
				} else {
					error(ex, 404, 34, "Sorry, that page does not exist.");
				}
			}
		} catch (Exception e) {
			error(ex, 500, 131, String.valueOf(e));
		} finally {
			ex.close();
		}
	}

	private void requestToken(HttpExchange ex, Map<String, String> params) throws IOException {
		String callback = params.get("oauth_callback");
		if (callback == null) {
			error(ex, 401, 32, "Could not authenticate you.");
			return;
		}
		String token = newToken();
		String secret = newToken();
		requestTokens.put(token, new String[] { secret, callback, null });
		send(ex, 200, "text/html", ("oauth_token=" + token + "&oauth_token_secret=" + secret
				+ "&oauth_callback_confirmed=true").getBytes(StandardCharsets.UTF_8));
	}

	/** The user always approves: back to the callback with a verifier. */
	private void authorize(HttpExchange ex, Map<String, String> params) throws IOException {
		String token = params.get("oauth_token");
		String[] request = token == null ? null : requestTokens.get(token);
		if (request == null) {
			error(ex, 401, 89, "Invalid or expired token.");
			return;
		}
		request[2] = newToken();
		String callback = request[1];
		ex.getResponseHeaders().set("Location", callback + (callback.contains("?") ? "&" : "?") + "oauth_token="
				+ encode(token) + "&oauth_verifier=" + encode(request[2]));
		send(ex, 302, "text/html", new byte[0]);
	}

	private void accessToken(HttpExchange ex, Map<String, String> params) throws IOException {
		String token = params.get("oauth_token");
		String[] request = token == null ? null : requestTokens.get(token);
		if (request == null || request[2] == null || !request[2].equals(params.get("oauth_verifier"))) {
			error(ex, 401, 89, "Invalid or expired token.");
			return;
		}
		requestTokens.remove(token);
		String access = newToken();
		String secret = newToken();
		accessTokens.add(access);
		// Twitter's access_token answer also carries user_id and screen_name, but this one sends
		// only the token and its secret, so twitter4j's AccessToken gets no screen name or user id
		// from it.
		send(ex, 200, "text/html", ("oauth_token=" + access + "&oauth_token_secret=" + secret)
				.getBytes(StandardCharsets.UTF_8));
	}

	private void userTimeline(HttpExchange ex, Map<String, String> params) throws IOException, JSONException {
		if (!accessTokens.contains(String.valueOf(params.get("oauth_token")))) {
			error(ex, 401, 89, "Invalid or expired token.");
			return;
		}
		// Twitter answers a request without screen_name with the authenticating user's timeline;
		// here a missing screen_name matches no status and ends in the 404 below.
		String screenName = params.get("screen_name");
		JSONArray answer = new JSONArray();
		// Twitter pages this list by count (default 20), since_id and max_id, but this loop
		// ignores those parameters and sends every status of the user, newest first as sorted in
		// the constructor.
		for (JSONObject status : statuses) {
			JSONObject user = status.getJSONObject("user");
			if (user.getString("screen_name").equalsIgnoreCase(screenName)) {
				if (images.contains(user.optString("profile_image_url", ""))) {
					status = new JSONObject(status.toString());
					status.getJSONObject("user").put("profile_image_url", baseUrl() + user.getString("profile_image_url"));
				}
				answer.put(status);
			}
		}
		if (answer.length() == 0) {
			error(ex, 404, 34, "Sorry, that page does not exist.");
			return;
		}
		send(ex, 200, "application/json;charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Query, form body and the OAuth Authorization header's parameters, in one map. */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		parseQuery(ex.getRequestURI().getRawQuery(), params);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = ex.getRequestBody();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			body.write(buf, 0, n);
		}
		parseQuery(body.toString("UTF-8"), params);
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth != null && auth.startsWith("OAuth ")) {
			Matcher m = OAUTH_PARAM.matcher(auth);
			while (m.find()) {
				params.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
			}
		}
		return params;
	}

	private static void parseQuery(String query, Map<String, String> params) throws IOException {
		if (query == null || query.isEmpty()) {
			return;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
	}

	private static long time(JSONObject status) {
		try {
			return new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).parse(status.getString("created_at")).getTime();
		} catch (ParseException | JSONException e) {
			throw new IllegalArgumentException("status without Twitter's created_at: " + status, e);
		}
	}

	private static String newToken() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static String encode(String s) throws IOException {
		return URLEncoder.encode(s, "UTF-8");
	}

	private static void error(HttpExchange ex, int status, int code, String message) throws IOException {
		String body = "{\"errors\":[{\"code\":" + code + ",\"message\":" + JSONObject.quote(message) + "}]}";
		send(ex, status, "application/json;charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
