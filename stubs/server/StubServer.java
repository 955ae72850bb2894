/*
 * Serves each HTTP request by the first segment of its path. handle sends /static, /img, /web,
 * /superapp and /ws requests to their own methods, and ws then picks a service by the second
 * segment. Paths that are too short or unknown get a 404, and a thrown exception gets a 500
 * carrying its text. The constructor reads listings, agents, users, contacts, clients and the
 * filter-to-field map from the data folder once. Requests then read and change those same objects
 * and the in-memory maps, so a saved edit or a new contact shows up in later searches. loggedIn
 * keeps each session under a random UUID, and account() finds the caller by that session id first
 * and by user id second. Bodies are decoded by readBody and parsed as JSON by tree, or as a form
 * by form. start() must run before any request is served and before stop().
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

/**
 * Stand-in for the app's web services (static manager and files, listing search, logins,
 * favourites and saved searches, branding, agents and contacts, chat, edit listing, feedback, EULA
 * and the super-app login), which cannot be reached from here. It runs on the JDK's own HTTP
 * server, on localhost at port 8765 unless a port is given (first argument or
 * -Dstubserver.port), and reads its data from the folder of this file (stubs/server, or
 * -Dstubserver.dir). Every answer is computed from those files and the request; what it is told
 * (logins, favourites, saved searches, contacts, chat messages, edits, feedback) is kept in memory
 * while it runs. Start it alone with main().
 */
public class StubServer {

	public static final int DEFAULT_PORT = 8765;

	/** Ext list values served over the file's and the client's (e.g. a newer LATEST_VERSION_CODE, as a test sets it). */
	public static final Map<String, Object> EXT = new java.util.concurrent.ConcurrentHashMap<>();

	private static final String SHORT = "SHORT", FULL = "FULL";

	private final ObjectMapper om = new ObjectMapper();
	private final int port;
	private final File dir;
	private HttpServer http;

	private final List<ObjectNode> listings = new ArrayList<>();
	private final List<ObjectNode> agents = new ArrayList<>();
	private final List<ObjectNode> users = new ArrayList<>();
	private final List<ObjectNode> contacts = new ArrayList<>();
	private JsonNode contactFields;
	private JsonNode clients;
	/** Filter id to listing field, from the "field" keys of filterlist.json and lookup.json. */
	private final Map<String, String> filterFields = new HashMap<>();

	private final Map<String, ObjectNode> sessions = new HashMap<>();
	private final Map<String, Set<String>> favorites = new HashMap<>();
	private final Map<String, Map<Long, JsonNode>> savedSearches = new HashMap<>();
	private final Map<String, String> shareBlast = new HashMap<>();
	private final Map<String, List<ObjectNode>> chats = new LinkedHashMap<>();
	private final Map<String, Integer> chatRead = new HashMap<>();
	private final List<JsonNode> feedback = new ArrayList<>();
	private final List<JsonNode> eulaViews = new ArrayList<>();
	private final Map<String, String> showings = new LinkedHashMap<>();
	private long nextId = 1;

