package ws.boardgames.Chess;

public class Move
{
	public static final byte NONE = 0;
	/**
	 * -1 means no promotion. toString and fromString treat any non-negative value as a promotion.
	 */
	public byte promotion =  -1;

	Position from = new Position();
	Position to = new Position();

	int player = -1;

	public Move(Move info)
	{
		from.column = info.from.column;
		from.row = info.from.row;
		to.column = info.to.column;
		to.row = info.to.row;
		promotion = info.promotion;
		player = info.player;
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
	 * Writes five digits: from row, from column, to row, to column, player + 1, so player -1
	 * writes 0. A promotion writes only "_" and its value. Each field must stay within 0..9 to
	 * remain one digit.
	 */
	public String toString()
	{
		byte p = (byte)(player + 1);

		if (promotion < 0)
			return "" + from.row + from.column + to.row + to.column + p;
		else
			return "_" + promotion;
	}

	public static Move fromString(String serializedData)
	{
		Move result = new Move();
		// digits: from row, from column, to row, to column, player + 1; a leading '_' or '%' marks a promotion
		if (serializedData.charAt(0) != '_' && serializedData.charAt(0) != '%')
		{
			// Subtracting 48, the character code of '0', turns each digit character into its
			// value.
			result.from.row = (byte)((byte)serializedData.charAt(0) - 48);
			result.from.column = (byte)((byte)serializedData.charAt(1) - 48);
			result.to.row = (byte)((byte)serializedData.charAt(2) - 48);
			result.to.column = (byte)((byte)serializedData.charAt(3) - 48);
			result.player = (byte)((byte)((byte)serializedData.charAt(4) - 48) - 1);
		}
		else
			result.promotion = (byte)((byte)serializedData.charAt(1) - 48);

		return result;
	}

	public boolean equals(Object obj)
	{
		if (obj instanceof Move == false)
			return false;
		Move x = (Move)obj;
		return from.equals(x.from) && to.equals(x.to) && player == x.player;
	}
}
