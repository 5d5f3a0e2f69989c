package ws.boardgames.Chess;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit on the registration form ends the MIDlet, so it runs in a test JVM of its own. */
public class RegistrationExitTest extends Harness {
	@Test
	public void exitOnTheRegistrationFormEndsTheMidlet() throws Exception {
		press("Register");
		await(RegistrationForm.class, "Registration");
		press("Exit");
		waitUntil(() -> NetMobileChess.instance == null && !(MIDletBridge.getCurrentMIDlet() instanceof NetMobileChess));
	}
}
