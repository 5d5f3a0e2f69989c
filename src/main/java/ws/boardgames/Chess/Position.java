/*
 * Represents a board square by column and row, and clamp keeps both values within 0 to 7.
 * Null-tolerant static helpers copy and compare squares. Other helpers draw a dotted border or a
 * line grid inside one square of BoardLayout.squareSize, using the colour set for the opposite
 * shade.
 */
package ws.boardgames.Chess;

import javax.microedition.lcdui.Graphics;

public class Position {

	public static boolean isLightSquare(int col, int row) {
		// Example: (0,0) gives 1 % 2 = 1, so it is not light; (0,1) is light.
		return ((row + col + 1) % 2 == 0 );
	}

	public static void drawBorder(Graphics g,boolean lightSquare) {
		int oldStokeStyle = g.getStrokeStyle();
		// Using the colour of the opposite shade keeps the lines visible against the square.
		ChessBoardCanvas.setSquareColor(g, !lightSquare);
		g.setStrokeStyle(Graphics.DOTTED);
		// drawRect covers width plus one pixel, so subtracting one keeps the rectangle inside the
		// square.
		g.drawRect(0, 0, BoardLayout.squareSize-1
							, BoardLayout.squareSize-1);
		// The stroke style is restored so that later drawing is not dotted.
		g.setStrokeStyle(oldStokeStyle);
	}
	
	/**
	 * horizontal=true draws horizontal lines at y = 0, 2, 4, ...; false draws vertical lines at x =
	 * 0, 2, 4, ...
	 */
	public static void drawGrid(Graphics g,boolean lightSquare, boolean horizontal) {
		ChessBoardCanvas.setSquareColor(g, !lightSquare);
		if (horizontal)
		for (int i = 0; i < BoardLayout.squareSize; i+=2)
		{
			g.drawLine(0, i, BoardLayout.squareSize-1, i);
		}
		else
		for (int i = 0; i < BoardLayout.squareSize; i+=2)
		{
			g.drawLine(i, 0, i, BoardLayout.squareSize-1);
		}
	}
	
	int column;

	int row;

	public void copyFrom(Position other) {
		column = other.column;
		row = other.row;
	}

	public Position() {
	}

	public Position(Position other) {
		super();
		column = other.column;
		row = other.row;
	}

	public Position(int column, int row) {
		this.column = column;
		this.row = row;
	}

	public boolean matches(int col, int row1) {
		return (this.column == col && this.row == row1);
	}

	/**
	 * For example, (-1, 9) becomes (0, 7).
	 */
	public void clamp() {
		column = column > 0 ? column : 0;
		column = column < 8 ? column : 7;
		row = row > 0 ? row : 0;
		row = row < 8 ? row : 7;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof Position))
			return false;
		return this.row == ((Position) obj).row
				&& this.column == ((Position) obj).column;
	}

	/**
	 * This returns null when from is null, allocates a new Position when to is null, and otherwise
	 * overwrites and returns to.
	 */
	public static Position copyInto(Position from, Position to) {
		if (from==null) return null;
		if (to==null) {
			return new Position(from);
		}
		to.copyFrom(from);
		return to;		
	}
	
	public static boolean isSame(Position sq, Position to) {
		if (sq == null)
			return false;
		return sq.equals(to);
	}
	
	/**
	 * This returns the move's destination square, reusing p when it is given.
	 */
	public static Position copyFromPiece(Move f,Position p)
	{
		if (f==null) return null;
		return Position.copyInto(f.to, p);
	}

	public static boolean isAt(Position selectedSquare, int col, int row) {
		if (selectedSquare == null)
			return false;
		return selectedSquare.matches(col, row);
	}


}
