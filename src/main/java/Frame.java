import javax.microedition.lcdui.Image;

/**
 * One frame of an image sheet: width by height pixels from offsetY down the sheet, drawn x and y
 * pixels from the place of the node that shows it.
 */
public class Frame {
	private Image image;
	private int id;
	private int x;
	private int y;
	private int width;
	private int height;
	private int offsetY;

	/**
	 * The frame is cut from column 0 of the image, so frames of one sheet stack down it and
	 * offsetY picks the row where this one starts.
	 */
	public Frame(Image image, int id, int x, int y, int width, int height,
			int offsetY) {
		this.image = image;
		this.id = id;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.offsetY = offsetY;
	}

	public int getId() {
		return id;
	}

	public Image getImage() {
		return image;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getOffsetY() {
		return offsetY;
	}
}
