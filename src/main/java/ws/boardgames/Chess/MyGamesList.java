/*
 * Lists the user's games from a "lst_my_gms_w_nums" response, which carries four values per game.
 * The game id and both player names go into vectors parallel to the rows. Selecting a row opens
 * that game's board through NetMobileChess.openBoard with the values at the same index, and any
 * other command is passed to NetMobileChess.instance.
 */
package ws.boardgames.Chess;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import ws.boardgames.server.ServerRequest;

public class MyGamesList extends ListScreen implements CommandListener
{	

    public MyGamesList()
    {
        super("My Games","lst_my_gms_w_nums");
		try {
			buildForm();
		} catch (Exception e) {
		    e.printStackTrace();
		}
    }
	
	private Image smileIcon = null;
	
	private void buildForm() throws Exception {
		
       setCommandListener(this);
        
        addCommand(NetMobileChess.roomsCommand);
        if (BoardLayout.isNotNokia()) 
        	addCommand(NetMobileChess.exitCommand);
        addCommand(NetMobileChess.messagesCommand);
        
        // If loading the image throws, the constructor only prints the exception, smileIcon stays
        // null, and rows show no icon.
        smileIcon = Image.createImage("/images/smile.png");
	}


    protected Vector gameIds =  new Vector();
    protected Vector firstNames =  new Vector();
    protected Vector secondNames =  new Vector();
    
    protected String selectedGameId()
    {
        // A row must be selected; on an empty list the index is -1 and elementAt throws.
        int i = getSelectedIndex();
        return (String) gameIds.elementAt(i);
    }
    
    private void openSelected()
    {
        String id = selectedGameId();
        int i=getSelectedIndex();
        NetMobileChess.openBoard(id,(String)firstNames.elementAt(i),(String)secondNames.elementAt(i));
    }

    public void commandAction(Command c, Displayable s)
    {
        if (c==List.SELECT_COMMAND) {
            openSelected();
        } else {
            NetMobileChess.instance.commandAction(c, s);
        }        
    }

	protected void fillItems(Vector all) {
		Image icon;
		// i advances inside the body by four per game: id, first name, second name and move
		// number.
		for (int i=0; i<all.size(); )
		{
			StringBuffer br = new StringBuffer();
			String game_id = (String) all.elementAt(i++);
			gameIds.addElement(game_id);
			
			String fst = (String) all.elementAt(i++);
			String snd =  (String) all.elementAt(i++);
			
			firstNames.addElement(fst);
			secondNames.addElement(snd);
			
			String num = (String) all.elementAt(i++);
			// Empty names are shown as " _ " so the row still has a placeholder for each player.
			br.append(fst.length()==0 ? " _ " : fst);
			br.append(" ");
			br.append(snd.length()==0 ? " _ " : snd);
			
			// parity of the move number matched against whether the user is the first player
			icon = (Integer.parseInt(num) % 2 == 0) == fst.toLowerCase().equals(ServerRequest.login.toLowerCase())
					? smileIcon : null;
			append( br.toString(), icon );
        }

     }

	/**
	 * The vectors are emptied in place, so the rows rebuilt by fillItems start again at index 0.
	 */
	protected void clearItems() {
		gameIds.removeAllElements();
		firstNames.removeAllElements();
		secondNames.removeAllElements();
	}
}
