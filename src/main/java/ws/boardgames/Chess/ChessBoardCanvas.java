/*
 * Shows a chess game on a MIDP Canvas and lets the user move a cursor with the keypad, pick moves,
 * check them and step through the recorded moves, either for two players on one device or against
 * an opponent over a server. A FIRE or 5 key press goes through completeSelection and commitMove,
 * which checks the move with isLegalMove. A local game appends the move at once; a network game
 * sends it and appends it when the "mk_mv" reply reaches onResponse. Moving through moveHistory
 * goes through scheduleReplay, which queues an UpdateThread built on this canvas on the display's
 * serial queue. applyMove updates the board, the captured lists, the castling flags and the side
 * to move. paint redraws into an offscreen image only the squares that differ from shadowBoard.
 */
package ws.boardgames.Chess;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import ws.boardgames.server.ResponseListener;
import ws.boardgames.server.ServerRequest;

public class ChessBoardCanvas extends Canvas implements CommandListener, ResponseListener {
	/**
	 * Captured pieces by colour: index 1 holds white pieces and index 0 black ones, the same
	 * p.white?1:0 rule used by addCapturedPiece and drawCaptured.
	 */
	private Vector[] pieceLists = new Vector[2];
	/**
	 * Set whenever the captured lists change; paint redraws the captured area only while this is
	 * true and then clears it.
	 */
	private boolean boardDirty = true;
	
	public static final byte PIECE_SIZE_UNUSED = 8;
	
	/**
	 * A Move whose marker is zero or more is a special move; applyMove handles this value as a
	 * resignation and leaves the board untouched.
	 */
	public static final byte RESIGNATION = 0;
	public static final byte CASTLE_FLAG=3;
	/**
	 * Result codes passed to showGameOverNotify; any other value is shown as a draw.
	 */
	public static final byte RESULT_BLACK_WIN = 0;
	public static final byte RESULT_DRAW = 1;
	public static final byte RESULT_WHITE_WIN = 2;
	public static final boolean DEBUG_FLAG = false;

	/**
	 * Only the network constructor creates the send, update and forfeit commands; only the local
	 * constructor creates backCommand, so the others stay null for a local game.
	 */
	public Command sendMessageCommand;

	public Command updateCommand;

	public Command forfeitCommand;

	public Command backCommand;
	
	
	public ChessBoard board;
	/**
	 * Holds what was last drawn on each square, plus the marker squares. While it is null,
	 * isSquareChanged reports every square as changed, so the next paint redraws the whole board.
	 */
	private ChessBoard shadowBoard;
	/**
	 * -1 means no move is shown yet; the status line prints currentMoveIndex+1 over the history
	 * size, so the start reads "0/0".
	 */
	public int currentMoveIndex = -1;
	/**
	 * Field initialisers run in order, so this starts at -1 as well.
	 */
	public int targetMoveIndex = currentMoveIndex;
	private Image offscreenImage;
	/**
	 * Move waiting for the server; in a network game it joins moveHistory only when the "mk_mv"
	 * reply arrives.
	 */
	private Move pendingMove;
	private UpdateThread replayThread = null;

	private boolean viewerIsWhite = true; // Orientation for the user
	private boolean whiteToMove;
	private boolean localGame = true;
	private String gameId = null;
	/**
	 * Set in applyMove when a king of that colour moves, including the castling move itself;
	 * isKingMove then refuses castling for that colour.
	 */
	private boolean whiteCastleLost;
	private boolean blackCastleLost;

