/*
 * Checks ServerRequest apart from the screens: the URL it builds, how a reply is split into lines
 * for a callback, the alerts for a refused login and an unreachable server, and how a list takes
 * replies. ServerRequest's login and password are static fields, set here directly.
 */
package ws.boardgames.Chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

import ws.boardgames.server.ServerRequest;

/** The request URL, the reading of replies and their routing to the screen that asked. */
public class ProtocolTest extends Harness {
	@Test
	public void urlLeavesOutEmptyFieldsAndEscapes() {
		// The expected URL shows spaces as '+', ':' and '?' percent-escaped, the '#' left out of
		// the text, and every field ended by '&'.
		ServerRequest.login = "me";
		ServerRequest.password = "pw";
		assertEquals("http://play.example/server/main_085.php?lgn=me&psw=pw&act=snd_msg&msg=hi%3A+there%3F+1&msg_to=bob&",
				ServerRequest.sendMessage(null, "bob", "hi: there? #1").request.toString());
	}

	@Test
	public void replyLinesFlagsAndErrorsAreRead() throws Exception {
		register("parser");
		register("parsed");
		server("act=cr_tbl&id_rms=3&sd=2&lgn=parsed&psw=pw");
		server("act=snd_msg&msg_to=parser&msg=hi&lgn=parsed&psw=pw");
		ServerRequest.login = "parser";
		ServerRequest.password = "pw";
		final Vector<?>[] lines = new Vector<?>[1];
		// The table's id is unknown, so the first line is compared with itself, followed by the
		// empty white seat and parsed as black. The message sent to parser makes this reply raise
		// New Messages.
		ServerRequest.listTables((action, response) -> lines[0] = response, "3").run();
		waitUntil(() -> lines[0] != null);
		assertEquals(Arrays.asList(lines[0].elementAt(0), "", "parsed"), lines[0]);
		await(Alert.class, "New Messages");
		dismiss();

		lines[0] = null;
		ServerRequest.password = "wrong";
		// With a wrong password, Couldn't login appears and the callback is never called.
		ServerRequest.listRooms((action, response) -> lines[0] = response).run();
		await(Alert.class, "Couldn't login");
		assertNull(lines[0]);
	}

	@Test
	public void unreachableServerGivesAnErrorAndTheScreensGoOn() throws Exception {
		register("offline");
		logIn("offline", "pw");
		String port = System.getProperty("http.proxyPort");
		// The proxy port points at a port that was just closed, so the connection fails. The
		// finally block restores it for later tests.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		try {
			press("Rooms");
			await(Alert.class, "Error");
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		dismiss();
		// Once the Error alert is dismissed, the Rooms list still comes up.
		await(RoomsList.class, "Rooms");
	}

	@Test
	public void listTakesOnlyItsOwnRepliesAndRefillsWithFewerRows() {
		RoomsList rooms = new RoomsList();
		Vector<String> reply = new Vector<String>(Arrays.asList("1", "Room"));
		// A reply for another action leaves the list empty. Refilling with fewer rows while row 1
		// is selected leaves exactly one row.
		rooms.onResponse(ServerRequest.LIST_TABLES, reply);
		assertEquals(0, rooms.size());
		rooms.onResponse(ServerRequest.LIST_ROOMS, new Vector<String>(Arrays.asList("1", "Room", "2", "Hall")));
		rooms.setSelectedIndex(1, true);
		rooms.onResponse(ServerRequest.LIST_ROOMS, reply);
		assertEquals(1, rooms.size());
		assertEquals("Room", rooms.getString(0));
	}
}
