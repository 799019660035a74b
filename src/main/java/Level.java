import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The map of one level and the play on it. Each cell has a base node drawn behind the player (the
 * default node where it has none) and may have an overlay node drawn in front. The player steps a
 * cell at a time through cells whose base node does not block, and the level tells GameCanvas of
 * items, damage, shots and its end. Events are kept in getContent under their cell, y * width + x.
 */
public class Level {
	public static final int EVENT_SCORE = 0;
	public static final int EVENT_ENERGY = 1;
	public static final int EVENT_LIFE = 2;
	public static final int EVENT_TIME = 3;
	public static final int EVENT_HURT = 4;
	public static final int EVENT_END = 5;
	public static final int EVENT_TARGET = 6;

	/**
	 * The player moves once every STEP_TICS tics, while shots move every tic.
	 */
	private static final int STEP_TICS = 2;
	/**
	 * One cell per player move, so a full jump takes three moves.
	 */
	private static final int JUMP_CELLS = 3;
	/**
	 * Tics of frozen play after a fatal hurt before the level restarts.
	 */
	private static final int DEATH_TICS = 40;

	private GameCanvas game;
	private int width;
	private int height;
	private int viewWidth;
	private int viewBottom;
	private GameEvent[] base;
	private GameEvent[] overlay;
	private GameEvent defaultNode;
	private Hashtable content = new Hashtable();
	private Image background;

	private int top;
	private int left;
	private int cellSize = 8;
	private int anchorX;
	private int anchorY;
	private int viewX;
	private int viewY;

	private int startX;
	private int startY;
	private int startDirection;
	private GameEvent player;
	private GameEvent shot;
	private Vector shots = new Vector();
	private int playerX;
	private int playerY;
	private int direction;
	private boolean ducking;
	private int jumpLeft;
	private int stepTimer;
	private int dying;
	private int tics;
	private int hitCount;
	private boolean animating = true;

	/**
	 * A map of width by height cells, seen in a world area worldW wide that ends worldH pixels
	 * down the screen.
	 */
	public Level(int width, int height, GameCanvas game, int worldW, int worldH) {
		this.width = width;
		this.height = height;
		this.game = game;
		viewWidth = worldW;
		viewBottom = worldH;
		// Cell x, y is at y * width + x. x must stay below width or the index falls into the next
		// row.
		base = new GameEvent[width * height];
		overlay = new GameEvent[width * height];
	}

	/**
	 * The map starts top pixels down and left pixels in, in cells of cellSize pixels.
	 */
	public void configure(int top, int left, int cellSize) {
		this.top = top;
		this.left = left;
		this.cellSize = cellSize;
	}

	/**
	 * Where the view keeps the player: x pixels from its left edge and y from its top, as far as
	 * the map reaches.
	 */
	public void setSpawn(int x, int y) {
		anchorX = x;
		anchorY = y;
	}

	/**
	 * A negative id leaves the choice of background to the game.
	 */
	public void setBackground(int id) {
		if (id >= 0) {
			background = game.loadImage(id);
		}
	}

	public void setBackground(Image image) {
		background = image;
	}

	public Image getBackground() {
		return background;
	}

	public void setBaseNode(int x, int y, GameEvent node) {
		base[y * width + x] = node;
	}

	public GameEvent getBaseNode(int x, int y) {
		return base[y * width + x];
	}

	public void setOverlayNode(int x, int y, GameEvent node) {
		overlay[y * width + x] = node;
	}

	public GameEvent getOverlayNode(int x, int y) {
		return overlay[y * width + x];
	}

	public void setDefaultNode(GameEvent node) {
		defaultNode = node;
	}

	/**
	 * The player starts in cell x, y, facing right for direction 0 and left otherwise.
	 */
	public void setStart(int x, int y, int direction) {
		startX = x;
		startY = y;
		startDirection = direction;
	}

	/**
	 * The start cell's node, which carries the player in slot 0.
	 */
	public GameEvent getStartNode() {
		return getBaseNode(startX, startY);
	}

