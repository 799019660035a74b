/*
 * Loads game resources in two stages. loadLevel reads game.dat and mergedimages.dat, turns image
 * regions into Frames and then builds Animation objects into a list addressed by record number.
 * loadMap then reads one map file and builds a Level whose cells take their animations from that
 * list, so loadLevel has to run first. Nodes made for cells are shared where findNode allows, and
 * a node with the animation in slot 15 is shared by every cell using that animation.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class MapLoader {
	/**
	 * Filled by loadMapInfo with one signed byte per entry.
	 */
	protected int[] mapInfo = null;

	private GameCanvas game;
	private int currentMap;
	private final Class resourceClass;
	/**
	 * Shared node for the animation in slot 15, reused for every cell whose animation equals it
	 * and handed to the level as its default node.
	 */
	private GameEvent cachedNode;

	/**
	 * Frames from the current loadLevel, looked up by id while animation records are read and
	 * cleared once they are all built.
	 */
	private Vector loadedFrames;
	/**
	 * Nodes created during one loadMap, kept only so later cells can reuse them.
	 */
	private Vector pendingNodes;
	/**
	 * Index equals the animation record number in game.dat; a slot may hold null when that record
	 * was skipped.
	 */
	private Vector animations;
	/**
	 * Decides whether loadLevel appends slots or replaces them; it turns false only after a load
	 * that succeeds.
	 */
	protected boolean firstLoad = true;

	protected boolean toBoolean(int value) {
		if (value == 0)
			return false;
		return true;
	}

	public MapLoader(GameCanvas game) {
		this.game = game;
		// Plain Object class, used just to open resources by absolute path.
		resourceClass = new Object().getClass();
		loadedFrames = new Vector();
		pendingNodes = new Vector();
		animations = new Vector();
	}

	public void release() {
		cachedNode = null;
		loadedFrames.removeAllElements();
		loadedFrames = null;
	}

	/**
	 * Linear scan returning the first frame with that id, or null when it is absent.
	 */
	private Frame findFrame(int id) {
		Enumeration elements = loadedFrames.elements();
		Frame t = null;
		while (elements.hasMoreElements()) {
			t = (Frame) elements.nextElement();
			if (t.getId() == id)
				return t;
		}
		return null;
	}

	/**
	 * A negative levelId skips reading map info but still reloads animations.
	 */
	public void loadLevel(int levelId) throws Exception {
		try {
			if (levelId >= 0) {
				loadMapInfo(levelId);
			}

			pendingNodes.removeAllElements();
			loadedFrames.removeAllElements();

			System.gc();

			InputStream src = resourceClass.getResourceAsStream("/game.dat");
			DataInputStream str = new DataInputStream(src);

			// The header gives the animation record count, then the image count.
			int animationTotal = str.readInt();
			int tiles = str.readInt();
			Image images[] = new Image[tiles];
			int p = 0;

			try {
				InputStream src2 = new Object().getClass()
						.getResourceAsStream("/mergedimages.dat");
				DataInputStream srcStr = new DataInputStream(src2);
				// Each entry is an id followed by a byte length; an image that fails to read or
				// decode is printed and stays null, and the tables stay aligned.
				for (int i = 0; i < tiles; ++i) {
					int c = str.readInt();
					// An image is decoded only when the animation slot with the same number is
					// still empty; otherwise its bytes are skipped so mergedimages.dat stays in
					// step.
					if (shouldLoad(c) && getAnimation(c) == null) {
						p = str.readInt();

						byte[] data = new byte[p];
						try {
							srcStr.readFully(data);
							images[i] = Image.createImage(data, 0, data.length);
						} catch (Exception err) {
							err.printStackTrace();
						}
					} else {
						p = str.readInt();
						srcStr.skipBytes(p);
						images[i] = null;
					}
				}
				srcStr.close();
			} catch (Exception err) {
				err.printStackTrace();
			}
			// Each frame record is six ints, or 24 bytes; records for images that were skipped or
			// failed to decode are skipped too, which keeps game.dat aligned.
			for (int i = 0; i < tiles; ++i) {
				if (images[i] != null) {
					int c = str.readInt();
					for (int n = 0; n < c; ++n) {
						int x1 = str.readInt();
						int y1 = str.readInt();
						int w1 = str.readInt();
						int h1 = str.readInt();
						int yOff = str.readInt();
						int aId = str.readInt();
						Frame t = new Frame(images[i], aId, x1, y1, w1, h1, yOff);
						loadedFrames.addElement(t);
					}
				} else {
					int c = str.readInt();
					for (int n = 0; n < c; ++n) {
						str.skipBytes(24);
					}
				}
			}
			// Animation record: kind, key count, per key (key, frame count, tics, offset, frame
			// ids), then six ints (24 bytes); kind 2 adds eight more ints (32 bytes).
			for (int i = 0; i < animationTotal; ++i) {
				Hashtable table = new Hashtable();

				int kind = str.readInt();

				// The same gate as for images, so after the first load only empty slots are
				// rebuilt.
				if (shouldLoad(i) && getAnimation(i) == null) {
					int keyCount = str.readInt();
					for (int u1 = 0; u1 < keyCount; ++u1) {
						int key = str.readInt();
						FrameIds k = null;
						// The kind picks which FrameIds lookup turns the stored int into a key.
						if (kind == 1) {
							k = FrameIds.forKindOne(key);
						} else if (kind == 2) {
							k = FrameIds.forKindTwo(key);
						}

						int index = str.readInt();
						Frame frames[] = new Frame[index];

						int ticCount = str.readInt();
						int offsetV = str.readInt();
						for (int h = 0; h < index; ++h) {
							// A frame id whose image was not decoded gives a null entry in the
							// array.
							frames[h] = findFrame(str.readInt());
						}

						table.put(k, frames);

						// The tic and offset values are stored as text, which Animation parses
						// back.
						table.put(String.valueOf(k) + "_TIC", String
								.valueOf(ticCount));
						table.put(String.valueOf(k) + "_OFF", String
								.valueOf(offsetV));
					}

					int width = str.readInt();
					int height = str.readInt();
					int offsetX = str.readInt();
					int offsetY = str.readInt();
					boolean flipX = toBoolean(str.readInt());
					boolean flipY = toBoolean(str.readInt());
					Animation m = null;
					if (kind == 1) {
						m = new Animation(table, width, height, flipX, flipY,
								offsetX, offsetY);
					} else if (kind == 2) {
						boolean loopable = toBoolean(str.readInt());
						int delay = str.readInt();
						int tickCount = str.readInt();
						boolean fixedFrame = toBoolean(str.readInt());
						int index = str.readInt();
						int priority = str.readInt();
						boolean reversed = toBoolean(str.readInt());
						boolean extraFlag = toBoolean(str.readInt());
						m = new Animation(table, width, height, flipX, flipY,
								loopable, delay, fixedFrame, index, tickCount,
								priority, reversed, extraFlag, offsetX, offsetY);
					}

					// The first load appends, so slot i matches record i; later loads overwrite
					// slot i in place.
					if (firstLoad) {
						addAnimation(m);
					} else {
						setAnimation(m, i);
					}
				} else {
					// The skip path reads only the frame count of each key, skipping the 4-byte
					// key, tics and offset, plus 4 bytes per frame id.
					int keyCount = str.readInt();
					for (int u1 = 0; u1 < keyCount; ++u1) {
						str.skipBytes(4);
						int index = str.readInt();
						str.skipBytes(4);
						str.skipBytes(4);
						for (int h = 0; h < index; ++h) {
							str.skipBytes(4);
						}
					}

					str.skipBytes(24);

					if (kind == 2) {
						str.skipBytes(32);
					}
					// A null placeholder keeps later records at their own index on the first load.
					if (firstLoad) {
						addAnimation(null);
					}
				}
			}

			// The Animations already hold their Frame arrays, so this list is no longer needed.
			loadedFrames.removeAllElements();
			System.gc();
			str.close();
			firstLoad = false;
		} catch (Exception err) {

			// Any failure surfaces as a plain Exception carrying only the original message.
			throw new Exception(err.getMessage());
		}
	}

	/**
	 * Reads a one-byte count and then that many signed bytes; a read error is printed and not
	 * passed on.
	 */
	protected void loadMapInfo(int id) {
		try {
			InputStream src = new Object().getClass().getResourceAsStream(
					"/map_info_" + id + ".dat");
			DataInputStream iStr = new DataInputStream(src);
			byte dataSize = iStr.readByte();
			mapInfo = new int[dataSize];
			for (int i = 0; i < dataSize; ++i) {
				mapInfo[i] = iStr.readByte();
			}
			iStr.close();
		} catch (Exception err) {
			err.printStackTrace();
		}
	}

	/**
	 * Filter hook used for both image and animation records; here it accepts every id, and a
	 * subclass may override it.
	 */
	protected boolean shouldLoad(int id) {
		return true;
	}

	/**
	 * A new Level sized by the map header replaces the one passed in; on error the failure is
	 * printed and whatever level holds at that point is returned.
	 */
	public Level loadMap(Level level, int levelId, int worldW, int worldH)
			throws Exception {

		try {
			pendingNodes.removeAllElements();
			loadedFrames.removeAllElements();

			// The shared node exists only when slot 15 is loaded; otherwise any previous value
			// stays.
			Animation idle = getAnimation(15);
			if (idle != null) {
				cachedNode = new GameEvent(0, idle, null);
			}

			InputStream src = resourceClass.getResourceAsStream("/map_"
					+ levelId + ".dat");
			DataInputStream str = new DataInputStream(src);
			// The header is a background id int, width and height bytes, then four record counts.
			int backId = str.readInt();
			int w = str.readByte();

			int h = str.readByte();
			currentMap = levelId;
			GameEvent owner;
			System.gc();

			level = new Level(w, h, game, worldW, worldH);
			level.setBackground(backId);

			int baseCount = str.readInt();
			int overlayCount = str.readInt();
			int baseCopyCount = str.readInt();
			int overlayCopyCount = str.readInt();

			// Base and overlay records are x, y and an actor id byte, and the actor id is also the
			// animation slot.
			for (int i = 0; i < baseCount; ++i) {
				byte x = str.readByte();
				byte y = str.readByte();

				int actorId = str.readByte();
				level.setBaseNode(x, y, getOrCreateNode(actorId,
						getAnimation(actorId), null));
			}

			for (int i = 0; i < overlayCount; ++i) {
				byte x = str.readByte();
				byte y = str.readByte();
				int actorId = str.readByte();
				level.setOverlayNode(x, y, getOrCreateNode(actorId, getAnimation(actorId),
						null));
			}

			// Copy records name an owner cell filled by the loops above; the new node reuses the
			// owner's animation and takes the owner as its parent.
			for (int i = 0; i < baseCopyCount; ++i) {
				byte x = str.readByte();
				byte y = str.readByte();
				byte ownerX = str.readByte();
				byte ownerY = str.readByte();
				owner = level.getBaseNode(ownerX, ownerY);
				level.setBaseNode(x, y, getOrCreateNode(-1, owner
						.getAnimation(), owner));

			}

			for (int i = 0; i < overlayCopyCount; ++i) {
				byte x = str.readByte();
				byte y = str.readByte();
				byte ownerX = str.readByte();
				byte ownerY = str.readByte();
				owner = level.getOverlayNode(ownerX, ownerY);
				level.setOverlayNode(x, y, getOrCreateNode(-1, owner
						.getAnimation(), owner));

			}
			// Clearing stops nodes from being reused outside the cell records.
			pendingNodes.removeAllElements();
			System.gc();
			// The player node uses animation slot 4 and is attached to the start node once
			// setStart has placed it.
			GameEvent player = new GameEvent(0,
					getAnimation(4), null);

			byte startX = str.readByte();
			byte startY = str.readByte();
			byte direction = str.readByte();
			level.setStart(startX, startY, direction);
			byte targetCount = str.readByte();
			level.getStartNode().attach(player, 0);
			// Each target record is 4 bytes: the cell, then its target coordinates.
			for (int i = 0; i < targetCount; ++i) {
				byte cellsX = str.readByte();
				byte cellsY = str.readByte();
				byte targetX = str.readByte();
				byte targetY = str.readByte();
				level.getBaseNode(cellsX, cellsY).setTarget(targetX, targetY);
			}

			byte orientationCount = str.readByte();
			for (int i = 0; i < orientationCount; ++i) {
				byte x = str.readByte();
				byte y = str.readByte();
				byte r = str.readByte();
				level.getBaseNode(x, y).setOrientation(r);
			}

			byte variantCount = str.readByte();
			for (int i = 0; i < variantCount; ++i) {
				byte x = str.readByte();
				byte y = str.readByte();
				byte a = str.readByte();
				level.getBaseNode(x, y).setVariant(a);
			}
			// Each event record holds x, y, an actor byte, a name byte, two ignored bytes,
			// callback and target ints, a text count with -1 meaning none, one ignored flag byte
			// and a travel byte.
			byte eventCount = str.readByte();
			for (int i = 0; i < eventCount; ++i) {
				byte x = str.readByte();
				byte y = str.readByte();

				byte otherActor = str.readByte();
				GameEvent newActor = level.getBaseNode(x, y);
				// Actor 4, 5 or 6 attaches the player with 0, 1 or 2; any other value except -1
				// uses 0.
				if (otherActor != -1) {
					if (otherActor == 4) {
						newActor.attach(player, 0);
					} else if (otherActor == 5) {
						newActor.attach(player, 1);
					} else if (otherActor == 6) {
						newActor.attach(player, 2);
					} else {
						newActor.attach(player, 0);
					}
				}

				int nameID = str.readByte();
				newActor.setFrameId(FrameIds.forKindOne(nameID));
				str.readByte();
				str.readByte();
				int callback = str.readInt();
				int targetID = str.readInt();

				byte textCount = str.readByte();

				byte[] msgs = null;
				if (textCount != -1) {
					msgs = new byte[textCount];
					for (int i2 = 0; i2 < textCount; ++i2) {
						msgs[i2] = str.readByte();
					}
				}
				// The flag is read only to move the stream past it.
				toBoolean(str.readByte());

				int canTravel = str.readByte();

				level.addEvent(canTravel, callback, x, y, targetID, msgs);
			}
			level.setDefaultNode(cachedNode);
			str.close();
		} catch (Exception err) {
			err.printStackTrace();
		}
		return level;
	}

	/**
	 * Returns the shared cached node when the animation matches it; otherwise reuses a pending
	 * match or makes a new node whose first argument is 0 for kind zero and 1 for kind one, and
	 * records it as pending.
	 */
	private GameEvent getOrCreateNode(int id, Animation a,
			GameEvent parent) {
		if (cachedNode != null && a.equals(cachedNode.getAnimation())) {
			return cachedNode;
		}
		GameEvent f = findNode(id, a, parent);
		if (f == null) {
			if (a.isKindZero()) {
				f = new GameEvent(0, a, parent);
			} else if (a.isKindOne()) {
				f = new GameEvent(1, a, parent);
			}
			pendingNodes.addElement(f);
		}
		return f;
	}

	// Reuses a pending node with the same animation and parent, except for the listed actor ids
	private GameEvent findNode(int actorId, Animation a,
			GameEvent parent) {
		Enumeration elements = pendingNodes.elements();
		GameEvent f = null;
		GameEvent parentFound = null;
		boolean otherActor = false;

		while (elements.hasMoreElements()) {
			f = (GameEvent) elements.nextElement();
			if (!f.getAnimation().equals(a))
				continue;
			parentFound = f.getParent();
			// The parent matches when both are null or when they are equal.
			if ((parentFound == null || !parentFound.equals(parent))
					&& (parentFound != null || parent != null))
				continue;
			// This test ignores f, so the listed ids never reuse a node and get a new one each
			// time; copy records pass -1 and can reuse.
			otherActor = (actorId != 0) && (actorId != 1) && (actorId != 3)
					&& (actorId != 4) && (actorId != 5) && (actorId != 6)
					&& (actorId != 7) && (actorId != 8) && (actorId != 9)
					&& (actorId != 10) && (actorId != 38) && (actorId != 40);
			if (otherActor)
				return f;
		}
		return null;
	}

	/**
	 * An id past the end yields null, just like a skipped slot.
	 */
	public Animation getAnimation(int id) {
		if (id >= animations.size()) {
			return null;
		}
		return (Animation) animations.elementAt(id);
	}

	public void addAnimation(Animation a) {
		animations.addElement(a);

	}

	/**
	 * Replaces an existing slot, so actorId must be below the list size; the first loadLevel makes
	 * that true for every record number.
	 */
	public void setAnimation(Animation a, int actorId) {
		animations.setElementAt(a, actorId);
	}

}
