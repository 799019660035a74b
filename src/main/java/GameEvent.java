/**
 * A map node: an animation shown in every cell that shares the node, and up to three nodes it
 * carries. Kind-one nodes block the player; an event set from the map's event section takes its
 * own type, value and passability, which GameCanvas reads through getInfo.
 */
public class GameEvent {
	private int type;
	private int value;
	private boolean passable;
	private Animation animation;
	private GameEvent parent;
	/**
	 * Slots 0 to 2; attach with any other slot throws ArrayIndexOutOfBoundsException.
	 */
	private GameEvent[] slots = new GameEvent[3];
	private FrameIds frameId = FrameIds.IDLE;
	/**
	 * -1 means no target. hasTarget tests only targetX, so a target needs x of 0 or more.
	 */
	private int targetX = -1;
	private int targetY;
	private int orientation;
	private int variant;

	public GameEvent(int type, Animation animation, GameEvent parent) {
		this.type = type;
		this.animation = animation;
		this.parent = parent;
		// Only type 1 blocks until setEvent replaces the passability.
		passable = type != 1;
	}

	public Animation getAnimation() {
		return animation;
	}

	public GameEvent getParent() {
		return parent;
	}

	public void attach(GameEvent node, int slot) {
		slots[slot] = node;
	}

	/**
	 * The node carried in slot 0.
	 */
	public GameEvent getEntity() {
		return slots[0];
	}

	/**
	 * Entering a cell of this node moves the player to cell x, y.
	 */
	public void setTarget(int x, int y) {
		targetX = x;
		targetY = y;
	}

	public boolean hasTarget() {
		return targetX >= 0;
	}

	public int getTargetX() {
		return targetX;
	}

	public int getTargetY() {
		return targetY;
	}

	/**
	 * 0 faces right as drawn, any other value faces left (mirrored).
	 */
	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public int getOrientation() {
		return orientation;
	}

	/**
	 * The frame a cycle starts from, or the one frame a fixed-frame animation shows.
	 */
	public void setVariant(int variant) {
		this.variant = variant;
	}

	public int getVariant() {
		return variant;
	}

	public void setFrameId(FrameIds frameId) {
		this.frameId = frameId;
	}

	public FrameIds getFrameId() {
		return frameId;
	}

	/**
	 * Replaces the passability the constructor took from the type.
	 */
	public void setEvent(int type, int value, boolean passable) {
		this.type = type;
		this.value = value;
		this.passable = passable;
	}

	public boolean isPassable() {
		return passable;
	}

	public GameEvent getInfo() {
		// The node itself, so changes made through it change this node.
		return this;
	}

	public int getType() {
		return type;
	}

	public int getValue() {
		return value;
	}

	public Frame getFrame(int index, FrameIds id) {
		return animation.getFrame(index, id);
	}
}
