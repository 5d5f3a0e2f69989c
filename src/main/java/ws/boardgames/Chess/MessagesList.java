/*
 * Lists messages from an "lst_msgs" response. Each message's id and sender are kept in vectors
 * parallel to the rows, so row i maps to messageIds and senders at index i. Select opens that
 * message, Delete sends a delete request for its id, and Reply opens a form addressed to its
 * sender. After a "del_msg" response the list is requested again, and its response refills the
 * rows through ListScreen.onResponse.
 */
package ws.boardgames.Chess;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import ws.boardgames.server.PollThread;
import ws.boardgames.server.ResponseListener;
import ws.boardgames.server.ServerRequest;

public class MessagesList extends ListScreen implements CommandListener, ResponseListener
{
 
    public MessagesList()
    {
		super("Messages","lst_msgs");
        try
        {
            buildForm();
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
    }

    private void buildForm() throws Exception
    {
       setCommandListener(this);
        if (BoardLayout.isNotNokia()) addCommand(NetMobileChess.exitCommand);
        deleteCommand = new Command("Delete",Command.SCREEN,2);
        replyCommand = new Command("Reply",Command.SCREEN,1);
        // The list is still empty here, so this only makes sure Delete and Reply are absent.
        updateCommands();
        addCommand(NetMobileChess.roomsCommand);
        addCommand(NetMobileChess.myGamesCommand);
        addCommand(NetMobileChess.newMessageCommand);
    }

    private Vector messageIds;
    private Vector senders;
    
    private Command deleteCommand;
    private Command replyCommand;
    
    public void commandAction(Command c, Displayable s)
    {
        if (c==List.SELECT_COMMAND) {
			// With no row selected the index is -1 and elementAt throws.
			int p = getSelectedIndex();
			NetMobileChess.showMessage((String) messageIds.elementAt(p));
        } else if (c==deleteCommand) {
            PollThread worker = ServerRequest.deleteMessage(this,
                    (String) messageIds.elementAt(getSelectedIndex()));
            NetMobileChess.setWorker(worker);
        } else if (c==replyCommand) {
        	NetMobileChess.showReply(this,(String)senders.elementAt(getSelectedIndex()));
        } else {
            NetMobileChess.instance.commandAction(c, s);
        }
   }

	/**
	 * The null checks cover the first refill, when neither vector exists yet. Both are then
	 * replaced by new empty vectors.
	 */
	protected void clearItems() {
		if (messageIds!=null)
			messageIds.removeAllElements();
		if (senders!=null)
			senders.removeAllElements();
		messageIds =  new Vector();
		senders = new Vector();
	}
	
	protected void fillItems(Vector messages) {

		// Values come in triples of id, sender and text, shown as "sender text". For example, 6
		// values give 2 rows, and a count that is not a multiple of 3 makes elementAt throw.
		for (int i=0; i<messages.size(); i+=3) {
			messageIds.addElement(messages.elementAt(i));
			senders.addElement((String)messages.elementAt(i+1));
			append( ( ( (String)messages.elementAt(i+1))+" "+((String)messages.elementAt(i+2)) ),null);
		}
		// Delete and Reply are present only while the list has rows and one of them is selected.
		updateCommands();
	}

	public void onResponse(String key,Vector values) {
		// ListScreen.onResponse ignores keys other than this list's, but the lines after it still
		// run for every key.
		super.onResponse(key, values);
		NetMobileChess.setScreen(this);
		if (key == "del_msg") {
			NetMobileChess.setScreen(this);
            // After a deletion the list is fetched again so the removed message disappears.
            NetMobileChess.setWorker(ServerRequest.listMessages(this));
        }
	}
	
	public void updateCommands() {
		if (size()>0 && getSelectedIndex() >=0)
		{
			addCommand(deleteCommand);
			addCommand(replyCommand);
		} else {
			removeCommand(deleteCommand);
			removeCommand(replyCommand);
		}
	}

	public void onShow() {
		
	}
}
