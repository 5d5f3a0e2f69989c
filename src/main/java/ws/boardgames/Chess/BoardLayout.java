package ws.boardgames.Chess;

import javax.microedition.lcdui.Image;

public class BoardLayout
{
	public final static int LIGHT_SQUARE_COLOR = 0xFFFFFF;
	public final static int DARK_SQUARE_COLOR = 0x000000;
	public final static int LIGHT_TEXT_COLOR = 0xFFFFFF;
	public final static int DARK_TEXT_COLOR = 0x000000;
	
	public static  int numColors = 2;
	private static int width = 0;
	private static int height = 0;
	private static boolean localGame = false;

	public static final int STATUS_HEIGHT = 16;

	public static int offsetX = 0;
	public static int offsetY = 0;

	public static int nameX = -1;
	public static int nameY = -1;

	public static int counterX = -1;
	public static int counterY = -1;

	public static int squareSize = 0;

	public static int capturedX[] = {-1, -1};
	public static int capturedY[] = {-1, -1};

	/**
	 * height is the board's pixel extent, and each square gets an eighth of it. In the large
	 * layout, offsetY is subtracted first: 128 gives offsetY 16 and squareSize (128 - 16) / 8 = 14.
	 */
	public static void setup(int width, int height, boolean localGame)
	{
		BoardLayout.width = width;
		BoardLayout.height = height;
		BoardLayout.localGame = localGame;

		if (BoardLayout.localGame)
		{
			BoardLayout.offsetX = 0;
			BoardLayout.offsetY = 0;
			BoardLayout.nameX = -1;
			BoardLayout.nameY = -1;
			BoardLayout.squareSize = height / 8;
			BoardLayout.counterX = width;
			BoardLayout.counterY = 0;

			// Two pixels past the eight squares: with squareSize 12 this is 12 * 8 + 2 = 98.
			capturedX[0] = BoardLayout.squareSize * 8 + 2;
			capturedY[0] = BoardLayout.STATUS_HEIGHT;
			
			capturedX[1] = BoardLayout.squareSize * 8 + 2;
			capturedY[1] = BoardLayout.STATUS_HEIGHT + (BoardLayout.squareSize - 2) * 4;
		}
		else
		{
			// Below 96 pixels the whole size goes to squares. For example, 88 gives squareSize 11
			// and nameX 11 * 8 + 2 = 90.
			if (height < 96)
			{
				BoardLayout.offsetX = 0;
				BoardLayout.offsetY = 0;
				BoardLayout.squareSize = height / 8;
				BoardLayout.nameX = BoardLayout.squareSize * 8 + 2;
				BoardLayout.nameY = 0;
				BoardLayout.counterX = width;
				BoardLayout.counterY = 12;

				capturedX[0] = BoardLayout.squareSize * 8 + 2;
				capturedY[0] = BoardLayout.STATUS_HEIGHT + 7;
				
				capturedX[1] = BoardLayout.squareSize * 8 + 2;
				capturedY[1] = BoardLayout.STATUS_HEIGHT + 4 + (BoardLayout.squareSize - 2) * 4;
			}
			else
			{
				BoardLayout.offsetX = 0;
				BoardLayout.offsetY = BoardLayout.STATUS_HEIGHT;
				BoardLayout.squareSize = (height - BoardLayout.offsetY) / 8;
				BoardLayout.nameX = 0;
				BoardLayout.nameY = 0;
				BoardLayout.counterX = width;
				BoardLayout.counterY = 0;

				capturedX[0] = BoardLayout.squareSize * 8 + 2;
				capturedY[0] = BoardLayout.STATUS_HEIGHT;
				
				capturedX[1] = BoardLayout.squareSize * 8 + 2;
				capturedY[1] = BoardLayout.STATUS_HEIGHT + (BoardLayout.squareSize - 2) * 4;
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
		// Displays of up to 2 colours use plain black and white; others switch to fixed tinted colours.
		return (numColors <= 2) ? LIGHT_SQUARE_COLOR : 0xF7FFA1;
	}
	
	public static int darkColor()
	{
		return (numColors <= 2) ? DARK_SQUARE_COLOR : 0x8C8E00;
	}
	
	public static int lightTextColor()
	{
		return (numColors <= 2) ? LIGHT_TEXT_COLOR : 0xEEF7C8;
	}
	
	public static int darkTextColor()
	{
		return (numColors <= 2) ? DARK_TEXT_COLOR : 0x6882AC;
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
		
		// order in which the image sets are tried, best fit for the square size first
		int nums[] = {0, 1, 2};
		// Squares over 12 pixels prefer the 12x12 set and squares over 10 prefer the 10x10 set.
		// Smaller squares start with the images drawn per square colour.
		if (BoardLayout.squareSize > 12)
		{
			nums[0] = 2;
			nums[1] = 1;
			nums[2] = 0;			
		}
		else if (BoardLayout.squareSize > 10)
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
