/*
 * Lists rooms from an "lst_rms" response, which holds room id and name pairs. Row p shows the name
 * at index 2p+1. Selecting it opens that room's tables through NetMobileChess.showTables with the
 * id at 2p and the name.
 */
package ws.boardgames.Chess;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class RoomsList extends ListScreen implements CommandListener
{
 
    public RoomsList()
    {
		super("Rooms","lst_rms");
        buildForm();
    }

    private void buildForm()
    {
       setCommandListener(this);

        if (BoardLayout.isNotNokia()) addCommand(NetMobileChess.exitCommand);
        addCommand(NetMobileChess.myGamesCommand);
        addCommand(NetMobileChess.messagesCommand);
    }

    Vector roomData;
    
    public void commandAction(Command c, Displayable s)
    {
        if (c==List.SELECT_COMMAND) {
            int p=getSelectedIndex();
            // Room ids sit at even indexes and names at odd ones, so row 1 uses indexes 2 and 3.
            NetMobileChess.showTables((String)roomData.elementAt(2*p), (String)roomData.elementAt(2*p + 1));
        } else {
            NetMobileChess.instance.commandAction(c, s);
        }
    }

	protected void clearItems() {
		if (roomData==null) return; 
		roomData.removeAllElements();
		// The reference is dropped because fillItems keeps the response vector itself rather than
		// copying it.
		roomData = null;
	}

	protected void fillItems(Vector items) {
        roomData = items;
        // room id and name pairs
        for (int i=1; i<roomData.size(); i+=2) {
            append((String)roomData.elementAt(i),null);
        }
	}
}
