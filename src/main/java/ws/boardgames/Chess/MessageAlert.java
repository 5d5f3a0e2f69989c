/*
 * Shows one message in an alert that stays until it is dismissed. Constructing the alert already
 * starts a server request for the message id. A "gt_msg" response fills in the title and text, and
 * a "del_msg" response moves on to the message list instead.
 */
package ws.boardgames.Chess;

import java.util.Vector;

import javax.microedition.lcdui.Alert;

import ws.boardgames.server.ResponseListener;
import ws.boardgames.server.ServerRequest;

public class MessageAlert extends Alert implements ResponseListener {

	private String sender;
	private String messageId = null;
	public MessageAlert(String messageId) {
		super("Message");
		setTimeout(Alert.FOREVER);
		this.messageId = messageId;
		requestMessage();
	}
	
	private void requestMessage() {
		NetMobileChess.setWorker(ServerRequest.getMessage(this, messageId));
	}

	public void onResponse(String key, Vector values) {
		NetMobileChess.setScreen(this);
		
		if (key == "del_msg")
		{
			NetMobileChess.showMessages();
		} else if (key=="gt_msg") {
			sender = (String) values.elementAt(0);
			// The response values are the sender, a second value shown in parentheses after the
			// sender, and the body.
			setTitle(sender+"("+((String)values.elementAt(1))+")");
			setString((String) values.elementAt(2));		
		}
		NetMobileChess.setWorker(null);
	}
	
	public void onClose() {
	}
}