	public Level getWorld() {
		return this;
	}

	public GameEvent getPlayer() {
		return getStartNode();
	}

	/**
	 * Makes the cell's base node an event of type callback (an EVENT_ constant) with the given
	 * value; canTravel 0 makes the cell block. Messages are not used in play.
	 */
	public void addEvent(int canTravel, int callback, int x, int y, int value,
			byte[] messages) {
		// The cell must already have a base node, or setEvent throws NullPointerException.
		GameEvent node = getBaseNode(x, y);
		node.setEvent(callback, value, canTravel != 0);
		// Hashtable compares keys with equals, so a fresh Integer of the same cell finds this
		// entry later.
		content.put(new Integer(y * width + x), node);
	}

	public Hashtable getContent() {
		return content;
	}

	public void dispose() {
		content.clear();
		shots.removeAllElements();
		base = null;
		overlay = null;
		defaultNode = null;
		background = null;
	}

	public void start() {
		// The player is the node carried in slot 0 of the start cell.
		player = getStartNode().getEntity();
		// One shot node shares the player's animation and is redrawn at every live shot.
		shot = new GameEvent(0, player.getAnimation(), player);
		shot.setFrameId(FrameIds.SHOT);
		shots.removeAllElements();
		hitCount = 0;
		tics = 0;
		resetPlayer();
	}

	public void resetPlayer() {
		playerX = startX;
		playerY = startY;
		player.setOrientation(startDirection);
		jumpLeft = 0;
		dying = 0;
	}

	public void resetInput() {
		stopMoving();
	}

	/**
	 * Keys held when the game pauses are released on the pause menu, which the level never hears.
	 */
	public void pause() {
		stopMoving();
	}

	public void setAnimating(boolean animating) {
		this.animating = animating;
	}

	public int getHitCount() {
		return hitCount;
	}

	public void moveLeft(boolean pressed) {
		move(pressed ? -1 : 0);
	}

	public void moveRight(boolean pressed) {
		move(pressed ? 1 : 0);
	}

	private void move(int to) {
		direction = to;
		ducking = false;
		if (to != 0) {
			// Orientation 1 draws the player mirrored, facing left.
			player.setOrientation(to < 0 ? 1 : 0);
		}
	}

	public void stopMoving() {
		direction = 0;
		ducking = false;
	}

	/**
	 * Only from standing on something; the player rises JUMP_CELLS cells unless blocked.
	 */
	public void jump() {
		// Cells outside the map block, so the bottom row counts as standing on something.
		if (blocks(playerX, playerY + 1)) {
			jumpLeft = JUMP_CELLS;
			ducking = false;
		}
	}

	public void duck() {
		ducking = true;
		direction = 0;
	}

	/**
	 * Nothing while the weapon is overheated or no time is left; a shot spends the time pushed by
	 * a time item, and the saved time comes back when that is gone.
	 */
	public void fire() {
		if (game.isOverheated() || game.getTime() <= 0) {
			return;
		}
		game.fire();
		// Each shot is {column, row, step}, with step +1 when the player faces right and -1 when
		// it faces left.
		shots.addElement(new int[] { playerX, playerY,
				player.getOrientation() == 0 ? 1 : -1 });
		if (game.getTime() <= 0 && game.getStackSize() > 0) {
			game.popTime();
		}
	}

	/**
	 * One frame of play, unless animating is off, then the view.
	 */
	public void draw(Graphics g, int offsetY) {
		if (animating) {
			step();
		}
		int h = viewBottom - top;
		drawView(g, top + offsetY, viewWidth, h, anchorY);
	}

	/**
	 * The view around the player in a band h pixels high from y, without play.
	 */
	public void drawPreview(Graphics g, int y, int w, int h) {
		// The player is kept in the middle of the band's height.
		drawView(g, y, w, h, h / 2);
	}

