/*
 * Stand-in for the Veldato server: a small in-memory server of the XML REST API that the
 * connector's REST clients call, on the JDK's HTTP server. Every answer is computed from the state
 * loaded from a seed file and changed by the requests.
 */
package com.veldato.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Records are ordered maps of element name to text, kept per kind (the element name of one
 * record). Children of a project carry its "project-id"; comments and attachments carry
 * "parent-id" and "parent-type"; ids come from one counter for all kinds.
 */
public class VeldatoServer {

	private static final List<String> PROJECT_FIELDS = Arrays.asList("id", "title", "account-id",
			"enable-time-tracking", "ticket-field1-active", "ticket-field1-disposition", "ticket-field1-title",
			"ticket-field2-active", "ticket-field2-disposition", "ticket-field2-title", "ticket-field3-active",
			"ticket-field3-disposition", "ticket-field3-title");
	private static final List<String> TICKET_FIELDS = Arrays.asList("id", "project-id", "number", "summary",
			"description", "priority", "status", "resolution", "assignee-id", "reporter-id", "milestone-id",
			"component-id", "severity-id", "version-id", "due-on", "created-at", "updated-at",
			"hours-estimate-initial", "hours-estimate-current", "field1-value-id", "field2-value-id", "field3-value-id");
	/** URL segment of each list resource of a project, and the element name of its records. */
	private static final Map<String, String> PROJECT_LISTS = Map.of("milestones", "milestone", "components",
			"component", "severities", "severity", "versions", "version", "custom_field_values", "custom-field-value",
			"ticket_reports", "ticket-report");
	private static final Map<String, String> PLURALS = Map.of("milestone", "milestones", "component", "components",
			"severity", "severities", "version", "versions", "custom-field-value", "custom-field-values",
			"ticket-report", "ticket-reports", "person", "people", "comment", "comments", "attachment", "attachments",
			"time-entry", "time-entries");

	private final Map<String, List<Map<String, String>>> records = new HashMap<String, List<Map<String, String>>>();
	private final Map<String, byte[]> contents = new HashMap<String, byte[]>();
	private int lastId = 0;
	private HttpServer server;

