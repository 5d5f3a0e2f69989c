/*
 * Collects a login, password, email and names for a new account and sends them with
 * ServerRequest.register, installing the returned request through NetMobileChess.setWorker. When
 * onResponse gets the "reg" operation, it clears the worker and shows an alert, followed by a
 * LoginForm prefilled with the same login and password. The Login command switches to a fresh
 * LoginForm, and Exit quits through NetMobileChess.exit.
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

public class RegistrationForm extends Form implements CommandListener, ResponseListener
{
	TextField loginField;
	TextField passwordField;
	TextField lastNameField;
	TextField emailField;
	TextField firstNameField;

	Command loginCommand = new Command("Login", Command.BACK, 2);
	Command registerCommand = new Command("Register", Command.OK, 1);

	public RegistrationForm()
	{
		super("Registration");
		// Any failure while building the form is printed, leaving a form that may be only partly
		// filled.
		try
		{
			buildForm();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void buildForm() throws Exception
	{
		loginField = new TextField("Login:", "", 15, TextField.ANY);
		passwordField = new TextField("Password:", "", 15, TextField.PASSWORD);
		lastNameField = new TextField("Last name:", "", 15, TextField.ANY);
		emailField = new TextField("Email:", "", 15, TextField.EMAILADDR);
		firstNameField = new TextField("First name:", "", 15, TextField.ANY);

		this.setCommandListener(this);
		this.addCommand(new Command("Exit", Command.EXIT, 1));
		this.append(loginField);
		this.append(passwordField);
		// Appended in a different order from their creation: email comes before the two name
		// fields on screen.
		this.append(emailField);
		this.append(firstNameField);
		this.append(lastNameField);
		this.addCommand(loginCommand);
		this.addCommand(registerCommand);
	}

	public void commandAction(Command com, Displayable displayable)
	{
		// Field contents are read at the moment the command fires, so edits made up to then are
		// sent.
		if (com == registerCommand)
			NetMobileChess.setWorker(
				ServerRequest.register(
					RegistrationForm.this,
					loginField.getString(),
					passwordField.getString(),
					emailField.getString(),
					firstNameField.getString(),
					lastNameField.getString()));
		if (com == loginCommand)
			NetMobileChess.setScreen(new LoginForm());
		if (com.getCommandType() == Command.EXIT)
			NetMobileChess.exit();
	}

	public void reset()
	{
	}

	public void onResponse(String operation, Vector data)
	{
		if (operation == "reg")
		{
			final Alert alert =
				new Alert("Registration", "You are successfuly registered, so you can login.", null, AlertType.INFO);
			// With Alert.FOREVER the alert stays until the user dismisses it, and then lform is
			// shown.
			alert.setTimeout(Alert.FOREVER);

			LoginForm lform = new LoginForm();
			lform.loginField.setString(loginField.getString());
			lform.passwordField.setString(passwordField.getString());

			// The worker is cleared before the alert is shown, once the registration reply has
			// been handled.
			NetMobileChess.setWorker(null);
			NetMobileChess.showAlert(alert, lform);
		}
	}
}
