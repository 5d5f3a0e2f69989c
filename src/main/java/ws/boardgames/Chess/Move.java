package ws.boardgames.Chess;

public class Move
{
	public static final byte NONE = 0;
	/**
	 * -1 means a move on the board. toString and fromString treat any non-negative value as a
	 * marker, such as ChessBoardCanvas.RESIGNATION.
	 */
	public byte marker =  -1;

	Position from = new Position();
	Position to = new Position();

	/** The piece type a pawn is promoted to; -1 means no promotion. */
	int promotion = -1;

	public Move(Move info)
	{
		from.column = info.from.column;
		from.row = info.from.row;
		to.column = info.to.column;
		to.row = info.to.row;
		marker = info.marker;
		promotion = info.promotion;
	}

	public Move(Position start, Position end)
	{
		from.column = start.column;
		from.row = start.row;
		to.column = end.column;
		to.row = end.row;
	}

	public Move()
	{
	}
	
	public Move(String serializedData)
	{
	}

	public boolean isSameMove(Move info)
	{
		return from.equals(info.from) && to.equals(info.to);
	}

	/**
	 * Writes five digits: from row, from column, to row, to column, promotion + 1, so promotion -1
	 * writes 0. A marker writes only "_" and its value. Each field must stay within 0..9 to
	 * remain one digit.
	 */
	public String toString()
	{
		if (marker < 0)
			return "" + from.row + from.column + to.row + to.column + (promotion + 1);
		else
			return "_" + marker;
	}

	public static Move fromString(String serializedData)
	{
		Move result = new Move();
		// digits: from row, from column, to row, to column, promotion + 1; a leading '_' or '%' starts a marker
		if (serializedData.charAt(0) != '_' && serializedData.charAt(0) != '%')
		{
			// Subtracting '0' turns each digit character into its value.
			result.from.row = serializedData.charAt(0) - '0';
			result.from.column = serializedData.charAt(1) - '0';
			result.to.row = serializedData.charAt(2) - '0';
			result.to.column = serializedData.charAt(3) - '0';
			result.promotion = serializedData.charAt(4) - '0' - 1;
		}
		else
			result.marker = (byte)(serializedData.charAt(1) - '0');

		return result;
	}

	public boolean equals(Object obj)
	{
		if (obj instanceof Move == false)
			return false;
		Move x = (Move)obj;
		return from.equals(x.from) && to.equals(x.to) && promotion == x.promotion;
	}
}
