package ws.boardgames.Chess;

import javax.microedition.lcdui.Image;

public class BoardLayout
{
	public final static int LIGHT_SQUARE_COLOR = 0xFFFFFF;
	public final static int DARK_SQUARE_COLOR = 0x000000;
	public final static int LIGHT_TEXT_COLOR = 0xFFFFFF;
	public final static int DARK_TEXT_COLOR = 0x000000;
	
	public static  int theme = 2;
	private static int pieceSet = 0;
	private static int boardOrigin = 0;
	private static boolean flipped = false;

	public static final int SQUARE_SIZE = 16;

	public static int offsetX = 0;
	public static int offsetY = 0;

	public static int enPassantRow = -1;
	public static int castleRow = -1;

	public static int selectedRow = -1;
	public static int selectedCol = -1;

	public static int boardSize = 0;

	public static int highlightFrom[] = {-1, -1};
	public static int highlightTo[] = {-1, -1};

	/**
	 * expectedSize is the board's pixel extent, and each square gets an eighth of it. In the large
	 * layout, offsetY is subtracted first: 128 gives offsetY 16 and boardSize (128 - 16) / 8 = 14.
	 */
	public static void setup(int chessSet, int expectedSize, boolean facingSouth)
	{
		BoardLayout.pieceSet = chessSet;
		BoardLayout.boardOrigin = expectedSize;
		BoardLayout.flipped = facingSouth;

		if (BoardLayout.flipped)
		{
			BoardLayout.offsetX = 0;
			BoardLayout.offsetY = 0;
			BoardLayout.enPassantRow = -1;
			BoardLayout.castleRow = -1;
			BoardLayout.boardSize = expectedSize / 8;
			BoardLayout.selectedRow = chessSet;
			BoardLayout.selectedCol = 0;

			// Two pixels past the eight squares: with boardSize 12 this is 12 * 8 + 2 = 98.
			highlightFrom[0] = BoardLayout.boardSize * 8 + 2;
			highlightTo[0] = BoardLayout.SQUARE_SIZE;
			
			highlightFrom[1] = BoardLayout.boardSize * 8 + 2;
			highlightTo[1] = BoardLayout.SQUARE_SIZE * 1 + (BoardLayout.boardSize - 2) * 4;
		}
		else
		{
			// Below 96 pixels the whole size goes to squares. For example, 88 gives boardSize 11
			// and enPassantRow 11 * 8 + 2 = 90.
			if (expectedSize < 96)
			{
				BoardLayout.offsetX = 0;
				BoardLayout.offsetY = 0;
				BoardLayout.boardSize = expectedSize / 8;
				BoardLayout.enPassantRow = BoardLayout.boardSize * 8 + 2;
				BoardLayout.castleRow = 0;
				BoardLayout.selectedRow = chessSet;
				BoardLayout.selectedCol = 12;

				highlightFrom[0] = BoardLayout.boardSize * 8 + 2;
				highlightTo[0] = BoardLayout.SQUARE_SIZE + 7;
				
				highlightFrom[1] = BoardLayout.boardSize * 8 + 2;
				highlightTo[1] = BoardLayout.SQUARE_SIZE + 4 + (BoardLayout.boardSize - 2) * 4;
			}
			else
			{
				BoardLayout.offsetX = 0;
				BoardLayout.offsetY = 16;
				BoardLayout.boardSize = (expectedSize - BoardLayout.offsetY) / 8;
				BoardLayout.enPassantRow = 0;
				BoardLayout.castleRow = 0;
				BoardLayout.selectedRow = chessSet;
				BoardLayout.selectedCol = 0;

				highlightFrom[0] = BoardLayout.boardSize * 8 + 2;
				highlightTo[0] = BoardLayout.SQUARE_SIZE;
				
				highlightFrom[1] = BoardLayout.boardSize * 8 + 2;
				highlightTo[1] = BoardLayout.SQUARE_SIZE * 1 + (BoardLayout.boardSize - 2) * 4;
			}
		}
	}
	
	public static boolean isNotNokia()
	{
		// The platform name is lowercased first, so any capitalisation of the prefix matches.
		return !System.getProperty("microedition.platform").toLowerCase().startsWith("nokia");
	}
	
	public static int lightColor()
	{
		// Themes up to 2 use plain black and white; higher themes switch to fixed tinted colours.
		return (theme <= 2) ? LIGHT_SQUARE_COLOR : 0xF7FFA1;
	}
	
	public static int darkColor()
	{
		return (theme <= 2) ? DARK_SQUARE_COLOR : 0x8C8E00;
	}
	
	public static int lightTextColor()
	{
		return (theme <= 2) ? LIGHT_TEXT_COLOR : 0xEEF7C8;
	}
	
	public static int darkTextColor()
	{
		return (theme <= 2) ? DARK_TEXT_COLOR : 0x6882AC;
	}
	
	/**
	 * Tries three image sets and returns the first one that loads, or null if none does. A failing
	 * createImage is swallowed and the next path is tried.
	 */
	public static Image loadPieceImage(int piece, boolean whiteSet, boolean lightSquare)
	{
		Image image = null;
		
		String paths[] = {
			"/images/" + piece + (whiteSet ? "w" : "b") + (lightSquare ? "w" : "b") + ".png",
			"/images/10x10/" + piece + (whiteSet ? "w" : "b") + ".png",
			"/images/12x12/" + piece + (whiteSet ? "w" : "b") + ".png"
		};
		
		// order in which the image sets are tried, best fit for the board size first
		int nums[] = {0, 1, 2};
		// Boards over 12 pixels prefer the 12x12 set and boards over 10 prefer the 10x10 set.
		// Smaller boards start with the images drawn per square colour.
		if (BoardLayout.boardSize > 12)
		{
			nums[0] = 2;
			nums[1] = 1;
			nums[2] = 0;			
		}
		else if (BoardLayout.boardSize > 10)
		{
			nums[0] = 1;
			nums[1] = 0;
			nums[2] = 2;
		}
		
		int i = 0;
		while (i < 3)
		{
			try
			{
				image = Image.createImage(paths[nums[i]]);				
			}
			catch (Exception e)
			{
			}
			
			if (image != null)
				break;
			
			i++;
		}
		
		return image;
	}
}
