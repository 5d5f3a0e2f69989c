/*
 * Runs each job of the MIDlet through its screens as a user would, using Harness. Every test
 * starts on a new login form. It prepares users, tables, moves and messages by direct requests to
 * the local game server, then presses commands and waits for screens and replies. Results are
 * checked on the screens and, where the server keeps them, read back with direct requests. The
 * server keeps its users, tables and messages from one test to the next within a JVM.
 */
package ws.boardgames.Chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/** One test a job of the MIDlet, each run through its own screens and commands. */
public class NetMobileChessTest extends Harness {
	@Test
	public void startFillsTheSavedLogin() throws Exception {
		LoginForm form = (LoginForm) current();
		form.loginField.setString("saved");
		form.passwordField.setString("secret");
		// Leaving through About and then calling startApp again must give a different LoginForm
		// that already holds what was typed.
		press("About");
		NetMobileChess.instance.startApp();
		waitUntil(() -> current() instanceof LoginForm && current() != form);
		assertEquals("saved", ((LoginForm) current()).loginField.getString());
		assertEquals("secret", ((LoginForm) current()).passwordField.getString());
	}

	@Test
	public void aboutShowsTheAddressAndGoesBack() throws Exception {
		press("About");
		Form about = await(Form.class, "About");
		assertTrue(((StringItem) about.get(0)).getText().startsWith("http://chessclub.example/"));
		press("Back");
		await(LoginForm.class, "Login info");
	}

	@Test
	public void registerThenLogInWithTheNewUser() throws Exception {
		RegistrationForm form = registrationForm("newuser", "pw", "new@mail");
		press("Register");
		Alert alert = await(Alert.class, "Registration");
		assertEquals("You are successfuly registered, so you can login.", alert.getString());
		dismiss();
		LoginForm login = await(LoginForm.class, "Login info");
		assertEquals("newuser", login.loginField.getString());
		assertEquals("pw", login.passwordField.getString());
		// The server accepts the new login: its reply starts with flag o and then the first room's
		// id 1.
		assertTrue(server("act=lst_rms&lgn=newuser&psw=pw").startsWith("o1#"));

		// Registering the same login again is refused with the Login exists alert.
		registrationForm("newuser", "other", "x@mail");
		press("Register");
		assertEquals("User with this login already exists, please try another.", await(Alert.class, "Login exists").getString());
		dismiss();

		// An empty email gives the Error alert and creates no account, so the server still answers
		// this login with e2, its reply to a login it does not know.
		registrationForm("emailless", "pw", "");
		press("Register");
		assertEquals("Please fill all the fields.", await(Alert.class, "Error").getString());
		dismiss();
		assertEquals("e2", server("act=lst_rms&lgn=emailless&psw=pw"));
	}

	@Test
	public void wrongPasswordAsksToRegister() throws Exception {
		register("knownuser");
		// A known login with a wrong password gives Couldn't login, and dismissing that alert
		// leads to the registration form.
		logIn("knownuser", "wrong");
		press("Rooms");
		await(Alert.class, "Couldn't login");
		dismiss();
		await(RegistrationForm.class, "Registration");
	}

	@Test
	public void roomsListsTheServersRooms() throws Exception {
		List rooms = showRooms("roomsuser");
		assertEquals(3, rooms.size());
		assertEquals("Beginners", rooms.getString(0));
		assertEquals("Masters", rooms.getString(2));
	}

	@Test
	public void roomShowsItsOpenTables() throws Exception {
		// Room 2 gets two open tables, one waiting for black and one waiting for white. Room 3
		// gets one more table, which must not be listed. Row 1 of the rooms list is room 2, Club.
		register("tablewhite");
		register("tableblack");
		server("act=cr_tbl&id_rms=2&sd=1&lgn=tablewhite&psw=pw");
		server("act=cr_tbl&id_rms=2&sd=2&lgn=tableblack&psw=pw");
		server("act=cr_tbl&id_rms=3&sd=1&lgn=tableblack&psw=pw");
		showRooms("tableuser");
		select(1);
		List tables = await(TableListScreen.class, "Club");
		assertEquals(2, tables.size());
		assertEquals("tablewhite - white", tables.getString(0));
		assertEquals("tableblack - black", tables.getString(1));
	}