	private void step() {
		++tics;
		// While dying, shots, moves and the pose all stay as they were, and retryLevel runs once,
		// on the tic that reaches 0.
		if (dying > 0) {
			if (--dying == 0) {
				game.retryLevel();
			}
			return;
		}
		moveShots();
		if (stepTimer > 0) {
			--stepTimer;
		} else {
			stepTimer = STEP_TICS - 1;
			movePlayer();
		}
		FrameIds pose = FrameIds.IDLE;
		if (ducking) {
			pose = FrameIds.DUCK;
		} else if (jumpLeft > 0 || !blocks(playerX, playerY + 1)) {
			pose = FrameIds.JUMP;
		} else if (direction != 0) {
			pose = FrameIds.WALK;
		}
		player.setFrameId(pose);
	}

	private void movePlayer() {
		int x = playerX;
		int y = playerY;
		// While a jump lasts there is no fall. A blocked head ends the jump, and the fall starts
		// on the next move.
		if (jumpLeft > 0) {
			--jumpLeft;
			if (blocks(x, y - 1)) {
				jumpLeft = 0;
			} else {
				--y;
			}
		} else if (!blocks(x, y + 1)) {
			++y;
		}
		// The sideways test uses the row already reached, so a jump or fall can carry the player
		// diagonally.
		if (direction != 0 && !blocks(x + direction, y)) {
			x += direction;
		}
		// Events fire only on a move into a cell, never for standing on one.
		if (x != playerX || y != playerY) {
			playerX = x;
			playerY = y;
			enter(x, y);
		}
	}

	private void enter(int x, int y) {
		GameEvent event = (GameEvent) content.get(new Integer(y * width + x));
		if (event != null) {
			int type = event.getType();
			// Types 0 to 2 are the score, energy and life items. They go to the game and are used
			// up.
			if (type <= EVENT_LIFE) {
				game.onItemCollected(event);
				remove(x, y);
			} else if (type == EVENT_TIME) {
				game.pushTime(event.getValue());
				remove(x, y);
			} else if (type == EVENT_HURT) {
				game.damage(event.getValue());
				if (game.getEnergy() <= 0) {
					game.playMusic(3);
					dying = DEATH_TICS;
				}
			} else if (type == EVENT_END) {
				game.startBonusRound();
			}
		}
		// A teleport does not call enter, so an event at the target cell fires only after the
		// player moves on.
		GameEvent node = base[y * width + x];
		if (node != null && node.hasTarget()) {
			playerX = node.getTargetX();
			playerY = node.getTargetY();
		}
	}

	private void moveShots() {
		// Walking backwards lets removeElementAt drop a shot without skipping the next one.
		for (int i = shots.size() - 1; i >= 0; --i) {
			int[] s = (int[]) shots.elementAt(i);
			s[0] += s[2];
			GameEvent event = null;
			// Without this bound, a column of -1 or width would find an event in the neighbouring
			// row.
			if (s[0] >= 0 && s[0] < width) {
				event = (GameEvent) content.get(new Integer(s[1] * width + s[0]));
			}
			// Shots fly through events of other types unless the cell blocks. A shot that leaves
			// the map is dropped by blocks.
			if (event != null && event.getType() == EVENT_TARGET) {
				++hitCount;
				game.addScore(event.getValue());
				remove(s[0], s[1]);
				shots.removeElementAt(i);
			} else if (blocks(s[0], s[1])) {
				shots.removeElementAt(i);
			}
		}
	}

	private void remove(int x, int y) {
		content.remove(new Integer(y * width + x));
		// The cell then stops blocking and is drawn with the default node.
		base[y * width + x] = null;
	}

	/**
	 * Cells outside the map block.
	 */
	private boolean blocks(int x, int y) {
		if (x < 0 || y < 0 || x >= width || y >= height) {
			return true;
		}
		GameEvent node = base[y * width + x];
		// A cell with no base node lets the player pass.
		return node != null && !node.isPassable();
	}

	/**
	 * Example with cellSize 8, anchor 40, a 100-cell map and size 176. Cell 30 gives min(200, 624)
	 * = 200. Cell 2 gives -24, raised to 0. Cell 99 is capped at 624. A map narrower than the view
	 * always gives 0.
	 */
	private int scroll(int cell, int anchor, int cells, int size) {
		return Math.max(0, Math.min(cell * cellSize - anchor, cells * cellSize
				- size));
	}

