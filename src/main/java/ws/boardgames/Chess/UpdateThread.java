package ws.boardgames.Chess;

/** Workable thread to get game state */
class UpdateThread extends java.lang.Thread {

	ChessBoardCanvas game;

	public UpdateThread(ChessBoardCanvas forGame) {
		game = forGame;
	}

	public void run() {
		try {
			game.logStatus("Thread run ...");
			// A snapshot of the target is taken first. Moves can only be applied forward, so a
			// backward target resets the board to -1 and replays from the start.
			int newIndex = game.targetMoveIndex;

			game.updateCommands();
			if (newIndex < game.currentMoveIndex) {
				game.reset();
				game.currentMoveIndex = -1;
			}
			while (game.currentMoveIndex < newIndex
					&& game.currentMoveIndex < game.moveHistory.size()-1) {
				game.applyMove(game
						.getMove(++game.currentMoveIndex));
			}
					
			Move move = game.getMove(game.currentMoveIndex);
			// Keeps the last move's destination in board.pendingSquare, reusing the existing
			// Position. A null move clears it.
			game.board.pendingSquare = Position.copyFromPiece(move,game.board.pendingSquare);
			game.targetMoveIndex = game.currentMoveIndex;
			game.repaint();
			game.updateCommands();
		} catch (Exception e) {
			System.err.println(e.getMessage());
			e.printStackTrace();
		}
	}
}