	public StubServer(int port, File dir) throws IOException {
		this.port = port;
		this.dir = dir;
		for (JsonNode n : read("listings.json")) listings.add((ObjectNode) n);
		for (JsonNode n : read("agents.json")) agents.add((ObjectNode) n);
		for (JsonNode n : read("users.json")) users.add((ObjectNode) n);
		JsonNode c = read("contacts.json");
		contactFields = c.get("fields");
		for (JsonNode n : c.get("contacts")) contacts.add((ObjectNode) n);
		clients = read("clients.json");
		for (JsonNode p : read("static/filterlist.json").get("presets")) {
			if (p.has("field")) filterFields.put(p.get("id").asText(), p.get("field").asText());
		}
		for (JsonNode p : read("static/lookup.json")) {
			if (p.has("field")) filterFields.put(p.get("filter_id").get(0).asText(), p.get("field").asText());
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stubserver.port", DEFAULT_PORT);
		StubServer server = new StubServer(port, new File(System.getProperty("stubserver.dir", "stubs/server")));
		server.start();
		System.out.println("Stand-in web services on http://localhost:" + port + "/ (data in " + server.dir + ")");
	}

	public StubServer start() throws IOException {
		System.setProperty("java.awt.headless", "true");
		http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		http.createContext("/", this::handle);
		http.start();
		return this;
	}

	public void stop() {
		http.stop(0);
	}

	private JsonNode read(String name) throws IOException {
		return om.readTree(new File(dir, name));
	}

	// ---------------------------------------------------------------- dispatch

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String base = "http://" + (ex.getRequestHeaders().getFirst("Host") != null
				? ex.getRequestHeaders().getFirst("Host") : "localhost:" + port);
		try {
			String body = readBody(ex);
			List<String> seg = new ArrayList<>(Arrays.asList(path.substring(1).split("/")));
			String head = seg.get(0);
			if ("static".equals(head) && seg.size() >= 4) {
				staticFiles(ex, base, seg);
			} else if ("img".equals(head) && seg.size() >= 3) {
				image(ex, seg);
			} else if ("web".equals(head)) {
				web(ex, base, seg, body);
			} else if ("superapp".equals(head)) {
				send(ex, 200, "application/json", json(superAppLogin(tree(body), base)));
			} else if ("ws".equals(head) && seg.size() >= 2) {
				ws(ex, base, seg, body);
			} else {
				send(ex, 404, "text/plain", "No such service: " + path);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e));
		}
	}

	private void ws(HttpExchange ex, String base, List<String> seg, String body) throws IOException {
		JsonNode req = tree(body);
		String what = seg.get(1);
		String sub = seg.size() > 2 ? seg.get(2) : "";
		switch (what) {
			case "search": sendJson(ex, search(req, base)); break;
			case "login": sendJson(ex, login(req, base)); break;
			case "favorites": sendJson(ex, favorites(req, base)); break;
			case "subbranding": sendJson(ex, subbranding(req, base)); break;
			case "eula": sendJson(ex, eula(req)); break;
			case "feedback": sendJson(ex, feedback(req)); break;
			case "contacts":
			case "remote-saved-searches": contactSearch(ex, req, base); break;
			case "contact-modify": sendJson(ex, contactModify(req)); break;
			case "chat":
				if ("unread".equals(sub)) sendJson(ex, chatUnread(req));
				else if ("send".equals(sub)) sendJson(ex, chatSend(req));
				else if ("favorites".equals(sub)) sendHtml(ex, favoritesHtml(seg.get(3), base));
				else sendHtml(ex, chatPage(req, base));
				break;
			case "edit-listing":
				if (seg.size() > 3 && "saved".equals(seg.get(3))) sendHtml(ex, editListingSaved(sub, form(body)));
				else sendHtml(ex, editListingForm(sub, req, base));
				break;
			default: send(ex, 404, "text/plain", "No such service: " + what);
		}
	}

	// ---------------------------------------------------------------- static manager and files

	private void staticFiles(HttpExchange ex, String base, List<String> seg) throws IOException {
		String suffix = seg.get(1), linkId = seg.get(2), version = seg.get(3);
		JsonNode client = client(linkId);
		if (client == null || !("x".equals(suffix) || "xdev".equals(suffix))) {
			send(ex, 404, "text/plain", "Unknown app " + suffix + "/" + linkId);
			return;
		}
		File[] files = new File(dir, "static").listFiles();
		Arrays.sort(files);
		if (seg.size() == 4) {
			ObjectNode manager = om.createObjectNode();
			for (File f : files) {
				String name = f.getName();
				String key = name.replace('.', '_');
				CRC32 crc = new CRC32();
				crc.update(staticFile(name, base, client));
				manager.put(key + "_checksum", Long.toHexString(crc.getValue()));
				manager.put(key + "_loc", base + "/static/" + suffix + "/" + linkId + "/" + version + "/" + name);
			}
			sendJson(ex, manager);
		} else {
			String name = seg.get(4);
			if (!new File(dir, "static/" + name).isFile()) {
				send(ex, 404, "text/plain", "No static file " + name);
				return;
			}
			send(ex, 200, name.endsWith(".html") ? "text/html; charset=UTF-8" : "application/json; charset=UTF-8",
					staticFile(name, base, client));
		}
	}

	/** A static file with ${BASE} set to this server's address; the ext list also takes the client's own settings. */
	private byte[] staticFile(String name, String base, JsonNode client) throws IOException {
		String text = new String(Files.readAllBytes(new File(dir, "static/" + name).toPath()), StandardCharsets.UTF_8)
				.replace("${BASE}", base);
		if ("extlist.json".equals(name)) {
			ObjectNode ext = (ObjectNode) om.readTree(text);
			ext.putAll((ObjectNode) client.path("ext"));
			for (Map.Entry<String, Object> e : EXT.entrySet()) {
				ext.putPOJO(e.getKey(), e.getValue());
			}
			text = json(ext);
		}
		return text.getBytes(StandardCharsets.UTF_8);
	}

	private JsonNode client(String linkId) {
		for (JsonNode c : clients.get("clients")) {
			if (c.get("linkId").asText().equals(linkId)) return c;
		}
		return null;
	}

	// ---------------------------------------------------------------- search

	private JsonNode search(JsonNode req, String base) {
		JsonNode sd = req.path("searchData");
		ObjectNode account = account(req.path("userData"));
		String type = sd.path("type").asText();
		String term = sd.path("term").asText().trim();
		String level = "fullListing".equals(sd.path("resultType").asText()) ? FULL : SHORT;
		List<ObjectNode> hits;
		if ("KEY_SEARCH".equals(type) || "LISTING_CHANGED".equals(type)) {
			String ids = term.length() > 0 ? term : sd.path("listingChanged").asText();
			hits = byIds(Arrays.asList(ids.split(",")));
			level = FULL;
		} else if ("MY_LISTINGS".equals(type)) {
			String code = term.length() > 0 ? term : (account != null ? account.path("code").asText() : "");
			hits = new ArrayList<>();
			for (ObjectNode l : listings) {
				if (l.get("agent").asText().equalsIgnoreCase(code) && matchesFilters(l, sd.path("filterValues"))) hits.add(l);
			}
		} else if ("SAVED_SEARCHES".equals(type)) {
			JsonNode saved = retsSavedSearch(account, term);
			if (saved == null) return searchFailure("No saved search " + term + " for this agent");
			hits = matchNormal(saved.get("searchData"));
		} else if (type.startsWith("search-display/")) {
			ObjectNode contact = contactById(term);
			if (contact == null) return searchFailure("No contact " + term);
			List<String> ids = new ArrayList<>();
			for (JsonNode id : contact.path(type.substring("search-display/".length()))) ids.add(id.asText());
			hits = byIds(ids);
		} else {
			hits = matchNormal(sd);
		}
		sort(hits, sd.path("sort"));

		int total = hits.size();
		int start = Math.max(0, Math.min(sd.path("startResults").asInt(), total));
		int count = sd.path("returnResults").asInt() > 0 ? sd.path("returnResults").asInt() : total;
		List<ObjectNode> page = hits.subList(start, Math.min(total, start + count));

		ObjectNode resp = om.createObjectNode();
		ObjectNode desc = resp.putObject("result_description");
		desc.put("status", "success");
		desc.put("msg", total + (total == 1 ? " listing" : " listings"));
		desc.put("returned", page.size());
		desc.put("total", total);
		desc.put("listing_type", sd.path("propType").isTextual() ? sd.get("propType").asText() : "ALL");
		desc.put("return_level", level);
		desc.put("overloadcount", 0);
		desc.put("threshold", count);
		ObjectNode set = resp.putObject("result_set");
		if (!hits.isEmpty()) {
			double n = -90, s = 90, e = -180, w = 180;
			for (ObjectNode l : hits) {
				n = Math.max(n, l.get("lat").asDouble());
				s = Math.min(s, l.get("lat").asDouble());
				e = Math.max(e, l.get("lng").asDouble());
				w = Math.min(w, l.get("lng").asDouble());
			}
			ObjectNode b = set.putObject("boundary");
			b.put("n", n);
			b.put("s", s);
			b.put("e", e);
			b.put("w", w);
		}
		ArrayNode out = set.putArray("listings");
		for (ObjectNode l : page) out.add(wireListing(l, FULL.equals(level), account, base));
		return resp;
	}

	private ObjectNode searchFailure(String msg) {
		ObjectNode resp = om.createObjectNode();
		ObjectNode desc = resp.putObject("result_description");
		desc.put("status", "error");
		desc.put("msg", msg);
		desc.put("return_level", "NONE");
		return resp;
	}

	private List<ObjectNode> byIds(List<String> ids) {
		List<ObjectNode> hits = new ArrayList<>();
		for (String id : ids) {
			ObjectNode l = listing(id.trim());
			if (l != null) hits.add(l);
		}
		return hits;
	}

	private ObjectNode listing(String mls) {
		for (ObjectNode l : listings) {
			if (l.get("mls").asText().equalsIgnoreCase(mls)) return l;
		}
		return null;
	}

	private List<ObjectNode> matchNormal(JsonNode sd) {
		String propType = sd.path("propType").asText();
		String[] words = sd.path("term").asText().toLowerCase(Locale.US).trim().split("[\\s,]+");
		boolean hasTerm = words[0].length() > 0;
		double[][] shape = points(sd.path("shape"));
		double[][] bounds = points(sd.path("bounds"));
		String hotSince = null;
		if ("HOT".equals(propType)) {
			String newest = "";
			for (ObjectNode l : listings) {
				if (l.get("modified").asText().compareTo(newest) > 0) newest = l.get("modified").asText();
			}
			// The hot sheet holds what changed in the 30 days before the newest change.
			hotSince = dateText(parseDate(newest).getTime() - 30L * 24 * 3600 * 1000);
		}
		List<ObjectNode> hits = new ArrayList<>();
		for (ObjectNode l : listings) {
			if (hotSince != null) {
				if (l.get("modified").asText().compareTo(hotSince) < 0) continue;
			} else if (propType.length() > 0 && !propType.equals(l.get("propType").asText())) {
				continue;
			}
			if (hasTerm) {
				String text = (l.get("mls").asText() + " " + l.get("address").asText() + " " + l.get("city").asText() + " "
						+ l.get("state").asText() + " " + l.get("zip").asText()).toLowerCase(Locale.US);
				boolean all = true;
				for (String word : words) all &= text.contains(word);
				if (!all) continue;
			} else if (shape.length >= 3) {
				if (!inPolygon(shape, l.get("lat").asDouble(), l.get("lng").asDouble())) continue;
			} else if (bounds.length >= 2) {
				double minLat = 90, maxLat = -90, minLng = 180, maxLng = -180;
				for (double[] p : bounds) {
					minLat = Math.min(minLat, p[0]);
					maxLat = Math.max(maxLat, p[0]);
					minLng = Math.min(minLng, p[1]);
					maxLng = Math.max(maxLng, p[1]);
				}
				double lat = l.get("lat").asDouble(), lng = l.get("lng").asDouble();
				if (lat < minLat || lat > maxLat || lng < minLng || lng > maxLng) continue;
			}
			if (matchesFilters(l, sd.path("filterValues"))) hits.add(l);
		}
		return hits;
	}

	private double[][] points(JsonNode array) {
		double[][] pts = new double[array.size()][];
		for (int i = 0; i < array.size(); i++) {
			pts[i] = new double[] { array.get(i).path("lat").asDouble(), array.get(i).path("lng").asDouble() };
		}
		return pts;
	}

	/** Ray casting over the drawn shape. */
	private static boolean inPolygon(double[][] poly, double lat, double lng) {
		boolean inside = false;
		for (int i = 0, j = poly.length - 1; i < poly.length; j = i++) {
			if ((poly[i][0] > lat) != (poly[j][0] > lat)
					&& lng < (poly[j][1] - poly[i][1]) * (lat - poly[i][0]) / (poly[j][0] - poly[i][0]) + poly[i][1]) {
				inside = !inside;
			}
		}
		return inside;
	}

	/** Filters whose id names no listing field (such as the near-me radius) are the app's own and pass. */
	private boolean matchesFilters(ObjectNode l, JsonNode filterValues) {
		for (JsonNode f : filterValues) {
			String field = filterFields.get(f.path("filter_id").asText());
			if (field == null) continue;
			JsonNode v = l.path(field);
			String type = f.path("filter_type").asText();
			if ("RANGE".equals(type) || "1".equals(type)) {
				double min = number(f.path("min").asText()), max = number(f.path("max").asText());
				if ((min != -1 && v.asDouble() < min) || (max != -1 && v.asDouble() > max)) return false;
			} else if ("BOOLEAN".equals(type) || "4".equals(type)) {
				if ("1".equals(f.path("value").asText()) && v.asInt() != 1) return false;
			} else if ("MULTI_STRLIST".equals(type) || "5".equals(type)) {
				for (JsonNode want : f.path("values")) {
					boolean found = false;
					if (v.isArray()) {
						for (JsonNode have : v) found |= have.asText().equalsIgnoreCase(want.asText());
					} else {
						found = v.asText().equalsIgnoreCase(want.asText());
					}
					if (!found) return false;
				}
			} else if ("STRING_ENTRY".equals(type) || "STR_ITEM".equals(type) || "6".equals(type)) {
				if (!v.asText().toLowerCase(Locale.US).contains(f.path("value").asText().toLowerCase(Locale.US))) return false;
			} else if (!v.asText().equalsIgnoreCase(f.path("value").asText())) {
				return false;
			}
		}
		return true;
	}

	private static double number(String s) {
		try {
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private void sort(List<ObjectNode> hits, JsonNode sort) {
		String type = sort.path("type").asText();
		Comparator<ObjectNode> c;
		if ("PRICE".equals(type)) {
			c = Comparator.comparingDouble(l -> l.get("price").asDouble());
		} else if ("STATUS".equals(type)) {
			c = Comparator.comparing(l -> l.get("status").asText());
		} else if ("LISTINGDATE".equals(type)) {
			c = Comparator.comparing(l -> l.get("listed").asText());
		} else {
			return;
		}
		hits.sort("DESC".equals(sort.path("order").asText()) ? c.reversed() : c);
	}

	private ObjectNode wireListing(ObjectNode l, boolean full, ObjectNode account, String base) {
		String mls = l.get("mls").asText();
		String status = l.get("status").asText();
		String price = "$" + NumberFormat.getIntegerInstance(Locale.US).format(l.get("price").asInt());
		String rooms = "LND".equals(l.get("propType").asText()) ? "Lot"
				: l.get("beds").asInt() + " bd, " + l.get("baths").asText() + " ba, " + l.get("sqft").asInt() + " sq ft";
		String where = l.get("address").asText() + ", " + l.get("city").asText() + ", " + l.get("state").asText() + " " + l.get("zip").asText();
		ObjectNode o = om.createObjectNode();
		o.put("mls", mls);
		o.put("mlsIdDisplayable", mls);
		o.put("lat", l.get("lat").asDouble());
		o.put("long", l.get("lng").asDouble());
		o.put("price", l.get("price").asInt());
		o.put("Status", status);
		o.put("pic", photo(base, mls, 1));
		o.put("thumbnail", photo(base, mls, 1));
		o.put("popover_thumbnail_android", photo(base, mls, 1));
		o.put("shortdesc", price + " - " + rooms);
		o.put("shortdesc2", where);
		o.put("popover_desc1", price);
		o.put("popover_desc2", l.get("address").asText());
		o.put("address", where);
		o.put("doapp_propType", l.get("propType").asText());
		o.put("listed", l.get("listed").asText());
		o.put("modified", l.get("modified").asText());
		o.put("doapp_is_active", "Sold".equals(status) ? 0 : 1);
		o.put("doapp_has_openhouse", l.get("openHouse").asInt());
		o.put("doapp_price_reduced", l.get("priceReduced").asInt() == 1 ? "1" : "");
		if (full) {
			ObjectNode agent = agent(l.get("agent").asText());
			ArrayNode media = o.putArray("media");
			for (int i = 1; i <= l.get("photos").asInt(); i++) {
				fill(media.addObject(), "image_url", photo(base, mls, i), "index_id", String.valueOf(i));
			}
			o.putObject("jsonHTML").put("info", "<h3>" + price + "</h3><p>" + esc(where) + "</p><p>" + esc(rooms) + "</p><p>"
					+ esc(l.get("remarks").asText()) + "</p><p>Status: " + esc(status) + ", MLS# " + mls + "</p>");
			o.put("listing_url", base + "/web/listing/" + mls);
			o.put("retsAuthKey", text(agent.path("login").path("board"), "MDS"));
			ObjectNode a = o.putArray("agent").addObject();
			a.put("agent_code", agent.get("code").asText());
			a.put("agent_name", agent.get("fname").asText());
			a.put("agent_lastname", agent.get("lname").asText());
			a.put("agent_email", agent.get("email").asText());
			a.put("agent_phone", agent.get("phone").asText());
			a.put("agent_cellphone", agent.get("cphone").asText());
			a.put("agent_imageurl", base + "/img/agent/" + agent.get("code").asText() + ".png");
			a.put("agent_ownertitle", agent.get("title").asText());
			a.put("agent_webaddress", agent.get("website").asText());
			a.put("agent_linkedinurl", agent.get("linkedin").asText());
			a.put("agent_twitterurl", agent.get("twitter").asText());
			a.put("agent_facebookurl", agent.get("facebook").asText());
			if (agent.has("launch_external")) a.put("launch_external", agent.get("launch_external").asText());
			ArrayNode actions = o.putArray("actions");
			fill(action(actions, "showOnMap", "SHOW_LISTING"), "lat", l.get("lat").asText(), "lng", l.get("lng").asText());
			action(actions, "directions", "GET_DIRECTIONS").put("address", where);
			action(actions, "favorite", "ADD_FAVORITES").put("mls", mls);
			action(actions, "share", "SHARE").put("url", base + "/web/listing/" + mls);
			action(actions, "contactAgent", "CONTACT_AGENT").put("code", agent.get("code").asText());
			action(actions, "schedulerDoapp", "WEB_UI").put("url", base + "/web/schedule/" + mls);
			action(actions, "photo", "ADD_PHOTO").put("mls", mls);
			action(actions, "calculator", "LISTING_CALCULATOR").put("price", l.get("price").asText());
			if (account != null && agent.get("code").asText().equals(account.path("code").asText())) {
				fill(action(actions, "editListing", "EDIT_LISTING_DATA"), "url", base + "/ws/edit-listing/" + mls,
						"success", "/ws/edit-listing/" + mls + "/saved");
			}
		}
		return o;
	}

	/** Puts name/value pairs (text, whole numbers or flags) into o and returns it. */
	private static ObjectNode fill(ObjectNode o, Object... pairs) {
		for (int i = 0; i < pairs.length; i += 2) {
			Object v = pairs[i + 1];
			if (v instanceof Boolean) o.put((String) pairs[i], (Boolean) v);
			else if (v instanceof Integer) o.put((String) pairs[i], (Integer) v);
			else o.put((String) pairs[i], (String) v);
		}
		return o;
	}

	private ObjectNode action(ArrayNode actions, String id, String type) {
		ObjectNode a = actions.addObject();
		a.put("id", id);
		a.put("type", type);
		return a.putObject("data");
	}

	private static String photo(String base, String mls, int n) {
		return base + "/img/listing/" + mls + "/" + n + ".png";
	}

	// ---------------------------------------------------------------- accounts and login

	/** The account the request's userData names: its session first, else its user id. */
	private ObjectNode account(JsonNode userData) {
		ObjectNode s = sessions.get(userData.path("sessionId").asText());
		if (s != null) return s;
		String id = userData.path("userId").asText();
		if (id.length() == 0) return null;
		for (ObjectNode a : agents) {
			if (id.equals(a.get("id").asText())) return a;
		}
		for (ObjectNode u : users) {
			if (id.equals(u.get("id").asText())) return u;
		}
		return null;
	}

	private ObjectNode agent(String code) {
		for (ObjectNode a : agents) {
			if (a.get("code").asText().equalsIgnoreCase(code)) return a;
		}
		return null;
	}

	private ObjectNode user(String email) {
		for (ObjectNode u : users) {
			if (u.path("email").asText().equalsIgnoreCase(email)) return u;
		}
		return null;
	}

	private JsonNode login(JsonNode req, String base) {
		String action = req.path("metaData").path("action").asText();
		JsonNode ai = req.path("actionInfo");
		String type = text(ai.path("type"), "USER");
		String name = ai.path("user_name").asText();
		String password = ai.path("password").asText();
		if ("REGISTER".equals(action)) {
			if (user(name) != null) return fail("DUP-USER", "An account for " + name + " already exists.");
			ObjectNode u = om.createObjectNode();
			u.put("id", "U" + (users.size() + 1));
			u.put("email", name);
			u.put("password", password);
			u.put("full_name", ai.path("full_name").asText());
			u.put("opt_in", ai.path("opt_in").asText());
			users.add(u);
			// No message: the app shows a message in place of going on to the login screen.
			return loggedIn(u, "USER", null, base);
		}
		ObjectNode who;
		if ("AGENT".equals(type)) {
			who = null;
			for (ObjectNode a : agents) {
				if (a.path("login").path("user_name").asText().equalsIgnoreCase(name)) who = a;
			}
			if (who == null || !who.get("login").get("password").asText().equals(password)) {
				return fail("FAIL", "Wrong user name or password.");
			}
		} else if ("FACEBOOK".equals(type)) {
			who = null;
			for (ObjectNode u : users) {
				if (name.equals(u.path("facebook").asText())) who = u;
			}
			if (who == null && !"LOGOUT".equals(action)) {
				who = om.createObjectNode();
				who.put("id", "F" + name);
				who.put("facebook", name);
				users.add(who);
			}
		} else {
			who = user(name);
			if (who == null || !who.get("password").asText().equals(password)) return fail("FAIL", "Wrong e-mail or password.");
		}
		if ("LOGOUT".equals(action)) {
			int ended = 0;
			for (Iterator<ObjectNode> it = sessions.values().iterator(); it.hasNext();) {
				if (it.next() == who) {
					it.remove();
					ended++;
				}
			}
			ObjectNode resp = om.createObjectNode();
			resp.put("status", "success");
			resp.putObject("return_info").put("message", ended + " session(s) ended.");
			return resp;
		}
		if ("AGENT".equals(type)) {
			JsonNode login = who.get("login");
			String board = ai.path("rets_server").asText();
			if (login.has("board") && board.length() > 0 && !login.get("board").asText().equalsIgnoreCase(board)) {
				return fail("FAIL", who.get("fname").asText() + " is not a member of board " + board + ".");
			}
			if (login.has("pin")) {
				String pin = ai.path("pin").asText();
				if (pin.length() == 0) return fail("PIN-PASS", "Enter your PIN.");
				if (!pin.equals(login.get("pin").asText())) return fail("FAIL", "Wrong PIN.");
			}
		}
		return loggedIn(who, type, null, base);
	}

	private JsonNode loggedIn(ObjectNode who, String type, String message, String base) {
		String session = UUID.randomUUID().toString();
		sessions.put(session, who);
		ObjectNode resp = om.createObjectNode();
		resp.put("status", "success");
		ObjectNode u = resp.putObject("user");
		u.put("type", type);
		u.put("id", who.get("id").asText());
		u.put("crossTypeID", who.has("code") ? who.get("code").asText() : who.get("id").asText());
		u.put("sessionId", session);
		// Only an agent's user has data: the app reads it as agent data (searchables, branding)
		// whatever the login type, and a consumer's or Facebook user's data would not cast.
		String brandCode = who.has("code") ? who.get("code").asText() : who.path("agent").asText();
		ObjectNode data = "AGENT".equals(type) ? u.putObject("data") : null;
		if ("AGENT".equals(type)) {
			fill(data.putObject("searchables"), "my_listings_identifier", brandCode, "my_office_identifier", who.get("office").asText());
		}
		if (data != null && brandCode.length() > 0) {
			ObjectNode agent = agent(brandCode);
			String blast = shareBlast.get(who.get("id").asText());
			fill(data.putObject("branding"),
					"branded", true,
					"key", brandCode,
					"url", base + "/web/brand/" + brandCode,
					"short_message", "Your agent: " + agent.get("fname").asText() + " " + agent.get("lname").asText(),
					"long_message", agent.get("fname").asText() + " " + agent.get("lname").asText() + ", "
							+ agent.get("title").asText() + ", " + agent.get("cphone").asText(),
					"do_share_blast", "AGENT".equals(type) && (blast == null || "POSTPONED".equals(blast)));
		}
		if (message != null) resp.putObject("return_info").put("message", message);
		return resp;
	}

	private ObjectNode fail(String reason, String message) {
		ObjectNode resp = om.createObjectNode();
		resp.put("status", "fail");
		ObjectNode ri = resp.putObject("return_info");
		ri.put("reason", reason);
		ri.put("pin", "PIN-PASS".equals(reason));
		ri.put("message", message);
		return resp;
	}

	private ObjectNode ok(String message) {
		ObjectNode resp = om.createObjectNode();
		resp.put("status", "success");
		resp.putObject("return_info").put("message", message);
		return resp;
	}

	// ---------------------------------------------------------------- favourites, saved searches, share blast

	private JsonNode favorites(JsonNode req, String base) {
		ObjectNode who = account(req.path("userData"));
		if (who == null) return fail("FAIL", "Log in first.");
		String id = who.get("id").asText();
		String action = req.path("metaData").path("action").asText();
		JsonNode ai = req.path("actionInfo");
		String type = ai.path("type").asText();
		ObjectNode resp = ok(null);
		ObjectNode ri = (ObjectNode) resp.get("return_info");
		if ("FAVORITES".equals(type)) {
			Set<String> favs = favorites.computeIfAbsent(id, k -> new LinkedHashSet<>());
			for (JsonNode mls : ai.path("idList")) {
				if ("PUT".equals(action) && listing(mls.asText()) != null) favs.add(mls.asText());
				if ("DELETE".equals(action)) favs.remove(mls.asText());
			}
			ArrayNode data = ri.putArray("data");
			for (String mls : favs) data.add(mls);
			ri.put("message", favs.size() + " favourite(s)");
		} else if ("SAVED_SEARCHES".equals(type)) {
			Map<Long, JsonNode> mine = savedSearches.computeIfAbsent(id, k -> new LinkedHashMap<>());
			for (JsonNode s : ai.path("idList")) {
				if ("PUT".equals(action)) {
					long sid = s.path("id").asLong() > 0 ? s.path("id").asLong() : nextId++;
					ObjectNode copy = om.createObjectNode();
					copy.put("id", sid);
					copy.put("name", s.path("name").asText());
					copy.put("searchData", s.path("searchData"));
					mine.put(sid, copy);
				} else if ("DELETE".equals(action)) {
					mine.remove(s.asLong());
				}
			}
			ArrayNode data = ri.putArray("data");
			for (JsonNode s : mine.values()) data.add(s);
			ri.put("message", mine.size() + " saved search(es)");
		} else if ("SHARE_BLAST".equals(type)) {
			String subType = ai.path("subType").asText();
			if ("EMAIL_CONTENT_SIMPLE".equals(subType)) {
				ObjectNode agent = agent(who.has("code") ? who.get("code").asText() : who.path("agent").asText());
				if (agent == null) return fail("FAIL", "No agent to share.");
				ri.putObject("data").put("htmlbody", "<p>Hi,</p><p>I use this app to find homes around Madison. Get it and "
						+ "enter my code <b>" + agent.get("code").asText() + "</b> to see listings with me as your agent.</p><p>"
						+ esc(agent.get("fname").asText() + " " + agent.get("lname").asText()) + "<br>" + esc(agent.get("cphone").asText())
						+ "<br><a href=\"" + base + "/web/brand/" + agent.get("code").asText() + "\">" + base + "/web/brand/"
						+ agent.get("code").asText() + "</a></p>");
			} else {
				shareBlast.put(id, subType);
				ri.put("message", "Share status " + subType + " kept.");
			}
		} else {
			return fail("FAIL", "Unknown type " + type);
		}
		return resp;
	}

	// ---------------------------------------------------------------- branding, EULA, feedback

	private JsonNode subbranding(JsonNode req, String base) {
		String code = req.path("requestAgent").path("subBrandedClientId").asText().trim();
		ObjectNode agent = agent(code);
		if (agent == null) {
			ObjectNode resp = om.createObjectNode();
			resp.put("status", "fail");
			resp.putObject("return_info").put("message", "No agent has the code \"" + code + "\".");
			return resp;
		}
		ObjectNode resp = om.createObjectNode();
		resp.put("status", "success");
		ObjectNode ri = agentFields(agent, base);
		ri.put("message", "This app is now branded to " + agent.get("fname").asText() + " " + agent.get("lname").asText() + ".");
		resp.put("return_info", ri);
		return resp;
	}

	private ObjectNode agentFields(ObjectNode agent, String base) {
		ObjectNode o = om.createObjectNode();
		o.put("id", agent.get("id").asText());
		o.put("global_unique_id", "gu-" + agent.get("code").asText());
		o.put("code", agent.get("code").asText());
		o.put("fname", agent.get("fname").asText());
		o.put("lname", agent.get("lname").asText());
		o.put("email", agent.get("email").asText());
		o.put("phone", agent.get("phone").asText());
		o.put("ophone", agent.get("phone").asText());
		o.put("cphone", agent.get("cphone").asText());
		o.put("title", agent.get("title").asText());
		o.put("website", agent.get("website").asText());
		o.put("agentimg", base + "/img/agent/" + agent.get("code").asText() + ".png");
		o.put("linkedin", agent.get("linkedin").asText());
		o.put("twitter", agent.get("twitter").asText());
		o.put("facebook", agent.get("facebook").asText());
		if (agent.has("launch_external")) o.put("launch_external", agent.get("launch_external").asText());
		return o;
	}

	private JsonNode eula(JsonNode req) {
		ObjectNode seen = om.createObjectNode();
		seen.put("action", req.path("metaData").path("action").asText());
		seen.put("agentId", req.path("actionInfo").path("agentId").asText());
		seen.put("mlsBoardId", req.path("actionInfo").path("mlsBoardId").asText());
		seen.put("appId", req.path("metaData").path("appId").asText());
		seen.put("time", dateText(System.currentTimeMillis()));
		eulaViews.add(seen);
		System.out.println("EULA viewed: " + seen);
		return ok("EULA view " + eulaViews.size() + " kept.");
	}

	private JsonNode feedback(JsonNode req) {
		JsonNode f = req.path("feedback");
		feedback.add(f);
		System.out.println("Feedback " + feedback.size() + ": " + f);
		return ok("Thank you. Feedback " + feedback.size() + " kept.");
	}

	// ---------------------------------------------------------------- agents, contacts, remote saved searches

	private void contactSearch(HttpExchange ex, JsonNode req, String base) throws IOException {
		JsonNode cs = req.path("contactSearch");
		String repository = text(cs.path("repository"), "AGENT_DIRECTORY");
		String type = text(cs.path("type"), "LIST_ALL");
		String term = cs.path("term").asText().trim();
		String pre = cs.path("preIdentified").asText().trim();
		ObjectNode who = account(req.path("userData"));
		ObjectNode resp = om.createObjectNode();
		resp.put("g_status", "success");
		if ("SAVED_SEARCHES".equals(repository)) {
			ArrayNode out = om.createArrayNode();
			for (JsonNode s : who == null ? om.createArrayNode() : who.path("rets_saved_searches")) {
				fill(out.addObject(), "user_key", s.get("user_key").asText(), "value", s.get("value").asText());
			}
			resp.put("total", out.size());
			resp.put("saved_searches", out);
			sendJson(ex, resp);
			return;
		}
		boolean isContact = "CONTACT".equals(repository);
		List<ObjectNode> pool = new ArrayList<>();
		if (isContact) {
			for (ObjectNode c : contacts) {
				if (who != null && c.get("owner").asText().equals(who.path("code").asText())) pool.add(c);
			}
		} else {
			pool.addAll(agents);
		}
		List<ObjectNode> hits = new ArrayList<>();
		for (ObjectNode r : pool) {
			if ("KEY_SEARCH".equals(type)) {
				String key = term.length() > 0 ? term : pre;
				String digits = key.replaceAll("\\D", "");
				if (key.equalsIgnoreCase(r.get("id").asText()) || key.equalsIgnoreCase(r.path("code").asText())
						|| (digits.length() > 0 && (digits.equals(r.path("cphone").asText().replaceAll("\\D", ""))
								|| digits.equals(r.path("phone").asText().replaceAll("\\D", ""))))) {
					hits.add(r);
				}
			} else if ("FUZZY_SEARCH".equals(type)) {
				String text = (r.get("fname").asText() + " " + r.get("lname").asText() + " " + r.path("code").asText() + " "
						+ r.path("email").asText()).toLowerCase(Locale.US);
				boolean all = true;
				for (String w : term.toLowerCase(Locale.US).split("\\s+")) all &= text.contains(w);
				if (all) hits.add(r);
			} else {
				hits.add(r);
			}
		}
		if ("MOBILE_HTML".equals(cs.path("format").asText())) {
			StringBuilder html = new StringBuilder("<html><head><meta name=\"viewport\" content=\"width=device-width\"></head><body>");
			for (ObjectNode r : hits) html.append(isContact ? contactCard(r) : agentCard(r, base));
			if (hits.isEmpty()) html.append("<p>No match for ").append(esc(term.length() > 0 ? term : pre)).append(".</p>");
			sendHtml(ex, html.append("</body></html>").toString());
			return;
		}
		ArrayNode out = om.createArrayNode();
		for (ObjectNode r : hits) {
			if (isContact) {
				ObjectNode o = out.addObject();
				o.put("id", r.get("id").asText());
				o.put("fname", r.get("fname").asText());
				o.put("lname", r.get("lname").asText());
				o.put("email", r.get("email").asText());
				o.put("cphone", r.get("cphone").asText());
				o.put("title", r.get("notes").asText());
			} else {
				out.add(agentFields(r, base));
			}
		}
		resp.put("total", hits.size());
		resp.put(isContact ? "contacts" : "agents", out);
		sendJson(ex, resp);
	}

	private String agentCard(ObjectNode a, String base) {
		return "<div style=\"border:1px solid #888;padding:8px;margin:8px\"><img src=\"" + base + "/img/agent/" + a.get("code").asText()
				+ ".png\" width=\"64\" style=\"float:left;margin-right:8px\"><h3>" + esc(a.get("fname").asText() + " " + a.get("lname").asText())
				+ "</h3><p>" + esc(a.get("title").asText()) + " (code " + a.get("code").asText() + ")</p><p><a href=\"tel:"
				+ a.get("cphone").asText() + "\">" + a.get("cphone").asText() + "</a> &middot; <a href=\"mailto:" + a.get("email").asText()
				+ "\">" + a.get("email").asText() + "</a></p><p><a href=\"" + a.get("website").asText() + "\">" + a.get("website").asText()
				+ "</a></p></div>";
	}

	private String contactCard(ObjectNode c) {
		String name = c.get("fname").asText() + " " + c.get("lname").asText();
		StringBuilder s = new StringBuilder("<div style=\"border:1px solid #888;padding:8px;margin:8px\"><h3>" + esc(name) + "</h3><p>"
				+ esc(c.get("email").asText()) + " &middot; " + esc(c.get("cphone").asText()) + "</p><p>" + esc(c.get("notes").asText()) + "</p>");
		for (String list : new String[] { "carts", "favorites", "possibilities" }) {
			s.append("<p><a href=\"search://search-display/").append(list).append("?id=").append(c.get("id").asText()).append("&title=")
					.append(esc(name + " " + list).replace(" ", "%20")).append("\">").append(list).append(" (")
					.append(c.path(list).size()).append(")</a></p>");
		}
		return s.append("</div>").toString();
	}

	private JsonNode retsSavedSearch(ObjectNode who, String key) {
		for (JsonNode s : who == null ? om.createArrayNode() : who.path("rets_saved_searches")) {
			if (s.get("user_key").asText().equals(key)) return s;
		}
		return null;
	}

	private ObjectNode contactById(String id) {
		for (ObjectNode c : contacts) {
			if (c.get("id").asText().equals(id)) return c;
		}
		return null;
	}

	private JsonNode contactModify(JsonNode req) {
		ObjectNode who = account(req.path("userData"));
		if (who == null || !who.has("code")) return fail("FAIL", "Only a logged-in agent has contacts.");
		JsonNode ad = req.path("actionData");
		String action = ad.path("action").asText();
		JsonNode data = ad.path("data");
		ObjectNode contact = contactById(data.path("contact_id").asText());
		if (contact != null && !contact.get("owner").asText().equals(who.get("code").asText())) contact = null;
		if ("GET".equals(action)) {
			ObjectNode resp = om.createObjectNode();
			resp.put("contact_id", contact == null ? null : contact.get("id").asText());
			resp.put("listing_id", data.path("listing_id").isMissingNode() ? null : data.path("listing_id").asText());
			ArrayNode fields = resp.putArray("fields");
			for (JsonNode f : contactFields) {
				ObjectNode copy = fields.addObject();
				copy.putAll((ObjectNode) f);
				copy.put("value", contact == null ? "" : contact.path(f.get("key").asText()).asText());
			}
			return resp;
		}
		if ("ADD_LISTING_TO_CART".equals(action)) {
			String mls = data.path("listing_id").asText();
			if (contact == null || listing(mls) == null) return fail("FAIL", "No such contact or listing.");
			ArrayNode carts = (ArrayNode) contact.get("carts");
			for (JsonNode id : carts) {
				if (id.asText().equals(mls)) return ok(mls + " is already in the cart of " + contact.get("fname").asText() + ".");
			}
			carts.add(mls);
			return ok(mls + " added to the cart of " + contact.get("fname").asText() + ".");
		}
		if ("ADD".equals(action)) {
			contact = om.createObjectNode();
			contact.put("id", "C" + (contacts.size() + 1));
			contact.put("owner", who.get("code").asText());
			for (JsonNode f : contactFields) contact.put(f.get("key").asText(), "");
			contact.putArray("carts");
			contact.putArray("favorites");
			contact.putArray("possibilities");
			contacts.add(contact);
		} else if (!"EDIT".equals(action) || contact == null) {
			return fail("FAIL", "Cannot " + action + " contact " + data.path("contact_id").asText() + ".");
		}
		for (JsonNode f : data.path("fields")) {
			if (f.has("key")) contact.put(f.get("key").asText(), f.path("value").asText());
		}
		return ok(("ADD".equals(action) ? "Added " : "Saved ") + contact.get("fname").asText() + " " + contact.get("lname").asText() + ".");
	}

	// ---------------------------------------------------------------- chat

	/** The consumer's thread with the agent the app is branded to, or the agent's latest thread. */
	private String thread(ObjectNode who, JsonNode metaData) {
		if (who.has("code")) {
			String latest = null;
			for (Map.Entry<String, List<ObjectNode>> t : chats.entrySet()) {
				if (t.getKey().endsWith("|" + who.get("code").asText())) latest = t.getKey();
			}
			return latest;
		}
		String agent = text(metaData.path("brandedTo"), who.path("agent").asText());
		return agent.length() == 0 || agent(agent) == null ? null : who.get("id").asText() + "|" + agent(agent).get("code").asText();
	}

	private String chatPage(JsonNode req, String base) {
		ObjectNode who = account(req.path("userData"));
		String shared = req.path("actionInfo").path("mlsShareIdNonEncoded").asText();
		StringBuilder html = new StringBuilder("<html><head><meta name=\"viewport\" content=\"width=device-width\"></head><body>");
		String thread = who == null ? null : thread(who, req.path("metaData"));
		if (thread == null) {
			return html.append("<script>state.setChatBar('false');state.setNavTitle('Chat');state.setNavButton('close');</script><p>")
					.append(who == null ? "Log in to chat with your agent." : "Pick an agent first: chat goes to the agent the app is branded to.")
					.append("</p></body></html>").toString();
		}
		boolean isAgent = who.has("code");
		List<ObjectNode> messages = chats.computeIfAbsent(thread, k -> new ArrayList<>());
		ObjectNode listing = listing(shared);
		if (listing != null && (messages.isEmpty() || !listing.get("mls").equals(messages.get(messages.size() - 1).get("mls")))) {
			ObjectNode m = om.createObjectNode();
			m.put("from", isAgent ? "agent" : "user");
			m.put("text", "Shared " + listing.get("address").asText());
			m.put("mls", listing.get("mls").asText());
			m.put("time", dateText(System.currentTimeMillis()));
			messages.add(m);
		}
		chatRead.put(thread + "|" + (isAgent ? "agent" : "user"), messages.size());
		String[] ends = thread.split("\\|");
		ObjectNode agent = agent(ends[1]);
		String other = isAgent ? userName(ends[0]) : agent.get("fname").asText() + " " + agent.get("lname").asText();
		html.append("<script>state.setChatBar('true');state.setNavTitle('").append(esc(other).replace("'", "\\'"))
				.append("');state.setSubNavTitle('").append(listing != null ? esc(listing.get("address").asText()) : messages.size() + " messages")
				.append("');state.setNavButton('back');</script><div id=\"msgs\">");
		for (ObjectNode m : messages) html.append(messageHtml(m, isAgent));
		html.append("</div><h4>Favourites</h4><div id=\"favs\">").append(favoritesHtml(ends[0], base)).append("</div><script>")
				.append("function post(u,b,f){var x=new XMLHttpRequest();x.open('POST',u,true);x.onload=function(){f&&f(x.responseText)};x.send(b);}")
				.append("function addNewMessage(t){t=decodeURIComponent(t);var d=document.createElement('p');d.style.textAlign='right';")
				.append("d.textContent=t;document.getElementById('msgs').appendChild(d);post('/ws/chat/send',JSON.stringify({thread:'")
				.append(thread).append("',from:'").append(isAgent ? "agent" : "user").append("',text:t}));}")
				.append("function refreshFavorites(){var x=new XMLHttpRequest();x.open('POST','/ws/chat/favorites/").append(ends[0])
				.append("',true);x.onload=function(){document.getElementById('favs').innerHTML=x.responseText};x.send('');}")
				.append("</script></body></html>");
		return html.toString();
	}

	private String messageHtml(ObjectNode m, boolean isAgent) {
		boolean mine = m.get("from").asText().equals(isAgent ? "agent" : "user");
		String text = esc(m.get("text").asText());
		if (m.has("mls")) {
			ObjectNode l = listing(m.get("mls").asText());
			text = "<a href=\"chat://listing-display/" + l.get("mls").asText() + "/" + l.get("propType").asText() + "\">" + text + "</a>";
		}
		return "<p style=\"text-align:" + (mine ? "right" : "left") + "\">" + text + " <small>" + m.get("time").asText() + "</small></p>";
	}

	private String favoritesHtml(String userId, String base) {
		StringBuilder s = new StringBuilder();
		for (String mls : favorites.getOrDefault(userId, new LinkedHashSet<>())) {
			ObjectNode l = listing(mls);
			s.append("<p><img src=\"").append(photo(base, mls, 1)).append("\" width=\"48\"> <a href=\"chat://listing-display/").append(mls)
					.append("/").append(l.get("propType").asText()).append("\">").append(esc(l.get("address").asText())).append("</a></p>");
		}
		return s.length() == 0 ? "<p>No favourites yet.</p>" : s.toString();
	}

	private String userName(String id) {
		for (ObjectNode u : users) {
			if (u.get("id").asText().equals(id)) return text(u.path("full_name"), text(u.path("email"), id));
		}
		return id;
	}

	private JsonNode chatSend(JsonNode req) {
		List<ObjectNode> messages = chats.get(req.path("thread").asText());
		if (messages == null || req.path("text").asText().trim().length() == 0) return fail("FAIL", "No such chat or empty message.");
		ObjectNode m = om.createObjectNode();
		m.put("from", req.path("from").asText());
		m.put("text", req.path("text").asText());
		m.put("time", dateText(System.currentTimeMillis()));
		messages.add(m);
		chatRead.put(req.path("thread").asText() + "|" + req.path("from").asText(), messages.size());
		return ok("Message " + messages.size() + " kept.");
	}

	/** How many messages from the other side came after the caller last opened each of its chats. */
	private JsonNode chatUnread(JsonNode req) {
		ObjectNode who = account(req.path("userData"));
		if (who == null) return fail("FAIL", "Log in first.");
		boolean isAgent = who.has("code");
		String me = isAgent ? who.get("code").asText() : who.get("id").asText();
		int unread = 0;
		ObjectNode last = null;
		String lastFrom = null;
		for (Map.Entry<String, List<ObjectNode>> t : chats.entrySet()) {
			String[] ends = t.getKey().split("\\|");
			if (!me.equals(isAgent ? ends[1] : ends[0])) continue;
			List<ObjectNode> messages = t.getValue();
			for (int i = chatRead.getOrDefault(t.getKey() + "|" + (isAgent ? "agent" : "user"), 0); i < messages.size(); i++) {
				if (!messages.get(i).get("from").asText().equals(isAgent ? "agent" : "user")) {
					unread++;
					last = messages.get(i);
					ObjectNode agent = agent(ends[1]);
					lastFrom = isAgent ? userName(ends[0]) : agent.get("fname").asText() + " " + agent.get("lname").asText();
				}
			}
		}
		// NotificationService reads {"unread_count": n, "agent_name"?, "message"?}: the sender and text of the newest one.
		ObjectNode resp = om.createObjectNode();
		resp.put("unread_count", unread);
		if (last != null) fill(resp, "agent_name", lastFrom, "message", last.get("text").asText());
		return resp;
	}

	// ---------------------------------------------------------------- edit listing and web pages

	private String editListingForm(String mls, JsonNode req, String base) {
		ObjectNode l = listing(mls);
		ObjectNode who = account(req.path("userData"));
		if (l == null || who == null || !l.get("agent").asText().equals(who.path("code").asText())) {
			return "<html><body><p>Only the listing agent may edit " + esc(mls) + ".</p></body></html>";
		}
		StringBuilder status = new StringBuilder();
		for (String s : new String[] { "Active", "Pending", "Sold" }) {
			status.append("<option").append(s.equals(l.get("status").asText()) ? " selected" : "").append(">").append(s).append("</option>");
		}
		return "<html><head><meta name=\"viewport\" content=\"width=device-width\"></head><body><h3>Edit " + esc(l.get("address").asText())
				+ "</h3><form method=\"post\" action=\"" + base + "/ws/edit-listing/" + mls + "/saved\">"
				+ "<input type=\"hidden\" name=\"agent\" value=\"" + who.get("code").asText() + "\">"
				+ "<p>Price <input name=\"price\" type=\"number\" value=\"" + l.get("price").asInt() + "\"></p>"
				+ "<p>Status <select name=\"status\">" + status + "</select></p>"
				+ "<p>Remarks<br><textarea name=\"remarks\" rows=\"4\" cols=\"30\">" + esc(l.get("remarks").asText()) + "</textarea></p>"
				+ "<p><input type=\"submit\" value=\"Save\"></p></form></body></html>";
	}

	private String editListingSaved(String mls, Map<String, String> form) {
		ObjectNode l = listing(mls);
		if (l == null || !l.get("agent").asText().equals(form.get("agent"))) {
			return "<html><body><p>Only the listing agent may edit " + esc(mls) + ".</p></body></html>";
		}
		if (form.containsKey("price")) {
			int price = (int) number(form.get("price"));
			if (price > 0 && price < l.get("price").asInt()) l.put("priceReduced", 1);
			if (price > 0) l.put("price", price);
		}
		if (form.containsKey("status")) l.put("status", form.get("status"));
		if (form.containsKey("remarks")) l.put("remarks", form.get("remarks"));
		l.put("modified", dateText(System.currentTimeMillis()));
		return "<html><body><p>Saved " + esc(l.get("address").asText()) + ": $" + l.get("price").asInt() + ", " + esc(l.get("status").asText())
				+ ".</p></body></html>";
	}

	private void web(HttpExchange ex, String base, List<String> seg, String body) throws IOException {
		String page = seg.size() > 1 ? seg.get(1) : "";
		String arg = seg.size() > 2 ? seg.get(2) : "";
		Map<String, String> form = form(body);
		String html;
		if ("listing".equals(page) && listing(arg) != null) {
			ObjectNode l = listing(arg);
			html = "<h2>" + esc(l.get("address").asText()) + "</h2><img src=\"" + photo(base, arg, 1) + "\" width=\"240\">"
					+ wireListing(l, true, null, base).get("jsonHTML").get("info").asText();
		} else if ("schedule".equals(page) && listing(arg) != null) {
			if (form.containsKey("when")) {
				showings.put(arg + " " + form.get("when"), form.get("email"));
				html = "<p>Showing of " + esc(listing(arg).get("address").asText()) + " requested for " + esc(form.get("when"))
						+ ". The agent will confirm by e-mail to " + esc(form.get("email")) + ".</p>";
			} else {
				html = "<h3>Schedule a showing of " + esc(listing(arg).get("address").asText()) + "</h3><form method=\"post\">"
						+ "<p>When <input name=\"when\" type=\"datetime-local\"></p><p>E-mail <input name=\"email\" type=\"email\"></p>"
						+ "<p><input type=\"submit\" value=\"Request\"></p></form>";
			}
		} else if ("forgot-password".equals(page)) {
			if (form.containsKey("email")) {
				html = user(form.get("email")) != null ? "<p>A reset link went to " + esc(form.get("email")) + ".</p>"
						: "<p>No account uses " + esc(form.get("email")) + ".</p>";
			} else {
				html = "<form method=\"post\"><p>E-mail <input name=\"email\" type=\"email\"></p><p><input type=\"submit\" value=\"Reset\"></p></form>";
			}
		} else if ("brand".equals(page) && agent(arg) != null) {
			html = agentCard(agent(arg), base);
		} else if ("help".equals(page) || "search-help".equals(page)) {
			html = new String(staticFile("about.html", base, client(clients.get("clients").get(0).get("linkId").asText())), StandardCharsets.UTF_8)
					+ ("search-help".equals(page) ? "<p>Search by address, city, zip or MLS number; draw on the map to search a shape.</p>" : "");
		} else {
			send(ex, 404, "text/plain", "No such page");
			return;
		}
		sendHtml(ex, "<html><head><meta name=\"viewport\" content=\"width=device-width\"></head><body>" + html + "</body></html>");
	}

	// ---------------------------------------------------------------- super-app login

	private JsonNode superAppLogin(JsonNode req, String base) {
		String name = req.path("userData").path("username").asText();
		String password = req.path("userData").path("password").asText();
		ObjectNode resp = om.createObjectNode();
		for (JsonNode u : clients.get("users")) {
			if (u.get("username").asText().equals(name) && u.get("password").asText().equals(password)) {
				ArrayNode out = resp.putArray("client");
				for (JsonNode linkId : u.get("clients")) {
					JsonNode c = client(linkId.asText());
					ObjectNode o = out.addObject();
					o.put("name", c.get("name").asText());
					o.put("linkId", c.get("linkId").asText());
					o.put("description", c.get("description").asText());
					o.put("staticHost", base);
					o.put("serviceLevel", c.get("serviceLevel").asText());
					String icon = base + "/img/client/" + c.get("linkId").asText() + ".png";
					fill(o.putObject("media"), "springboard_icon", icon, "company_logo", icon, "iphone_appstore_2x", icon);
				}
				return resp;
			}
		}
		resp.put("error", "Wrong user name or password.");
		return resp;
	}

	// ---------------------------------------------------------------- placeholder images

	/** One solid colour per image: listings by status (green active, amber pending, red sold), a shade per photo. */
	private void image(HttpExchange ex, List<String> seg) throws IOException {
		String kind = seg.get(1);
		Color color;
		if ("listing".equals(kind) && listing(seg.get(2)) != null) {
			String status = listing(seg.get(2)).get("status").asText();
			color = "Sold".equals(status) ? new Color(0xC62828) : "Pending".equals(status) ? new Color(0xF9A825) : new Color(0x2E7D32);
			int n = seg.size() > 3 ? (int) number(seg.get(3).replace(".png", "")) : 1;
			for (int i = 1; i < n; i++) color = color.brighter();
		} else if ("agent".equals(kind)) {
			color = new Color(0x1565C0);
		} else if ("board".equals(kind)) {
			color = new Color(0x00838F);
		} else if ("client".equals(kind)) {
			color = new Color(0x6A1B9A);
		} else {
			send(ex, 404, "text/plain", "No such image");
			return;
		}
		BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, color.getRGB());
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		send(ex, 200, "image/png", png.toByteArray());
	}

	// ---------------------------------------------------------------- plumbing

	/** The app posts JSON through StringEntity(String): text/plain in ISO-8859-1 unless a charset is named. */
	private static String readBody(HttpExchange ex) throws IOException {
		try (InputStream in = ex.getRequestBody()) {
			byte[] bytes = in.readAllBytes();
			String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase(Locale.US);
			Charset cs = type.contains("charset=") ? Charset.forName(type.substring(type.indexOf("charset=") + 8).split(";")[0].trim())
					: type.startsWith("text/plain") ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8;
			return new String(bytes, cs);
		}
	}

	private JsonNode tree(String body) throws IOException {
		return body.trim().startsWith("{") ? om.readTree(body) : om.createObjectNode();
	}

	private static Map<String, String> form(String body) throws IOException {
		Map<String, String> form = new HashMap<>();
		if (body.trim().startsWith("{")) return form;
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return form;
	}

	private String json(JsonNode node) throws IOException {
		return om.writeValueAsString(node);
	}

	private void sendJson(HttpExchange ex, JsonNode node) throws IOException {
		send(ex, 200, "application/json; charset=UTF-8", json(node));
	}

	private void sendHtml(HttpExchange ex, String html) throws IOException {
		send(ex, 200, "text/html; charset=UTF-8", html);
	}

	private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
		send(ex, code, type, text.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String text(JsonNode n, String otherwise) {
		return n.isMissingNode() || n.isNull() || n.asText().length() == 0 ? otherwise : n.asText();
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String dateText(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
	}

	private static Date parseDate(String text) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text);
		} catch (java.text.ParseException e) {
			return new Date(0);
		}
	}
}
