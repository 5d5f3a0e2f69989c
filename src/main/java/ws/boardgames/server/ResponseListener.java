/*
 * A callback that gets the request's action name and its parsed reply lines.
 */
package ws.boardgames.server;

import java.util.Vector;

public interface ResponseListener {
	void onResponse(String requestAction, Vector responseLines);
}
