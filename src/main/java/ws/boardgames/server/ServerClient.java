/*
 * Sends a ServerRequest as an HTTP GET, splits the reply into '#'-terminated lines and reports the
 * outcome through static fields. sendRequest calls parseResponse, which opens the connection
 * through openConnection. sendRequest then turns the code stored in lastResult into an alert
 * screen. newMessages, which is set while parsing, replaces that alert's text. All state is static
 * and shared by every caller, so lastResult and the returned Vector reflect whichever request
 * finished last.
 */
package ws.boardgames.server;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import ws.boardgames.Chess.NetMobileChess;
import ws.boardgames.Chess.RegistrationForm;

class ServerClient {
	/**
	 * The error codes are the digit that follows an 'e' flag in the reply, minus '0', so a reply
	 * starting with "e2" gives RESULT_LOGIN_FAILED.
	 */
	public static final int RESULT_OK = 0;
	public static final int RESULT_NO_CONNECTION = -1;
	public static final int RESULT_LOGIN_FAILED = 2;
	public static final int RESULT_NOT_YOUR_TURN = 3;
	public static final int RESULT_MISSING_FIELDS = 4;
	public static final int RESULT_LOGIN_EXISTS = 5;

	/**
	 * Cleared at the start of each sendRequest and set by parseResponse when the reply's first
	 * character is 'm'.
	 */
	public static boolean newMessages = false;
	
	private static StringBuffer lineBuffer = new StringBuffer();
	private static Vector responseLines;

	/**
	 * When parseResponse throws an IOException, this keeps the value from the previous request.
	 */
	public static int lastResult = RESULT_OK;
	
	public static Vector sendRequest(ServerRequest request) {
		try {
			newMessages = false;
			lastResult = parseResponse(request.toString());
			String title = "";
			String message = "";
			RegistrationForm registerOnFail = null;
			// Codes not listed here, including RESULT_OK, leave the message as "", so no alert is
			// shown.
			switch (lastResult) {
			case RESULT_LOGIN_FAILED:
				title = "Couldn't login";
				message = "Check login and password if you" +
						" registered, and register if you are not," +
						" please provide needed information.";
				registerOnFail = new RegistrationForm();
				break;
			case RESULT_NOT_YOUR_TURN:
				title = "Wait please";
				message = "It's not your turn." +
						" Please wait until your opponent makes a move.";
				break;
			case RESULT_MISSING_FIELDS:
				title = "Error";
				message = "Please fill all the fields.";
				break;
			case RESULT_LOGIN_EXISTS:
				title = "Login exists";
				message = "User with this login already exists, please try another.";
				break;
			}
			// Only a reply starting with 'm' sets this, and such a reply always parses to
			// RESULT_OK, so this notice never replaces an error alert.
			if(newMessages) {
				title = "New Messages";
					message = "You have new messages, you can read them using 'Messages' command";
			}
			// This compares references: message is still the interned "" literal unless a case
			// above or the newMessages branch assigned new text.
			if (message != "") {
				// prevent alert from running into alert
				Displayable d = Display.getDisplay(NetMobileChess.instance)
						.getCurrent();
				if (!(d instanceof Alert)) {
					Alert a = new Alert(title, message, null, AlertType.INFO);
					a.setTimeout(Alert.FOREVER);
					if (registerOnFail == null)
						NetMobileChess.setScreen(a);
					else
						NetMobileChess.showAlert(a, registerOnFail);
				}
			}
		} catch (IOException e) {
			// Any IOException from connecting or reading ends up here. It shows a blocking error
			// alert and returns null instead of the reply lines.
			String error = e.getMessage();
			if (error == null || error.length() == 0)
				error = "Vertify your connection to internet";
			Alert a = new Alert("Error", error, null, AlertType.ERROR);
			a.setTimeout(Alert.FOREVER);
			NetMobileChess.setScreen(a);
			return null;
		}
		return responseLines;
	}
	
