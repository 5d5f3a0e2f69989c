/*
 * Lists the tables of one room, building each entry from server data given in triples of table id,
 * white player and black player. The ids go into tableIds in the same order as the list entries.
 * Selecting an entry sends a join request. The Create table command first shows a White/Black
 * list, and selecting from it sends a create request for the room. Both requests are installed
 * through NetMobileChess.setWorker, and their reply makes onResponse open the board with the first
 * three strings of the reply. Other commands go to NetMobileChess.instance.
 */
package ws.boardgames.Chess;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import ws.boardgames.server.ResponseListener;
import ws.boardgames.server.ServerRequest;

public class TableListScreen extends ListScreen implements CommandListener, ResponseListener
{
	private String roomId;
	
	private Command createTableCommand = new Command("Create table", Command.SCREEN, 1);

	/**
	 * Indexed like the visible entries, so a list index maps straight to a table id.
	 */
	protected Vector tableIds = new Vector();
	
	/**
	 * Non-null only while the colour choice is on screen, which tells the two SELECT_COMMAND
	 * sources apart.
	 */
	private List colorList = null;

	public TableListScreen(String roomId, String titleText)
	{
		super(titleText, "lst_tbls");

		this.roomId = roomId;
		
		try
		{
			initCommands();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void initCommands() throws Exception
	{
		this.setCommandListener(this);
		this.addCommand(createTableCommand);
		this.addCommand(NetMobileChess.roomsCommand);
		// The Exit command is added only when the platform property does not start with "nokia".
		if (BoardLayout.isNotNokia())
			this.addCommand(NetMobileChess.exitCommand);
		this.addCommand(NetMobileChess.messagesCommand);
		this.addCommand(NetMobileChess.myGamesCommand);
	}

	private void joinSelected()
	{
		NetMobileChess.setWorker(ServerRequest.joinTable(this, getSelectedTable()));
	}

	public void commandAction(Command c, Displayable s)
	{
		// Both this list and colorList report List.SELECT_COMMAND to this listener.
		if (c == List.SELECT_COMMAND)
		{
			if (colorList != null)
			{
				createTable();
				// Reset so the next selection on the table list joins a table.
				colorList = null;
			}
			else
				joinSelected();
		}
		else if (c == createTableCommand)
			showColorChoice();
		else
			NetMobileChess.instance.commandAction(c, s);
	}
	
	private void showColorChoice()
	{
		colorList = new List("Choose color", List.IMPLICIT);
		colorList.setCommandListener(this);
		colorList.append("White", null);
		colorList.append("Black", null);
		
		NetMobileChess.setScreen(colorList);
	}
	
	private void createTable()
	{
		// Index 0 is "White", so choosing White passes true.
		NetMobileChess.setWorker(
				ServerRequest.createTable(this, roomId, colorList.getSelectedIndex() == 0));	
	}

	protected void fillItems(Vector data)
	{
		int i = 0;
		int last = data.size();
		// Reads three elements per pass; for example, id "t1", white "" and black "p" give the
		// entry "p - black".
		while (i < last)
		{
			StringBuffer sb = new StringBuffer();
			String tableId = (String)data.elementAt(i++);
			tableIds.addElement(tableId);
			String white = (String)data.elementAt(i++);
			String black = (String)data.elementAt(i++);
			
			// A non-empty white name is shown, and otherwise the black name is used.
			boolean myWhite = white.length() != 0; 
			sb.append(myWhite ? white : black).append(myWhite ? " - white" : " - black");
			
			append(sb.toString(), null);
		}
	}

	protected void clearItems()
	{
		tableIds.removeAllElements();
	}

	protected String getSelectedTable()
	{
		int selected = getSelectedIndex();
		return (String)tableIds.elementAt(selected);
	}

	public void onResponse(String operation, Vector data)
	{
		super.onResponse(operation, data);

		// The screen is set back to this list before the reply is checked.
		NetMobileChess.setScreen(this);

		// For a join or create reply, data must start with three strings, which are handed on to
		// openBoard.
		if (operation == "jn_tbl" || operation == "cr_tbl")
		{
			clearItems();
			// The id list is dropped because the screen is left for the board.
			tableIds = null;
			
			NetMobileChess.openBoard(
				(String)data.elementAt(0),
				(String)data.elementAt(1),
				(String)data.elementAt(2));
		}
	}
}
