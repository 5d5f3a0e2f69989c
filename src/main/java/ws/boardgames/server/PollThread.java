/*
 * Runs one ServerRequest on a background thread through ServerClient.sendRequest and passes the
 * reply lines to the ResponseListener on the display's event thread. It stops on stopPolling, on a
 * ServerClient.lastResult other than RESULT_OK, or after the first reply while singleShot is set.
 * If the request or the listener is null, run returns at once.
 */
package ws.boardgames.server;

import java.util.Vector;

import ws.boardgames.Chess.NetMobileChess;

public class PollThread extends Thread {
    private boolean stopped = false;
    /**
     * Private and never reassigned in this class, so run returns after the first reply is queued.
     */
    private boolean singleShot = true; 
    public ServerRequest request;
    public ResponseListener listener;
    		
    public void stopPolling() {
    	this.stopped = true;
    }
    
    public PollThread() {
    }
    
    public PollThread(ResponseListener listener, ServerRequest request) {
    	this.listener = listener;
    	this.request = request;
    }

    public void run() {
		if ((request == null) || (listener == null)) return;
		try {
			while (!stopped) {
				final Vector response = ServerClient.sendRequest(request);
				// lastResult is a static field that sendRequest sets, and it is read right after
				// that call.
				if (ServerClient.lastResult != ServerClient.RESULT_OK)
					stopped = true;
				if(stopped) return;
				// The reply is handled on the display's event thread, after any alert queued for it.
				NetMobileChess.getDisplay().callSerially(new Runnable() {
					public void run() {
						try {
							listener.onResponse(request.action, response);
						}
						catch(Exception ex) {
							System.out.println(ex.getMessage());
						}
					}
				});
				if(stopped || singleShot) return;
				// The minute is slept in six ten-second slices, so a stopPolling call ends the
				// wait within about ten seconds.
				int waitFor = 60000; // 1 minute
				for(int i=0; i<6; i++) {
					Thread.sleep(waitFor / 6);
					if(stopped) return;
				}
			}
		}
		catch(Exception ex) {
			System.out.println(ex.getMessage());
		}		
    }
}