	private static void log(String msg) {
	}

	/**
	 * Opens a GET connection and follows 301, 302, 303 and 307 responses by reading their Location
	 * header. Each redirecting connection is closed before the next one is opened. The first
	 * response with any other code ends the loop, and that connection is returned still open for
	 * the caller to read.
	 */
	public static HttpConnection openConnection(String url) throws IOException {
		HttpConnection c = null;

		final String originalUrl = url;
		while ( url != null) { // handle redirections
		    c = (HttpConnection) Connector.open(url);
		    c.setRequestMethod(HttpConnection.GET);
		    c.setRequestProperty("User-Agent","MIDP-1.0 CLDC-1.0 " + System.getProperty("microedition.platform") + " " + "0-96");
		    c.setRequestProperty("Content-Language","en-CA");
		    switch (c.getResponseCode()) {
		    case HttpConnection.HTTP_TEMP_REDIRECT:
		    case HttpConnection.HTTP_MOVED_TEMP:
		    case HttpConnection.HTTP_MOVED_PERM:
		    case HttpConnection.HTTP_SEE_OTHER:
		    	url = c.getHeaderField("Location");
		    	// a relative location is made absolute against the current host
		        if (url != null && url.startsWith("/")) {
		        	StringBuffer abUrl = new StringBuffer();
		        	abUrl.append("http://");
		        	abUrl.append(c.getHost());
		        	abUrl.append(':');
		        	abUrl.append(c.getPort());
		        	abUrl.append(url);
		        	url = abUrl.toString();
		        }
		      c.close();
		      break;
		    default:
		      url = null;
		    }
		}
		return c;
	}
	
	/**
	 * Reads the reply character by character. A reply of "mA#B#" sets newMessages and gives the
	 * lines ["A","B"]. A reply of "xA#" gives ["A"], because the first character is always
	 * dropped. A reply starting with "e3" returns 3 at once. Any text after the last '#' is
	 * discarded. An empty reply returns 0 and leaves responseLines null.
	 */
	private static int parseResponse(String url) throws IOException {
		responseLines = null;
		HttpConnection c = openConnection(url);
		if (c == null) return RESULT_NO_CONNECTION;

		InputStream is = null;
		try {
			is = c.openInputStream();
			c.getLength();
			int len = 0;
			int c2 = 0;

			StringBuffer sb = new StringBuffer();
			// the first character is a flag: 'e' followed by an error digit,
			// or 'm' for new messages; the rest are '#'-terminated lines
			while ((c2 = is.read()) != -1) {
				if(len==0)
					switch((char) c2) {
					case 'e':
						int c3 = is.read();
						// If the stream ends right after 'e', read returns -1 and the result is
						// -49, which matches no case in sendRequest.
						return c3 - '0';
					case 'm':
						newMessages = true;
						break;
					default:
						break;
					}
				// The Vector is created on the first non-error character, so a reply that is only
				// a flag yields an empty Vector rather than null.
				if (responseLines == null)
					responseLines = new Vector();
				if (len > 0) {
					switch (c2) {
					case '#':
						responseLines.addElement(sb.toString());
						sb = new StringBuffer();
						break;
					default:
						sb.append((char) c2);
						break;
					}
				}
				len++;
			}
			return 0;
		} finally {
			// the stream and the connection are closed on every return and error
			if (is != null)
				is.close();
			c.close();
		}
	}

	private static void processChar(char c) {
		log("Processing " + c + " " + (byte) c);
		switch (c) {
		case '#':
		case '\n':
			if (lineBuffer != null) {
				responseLines.addElement(lineBuffer.toString());
				lineBuffer = new StringBuffer();
			}
			break;
		default:
			if (lineBuffer == null)
				lineBuffer = new StringBuffer();
			lineBuffer.append(c);
		}
	}

	private static void processBytes(byte[] b) {
		for (int i = 0; i < b.length; i++)
			processChar((char) b[i]);
	}

}
