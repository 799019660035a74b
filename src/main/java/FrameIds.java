/**
 * Keys of an animation's frame table. Kind-one records in game.dat number them 0 to 6 in the order
 * of KIND_ONE, as events name the frame they show; kind-two records play one sequence, key 0.
 * String.valueOf of a key is its name.
 */
public class FrameIds {
	public static final FrameIds IDLE = new FrameIds("IDLE");
	public static final FrameIds WALK = new FrameIds("WALK");
	public static final FrameIds JUMP = new FrameIds("JUMP");
	public static final FrameIds DUCK = new FrameIds("DUCK");
	public static final FrameIds SHOT = new FrameIds("SHOT");
	public static final FrameIds HUD_ICON = new FrameIds("HUD_ICON");
	public static final FrameIds STACK_MARK = new FrameIds("STACK_MARK");

	private static final FrameIds[] KIND_ONE = { IDLE, WALK, JUMP, DUCK,
			SHOT, HUD_ICON, STACK_MARK };
	private static final FrameIds[] KIND_TWO = { IDLE };

	private String name;

	/**
	 * With the constructor private, these seven instances are the only keys, so two keys are equal
	 * only if they are the same object.
	 */
	private FrameIds(String name) {
		this.name = name;
	}

	public static FrameIds forKindOne(int key) {
		// A key outside 0 to 6 throws ArrayIndexOutOfBoundsException.
		return KIND_ONE[key];
	}

	public static FrameIds forKindTwo(int key) {
		// Only key 0 is valid; any other throws.
		return KIND_TWO[key];
	}

	public String toString() {
		return name;
	}
}
