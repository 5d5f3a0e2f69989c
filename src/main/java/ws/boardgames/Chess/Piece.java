/*
 * Represents a chess piece by a type from PAWN (1) to KING (6) and a colour. Its images are cached
 * in one shared 24-slot array indexed by type, colour and square shade. Each slot is loaded
 * through BoardLayout.loadPieceImage the first time it is needed and reused after that.
 */
package ws.boardgames.Chess;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Piece
{
    public final static byte PAWN = 1;
    public final static byte KNIGHT = 2;
    public final static byte BISHOP = 3;
    public final static byte ROOK = 4;
    public final static byte QUEEN = 5;
    public final static byte KING = 6;
    
    int type = PAWN;
    boolean white;

    static public Image loadImage(int type,boolean white,boolean lightSquare) {

    	if (images==null) {
    		// The array holds 6 types times 2 colours times 2 square shades.
    		images = new Image[6*2*2];
    	}
    	
    	// type must be 1..6. Example: a white queen on a light square gives 6+4+12 = 22; a black
    	// pawn on a dark square gives 0.
    	int i = (white ? 6 : 0)+(type-1)+(lightSquare ? 12 : 0);
    	if (images[i]==null) {
			images[i] = BoardLayout.loadPieceImage(type, white, lightSquare);
		}
 		return images[i];
    }
    
	public static Image[] images = null;
    
    public void draw(Graphics g,boolean lightSquare)
    {
        Image img = loadImage(type,white, lightSquare);
        // When the loader gives no image, nothing is drawn.
        if (img==null) return;
        // The image is anchored at its centre on 0,0, so it lands centred on the current
        // translation origin.
        g.drawImage(img,0,0,Graphics.HCENTER | Graphics.VCENTER);
     }
	public Piece(Piece p)
    {
        // Copying null leaves the defaults: a pawn with white false.
        if (p==null) return;
        type = p.type;
        white = p.white;
    }

    public Piece(int type_,boolean white_)
    {
        type=type_;
        white=white_;
 
    }

    public boolean isSameAs(Piece p)
    {
        if (p==null) return false;
        return p.type==type && p.white==white;

    }

    public boolean promote(int to)
    {
        // Only a pawn changes type, and only to a value from KNIGHT (2) to KING (6); any other
        // call returns false and leaves the piece as it is.
        if (type==PAWN && to >= KNIGHT && to <= KING)
        {
            type=to;
            return true;
        } else return false;
    }

	public void copyFrom(Piece p) {
		this.type = p.type;
		this.white = p.white; 
	}
}
