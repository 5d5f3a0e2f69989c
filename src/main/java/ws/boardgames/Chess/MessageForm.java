/*
 * Provides a form for writing a message, with an empty recipient for a new message or a prefilled
 * one for a reply. Send starts a server request. A "snd_msg" response then shows a confirmation
 * alert, and dismissing it returns to the screen the form was opened from. Back returns to that
 * screen directly, and any other command goes to NetMobileChess.instance.
 */
package ws.boardgames.Chess;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import ws.boardgames.server.ResponseListener;
import ws.boardgames.server.ServerRequest;

public class MessageForm extends Form implements CommandListener,
		ResponseListener {

	public MessageForm(Displayable previous) {
		super("Write message");
		this.previous = previous;
		buildForm();
	}

	public MessageForm(Displayable screen, String to) {
		super("Reply");
		previous = screen;
		buildForm();
		// The recipient is set only after buildForm, because toField is created there.
		toField.setString(to);
	}

	private void buildForm() {
		setCommandListener(this);
		addCommand(sendCommand);
		if (BoardLayout.isNotNokia()) addCommand(NetMobileChess.exitCommand);
		addCommand(NetMobileChess.roomsCommand);
		addCommand(backCommand);

		// The recipient is limited to 15 characters, the same as the login field, and the body to
		// 500.
		toField = new TextField("To:", "", 15, TextField.ANY);
		bodyField = new TextField("Message:", "", 500, TextField.ANY);
		append(toField);
		append(bodyField);
	}

	private Displayable previous;

	private Command sendCommand = new Command("Send", Command.SCREEN, 1);

	private Command backCommand = new Command("Back", Command.BACK, 2);

	private Command deleteCommand = new Command("Delete", Command.CANCEL, 3);

	TextField toField;

	TextField bodyField;

	public void commandAction(Command cmd, Displayable d) {
		if (cmd == deleteCommand) {
		}
		if (cmd == sendCommand) {
			NetMobileChess.setWorker(ServerRequest.sendMessage(this, toField
					.getString(), bodyField.getString()));
		} else if (cmd == backCommand) {
			NetMobileChess.setScreen(previous);
		} else
			NetMobileChess.instance.commandAction(cmd, d);
	}

	/**
	 * Responses with any other key are ignored, so the form stays on screen.
	 */
	public void onResponse(String key, Vector values) {
		if (key == "snd_msg") {
			Alert alert = new Alert("Status", "Your message is sent", null,
					AlertType.CONFIRMATION);
			alert.setTimeout(Alert.FOREVER);
			// showAlert shows the previous screen first and then the alert, so dismissing the
			// alert lands there.
			NetMobileChess.showAlert(alert, previous);
		}
	}
	
	public void doNothing() {
		
	}
}
