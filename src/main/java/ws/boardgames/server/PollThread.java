package ws.boardgames.server;

import java.util.Vector;

public class PollThread extends Thread {
    private boolean stopped = false;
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
				Vector response = ServerClient.sendRequest(request);
				if (ServerClient.lastResult != ServerClient.RESULT_OK)
					stopped = true;
				if(stopped) return;
				listener.onResponse(request.action, response);
				if(stopped || singleShot) return;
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
