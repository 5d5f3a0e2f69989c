/*
 * Checks move legality, castling, check, promotion and game end by playing moves through the
 * board's key handling, and checks ChessBoard and Move directly. board() builds a position from a
 * piece list. legal() plays a move with Harness.play and reports whether the move history grew, so
 * a refused move leaves the same side to move for the next call.
 */
package ws.boardgames.Chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** The chess rules of the board, played by keys on local boards. */
public class ChessRulesTest extends Harness {
	/** A local board holding only the given pieces, such as "Ke1 Ra1 ke8": upper case is white. */
	private static ChessBoardCanvas board(String pieces) {
		// Every square is emptied first, so the new canvas's starting position is wiped and only
		// the listed pieces remain.
		ChessBoardCanvas board = new ChessBoardCanvas();
		for (int column = 0; column < 8; column++)
			for (int row = 0; row < 8; row++)
				board.board.setPiece(column, row, null);
		// Each token is a letter and then a square. The type is one plus the letter's place in
		// "PNBRQK", so "ra8" puts type 4, black, at column 0, row 7.
		for (String p : pieces.split(" "))
			board.board.setPiece(p.charAt(1) - 'a', p.charAt(2) - '1',
					new Piece("PNBRQK".indexOf(Character.toUpperCase(p.charAt(0))) + 1, Character.isUpperCase(p.charAt(0))));
		return board;
	}

	private static boolean legal(ChessBoardCanvas board, String move) throws Exception {
		// A move counts as accepted only if it added a history entry.
		int before = board.moveHistory.size();
		play(board, move);
		return board.moveHistory.size() > before;
	}

	@Test
	public void eachPieceMovesByItsOwnRule() throws Exception {
		ChessBoardCanvas board = new ChessBoardCanvas();
		// e2e5 is three squares and e2d3 is diagonal with nothing to take, so both are refused;
		// e2e4 is white's move.
		assertFalse(legal(board, "e2e5"));
		assertFalse(legal(board, "e2d3"));
		assertTrue(legal(board, "e2e4"));
		assertFalse(legal(board, "g8g6"));
		assertTrue(legal(board, "g8f6"));
		// f1f3 moves a bishop straight and c1e3 is blocked by the d2 pawn, while f1a6 runs through
		// e2, which e2e4 emptied.
		assertFalse(legal(board, "f1f3"));
		assertFalse(legal(board, "c1e3"));
		assertTrue(legal(board, "f1a6"));
		// a8a6 is blocked by the a7 pawn, so b7a6 takes the bishop. d1d3 is blocked by d2, while
		// d1h5 crosses the emptied e2.
		assertFalse(legal(board, "a8a6"));
		assertTrue(legal(board, "b7a6"));
		assertFalse(legal(board, "d1d3"));
		assertTrue(legal(board, "d1h5"));
		// e8e7 lands on black's own pawn and e1e3 is two king steps. The pawn asserted on a6 is
		// the one that took the bishop.
		assertFalse(legal(board, "e8e7"));
		assertTrue(legal(board, "e7e5"));
		assertFalse(legal(board, "e1e3"));
		assertTrue(legal(board, "e1e2"));
		assertTrue(board.board.isPieceAt(0, 5, Piece.PAWN, false));
	}