	@Test
	public void createTableOpensTheBoardOnTheChosenSide() throws Exception {
		showRooms("creator");
		select(0);
		await(TableListScreen.class, "Beginners");
		press("Create table");
		await(List.class, "Choose color");
		// Row 1 of Choose color takes black: the server lists an empty white seat, creator as
		// black and 0 moves. A new table offers Update but not Forfeit.
		select(1);
		ChessBoardCanvas board = awaitBoard();
		assertNotNull(command(board, "Update"));
		assertNull(command(board, "Forfeit"));
		assertTrue(server("act=lst_my_gms_w_nums&lgn=creator&psw=pw").matches("o\\d+##creator#0#"));
	}

	@Test
	public void selectedTableIsJoined() throws Exception {
		register("host");
		// The id is the reply's first field after its one-character flag.
		String id = server("act=cr_tbl&id_rms=1&sd=1&lgn=host&psw=pw").split("#")[0].substring(1);
		showRooms("guest");
		select(0);
		List tables = await(TableListScreen.class, "Beginners");
		// Rows arrive after the screen is shown. Room 1 also holds tables from other tests, and
		// the list keeps the server's order, so the host's table is the last row.
		waitUntil(() -> tables.size() > 0);
		select(tables.size() - 1);
		assertNotNull(command(awaitBoard(), "Update"));
		// The guest took the free black seat at the host's white table.
		assertEquals("o" + id + "#host#guest#0#", server("act=lst_my_gms_w_nums&lgn=guest&psw=pw"));
	}

	@Test
	public void myGamesMarksTheUsersTurnAndOpensTheGame() throws Exception {
		// In the first game mine is white and has moved, so it is the opponent's turn. In the
		// second game mine is black and white has moved, so it is the user's turn, and only that
		// row carries an image.
		String id = game("mine", "theirs");
		server("act=mk_mv&mv=14340&id_dsks=" + id + "&lgn=mine&psw=pw");
		String second = game("other", "mine");
		server("act=mk_mv&mv=14340&id_dsks=" + second + "&lgn=other&psw=pw");
		List games = showMyGames("mine");
		assertEquals(2, games.size());
		assertEquals("mine theirs", games.getString(0));
		assertNull(games.getImage(0));
		assertEquals("other mine", games.getString(1));
		assertNotNull(games.getImage(1));
		// Opening row 0 loads its one move, 14340, and shows the white pawn on (4, 3).
		select(0);
		ChessBoardCanvas board = awaitBoard();
		assertEquals(1, board.moveHistory.size());
		assertTrue(board.board.isPieceAt(4, 3, Piece.PAWN, true));
	}

	@Test
	public void moveIsSentAndCountedOnceConfirmed() throws Exception {
		String id = game("mover", "waiter");
		ChessBoardCanvas board = openGame("mover");
		// The history holds the move once the board has sent it, and the server then has exactly
		// that move.
		play(board, "e2e4");
		waitUntil(() -> board.moveHistory.size() == 1);
		assertEquals("o14340#", server("act=gt_mvs&id_dsks=" + id + "&lgn=mover&psw=pw"));

		// This board is opened before its user moves on the same table through a direct request,
		// so the board's d2d4 gets the not-your-turn alert and is not added to the history.
		String other = game("twophones", "waiter");
		ChessBoardCanvas stale = openGame("twophones");
		server("act=mk_mv&mv=14340&id_dsks=" + other + "&lgn=twophones&psw=pw");
		play(stale, "d2d4");
		assertEquals("It's not your turn. Please wait until your opponent makes a move.",
				await(Alert.class, "Wait please").getString());
		dismiss();
		assertEquals(0, stale.moveHistory.size());
	}

	@Test
	public void updateShowsTheOpponentsMove() throws Exception {
		String id = game("patient", "replier");
		ChessBoardCanvas board = openGame("patient");
		play(board, "e2e4");
		waitUntil(() -> board.moveHistory.size() == 1);
		settle(board, 0);
		// The opponent's e7e5 (64440) is made on the server. Update fetches it, after which the
		// board shows move 1 and offers Forfeit.
		server("act=mk_mv&mv=64440&id_dsks=" + id + "&lgn=replier&psw=pw");
		press("Update");
		waitUntil(() -> board.moveHistory.size() == 2);
		settle(board, 1);
		assertTrue(board.board.isPieceAt(4, 4, Piece.PAWN, false));
		assertNotNull(command(board, "Forfeit"));
	}

	@Test
	public void forfeitEndsTheGameForTheOpponent() throws Exception {
		String id = game("quitter", "winner");
		openGame("quitter");
		// After a forfeit, the game drops out of the winner's list, whose reply becomes the bare
		// flag, and its moves end with the forfeit string _0.
		press("Forfeit");
		assertEquals("Black won!", await(Alert.class, "Game over").getString());
		waitUntil(() -> server("act=lst_my_gms_w_nums&lgn=winner&psw=pw").equals("o"));
		assertEquals("o_0#", server("act=gt_mvs&id_dsks=" + id + "&lgn=winner&psw=pw"));
	}

