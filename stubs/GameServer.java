/*
 * Stand-in for the NetMobileChess game server: a plain HTTP server on this machine that keeps its
 * users, rooms, tables, moves and messages in memory. It is not the real server, only enough of it
 * for the client to run. The client reaches it through the JVM's proxy setting
 * (-Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT).
 *
 * Start: java stubs/GameServer.java PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GameServer implements HttpHandler {
	static class Table {
		String id, room, white = "", black = "";
		List<String> moves = new ArrayList<String>();
		boolean over;
	}

	static class Message {
		String id, sender, recipient, text, date;
	}

	private final Map<String, String> passwords = new HashMap<String, String>();
	private final Set<String> unannounced = new HashSet<String>();
	private final Map<String, String> rooms = new LinkedHashMap<String, String>();
	private final Map<String, Table> tables = new LinkedHashMap<String, Table>();
	private final Map<String, Message> messages = new LinkedHashMap<String, Message>();
	private int lastId = 0;

	GameServer() {
		rooms.put("1", "Beginners");
		rooms.put("2", "Club");
		rooms.put("3", "Masters");
	}

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new GameServer());
		server.start();
		System.out.println("Stand-in game server listening on port " + port);
	}

	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null)
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		String reply;
		synchronized (this) {
			reply = answer(params);
		}
		byte[] body = reply.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/plain");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** One flag character, then lines each ended by '#'; "e" and a digit is an error. */
	String answer(Map<String, String> p) {
		String login = p.get("lgn"), action = p.get("act");
		List<String> lines = new ArrayList<String>();
		if ("reg".equals(action)) {
			if (missing(p, "lgn", "psw", "eml", "fnm", "lnm"))
				return "e4";
			if (passwords.containsKey(login))
				return "e5";
			passwords.put(login, p.get("psw"));
			return reply(login, lines);
		}
		if (login == null || !passwords.containsKey(login) || !passwords.get(login).equals(p.get("psw")))
			return "e2";
		Table table = tables.get(p.get("id_dsks"));
		if ("lst_rms".equals(action)) {
			for (Map.Entry<String, String> room : rooms.entrySet()) {
				lines.add(room.getKey());
				lines.add(room.getValue());
			}
		} else if ("lst_tbls".equals(action)) {
			for (Table t : tables.values())
				if (t.room.equals(p.get("id_rms")) && (t.white.isEmpty() || t.black.isEmpty()))
					addTriple(lines, t);
		} else if ("cr_tbl".equals(action)) {
			if (missing(p, "id_rms", "sd") || !rooms.containsKey(p.get("id_rms")))
				return "e4";
			table = new Table();
			table.id = nextId();
			table.room = p.get("id_rms");
			if ("1".equals(p.get("sd")))
				table.white = login;
			else
				table.black = login;
			tables.put(table.id, table);
			addTriple(lines, table);
		} else if ("jn_tbl".equals(action)) {
			if (table == null || !table.white.isEmpty() && !table.black.isEmpty())
				return "e4";
			if (table.white.isEmpty())
				table.white = login;
			else
				table.black = login;
			addTriple(lines, table);
		} else if ("gt_mvs".equals(action) || "gt_lst_mv".equals(action)) {
			if (table == null)
				return "e4";
			if ("gt_mvs".equals(action))
				lines.addAll(table.moves);
			else if (!table.moves.isEmpty())
				lines.add(table.moves.get(table.moves.size() - 1));
		} else if ("mk_mv".equals(action)) {
			if (table == null || missing(p, "mv"))
				return "e4";
			boolean whiteTurn = table.moves.size() % 2 == 0;
			if (table.over || !login.equals(whiteTurn ? table.white : table.black))
				return "e3";
			table.moves.add(p.get("mv"));
		} else if ("gm_ovr".equals(action)) {
			if (table == null)
				return "e4";
			table.over = true;
		} else if ("lst_my_gms_w_nums".equals(action)) {
			for (Table t : tables.values())
				if (!t.over && (login.equals(t.white) || login.equals(t.black))) {
					addTriple(lines, t);
					lines.add(String.valueOf(t.moves.size()));
				}
		} else if ("lst_msgs".equals(action)) {
			for (Message m : messages.values())
				if (m.recipient.equals(login)) {
					lines.add(m.id);
					lines.add(m.sender);
					lines.add(m.text);
				}
		} else if ("gt_msg".equals(action) || "del_msg".equals(action)) {
			Message m = messages.get(p.get("id_msgs"));
			if (m == null || !m.recipient.equals(login))
				return "e4";
			if ("del_msg".equals(action)) {
				messages.remove(m.id);
			} else {
				lines.add(m.sender);
				lines.add(m.date);
				lines.add(m.text);
			}
		} else if ("snd_msg".equals(action)) {
			if (missing(p, "msg_to", "msg"))
				return "e4";
			Message m = new Message();
			m.id = nextId();
			m.sender = login;
			m.recipient = p.get("msg_to");
			m.text = p.get("msg");
			m.date = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
			messages.put(m.id, m);
			unannounced.add(m.recipient);
		} else {
			return "e4";
		}
		return reply(login, lines);
	}

	/** The flag is 'm' on the first reply to a user after a message reached them. */
	private String reply(String login, List<String> lines) {
		StringBuilder sb = new StringBuilder(unannounced.remove(login) ? "m" : "o");
		for (String line : lines)
			sb.append(line).append('#');
		return sb.toString();
	}

	private static boolean missing(Map<String, String> p, String... names) {
		for (String name : names)
			if (p.get(name) == null || p.get(name).isEmpty())
				return true;
		return false;
	}

	private static void addTriple(List<String> lines, Table t) {
		lines.add(t.id);
		lines.add(t.white);
		lines.add(t.black);
	}

	private String nextId() {
		return String.valueOf(++lastId);
	}
}
