/*
 * Holds one animation's frame table, mapping FrameIds keys to Frame arrays, plus per-key tic
 * counts and offsets stored as strings under the key's text with "_TIC" and "_OFF" suffixes.
 * MapLoader fills the table and picks the constructor by record kind. The short constructor keeps
 * size, flip and offset only and marks kind one. The long one marks kind zero and also keeps loop,
 * delay, tick, priority and direction settings that callers read through the getters.
 */
import java.util.Hashtable;

public class Animation {

	/**
	 * Mixed-key table: FrameIds keys hold Frame arrays, String keys hold numbers as text.
	 */
	protected Hashtable data;
	protected int width;
	protected int height;
	protected boolean flipX;
	protected boolean flipY;

	protected boolean initialized = false;
	protected int offsetX;
	protected int offsetY;

	private boolean loopable;
	private int delay;

	private boolean fixedFrame;

	private int tickCount;
	private int priority;

	private int index;
	private boolean reversed;

	public static final int KIND_ZERO = 0;
	public static final int KIND_ONE = 1;
	public static final int KIND_TWO = 2;

	public static final int MODE_ZERO = 0;
	public static final int MODE_ONE = 1;

	/**
	 * Assigned only by the constructors: KIND_ONE for the short form, KIND_ZERO for the long form,
	 * so KIND_TWO is never set here.
	 */
	private int kind;

	public Animation(Hashtable data, int width, int height, boolean flipX,
			boolean flipY, int offsetX, int offsetY) {
		init(data, width, height, flipX, flipY, offsetX, offsetY);
		kind = KIND_ONE;
	}

	public Animation(Hashtable data, int width, int height, boolean flipX,
			boolean flipY, boolean loopable, int delay, boolean fixedFrame,
			int index, int tickCount, int priority, boolean reversed,
			boolean extraFlag, int offsetX, int offsetY) {
		init(data, width, height, flipX, flipY, offsetX, offsetY);
		kind = KIND_ZERO;

		this.loopable = loopable;
		this.data = data;
		this.delay = delay;

		this.fixedFrame = fixedFrame;
		this.priority = priority;
		this.tickCount = tickCount;
		this.index = index;
		this.reversed = reversed;
	}

	private void init(Hashtable data, int width, int height, boolean flipX,
			boolean flipY, int offsetX, int offsetY) {
		this.data = data;
		this.width = width;
		this.height = height;

		this.flipX = flipX;
		this.flipY = flipY;

		this.offsetX = offsetX;
		this.offsetY = offsetY;

	}

	public boolean isKindOne() {
		return kind == KIND_ONE;
	}

	public boolean isKindZero() {
		return kind == KIND_ZERO;
	}

	public Hashtable getData() {
		return data;
	}

	public int getOffsetX() {
		return offsetX;
	}

	public int getOffsetY() {
		return offsetY;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public boolean isFlipX() {
		return flipX;
	}

	public boolean isFlipY() {
		return flipY;
	}

	/**
	 * A missing or non-numeric entry is swallowed silently and yields 0; the text is built the
	 * same way MapLoader built the key when storing it.
	 */
	public int getTicCount(FrameIds m) {
		int ticks = 0;
		try {
			ticks = Integer.parseInt((String) data.get(String.valueOf(m)
					+ "_TIC"));
		} catch (Exception e) {
		}
		return ticks;
	}

	/**
	 * A key with no frame array counts as 0 frames, so a loop bounded by this count is skipped.
	 */
	public int getFrameCount(FrameIds id) {
		Frame[] t = (Frame[]) (data.get(id));
		if (t != null) {
			return t.length;
		} else {
			return 0;
		}
	}

	/**
	 * index must be below getFrameCount(id); a missing key returns null.
	 */
	public Frame getFrame(int index, FrameIds id) {
		Frame[] t = (Frame[]) (data.get(id));
		if (t == null) {
			return null;
		} else {
			return t[index];
		}
	}

	/**
	 * Same lookup as getTicCount on the "_OFF" key, but a failure prints its stack trace before
	 * returning 0.
	 */
	public int getOffsetFor(FrameIds id) {
		int off = 0;
		try {
			off = Integer.parseInt((String) data.get(String.valueOf(id)
					+ "_OFF"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return off;
	}

	public boolean isReversed() {
		return reversed;
	}

	public int getTickCount() {
		return tickCount;
	}

	public boolean isFixedFrame() {
		return fixedFrame;
	}

	public int getPriority() {
		return priority;
	}

	public boolean isLoopable() {
		return loopable;
	}

	public int getDelay() {
		return delay;
	}
}
