package ws.boardgames.Chess;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Scanner;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.ButtonName;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

import ws.boardgames.server.PollThread;
import ws.boardgames.server.ServerRequest;

/**
 * Starts the stand-in game server (stubs/GameServer.java) and the MIDlet in MicroEmulator's
 * Headless mode, once for the whole test JVM, and drives the MIDlet's screens as a user would.
 */
public abstract class Harness {
	private static boolean started = false;

	@BeforeClass
	public static void startMidlet() throws Exception {
		if (started)
			return;
		started = true;
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		final Process server = new ProcessBuilder(java, "stubs/GameServer.java", String.valueOf(port))
				.redirectErrorStream(true).redirectOutput(new File("target/stand-in.log")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(port));
		final int serverPort = port;
		waitUntil(() -> {
			try (Socket s = new Socket("127.0.0.1", serverPort)) {
				return true;
			} catch (Exception e) {
				return false;
			}
		});
		new Thread(() -> Headless.main(new String[] {"--appclassloader", "system", NetMobileChess.class.getName()})).start();
		waitUntil(() -> running());
		waitUntil(() -> current() instanceof LoginForm);
	}

	/**
	 * True once the MIDlet runs and has its Display. Asked for earlier, MicroEmulator would make a
	 * second Display that the MIDlet never shows on.
	 */
	private static boolean running() {
		return MIDletBridge.getCurrentMIDlet() instanceof NetMobileChess && NetMobileChess.instance != null
				&& MIDletBridge.getMIDletAccess(NetMobileChess.instance).getDisplayAccess() != null;
	}

	/** Waits for the condition, then for the display events queued so far. */
	static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				fail("timed out; current screen: " + describe(current()));
			Thread.sleep(20);
		}
		if (running()) {
			CountDownLatch events = new CountDownLatch(1);
			NetMobileChess.getDisplay().callSerially(events::countDown);
			events.await(20, TimeUnit.SECONDS);
		}
	}

	static Displayable current() {
		return running() ? NetMobileChess.getDisplay().getCurrent() : null;
	}

	static String describe(Displayable d) {
		return d == null ? "none" : d.getClass().getSimpleName() + " \"" + d.getTitle() + "\"";
	}

	/** Waits for a screen of the given class and title (any title when null), and the reply's end. */
	@SuppressWarnings("unchecked")
	static <T extends Displayable> T await(final Class<T> type, final String title) throws Exception {
		waitUntil(() -> type.isInstance(current()) && (title == null || title.equals(current().getTitle()))
				&& (NetMobileChess.worker == null || !NetMobileChess.worker.isAlive()));
		return (T) current();
	}

	private static Object call(Displayable d, String method) throws Exception {
		Method m = Displayable.class.getDeclaredMethod(method);
		m.setAccessible(true);
		return m.invoke(d);
	}

	static Command command(Displayable d, String label) throws Exception {
		for (Object c : (Vector<?>) call(d, "getCommands"))
			if (((Command) c).getLabel().equals(label))
				return (Command) c;
		return null;
	}

	/** Chooses the command with this label on the current screen. */
	static void press(String label) throws Exception {
		Displayable d = current();
		Command c = command(d, label);
		assertTrue("no " + label + " on " + describe(d), c != null);
		((CommandListener) call(d, "getCommandListener")).commandAction(c, d);
	}

	/** Selects a row of the current list. */
	static void select(int row) throws Exception {
		List list = (List) current();
		list.setSelectedIndex(row, true);
		((CommandListener) call(list, "getCommandListener")).commandAction(List.SELECT_COMMAND, list);
	}

	/** Presses the select key through MicroEmulator's input method, as its window does. */
	static void pressSelectKey() throws Exception {
		for (Object button : DeviceFactory.getDevice().getButtons())
			if (((J2SEButton) button).getFunctionalName() == ButtonName.SELECT) {
				J2SEInputMethod keys = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
				keys.buttonPressed((J2SEButton) button, '\0');
				keys.buttonReleased((J2SEButton) button, '\0');
			}
		waitUntil(() -> true);
	}

	static void logIn(String login, String password) throws Exception {
		showLoginForm();
		LoginForm form = (LoginForm) current();
		form.loginField.setString(login);
		form.passwordField.setString(password);
	}

	@Before
	public void startFromTheLoginForm() throws Exception {
		showLoginForm();
	}

	/**
	 * Stops the running request, lets the MIDlet's threads end, and shows a new login form in place
	 * of any screen or alert.
	 */
	static void showLoginForm() throws Exception {
		NetMobileChess.setWorker(null);
		waitUntil(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t instanceof PollThread || t instanceof UpdateThread));
		final LoginForm form = new LoginForm();
		NetMobileChess.getDisplay().setCurrent(form);
		waitUntil(() -> current() == form);
	}

	static void dismiss() throws Exception {
		Alert alert = (Alert) current();
		((CommandListener) call(alert, "getCommandListener")).commandAction(Alert.DISMISS_COMMAND, alert);
		waitUntil(() -> current() != alert);
	}

	/** Plays a move such as "e2e4" on the board: 5 on the piece, then 5 on its destination. */
	static void play(final ChessBoardCanvas board, String move) throws Exception {
		board.board.lastSquare = null;
		for (int i = 0; i < 4; i += 2) {
			waitUntil(() -> board.currentMoveIndex == board.moveHistory.size() - 1 && !replaying(board));
			board.board.selectedSquare = new Position(move.charAt(i) - 'a', move.charAt(i + 1) - '1');
			board.keyPressed(Canvas.KEY_NUM5);
		}
		waitUntil(() -> board.currentMoveIndex == board.moveHistory.size() - 1 && !replaying(board));
	}

	/** Waits for the board to open, load its moves (gt_mvs, then gt_lst_mv) and show the newest. */
	static ChessBoardCanvas awaitBoard() throws Exception {
		final ChessBoardCanvas board = await(ChessBoardCanvas.class, null);
		waitUntil(() -> command(board, "Send Message") != null
				&& NetMobileChess.worker.request.action == ServerRequest.GET_MOVE_LIST && !NetMobileChess.worker.isAlive());
		settle(board, board.moveHistory.size() - 1);
		return board;
	}

	/** Waits until the board shows the move at this index. */
	static void settle(final ChessBoardCanvas board, final int moveIndex) throws Exception {
		waitUntil(() -> board.currentMoveIndex == moveIndex && !replaying(board));
	}

	private static boolean replaying(ChessBoardCanvas board) throws Exception {
		Field replay = ChessBoardCanvas.class.getDeclaredField("replayThread");
		replay.setAccessible(true);
		return replay.get(board) != null && ((Thread) replay.get(board)).isAlive();
	}

	/** A new table between two registered users, white first; returns its id. */
	static String game(String white, String black) throws Exception {
		register(white);
		register(black);
		String id = server("act=cr_tbl&id_rms=1&sd=1&lgn=" + white + "&psw=pw").split("#")[0].substring(1);
		server("act=jn_tbl&id_dsks=" + id + "&lgn=" + black + "&psw=pw");
		return id;
	}

	/** Sends a request to the stand-in server directly, as another phone would. */
	static String server(String query) throws Exception {
		URL url = new URL("http://play.example/server/main_085.php?" + query);
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in).useDelimiter("\\A")) {
			return s.hasNext() ? s.next() : "";
		}
	}

	static void register(String login) throws Exception {
		server("act=reg&lgn=" + login + "&psw=pw&eml=" + login + "@mail&fnm=F&lnm=L");
	}
}
