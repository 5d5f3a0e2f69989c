package ws.boardgames.Chess;

public class ChessBoard
{
	/**
	 * Indexed [column][row]. Rows 0 and 1 start with the white pieces and rows 6 and 7 with the
	 * black ones. A null entry is an empty square.
	 */
	private Piece board[][] = new Piece[8][8];

	public Position selectedSquare = new Position();
	public Position lastSquare = null;
	public Position pendingSquare = null;

	public ChessBoard()
	{
		// piece types: 1 pawn, 2 knight, 3 bishop, 4 rook, 5 queen, 6 king
		int c;
		for (c = 0; c < 8; c++)
		{
			board[c][1] = new Piece(1, true);
			board[c][6] = new Piece(1, false);
		}
		board[1][0] = new Piece(2, true);
		board[6][0] = new Piece(2, true);
		board[1][7] = new Piece(2, false);
		board[6][7] = new Piece(2, false);

		board[2][0] = new Piece(3, true);
		board[5][0] = new Piece(3, true);
		board[2][7] = new Piece(3, false);
		board[5][7] = new Piece(3, false);

		board[0][0] = new Piece(4, true);
		board[7][0] = new Piece(4, true);
		board[0][7] = new Piece(4, false);
		board[7][7] = new Piece(4, false);

		board[3][0] = new Piece(5, true);
		board[3][7] = new Piece(5, false);
		board[4][0] = new Piece(6, true);
		board[4][7] = new Piece(6, false);
	}
	
	public Piece getPiece(int col, int row)
	{
		return board[col][row];
	}
	
	public Piece getPiece(Position pos)
	{
		return getPiece(pos.column, pos.row);
	}
	
	/**
	 * Never stores the passed reference. An empty square gets a new Piece built from it, and
	 * an occupied square has copyFrom applied to its existing object. A null piece empties the
	 * square.
	 */
	public void setPiece(int col, int row, Piece piece)
	{
		if (board[col][row] == null && piece != null)
			board[col][row] = new Piece(piece);
		else if (piece != null)
			board[col][row].copyFrom(piece);
		else if (piece == null)
			board[col][row] = null;
	}
	
	public void setPiece(Position pos, Piece piece)
	{
		setPiece(pos.column, pos.row, piece);
	}
	
	public Piece movePiece(Position fromPos, Position toPos)
	{
		return movePiece(fromPos.column, fromPos.row, toPos.column, toPos.row);
	}
	
	public Piece movePiece(int fromCol, int fromRow, int toCol, int toRow)
	{
		Piece result = getPiece(toCol, toRow);
		// Emptied first, so setPiece builds a new piece there and result stays the captured one.
		board[toCol][toRow] = null;
		setPiece(toCol, toRow, getPiece(fromCol, fromRow));
		setPiece(fromCol, fromRow, null);
		return result;
	}
	
	public boolean hasPiece(int col, int row)
	{
		return getPiece(col, row) != null;
	}
	
	public boolean hasPiece(Position pos)
	{
		return getPiece(pos) != null;
	}
	
	/**
	 * Returns false on an empty square, so callers need no separate null check.
	 */
	public boolean isPieceAt(int col, int row, int type, boolean isWhite)
	{
		Piece piece = getPiece(col, row);
		return piece != null && piece.type == type && piece.white == isWhite;
	}
	
	public void SwapPieces(Position fromPos, Position toPos)
	{
		Piece bufPiece = getPiece(fromPos);
		
		movePiece(toPos, fromPos);
		setPiece(toPos, bufPiece);
	}
	
	/**
	 * Fills every square with a placeholder of type 100, which matches no real piece, so a shadow
	 * board cleared this way has every square redrawn on the next paint.
	 */
	public void clearBoard()
	{
		for (int col = 0; col < 8; col++)
			for (int row = 0; row < 8; row++)
				board[col][row] = new Piece(100, true);
	}
}
