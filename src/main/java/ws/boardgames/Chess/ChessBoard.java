package ws.boardgames.Chess;

public class ChessBoard
{
	/**
	 * Indexed [column][row]. Rows 0 and 1 start with the white pieces and rows 6 and 7 with the
	 * black ones. A null entry is an empty square.
	 */
	private ChessPiece board[][] = new ChessPiece[8][8];

	public ChessPosition selectedSquare = new ChessPosition();
	public ChessPosition lastSquare = null;
	public ChessPosition pendingSquare = null;

	public ChessBoard()
	{
		// piece types: 1 pawn, 2 knight, 3 bishop, 4 rook, 5 queen, 6 king
		int c;
		for (c = 0; c < 8; c++)
		{
			board[c][1] = new ChessPiece(1, true);
			board[c][6] = new ChessPiece(1, false);
		}
		board[1][0] = new ChessPiece(2, true);
		board[6][0] = new ChessPiece(2, true);
		board[1][7] = new ChessPiece(2, false);
		board[6][7] = new ChessPiece(2, false);

		board[2][0] = new ChessPiece(3, true);
		board[5][0] = new ChessPiece(3, true);
		board[2][7] = new ChessPiece(3, false);
		board[5][7] = new ChessPiece(3, false);

		board[0][0] = new ChessPiece(4, true);
		board[7][0] = new ChessPiece(4, true);
		board[0][7] = new ChessPiece(4, false);
		board[7][7] = new ChessPiece(4, false);

		board[3][0] = new ChessPiece(5, true);
		board[3][7] = new ChessPiece(5, false);
		board[4][0] = new ChessPiece(6, true);
		board[4][7] = new ChessPiece(6, false);
	}
	
	public ChessPiece GetPiece(int col, int row)
	{
		return board[col][row];
	}
	
	public ChessPiece GetPiece(ChessPosition pos)
	{
		return GetPiece(pos.column, pos.row);
	}
	
	/**
	 * Never stores the passed reference. An empty square gets a new ChessPiece built from it, and
	 * an occupied square has copyFrom applied to its existing object. A null piece empties the
	 * square.
	 */
	public void SetPiece(int col, int row, ChessPiece piece)
	{
		if (board[col][row] == null && piece != null)
			board[col][row] = new ChessPiece(piece);
		else if (piece != null)
			board[col][row].copyFrom(piece);
		else if (piece == null)
			board[col][row] = null;
	}
	
	public void SetPiece(ChessPosition pos, ChessPiece piece)
	{
		SetPiece(pos.column, pos.row, piece);
	}
	
	public ChessPiece MovePiece(ChessPosition fromPos, ChessPosition toPos)
	{
		return MovePiece(fromPos.column, fromPos.row, toPos.column, toPos.row);
	}
	
	public ChessPiece MovePiece(int fromCol, int fromRow, int toCol, int toRow)
	{
		ChessPiece result = GetPiece(toCol, toRow);
		SetPiece(toCol, toRow, GetPiece(fromCol, fromRow));
		SetPiece(fromCol, fromRow, null);
		return result;
	}
	
	public boolean HasPiece(int col, int row)
	{
		return GetPiece(col, row) != null;
	}
	
	public boolean HasPiece(ChessPosition pos)
	{
		return GetPiece(pos) != null;
	}
	
	/**
	 * Returns false on an empty square, so callers need no separate null check.
	 */
	public boolean IsPiece(int col, int row, int type, boolean isWhite)
	{
		ChessPiece piece = GetPiece(col, row);
		return piece != null && piece.type == type && piece.white == isWhite;
	}
	
	public void SwapPieces(ChessPosition fromPos, ChessPosition toPos)
	{
		ChessPiece bufPiece = GetPiece(fromPos);
		
		MovePiece(toPos, fromPos);
		SetPiece(toPos, bufPiece);
	}
	
	public void clear()
	{
		for (int col = 0; col < 8; col++)
			for (int row = 0; row < 8; row++)
				board[col][row] = new ChessPiece(100, true);
	}
}
