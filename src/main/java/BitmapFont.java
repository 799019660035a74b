/*
 * Draws text from a sprite-sheet image cut into fixed-size glyph cells laid out in rows. For each
 * character it sets the clip to one cell at the pen position and draws the whole sheet shifted so
 * only that glyph shows. Characters above 127 and '.' are found through the pairs in charMap; all
 * others map by character code minus 32 and the base offset.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont {

	private Image image;
	private int frameWidth;
	private int frameHeight;
	private int spacing;
	private int columns;
	private int[] charMap;
	
	public static final int ALIGN_LEFT = 0;
	public static final int ALIGN_RIGHT = 1;
	public static final int ALIGN_CENTER = 2;
	
	private int baseOffset = 0;
	private int clipLimit = 0;
	
	public BitmapFont(Image image, int frameWidth, int frameHeight, int spacing, int baseOffset) {
		this.image = image;
		this.baseOffset = baseOffset;
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		this.spacing = spacing;
		// Glyphs per sheet row; a partial cell at the right edge is not counted.
		this.columns = image.getWidth() / frameWidth;
	}
	
	public BitmapFont(Image image, int frameWidth, int frameHeight, int spacing) {
		this(image, frameWidth, frameHeight, spacing, 0);
	}
	
	public void setCharMap(int[] charMap) {
		this.charMap = charMap;
	}
	
	public void setSpacing(int spacing) {
		this.spacing = spacing;
	}
	
	public void setBaseOffset(int offset) {
		baseOffset = offset;
	}
	
	public void setClipLimit(int limit) {
		clipLimit = limit;
	}
	
	public void drawText(int xP, int yP, String txt, Graphics p, int align) {
		
		// Alignment shifts the start left by all or half of measureWidth, e.g. 3 glyphs 8 wide
		// with spacing 1 measure 26, so centering moves 13 left.
		if (align == ALIGN_RIGHT) {
			xP -= measureWidth(txt);
		} else if (align == ALIGN_CENTER) {
			xP -= measureWidth(txt) / 2;
		}
		
		if (txt.equals("")) {
			return;
		}
		
		int length = txt.length();
		
		int oldClipW = p.getClipWidth();
		int oldClipH = p.getClipHeight();
		int oldClipX = p.getClipX();
		int oldClipY = p.getClipY();

		for (int j = 0; j < length; j++) {
			// Upper-casing means lowercase letters reuse the uppercase glyphs.
			char ch = txt.toUpperCase().charAt(j);
			int id = 0;
			if (ch > 127 || ch == '.') {
				// charMap holds (character, glyph) pairs; the last matching pair wins, and no
				// match leaves glyph 0.
				for (int n = 0; n < charMap.length; n += 2) {
					if (charMap[n] == ch) {
						id = charMap[n + 1];
					}
				}
			} else {
				id = ch - 32 - baseOffset;
			}
			
			// With 16 columns, glyph 17 gives row 1 and column 1; the sheet is then drawn 1 cell
			// left and 1 cell up so that cell falls inside the clip.
			int row = id / columns;
			int column = id - row * columns;
			p.setClip(xP + j * frameWidth + spacing * j, yP, frameWidth,
					frameHeight);
			// A nonzero clipLimit further limits drawing to x below that limit, within a fixed
			// 200-pixel height.
			if(clipLimit != 0) {
				p.clipRect(0, 0, clipLimit, 200);
			}
			p.drawImage(image, xP + j * frameWidth + spacing * j - column
					* frameWidth, yP - row * frameHeight, 20);
		}
		// Puts back the caller's clip, which the per-glyph setClip calls replaced.
		p.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
	}
	
	public int measureWidth(String txt) {
		return txt.length() * frameWidth + spacing * (txt.length() - 1);
	}
}