	@Test
	public void messagesListsSenderAndText() throws Exception {
		// Each row is the sender and the text, joined by a space.
		List messages = showMessages("reader", "hello there");
		assertEquals("writer hello there", messages.getString(0));
		assertNotNull(command(messages, "Delete"));
		assertNotNull(command(messages, "Reply"));
	}

	@Test
	public void selectedMessageIsShownWithItsDate() throws Exception {
		showMessages("opener", "the body");
		select(0);
		Alert alert = await(Alert.class, null);
		// The alert can appear before its title is filled, so the test waits for the sender's name
		// before matching the date pattern.
		waitUntil(() -> alert.getTitle().startsWith("writer("));
		assertTrue(alert.getTitle().matches("writer\\(\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d\\)"));
		assertEquals("the body", alert.getString());
	}

	@Test
	public void deleteRemovesTheMessage() throws Exception {
		showMessages("deleter", "first");
		// The second message is sent and the inbox is read once as the user, which spends the
		// server's new-message flag so no notice covers the screens. Going to Rooms and back
		// reloads the list.
		server("act=snd_msg&msg_to=deleter&msg=second&lgn=writer&psw=pw");
		server("act=lst_msgs&lgn=deleter&psw=pw");
		press("Rooms");
		await(RoomsList.class, "Rooms");
		press("Messages");
		List messages = await(MessagesList.class, "Messages");
		waitUntil(() -> messages.size() == 2);
		messages.setSelectedIndex(0, true);
		press("Delete");
		waitUntil(() -> messages.size() == 1);
		assertEquals("writer second", messages.getString(0));
		assertFalse(server("act=lst_msgs&lgn=deleter&psw=pw").contains("first"));
	}

	@Test
	public void writeAndReplySendTheMessage() throws Exception {
		List messages = showMessages("replier2", "ping");
		// Reply addresses the form to the sender of the selected message.
		press("Reply");
		MessageForm reply = await(MessageForm.class, "Reply");
		assertEquals("writer", reply.toField.getString());
		reply.bodyField.setString("pong, it's me!");
		press("Send");
		assertEquals("Your message is sent", await(Alert.class, "Status").getString());
		dismiss();
		// The same MessagesList comes back after the Status alert, and the emulator's select key
		// still opens the first message.
		assertTrue(await(MessagesList.class, "Messages") == messages);
		pressSelectKey();
		assertEquals("ping", await(MessageAlert.class, null).getString());
		dismiss();
		// The server lists writer's messages with ids first, so only the end of the reply is
		// compared.
		assertTrue(server("act=lst_msgs&lgn=writer&psw=pw").endsWith("#replier2#pong, it's me!#"));

		press("New message");
		MessageForm form = await(MessageForm.class, "Write message");
		form.toField.setString("writer");
		form.bodyField.setString("again");
		press("Send");
		await(Alert.class, "Status");
		dismiss();
		assertTrue(server("act=lst_msgs&lgn=writer&psw=pw").endsWith("#replier2#again#"));

		// On a game board, Send Message opens a reply to the opponent.
		game("replier2", "boardmate");
		openGame("replier2");
		press("Send Message");
		assertEquals("boardmate", await(MessageForm.class, "Reply").toField.getString());
	}

	@Test
	public void newMessagesNoticeStaysUntilDismissed() throws Exception {
		register("notified");
		register("writer");
		// The message is sent before login, so the first reply after login carries the new-message
		// flag and the MIDlet shows the notice.
		server("act=snd_msg&msg_to=notified&msg=hi&lgn=writer&psw=pw");
		logIn("notified", "pw");
		press("Rooms");
		Alert notice = await(Alert.class, "New Messages");
		assertEquals("You have new messages, you can read them using 'Messages' command", notice.getString());
		// The notice must still be current after 300 ms, so it does not close by itself that
		// quickly. After dismissing it, the select key still works on the rooms list.
		Thread.sleep(300);
		assertTrue(current() == notice);
		dismiss();
		await(RoomsList.class, "Rooms");
		pressSelectKey();
		await(TableListScreen.class, "Beginners");
	}

