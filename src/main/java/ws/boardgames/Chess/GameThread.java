/*
 * A Thread subclass that stores the ChessBoardCanvas it is given.
 */
package ws.boardgames.Chess;

public class GameThread extends Thread
{
	private ChessBoardCanvas game = null;

	public GameThread(ChessBoardCanvas game)
	{
		this.game = game;
	}
	
	public void run() {
	}
}
