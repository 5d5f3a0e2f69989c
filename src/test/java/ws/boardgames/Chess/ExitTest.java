package ws.boardgames.Chess;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit ends the MIDlet, so it runs in a test JVM of its own. */
public class ExitTest extends Harness {
	@Test
	public void exitEndsTheMidlet() throws Exception {
		press("Exit");
		waitUntil(() -> NetMobileChess.instance == null && !(MIDletBridge.getCurrentMIDlet() instanceof NetMobileChess));
	}
}