	@Test
	public void localGamePlaysLegalMovesUntilMate() throws Exception {
		press("Play locally");
		ChessBoardCanvas board = await(ChessBoardCanvas.class, null);
		// From the cursor's starting square, five steps right and one up reach f2. FIRE picks up
		// the pawn, and UP then 5 drop it on f3, as the pawn on (5, 2) shows.
		for (int i = 0; i < 5; i++)
			board.keyPressed(board.getKeyCode(Canvas.RIGHT));
		board.keyPressed(board.getKeyCode(Canvas.UP));
		board.keyPressed(board.getKeyCode(Canvas.FIRE));
		board.keyPressed(board.getKeyCode(Canvas.UP));
		board.keyPressed(Canvas.KEY_NUM5);
		settle(board, 0);
		assertTrue(board.board.isPieceAt(5, 2, Piece.PAWN, true));
		play(board, "e7e5");
		// g2g5 is three squares and is refused, so the history stays at 2; g2g4 and d8h4 then give
		// fool's mate.
		play(board, "g2g5");
		assertEquals(2, board.moveHistory.size());
		play(board, "g2g4");
		play(board, "d8h4");
		assertEquals("Black won!", await(Alert.class, "Game over").getString());
		// Dismissing a local game's Game over alert returns to the login form, and so does Back on
		// a local board.
		dismiss();
		await(LoginForm.class, "Login info");

		press("Play locally");
		await(ChessBoardCanvas.class, null);
		press("Back");
		await(LoginForm.class, "Login info");
	}

	@Test
	public void historyStepsBackAndForward() throws Exception {
		press("Play locally");
		ChessBoardCanvas board = await(ChessBoardCanvas.class, null);
		play(board, "e2e4");
		play(board, "e7e5");
		// Star steps back one move, down to index -1, which is the starting position; pound steps
		// forward.
		board.keyPressed(Canvas.KEY_STAR);
		settle(board, 0);
		assertFalse(board.board.hasPiece(4, 4));
		assertTrue(board.board.isPieceAt(4, 6, Piece.PAWN, false));
		board.keyPressed(Canvas.KEY_STAR);
		settle(board, -1);
		assertTrue(board.board.isPieceAt(4, 1, Piece.PAWN, true));
		board.keyPressed(Canvas.KEY_POUND);
		settle(board, 0);
		assertTrue(board.board.isPieceAt(4, 3, Piece.PAWN, true));
		// Pressing 5 while move 0 is shown brings the board to move 1, the newest here.
		board.keyPressed(Canvas.KEY_NUM5);
		settle(board, 1);
		assertTrue(board.board.isPieceAt(4, 4, Piece.PAWN, false));
	}

	/**
	 * Fills every field on a registration form opened from a new login form; the caller presses
	 * Register.
	 */
	private static RegistrationForm registrationForm(String login, String password, String email) throws Exception {
		showLoginForm();
		press("Register");
		RegistrationForm form = await(RegistrationForm.class, "Registration");
		form.loginField.setString(login);
		form.passwordField.setString(password);
		form.emailField.setString(email);
		form.firstNameField.setString("First");
		form.lastNameField.setString("Last");
		return form;
	}

	/**
	 * Waits for rows, since they arrive after the rooms list is shown.
	 */
	private static List showRooms(String login) throws Exception {
		register(login);
		logIn(login, "pw");
		press("Rooms");
		List rooms = await(RoomsList.class, "Rooms");
		waitUntil(() -> rooms.size() > 0);
		return rooms;
	}

	/**
	 * The login must already exist, as game() registers both players.
	 */
	private static List showMyGames(String login) throws Exception {
		logIn(login, "pw");
		press("My games");
		List games = await(MyGamesList.class, "My Games");
		waitUntil(() -> games.size() > 0);
		return games;
	}

	/** Opens the user's newest game from My games. */
	private static ChessBoardCanvas openGame(String login) throws Exception {
		// The newest game is the last row, since the server lists tables in creation order.
		List games = showMyGames(login);
		select(games.size() - 1);
		return awaitBoard();
	}

	/** Shows the user's Messages, holding one message from "writer". */
	private static List showMessages(String login, String text) throws Exception {
		register(login);
		register("writer");
		// Spaces become '+' for the query. The inbox is read once as the user, so the new-message
		// flag is spent before login.
		server("act=snd_msg&msg_to=" + login + "&msg=" + text.replace(' ', '+') + "&lgn=writer&psw=pw");
		server("act=lst_msgs&lgn=" + login + "&psw=pw");
		showRooms(login);
		press("Messages");
		List messages = await(MessagesList.class, "Messages");
		waitUntil(() -> command(messages, "Reply") != null);
		return messages;
	}
}
