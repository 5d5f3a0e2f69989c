/*
 * Builds the first screen, where the user enters a login and password. The fields start from
 * ServerRequest.login and ServerRequest.password and are then overwritten from a two-record device
 * store if one exists. Every command first writes both fields back to that store. Register, local
 * play and About are handled here, and Back from the About form returns to this one. Any other
 * command copies the fields into ServerRequest.login and ServerRequest.password and is then passed
 * to NetMobileChess.instance, so later server requests use the values typed when that command was
 * chosen.
 */
package ws.boardgames.Chess;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import ws.boardgames.server.ServerRequest;

/** Entry form with login/password input */
public class LoginForm extends Form implements CommandListener {

	public LoginForm() {
		super("Login info");
		// If building fails, the exception is only printed and the form keeps whatever was
		// appended before the failure.
		try {
			buildForm();
		} catch (Exception e) {
			 e.printStackTrace();
		}
	}

	private Command playLocallyCommand = new Command("Play locally",
			Command.SCREEN, 15);
	private Command registerCommand = new Command("Register", Command.SCREEN, 14);
	private Command aboutCommand = new Command("About", Command.HELP, 15);

	private void buildForm() throws Exception {

		loginField = new TextField("Login", ServerRequest.login, 15, TextField.ANY);
		passwordField = new TextField("Password", ServerRequest.password, 15, TextField.PASSWORD);
		passwordField.setConstraints(TextField.PASSWORD);
		setCommandListener(this);
		// loadSettings runs after both fields exist, because it writes into them, and before they
		// are appended.
		loadSettings();
		append(loginField);
		append(passwordField);

		setCommandListener(this);
		addCommand(playLocallyCommand);
		addCommand(registerCommand);
		// Exit is offered only when BoardLayout.isNotNokia() returns true.
		if (BoardLayout.isNotNokia()) 
			addCommand(NetMobileChess.exitCommand);
		addCommand(NetMobileChess.roomsCommand);
		addCommand(NetMobileChess.myGamesCommand);
		addCommand(aboutCommand);
	}
	

    // Stores smth into RMS
    private RecordStore settingsStore;
	/**
	 * Record 1 holds the login and record 2 the password, the order in which saveSettings adds
	 * them. A store with any other record count is deleted and the current field values are kept.
	 */
	private void loadSettings() {
		try {
			// Is RMS supported?
			if (RecordStore.listRecordStores() == null)
				return;
			// Open settings store, store will be created if it does not exist
			settingsStore = RecordStore.openRecordStore("settings", true);
			// Make sure there are exactly 2 records in this store
			// If > 2 there's something wrong and we don't recognize these
			if (settingsStore.getNumRecords() != 2) {
				// Clean up the mess and keep the current field values
				settingsStore.closeRecordStore();
				RecordStore.deleteRecordStore("settings");
				return;
			}
			// Get login and password
			byte[] bLogin, bPassword;
			String sLogin, sPassword;
			// getRecord returns null for a record with no data, so an empty saved login leaves the
			// field unchanged.
			if (settingsStore.getRecord(1) != null) {
				bLogin = settingsStore.getRecord(1);
				// The bytes are decoded with the platform default encoding, the same one getBytes
				// uses in saveSettings.
				sLogin = new String(bLogin);
				loginField.setString(sLogin);
			}
			if (settingsStore.getRecord(2) != null) {
				bPassword = settingsStore.getRecord(2);
				sPassword = new String(bPassword);
				passwordField.setString(sPassword);
			}

			settingsStore.closeRecordStore();
		} catch (RecordStoreException rse) {
			// Got some error on RMS - skip
		}

	}

	/**
	 * Deleting and recreating the store makes the two new records get ids 1 and 2, which is what
	 * loadSettings expects.
	 */
	private void saveSettings() {
		try {
			// delete file if exists
			if (RecordStore.listRecordStores() != null)
				RecordStore.deleteRecordStore("settings");
			settingsStore = RecordStore.openRecordStore("settings", true);

			byte[] aLogin = loginField.getString().getBytes();
			byte[] aPassword = passwordField.getString().getBytes();
			settingsStore.addRecord(aLogin, 0, aLogin.length);
			settingsStore.addRecord(aPassword, 0, aPassword.length);

			settingsStore.closeRecordStore();
		} catch (RecordStoreException rse) {
			// Got some error on RMS - skip for now
		}
	}

	public static final int STATE_ONE = 1;

	public static final int STATE_TWO = 2;

	public TextField loginField;

	public TextField passwordField;

	public void commandAction(Command cmd, Displayable d) {
		// Saving runs before every command, including Back from the About form, because that form
		// shares this listener.
		saveSettings();
		if (cmd==registerCommand) {
			NetMobileChess.setScreen(new RegistrationForm());
		} else if (cmd == playLocallyCommand) {
			NetMobileChess.setScreen(new ChessBoardCanvas());
		} else if (cmd == aboutCommand) {
			Form about = new Form("About");
			about.append(new StringItem("To get information visit:",
					"http://chessclub.example/ or http://wap.chessclub.example/"));
			about.addCommand(new Command("Back", Command.BACK, 1));
			about.setCommandListener(this);
			NetMobileChess.setScreen(about);
		} else if (cmd.getCommandType() == Command.BACK && d instanceof Form
				&& ((Form) d).getTitle() == "About") {
			NetMobileChess.setScreen(this);
		} else {
			// The typed credentials are handed over only on this path, just before the shared
			// handler runs the command.
			ServerRequest.login = loginField.getString();
			ServerRequest.password = passwordField.getString();
			NetMobileChess.instance.commandAction(cmd, d);
		}

	}

}