	public VeldatoServer(InputStream seed) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		Document document = factory.newDocumentBuilder().parse(seed);
		for (Element child : children(document.getDocumentElement())) {
			for (Element record : children(child)) {
				Map<String, String> added = add(record, Map.of());
				if (record.getTagName().equals("project")) {
					seedProject(record, added.get("id"));
				}
			}
		}
	}

	private void seedProject(Element project, String projectId) {
		for (Element list : children(project)) {
			for (Element record : children(list)) {
				Map<String, String> added = add(record, Map.of("project-id", projectId));
				if (record.getTagName().equals("ticket")) {
					for (Element ticketList : children(record)) {
						for (Element child : children(ticketList)) {
							add(child, Map.of("parent-id", added.get("id"), "parent-type", "Ticket"));
						}
					}
				}
			}
		}
	}

	/** Adds a seeded record: its leaf children, then the given fields. */
	private Map<String, String> add(Element element, Map<String, String> fields) {
		Map<String, String> record = new LinkedHashMap<String, String>();
		for (Element child : children(element)) {
			if (children(child).isEmpty()) {
				record.put(child.getTagName(), child.getTextContent());
			}
		}
		record.putAll(fields);
		if (record.containsKey("id")) {
			lastId = Math.max(lastId, Integer.parseInt(record.get("id")));
		} else {
			record.put("id", "0");
		}
		if (record.containsKey("content")) {
			byte[] bytes = record.remove("content").getBytes(StandardCharsets.UTF_8);
			contents.put(record.get("id"), bytes);
			record.put("size", size(bytes.length));
		}
		all(element.getTagName()).add(record);
		return record;
	}

	private static List<Element> children(Node node) {
		List<Element> elements = new ArrayList<Element>();
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element) {
				elements.add((Element) child);
			}
		}
		return elements;
	}

	private List<Map<String, String>> all(String kind) {
		return records.computeIfAbsent(kind, k -> new ArrayList<Map<String, String>>());
	}

	private List<Map<String, String>> where(String kind, String field, String value) {
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		for (Map<String, String> record : all(kind)) {
			if (value.equals(record.get(field))) {
				found.add(record);
			}
		}
		return found;
	}

	private Map<String, String> find(String kind, String id) {
		List<Map<String, String>> found = where(kind, "id", id);
		return found.isEmpty() ? null : found.get(0);
	}

	/** Binds 127.0.0.1 at the port (0 picks a free one) and gives back the bound port. */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				send(exchange, 500, e.toString(), null);
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws Exception {
		Map<String, String> person = authenticate(exchange.getRequestHeaders().getFirst("Authorization"));
		if (person == null) {
			exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Veldato\"");
			send(exchange, 401, "<errors>\n  <error>login-is required</error>\n</errors>\n", null);
			return;
		}
		if (!exchange.getRequestURI().getPath().startsWith("/api/v1/")) {
			send(exchange, 404, "<errors>\n  <error>resource-not found</error>\n</errors>\n", null);
			return;
		}
		String path = exchange.getRequestURI().getPath().replaceFirst("^/api/v1", "").replaceFirst("\\.xml$", "");
		List<String> ids = new ArrayList<String>();
		StringBuilder shape = new StringBuilder(exchange.getRequestMethod());
		for (String segment : path.substring(1).split("/")) {
			boolean id = segment.matches("\\d+");
			if (id) {
				ids.add(segment);
			}
			shape.append(shape.indexOf(" ") < 0 ? " " : "/").append(id ? "#" : segment);
		}
		String route = shape.toString();
		byte[] body = exchange.getRequestBody().readAllBytes();
		Map<String, String> form = route.endsWith("/attachments/upload") ? null
				: form(new String(body, StandardCharsets.UTF_8));
		String location = exchange.getRequestURI().toString();

		if (route.equals("GET people/current")) {
			send(exchange, 200, xml("person", person), null);
		} else if (route.equals("GET people/#")) {
			reply(exchange, "person", find("person", ids.get(0)));
		} else if (route.equals("GET projects")) {
			send(exchange, 200, list("project", all("project")), null);
		} else if (!route.matches("(GET|POST|PUT) projects/#.*") || find("project", ids.get(0)) == null) {
			send(exchange, 404, "<errors>\n  <error>resource-not found</error>\n</errors>\n", null);
		} else {
			handleProject(exchange, route.substring(route.indexOf(' ') + 1), exchange.getRequestMethod(), ids,
					person, form, body, location);
		}
	}

	private void handleProject(HttpExchange exchange, String route, String method, List<String> ids,
			Map<String, String> person, Map<String, String> form, byte[] body, String location) throws Exception {
		String projectId = ids.get(0);
		Map<String, String> ticket = ids.size() > 1 ? ticketOf(projectId, ids.get(1)) : null;
		String[] segments = route.split("/");

		if (route.equals("projects/#")) {
			send(exchange, 200, xml("project", fixed(find("project", projectId), PROJECT_FIELDS)), null);
		} else if (route.equals("projects/#/people")) {
			List<Map<String, String>> people = new ArrayList<Map<String, String>>();
			for (Map<String, String> member : where("member", "project-id", projectId)) {
				people.add(find("person", member.get("person-id")));
			}
			send(exchange, 200, list("person", people), null);
		} else if (segments.length == 3 && PROJECT_LISTS.containsKey(segments[2]) && method.equals("GET")) {
			String kind = PROJECT_LISTS.get(segments[2]);
			send(exchange, 200, list(kind, where(kind, "project-id", projectId)), null);
		} else if (route.equals("projects/#/custom_field_values/#") && method.equals("PUT")) {
			Map<String, String> value = find("custom-field-value", ids.get(1));
			if (value == null || !projectId.equals(value.get("project-id"))) {
				send(exchange, 404, "", null);
				return;
			}
			value.put("value", form.get("custom_field_value[value]"));
			value.put("updated-at", now());
			send(exchange, 200, xml("custom-field-value", value), null);
		} else if (route.equals("projects/#/ticket_reports/#/generate")) {
			Map<String, String> report = find("ticket-report", ids.get(1));
			if (report == null) {
				send(exchange, 404, "", null);
				return;
			}
			StringBuilder tickets = new StringBuilder();
			for (Map<String, String> candidate : where("ticket", "project-id", projectId)) {
				if (meets(candidate, report.get("conditions-string"))) {
					tickets.append(xml("ticket", fixed(candidate, TICKET_FIELDS)));
				}
			}
			send(exchange, 200, "<ticket-report>\n<id>" + report.get("id") + "</id>\n<title>"
					+ escape(report.get("title")) + "</title>\n<groups>\n<group>\n<tickets>\n" + tickets
					+ "</tickets>\n</group>\n</groups>\n</ticket-report>\n", null);
		} else if (route.equals("projects/#/tickets") && method.equals("POST")) {
			Map<String, String> created = new LinkedHashMap<String, String>();
			created.put("id", String.valueOf(++lastId));
			created.put("project-id", projectId);
			int number = 0;
			for (Map<String, String> other : where("ticket", "project-id", projectId)) {
				number = Math.max(number, Integer.parseInt(other.get("number")));
			}
			created.put("number", String.valueOf(number + 1));
			created.put("reporter-id", person.get("id"));
			created.put("created-at", now());
			applyTicketForm(created, form, projectId);
			if (created.get("status") == null || created.get("status").isEmpty()) {
				created.put("status", "new");
			}
			all("ticket").add(created);
			send(exchange, 201, xml("ticket", fixed(created, TICKET_FIELDS)), location + "/" + created.get("id"));
		} else if (ticket == null) {
			send(exchange, 404, "<errors>\n  <error>ticket-not found</error>\n</errors>\n", null);
		} else {
			handleTicket(exchange, route, method, ids, person, form, body, location, ticket);
		}
	}

	private void handleTicket(HttpExchange exchange, String route, String method, List<String> ids,
			Map<String, String> person, Map<String, String> form, byte[] body, String location,
			Map<String, String> ticket) throws Exception {
		String ticketId = ticket.get("id");
		String commentId = route.contains("/comments/#") ? ids.get(2) : null;
		Map<String, String> comment = commentId == null ? null : find("comment", commentId);
		if (commentId != null && (comment == null || !ticketId.equals(comment.get("parent-id")))) {
			send(exchange, 404, "", null);
			return;
		}
		String parentId = commentId == null ? ticketId : commentId;
		String parentType = commentId == null ? "Ticket" : "Comment";

		if (route.equals("projects/#/tickets/#") && method.equals("GET")) {
			String query = exchange.getRequestURI().getQuery() == null ? "" : exchange.getRequestURI().getQuery();
			StringBuilder extra = new StringBuilder();
			if (query.contains("comments=true")) {
				extra.append(list("comment", where("comment", "parent-id", ticketId)));
			}
			if (query.contains("attachments=true")) {
				extra.append(list("attachment", attachmentsOf(ticketId, "Ticket")));
			}
			String text = xml("ticket", fixed(ticket, TICKET_FIELDS));
			send(exchange, 200, text.substring(0, text.length() - "</ticket>\n".length()) + extra + "</ticket>\n", null);
		} else if (route.equals("projects/#/tickets/#") && method.equals("PUT")) {
			applyTicketForm(ticket, form, ticket.get("project-id"));
			send(exchange, 200, xml("ticket", fixed(ticket, TICKET_FIELDS)), null);
		} else if (route.equals("projects/#/tickets/#/comments") && method.equals("POST")) {
			Map<String, String> created = new LinkedHashMap<String, String>();
			created.put("id", String.valueOf(++lastId));
			created.put("author-id", value(form, "comment[author_id]", person.get("id")));
			created.put("body", value(form, "comment[body]", ""));
			created.put("created-at", now());
			created.put("parent-id", ticketId);
			created.put("parent-type", "Ticket");
			all("comment").add(created);
			touch(ticket);
			send(exchange, 201, xml("comment", created), location + "/" + created.get("id"));
		} else if (route.equals("projects/#/tickets/#/comments/#") && method.equals("GET")) {
			send(exchange, 200, xml("comment", comment), null);
		} else if (route.endsWith("/attachments/upload") && method.equals("POST")) {
			String key = "upload" + (++lastId);
			contents.put(key, body);
			send(exchange, 200, xml("upload", Map.of("key", key)), null);
		} else if (route.endsWith("/attachments") && method.equals("GET")) {
			send(exchange, 200, list("attachment", attachmentsOf(parentId, parentType)), null);
		} else if (route.endsWith("/attachments") && method.equals("POST")) {
			byte[] bytes = contents.remove(form.get("attachment[upload][key]"));
			if (bytes == null) {
				send(exchange, 422, "<errors>\n  <error>upload-is unknown</error>\n</errors>\n", null);
				return;
			}
			Map<String, String> created = new LinkedHashMap<String, String>();
			created.put("id", String.valueOf(++lastId));
			created.put("filename", value(form, "attachment[filename]", "file"));
			created.put("content-type", value(form, "attachment[content_type]", "application/octet-stream"));
			created.put("size", size(bytes.length));
			created.put("created-at", now());
			created.put("parent-id", parentId);
			created.put("parent-type", parentType);
			contents.put(created.get("id"), bytes);
			all("attachment").add(created);
			touch(ticket);
			send(exchange, 201, xml("attachment", created), location + "/" + created.get("id"));
		} else if (route.endsWith("/attachments/#/download") && method.equals("GET")) {
			Map<String, String> attachment = find("attachment", ids.get(ids.size() - 1));
			if (attachment == null || !parentId.equals(attachment.get("parent-id"))
					|| !parentType.equals(attachment.get("parent-type"))) {
				send(exchange, 404, "", null);
				return;
			}
			exchange.getResponseHeaders().add("Content-Type", attachment.get("content-type"));
			byte[] bytes = contents.get(attachment.get("id"));
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
		} else if (route.equals("projects/#/tickets/#/time_entries") && method.equals("GET")) {
			send(exchange, 200, list("time-entry", where("time-entry", "ticket-id", ticketId)), null);
		} else if (route.equals("projects/#/tickets/#/time_entries") && method.equals("POST")) {
			Map<String, String> created = new LinkedHashMap<String, String>();
			created.put("id", String.valueOf(++lastId));
			created.put("hours", String.valueOf(Float.parseFloat(form.get("time_entry[hours]"))));
			created.put("description", value(form, "time_entry[description]", ""));
			created.put("person-id", person.get("id"));
			created.put("ticket-id", ticketId);
			Date date = new SimpleDateFormat("yyyy-M-d").parse(form.get("time_entry[date]"));
			created.put("date", new SimpleDateFormat("yyyy-MM-dd").format(date));
			all("time-entry").add(created);
			send(exchange, 201, xml("time-entry", created), location + "/" + created.get("id"));
		} else {
			send(exchange, 404, "", null);
		}
	}

	/** Sets the ticket's fields from a ticket[...] form; fieldN_value makes a new custom field value. */
	private void applyTicketForm(Map<String, String> ticket, Map<String, String> form, String projectId)
			throws ParseException {
		for (Map.Entry<String, String> entry : form.entrySet()) {
			if (!entry.getKey().startsWith("ticket[")) {
				continue;
			}
			String name = entry.getKey().substring(7, entry.getKey().length() - 1);
			String value = entry.getValue() == null ? "" : entry.getValue();
			if (name.matches("field\\d_value")) {
				Map<String, String> created = new LinkedHashMap<String, String>();
				created.put("id", String.valueOf(++lastId));
				created.put("field-number", name.substring(5, 6));
				created.put("project-id", projectId);
				created.put("value", value);
				created.put("created-at", now());
				all("custom-field-value").add(created);
				ticket.put(name.replace('_', '-') + "-id", created.get("id"));
			} else if (name.equals("due_on")) {
				ticket.put("due-on", value.isEmpty() || value.equals("null") ? "" : new SimpleDateFormat("yyyy-MM-dd")
						.format(new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(value)));
			} else if (!name.equals("project_id")) {
				ticket.put(name.replace('_', '-'), value);
			}
		}
		touch(ticket);
	}

	private Map<String, String> ticketOf(String projectId, String ticketId) {
		Map<String, String> ticket = find("ticket", ticketId);
		return ticket != null && projectId.equals(ticket.get("project-id")) ? ticket : null;
	}

	private List<Map<String, String>> attachmentsOf(String parentId, String parentType) {
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		for (Map<String, String> attachment : where("attachment", "parent-id", parentId)) {
			if (parentType.equals(attachment.get("parent-type"))) {
				found.add(attachment);
			}
		}
		return found;
	}

	/** Conditions are "field=value" pairs joined by commas; all must hold. Empty takes every ticket. */
	private static boolean meets(Map<String, String> ticket, String conditions) {
		if (conditions == null || conditions.trim().isEmpty()) {
			return true;
		}
		for (String condition : conditions.split(",")) {
			String[] pair = condition.trim().split("=", 2);
			if (pair.length < 2 || !pair[1].trim().equals(ticket.get(pair[0].trim()))) {
				return false;
			}
		}
		return true;
	}

	private Map<String, String> authenticate(String header) {
		if (header == null || !header.startsWith("Basic ")) {
			return null;
		}
		String[] pair = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
		for (Map<String, String> person : all("person")) {
			if (pair.length == 2 && pair[0].equals(person.get("username")) && pair[1].equals(person.get("password"))) {
				return person;
			}
		}
		return null;
	}

	private static Map<String, String> form(String body) {
		Map<String, String> form = new LinkedHashMap<String, String>();
		for (String pair : body.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int equals = pair.indexOf('=');
			String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
			form.put(name, equals < 0 ? null : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
		}
		return form;
	}

	private static String value(Map<String, String> form, String name, String otherwise) {
		String value = form.get(name);
		return value == null || value.isEmpty() ? otherwise : value;
	}

	private static void touch(Map<String, String> ticket) {
		ticket.put("updated-at", now());
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
	}

	private static String size(long bytes) {
		if (bytes < 1024) {
			return bytes + " B";
		} else if (bytes < 1024 * 1024) {
			return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
		} else if (bytes < 1024L * 1024 * 1024) {
			return String.format(Locale.US, "%.1f MB", bytes / 1024.0 / 1024);
		}
		return String.format(Locale.US, "%.1f GB", bytes / 1024.0 / 1024 / 1024);
	}

	private static Map<String, String> fixed(Map<String, String> record, List<String> fields) {
		Map<String, String> shown = new LinkedHashMap<String, String>();
		for (String field : fields) {
			shown.put(field, record.getOrDefault(field, ""));
		}
		return shown;
	}

	/** One record, indented, with whitespace text between its elements; passwords stay inside. */
	private static String xml(String kind, Map<String, String> record) {
		StringBuilder text = new StringBuilder("<" + kind + ">\n");
		for (Map.Entry<String, String> field : record.entrySet()) {
			if (!field.getKey().equals("password")) {
				text.append("  <").append(field.getKey()).append('>').append(escape(field.getValue()))
						.append("</").append(field.getKey()).append(">\n");
			}
		}
		return text.append("</").append(kind).append(">\n").toString();
	}

	private static String list(String kind, List<Map<String, String>> found) {
		String plural = PLURALS.getOrDefault(kind, kind + "s");
		StringBuilder text = new StringBuilder("<" + plural + ">\n");
		for (Map<String, String> record : found) {
			text.append(xml(kind, kind.equals("project") ? fixed(record, PROJECT_FIELDS) : record));
		}
		return text.append("</").append(plural).append(">\n").toString();
	}

	private static String escape(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void reply(HttpExchange exchange, String kind, Map<String, String> record) throws IOException {
		if (record == null) {
			send(exchange, 404, "", null);
		} else {
			send(exchange, 200, xml(kind, record), null);
		}
	}

	private static void send(HttpExchange exchange, int code, String text, String location) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/xml; charset=utf-8");
		if (location != null) {
			exchange.getResponseHeaders().add("Location", location);
		}
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		}
	}

	/** Usage: VeldatoServer PORT SEED.xml (port 0 picks a free one). */
	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("usage: java -jar veldato-server-stub.jar PORT SEED.xml");
			System.exit(2);
		}
		try (InputStream seed = new FileInputStream(args[1])) {
			int port = new VeldatoServer(seed).start(Integer.parseInt(args[0]));
			System.out.println("http://127.0.0.1:" + port);
		}
	}
}
