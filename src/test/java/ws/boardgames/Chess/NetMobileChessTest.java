package ws.boardgames.Chess;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class NetMobileChessTest extends Harness {
	@Test
	public void startShowsLoginFormWithSavedLogin() throws Exception {
		LoginForm form = await(LoginForm.class, "Login info");
		form.loginField.setString("saved");
		form.passwordField.setString("secret");
		press("About");
		await(Form.class, "About");
		press("Back");
		await(LoginForm.class, "Login info");
		LoginForm next = new LoginForm();
		assertEquals("saved", next.loginField.getString());
		assertEquals("secret", next.passwordField.getString());
	}
}
