package ws.boardgames.Chess;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import ws.boardgames.server.PollThread;
import ws.boardgames.server.ServerRequest;

/**
 * Main class for the application
 * 
 */
public class NetMobileChess extends MIDlet implements CommandListener {
	/**
	 * Set by the constructor and cleared by exit(). Every static helper reaches the Display
	 * through it, so they only work while the MIDlet is alive.
	 */
	public static NetMobileChess instance = null;

	public NetMobileChess() {
		instance = this;
	}

	public final static String codeRange="0-96";
	
	/**
	 * Each show/open method builds the target screen first and passes it as the response listener.
	 * The screen appears only when the request answers, through ListScreen.onResponse.
	 */
	public static void showRooms() {
		ListScreen next = new RoomsList();
		setWorker(ServerRequest.listRooms(next));
	}

	public static void showMyGames() {
		ListScreen next = new MyGamesList();
		setWorker(ServerRequest.listMyGamesWithNums(next));
	}

	public static void showTables(String id,String name) {
		ListScreen tables = new TableListScreen(id,name);
		setWorker(ServerRequest.listTables(tables, id));
	}

	public void commandAction(Command cmd, Displayable d) {
		if (cmd==exitCommand) {
			exit();
		} else if (cmd == roomsCommand) {
			showRooms();
		} else if (cmd == myGamesCommand) {
			showMyGames();
		} else if (cmd == messagesCommand) {
			showMessages();
		} else if (cmd == newMessageCommand) {
			showWriteMessage(d);
		} else if (cmd == List.SELECT_COMMAND) {
			List list = (List) d;
			if (list.getTitle()=="Messages") {
				showMessage(messageIds[list.getSelectedIndex()]);
			}
		}
	}

	/**
	 * A screen set while an alert is showing waits behind that alert until it is dismissed.
	 */
	public static void setScreen(Displayable screen) {
		Displayable current = Display.getDisplay(instance).getCurrent();
		if (current instanceof Alert && !(screen instanceof Alert))
			showAlert((Alert) current, screen);
		else
			Display.getDisplay(instance).setCurrent(screen);
	}
	public static Display getDisplay() {
		return Display.getDisplay(instance);
	}
	/**
	 * Both are queued: the screen is shown first, which hides the one before it, then the alert,
	 * which returns to it.
	 */
	public static void showAlert(Alert alert, Displayable screen) {
		Display.getDisplay(instance).setCurrent(screen);
		Display.getDisplay(instance).setCurrent(alert);
	}

	/**
	 * At most one poll thread runs at a time. The old one is stopped and, unless it is the calling
	 * thread itself, joined before the new one starts, so a late response from it cannot replace
	 * the new screen. A null worker only stops the old one.
	 */
	public static void setWorker(PollThread worker) {
		if (NetMobileChess.worker!=null && NetMobileChess.worker.isAlive()) {
			NetMobileChess.worker.stopPolling();
			try
			{
				if (NetMobileChess.worker != Thread.currentThread())
					NetMobileChess.worker.join();
			}
			catch (Exception e)
			{
				
			}
		}
		if (worker!=null) {
			NetMobileChess.worker = worker;
			// Low priority keeps the UI responsive while the request runs.
			NetMobileChess.worker.setPriority(Thread.MIN_PRIORITY);
			NetMobileChess.worker.start();
		}
	}
	
	public static void showMessages() {
		ListScreen next = new MessagesList();
		setWorker(ServerRequest.listMessages(next));
	}
	static private String[] messageIds = null;
	public static void showMessage(String id) {
		new MessageAlert(id);
	}
	public static void showReply(Displayable screen, String to) {
		Displayable mesageForm = new MessageForm(screen, to);
		setScreen(mesageForm);
	}
	public static void showWriteMessage(Displayable screen) {
		Displayable mesageForm = new MessageForm(screen);
		setScreen(mesageForm);
	}

	public static void showLogin() {
		NetMobileChess.setScreen( new LoginForm() );
	}
	/**
	 * Opens the board for game_id and polls its moves into that board.
	 */
	public static void openBoard(String game_id, String fstName,
			String sndName) {
		ChessBoardCanvas board = new ChessBoardCanvas(game_id,fstName,sndName);
		setWorker(ServerRequest.getMoves(board, game_id));
	}

	public void startApp() {
		// The display's colour count is stored in BoardLayout.numColors before any screen is built.
		BoardLayout.numColors=Display.getDisplay(instance).numColors();
		showLogin();
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		if (worker!=null) {
			worker.stopPolling();
		}
	}

	/**
	 * Stops the worker before notifyDestroyed so no poll thread outlives the MIDlet. instance is
	 * cleared last because both calls go through it.
	 */
	public static void exit() {
		if (worker!=null) {
			worker.stopPolling();
		}
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	public final static String messagesTitle = "Messages";
	public static Command roomsCommand = new Command("Rooms",Command.SCREEN,11);
	public static Command exitCommand = new Command("Exit",Command.EXIT,15);
	public static Command myGamesCommand = new Command("My games",Command.BACK,10);
	public static Command messagesCommand = new Command("Messages",Command.SCREEN,12);
	public static PollThread worker = null;
	public static Command retryCommand;
	public static Command newMessageCommand = new Command("New message",Command.SCREEN,11);
}