	/**
	 * Copies of the played moves in order; indices match currentMoveIndex and targetMoveIndex.
	 */
	public Vector moveHistory = new Vector();
	
	
	/**
	 * Local two-player game: only the back command is added, and the board is drawn from white's
	 * side first.
	 */
	public ChessBoardCanvas() {
		super();
		localGame = true;
		gameId = null;
		backCommand = new Command("Back", Command.BACK, 2);
		
		try {
			jbInit();
		}
		catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	public ChessBoardCanvas(String gameId, String whiteSide, String blackSide) {
		super();
		
		localGame = false;
		this.gameId = gameId;
		
		// The viewer plays white when the logged-in name equals whiteSide, ignoring case; the
		// other name becomes the opponent shown in the status line.
		viewerIsWhite = ServerRequest.login.toLowerCase().equals(whiteSide.toLowerCase());

		if (viewerIsWhite) {
			opponentName = blackSide;
		} else {
			opponentName = whiteSide;
		}
		
		sendMessageCommand = new Command("Send Message", Command.SCREEN, 3);
		updateCommand = new Command("Update", Command.SCREEN, 1);
		forfeitCommand = new Command("Forfeit", Command.CANCEL, 2);

		try {
			jbInit();
		}
		catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * reset must run here, before any paint, because paint and drawSquare read board.
	 */
	private void jbInit() throws Exception {
		setCommandListener(this);
		
		reset();

		if (!localGame) {
			addCommand(NetMobileChess.roomsCommand);
			addCommand(NetMobileChess.myGamesCommand);
			addCommand(NetMobileChess.messagesCommand);
			
			setupEmpty();
		} else {
			logStatus("JbInit");
			addCommand(backCommand);
		}
		
		if (BoardLayout.isNotNokia())
			addCommand(NetMobileChess.exitCommand);
	}

	private String opponentName = "";
	
	/**
	 * Queues a move-list request for this game on the shared worker; the reply comes back through
	 * onResponse.
	 */
	protected void requestUpdate() {
		NetMobileChess.setWorker(ServerRequest.getMoveList(this, gameId));
	}

	/**
	 * Returns null on an empty history; onResponse compares against it so a repeated last move is
	 * not appended twice.
	 */
	private Move lastMove() {
		if (moveHistory == null || moveHistory.size() == 0) {
			return null;
		} else {
			return (Move) moveHistory.lastElement();
		}
	}
		
	public void commandAction(Command c, Displayable d) {
		if (c == forfeitCommand) {
			Move m = new Move();
			m.marker = RESIGNATION;
			if (sendMove(m)) {
				// The side to move is the one that loses. sendMove always returns true, so the
				// alert always follows. notify is false, so this path sends no game-over request
				// of its own.
				showGameOverNotify(whiteToMove ? RESULT_BLACK_WIN : RESULT_WHITE_WIN, false);
			}
		} else if (c == List.SELECT_COMMAND) {
			List l = (List) d;
			NetMobileChess.setScreen(this);
			// The chooser lists Knight, Bishop, Rock and Queen in that order, loaded with types 2
			// to 5. Adding 2 to the list index gives that same type, e.g. Queen at index 3 becomes
			// 5.
			commitMove(l.getSelectedIndex()+2);
		} else if (c == updateCommand) {
			// Update is ignored in a local game and while it is the viewer's own turn.
			if (localGame||viewerIsWhite==whiteToMove) return;
			requestUpdate();
		} else if (c == sendMessageCommand) {
			NetMobileChess.showReply(this, opponentName);
		} else if (c == backCommand) {
			NetMobileChess.setScreen(new LoginForm());
		} else {
			// Commands this canvas does not own are passed to the application-wide handler.
			NetMobileChess.instance.commandAction(c, d);
		}

		repaint();
	}
	
	/**
	 * Expects g to be translated to the square's top-left corner; a piece is drawn with the origin
	 * moved to the square's centre and moved back after.
	 */
	private void drawSquare(Graphics g, int x, int y) {
		boolean light = Position.isLightSquare(x, y);

		setSquareColor(g, light);
		
		g.fillRect(0, 0, BoardLayout.squareSize, BoardLayout.squareSize);
		
		Piece p = board.getPiece(x, y);
		if (p != null) {
			g.translate(BoardLayout.squareSize/2, BoardLayout.squareSize/2);
			p.draw(g, light);
			g.translate(-BoardLayout.squareSize/2, -BoardLayout.squareSize/2);
		}
		if (board.selectedSquare.matches(x, y)) {
			// The grid's last argument tells whether it is the viewer's turn, so the cursor and
			// the picked source square can look different while waiting for the opponent.
			Position.drawGrid(g, light, whiteToMove == viewerIsWhite);
		}
		if (Position.isAt(board.lastSquare, x, y)) {
			Position.drawGrid(g, light, whiteToMove == viewerIsWhite);
		}
		if (Position.isAt(board.pendingSquare, x, y)) {
			Position.drawBorder(g, light);
		}
	}

	/**
	 * Lays pieces out in columns of three going down, with one pixel of overlap per cell. After
	 * every third piece it moves one column right and back up. With squareSize 20, pieces sit at y
	 * 0, 19 and 38, and the fourth sits at x 19, y 0.
	 */
	protected void drawCaptured(Graphics g, boolean white) {
		Vector v = pieceLists[white?1:0];

		for (int j=0; j < v.size(); j++) {
			Piece p = (Piece) v.elementAt(j);
			g.translate(BoardLayout.squareSize/2, BoardLayout.squareSize/2);
			p.draw(g, true);
			g.translate(-BoardLayout.squareSize/2, -BoardLayout.squareSize/2);
			g.translate(0, BoardLayout.squareSize-1);
			if ((j+1)%3 == 0) {
				g.translate(BoardLayout.squareSize-1, -(BoardLayout.squareSize-1)*3);
			}
		}
		
		// Restore to zero
		g.translate(-g.getTranslateX(), -g.getTranslateY());
	}
	
	/**
	 * Taken from the first paint's clip and handed to BoardLayout.setup once; the layout is not
	 * computed again afterwards.
	 */
	private int clipHeight = -1, clipWidth = -1;
	protected void paint(Graphics _g) {
		logStatus("repainting");
		try {
			int x = 0; int y = 0;
			int rx = 0; int ry = 0;

			if (clipHeight == -1 || clipWidth == -1) {
				clipHeight = _g.getClipHeight();
				clipWidth = _g.getClipWidth();
				BoardLayout.setup(clipWidth, clipHeight, localGame);
			}
			
			Graphics g;
			
			if (offscreenImage==null) {
				offscreenImage = Image.createImage(clipWidth, clipHeight);
				g = offscreenImage.getGraphics();
				
				// Fill the background once
				g.setColor(BoardLayout.lightTextColor());
				g.fillRect(0, 0, clipWidth, clipHeight);				
			} else {
				g = offscreenImage.getGraphics();
			}

			// Draw the board squares that changed
			g.translate(BoardLayout.offsetX, 7*BoardLayout.squareSize+BoardLayout.offsetY);
			Position pos = new Position();
			for (int i = 0; i<8; i++) {
				for (int j=0; j<8; j++) {
					// The screen cell (i, j) is mapped to a board square through flipCol and
					// flipRow, so a black viewer sees row 7 at the bottom.
					pos.column = flipCol(i);
					pos.row = flipRow(j);
					
					if (isSquareChanged(pos)) {
						x = i*BoardLayout.squareSize;
						y = -j*BoardLayout.squareSize;
							
						// The translation is relative: it moves by the difference from the last
						// drawn cell (rx, ry) rather than going back to the origin each time.
						g.translate(x-rx, y-ry);
						drawSquare(g, pos.column, pos.row);
						rx = x; ry = y;
						
						// Records the drawn piece in shadowBoard, and creates shadowBoard on the
						// first paint; the marker copy made after this loop depends on it
						// existing.
						recordSquare(pos);
					}
				}
			}

			// Restore to zero
			g.translate(-g.getTranslateX(), -g.getTranslateY());
			
			// Copy the square markers into the shadow board
			updateOverlay();

			// Draw captured pieces only when needed
			if (boardDirty) {
				
				g.setColor(BoardLayout.lightTextColor());
					
				// Clears everything right of the board from the higher of the two captured areas
				// down to the bottom before both lists are redrawn.
				int capturedTop = Math.min(BoardLayout.capturedY[0], BoardLayout.capturedY[1]);
				g.fillRect(BoardLayout.squareSize*8, capturedTop,
							clipWidth-BoardLayout.squareSize*8, clipHeight-capturedTop);

				// Slot 0 of capturedX/capturedY holds the viewer's own colour and slot 1 the other
				// colour, whichever side the viewer plays.
				int dx = BoardLayout.capturedX[viewerIsWhite?0:1],
					dy = BoardLayout.capturedY[viewerIsWhite?0:1];
				g.translate(dx, dy);
				drawCaptured(g, viewerIsWhite);
				g.translate(-g.getTranslateX(), -g.getTranslateY());

				dx = BoardLayout.capturedX[viewerIsWhite?1:0];
				dy = BoardLayout.capturedY[viewerIsWhite?1:0];
				g.translate(dx, dy);
				drawCaptured(g, !viewerIsWhite);
				g.translate(-g.getTranslateX(), -g.getTranslateY());

				boardDirty = false;
			}
			g.translate(-g.getTranslateX(), -g.getTranslateY());

			drawStatus(g);
			// Only the finished offscreen image reaches the screen, so partly drawn frames are
			// never shown.
			_g.drawImage(offscreenImage, 0,0, Graphics.TOP|Graphics.LEFT);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Clears the strip above the board and the area right of the board above the captured pieces,
	 * then draws the move counter and, in a network game, the opponent's name.
	 */
	private void drawStatus(Graphics g) {
		g.setColor(BoardLayout.lightTextColor());
		
		g.fillRect(0, 0, clipWidth, BoardLayout.offsetY);

		int capturedTop = Math.min(BoardLayout.capturedY[0], BoardLayout.capturedY[1]);
		g.fillRect(BoardLayout.squareSize*8, BoardLayout.offsetY,
					clipWidth-BoardLayout.squareSize*8, capturedTop-BoardLayout.offsetY);
		
		g.setColor(BoardLayout.darkTextColor());
		// For example, currentMoveIndex 4 with ten moves recorded prints "5/10".
		g.drawString((currentMoveIndex + 1) + "/" + moveHistory.size(),
						BoardLayout.counterX, BoardLayout.counterY,
						Graphics.RIGHT|Graphics.TOP);

		if (!localGame) {
			g.setColor(BoardLayout.darkTextColor());
			if (opponentName != null) {
				g.drawString(opponentName, BoardLayout.nameX, BoardLayout.nameY,
									Graphics.TOP|Graphics.LEFT);
			}
		}
	}
		
	private int flipRow(int y) {
		// For a black viewer, row 0 maps to 7 and row 7 maps to 0.
		return viewerIsWhite ? y : (7-y);
	}
	
	private int flipCol(int x) {
		return viewerIsWhite ? x : (7-x);
	}

	private void showPromotionChooser() {
		List l = new List("Choose figure", List.IMPLICIT);
		l.append("Knight", Piece.loadImage(2, viewerIsWhite, true));
		l.append("Bishop", Piece.loadImage(3, viewerIsWhite, true));
		l.append("Rock", Piece.loadImage(4, viewerIsWhite, true));
		l.append("Queen", Piece.loadImage(5, viewerIsWhite, true));
		l.setCommandListener(this);
		
		NetMobileChess.setScreen(l);
	}
	
	/**
	 * Checks run in this order: show the latest move; pressing on the already picked source square
	 * unpicks it; a square holding one of the viewer's own pieces with at least one legal move
	 * becomes the source; otherwise a source is needed and it must be the viewer's turn before a
	 * move is made.
	 */
	private void completeSelection() {
		logStatus("1");
		showLastMove();
		
		if (Position.isSame(board.lastSquare, board.selectedSquare)) {
			board.lastSquare = null;
			return;						
		}

		Piece p = board.getPiece(board.selectedSquare);
		if (p != null&&p.white==viewerIsWhite&&hasLegalMoveFrom(board.selectedSquare, p.white)) {
			board.lastSquare = Position.copyInto(board.selectedSquare, board.lastSquare);
			return;
		}
		
		if (board.lastSquare == null) {
			return;
		}
		
		if (viewerIsWhite != whiteToMove) {
			return;
		}
		
		p = board.getPiece(board.lastSquare);
		
		// A pawn reaching the last row asks for the promotion piece
		boolean showPromoteMenu = p.type == 1
				&&((p.white&&board.selectedSquare.row==7)||(!p.white&&board.selectedSquare.row==0));

		if (showPromoteMenu) {
			
			showPromotionChooser();
		} else {
			commitMove(-1);
		}
	}
	
	private void commitMove(int promotion) {
		// The move always runs from lastSquare to selectedSquare. An illegal move is dropped
		// without a message, and lastSquare stays picked.
		pendingMove  = new Move(board.lastSquare, board.selectedSquare);
		// -1 means no promotion.
		pendingMove.promotion = promotion;

		if (!isLegalMove(pendingMove, whiteToMove)) {
			return;
		}

		if (!localGame) {
			// A network game only sends here; history and board change when the "mk_mv" reply is
			// handled in onResponse.
			sendMove(pendingMove);
		}
					
		if (localGame) {
			board.lastSquare = null;
			appendMove(pendingMove);
			// In a local game viewerIsWhite follows the side to move, so each player sees the board
			// from their own side.
			viewerIsWhite = !viewerIsWhite;
			logStatus("2");
			showLastMove();
		}
		
	}

	protected void keyPressed(int keyCode) {
		// d reverses the direction for a black viewer, so "up" always moves the cursor away from
		// the viewer on screen.
		int d = viewerIsWhite ? 1 : -1;

		try {
			switch (keyCode) {
				case KEY_NUM5:
					// Selecting only works while the latest move is shown; otherwise the key first
					// jumps the view to the latest move.
					if (currentMoveIndex == moveHistory.size() - 1) {
						completeSelection();
						repaint();
					} else {
						showLastMove();
					}
					return;

				case KEY_NUM1:
					board.selectedSquare.row+=d; board.selectedSquare.column-=d;
					break;
				case KEY_NUM3:
					board.selectedSquare.row+=d; board.selectedSquare.column+=d;
					break;
				case KEY_NUM7:
					board.selectedSquare.row-=d; board.selectedSquare.column-=d;
					break;
				case KEY_NUM9:
					board.selectedSquare.row-=d; board.selectedSquare.column+=d;
					break;
				case KEY_STAR:
					// Star and pound step the view back or forward by one move through the replay
					// queue.
					targetMoveIndex = currentMoveIndex - 1;
					scheduleReplay(targetMoveIndex);
					return;
				case KEY_POUND:
					targetMoveIndex = currentMoveIndex + 1;
					scheduleReplay(targetMoveIndex);
					return;
				default:
			}
			
			logStatus("key pressed: " + getGameAction(keyCode));
			
			switch (getGameAction(keyCode)) {
				case UP:
					board.selectedSquare.row+=d;
					break;
				case LEFT:
					board.selectedSquare.column-=d;
					break;
				case RIGHT:
					board.selectedSquare.column+=d;
					break;
				case DOWN:
					board.selectedSquare.row-=d;
					break;
				case FIRE:
					if (currentMoveIndex == moveHistory.size() - 1) {
						completeSelection();
						repaint();
					} else {
						showLastMove();
					}
					return;
			}
			
			// Keeps the cursor on the board after any straight or diagonal step.
			board.selectedSquare.clamp();
			repaint();
		} catch (Exception e) {
			System.err.println(e.getMessage());
			e.printStackTrace();
		}
	}
	
	private void appendMove(Move move) {
		// Stores a new Move built from the argument, so later changes to pendingMove do not alter
		// the history.
		moveHistory.addElement(new Move(move));
	}

	/**
	 * Returns false when the game ends (resignation, checkmate or no legal reply); in that case
	 * whiteToMove is not flipped and the result alert is shown.
	 */
	public boolean applyMove(Move move) {
		// A RESIGNATION marker: the side to move loses and the board is not touched.
		if (move.marker>=0) {
			switch (move.marker) {
				case RESIGNATION:
					showGameOverNotify(whiteToMove ? RESULT_BLACK_WIN : RESULT_WHITE_WIN, true);
					return false;

			}
		}
		
		Position oldPosition = move.from;
		Position newPosition = move.to;

		if (board.hasPiece(newPosition)) {
			addCapturedPiece(board.getPiece(newPosition));
		}
		int pieceId = board.getPiece(oldPosition).type;
		// Castling also moves the rook
		if (oldPosition.matches(4, 0) && newPosition.matches(6, 0)
				&& pieceId == 6) {
			board.movePiece(7, 0, 5, 0);
		}
		if (oldPosition.matches(4, 0) && newPosition.matches(2, 0)
				&& pieceId == 6) {
			board.movePiece(0, 0, 3, 0);
		}
		if (oldPosition.matches(4, 7) && newPosition.matches(6, 7)
				&& pieceId == 6) {
			board.movePiece(7, 7, 5, 7);
		}
		if (oldPosition.matches(4, 7) && newPosition.matches(2, 7)
				&& pieceId == 6) {
			board.movePiece(0, 7, 3, 7);
		}
		board.movePiece(oldPosition, newPosition);
		// Only a promotion value strictly between PAWN and KING changes the piece, so -1 leaves it
		// as it is.
		if (move.promotion < Piece.KING && move.promotion > Piece.PAWN) {
			board.getPiece(newPosition).promote(move.promotion);
		}
		if (pieceId == 6) {
			if (board.getPiece(newPosition).white) {
				whiteCastleLost = true;
			} else {
				blackCastleLost = true;
			}
		}
		// The check runs for the opponent of the piece just moved. If they have no legal move, an
		// attacked king means the mover wins; an unattacked king ends the game as a draw.
		if (hasNoLegalMoves(!board.getPiece(newPosition).white)) {
			if (isKingAttacked(!board.getPiece(newPosition).white)) {
				showGameOverNotify(board.getPiece(newPosition).white ? RESULT_WHITE_WIN : RESULT_BLACK_WIN, true);
				return false;
			}
			showGameOverNotify(RESULT_DRAW, true);
			return false;
		}
		
		whiteToMove = !whiteToMove;

		if (localGame) {
			// In a local game the view flips for the other player, so dropping shadowBoard forces
			// every square to be redrawn.
			shadowBoard = null;
		} else {
			updateCommands();
		}

		return true;
	}
	
	/**
	 * In a network game, while an older move is shown, update and forfeit are hidden. On the
	 * viewer's turn forfeit is offered; otherwise update is offered.
	 */
	public void updateCommands() {
		if (localGame) {
			addCommand(backCommand);
			return;
		}		
		
		
		
		if (moveHistory != null && moveHistory.size()>0) {
			if (currentMoveIndex != moveHistory.size()-1) {
				hideMoveCommands();
				return;
			}			
		}
		
		addCommand(sendMessageCommand);
		
		if (viewerIsWhite == whiteToMove) {
			removeCommand(updateCommand);
			addCommand(forfeitCommand);
		} else {
			addCommand(updateCommand);
			removeCommand(forfeitCommand);
		}
	}
	
	public void hideMoveCommands() {
		removeCommand(updateCommand);
		removeCommand(forfeitCommand);
	}
	
	boolean sendMove(Move move) {
		// The worker request runs separately; the result always reports true, and the move is
		// appended only in onResponse.
		pendingMove = move;
		NetMobileChess.setWorker(ServerRequest.makeMove(this, gameId, move.toString()));
		return true;
	}

	void showGameOver(byte gameOverType) {
		showGameOverNotify(gameOverType, false);
	}

	void showGameOverNotify(byte gameOverType, boolean notify) {
		gameResult = gameOverType;

		// Only a notified, non-local game end sends the game-over request to the server; the alert
		// is then followed by a fresh LoginForm.
		if (notify && !localGame)
			NetMobileChess.setWorker(ServerRequest.gameOver(this, gameId));

		String textResult;

		switch (gameResult) {
			case RESULT_WHITE_WIN:
				textResult = "White won!";
				break;
			case RESULT_BLACK_WIN:
				textResult = "Black won!";
				break;
			case RESULT_DRAW:
			default:
				textResult = "Draw!";
		}
		
		Alert alert = new Alert("Game over", textResult, null, AlertType.INFO);
		Displayable next = new LoginForm();
		Display.getDisplay(NetMobileChess.instance).setCurrent(alert, next);
	}
	
	private byte gameResult;
	
	private void setupEmpty() {
	}

	public Move getMove(int moveIndex) {
		// Returns null for a negative index, an index past the end, or a null history.
		if (moveHistory == null || moveIndex<0 || moveIndex >=moveHistory.size()) {
			return null;
		}
		return (Move) moveHistory.elementAt(moveIndex);
	}

	
	/**
	 * Does nothing when the view is already at that move. Otherwise it waits for a running replay
	 * to finish before queueing a new UpdateThread, so only one is active at a time.
	 */
	private void scheduleReplay(int moveIndex) {
		if (moveIndex == currentMoveIndex) {
			return;
		}
		
		try {
			// Replays run one after another on the display's event thread, where the screen's
			// commands are changed too.
			if (replayThread!=null&&replayThread.isAlive()) {
				replayThread.join();
			}
		
			replayThread = new UpdateThread(this);
			NetMobileChess.getDisplay().callSerially(replayThread);
		} catch (Exception e) {
			System.err.println(e.getMessage());
			e.printStackTrace();
		}
	}

	private Move currentMove() {
		// Returns null while no move is shown, i.e. while currentMoveIndex is -1.
		if (moveHistory == null || currentMoveIndex <0 || currentMoveIndex > moveHistory.size()-1) {
			return null;
		}

		return (Move) moveHistory.elementAt(currentMoveIndex);
	}

	private void showLastMove() {
		logStatus("setShowMoveLast");
		
		// With ten moves recorded the target is 9; an empty history targets 0.
		if (moveHistory.size()==0) {
			targetMoveIndex = 0;
		} else {
			targetMoveIndex = moveHistory.size()-1;
		}
		
		scheduleReplay(targetMoveIndex);
	}

	/**
	 * k,l are the source column and row, and x,y the target. White pawns move to higher rows and
	 * black ones to lower rows. A two-row step from the start row needs the square passed over to
	 * be empty. Diagonal steps need an enemy piece on the target, and captures onto the last row
	 * need a promotion value strictly between PAWN and KING. For example, a white pawn at (4,1)
	 * may go to (4,3) only if (4,2) and (4,3) are empty.
	 */
	boolean isPawnMoveValid(Move move) {
		int k = move.from.column;
		int l = move.from.row;
		int x = move.to.column;
		int y = move.to.row;

		Piece p2 = board.getPiece(move.to);
		if (board.getPiece(move.from).white) {
			if (k == x && y == l + 1 && l < 7 && p2 == null) {
				return true;
			}
			if (k == x && y == l + 1 && move.promotion > Piece.PAWN && move.promotion < Piece.KING
					&& p2 == null) {
				return true;
			}
			if (l == 1 && k == x && y == 3 && p2 == null
					&& board.getPiece(x, y - 1) == null) {
				return true;
			}
			if (l == y - 1 && k == x - 1 && p2 != null && y < 7 && !p2.white) {
				return true;
			}
			if (l == y - 1 && k == x - 1 && p2 != null && y == 7
					&& move.promotion > Piece.PAWN && move.promotion < Piece.KING && !p2.white) {
				return true;
			}
			if (l == y - 1 && k == x + 1 && p2 != null && y < 7 && !p2.white) {
				return true;
			}
			if (l == y - 1 && k == x + 1 && p2 != null && y == 7
					&& move.promotion > Piece.PAWN && move.promotion < Piece.KING && !p2.white) {
				return true;
			}
		} else {
			if (k == x && y == l - 1 && l > 0 && p2 == null) {
				return true;
			}
			if (k == x && y == 1 && y == 0 && move.promotion > Piece.PAWN && move.promotion < Piece.KING
					&& p2 == null) {
				return true;
			}
			if (l == 6 && k == x && y == 4 && p2 == null
					&& board.getPiece(x, y + 1) == null) {
				return true;
			}
			if (l == y + 1 && k == x - 1 && p2 != null && y > 0 && p2.white) {
				return true;
			}
			if (l == y + 1 && k == x - 1 && p2 != null && y == 0
					&& move.promotion > Piece.PAWN && move.promotion < Piece.KING && p2.white) {
				return true;
			}
			if (l == y + 1 && k == x + 1 && p2 != null && y > 0 && p2.white) {
				return true;
			}
			if (l == y + 1 && k == x + 1 && p2 != null && y == 0
					&& move.promotion > Piece.PAWN && move.promotion < Piece.KING && p2.white) {
				return true;
			}
		}
		return false;
	}

	boolean isKnightMove(Move move) {
		int k = move.from.column;
		int l = move.from.row;
		int x = move.to.column;
		int y = move.to.row;
		// The squared distance is 5 only for the (1,2) and (2,1) jumps, e.g. 1*1 + 2*2. Occupancy
		// is not checked here.
		if ((k - x) * (k - x) + (l - y) * (l - y) == 5) {
			return true;
		}
		return false;
	}

	private boolean isBishopMove(Move move) {
		int k = move.from.column;
		int l = move.from.row;
		int x = move.to.column;
		int y = move.to.row;
		int dk = k < x ? 1 : -1;
		int dl = l < y ? 1 : -1;
		// Equal row and column distances mean the move is diagonal; the loop then walks the
		// squares strictly between source and target and fails on the first piece it finds.
		if (!(y - l == x - k||y - l == k - x)) {
			return false;
		}
		for (int o = k + dk, m = l + dl; o != x; o += dk, m += dl) {
			if (board.hasPiece(o,m)) {
				return false;
			}
		}

		return true;
	}

	boolean isRookMove(Move move) {
		int k = move.from.column;
		int l = move.from.row;
		int x = move.to.column;
		int y = move.to.row;
		// A zero product means the move stays in one row or one column; the loop walks the squares
		// strictly between and fails on any piece.
		if ((k - x) * (l - y) != 0) {
			return false;
		}
		int dk = 0;
		int dl = 0;

		if (k < x) {
			dk = 1;
		}
		if (k > x) {
			dk = -1;
		}
		if (l < y) {
			dl = 1;
		}
		if (l > y) {
			dl = -1;
		}
		int m = l + dl;
		for (int o = k + dk; o != x || m != y; o += dk, m += dl) {
			if (board.getPiece(o, m) != null) {
				return false;
			}
		}
		return true;
	}

	boolean isQueenMove(Move move) {
		if (!isBishopMove(move) && !isRookMove(move)) {
			return false;
		}
		return true;
	}

	private boolean isKingMove(Move move) {
		Position oldPos = move.from;
		Position newPos = move.to;
		int k = oldPos.column;
		int l = oldPos.row;
		int x = newPos.column;
		int y = newPos.row;
		// Castling is allowed only from the king's start square while its flag is unset. The king
		// must not be in check now, the squares between must be empty, a same-coloured type 4
		// piece must sit in the corner, and the square the king crosses must not be attacked.
		// isLegalMove checks the landing square afterwards.
		if (board.getPiece(oldPos).white 
				&& oldPos.matches(4, 0)
				&& !whiteCastleLost) {
			if (newPos.matches(6, 0)) {
				if (isInCheck(null, true)) {
					return false;
				}
				if (!board.hasPiece(5, 0) && !board.hasPiece(6, 0)
						&& board.isPieceAt(7, 0, 4, true)) {
					if (isInCheck(new Move(new Position(4, 0),
							new Position(5, 0)), true)) {
						return false;
					}
					return true;
				}
				return false;
			}
			if (newPos.matches(2, 0)) {
				if (isInCheck(null, true)) {
					return false;
				}
				if (!board.hasPiece(3, 0) && !board.hasPiece(2, 0)
						&& board.isPieceAt(0, 0, 4, true)) {
					if (isInCheck(new Move(new Position(4, 0),
							new Position(3, 0)), true)) {
						return false;
					}
					return true;
				}
				return false;
			}
		}
		if (!board.getPiece(oldPos).white && oldPos.matches(4, 7)
				&& !blackCastleLost) {
			if (newPos.matches(6, 7)) {
				if (isInCheck(null, false)) {
					return false;
				}
				if (!board.hasPiece(5, 7) && !board.hasPiece(6, 7)
						&& board.isPieceAt(7, 7, 4, false)) {
					if (isInCheck(new Move(new Position(4, 7),
							new Position(5, 7)), false)) {
						return false;
					}
					return true;
				}
				return false;
			}
			if (newPos.matches(2, 7)) {
				if (isInCheck(null, false)) {
					return false;
				}
				if (!board.hasPiece(3, 7) && !board.hasPiece(2, 7)
						&& board.isPieceAt(0, 7, 4, false)) {
					if (isInCheck(new Move(new Position(4, 7),
							new Position(3, 7)), false)) {
						return false;
					}
					return true;
				}
				return false;
			}
		}
		// Any other king move must be one step in any direction.
		if (k - x <= 1 && k - x >= -1 && l - y <= 1 && l - y >= -1) {
			return true;
		}
		return false;
	}

	/**
	 * Plays the move on the real board, finds the king of the given colour, and tests every
	 * opposing piece's move onto the king's square with the same rules used for moves. It then
	 * undoes the move and puts back a copy of any piece that was taken, so the board is changed
	 * only while this method runs.
	 */
	boolean isInCheck(Move move, boolean white) {
		boolean inCheck = false;
		Piece p = null;
		if (move != null) {
			if (board.hasPiece(move.to)) {
				p = new Piece(board.getPiece(move.to));
			}
			board.movePiece(move.from, move.to);
		}
		Position enemy = null;
		findKing:
		for (int j = 0; j < 8; j++) {
			for (int j1 = 0; j1 < 8; j1++) {
				if (board.isPieceAt(j, j1, 6, white)) {
					enemy = new Position(j, j1);
					break findKing;
				}
			}
		}

		// One Move is reused for every attacker; only its source is rewritten on each pass.
		Move dstMove = new Move(new Position(), enemy);
		for (int i = 0; i < 8 && !inCheck; i++) {
			for (int k1 = 0; k1 < 8 && !inCheck; k1++) {
				if (!board.hasPiece(i, k1) || board.getPiece(i, k1).white == white) {
					continue;
				}

				dstMove.from.column = i;
				dstMove.from.row = k1;
				switch (board.getPiece(i, k1).type) {
					case 1:
						// A pawn attacking a king on the first or last row would need a promotion
						// piece to pass isPawnMoveValid, so a knight is set as a dummy.
						if (enemy.row == 0 || enemy.row == 7) {
							dstMove.promotion = Piece.KNIGHT;
						}
						if (isPawnMoveValid(dstMove)) {
							inCheck = true;
						}
						break;
					case 2:
						if (isKnightMove(dstMove)) {
							inCheck = true;
						}
						break;
					case 3:
						if (isBishopMove(dstMove)) {
							inCheck = true;
						}
						break;
					case 4:
						if (isRookMove(dstMove)) {
							inCheck = true;
						}
						break;
					case 5:
						if (isQueenMove(dstMove)) {
							inCheck = true;
						}
						break;
					case 6:
						if (isKingMove(dstMove)) {
							inCheck = true;
						}
						break;
				}
			}

		}

		// Puts the moving piece back, then puts the taken copy, or null, back on the target
		// square.
		if (move != null) {
			board.movePiece(move.to, move.from);
			board.setPiece(move.to, p);
		}
		return inCheck;
	}

	/**
	 * Returns true when no piece of that colour has a legal move; applyMove then uses
	 * isKingAttacked to tell checkmate from stalemate.
	 */
	boolean hasNoLegalMoves(boolean white) {
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				if (board.hasPiece(i, j)&& board.getPiece(i, j).white == white
						&& hasLegalMoveFrom(new Position(i, j), white)) {
					return false;
				}
			}
		}

		return true;
	}

	private boolean isKingAttacked(boolean white) {
		return isInCheck(null, white);
	}

	/**
	 * A move onto the first or last row is given a queen as promotion so the promotion rules in
	 * isPawnMoveValid accept it.
	 */
	private Move[] pawnMoves(Position p) {
		// Gives up to four candidate moves (straight, two diagonals and the two-row step); empty
		// slots stay null, and isLegalMove rejects null and off-board entries.
		boolean white = board.getPiece(p).white;
		int dir = white ? 1 : -1;
		Move[] moves = new Move[4];
		moves[0] = new Move(p, new Position(p.column, p.row + dir));
		if (p.row+dir == 0||p.row+dir == 7) {
			moves[0].promotion = Piece.QUEEN;
		}
		if (p.column > 0) {
			moves[1] = new Move(p,
								new Position(p.column - 1, p.row + dir));
			if (p.row+dir == 0||p.row+dir == 7) {
				moves[1].promotion = Piece.QUEEN;
			}
		}
		if (p.row < 7) {
			moves[2] = new Move(p,
								new Position(p.column + 1, p.row + dir));
			if (p.row+dir == 0||p.row+dir == 7) {
				moves[2].promotion = Piece.QUEEN;
			}
		}
		if ((p.row == 1&&white)||(p.row == 6&&!white)) {
			moves[3] = new Move(p,
								new Position(p.column, p.row + 2*dir));
		}

		return moves;
	}

	private boolean isOnBoard(Position p) {
		return (p.row>-1&&p.row<8&&p.column>-1&&p.column<8);
	}
	
	private Move[] knightMoves(Position p) {
		// The offsets with squared length 5 give the eight jumps; only on-board ones are kept, and
		// the remaining slots stay null.
		Move[] moves = new Move[8];
		int k = 0;

		for (int i2 = -2; i2 < 3; i2++) {
			for (int j2 = -2; j2 < 3; j2++) {
				if ((i2*i2+j2*j2) != 5) {
					continue;
				}
				Position p1 = new Position(p.column + i2, p.row + j2);
				if (isOnBoard(p1)) {
					moves[k++] = new Move(p, p1);
				}
			}

		}

		return moves;
	}

	private Move[] diagonalMoves(Position p) {
		Move[] moves = new Move[16];
		int k = 0;
		// Offset 0 adds the square itself on both diagonals; isLegalMove rejects moves from a
		// square onto itself. The two diagonals hold at most 16 on-board squares, counting the
		// centre twice.
		for (int j2 = -7; j2 < 8; j2++) {
			Position p1 = new Position(p.column + j2, p.row + j2);
			if (isOnBoard(p1)) {
				moves[k++] = new Move(p, p1);
			}
			p1 = new Position(p.column + j2, p.row - j2);
			if (isOnBoard(p1)) {
				moves[k++] = new Move(p, p1);
			}
		}

		return moves;
	}

	private Move[] straightMoves(Position p) {
		Move[] moves = new Move[16];
		int k = 0;
		// The row and the column together give exactly 16 entries, including the square itself
		// twice.
		for (int i2 = -7; i2 < 8; i2++) {
			Position p1 = new Position(p.column + i2, p.row);
			if (isOnBoard(p1)) {
				moves[k++] = new Move(p, p1);
			}
			p1 = new Position(p.column, p.row + i2);
			if (isOnBoard(p1)) {
				moves[k++] = new Move(p, p1);
			}
		}

		return moves;
	}

	private Move[] queenMoves(Position p) {
		Move[] moves = new Move[32];
		Move diag[] = diagonalMoves(p);
		Move straight[] = straightMoves(p);
		int k = 0;
		// Diagonal candidates fill slots 0 to 15 and straight candidates slots 16 to 31.
		for (; k<diag.length; k++) {
			moves[k] = diag[k];
		}
		for (int i1 = 0; i1<straight.length; i1++) {
			moves[k+i1] = straight[i1];
		}
		return moves;
	}

	private Move[] kingMoves(Position p) {
		// Only the eight single steps are generated, so castling never counts as a legal move in
		// hasLegalMoveFrom.
		Move moves[] = new Move[8];
		int k = 0;

		for (int j = -1; j < 2; j++) {
			for (int j2 = -1; j2 < 2; j2++) {
				if (j * j + j2 * j2 == 0) {
					continue;
				}
				moves[k++] = new Move(p,
										new Position(p.column + j2, p.row + j));
			}
		}

		return moves;
	}

	/**
	 * Checks run from cheapest to costliest: null, same or off-board squares, ownership and
	 * capturing one's own piece, the piece's move pattern, and finally whether the mover's own
	 * king would be left in check.
	 */
	private boolean isLegalMove(Move m, boolean white) {
		if (m == null) {
			return false;
		}

		Position from = m.from;
		Position to = m.to;

		if (from.equals(to)||!isOnBoard(from)||!isOnBoard(to)) {
			return false;
		}

		if (!board.hasPiece(from)||board.getPiece(from).white != white
				|| board.hasPiece(to)&&board.getPiece(to).white == board.getPiece(from).white) {
			return false;
		}
		
		switch (board.getPiece(from).type) {
			case 1:
				if (!isPawnMoveValid(m)) {
					return false;
				}
				break;
			case 2:
				if (!isKnightMove(m)) {
					return false;
				}
				break;
			case 3:
				if (!isBishopMove(m)) {
					return false;
				}
				break;
			case 4:
				if (!isRookMove(m)) {
					return false;
				}
				break;
			case 5:
				if (!isQueenMove(m)) {
					return false;
				}
				break;
			case 6:
				if (!isKingMove(m)) {
					return false;
				}
				break;
		}

		if (isInCheck(m, board.getPiece(from).white)) {
			return false;
		}
		return true;
	}

	public static void setSquareColor(Graphics g, boolean light) {
		g.setColor(light ? BoardLayout.lightColor() : BoardLayout.darkColor());
	}

	/**
	 * Replaces the board, empties the captured lists and gives white the move; moveHistory,
	 * currentMoveIndex and the castling flags keep their values.
	 */
	public void reset() {
		clearPieceLists();
		board = new ChessBoard();
		whiteToMove = true;
	}

	/**
	 * Copies the marker squares so the next paint can redraw the squares a marker has left as well
	 * as the squares it has moved to.
	 */
	private void updateOverlay() {
		shadowBoard.selectedSquare = Position.copyInto(board.selectedSquare, shadowBoard.selectedSquare);
		shadowBoard.lastSquare = Position.copyInto(board.lastSquare, shadowBoard.lastSquare);
		shadowBoard.pendingSquare = Position.copyInto(board.pendingSquare, shadowBoard.pendingSquare);
	}

	private void recordSquare(Position pos) {
		if (board == null)
			return;

		// Created empty on first use, so the first comparison after creation treats every occupied
		// square as changed.
		if (shadowBoard == null) {
			shadowBoard = new ChessBoard();
			shadowBoard.clearBoard();
		}

		shadowBoard.setPiece(pos, board.getPiece(pos));
	}
	
	private boolean isSquareChanged(Position pos) {
		if (board == null || shadowBoard == null || pos == null) {
			return true;
		}

		// A square that holds a marker now or held one at the last paint is always redrawn.
		if (pos.equals(board.selectedSquare)||pos.equals(shadowBoard.selectedSquare)||
			pos.equals(board.lastSquare)||pos.equals(shadowBoard.lastSquare)||
			pos.equals(board.pendingSquare)||pos.equals(shadowBoard.pendingSquare))
			return true;

		Piece p = board.getPiece(pos);
		Piece sp = shadowBoard.getPiece(pos);
				
		// An empty square counts as changed only if the shadow copy still has a piece there.
		if (p == null) {
			return sp != null;
		} else {
			return !p.isSameAs(sp);
		}
	}
	
	private void clearPieceLists() {
		pieceLists[0] = new Vector();
		pieceLists[1] = new Vector();
		
		boardDirty = true;
	}

	private void addCapturedPiece(Piece p) {
		boardDirty = true;

		Vector v = pieceLists[p.white ? 1 : 0];
		// The newest capture goes to the front of the list, so drawCaptured shows it first; a copy
		// is stored, not the board's piece.
		if (v.size() > 0) {
			v.insertElementAt(new Piece(p), 0);
		} else {
			v.addElement(new Piece(p));
		}
	}
	
	private boolean hasLegalMoveFrom(Position from, boolean white) {
		// Candidates come from the generator for the piece's type; the result is true as soon as
		// one of them passes isLegalMove.
		if (!board.hasPiece(from.column, from.row)||board.getPiece(from.column, from.row).white != white) {
			return false;
		}
		switch (board.getPiece(from).type) {
			case 1:
				Move[] mPawns = pawnMoves(from);
				for (int i = 0; i < mPawns.length; i++)
					if (isLegalMove(mPawns[i], white))
						return true;
				break;
			case 2:
				Move[] mKnights = knightMoves(from);
				for (int i = 0; i < mKnights.length; i++)
					if (isLegalMove(mKnights[i], white))
						return true;
				break;
			case 3:
				Move[] diag = diagonalMoves(from);
				for (int i = 0; i < diag.length; i++)
					if (isLegalMove(diag[i], white))
						return true;
				break;
			case 4:
				Move straight[] = straightMoves(from);
				for (int i = 0; i < straight.length; i++)
					if (isLegalMove(straight[i], white))
						return true;
				break;
			case 5:
				Move queen[] = queenMoves(from);
				for (int i = 0; i < queen.length; i++)
					if (isLegalMove(queen[i], white))
						return true;
				break;
			case 6:
				Move mKings[] = kingMoves(from);
				for (int i = 0; i < mKings.length; i++)
					if (isLegalMove(mKings[i], white))
						return true;
				break;
		}
		return false;
	}
		
	public void onResponse(String operation, Vector response) {
		NetMobileChess.setScreen(this);
		// The full move list is appended in order, skipping empty entries; the view jumps to the
		// last move, the commands are refreshed, and another move-list request is queued.
		if (operation == "gt_mvs") {
			for (int r = 0; r < response.size(); r++) {
				String replyId = (String) response.elementAt(r);
				if (replyId.length() > 0) {
					appendMove(Move.fromString(replyId));
				}
			}
			
			logStatus("4");
			showLastMove();
			
			updateCommands();

			NetMobileChess.setWorker(ServerRequest.getMoveList(this, gameId));
		} else if (operation == "gt_lst_mv") {
			if (response.size() > 0) {
				Move m = Move.fromString((String) response.elementAt(0));

				// A single latest move is appended only when it differs from the last recorded
				// one, so a repeated reply does not add it twice.
				if (m != null && !m.equals(lastMove())) {
					appendMove(m);
					showLastMove();
				}
			}
		} else if (operation == "mk_mv") {
			// The server has accepted the sent move, so it now joins the history and the picked
			// source square is cleared.
			appendMove(pendingMove);
			board.lastSquare = null;
			showLastMove();
			
			NetMobileChess.setWorker(ServerRequest.getMoveList(this, gameId));
		}
	}

	/**
	 * The body is empty, so every status call in this class has no effect.
	 */
	public void logStatus(String status) {
	}
}
