package ws.boardgames.Chess;

import java.util.Vector;

import javax.microedition.lcdui.List;

import ws.boardgames.server.ResponseListener;

public abstract class ListScreen extends List implements ResponseListener {
	
	protected String listKey;
	
	ListScreen(String title,String listKey) {
		super(title,List.IMPLICIT);
		this.listKey=listKey;
		addCommand(List.SELECT_COMMAND);
	}
	
	protected abstract void clearItems();
	protected abstract void fillItems(Vector items);

	public void onResponse(String key, java.util.Vector values) {
		// Drops responses meant for other requests. The key is compared by reference, so it must
		// be the same String instance as listKey.
		if (listKey != key) return;
		
		NetMobileChess.setScreen(this);
		
		// The selection is captured before the rows are emptied and restored after the refill,
		// while the list still has that row.
		int selectedIndex = getSelectedIndex();
		
		clearItems();

		while (size() > 0) {
			delete(0);
		}

		fillItems(values);
		if (selectedIndex>=0 && selectedIndex<size()) {
			setSelectedIndex(selectedIndex, true);
		}
	}
}