	private void drawView(Graphics g, int y, int w, int h, int anchor) {
		viewX = scroll(playerX, anchorX, width, w);
		viewY = scroll(playerY, anchor, height, h);
		// The clip keeps cells cut by the band's edge from being drawn outside it.
		g.setClip(left, y, w, h);
		g.setColor(0);
		g.fillRect(left, y, w, h);
		if (background != null) {
			g.drawImage(background, left, y, Graphics.TOP | Graphics.LEFT);
		}
		int x0 = left - viewX;
		int y0 = y - viewY;
		// Drawing order is base, player, shots, then overlay, so overlay nodes cover the player.
		drawLayer(g, base, defaultNode, x0, y0, w, h);
		drawNode(g, player, x0 + playerX * cellSize, y0 + playerY * cellSize);
		for (int i = 0; i < shots.size(); ++i) {
			int[] s = (int[]) shots.elementAt(i);
			shot.setOrientation(s[2] < 0 ? 1 : 0);
			drawNode(g, shot, x0 + s[0] * cellSize, y0 + s[1] * cellSize);
		}
		drawLayer(g, overlay, null, x0, y0, w, h);
	}

	private void drawLayer(Graphics g, GameEvent[] layer, GameEvent empty,
			int x0, int y0, int w, int h) {
		// The last cell counts even when only partly visible, but never past the map's edge.
		int lastX = Math.min(width - 1, (viewX + w) / cellSize);
		int lastY = Math.min(height - 1, (viewY + h) / cellSize);
		for (int y = viewY / cellSize; y <= lastY; ++y) {
			for (int x = viewX / cellSize; x <= lastX; ++x) {
				GameEvent node = layer[y * width + x];
				drawNode(g, node == null ? empty : node, x0 + x * cellSize, y0 + y
						* cellSize);
			}
		}
	}

	/**
	 * The frame of the node's key that the level's tics have reached: a new one every _TIC tics,
	 * from the node's variant on. Kind-zero animations first wait their delay, play their frames
	 * getTickCount times unless they loop, may run backwards, and a fixed-frame one shows the
	 * variant frame only.
	 */
	private void drawNode(Graphics g, GameEvent node, int x, int y) {
		if (node == null) {
			return;
		}
		Animation a = node.getAnimation();
		FrameIds id = node.getFrameId();
		int count = a.getFrameCount(id);
		if (count == 0) {
			return;
		}
		int tic = a.getTicCount(id);
		// Example: tic 3, delay 10 and tics 25 give index 5. A tic count of 0 always shows the
		// first frame.
		int index = tic > 0 ? Math.max(0, tics - a.getDelay()) / tic : 0;
		if (a.isKindZero()) {
			// Below this limit, an index past count wraps through the % count further down.
			if (!a.isLoopable() && index >= count * a.getTickCount()) {
				index = count - 1;
			}
			if (a.isReversed()) {
				// A non-looping reversed animation ends on frame 0.
				index = count - 1 - index % count;
			}
			if (a.isFixedFrame()) {
				index = 0;
			}
		}
		Frame f = a.getFrame((index + node.getVariant()) % count, id);
		// The node is mirrored when exactly one of flipX and a left orientation holds.
		boolean mirror = a.isFlipX() != (node.getOrientation() != 0);
		int transform = mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
		if (a.isFlipY()) {
			// ROT180 and MIRROR_ROT180 add a vertical flip to the mirrored and unmirrored cases
			// alike.
			transform = mirror ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR_ROT180;
		}
		g.drawRegion(f.getImage(), 0, f.getOffsetY(), f.getWidth(), f
				.getHeight(), transform, x + a.getOffsetX() + f.getX(), y
				+ a.getOffsetY() + f.getY() + a.getOffsetFor(id), Graphics.TOP
				| Graphics.LEFT);
	}
}