	@Test
	public void castlingNeedsFreeSafeSquaresAndAnUnmovedKing() throws Exception {
		ChessBoardCanvas board = board("Ke1 Ra1 Rh1 ke8 ra8 rh8");
		// Castling moves the rook too: short castling puts the h1 rook on f1 (5, 0), and long
		// castling puts the a8 rook on d8 (3, 7).
		assertTrue(legal(board, "e1g1"));
		assertTrue(board.board.isPieceAt(5, 0, Piece.ROOK, true));
		assertTrue(legal(board, "e8c8"));
		assertTrue(board.board.isPieceAt(3, 7, Piece.ROOK, false));

		// These are refused in turn: a knight stands on g1, the rook on f8 attacks f1, which the
		// king crosses, and the rook on e7 gives check.
		assertFalse(legal(board("Ke1 Ng1 Rh1 ke8"), "e1g1"));
		assertFalse(legal(board("Ke1 Rh1 ke8 rf8"), "e1g1"));
		assertFalse(legal(board("Ke1 Rh1 ke8 re7"), "e1g1"));

		// The king goes out and back, so the squares are as before, yet castling is refused
		// because the king has moved.
		ChessBoardCanvas moved = board("Ke1 Rh1 ke8");
		assertTrue(legal(moved, "e1e2"));
		assertTrue(legal(moved, "e8d8"));
		assertTrue(legal(moved, "e2e1"));
		assertTrue(legal(moved, "d8e8"));
		assertFalse(legal(moved, "e1g1"));
	}

	@Test
	public void moveMayNotLeaveTheOwnKingInCheck() throws Exception {
		ChessBoardCanvas board = board("Ke1 Be2 ke8 re7 rf8");
		// The bishop is pinned by the rook on e7, and f1 is covered by the rook on f8, so only d1
		// is allowed.
		assertFalse(legal(board, "e2d3"));
		assertFalse(legal(board, "e1f1"));
		assertTrue(legal(board, "e1d1"));
	}

	@Test
	public void pawnOnTheLastRowBecomesTheChosenPiece() throws Exception {
		ChessBoardCanvas board = board("Ke1 Pb7 kh8");
		// Reaching b8 opens the "Choose figure" list, and its row 3 gives a queen.
		play(board, "b7b8");
		await(List.class, "Choose figure");
		select(3);
		settle(board, 0);
		assertTrue(board.board.isPieceAt(1, 7, Piece.QUEEN, true));
	}

	@Test
	public void mateWinsAndStalemateDraws() throws Exception {
		// Ra8 mates because the king on g6 covers g7 and h7 and the rook covers g8. Qf7 stalemates
		// because h8 is not attacked but g8, g7 and h7 are.
		assertTrue(legal(board("Kg6 Ra1 kh8"), "a1a8"));
		assertEquals("White won!", await(Alert.class, "Game over").getString());
		dismiss();
		assertTrue(legal(board("Kg6 Qf1 kh8"), "f1f7"));
		assertEquals("Draw!", await(Alert.class, "Game over").getString());
		dismiss();
	}

	@Test
	public void boardMovesKeepTheCapturedAndSwappedPieces() {
		ChessBoard board = new ChessBoard();
		// On the starting board, moving the white queen from d1 to d7 returns the black pawn that
		// stood there. SwapPieces then exchanges the queen with the black king on e8.
		Piece captured = board.movePiece(3, 0, 3, 6);
		assertTrue(captured.type == Piece.PAWN && !captured.white);
		assertTrue(board.isPieceAt(3, 6, Piece.QUEEN, true));
		board.SwapPieces(new Position(3, 6), new Position(4, 7));
		assertTrue(board.isPieceAt(3, 6, Piece.KING, false));
		assertTrue(board.isPieceAt(4, 7, Piece.QUEEN, true));
	}

	@Test
	public void moveStringsReadBackTheSameMove() {
		// "14340" reads back as (4, 1) to (4, 3), which is e2 to e4 in the column, row order that
		// play uses, with promotion -1. "61706" gives promotion 5, and "_0" is a forfeit with
		// marker 0.
		Move move = Move.fromString("14340");
		assertTrue(move.from.matches(4, 1) && move.to.matches(4, 3));
		assertTrue(move.isSameMove(Move.fromString("14340")));
		assertEquals(-1, move.promotion);
		assertEquals("14340", move.toString());
		Move promotion = Move.fromString("61706");
		assertEquals(5, promotion.promotion);
		assertEquals("61706", promotion.toString());
		Move forfeit = Move.fromString("_0");
		assertEquals(0, forfeit.marker);
		assertEquals("_0", forfeit.toString());
	}
}
