/*
 * Runs one pooled game object. attach binds it to a level record and a pool slot, and enter loads
 * its per-kind tables and start logic. On each tick advanceState dispatches on kindCode to an
 * update method, which turns input, tiles and nearby actors into a command code. tryEntry resolves
 * that code through the kind's entry tables, and applyEntry switches state, sequence, physics
 * flags and sub-state. applyMotion then moves the actor through moveAndCollide against the tile
 * layer and other actors. Positions and speeds are fixed point with 8 fractional bits, and static
 * fields share the player, held item, follower stack and camera offsets across actors.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor {
	/**
	 * slot is the pool index while attached and -1 while free, which is what attach and detach
	 * test. dataIndex selects the level record that readField and writeField address; a negative
	 * value means the actor has no record, so record reads return 0 and record writes are dropped.
	 */
	int slot, dataIndex;
	/**
	 * While positive, detach refuses to free the actor. updateChase raises it with lock when it
	 * spawns a follower and lowers it with unlock before finishing.
	 */
	int lockCount;
	/**
	 * Fixed point with 8 fractional bits: posX >> 8 is the pixel column, so 0x1480 is pixel 20
	 * plus half a pixel.
	 */
	int posX, posY;
	/**
	 * speedX and speedY are added to the position each move. speedZ and speedW are then added to
	 * speedX and speedY, acting as per-tick acceleration. All four are fixed point like the
	 * position.
	 */
	int speedX, speedY, speedZ, speedW;
	int depth;
	boolean flipped;
	int frameSetIndex;
	Animation frames;
	int sequence;
	int kind;
	/**
	 * Every setFlags and clearFlags mask passes through 0x3FFFFFFF, so bits 30 and 31 are never
	 * changed by them. A call such as setFlags(0x42000000) therefore acts on 0x02000000 alone.
	 */
	int flags;
	/**
	 * Short registers addressed by field codes carrying bit 0x2000. Slots 2..5 and 6..9 hold the
	 * two frame rectangles written by loadFrameRegs and read back by copyBounds.
	 */
	short[] registers = new short[0x0A];
	int frameIndex, frameTimer;
	/**
	 * True on the last tick of the last frame of the current sequence, as computed by
	 * updateLastFrame; most update methods treat it as the finished-animation signal.
	 */
	boolean atEnd;
	int paletteIndex;
	/**
	 * Collision layer shared by all actors, one byte per 8x8 tile, filled by loadTileMap.
	 * tileFlags keeps the high nibble of the last in-range tile read by tileAt.
	 */
	static byte[] tileData;
	static int tileWidth, tileHeight;
	static int tileFlags;

	int scriptId;
	int scriptStep = 0;
	static int leftRef, rightRef;
	/**
	 * Camera requests collected by trigger actors during a tick. The low byte is a horizontal
	 * amount, the next byte a vertical amount and bits 24 and up the trigger's sequence;
	 * computeOffsets consumes and clears it.
	 */
	static int pendingCmd;
	static boolean lookAhead;
	/**
	 * Camera offsets in pixels relative to the player, recomputed by computeOffsets each player
	 * tick.
	 */
	static int offsetX, offsetY;

	/**
	 * Movement for this tick in fixed point, produced by moveAndCollide or copied from the speeds,
	 * then added to the position by applyMotion.
	 */
	private int moveDx, moveDy;
	private short[] bounds = new short[4];
	/**
	 * Optional clamp rectangle for resolveAxis. hasClip says whether it applies; without a clip it
	 * is widened to the full short range.
	 */
	private short[] clipBounds = new short[4];
	private boolean hasClip;
	/**
	 * Physics flags copied from the resolved entry. Bit 0x1000000 enables tile collision, 4
	 * enables actor collision and makes the actor findable by the overlap searches, and 0x40 skips
	 * position integration.
	 */
	private int moveFlags;
	private int slideX;
	private boolean flipDir;
	/**
	 * Result bits of the last move. 4 and 8 are horizontal and vertical blocks, 0x20 riding
	 * another actor, 0x8000 running off a linked segment chain and 0x100000 landing while moving
	 * down. They are cleared at the start of each moveAndCollide.
	 */
	private int contactFlags;
	private int bumpId;
	private int ridingId;
	/**
	 * Indexed by the axis that was blocked. When moving toward lower coordinates (axis 0 or 1) the
	 * edge snaps to the far side of the blocking tile; when moving toward higher ones (2 or 3) it
	 * snaps to the tile's near side.
	 */
	private static final short[] edgeBias = { 1, 1, 0, 0 };
	private int[] scratchTarget = new int[4];
	private int[] origBounds = new int[4];
	private short[] movedBounds = new short[4];
	/**
	 * Outputs of hasNeighbor, kept static so the segment walk in moveAndCollide can read them
	 * after each call; walker is the segment being left.
	 */
	private static boolean neighborSide;
	private static boolean movingLeft;
	private static Actor neighbor;
	private static Actor walker;
	static short[] scanBox = new short[4];
	/**
	 * Camera window around a script waypoint, 64 pixels either side horizontally and 72
	 * vertically, passed to the player's setBounds by script command 1.
	 */
	static short[] focusBox = new short[4];
	/**
	 * Width of one entryTable record, 6 normally and 4 when wideEntries is set. It is static, so
	 * it is recomputed before each use.
	 */
	private static byte entryStride = 6;
	/**
	 * Fields filled by resolveEntry and consumed by applyEntry or jumpToEntry. entrySequence stays
	 * -1 when no entry resolved, which is how tryEntry and tryTarget detect failure.
	 */
	private int animTarget;
	private boolean wideEntries;
	private int entryCode;
	private int entrySequence;
	private int holdFrames;
	private boolean reverseDir;
	private int energyCost;
	private int physicsFlags;
	private int nextSubstate;
	private short[] dataShorts;
	private int[] dataOffsets;
	private int[][] subTable;
	private int[] entryTable;
	/**
	 * Effective animation mask, always recomputed as (baseMask | setMask) & ~clearMask, so forced
	 * bits survive a new baseMask until they are explicitly cleared.
	 */
	private int activeMask;
	private int baseMask, setMask, clearMask;
	/**
	 * Any state with bit 0x4000 is terminal. advanceState finishes the actor on 0x4002 or 0x4003,
	 * and the update methods skip applyMotion for terminal states.
	 */
	int state;
	private int prevState;
	private int stateTicks;
	private int traits;
	private int kindCode;
	private int subState, prevSubState;
	private Actor partner;
	private int partnerId;
	/**
	 * The actor's record rectangle in pixels, kept by syncBounds and used as a trigger area or a
	 * clip region.
	 */
	public short[] boundsCopy = new short[4];
	/**
	 * Per-kind scratch values: patrol limits for enemies, a bounce count for chasers, a message id
	 * and shown latch for message triggers, and a speed cap for hazards.
	 */
	private int range;
	private int rangeLimit;
	public int energy;
	private int pendingAction;
	private int searchCursor;
	/**
	 * Segment actor the mover is standing on or walking along; kept between ticks so
	 * moveAndCollide can follow linked segments.
	 */
	private Actor slopeRef;
	public static Actor player;
	public static int pickupCount;
	public static int scoreCount;
	public static int scrollLock;
	public static int lives;
	public static Actor focusActor;
	private static Actor heldItem;
	private static Actor otherPlayer;
	private static boolean started;
	private static boolean sliding;
	private static boolean jumping;
	private static boolean kickedRight, kickedLeft;
	private static boolean bounceHeld;
	private static boolean swapping;
	private static int stuckTicks;
	private static int focusNeighbor;
	private static int cooldown;
	private static boolean overdrive;
	private int holdTimer;
	int hitCount;
	/**
	 * Followers trailing the player, at most two. stackSize 0 means none, and 2 means full, which
	 * pushStack refuses.
	 */
	private static Actor[] stack = new Actor[2];
	private static int stackSize;
	private int historyLen;
	private int historyHead;
	/**
	 * Ring buffer of recent poses. Each slot holds x, y, facing, state, sequence and a written
	 * marker at index 5.
	 */
	private int[][] history;
	private static int[] historyEntry = new int[5];
	private boolean seesPlayer;

	/**
	 * -1 marks the actor as free, so the first attach succeeds.
	 */
	public Actor() {
		slot = -1;
	}

	/**
	 * Fails when already attached. reset runs before loadFromRecord so stale registers and table
	 * references never mix with the new record's data, and the slot is assigned last.
	 */
	final boolean attach(int headIndex, int ref) {
		if (slot >= 0)
			return false;

		dataIndex = ref;
		reset();
		loadFromRecord();
		slot = headIndex;
		return true;
	}

	/**
	 * Refuses while locked, while flag 0x10 is set, or while a zone is active and this actor has a
	 * script. These are the conditions that keep actors alive across reuse.
	 */
	final boolean detach() {
		if (slot < 0)
			return false;
		if (lockCount > 0)
			return false;
		if ((flags & 0x3FFFFFFF & 0x10) == 16)
			return false;
		if (GameScreen.currentZone >= 0 && scriptId >= 0)
			return false;

		// Persists only the flag bits that loadFromRecord reads back, so a later attach of the
		// same record restores facing and the low flag byte.
		if (dataIndex >= 0)
			writeField(2, flags & 0x300000FF);

		slot = -1;
		return true;
	}

	private void lock() {
		lockCount++;
	}

	private void unlock() {
		lockCount--;
	}

	/**
	 * Mirrors the horizontal offset when flipped. At posX 0x1000 with dx 0x200, the spawn lands at
	 * 0x1200 facing right or at 0x0E00 facing left.
	 */
	private Actor spawnAt(int kind, int seq, boolean flipped, int dx, int dy) {
		return create(kind, seq, posX + (flipped ? -dx : dx), posY + dy, flipped);
	}

	/**
	 * Builds an actor with no record from a pool object. Setting flag 8 and calling enter makes it
	 * run its start logic before its first tick.
	 */
	static Actor create(int kind, int seq, int x, int y, boolean flipped) {
		Actor other;

		other = GameScreen.allocObject(-1, true);
		other.posX = x;
		other.posY = y;
		other.kind = kind;
		if (seq != -1)
			other.sequence = seq;
		other.frameSetIndex = kind < 0 ? -1 : GameScreen.lookupValue(other.kind, 1);
		other.frames = GameScreen.animations[other.frameSetIndex];
		other.flipped = flipped;
		if (seq != -1)
			other.setSequence(seq);
		other.setFlags(8);
		other.enter();

		return other;
	}

	/**
	 * keep clears bit 2; otherwise bits 2 and 0x20 are set before the slot is released. The
	 * following index is read before the release so the draw cursor can move past a released slot.
	 */
	final void finish(boolean keep) {
		int headIndex;
		short index;

		if (slot < 0)
			return;

		clearFlags(0x10);
		if (keep)
			clearFlags(2);
		else {
			setFlags(2);
			setFlags(0x20);
		}
		headIndex = slot;
		// Captured before releaseObject so the successor is known even after the slot is returned
		// to the pool.
		index = GameScreen.nextIndex[headIndex];
		if (GameScreen.releaseObject(slot) != null && GameScreen.drawCursor == headIndex)
			GameScreen.drawCursor = index;
	}

	/**
	 * Clears motion, registers and table references only; position, kind and flags are left for
	 * loadFromRecord. It returns true in every case.
	 */
	final boolean reset() {
		speedX = 0;
		speedY = 0;
		speedZ = 0;
		speedW = 0;
		depth = -1;
		paletteIndex = 0;
		frames = null;
		lockCount = 0;
		for (int k = 0; k < 0x0A; k++)
			registers[k] = 0;
		dataShorts = null;
		dataOffsets = null;
		subTable = null;
		entryTable = null;
		return true;
	}

	/**
	 * Record layout: field 0 holds the kind, 2 the flags, 4 the sequence, and 6 and 8 the pixel
	 * position. Flag bit 1 is the facing.
	 */
	private void loadFromRecord() {
		if (dataIndex >= 0) {
			flags = readField(2) & 0x300000FF;
			flipped = (flags & 0x3FFFFFFF & 1) == 1;
			kind = readField(0);
			// Record coordinates are whole pixels and are converted to fixed point here.
			posX = readField(6) << 8;
			posY = readField(8) << 8;
			frameSetIndex = GameScreen.lookupValue(kind, 1);
			if (frameSetIndex >= 0)
				frames = GameScreen.animations[frameSetIndex];
			else
				frames = null;
			sequence = readField(4);
		} else
			flags = 8;

		depth = GameScreen.lookupValue(kind, 2);
		scriptId = -1;
		// Sets 0x02000000, which makes the following setSequence load the sequence's initial
		// speeds.
		setFlags(0x42000000);
		if (dataIndex >= 0)
			setSequence(sequence);
	}

	/**
	 * which 1 selects registers 6..9 and any other value selects 2..5. The frame rectangle is
	 * translated by the pixel position, giving world-pixel bounds in dst.
	 */
	private short[] copyBounds(int which, short[] dst) {
		System.arraycopy(registers, (which == 1 ? 0x2006 : 0x2002) & 0xFF, dst, 0, 4);
		GameScreen.offsetRect(dst, posX >> 8, posY >> 8);

		return dst;
	}

	private void setFlags(int mask) {
		flags |= mask & 0x3FFFFFFF;
	}

	final void clearFlags(int mask) {
		flags &= ~(mask & 0x3FFFFFFF);
	}

	/**
	 * Field codes: bit 0x2000 reads a register slot, bit 0x4000 a single signed byte, and
	 * otherwise a big-endian short from the level data at the record's offset plus the low byte.
	 * Without a record every non-register read gives 0.
	 */
	final short readField(int code) {
		int addr;

		if ((code & 0x2000) != 0)
			return registers[code & 0xFF];
		if (dataIndex < 0)
			return 0;

		addr = (code & 0xFF) + GameScreen.objOffsets[dataIndex];
		// A single byte keeps its sign. For example, a byte of 0xFF reads as -1.
		if ((code & 0x4000) != 0)
			return GameScreen.levelData[addr];
		else
			return (short) (GameScreen.levelData[addr] << 8 | GameScreen.levelData[addr + 1] & 0xFF);
	}

	/**
	 * Mirrors readField: register slots keep the low 16 bits, byte fields the low 8 and short
	 * fields are stored high byte first. Non-register writes are ignored without a record.
	 */
	final void writeField(int code, int value) {
		int addr;

		if ((code & 0x2000) != 0)
			registers[code & 0xFF] = (short) value;
		else if (dataIndex >= 0) {
			addr = (code & 0xFF) + GameScreen.objOffsets[dataIndex];
			if ((code & 0x4000) != 0)
				GameScreen.levelData[addr] = (byte) (0xFF & value);
			else {
				GameScreen.levelData[addr] = (byte) (0xFF & value >> 8);
				GameScreen.levelData[++addr] = (byte) (0xFF & value);
			}
		}
	}

	/**
	 * Starts the sequence from frame 0. The hold-last-frame bit 0x04000000 is cleared. Speeds are
	 * reloaded only if 0x02000000 was set beforehand, and the bit is set again afterwards. A
	 * negative sequence or no frame set zeroes all four speeds.
	 */
	final void setSequence(int seq) {
		sequence = seq;
		if (frameSetIndex >= 0 && seq >= 0) {
			frameIndex = 0;
			frameTimer = 0;
			clearFlags(0x44000000);
			loadFrameRegs();
			// Because of the 0x3FFFFFFF mask this tests only bit 0x02000000. restartSequence
			// clears that bit, so a restart keeps the current speeds.
			if ((flags & 0x3FFFFFFF & 0x42000000) == 0x02000000)
				loadFrameSpeed();
			setFlags(0x42000000);
			updateLastFrame();
		} else
			speedW = speedZ = speedY = speedX = 0;
	}

	/**
	 * Clearing 0x02000000 first stops setSequence from loading the sequence's speeds, so motion
	 * carries through the restart.
	 */
	private void restartSequence(int seq) {
		clearFlags(0x42000000);
		setSequence(seq);
		setFlags(0x42000000);
	}

	/**
	 * Each seqFrames entry holds a duration in ticks in its low 6 bits and a frame number in bits
	 * 6..15. The timer counts up to the duration, then the frame advances, and after the last
	 * frame the sequence wraps to frame 0.
	 */
	final void advanceFrame() {
		if (frameSetIndex < 0 || sequence < 0)
			return;

		frameTimer++;
		// Example: an entry with low bits 3 shows its frame on timer values 0, 1 and 2, then
		// advances.
		if (frameTimer < (frames.seqFrames[sequence][frameIndex] & 0x3F)) {
			updateLastFrame();
			return;
		}

		frameTimer = 0;
		frameIndex++;
		if (frameIndex < frames.seqLengths[sequence]) {
			loadFrameRegs();
			updateLastFrame();
		} else {
			// looping is held on the last frame
			if ((flags & 0x3FFFFFFF & 0x44000000) == 0x04000000) {
				frameIndex--;
				return;
			}
			// On wrap-around updateLastFrame is not called, so atEnd stays true for this tick.
			frameIndex = 0;
			loadFrameRegs();
		}
	}

	/**
	 * frameMap gives two 4-byte rectangle indices per frame: frameDx fills rectangle 1 (registers
	 * 6..9) and frameDy fills rectangle 2 (registers 2..5), each as left, top, right, bottom.
	 */
	private void loadFrameRegs() {
		int frame;
		byte[] dx, dy;
		int ix, iy;

		frame = (frames.seqFrames[sequence][frameIndex] >> 6 & 0x3FF);
		dx = frames.frameDx;
		dy = frames.frameDy;
		// The map byte is read unsigned and multiplied by 4, since each rectangle occupies four
		// bytes.
		ix = (frames.frameMap[frame * 2] & 0xFF) << 2;
		iy = (frames.frameMap[frame * 2 + 1] & 0xFF) << 2;
		writeField(0x2007, dx[ix + 1]);
		writeField(0x2009, dx[ix + 3]);
		writeField(0x2003, dy[iy + 1]);
		writeField(0x2005, dy[iy + 3]);
		// Mirroring about the actor's origin negates and swaps the horizontal edges. A box
		// spanning -3..5 becomes -5..3, while the vertical edges stay as stored.
		if (flipped) {
			writeField(0x2006, -dx[ix + 2]);
			writeField(0x2008, -dx[ix + 0]);
			writeField(0x2002, -dy[iy + 2]);
			writeField(0x2004, -dy[iy + 0]);
		} else {
			writeField(0x2006, dx[ix + 0]);
			writeField(0x2008, dx[ix + 2]);
			writeField(0x2002, dy[iy + 0]);
			writeField(0x2004, dy[iy + 2]);
		}
	}

	/**
	 * partIndex selects four shorts per sequence for speedX, speedY, speedZ and speedW. Only the
	 * horizontal speed and acceleration are negated for a left-facing actor.
	 */
	private void loadFrameSpeed() {
		short[] partData;
		int i;

		partData = frames.partData;
		i = frames.partIndex[sequence] << 2;
		speedX = partData[i + 0];
		speedY = partData[i + 1];
		speedZ = partData[i + 2];
		speedW = partData[i + 3];
		if (flipped) {
			speedX = -speedX;
			speedZ = -speedZ;
		}
	}

	/**
	 * True only when both the frame and its timer are on their last step. With 3 frames,
	 * frameIndex 2, duration 4 and timer 3, the test 3 >= 3 and 4 >= 4 holds.
	 */
	private void updateLastFrame() {
		if (frameIndex + 1 >= frames.seqLengths[sequence]
				&& frameTimer + 1 >= (frames.seqFrames[sequence][frameIndex] & 0x3F))
			atEnd = true;
		else
			atEnd = false;
	}

	/**
	 * Draws the current frame at camera-relative pixels. Clip and vertical offset depend on traits
	 * and kind, and the player uses palette 1 on one frame in three while flag 0x01000000 is set.
	 */
	final void draw(Graphics graphics) {
		int yOffset;
		int frame;
		int palette;

		if (frameSetIndex < 0 || sequence < 0)
			return;

		// Vertical clip taken from the record's rectangle fields, 12 for the top and 16 for the
		// bottom, both converted to screen space.
		if ((traits & 0x800) != 0) {
			Animation.clipEnabled = true;
			Animation.clipTop = readField(12) - GameScreen.camY;
			Animation.clipBottom = readField(16) - GameScreen.camY;
		}
		if (kind == 24) {
			Animation.clipEnabled = true;
			Animation.clipTop = readField(20) - GameScreen.camY;
			Animation.clipBottom = readField(16) - GameScreen.camY;
		}
		yOffset = 0;
		// Lifts the sprite 3 pixels for traits bit 31, except for the player while it is riding
		// another actor (contact bit 0x20).
		if ((traits & 0x80000000) != 0 && (this != player || (contactFlags & 0x20) == 0))
			yOffset = -3;

		frame = frames.seqFrames[sequence][frameIndex] >> 6 & 0x3FF;
		palette = paletteIndex & 0xFF;
		// the player blinks while invulnerable
		if (this == player && (flags & 0x3FFFFFFF & 0x41000000) == 0x01000000 && GameScreen.frameTotal % 3 < 1)
			palette = 1;
		frames.draw(palette, frame,
				(posX >> 8) - GameScreen.camX,
				(posY >> 8) - GameScreen.camY + yOffset, flipped);

		// Kind 18 also draws a line across its rectangle 2 in screen space, with the clip reset to
		// the full 128x160 area.
		if (kind == 18) {
			graphics.setColor(0xCDCDCD);
			copyBounds(2, bounds);
			graphics.setClip(0, 0, 128, 160);
			graphics.drawLine(bounds[0] - GameScreen.camX, bounds[1] - GameScreen.camY, bounds[2] - GameScreen.camX, bounds[3] - GameScreen.camY);
		}
	}

	/**
	 * Uses layer 2 as the collision map. Bytes of -1 are rewritten to 0 in the same array
	 * GameScreen holds, so empty tiles read as 0 from then on.
	 */
	public static void loadTileMap() {
		if (GameScreen.layerCount > 2) {
			tileWidth = GameScreen.layerWidths[2];
			tileHeight = GameScreen.layerHeights[2];
			tileData = GameScreen.layerTiles[2];
			for (int i = 0; i < tileData.length; i++) {
				byte tileByte;
				if ((tileByte = tileData[i]) == -1)
					tileByte = 0;
				tileData[i] = tileByte;
			}
		} else {
			tileWidth = 0;
			tileHeight = 0;
			tileData = null;
		}
	}

	/**
	 * Returns the low nibble of the tile byte plus bit 0x40 and keeps its high nibble in
	 * tileFlags. Outside the map it returns 0x0F when a map exists and 0 when none is loaded, and
	 * tileFlags is left unchanged.
	 */
	private static int tileAt(int tx, int ty) {
		byte tileByte;

		if (tx >= 0 && tx < tileWidth && ty >= 0 && ty < tileHeight) {
			tileFlags = (tileByte = tileData[tileWidth * ty + tx]) & 0xF0;
			return tileByte & 0x4F;
		} else if (tileData == null)
			return 0;
		else
			return 0x0F;
	}

	/**
	 * Walks an 8-byte-per-entry script for the current zone. Byte 0 is the phase, 1 the command,
	 * which also becomes the sequence, 3..4 and 5..6 the pixel position, and 7 the flags.
	 * scriptStep moves back or forward until it reaches the entry for zonePhase, and between
	 * entries the position is interpolated.
	 */
	final void runScript() {
		byte[] script;
		int count, entryBase;
		byte flagByte;

		script = GameScreen.zoneScripts[GameScreen.currentZone][scriptId];
		count = script.length / 8;
		while (true) {
			entryBase = scriptStep * 8;
			flagByte = script[entryBase + 7];
			// An entry is applied only on every third phaseTick while its phase is current, so
			// each phase applies its command once per three ticks.
			if (GameScreen.zonePhase == (script[entryBase + 0] & 0xFF)) {
				if (GameScreen.phaseTick % 3 == 0) {
					if ((flagByte & 2) == 2)
						clearFlags(8);
					else
						setFlags(8);
					if ((flagByte & 8) == 8) {
						scriptId = -1;
						return;
					}
					// Flag bit 4 removes the actor unless it is the record that triggered the
					// zone.
					if ((flagByte & 4) == 4 && dataIndex != GameScreen.zoneTriggerId) {
						scriptId = -1;
						finish(false);
						return;
					}

					posX = GameScreen.makeShort(script[entryBase + 3], script[entryBase + 3 + 1]) << 8;
					posY = GameScreen.makeShort(script[entryBase + 5], script[entryBase + 5 + 1]) << 8;
					int cmd = script[entryBase + 1] & 0xFF;
					// Command handlers run for kinds 0 and 7. For every kind, including kind 1,
					// the facing and sequence below are still taken from the entry.
					if (kind != 1) {
						if (kind == 0) {
							if (cmd == 0x20) {
								GameScreen.playSound(6);
							}
						} else if (kind == 7) {
							if (cmd == 0) {
								handOver();
							} else if (cmd == 0x14) {
								GameScreen.trackScrollX(posX >> 8, -5);
								GameScreen.trackScrollY(posY >> 8, -5);
								GameScreen.updateCamera(false);
								GameScreen.clipDirty = true;
							} else if (cmd == 1) {
								focusBox[0] = (short) ((posX >> 8) - 64);
								focusBox[2] = (short) ((posX >> 8) + 64);
								focusBox[1] = (short) ((posY >> 8) - 72);
								focusBox[3] = (short) ((posY >> 8) + 72);
								player.setBounds(focusBox);
							} else if (cmd == 2) {
								player.setBounds(null);
							} else if (cmd == 0x12) {
								GameScreen.exitRequested = true;
								abortCarry();
							} else if (cmd == 0x13) {
								player.setFlags(4);
								player.writeField(6, posX >> 8);
								player.writeField(8, posY >> 8);
								scriptId = -1;
								finish(false);
								GameScreen.detachAll();
							} else if (cmd != 9) {
								if (cmd == 0x0A) {
									GameScreen.pendingText = null;
								} else if (cmd == 0x0C) {
									GameScreen.slideDir = 1;
									GameScreen.slideStep = 8;
								} else if (cmd == 0x0D) {
									GameScreen.slideDir = -1;
								} else if (cmd == 0x0E) {
									GameScreen.slideDir = -1;
									GameScreen.slideDone = true;
								}
							}
						}
					}
					flipped = (flagByte & 1) == 1;
					setSequence(cmd);
				}
				break;
			} else if (GameScreen.zonePhase > (script[script.length - 8 + 0] & 0xFF)
					|| (GameScreen.zonePhase > (script[entryBase + 0] & 0xFF)
					&& GameScreen.zonePhase < (script[entryBase + 0 + 8] & 0xFF))) {
				// Either past the last entry or strictly between two entries: stay on the current
				// step and interpolate below.
				break;
			} else if (GameScreen.zonePhase < (script[entryBase + 0] & 0xFF)) {
				// The phase is before this entry, so step back. Running off the front clears flag
				// 8 and stops without moving.
				scriptStep--;
				if (scriptStep < 0) {
					clearFlags(8);
					scriptStep = 0;
					return;
				}
			} else if (GameScreen.zonePhase >= (script[entryBase + 0 + 8] & 0xFF))
				scriptStep++;
		}

		if (speedX == 0 && speedY == 0 && speedZ == 0 && speedW == 0) {
			// interpolate between this waypoint and the next
			if (scriptStep < (count - 1)) {
				int x0, y0, x1, y1;
				int span, t;

				x0 = GameScreen.makeShort(script[entryBase + 3], script[entryBase + 3 + 1]);
				y0 = GameScreen.makeShort(script[entryBase + 5], script[entryBase + 5 + 1]);
				x1 = GameScreen.makeShort(script[entryBase + 3 + 8], script[entryBase + 3 + 8 + 1]);
				y1 = GameScreen.makeShort(script[entryBase + 5 + 8], script[entryBase + 5 + 8 + 1]);
				span = ((script[entryBase + 0 + 8] & 0xFF) - (script[entryBase + 0] & 0xFF)) * 3;
				t = GameScreen.phaseTick - (script[entryBase + 0] & 0xFF) * 3;
				// Example: a waypoint at phase 10 and x 100, the next at phase 12 and x 130, and
				// phaseTick 33. Then span is 6 and t is 3, so x = 100 + 30 * 3 / 6 = 115. The
				// sequence's own speeds, when nonzero, replace interpolation with plain
				// integration.
				posX = x0 + (x1 - x0) * t / span << 8;
				posY = y0 + (y1 - y0) * t / span << 8;
			}
		} else {
			speedX += speedZ;
			speedY += speedW;
			posX += speedX;
			posY += speedY;
		}
	}

	/**
	 * Computes camera offsets for the player. Explicit trigger requests win. Otherwise horizontal
	 * look-ahead follows speed and facing or centres on referenced actors, and vertical framing
	 * depends on what the player stands on. The trigger inputs are cleared at the end, so they
	 * must be supplied again every tick.
	 */
	private void computeOffsets(boolean resetAll, boolean lateral) {
		Actor ref0, refLeft, refRight;
		boolean stopped, moving;
		Actor ref3;
		boolean hasRefs;

		if (resetAll) {
			lookAhead = false;
			pendingCmd = 0;
			leftRef = -1;
			rightRef = -1;
			offsetX = 0;
		}
		ref0 = findActor(focusNeighbor);
		refLeft = findActor(leftRef);
		refRight = findActor(rightRef);
		hasRefs = !(refLeft == null && refRight == null);

		if ((pendingCmd & 0xFF) != 0) {
			// A request of n places the camera (8 - n) * 9 pixels off. For example, n of 6 gives
			// 18.
			offsetX = (8 - (pendingCmd & 0xFF)) * 9;
		} else if (state != 16 && state != 13) {
			stopped = speedX == 0 && speedZ == 0;
			moving = !stopped;
			if ((ref3 = findActor(focusNeighbor)) != null)
				moving |= !(ref3.speedX == 0 && ref3.speedZ == 0);

			// lookAhead stays latched while airborne or standing after a turn (lateral), and is
			// cleared once the player moves on the ground.
			if (speedY == 0 && speedW == 0) {
				if (stopped && lateral)
					lookAhead = true;
				else if (!stopped)
					lookAhead = false;
			} else
				lookAhead = true;

			if (hasRefs) {
				offsetX = (refLeft == null ? refRight.posX : (refRight == null ? refLeft.posX : (refLeft.posX + refRight.posX) / 2));
				// Half the pixel distance to the reference, since >> 9 is >> 8 then halved. A
				// reference at 100 px with the player at 80 px gives an offset of 10.
				offsetX = (offsetX - posX) >> 9;
			} else if (!lookAhead && (!stopped || !moving)) {
				if (!stopped)
					offsetX = flipped ? -12 : 12;
			} else
				offsetX = 0;
		} else
			offsetX = 0;

		if ((pendingCmd & 0xFF00) != 0) {
			offsetY = (8 - ((pendingCmd & 0xFF00) >> 8)) * 9;
		} else if (16 == state) {
			offsetY = 18;
		} else {
			// Riding an actor other than kinds 13 and 14 frames the view 18 pixels up instead of
			// 36.
			if (ref0 != null && ref0.kind != 14 && ref0.kind != 13)
				offsetY = -18;
			else
				offsetY = -36;

			if (hasRefs)
				offsetY = (offsetY + ((refLeft == null ? refRight.posY : (refRight == null ? refLeft.posY : (refLeft.posY + refRight.posY) / 2)) - posY >> 8)) / 2;
		}
		// Falling adds the fall speed in pixels, so the view leads downward motion.
		if (speedY > 0)
			offsetY += (speedY >> 8);

		pendingCmd = 0;
		leftRef = -1;
		rightRef = -1;
	}

	/**
	 * Drops any pending slide, contact bits and clip, so a freshly entered actor starts
	 * unconstrained.
	 */
	private void resetBounds() {
		moveDx = 0;
		slideX = 0;
		contactFlags = 0;
		setBounds(null);
	}

	/**
	 * A null source removes the clip by widening it to the full short range. The values are
	 * copied, so later changes to src do not affect the clip.
	 */
	private void setBounds(short[] src) {
		if (src == null) {
			clipBounds[0] = -32767;
			clipBounds[1] = -32767;
			clipBounds[2] = 32767;
			clipBounds[3] = 32767;
			hasClip = false;
		} else {
			clipBounds[0] = src[0];
			clipBounds[1] = src[1];
			clipBounds[2] = src[2];
			clipBounds[3] = src[3];
			hasClip = true;
		}
	}

	/**
	 * With tile collision enabled (moveFlags 0x1000000) the move comes from moveAndCollide on
	 * rectangle 1; otherwise the raw speeds are used and the contact bits are cleared. Integration
	 * is skipped when moveFlags has 0x40, and any contact triggers checkTargets.
	 */
	private void applyMotion() {
		if ((moveFlags & 0x1000000) != 0) {
			copyBounds(1, bounds);
			moveAndCollide();
		} else {
			contactFlags = 0;
			moveDx = speedX;
			moveDy = speedY;
		}
		if ((moveFlags & 0x40) == 0) {
			posX += moveDx;
			posY += moveDy;
			speedX += speedZ;
			speedY += speedW;
		}
		if (contactFlags != 0)
			checkTargets();
	}

	/**
	 * Sweeps the leading edges of prev toward next over 8-pixel tiles and pins them at the first
	 * blocking tile. It returns 4 for a horizontal block and 8 for a vertical one, and next is
	 * modified in place. axis is 0 or 2 (left or right edge) and axis2 is 1 or 3 (top or bottom).
	 */
	private int resolveAxis(short[] prev, short[] next, int axis, int axis2) {
		int result;
		int half0, half1;
		int lo0, lo1;
		int hi0, hi1;
		int nlo0, nlo1;
		int tLo0, tHi0, tNlo0;
		int tLo1, tHi1, tNlo1;
		int step0, step1, cur0, cur1, end0, end1;
		int d1;
		int hit, r4, inner;

		result = 0;
		// No movement on either leading edge means there is nothing to sweep.
		if (next[axis] == prev[axis] && next[axis2] == prev[axis2])
			return 0;

		// A leading edge leaving the clip rectangle is pinned to the clip value at the same index,
		// and that counts as a block.
		if (hasClip) {
			if (next[axis] < clipBounds[0] || next[axis] > clipBounds[2]) {
				next[axis] = clipBounds[axis];
				result = 4;
			}
			if (next[axis2] < clipBounds[1] || next[axis2] > clipBounds[3]) {
				next[axis2] = clipBounds[axis2];
				result |= 8;
			}
		}
		// Right and bottom edges are exclusive, so one pixel is taken off them before converting
		// to tile indices.
		half0 = axis >> 1;
		half1 = axis2 >> 1;
		lo0 = prev[axis] - half0;
		lo1 = prev[axis2] - half1;
		hi0 = prev[2 - axis] - 1 + half0;
		hi1 = prev[4 - axis2] - 1 + half1;
		nlo0 = next[axis] - half0;
		nlo1 = next[axis2] - half1;
		tLo0 = lo0 >> 3;
		tHi0 = hi0 >> 3;
		tNlo0 = nlo0 >> 3;
		tLo1 = lo1 >> 3;
		tHi1 = hi1 >> 3;
		tNlo1 = nlo1 >> 3;
		// step0 is -1 when moving left and +1 when moving right; step1 likewise for up and down.
		// Loops end one tile past the target column or row.
		step0 = axis - 1;
		step1 = axis2 - 2;
		// Columns the box already covers are scanned only in newly entered rows, and only for
		// vertical blockers. A newly entered column is scanned over the full height for horizontal
		// blockers.
		cur0 = (hit = tLo1 == tNlo1 ? 1 : 0) != 0 ? tLo0 + step0 : tHi0;
		end0 = tNlo0 + step0;
		end1 = tNlo1 + step1;
		while (cur0 != end0) {
			if (hit == 0)
				hit = cur0 == tLo0 + step0 ? 1 : 0;
			inner = hit == 0 ? 1 : 0;
			for (cur1 = hit != 0 ? tHi1 : tLo1 + step1; cur1 != end1; cur1 += step1) {
				if (inner == 0)
					inner = cur1 == tLo1 + step1 ? 1 : 0;
				d1 = collisionFlags(cur0, cur1);
				// Example: a right edge at 16 moving to 20 enters column 2; a solid tile there
				// pins the edge back to 2 << 3 = 16 and returns 4.
				if (inner != 0 && (d1 & 8) != 0) {
					result |= 8;
					next[axis2] = (short) (cur1 + edgeBias[axis2] << 3);
					end1 = cur1 + step1;
					break;
				}
				if (hit != 0 && (d1 & 4) != 0) {
					r4 = result | 4;
					next[axis] = (short) (cur0 + edgeBias[axis] << 3);
					return r4;
				}
			}
			cur0 += step0;
		}
		return result;
	}

	/**
	 * Clips the move against actors that have moveFlags bit 4 and overlap the target box.
	 * evaluateContact decides whether each one is solid on top (0x20), at the side (0x10) or only
	 * touched (0x200). The move is shortened to the nearest face and ridingId and bumpId record
	 * which actor caused it.
	 */
	private int scanCollisions(short[] prev, short[] next, int axis, int axis2) {
		Actor o;
		int a1, result, dy2, dx2, dx, dy;

		result = 0;
		dx = next[axis] - prev[axis];
		dy = next[axis2] - prev[axis2];
		bumpId = -1;
		ridingId = -1;
		// A standing actor still scans when moveFlags has 0x100000, so resting contacts are seen.
		if (dx == 0 && dy == 0 && (moveFlags & 0x100000) == 0)
			return 0;

		// Both searches share searchCursor with findNearest, so no other search on this actor may
		// run inside this loop.
		o = findNearestOverlap(true, next);
		while (o != null) {
			if (((a1 = evaluateContact(o, next)) & 0x400) != 0) {
				// A top face is accepted only if it shortens the vertical move. Prev bottom 100
				// moving 6 down onto a top at 103 becomes a 3 pixel move, flags 0x28. Bit 0x20000
				// forces the landing.
				if ((a1 & 0x20) != 0 && dy != 0
						&& (((dy2 = o.bounds[4 - axis2] - prev[axis2]) < dy && dy2 >= 0)
						|| (dy2 > dy && dy2 <= 0)
						|| (a1 & 0x20000) != 0)) {
					dy = dy2;
					next[axis2] = (short) (prev[axis2] + dy);
					result |= 0x28;
					ridingId = o.dataIndex;
				}
				// A side block does not apply to the actor just landed on, so standing on a block
				// does not also stop horizontal motion.
				if (ridingId != o.dataIndex && (a1 & 0x10) != 0 && dx != 0
						&& (((dx2 = o.bounds[2 - axis] - prev[axis]) < dx && dx2 >= 0)
						|| (dx2 > dx && dx2 <= 0))) {
					dx = dx2;
					next[axis] = (short) (prev[axis] + dx);
					result |= 0x14;
					bumpId = o.dataIndex;
				}
				if ((a1 & 0x2000) != 0)
					result |= 0x2000;
			} else if ((a1 & 0x200) != 0) {
				// A touch-only contact records the actor for the caller without changing the move.
				result |= 0x200;
				bumpId = o.dataIndex;
			}
			o = findNearestOverlap(false, next);
		}
		return result;
	}

	/**
	 * Computes this tick's movement in whole pixels, then stores it in moveDx and moveDy. The
	 * steps are tile sweep, optional actor scan, ground probe, slope tiles and, for actors with
	 * traits 2, segment actors found or followed through slopeRef. bounds must already hold
	 * rectangle 1.
	 */
	private void moveAndCollide() {
		int px, py, dxMoved, dyMoved;
		int tx, ty, groundHit;
		int endX, endY, offset;

		contactFlags = 0;
		// An empty rectangle has nothing to collide.
		if (bounds[0] == bounds[2] || bounds[1] == bounds[3])
			return;

		// The sub-pixel part of the position is added so fractions accumulate across ticks instead
		// of being lost.
		px = (posX & 0xFF) + speedX + slideX;
		py = (posY & 0xFF) + speedY;
		// Standing still with moveFlags bit 1 probes 10 pixels down, or up when flipDir is set, so
		// the mover keeps contact with the ground.
		if (speedY == 0 && (moveFlags & 1) != 0) {
			contactFlags |= 1;
			py = flipDir ? -2560 : 2560;
		}

		// Picks the leading edges: right or left by the sign of the horizontal move, and bottom or
		// top by the vertical one.
		int ix = px >= 0 ? 2 : 0;
		int iy = py >= 0 ? 3 : 1;

		System.arraycopy(bounds, 0, movedBounds, 0, 4);
		movedBounds[ix] += (px >> 8);
		movedBounds[iy] += (py >> 8);
		int axisHits;
		axisHits = resolveAxis(bounds, movedBounds, ix, iy);
		contactFlags |= axisHits;
		scratchTarget[0] = movedBounds[0];
		scratchTarget[1] = movedBounds[1];
		scratchTarget[2] = movedBounds[2];
		scratchTarget[3] = movedBounds[3];
		int actorHits;
		if ((moveFlags & 4) != 0) {
			actorHits = scanCollisions(bounds, movedBounds, ix, iy);
			contactFlags |= actorHits;
		}
		origBounds[0] = bounds[0];
		origBounds[1] = bounds[1];
		origBounds[2] = bounds[2];
		origBounds[3] = bounds[3];
		scratchTarget[0] = movedBounds[0];
		scratchTarget[1] = movedBounds[1];
		scratchTarget[2] = movedBounds[2];
		scratchTarget[3] = movedBounds[3];
		dxMoved = scratchTarget[ix] - origBounds[ix];
		dyMoved = scratchTarget[iy] - origBounds[iy];
		boolean onFloor;
		boolean dyClamp;
		// Bit 1 survives only when the probe travelled its full distance. Movers with moveFlags 8
		// then cancel the move and report bit 2 instead, stopping at the ledge.
		onFloor = (contactFlags & 1) != 0;
		dyClamp = false;
		if (onFloor) {
			if (dyMoved == (py >> 8)) {
				dyClamp = true;
				if ((moveFlags & 8) != 0) {
					dxMoved = 0;
					dyMoved = 0;
					contactFlags &= ~1;
					contactFlags |= 2;
				}
			} else
				contactFlags &= ~1;
		}
		// Slope and segment handling runs only while not moving up; moving up drops slopeRef.
		if (speedY >= 0) {
			tx = (posX >> 8) + dxMoved;
			ty = (posY >> 8) + dyMoved;
			// groundY returns -1 when no slope tile is at the feet; otherwise the move is extended
			// or shortened to land on its surface.
			groundHit = groundY(tx, ty);
			if (groundHit >= 0) {
				dyMoved += groundHit - ty;
				contactFlags |= 8;
			}
			if ((traits & 2) != 0) {
				if (groundHit >= 0)
					ty = groundHit;
				// Overdrive overrides the move with a flat 20 pixels per tick along flipDir and
				// clears all contacts.
				if (overdrive) {
					dxMoved = flipDir ? -20 : 20;
					dyMoved = 0;
					tx = (posX >> 8) + dxMoved;
					ty = (posY >> 8);
					contactFlags = 0;
				}
				if (slopeRef != null) {
					if (dxMoved != 0) {
						slopeRef.copyBounds(1, slopeRef.bounds);
						// Past either end of the current segment, linked segments (record fields
						// 18 and 20) are walked. The distance beyond the edge is carried over, and
						// its sign flips when the link reverses direction.
						if (tx < slopeRef.bounds[0] || tx > slopeRef.bounds[2]) {
							// walk along linked segments until the target x lies on one
							neighbor = slopeRef;
							movingLeft = dxMoved < 0;
							walker = slopeRef;
							endX = tx;
							while (hasNeighbor(walker, !movingLeft)) {
								walker.copyBounds(1, walker.bounds);
								offset = endX - (movingLeft ? walker.bounds[0] : walker.bounds[2]);
								if (neighborSide != movingLeft)
									offset = -offset;
								neighbor.copyBounds(1, neighbor.bounds);
								if (neighborSide ? (endX = neighbor.bounds[2] + offset) > neighbor.bounds[0]
										: (endX = neighbor.bounds[0] + offset) < neighbor.bounds[2])
									break;
								walker = neighbor;
								movingLeft = neighborSide;
							}
							// The chain ended without a segment covering the target, so the last
							// segment is kept and 0x8000 reports running off its end.
							if (neighbor == null) {
								slopeRef = walker;
								contactFlags |= 0x8000;
							} else
								slopeRef = neighbor;
							endY = slopeRef.yAtX(endX);
						}
						else
						{
							endX = tx;
							endY = slopeRef.yAtX(tx);
						}
					} else
					{
						endX = tx;
						endY = slopeRef.yAtX(tx);
					}
				} else {
					// Without a segment, builds the swept rectangle between the start and target
					// foot points and searches segment actors that cross it.
					endX = tx - dxMoved;
					endY = ty - dyMoved;
					scratchTarget[2 - ix] = endX;
					scratchTarget[4 - iy] = endY;
					scratchTarget[ix] = tx;
					scratchTarget[iy] = onFloor ? endY : ty;
					slopeRef = findNearest(true, scratchTarget);
					while (slopeRef != null) {
						int y1 = slopeRef.yAtX(tx);
						int y2 = slopeRef.yAtX(endX);
						int c1 = y1 - ty;
						int c2 = y2 - endY;
						if (c1 == 0) {
							if (slopeRef.bounds[0] <= tx && slopeRef.bounds[2] >= tx) {
								endX = tx;
								endY = c1 + ty;
								break;
							}
						} else if (c2 == 0) {
							if (slopeRef.bounds[0] <= endX && slopeRef.bounds[2] >= endX) {
								endY = c2 + endY;
								break;
							}
						} else if (((c1 ^ c2) & 0x80000000) != 0) {
							// The foot path crosses the segment where the two height differences
							// change sign. Example: end (10, c2 -2) and target (14, c1 2) give x =
							// (20 + 28) / 4 = 12.
							int cross = (endX * c1 - tx * c2) / (c1 - c2);
							if (slopeRef.bounds[0] <= cross && slopeRef.bounds[2] >= cross) {
								endX = cross;
								endY = slopeRef.yAtX(cross);
								break;
							}
						}
						slopeRef = findNearest(false, scratchTarget);
					}
				}
				// Reaching the segment by moving into it (further along the current direction), or
				// approaching a kind-16 segment without moving right, marks 0x10000 and does not
				// attach. Otherwise the mover rides the segment and the move is bent onto it.
				if (slopeRef != null) {
					if (dyMoved >= 0 && endY > ty && dyClamp) {
						endY = ty;
						contactFlags &= ~0x8000;
					}
					if (((dyMoved < 0 && endY < ty) || (dyMoved >= 0 && endY > ty)
							|| (speedX <= 0 && slopeRef.kind == 16)) && !overdrive)
						contactFlags |= 0x10000;
					else {
						contactFlags |= 8;
						contactFlags &= ~1;
						contactFlags |= 0x20;
						ridingId = slopeRef.dataIndex;
						dyMoved += (endY - ty);
						dxMoved += (endX - tx);
					}
				}
			}
		} else
			slopeRef = null;
		// Only whole pixels leave this method; the fraction stays in posX and posY. slideX is a
		// one-tick nudge, so it is cleared here.
		moveDx = dxMoved << 8;
		moveDy = dyMoved << 8;
		slideX = 0;
		// Landing bit: grounded while the intended vertical move was downward.
		if ((contactFlags & 8) != 0 && py > 0)
			contactFlags |= 0x100000;
	}

	/**
	 * Looks up the segment linked from record field 20 (right) or 18 (left) into neighbor.
	 * neighborSide tells whether that segment continues from the side being left.
	 */
	private static boolean hasNeighbor(Actor other, boolean right) {
		neighbor = findActor(other.readField(right ? 20 : 18));
		if (neighbor != null) {
			if (right)
				neighborSide = neighbor.posX >> 8 <= other.bounds[2];
			else
				neighborSide = neighbor.posX >> 8 < other.bounds[0];
			return true;
		}
		return false;
	}

	/**
	 * Strict overlap, so touching edges do not count. It refreshes this actor's bounds from
	 * rectangle 1 as a side effect.
	 */
	private boolean overlapsRegion(int[] box) {
		copyBounds(1, bounds);
		if (bounds[0] < box[2] && bounds[1] < box[3] && bounds[2] > box[0] && bounds[3] > box[1])
			return true;
		return false;
	}

	/**
	 * Same test as overlapsRegion for a short rectangle; it also overwrites this actor's bounds.
	 */
	private boolean overlapsBox(short[] box) {
		copyBounds(1, bounds);
		if (bounds[0] < box[2] && bounds[1] < box[3] && bounds[2] > box[0] && bounds[3] > box[1])
			return true;
		return false;
	}

	/**
	 * Maps a tile to blocking bits. Tiles 3, 10 and 15 (the off-map value) set both 4 and 8, and
	 * tiles 2, 7 and 11 set only 8. Java masks the shift distance to five bits, so a tile carrying
	 * bit 0x40 tests the same bit as its low nibble.
	 */
	private static int collisionFlags(int tx, int ty) {
		int bit, result;

		bit = 1 << tileAt(tx, ty);
		result = 0;
		if ((bit & 0x8) != 0)
			result = 0xC0000;
		if ((bit & 0x8408) != 0)
			result |= 4;
		if ((bit & 0x8C8C) != 0)
			result |= 8;

		return result;
	}

	/**
	 * Returns the surface y of a slope tile at or just above the foot point, or -1. Tiles 4..6
	 * rise one pixel in three and tiles 8..9 one in two, flagged 0x100. Bit 0x80 of the tile byte
	 * chooses the direction, reported as 0x80 or 0x40.
	 */
	private int groundY(int px, int py) {
		int cx, cy, tile, bit;
		int sub, rowY;

		cx = px >> 3;
		// Samples the tile containing the pixel just above the feet; the tile under the feet is
		// checked only when the feet sit exactly on a tile boundary.
		cy = (py - 1) >> 3;
		bit = 1 << (tile = tileAt(cx, cy));
		if ((bit & 0x3F0) == 0) {
			if ((py & 7) != 0)
				return -1;
			cy = py >> 3;
			bit = 1 << (tile = tileAt(cx, cy));
			if ((bit & 0x3F0) == 0)
				return -1;
		} else if ((bit & 0x80) != 0) {
			// Tile 7 looks one tile higher and falls back to itself when nothing sloped is there.
			bit = 1 << (tile = tileAt(cx, --cy));
			if ((bit & 0x3F0) == 0) {
				cy++;
				bit = 1 << (tile = tileAt(cx, cy));
			}
		}
		if ((bit & 0x370) != 0) {
			sub = px & 7;
			if ((tileFlags & -128) == 0) {
				sub = 8 - sub;
				contactFlags |= 0x40;
			} else
				contactFlags |= 0x80;
			// Example: tile 5 at row 10, x offset 2, bit 0x80 clear. sub becomes 6 and y = 88 - (8
			// + 6) / 3 = 84.
			if ((bit & 0x70) != 0)
				rowY = ((cy + 1) << 3) - (((6 - tile) << 3) + sub) / 3;
			else {
				rowY = ((cy + 1) << 3) - (((9 - tile) << 3) + sub) / 2;
				contactFlags |= 0x100;
			}
		} else
			rowY = cy << 3;
		return rowY;
	}

	/**
	 * Refreshes bounds from rectangle 1 and reads the height of that line at x.
	 */
	private int yAtX(int x) {
		copyBounds(1, bounds);
		return yOnSegment(x, bounds);
	}

	/**
	 * Interpolates y along the segment's rectangle as a line. Flipped segments descend instead. A
	 * zero width or moveFlags 0x40000 gives the flat top seg[1]. For (0,10)-(40,30) at x 10 the
	 * result is 15, or 25 when flipped.
	 */
	private int yOnSegment(int x, short[] seg) {
		int dxSeg;
		int y, lerp;

		if ((dxSeg = seg[2] - seg[0]) == 0 || (moveFlags & 0x40000) != 0)
			return seg[1];
		lerp = (x - seg[0]) * (seg[3] - seg[1]) / dxSeg;
		if (flipped)
			y = seg[3] - lerp;
		else
			y = seg[1] + lerp;
		return y;
	}

	/**
	 * Returns the tile under the bottom edge: at the centre for dir 0, the leading edge for 1 and
	 * the trailing edge for -1, with both chosen according to facing.
	 */
	private int tileAhead(int dir) {
		short bottom;
		int tx;

		copyBounds(1, bounds);
		bottom = bounds[3];
		if (dir == 0)
			tx = posX >> 8;
		else
			tx = flipped ? bounds[1 - dir] : bounds[1 + dir];
		return tileAt(tx >> 3, bottom >> 3);
	}

	/**
	 * Resets the mask so only bit 1 is active and no animation target is pending.
	 */
	private void clearAnimState() {
		setMask = 0;
		clearMask = 0;
		baseMask = 1;
		activeMask = 1;
		animTarget = -1;
	}

	/**
	 * Replaces only the base bits; forced set and clear bits keep applying on top.
	 */
	private void setHoldFrames(int value) {
		baseMask = value;
		activeMask = (baseMask | setMask) & ~clearMask;
	}

	/**
	 * Forces bit on (set) or off (not set) in activeMask until clearAnimFlag removes the override.
	 */
	private void setAnimFlag(int bit, boolean set) {
		if (set)
			setMask |= bit;
		else
			clearMask |= bit;
		activeMask = (baseMask | setMask) & ~clearMask;
	}

	/**
	 * Removes a forced-on (set) or forced-off override and recomputes the mask.
	 */
	private void clearAnimFlag(int bit, boolean set) {
		if (set)
			setMask &= ~bit;
		else
			clearMask &= ~bit;
		activeMask = (baseMask | setMask) & ~clearMask;
	}

	/**
	 * Re-enters the table with the current sequence as the command, which tryEntry treats as the
	 * animation-finished path through animTarget.
	 */
	private boolean triggerEnd() {
		return tryEntry(sequence, state);
	}

	/**
	 * Resolves cmd in group and applies the result, returning whether anything applied. The player
	 * refuses every entry while in state 71.
	 */
	private boolean tryEntry(int cmd, int group) {
		if (this == player && state == 71)
			return false;
		entrySequence = -1;
		pendingAction = -1;
		// Passing the current sequence follows animTarget, the follow-up stored by the last
		// resolved entry, instead of searching.
		if (cmd == sequence)
			resolveEntry(animTarget);
		else
			searchEntries(cmd, group);
		if (entrySequence != -1) {
			applyEntry();
			return true;
		} else
			return false;
	}

	/**
	 * Like tryEntry, but target is a direct index into the dataOffsets pairs, used by other actors
	 * to force a reaction.
	 */
	private boolean tryTarget(int target) {
		entrySequence = -1;
		pendingAction = -1;
		gotoTarget(target);
		if (entrySequence != -1) {
			applyEntry();
			return true;
		} else
			return false;
	}

	/**
	 * Applies the resolved entry in a fixed order: hold mask first, then facing, physics flags,
	 * sub-state, state, sequence and finally the deferred action, so each step sees the values set
	 * by the previous one.
	 */
	private void applyEntry() {
		setHoldFrames(holdFrames);
		// Mask bit 0x200 forces facing right; otherwise the facing prepared by resolveEntry is
		// used.
		if ((activeMask & 0x200) != 0)
			flipped = false;
		else
			flipped = reverseDir;
		moveFlags = physicsFlags;
		contactFlags = 0;
		// A negative next sub-state keeps the current one. The player leaving sub-state 1 drops
		// its held item.
		if (nextSubstate >= 0) {
			prevSubState = subState;
			subState = nextSubstate;
			if (this == player && prevSubState == 1 && subState != 1)
				dropHeld();
		}
		// Re-entering the same state does not reset stateTicks.
		if (entryCode != state)
			setState(entryCode);
		if (entrySequence >= 0) {
			// 0x40000 restarts with the current speeds, 0x20000 keeps the horizontal speed and
			// acceleration, and otherwise the sequence's own speeds load.
			if ((activeMask & 0x40000) != 0)
				restartSequence(entrySequence);
			else if ((activeMask & 0x20000) != 0) {
				int savedF, savedH;

				savedF = speedX;
				savedH = speedZ;
				setSequence(entrySequence);
				speedX = savedF;
				speedZ = savedH;
			} else
				setSequence(entrySequence);
			// Mask bit 0x200000 makes the new sequence hold its last frame.
			if ((activeMask & 0x200000) != 0)
				setFlags(0x44000000);
		}
		if (pendingAction >= 0)
			runAction(pendingAction);
	}

	/**
	 * dataOffsets holds pairs of key and code. A code in group 0x3000 is chosen by sub-state:
	 * sub-state 0 uses its low bits, and others read the value subState places further on.
	 */
	private void gotoTarget(int target) {
		int idx;
		int code;

		if ((idx = target * 2) >= 0 && idx < dataOffsets.length - 1) {
			if (((code = dataOffsets[idx + 1]) & 0x7000) == 0x3000) {
				if (subState == 0)
					code -= 0x3000;
				else
					code = dataOffsets[idx + 1 + subState];
			}
			resolveEntry(code);
		}
	}

	/**
	 * dataShorts holds a start and a count of pairs per group. Group 0 is index 0 and group g uses
	 * index g - 7, so group 8 reads dataShorts[2] and dataShorts[3]. Only the first pair whose key
	 * equals target is used.
	 */
	private void searchEntries(int target, int sub) {
		int base;
		int count0, count;
		int start, end;

		if (sub != 0)
			sub -= 7;
		count = dataShorts[(base = sub * 2) + 1] + (count0 = dataShorts[base]);
		start = count0 * 2;
		end = count * 2;

		for (int i = start; i < end; i += 2)
		{
			if (target == dataOffsets[i]) {
				resolveEntry(dataOffsets[i + 1]);
				return;
			}
		}
	}

	/**
	 * -1 means no entry, -4 marks the actor for removal, and -3 finishes and reloads its record.
	 * Groups 0x3000, 0x5000 and 0x6000 redirect through the sub-state table, an immediate action
	 * or a deferred action. Other codes select an entryTable record.
	 */
	private void resolveEntry(int code) {
		int group, low;

		if (code == -1) {
			entrySequence = -1;
			return;
		} else if (code == -4) {
			setState(0x4002);
			return;
		} else if (code == -3) {
			finish(true);
			getActor(dataIndex);
			return;
		}
		group = code & 0x7000;
		low = code & 0x0FFF;
		switch (group) {
			case 0x3000:
				resolveEntry(subTable[subState][low]);
				return;
			case 0x5000:
				resolveEntry(resolveSubEntry(low));
				return;
			case 0x6000:
				resolveEntry(pendingSlot(low));
				return;
			default:
				entryStride = (byte) (wideEntries ? 4 : 6);
				int base = low * entryStride;
				entryCode = entryTable[base];
				// Unless bit 0x4000 is set, the high byte is an energy cost charged by tryAction
				// and the low byte the state.
				if ((entryCode & 0x4000) == 0) {
					energyCost = (short) (entryCode >> 8);
					entryCode = (short) (entryCode & 0xFF);
				}
				entrySequence = entryTable[base + 1];
				animTarget = entryTable[base + 2];
				// In 4-wide tables the fourth word k points to a shared tail at k * 4. For
				// example, k of 5 makes the next three reads come from indexes 20, 21 and 22.
				if (wideEntries)
					base = entryTable[base + 3] * entryStride - 3;
				holdFrames = entryTable[base + 3];
				// A group 0x2000 code reverses facing.
				reverseDir = flipped ^ group == 0x2000;
				physicsFlags = entryTable[base + 4];
				nextSubstate = entryTable[base + 5];
				return;
		}
	}

	/**
	 * Finds the entry whose sequence equals seq and adopts its state, masks, physics and sub-state
	 * without changing sequence or facing. It tries index seq first, then scans every record.
	 */
	private void jumpToEntry(int seq) {
		int length, idx;

		length = entryTable.length;
		entryStride = (byte) (wideEntries ? 4 : 6);
		if (seq == sequence) {
			if ((idx = seq * entryStride) < length && entryTable[idx + 1] != seq)
				idx = length;
		} else
			idx = length;
		if (idx >= length) {
			for (idx = 0; idx < length; idx += entryStride) {
				if (entryTable[idx + 1] == seq)
					break;
			}
		}
		if (idx < length) {
			resolveEntry(idx / entryStride);
			setHoldFrames(holdFrames);
			moveFlags = physicsFlags;
			prevSubState = subState;
			subState = nextSubstate;
			if (entryCode != state) {
				setState(entryCode);
			}
			if ((activeMask & 0x200000) != 0)
				setFlags(0x44000000);
		}
	}

	private void rejumpCurrent() {
		jumpToEntry(sequence);
	}

	/**
	 * Returns the actor for record id, loading it into a slot through findOrCreateObject. A record
	 * that had no slot before, when this actor is not kind 27, gets its rectangle set from the two
	 * boundsCopy arrays, written to fields 10..16, and its tile mask recomputed.
	 */
	private Actor getActor(int id) {
		Actor other;
		boolean fresh;

		if (id < 0)
			return null;

		fresh = id >= 0 && GameScreen.objSlot[id] < 0
				&& kind != 27;
		other = GameScreen.findOrCreateObject(id);
		if (fresh) {
			GameScreen.copyObjectBounds(other.boundsCopy, boundsCopy);
			other.writeBounds(other.boundsCopy);
			GameScreen.objMask[other.dataIndex] = GameScreen.computeTileMask(other.boundsCopy);
		}

		return other;
	}

	/**
	 * Returns the live actor for a record id, or null when the record has no slot.
	 */
	private static Actor findActor(int id) {
		int slotIdx;

		if ((slotIdx = GameScreen.findObjectSlot(id)) >= 0)
			return GameScreen.objects[slotIdx];
		else
			return null;
	}

	private void writeBounds(short[] src) {
		writeField(10, src[0]);
		writeField(12, src[1]);
		writeField(14, src[2]);
		writeField(16, src[3]);
	}

	/**
	 * Moves the stored rectangle by the distance travelled since the record's saved position, then
	 * saves the new position. A record x of 100 and a pixel x of 104 shift the rectangle 4 pixels
	 * right.
	 */
	private void syncBounds() {
		if (dataIndex < 0)
			return;

		GameScreen.offsetRect(boundsCopy, (posX >> 8) - readField(6), (posY >> 8) - readField(8));
		writeBounds(boundsCopy);
		writeField(6, posX >> 8);
		writeField(8, posY >> 8);
		GameScreen.objMask[dataIndex] = GameScreen.computeTileMask(boundsCopy);
	}

	/**
	 * A tick that leads into a terminal state is handled again at once, so 0x4002 or 0x4003
	 * finishes the actor in the same tick. Other terminal states, such as 0x4001, do nothing.
	 */
	final void advanceState() {
		if ((state & 0x4000) == 0) {
			stateTicks++;
			updateMode();
			if ((state & 0x4000) != 0) {
				advanceState();
				return;
			}
		} else {
			if (state == 0x4002) {
				finish(false);
				return;
			}
			if (state == 0x4003)
				finish(true);
		}
	}

	/**
	 * initState must run before startMode, since the start logic relies on the tables and the
	 * state rejumpCurrent sets.
	 */
	public final void enter() {
		initState();
		startMode();
	}

	/**
	 * Records the previous state and restarts the tick count. For the player, leaving states 10,
	 * 11 or 63, or entering 80, lifts the forced 0x20000 bit, and leaving state 10 ends a swap by
	 * restoring the kind's depth.
	 */
	private void setState(int newState) {
		prevState = state;
		state = newState;
		stateTicks = 0;
		if (this == player) {
			if (newState != 11 && newState != 63
					&& (prevState == 11 || prevState == 63 || prevState == 10))
				clearAnimFlag(0x20000, true);
			else if (newState == 80)
				clearAnimFlag(0x20000, true);
			if (swapping && prevState == 10) {
				swapping = false;
				depth = GameScreen.lookupValue(kind, 2);
			}
		}
	}

	public static void clearPlayer() {
		player = null;
	}

	/**
	 * Order matters: bounds and masks are cleared, the record rectangle loaded, then the tables,
	 * and only then can rejumpCurrent align state with the current sequence.
	 */
	private void initState() {
		resetBounds();
		clearAnimState();
		partner = null;
		slopeRef = null;
		if (dataIndex >= 0)
			GameScreen.readObjectRect(dataIndex, boundsCopy);
		loadTables();
		if (entryTable != null) {
			wideEntries = (traits & 0x4000000) != 0;
			rejumpCurrent();
		}
	}

	private void startMode() {
		switch (kindCode) {
			case 1:
				startPlayer();
				return;
			case 2:
				startEnemy();
				return;
			case 3:
				startProjectile();
				return;
			case 4:
			case 5:
			case 8:
			case 15:
				startItem();
				return;
			case 7:
				startTrigger();
				return;
			case 9:
				bindPartner();
				return;
			case 13:
				attachRider();
				return;
			case 16:
				startHazard();
				return;
			// Unknown kind codes go to terminal state 0x4001, which advanceState ignores, leaving
			// the actor inert.
			default:
				setState(0x4001);
				return;
		}
	}

	private void updateMode() {
		switch (kindCode) {
			case 1:
				updatePlayer();
				return;
			case 2:
				updateEnemy();
				return;
			case 3:
				updateChase();
				return;
			case 4:
			case 5:
			case 8:
			case 15:
				updateItem();
				return;
			case 7:
				updateTrigger();
				return;
			case 9:
				updateDevice();
				return;
			case 13:
				updateLink();
				break;
			case 16:
				updateHazard();
				return;
			default:
				break;
		}
	}

	/**
	 * runAction returns 0, so the result is the low byte of code after running the action in bits
	 * 8..11.
	 */
	private int resolveSubEntry(int code) {
		int result;

		result = runAction((code & 0x0F00) >> 8);
		return result == -1 ? result : (code & 0x00FF) + result;
	}

	/**
	 * Stores the action for applyEntry to run after the entry is applied, and returns the low byte
	 * as the next code.
	 */
	private int pendingSlot(int code) {
		pendingAction = (code & 0x0F00) >> 8;
		return code & 0xFF;
	}

	/**
	 * Column -1 of the kind's lookup row gives traits, 2 the depth, 3 the kindCode and 4 the table
	 * index, where -1 means the kind has no entry tables.
	 */
	private void loadTables() {
		int tableIdx;
		traits = GameScreen.lookupValue(kind, -1);
		depth = GameScreen.lookupValue(kind, 2);
		kindCode = GameScreen.lookupValue(kind, 3);
		if ((tableIdx = GameScreen.lookupValue(kind, 4)) == -1) {
			dataShorts = null;
			dataOffsets = null;
			subTable = null;
			entryTable = null;
			return;
		}
		dataShorts = GameScreen.shortTables[tableIdx];
		dataOffsets = GameScreen.intTables[tableIdx];
		subTable = GameScreen.subTables[tableIdx];
		entryTable = GameScreen.entryTables[tableIdx];
	}

	/**
	 * Applies a hit or pickup command. It is refused during invulnerability (mask bit 0x4000),
	 * with no energy, or in a terminal state. On success the actor turns toward the source and
	 * pays the entry's energy cost; the player also starts the blink flag.
	 */
	private boolean tryAction(int cmd, Actor other) {
		if ((activeMask & 0x4000) == 0 && energy > 0 && (state & 0x4000) == 0) {
			// Player special cases: sub-state 4 is cancelled, state 18 lets go of its held item,
			// and command -103 is refused while vertical acceleration is nonzero.
			if (this == player) {
				if (subState == 4)
					subState = 0;
				else if (state == 18) {
					GameScreen.togglePopup(false, flipped, 0);
					heldItem.triggerEnd();
					heldItem.triggerEnd();
					heldItem = null;
				} else if (cmd == -103 && speedW != 0)
					return false;
			}
			if (tryEntry(cmd, 0)) {
				// The actor turns toward the source, except when coming from state 19, and the
				// sequence restarts so the frame rectangles follow the new facing.
				if (other != null && prevState != 19) {
					flipped = other.posX - posX < 0;
					setSequence(sequence);
				}
				energy -= energyCost;
				if (this == player) {
					if (cmd != -49) {
						GameScreen.addRedrawFlags(0x100);
						setFlags(0x41000000);
					}
					if (subState == 2) {
						if (heldItem != null) {
							heldItem.triggerEnd();
							heldItem = null;
						}
						subState = 0;
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Saves the pixel position and sequence into the record so it reappears there when reloaded.
	 */
	private void writeTargetPos() {
		writeField(6, posX >> 8);
		writeField(8, posY >> 8);
		writeField(4, sequence);
	}

	/**
	 * Each call with first false continues from searchCursor. Only actors with both bits of
	 * 0x40000004 in moveFlags that overlap box are returned, which is how moveAndCollide finds
	 * segment actors.
	 */
	private Actor findNearest(boolean first, int[] box) {
		searchCursor = first ? GameScreen.headIndex : GameScreen.nextIndex[searchCursor];
		Actor other;
		while (searchCursor >= 0) {
			if ((other = GameScreen.objects[searchCursor]) != this
					&& (other.moveFlags & 0x40000004) == 0x40000004
					&& other.overlapsRegion(box))
				return other;
			searchCursor = GameScreen.nextIndex[searchCursor];
		}
		return null;
	}

	/**
	 * Resumable search over actors with moveFlags bit 4 that overlap box; it shares searchCursor
	 * with the other searches.
	 */
	private Actor findNearestOverlap(boolean first, short[] box) {
		Actor other;
		searchCursor = first ? GameScreen.headIndex : GameScreen.nextIndex[searchCursor];
		while (searchCursor >= 0) {
			if ((other = GameScreen.objects[searchCursor]) != this
					&& (other.moveFlags & 4) != 0
					&& other.overlapsBox(box))
				return other;
			searchCursor = GameScreen.nextIndex[searchCursor];
		}
		return null;
	}

	/**
	 * Also requires one of mask's bits in the other actor's activeMask.
	 */
	private Actor findNearestFlagged(boolean first, short[] box, int mask) {
		searchCursor = first ? GameScreen.headIndex : GameScreen.nextIndex[searchCursor];
		while (searchCursor >= 0) {
			Actor other;
			if ((other = GameScreen.objects[searchCursor]) != this
					&& (other.moveFlags & 4) != 0
					&& (other.activeMask & mask) != 0 && other.overlapsBox(box))
				return other;
			searchCursor = GameScreen.nextIndex[searchCursor];
		}
		return null;
	}

	/**
	 * Player-only reactions to the contact bits of the move just made: a slope releases a held
	 * item in state 9, bit 0x2000 enters -99, and touching a kind-18 line in state 11 or 63 snaps
	 * onto it.
	 */
	private void checkTargets() {
		Actor other;

		if (this == player) {
			if (slopeRef != null && state == 9 && subState == 1) {
				releaseHeld();
				dropHeld();
				subState = 0;
			}
			if ((contactFlags & 0x2000) != 0) {
				tryEntry(-99, 0);
				return;
			}
			// The player is placed on the line's height at its x and takes its facing and partner
			// link before entering -128.
			if ((contactFlags & 0x200) != 0 && (other = findActor(bumpId)) != null
					&& other.kind == 18 && (state == 11 || state == 63)) {
				GameScreen.clearKey(1);
				other.copyBounds(2, other.bounds);
				posY = other.yOnSegment(posX >> 8, other.bounds) << 8;
				flipped = other.flipped;
				partner = other;
				tryEntry(-128, 16);
			}
		}
	}

	/**
	 * Decides how this actor meets other, returning bits for scanCollisions: 0x400 solid, 0x20
	 * top, 0x10 side, 0x200 touch only, 0x2000 pushed, 0x20000 forced landing. Several branches
	 * also trigger reactions on other, and case 22 shrinks box.
	 */
	private int evaluateContact(Actor other, short[] box) {
		int result;

		if ((other.moveFlags & 0x1000) != 0 && (traits & 2) != 0) {
			result = 0x430;
			// Both are pushers and this one is below other's top, so other is moved aside by the
			// gap to this target edge using its own collision, then told to react.
			if ((moveFlags & 0x1000) != 0 && posY > other.bounds[1] << 8) {
				result = 0x2430;
				int side = speedX > 0 ? 2 : 0;
				other.speedX = scratchTarget[side] - other.bounds[2 - side] << 8;
				other.moveAndCollide();
				if (other.moveDx != 0) {
					other.posX += other.moveDx;
					other.copyBounds(1, other.bounds);
				}
				other.speedX = 0;
				other.tryTarget(1);
			} else
				other.tryTarget(1);
			other.partner = this;
		} else if ((moveFlags & 0x10000000) != 0 && (other.traits & 2) != 0)
			result = 0x410;
		else if ((other.moveFlags & 0x100) != 0 && (other.traits & 4) != 0)
			result = 0x430;
		else if ((other.moveFlags & 0x80) != 0) {
			result = 0x420;
			if (other.kind == 13) {
				if (this == player && state == 0x0B)
					other.triggerEnd();
				else if (kind == 31)
					result = 0;
			} else if (other.kind == 24 && (kind == 0x0B || speedY < 0))
				result = 0;
		} else if ((other.traits & 0x100) != 0 && (traits & 0x80) != 0) {
			result = 0x430;
			if (kind != 26) {
				if (kind == 31) {
					if (other.kind != 30 && other.kind != 19)
						result = 0;
					else {
						copyBounds(2, bounds);
						if (bounds[0] != bounds[2]) {
							if (other.kind == 30)
								other.tryTarget(0);
							else if (other.kind == 19)
								other.triggerEnd();
						}
					}
				} else if (kind == 0x0B && state == 12) {
					if (other.kind == 0x0B) {
						other.flipped = !flipped;
						other.tryTarget(2);
						if (other.partner != null) {
							other.partner.partner = null;
							other.partner.unlock();
							other.partner = null;
						}
					} else if ((other.traits & 0x1880004) != 0)
						other.tryTarget(0);
					else {
						if (other.kind == 32 && (other.activeMask & 0x200) == 0)
							return 0;
						GameScreen.playHitEffect();
						if (other.kind == 15)
							other.tryTarget(0);
						else if (other.kind != 26) {
							Actor linked;
							if ((linked = other.getActor(other.readField(18))) != null) {
								if (linked.kind != 7) {
									if (linked.kind == 15)
										linked.tryTarget(0);
								} else
									other.triggerEnd();
							} else
								other.triggerEnd();
						}
					}

					// Dropping moveFlags bit 4 stops further actor collisions for the rest of this
					// move.
					moveFlags &= ~4;
				}
			}
		} else if ((other.traits & 4) != 0 && (traits & 2) != 0) {
			if (other.kind == 30 && other.state == 50)
				result = 0;
			else if (kind != 25 && state != 72 && !sliding)
				result = 0x430;
			else {
				result = 0;
				other.tryTarget(0);
			}
		} else if ((other.traits & 8) != 0) {
			// A pickup with moveFlags 0x4000 is collected by the player or by a kind-11 actor in
			// state 12. Without that bit the player gets a plain touch.
			if (this == player) {
				if ((other.moveFlags & 0x4000) != 0) {
					collect(other);
					result = 0;
				} else
					result = 0x200;
			} else {
				if ((other.moveFlags & 0x4000) != 0 && kind == 0x0B
						&& state == 12)
					collect(other);
				result = 0;
			}
		} else if ((other.traits & 0x10) != 0) {
			result = 0x430;
			switch (other.kind) {
				case 22:
					// When both actors carry 0x2000000, box's bottom is pulled up to other's top
					// and the landing is forced.
					if ((other.moveFlags & moveFlags & 0x2000000) != 0) {
						other.copyBounds(1, other.bounds);
						box[3] = other.bounds[1];
						result = 0x20430;
					}
					break;
				case 28:
					if (speedY >= 0 && (traits & 2) != 0)
						result = 0x420;
					else
						result = 0;
					break;
				// Only falling or resting actors of the listed kinds land. A falling one replaces
				// other's partner with a fresh kind-17 sequence-4 actor at this actor's height.
				case 17:
					if (speedY >= 0 && (this == player || kind == 14 || kind == 31 || kind == 30)) {
						if (speedY > 0 && other.kind == 17) {
							if (other.partner != null)
								other.partner.setState(0x4002);
							other.partner = other.spawnAt(17, 4, false, 0, 0);
							if (other.partner != null) {
								other.partner.posX = other.posX;
								other.partner.posY = posY;
							}
						}
						result = 0x420;
					} else
						result = 0;
					break;
			}
		} else
			result = 0;

		return result;
	}

	/**
	 * The first player-kind actor becomes player and resets the shared player state; any later one
	 * becomes otherPlayer, the target of handOver.
	 */
	private void startPlayer() {
		energy = 3;
		initHistory();

		if (player == null) {
			player = this;
			stackSize = 0;
			focusActor = null;
			heldItem = null;
			focusNeighbor = -1;
			GameScreen.popup = null;
			started = true;
			sliding = false;
			jumping = false;
			kickedRight = false;
			kickedLeft = false;
			swapping = false;
			setFocus(player);
			computeOffsets(true, false);
			GameScreen.updateCamera(false);
		} else
			otherPlayer = this;

		setFlags(0x10);
	}

	/**
	 * Player tick. It handles segment riding and sliding, then contacts, then reads keys into a
	 * command per state, with airborne states sharing one block. tryEntry applies the command,
	 * then motion, carried items and the camera follow. cmd -256 means no command.
	 */
	private void updatePlayer() {
		boolean forwardHeld, backHeld, downHeld, key0Held, jumpHeld, jumpPressed;
		boolean firePressed;
		int savedSpeed, sx, vy;
		int absVx, absVy, g0, g1, g2, combo;
		boolean swapTmp;
		int newSpeed, cmd;
		boolean animDone;
		Actor contact, bumped;

		// State 71 only waits for its animation to end, then costs a life unless difficulty is 0
		// and switches screens.
		if (state == 71) {
			if (atEnd) {
				GameScreen.playSound(1);
				if (GameScreen.difficulty != 0)
					lives--;
				GameScreen.switchScreen(24);
			}
			return;
		}

		cmd = -256;
		flipDir = false;
		boolean moving;
		// A segment's speedX, speedZ, speedW and speedY serve here as slope parameters. A kind-16
		// segment taken faster than 5120 (20 px per tick) starts overdrive.
		if (moving = hasSlope()) {
			if (slopeRef.kind == 16 && speedX > 5120 && !overdrive)
				overdrive = true;

			flipDir = (slopeRef.moveFlags & 0x20) != 0;
			sx = slopeRef.speedX;
			vy = slopeRef.speedZ;
			absVx = Math.abs(slopeRef.speedW);
			absVy = Math.abs(slopeRef.speedY);
			// On a reversing segment and slower than its threshold, the player detaches with 5 px
			// per tick extra speed and a doubled step.
			if (flipDir && Math.abs(speedX) < Math.abs(sx)) {
				newSpeed = speedX + (speedX >= 0 ? 1280 : -1280);
				tryEntry(-126, 0);
				speedX = newSpeed;
				posX += speedX << 1;
				posY += speedW << 1;
				moving = false;
				slopeRef = null;
			}
		} else {
			overdrive = false;
			vy = 0;
			absVy = 0;
			absVx = 0;
			// Ran off a segment chain: switch to falling (-123) unless the end was flagged
			// 0x10000, or use -126 for a reversing segment.
			if ((contactFlags & 0x8000) != 0) {
				savedSpeed = speedX;
				if (slopeRef != null) {
					if ((slopeRef.moveFlags & 0x20) != 0)
						tryEntry(-126, 0);
					else if ((contactFlags & 0x10000) == 0) {
						tryEntry(-123, 0);
						savedSpeed = speedX;
					}
				}
				speedX = savedSpeed;
				slopeRef = null;
			}
		}

		// A finished animation, without the loop bit in activeMask, becomes the command equal to
		// the current sequence, the table's finished case.
		if (atEnd && (activeMask & 1) == 0) {
			cmd = sequence;
			animDone = true;
		} else
			animDone = false;

		// The hold timer counts down each tick; reaching exactly 0 calls setHoldTimer(0), which
		// ends invulnerability and blinking.
		if (player == this && --holdTimer == 0)
			setHoldTimer(holdTimer);

		contact = null;

		if (state != 14)
			focusNeighbor = -1;

		// Riding a kind 28, 24, 13 or 14 makes it the camera's focus neighbour.
		if ((contactFlags & 0x20) != 0 && (contact = findActor(ridingId)) != null
				&& (contact.kind == 28 || contact.kind == 24 || contact.kind == 13 || contact.kind == 14))
			focusNeighbor = ridingId;

		// Bumping an actor with traits 4, outside its state 50, hurts the player through command
		// -36.
		if ((contactFlags & 0x210) != 0 && (bumped = findActor(bumpId)) != null) {
			if ((bumped.traits & 4) != 0 && bumped.state != 50) {
				tryAction(-36, bumped);
				cmd = -256;
			}
			if (contact == null)
				contact = bumped;
		}
		if (contact != null) {
			if ((contact.moveFlags & 0x1000) != 0 && state == 9
					&& (moveFlags & 0x1000) == 0) {
				contact.copyBounds(1, contact.bounds);

				if (posY > contact.bounds[1] << 8) {
					tryEntry(-99, 8);
					cmd = -256;
				} else if (contact.kind == 14 && subState == 0 && speedY >= 0) {
					tryEntry(-110, 14);
					cmd = -256;
					contact.tryTarget(0);
					contact.partner = this;
				}
			} else {
				switch (contact.kind) {
					case 2:
					case 30:
						if ((contact.moveFlags & 0x2000) != 0 && ridingId == contact.dataIndex && posY < contact.posY) {
							bounceBack(contact);
							cmd = -256;
						}
						break;
					case 14:
						contact.copyBounds(1, contact.bounds);

						if (speedY >= 0 && posY >> 8 <= contact.bounds[1] && state != 80
								&& (subState == 0 || subState == 1)) {
							dropHeld();
							tryEntry(-110, 14);
							cmd = -256;
							contact.tryTarget(0);
							contact.partner = this;
						}
						break;
					case 25:
						if (contact.state == 81) {
							contact.triggerEnd();
							contact.partner = this;
							tryEntry(-137, 17);
							clearStack();
							return;
						}
						break;
					case 32:
						if ((contact.activeMask & 0x100) == 0 && state != 80
								&& (state != 72 && speedY != 0 || state == 72 && stateTicks > 5)) {
							flipped = contact.flipped;
							posX = contact.posX;
							posY = contact.posY;
							tryEntry(-139, 18);
							heldItem = contact;
							heldItem.triggerEnd();
							GameScreen.togglePopup(true, heldItem.flipped, heldItem.range);
						}
						break;
					default:
						break;
				}
			}
		}
		if ((moveFlags & 4) != 0)
			grabCompanion();
		// Contact 0x100 means a steep slope tile. Sliding starts facing downhill, and speed is
		// later capped at 7680 (30 px per tick).
		if ((contactFlags & 0x100) != 0) {
			if (!sliding) {
				flipped = (contactFlags & 0x80) != 0;
				if (state == 80) {
					if (energy <= 0) {
						energy = 0;
						tryEntry(-12, 0);
						return;
					}
					setHoldTimer(25);
				}
				tryEntry(-82, 0);
				speedX += flipped ? -512 : 512;
				speedZ += flipped ? -256 : 256;
				sliding = true;
			} else if (Math.abs(speedX) > 7680) {
				speedX = flipped ? -7680 : 7680;
				speedZ = 0;
			}
		} else {
			if ((contactFlags & 1) != 0) {
				savedSpeed = speedX;
				if (tryEntry(-10, 0))
					speedX = savedSpeed;
			}
			if (sliding) {
				sliding = false;
				if (state == 8) {
					if (tileAhead(0) == 0) {
						savedSpeed = speedX;
						tryEntry(-10, 0);
						speedX = savedSpeed;
						posX += (flipped ? -8 : 8) << 8;
						posY += 256;
					} else
						tryEntry(-66, 9);
				}
			}
		}
		// While carrying (sub-state 1) the item sits at the front top corner of rectangle 2.
		if ((kind == 0 || kind == 1) && subState == 1) {
			copyBounds(2, bounds);
			heldItem.posX = (flipped ? bounds[2] : bounds[0]) << 8;
			heldItem.posY = bounds[1] << 8;
			if (prevSubState != 1) {
				prevSubState = 1;
				GameScreen.togglePopup(true, player.flipped, 90);
			}
			GameScreen.animatePopup(heldItem.posX, heldItem.posY, player.flipped, 90, 165);
		}
		// Only the focus actor reads keys. Mask 36 counts as forward when facing left and 72 when
		// facing right, so forward and back are relative to facing; while sliding only jump is
		// read.
		if (focusActor == this) {
			if (sliding) {
				jumpHeld = GameScreen.isHeld(97);
				jumpPressed = GameScreen.isPressed(97);
				forwardHeld = backHeld = downHeld = firePressed = key0Held = false;
			} else {
				firePressed = GameScreen.isPressed(16384);
				key0Held = GameScreen.isHeld(16);
				if (started) {
					if (GameScreen.isHeld(36)) {
						forwardHeld = flipped;
						backHeld = !flipped;
					} else if (GameScreen.isHeld(72)) {
						forwardHeld = !flipped;
						backHeld = flipped;
					} else
						forwardHeld = backHeld = false;
					downHeld = GameScreen.isHeld(2);
					jumpHeld = GameScreen.isHeld(97);
					jumpPressed = GameScreen.isPressed(97);
				} else
					forwardHeld = backHeld = jumpHeld = downHeld = jumpPressed = false;
			}
		} else
			forwardHeld = backHeld = jumpHeld = downHeld = firePressed = key0Held = jumpPressed = false;
		// Segments with mask bit 0x400000 disable jumping.
		if (moving && slopeRef != null && (slopeRef.activeMask & 0x400000) != 0)
			jumpHeld = false;
		if (contact != null && (contact.traits & 2) == 0) {
			if (((combo = moveFlags & contact.moveFlags) & 0x400000) != 0) {
				contact.triggerEnd();
				contact = null;
				combo = 0;
			}
		} else
			combo = 0;

		// break step skips the shared airborne block after the switch. Plain break from states 11
		// and 63 falls into it.
		step:
		{
			switch (state) {
				case 8:
				{
					// Tile 2 under the centre forces a jump-off unless in sub-state 4.
					if (tileAhead(0) == 2 && subState != 4) {
						jumpOff();
						break step;
					}
					if (backHeld) {
						flipped = !flipped;
						cmd = -25;
					}
					if (jumpHeld && jumpPressed) {
						if (subState == 2) {
							if (heldItem != null) {
								heldItem.tryTarget(0);
								heldItem = null;
							}
							subState = 0;
						}
						jumping = tryEntry(-67, state);
						if (jumping) {
							cmd = -256;
							if (!backHeld && !forwardHeld && subState == 0 && !sliding) {
								speedX = 0;
								speedZ = 0;
								setAnimFlag(0x20000, true);
							}
							break step;
						}
					} else if (forwardHeld) {
						if ((contactFlags & 0x20) != 0 && contact != null && contact.kind == 13)
							posX = contact.posX;
						else
							cmd = -65;
					} else if (firePressed && (activeMask & 0x80) == 0) {
						if (subState == 1) {
							// throw the carried item
							int angle = GameScreen.togglePopup(false, player.flipped, 0);
							heldItem.tryTarget(8);
							heldItem.copyBounds(1, heldItem.bounds);
							copyBounds(1, bounds);
							int side = flipped ? 0 : 2;
							int shift = bounds[side] - heldItem.bounds[side];
							// The item's speedX temporarily holds the jump from its carried spot
							// to the launch point, so applyMotion collides it along that path. Its
							// real velocity is then set from the saved speed magnitude and the
							// popup angle.
							int savedF = heldItem.speedX;
							heldItem.speedX = heldItem.posX;
							heldItem.posX = (shift << 8) + posX;
							heldItem.speedX -= heldItem.posX;
							heldItem.applyMotion();
							int absSp = Math.abs(savedF);
							heldItem.speedY = GameScreen.sinScaled(absSp, angle);
							heldItem.speedX = GameScreen.cosScaled(absSp, angle);
							heldItem.speedZ = 0;
							heldItem.speedW = 0;
							heldItem.range = 3;
							heldItem = null;
							tryEntry(-87, 0);
							cmd = -256;
							GameScreen.playSound(0);
							break step;
						}
						if (subState != 3) {
							if (subState == 2) {
								if (heldItem != null) {
									heldItem.tryTarget(0);
									heldItem = null;
								}
								subState = 0;
								cmd = -25;
							} else if (tryPush(false))
								cmd = -122;
							else if (isStandby())
								cmd = -122;
							else
								cmd = -88;
						}
					} else if (downHeld) {
						if (contact != null && contact.kind == 17)
							posY += 512;
						else if (subState == 1 && (heldItem.traits & 0x8000) != 0) {
							tryEntry(-95, 0);
							break step;
						}
					} else if (key0Held && subState == 1 && (heldItem.traits & 0x8000) != 0) {
						tryEntry(-95, 0);
						break step;
					}
					// Standing idle: on a rider the player is nudged back on or stepped over its
					// edge; on tiles the slideX nudges step off or back from a ledge; stuck for
					// more than 40 ticks with mask bit 0x80, it is pushed free.
					if (cmd == -256 && !sliding && !moving) {
						copyBounds(1, bounds);
						if ((activeMask & 0x80) == 0) {
							if ((contactFlags & 0x20) != 0) {
								if (contact != null && contact.dataIndex == ridingId) {
									contact.copyBounds(1, contact.bounds);
									int cx = posX >> 8;
									if ((flipped ? contact.bounds[0] - cx : cx - contact.bounds[2]) > 0) {
										if (!flipped)
											slideX = contact.bounds[2] - bounds[0] + 1;
										else
											slideX = contact.bounds[0] - bounds[2] - 1;
										slideX <<= 8;
									} else if (cx < contact.bounds[0])
										slideX = (contact.bounds[0] << 8) - posX;
									else if (cx > contact.bounds[2])
										slideX = (contact.bounds[2] << 8) - posX;
									else if ((flipped ? contact.bounds[0] - bounds[0]
											: bounds[2] - contact.bounds[2]) > 0 && subState == 0 && tryEntry(-74, state)) {
										cmd = -256;
										stuckTicks = 0;
									}
								}
							} else {
								g1 = tileAhead(0);
								g2 = tileAhead(1);

								if (g1 == 0) {
									if (g2 == 0) {
										if (!flipped)
											slideX = bounds[0] % 8 + 1 << 8;
										else
											slideX = -(bounds[2] % 8 + 1) << 8;

										applyMotion();
										break step;
									}
									// Both samples empty means the player is over a gap: step
									// fully off it and move at once. Otherwise nudge forward to
									// the next tile boundary.
									slideX = ((flipped ? -1 : 9) << 8) - (posX & 0x700);
								} else if ((contactFlags & 0xC0) == 0 && g2 == 0 && subState == 0) {
									cmd = -74;
									stuckTicks = 0;
								}
							}
						} else if (++stuckTicks > 40) {
							tryEntry(-200, 0);
							cmd = -256;
							if ((contactFlags & 0x20) != 0) {
								if (!flipped)
									slideX = contact.bounds[2] - bounds[0] + 1;
								else
									slideX = contact.bounds[0] - bounds[2] - 1;
								slideX <<= 8;
								break step;
							}
							if (!flipped) {
								slideX = bounds[0] % 8 + 1 << 8;
								break step;
							}
							slideX = -(bounds[2] % 8 + 1) << 8;
							break step;
						}
					}
					if (sliding && kind == 0 && (contactFlags & 4) != 0 && tileAhead(0) != 0) {
						if (subState == 3) {
							heldItem.triggerEnd();
							heldItem = null;
						}
						tryEntry(-84, 0);
						break step;
					}
					if (moving && vy != 0) {
						speedZ = vy;
						if (speedX == 0) {
							flipped = speedZ < 0;
							cmd = -65;
						}
					}
					break step;
				}
				case 9:
				{
					// In state 9 with no ground under the centre or either edge, the player starts
					// falling (-10) and gravity applies at once.
					if ((g0 = tileAhead(0)) == 2) {
						if (subState != 4) {
							jumpOff();
							break step;
						}
					} else if (g0 == 0 && (contactFlags & 0x20) == 0) {
						g1 = tileAhead(1);
						g2 = tileAhead(-1);
						if (g1 == 0 && g2 == 0) {
							tryEntry(-10, 0);
							speedY += speedW;
							break step;
						}
					}
					if (!forwardHeld) {
						if (jumpHeld && jumpPressed) {
							if (subState == 2) {
								if (heldItem != null) {
									heldItem.tryTarget(0);
									heldItem = null;
								}
								subState = 0;
							}
							jumping = true;
							cmd = -67;
						} else if (subState != 3 || cmd == sequence)
							cmd = -66;
					} else if ((activeMask & 0x400) == 0 && stateTicks > 7 && subState == 0)
						cmd = -121;
					// On a segment, facing and input set the slope acceleration: speedZ = base +
					// input term + drag, with the swap under flipDir so input matches the
					// segment's direction.
					if (moving) {
						if (flipDir) {
							swapTmp = forwardHeld;
							forwardHeld = backHeld;
							backHeld = swapTmp;
						}
						if (!forwardHeld && !backHeld)
							absVy = 0;
						else if (flipped ^ backHeld)
							absVy = -absVy;
						if (speedX == 0)
							absVx = 0;
						else if (speedX > 0)
							absVx = -absVx;

						speedZ = vy + absVy + absVx;
						if (speedX != 0 && speedX < 0 ^ flipped)
							speedX = 0;
						if (speedX == 0 && vy + absVy != 0) {
							flipped = speedZ < 0;
							setSequence(sequence);
							speedX = 0;
							speedZ = vy + absVy;
						}
						if (cmd == -66 && (speedZ != 0 || speedX != 0))
							cmd = -256;
					}
					break step;
				}
				case 10:
					// Releasing jump early cuts upward speed to -512 (2 px per tick), giving
					// variable jump height; kind 1 keeps its speed.
					if (jumping && (!jumpHeld || (contactFlags & 8) != 0)) {
						if (kind != 1)
							speedY = -512;
						jumping = false;
					}
					if (speedY >= 0) {
						speedY = 0;
						if (subState == 0)
							cmd = jumping ? -130 : sequence;
					}
					if ((activeMask & 0x40) == 0 && GameScreen.isPressed(2)) {
						speedX = 0;
						cmd = -119;
						cooldown = 4;
					}
					break step;
				case 11:
					break;
				case 12:
					if (backHeld) {
						flipped = !flipped;
						setSequence(sequence);
					}
					if (jumpHeld && jumpPressed) {
						if (!backHeld && !forwardHeld)
							setAnimFlag(0x20000, true);
						jumping = tryEntry(-67, state);
						if (jumping) {
							speedY = -2560;
							setBounds(null);
							break step;
						}
					} else if (forwardHeld && (atEnd || speedX == 0))
						cmd = -65;
					if (tryLedge()) {
						tryEntry(-91, 0);
						cmd = -256;
						setBounds(null);
					}
					break step;
				case 13:
					if ((contactFlags & 8) != 0) {
						cmd = speedY <= 0 ? -71 : -72;
						copyBounds(1, bounds);
						posX = bounds[0] + bounds[2] << 7;
					}
					break step;
				case 14:
					if (backHeld) {
						flipped = !flipped;
						restartSequence(sequence);
					}
					if (jumpHeld && speedY == 0) {
						kickedRight = true;
						kickedLeft = false;
						break step;
					}
					if (forwardHeld && !jumpHeld) {
						kickedLeft = true;
						kickedRight = false;
					}
					break step;
				case 15:
					if (jumpHeld) {
						cmd = -67;
					} else if (GameScreen.isPressed(4)) {
						flipped = true;
						cmd = -125;
					} else if (GameScreen.isPressed(8)) {
						flipped = false;
						cmd = -125;
					}
					if (cmd != -256) {
						partner.triggerEnd();
						partner = null;
					}
					break step;
				case 16:
					if (partner != null) {
						partner.copyBounds(2, partner.bounds);
						if (overlapsBox(partner.bounds)) {
							posY = partner.yOnSegment(posX >> 8, partner.bounds) << 8;
							if (jumpHeld && (activeMask & 1) != 0)
								cmd = -67;
						} else {
							partner = null;
							posY = bounds[3] << 8;
							cmd = -129;
						}
					}
					break step;
				case 17:
					if (speedW == 0) {
						if (jumpHeld && jumpPressed) {
							triggerEnd();
							break step;
						}
						slideX = 256;
						break step;
					}
					if (contact != null && contact.kind == 4) {
						flipped = (contact.moveFlags & 0x80000) != 0;
						cmd = -76;
						contact.triggerEnd();
					}
					break step;
				case 18:
				{
					heldItem.copyBounds(2, heldItem.bounds);
					if (firePressed) {
						clearAnimFlag(0x70000, true);
						int angle = GameScreen.togglePopup(false, heldItem.flipped, 0);
						tryEntry(-140, 18);
						int absSp = Math.abs(speedX);
						speedY = GameScreen.sinScaled(absSp, angle);
						speedX = GameScreen.cosScaled(absSp, angle);
						posX = (heldItem.bounds[0] << 8) + speedX * 3;
						posY = (heldItem.bounds[1] << 8) + speedY * 3;
						heldItem.triggerEnd();
						heldItem = null;
						break step;
					}
					GameScreen.animatePopup(heldItem.bounds[0] << 8,
							heldItem.bounds[1] << 8, heldItem.flipped, heldItem.range, heldItem.rangeLimit);
					break step;
				}
				case 60:
				{
					tryPush(true);
					if (backHeld) {
						flipped = !flipped;
						tryEntry(-25, 8);
					}
					if (jumpHeld && jumpPressed) {
						if (!backHeld && !forwardHeld) {
							speedX = 0;
							speedZ = 0;
							setAnimFlag(0x20000, true);
						}
						jumping = tryEntry(-67, 8);
						break step;
					}
					if (forwardHeld)
						tryEntry(-65, 8);
					break step;
				}
				case 63:
					if (jumpHeld && !animDone)
						break;
					cmd = sequence;
					break;
				case 65:
					if ((contactFlags & 4) != 0) {
						if (player.speedW == 0)
							player.tryEntry(-84, 0);
						else {
							player.setState(11);
							player.speedX = speedX;
						}
						partner = null;
						triggerEnd();
						GameScreen.playHitEffect();
					}
					break step;
				case 66:
					if (speedY < 0 && speedY + speedW >= 0) {
						triggerEnd();
						break step;
					}
					if ((contactFlags & 0x100000) != 0)
						triggerEnd();
					break step;
				case 67:
					if (jumpHeld) {
						tryEntry(-67, 0);
						cmd = -256;
						if (!forwardHeld)
							speedX = 0;
					} else if (forwardHeld) {
						if (atEnd || speedX == 0) {
							tryEntry(-65, 0);
							cmd = -256;
						}
					} else if (backHeld) {
						if (atEnd || speedX == 0) {
							tryEntry(-109, 0);
							cmd = -256;
						}
					} else
						cmd = sequence;
					if (contact != null && triggerItem(contact)) {
						tryEntry(-79, 0);
						cmd = -256;
					}
					break step;
				case 68:
					if (speedY == 0 || speedY < 0 && speedY + speedW > 0) {
						speedY = 0;
						cmd = sequence;
					}
					if (contact != null && triggerItem(contact)) {
						tryEntry(-79, 0);
						cmd = -256;
					}
					break step;
				case 69:
					if ((contactFlags & 8) != 0)
						cmd = sequence;
					if (contact != null && triggerItem(contact)) {
						tryEntry(-79, 0);
						cmd = -256;
					}
					break step;
				case 70:
					if (cmd == sequence) {
						if (energy <= 0) {
							energy = 0;
							tryEntry(-12, 0);
							cmd = -256;
						} else
							setHoldTimer(25);
					}
					break step;
				case 72:
					if ((contactFlags & 0xC) != 0) {
						cmd = sequence;
						break step;
					}
					if ((activeMask & 1) != 0 && stateTicks > 8)
						cmd = sequence;
					break step;
				case 73:
					if (cmd == sequence && --cooldown > 0 && bounceHeld) {
						tryEntry(-141, 0);
						cmd = -256;
					}
					break step;
				case 80:
					if ((contactFlags & 0x100000) != 0)
						cmd = sequence;
					if (cmd == sequence) {
						if (energy <= 0) {
							energy = 0;
							tryEntry(-12, 0);
							cmd = -256;
						} else {
							if (animTarget == -1) {
								tryEntry(-200, 0);
								cmd = -256;
							}
							setHoldTimer(25);
						}
					}
					break step;
				default:
					break step;
			}
			// shared handling for the airborne states
			if (tileAhead(0) == 2 && subState != 4) {
				jumpOff();
				cmd = -256;
			} else {
				// Air control: forward adds 768 then clamps to 512, so any forward input gives
				// exactly 2 px per tick that way; back turns the player around.
				if ((activeMask & 0x80000) == 0) {
					if (forwardHeld) {
						speedX += flipped ? -768 : 768;
						if (Math.abs(speedX) > 512)
							speedX = speedX > 0 ? 512 : -512;
					} else if (backHeld) {
						flipped = !flipped;
						if ((activeMask & 1) != 0)
							restartSequence(sequence);
					}
				}
				if (kind == 1 && (activeMask & 0x40) == 0 && GameScreen.isPressed(2)) {
					speedX = 0;
					cmd = -119;
					cooldown = 4;
				}
				// Landing on a tile or actor while falling gives -72. With moveFlags 0x2000000 it
				// bounces instead, unless down is held off the ground.
				if ((contactFlags & 0x80008) != 0 && speedY > 0) {
					cmd = -72;
					GameScreen.clearKey(97);
					if ((moveFlags & 0x2000000) != 0) {
						bounceHeld = GameScreen.isHeld(2) && (contactFlags & 8) == 0;
						cmd = bounceHeld ? -256 : -115;
					}
					if ((moveFlags & 0x800000) != 0 && cmd != -256)
						GameScreen.playHitEffect();
				}
				if (contact != null) {
					switch (contact.kind) {
						case 21:
							tryEntry(-131, 11);
							cmd = -256;
							heldItem = contact;
							contact.triggerEnd();
							posX = contact.posX;
							posY = contact.posY;
							depth = contact.depth;
							swapping = true;
							break;
						default:
							if ((combo & 0x100) != 0) {
								if (contact.kind == 4) {
									flipped = (contact.moveFlags & 0x80000) != 0;
									tryEntry(-76, 0);
									contact.triggerEnd();
								} else {
									tryEntry(-133, 0);
									contact.tryTarget(7);
								}
								cmd = -256;
								break;
							}
							if ((combo & 0x2000) != 0 && ridingId == contact.dataIndex && posY < contact.posY) {
								bounceBack(contact);
								cmd = -256;
								break;
							}
							if ((combo & 0x2000000) != 0) {
								if (kind == 11) {
									contact.tryTarget(6);
									break;
								}
								contact.triggerEnd();
								break;
							}
							if ((contact.moveFlags & 0x20000000) != 0 && subState == 0) {
								flipped = posX > contact.posX;
								posX = contact.posX;
								tryEntry(flipped ? -101 : -100, 13);
								cmd = -256;
							}
							break;
					}
				}
				if ((activeMask & 0x800) != 0 && (contact == null || (combo & 0x200) == 0)) {
					triggerEnd();
					cmd = -256;
				}
				// A command that is neither the finished case nor none is looked up under group 11
				// by setting state directly, without setState.
				if (cmd != sequence && cmd != -256)
					state = 11;
			}
		}
		contactFlags = 0;
		if (cmd != -256) {
			// -88 releases the newest follower from the stack.
			if (cmd == -88) {
				heldItem = popStack();
				heldItem.tryTarget(7);
			}
			// A finished animation with no table entry of its own falls back to the animation
			// target.
			if (!tryEntry(cmd, state) && animDone)
				triggerEnd();
		}
		// Trait 0x4000 records the player's pose each tick so followers can replay it.
		if ((traits & 0x4000) != 0 && player == this)
			syncHistory();
		if ((state & 0x4000) == 0)
			applyMotion();

		if (heldItem != null && heldItem.kind != 32 && player == this) {
			if (subState == 1) {
				copyBounds(2, bounds);
				heldItem.posX = (flipped ? bounds[2] : bounds[0]) << 8;
				heldItem.posY = bounds[1] << 8;
			} else {
				heldItem.posX = posX;
				heldItem.posY = posY;
			}
			heldItem.flipped = flipped;
			if ((heldItem.activeMask & 2) != 0)
				heldItem.syncBounds();
			// A kind-21 held item ends once the player leaves sub-state 2 or rides a segment.
			if (heldItem.kind == 21 && (subState != 2 || moving)) {
				heldItem.triggerEnd();
				heldItem = null;
			}
		} else if (kind == 25 && partner != null) {
			copyBounds(1, bounds);
			if (partner.speedY > 0 && partner.overlapsBox(bounds))
				partner.tryEntry(-137, 17);
			partner.posX = posX;
			partner.flipped = flipped;
			if (partner.speedW == 0)
				partner.posY = bounds[1] << 8;
		}
		if (player == this) {
			computeOffsets(false, cmd == -25);
			// A removal request on the player becomes state 71, the dying state, so the player
			// actor is never finished this way.
			if (state == 0x4002)
				state = 71;
		}
	}

	private void handOver() {
		if (player != null && otherPlayer != null)
			transferPlayer(player, otherPlayer);
	}

	/**
	 * The new focus gets -18 and the old one -19; passing null or the current focus does nothing.
	 */
	private static void setFocus(Actor other) {
		if (other != null && other != focusActor) {
			other.tryEntry(-18, 0);
			if (focusActor != null)
				focusActor.tryEntry(-19, 0);
			focusActor = other;
		}
	}

	/**
	 * Followers are cleared, the new player is stunned, the old one gets -86 and energy carries
	 * over.
	 */
	private void transferPlayer(Actor from, Actor to) {
		clearStack();
		to.tryEntry(-200, 0);
		player = to;
		from.tryEntry(-86, 0);
		setFocus(player);
		to.energy = from.energy;
	}

	/**
	 * Only with moveFlags bit 2: when the leading edge is on a tile boundary, a solid top tile (3,
	 * 7 or 10) with an empty or tile-6 tile above moves the player 2 px past the edge onto that
	 * tile's top.
	 */
	private boolean tryLedge() {
		int edgeX, tile;
		short edgeY;
		int tx, ty;
		int below;

		if ((moveFlags & 2) == 0)
			return false;
		copyBounds(1, bounds);
		if ((edgeX = flipped ? bounds[0] - 8 : bounds[2]) % 8 == 0) {
			edgeY = bounds[1];
			tx = edgeX >> 3;
			ty = edgeY >> 3;
			if ((tile = tileAt(tx, ty)) == 0)
				tile = tileAt(tx, ++ty);
			if (((1 << tile) & 0x488) != 0 && ((below = tileAt(tx, ty - 1)) == 0 || below == 6)) {
				int nx = flipped ? bounds[0] - 2 : bounds[2] + 2;
				int ny = (ty << 3);
				posX = nx << 8;
				posY = ny << 8;
				return true;
			}
		}
		return false;
	}

	public final void stun() {
		tryEntry(-200, 0);
	}

	/**
	 * A positive value forces mask bit 0x4000, which blocks tryAction. Zero lifts it and clears
	 * the blink flag 0x01000000.
	 */
	private void setHoldTimer(int value) {
		holdTimer = value;
		if (value > 0)
			setAnimFlag(0x4000, true);
		else {
			clearAnimFlag(0x4000, true);
			clearFlags(0x41000000);
		}
	}

	/**
	 * Moves 8 px away from a solid, non-ledge tile at either edge after entering -90, then spawns
	 * the effect.
	 */
	private void jumpOff() {
		int g;

		if (subState == 1)
			dropHeld();
		tryEntry(-90, 0);

		if ((g = tileAhead(1)) != 0 && g != 2)
			posX += (flipped ? 8 : -8) << 8;
		else if ((g = tileAhead(-1)) != 0 && g != 2)
			posX += (flipped ? -8 : 8) << 8;
		spawnEffect();
	}

	private void spawnEffect() {
		Actor effect;

		if ((effect = create(19, 1, posX, posY, false)) != null)
			effect.depth = 99;
	}

	/**
	 * Picks up the first overlapping kind-11 actor whose moveFlags has 0x20000. Its previous
	 * partner is unlocked and it is carried at rectangle 2. Returns it, or null when nothing is
	 * taken.
	 */
	private Actor grabCompanion() {
		Actor companion;

		if (subState == 1)
			return null;
		copyBounds(1, bounds);
		companion = findNearestOverlap(true, bounds);
		while (companion != null) {
			if (companion.kind == 11 && (companion.moveFlags & 0x20000) != 0) {
				tryEntry(-95, 0);
				companion.setFlags(0x10);
				if ((companion.traits & 0x8000) != 0 && companion.partner != null) {
					companion.partner.partner = null;
					companion.partner.unlock();
					companion.partner = null;
				}
				companion.setBounds(null);
				copyBounds(2, bounds);
				companion.posX = (flipped ? bounds[2] : bounds[0]) << 8;
				companion.posY = bounds[1] << 8;
				companion.flipped = flipped;
				companion.tryTarget(0);
				GameScreen.playSound(10);
				break;
			} else
				companion = findNearestOverlap(false, bounds);
		}
		return companion;
	}

	private boolean hasSlope() {
		if (slopeRef != null && (contactFlags & 0x8000) == 0)
			return true;
		else
			return false;
	}

	/**
	 * The strong form hits every actor with mask bit 0x80 in rectangle 2, turning each away. The
	 * weak form tests rectangle 1 stretched 8 px (kind 0) or 17 px forward and stops at the first
	 * match. Returns whether any was found.
	 */
	private boolean tryPush(boolean strong) {
		Actor other;
		boolean pushed;

		pushed = false;
		if (strong) {
			copyBounds(2, bounds);
			if (stateTicks == 1) {
				if (kind == 0)
					GameScreen.playSound(6);
				else
					GameScreen.playSound(7);
			}
		} else {
			copyBounds(1, bounds);
			if (flipped)
				bounds[0] -= kind == 0 ? 8 : 0x11;
			else
				bounds[2] += kind == 0 ? 8 : 0x11;
		}
		for (other = findNearestFlagged(true, bounds, 0x80); other != null;
			 other = findNearestFlagged(false, bounds, 0x80)) {
			pushed = true;
			if (!strong)
				break;
			other.flipped = posX - other.posX < 0;
			other.tryTarget(6);
		}
		return pushed;
	}

	/**
	 * A stomp zeroes the other actor's energy before its reaction, so its damaged path cannot keep
	 * it alive.
	 */
	private void bounceBack(Actor other) {
		other.energy = 0;
		if (other.kind == 30)
			other.tryTarget(0);
		else
			other.tryTarget(9);
		tryEntry(-96, 0);
		GameScreen.playSound(9);
	}

	private static boolean triggerItem(Actor other) {
		boolean result;

		result = false;
		if (other.kind == 19) {
			other.triggerEnd();
			result = true;
		} else if ((other.traits & 4) != 0 && other.state != 50) {
			other.tryTarget(0);
			result = true;
		}
		return result;
	}

	/**
	 * A held item with traits 0x8000 joins the follower stack while it has room; otherwise it is
	 * marked for removal.
	 */
	final void dropHeld() {
		if (heldItem != null) {
			if ((heldItem.traits & 0x8000) != 0 && !isPrimary())
				pushStack(heldItem);
			else
				heldItem.setState(0x4002);
			heldItem = null;
			GameScreen.togglePopup(false, player.flipped, 0);
		}
	}

	final void releaseHeld() {
		if (heldItem != null)
			heldItem.setPoseFromState(state);
	}

	/**
	 * Sub-state above 0 refills energy to 3. Otherwise the score rises and every 30th pickup
	 * resets the counter and adds a life, capped at 9.
	 */
	private static void collect(Actor other) {
		GameScreen.addRedrawFlags(0x1000);

		if (other.subState > 0) {
			player.energy = 3;
			GameScreen.addRedrawFlags(0x100);
		} else {
			scoreCount++;
			if (++pickupCount == 30) {
				pickupCount = 0;
				if (++lives > 9)
					lives = 9;
				GameScreen.addRedrawFlags(0x10);
			}
			if (pickupCount > 99)
				pickupCount = 99;
		}
		GameScreen.playSound(8);
		other.tryTarget(0);
	}

	private static void abortCarry() {
		if (heldItem != null) {
			heldItem.setState(0x4002);
			heldItem.updateMode();
			heldItem = null;
		}
		player.tryEntry(-138, 0);
	}

	private void startTrigger() {
		if (kind == 7) {
			setState(50);
			dataShorts = null;
			return;
		} else if (kind == 8) {
			setState(52);
			dataShorts = null;
			return;
		} else if (kind == 27) {
			setState(53);
			dataShorts = null;
			return;
		} else if (kind == 9) {
			range = readField(18);
			short targetId;
			if ((targetId = readField(20)) != -1)
				partner = getActor(targetId);
			subState = readField(22);
			if (subState == -1)
				subState = 0;
		}
	}

	/**
	 * Trigger tick. State 50 claims a zone on player overlap, 52 feeds camera requests, 53 opens a
	 * gate once its two referenced records carry flag 32, and 54 and 55 react to partners or show
	 * a message.
	 */
	private void updateTrigger() {
		Actor refActor;
		int cmd;
		short ref0;
		boolean ok1, ok2;
		Actor other;
		short refId;
		short ref2;
		int zone;

		cmd = -256;
		if (atEnd && (activeMask & 1) == 0)
			cmd = sequence;
		switch (state) {
		case 9:
			if (cmd == sequence) {
				GameScreen.clearMessage();
				if ((refId = readField(20)) >= 0) {
					(refActor = GameScreen.findOrCreateObject(refId)).advanceState();
					refActor.triggerEnd();
					refActor.setFlags(8);
				}
			}
			break;
		case 50:
			cmd = -256;
			if (GameScreen.rectsOverlap(boundsCopy, player.copyBounds(1, scanBox))) {
				// Only one zone may run at a time, so a second trigger touched while a zone is
				// active is finished instead.
				if ((zone = GameScreen.findZone(dataIndex)) >= 0 && GameScreen.zoneTrigger == null) {
					setFlags(2);
					GameScreen.currentZone = zone;
					GameScreen.zoneTriggerId = dataIndex;
					GameScreen.zoneTrigger = this;
					GameScreen.zonePhase = -1;
					break;
				}
				finish(false);
			}
			break;
		case 52:
			cmd = -256;
			if (player != null && player.energy > 0
					&& GameScreen.rectContains(boundsCopy, player.posX >> 8, player.posY >> 8)) {
				// Sequence bit 1 makes the camera track this x. Otherwise field 18 is ORed into
				// the request, so overlapping regions combine their bits.
				if ((sequence & 1) != 0)
					GameScreen.trackScrollX(posX >> 8, -2);
				else
					pendingCmd |= readField(18);
				if ((sequence & 2) != 0)
					GameScreen.trackScrollY(posY >> 8, -2);
				else
					pendingCmd |= readField(20) << 8;
				pendingCmd |= sequence << 24;
			}
			break;

		case 53:
			cmd = -256;
			{
				// A negative reference counts as satisfied; both must hold before the target gets
				// flag 0x40.
				ok1 = (ref0 = readField(18)) < 0
						|| GameScreen.hasFlag(ref0, 32);
				ok2 = (ref2 = readField(20)) < 0
						|| GameScreen.hasFlag(ref2, 32);
				if (ok1 && ok2 && (refId = readField(22)) >= 0) {
					(other = getActor(refId)).setFlags(0x40);
					finish(false);
				}
			}
			break;

		case 54:
			if ((flags & 8) == 0) {
				if (subState == 4) {
					if ((partner.flags & 0x80) != 0) {
						hitCount++;
						if (hitCount > 10) {
							setFlags(8);
							stateTicks = 0;
						}
					}
				} else if (subState == 3) {
					if ((partner.flags & 0x80) != 0) {
						setFlags(8);
						stateTicks = 0;
						partner.clearFlags(0x80);
					}
				} else if (player != null && player.overlapsBox(boundsCopy)) {
					setFlags(8);
					stateTicks = 0;
				}
			} else if (partner != null && subState != 4) {
				if (subState == 2) {
					copyBounds(1, bounds);
					posX = partner.posX - (bounds[2] - bounds[0] << 8);
					posY = partner.posY;
				}
				if ((partner.flags & 0x80) != 0) {
					setState(0x4002);
					if (partner.kind != 2)
						partner.clearFlags(0x80);
				}
			} else if ((subState == 0 || subState == 4) && stateTicks > 30) {
				setState(0x4002);
			}
			applyMotion();
			break;
		case 55:
			// rangeLimit -2 latches that the message is shown; it clears 20 ticks after the player
			// leaves.
			if (range != -1) {
				copyBounds(1, bounds);
				if (player != null && player.overlapsBox(bounds)) {
					stateTicks = 0;
					if (rangeLimit == -2)
						break;
					GameScreen.showMessage(range);
					rangeLimit = -2;
					break;
				}
				if (stateTicks > 20 && rangeLimit == -2) {
					GameScreen.clearMessage();
					rangeLimit = 0;
				}
			}
			break;
		default:
			break;
		}
		if (cmd != -256)
			tryEntry(cmd, state);
	}

	/**
	 * Kind 26 reads its range and speed cap, the cap converted to fixed point; kind 30 reads only
	 * a range.
	 */
	private void startHazard() {
		if (kind == 26) {
			range = readField(18);
			rangeLimit = readField(20) << 8;
			return;
		} else if (kind == 30) {
			range = readField(20);
		}
	}

	private void updateHazard() {
		Actor other;
		int dxPlayer;
		int cmd;

		cmd = -256;
		if (atEnd && (activeMask & 1) == 0)
			cmd = sequence;
		switch (state) {
			case 50:
				if (kind == 30) {
					setFlags(0x30);
					if ((contactFlags & 8) != 0)
						cmd = sequence;
				}
				if (speedW == 0 && !overlapsBox(GameScreen.viewRect))
					setState(0x4002);
				break;

			case 55:
				dxPlayer = player.posX - posX;
				// Fires when the player is in front, within range pixels horizontally and 30 px
				// (7680) vertically.
				if (flipped == dxPlayer < 0
						&& Math.abs(dxPlayer) < range << 8
						&& Math.abs(player.posY - posY) < 7680) {
					cmd = sequence;
				}
				break;
			case 56:
				if (Math.abs(speedX) > rangeLimit) {
					speedX = flipped ? -rangeLimit : rangeLimit;
					cmd = sequence;
				}
				copyBounds(2, bounds);
				if (player.overlapsBox(bounds)) {
					player.tryAction(-36, this);
					tryTarget(0);
					setFlags(0x20);
				}
				if ((contactFlags & 4) != 0) {
					GameScreen.playHitEffect();
					tryTarget(0);
					setFlags(0x20);
				}
				break;

			case 57:
				if (player.overlapsBox(boundsCopy)) {
					if (stateTicks > range)
						cmd = sequence;
					break;
				}
				stateTicks = 0;
				break;

			case 58:
				copyBounds(2, bounds);
				if (bounds[0] != bounds[2])
					create(31, 7, bounds[flipped ? 0 : 2] << 8, bounds[1] << 8, flipped);
				break;
			case 59:
				if ((contactFlags & 0x100000) != 0) {
					if ((contactFlags & 0x20) != 0
							&& (other = findActor(ridingId)) != null
							&& other.kind == 1) {
						// Bounces off a kind-1 actor at three quarters speed, so a fall of 1024
						// becomes -768.
						speedY = -speedY * 3 >> 2;
						break;
					}
					triggerEnd();
				}
				break;
			case 60:
				copyBounds(2, bounds);
				if (bounds[0] != bounds[2] && player.overlapsBox(bounds))
					player.tryAction(-36, this);
				break;
			default:
				break;
		}
		if (cmd != -256)
			tryEntry(cmd, state);
		if ((state & 0x4000) == 0)
			applyMotion();
	}

	private void startProjectile() {
		if (kind == 11) {
			energy = 1;
			initHistory();
			if (state == 50)
				depth = 33;
		}
		if (dataIndex >= 0)
			setBounds(boundsCopy);
	}

	/**
	 * Chaser tick. State 12 bounces until range runs out and is removed when far (250 px) and off
	 * screen. State 14 joins the follower stack, and state 50 spawns a kind-11 follower every 60
	 * ticks while there is room.
	 */
	private void updateChase() {
		int cmd;

		cmd = -256;
		if (atEnd && (activeMask & 1) == 0)
			cmd = sequence;
		switch (state) {
			case 12:
				if (Math.abs(posX - player.posX) <= 64000 && Math.abs(posY - player.posY) <= 64000
						|| overlapsBox(GameScreen.viewRect)) {
					if ((contactFlags & 0xC) != 0) {
						if ((contactFlags & 0x30) != 0) {
							range = -1;
							GameScreen.playSound(11);
						} else if (--range >= 0) {
							// range counts the remaining bounces; each wall hit reverses the speed
							// on the blocked axis.
							if ((contactFlags & 4) != 0)
								speedX = -speedX;
							else
								speedY = -speedY;
						}
						if (range < 0)
							tryTarget(2);
					}
					break;
				}
				setState(0x4002);
				break;
			case 14:
				if ((contactFlags & 0x100000) != 0) {
					tryTarget(4);
					break;
				}
				if (cmd == sequence) {
					partner = findActor(readField(18));
					if (partner != null) {
						posX = partner.posX;
						posY = partner.posY;
					}
					if (canTakeOver()) {
						setState(0x4002);
						cmd = -256;
						break;
					}
					player.pushStack(this);
				}
				break;
			case 15:
				if (speedX != 0) {
					if ((contactFlags & 4) != 0) {
						tryTarget(1);
						break;
					}
					if ((contactFlags & 8) != 0)
						cmd = sequence;
				}
				break;
			case 17:
				if ((contactFlags & 8) != 0)
					tryTarget(3);
				break;
			case 50:
				if (partner == null) {
					if (stateTicks % 60 != 0 && energyCost != 1)
						break;
					energyCost = 0;
					if (player != null && (player.traits & 0x4000) != 0 && !canTakeOver()) {
						partner = spawnAt(11, 5, false, 0, 0);
						if (partner != null) {
							partnerId = partner.dataIndex;
							partner.subState = subState;
							partner.partner = this;
							// Locked so detach cannot free this spawner while its follower lives.
							lock();
							partner.setBounds(boundsCopy);
						}
					}
					break;
				}
				if (!GameScreen.rectsOverlap(GameScreen.viewRect, boundsCopy)
						&& !partner.overlapsBox(GameScreen.viewRect)) {
					unlock();
					finish(true);
					// a friend that was lost has left its pool slot to another object
					if (findActor(partnerId) == partner)
						partner.finish(false);
				}
				break;
			default:
				break;
		}
		if (cmd != -256)
			tryEntry(cmd, state);
		if ((state & 0x4000) == 0)
			applyMotion();
	}

	/**
	 * True when the stack is full, or holds one follower while this actor is in sub-state 1.
	 */
	private boolean canTakeOver() {
		if (stackSize == 2 || (stackSize == 1 && subState == 1))
			return true;
		else
			return false;
	}

	private static boolean isPrimary() {
		if (stackSize == 2)
			return true;
		else
			return false;
	}

	private static boolean isStandby() {
		if (stackSize == 0)
			return true;
		else
			return false;
	}

	/**
	 * Returns null on an empty stack and clears the slot it returns.
	 */
	private static Actor popStack() {
		Actor result;

		result = null;
		if (stackSize > 0) {
			stackSize--;
			result = stack[stackSize];
			stack[stackSize] = null;
		}

		return result;
	}

	private void clearStack() {
		Actor other;

		other = popStack();
		while (other != null) {
			other.setState(0x4002);
			other = popStack();
		}
	}

	/**
	 * Places the follower 16 px (4096) behind the player's facing and adds it on top; a full stack
	 * is left unchanged.
	 */
	private void pushStack(Actor other) {
		if (other == null || isPrimary())
			return;

		other.posX = posX;
		other.posY = posY;
		other.flipped = flipped;
		other.posX += other.flipped ? 4096 : -4096;
		other.setFlags(0x10);
		stack[stackSize] = other;
		stackSize++;
	}

	private void syncHistory() {
		recordHistory(posX, posY, flipped, state, sequence);

		if (stackSize > 0) {
			// Replays from the newest follower back to the oldest, so each one reads its
			// predecessor's history before this tick's push.
			for (int i = stackSize - 1; i >= 0; i--)
				replayHistory(i);
		}
	}

	/**
	 * The follower reads its predecessor's pose from three entries back. If it is already within
	 * 16 px horizontally and 8 px vertically and no jump-like change applies, it keeps its own
	 * place and writes it into that shared entry; otherwise it snaps there. The entry is then
	 * pushed so the next follower trails it.
	 */
	private void replayHistory(int i) {
		Actor prevActor;
		Actor cur;
		int[] hist;

		prevActor = i > 0 ? stack[i - 1] : player;
		cur = stack[i];
		hist = prevActor.peekHistory(-3);
		if (Math.abs(cur.posX - prevActor.posX) <= 4096 && Math.abs(cur.posY - prevActor.posY) <= 2048
				&& !isSameGroup(cur.prevState, hist[3])) {
			hist[0] = cur.posX;
			hist[1] = cur.posY;
			hist[2] = cur.flipped ? 1 : 0;
		} else {
			cur.posX = hist[0];
			cur.posY = hist[1];
			cur.flipped = hist[2] != 0;
		}
		cur.prevState = hist[3];
		cur.setPoseFromState(cur.prevState);
		cur.pushHistory(hist);
	}

	/**
	 * True when the states differ and b is 12 or a is 10 or 11.
	 */
	private static boolean isSameGroup(int a, int b) {
		if (a != b && (b == 12 || a == 11 || a == 10))
			return true;
		else
			return false;
	}

	/**
	 * Followers show pose 10 for states 8 and 18, 14 for 10 and 11, 0 for 12 and 13 otherwise. The
	 * sequence restarts only when it changes.
	 */
	private void setPoseFromState(int st) {
		int pose;

		switch (st) {
			case 8:
			case 18:
				pose = 10;
				break;
			case 10:
			case 11:
				pose = 14;
				break;
			case 12:
				pose = 0;
				break;
			default:
				pose = 13;
				break;
		}
		if (pose != sequence)
			setSequence(pose);
	}

	/**
	 * Allocates four six-int slots once and clears their written markers.
	 */
	private void initHistory() {
		historyLen = 4;
		historyHead = 0;
		if (history == null)
			history = new int[historyLen][];

		for (int i = 0; i < historyLen; i++) {
			if (history[i] == null)
				history[i] = new int[6];
			history[i][5] = 0;
		}
	}

	private void pushHistory(int[] entry) {
		historyHead = (historyHead + 1) % historyLen;
		System.arraycopy(entry, 0, history[historyHead], 0, 5);
		history[historyHead][5] = 1;
	}

	/**
	 * Starts offset entries before the head and skips unwritten slots up to the head. With head 1
	 * and offset -3 the search starts at (1 - 3 + 4) % 4 = 2.
	 */
	private int[] peekHistory(int offset) {
		int idx;

		for (idx = (historyHead + offset + historyLen) % historyLen;
			 history[idx][5] == 0 && idx != historyHead;
			 idx = (idx + 1) % historyLen)
			;
		return history[idx];
	}

	/**
	 * Uses a shared static scratch array, whose contents are copied into this actor's ring by
	 * pushHistory.
	 */
	private void recordHistory(int x, int y, boolean dir, int st, int sub) {
		historyEntry[0] = x;
		historyEntry[1] = y;
		historyEntry[2] = dir ? 1 : 0;
		historyEntry[3] = st;
		historyEntry[4] = sub;
		pushHistory(historyEntry);
	}

	private void startEnemy() {
		energy = 1;
		seesPlayer = false;
		if (subState == 1) {
			setBounds(boundsCopy);
			range = readField(20);
			rangeLimit = readField(22);
			// Patrol limits are pixel offsets from the spawn point, converted to fixed point.
			range = (range << 8) + posX;
			rangeLimit = (rangeLimit << 8) + posX;
		}
	}

	/**
	 * Enemy tick. It patrols between limits, turns every 30 ticks when idle, and uses checkSight
	 * to start chasing or attacking. Hits are delivered through the player's tryAction.
	 */
	private void updateEnemy() {
		int cmd = -256;
		if (atEnd && (activeMask & 1) == 0)
			cmd = sequence;
		switch (state) {
			case 8:
				if ((activeMask & 0x1000) == 0 && speedX == 0 && stateTicks % 30 == 0) {
					flipped = !flipped;
					setSequence(sequence);
				}
				if (checkSight(false)) {
					tryTarget(1);
					GameScreen.playSound(3);
				}
				break;
			case 9:
				if (cmd == sequence && checkSight(subState != 0)) {
					tryTarget(3);
					cmd = -256;
				}
				break;
			case 10:
				if (checkSight(true)) {
					copyBounds(2, bounds);
					if (player.overlapsBox(bounds)) {
						cmd = sequence;
						break;
					}
					if ((contactFlags & 4) != 0)
						tryTarget(6);
					break;
				}
				tryTarget(6);
				break;
			case 11:
				if (checkSight(false)) {
					tryTarget(5);
					cmd = -256;
					GameScreen.playSound(3);
				}
				if ((contactFlags & 4) != 0) {
					cmd = sequence;
					break;
				}
				if (speedX != 0) {
					if (posX < range && speedX < 0 || posX > rangeLimit && speedX > 0)
						cmd = sequence;
					break;
				}
				if (range == rangeLimit && Math.abs(posX - range) < 6)
					cmd = -256;
				break;
			case 50:
				setFlags(0x10);
				if (!overlapsBox(GameScreen.viewRect)) {
					if (readField(24) == 0) {
						setState(0x4002);
						break;
					}
					writeTargetPos();
				}
				break;
			case 51:
				if ((activeMask & 1) != 0 && checkSight(false))
					cmd = sequence;
				break;
			case 52:
				if (checkSight(false)) {
					copyBounds(2, bounds);
					if ((activeMask & 8) != 0) {
						if (bounds[0] != bounds[2]) {
							player.tryAction(-36, this);
							GameScreen.playSound(-1);
						}
						break;
					}
					if (player.overlapsBox(bounds)) {
						player.tryAction(-36, this);
						if ((activeMask & 0x20) != 0)
							cmd = sequence;
					}
				}
				break;
			case 54:
				if ((contactFlags & 0x100000) != 0)
					cmd = sequence;
				break;
			default:
				break;
		}
		if (cmd != -256)
			tryEntry(cmd, state);
		if ((state & 0x4000) == 0)
			applyMotion();
	}

	/**
	 * The player must have energy and not be hidden by mask bit 0x10, unless already seen. The
	 * view is the record rectangle with rectangle 1's top, or rectangle 2 for a sub-state 1 enemy
	 * watching a sub-state 2 player. Lateral mode turns to face; otherwise the player counts only
	 * when in front.
	 */
	private boolean checkSight(boolean lateral) {
		short keep;

		if (player != null && player.energy > 0
				&& ((player.activeMask & 0x10) == 0 || seesPlayer)) {
			if (subState == 1 && player.subState == 2 && !seesPlayer)
				copyBounds(2, bounds);
			else {
				copyBounds(1, bounds);
				keep = bounds[1];
				GameScreen.readObjectRect(dataIndex, bounds);
				bounds[1] = keep;
			}
			if (GameScreen.rectContains(bounds, player.posX >> 8, player.posY >> 8)) {
				if (lateral) {
					boolean faceLeft = player.posX - posX < 0;
					if (flipped != faceLeft) {
						flipped = faceLeft;
						setSequence(sequence);
					}
					seesPlayer = true;
				} else
					seesPlayer = player.posX - posX >= 0 ^ flipped;
				return seesPlayer;
			}
		}
		seesPlayer = false;

		return seesPlayer;
	}

	private void attachRider() {
		if (kind == 28) {
			partner = getActor(readField(18));
			if (partner != null && partner.kind == 29) {
				slopeRef = partner;
				partner = null;
				energy = 0;
				snapToEnd(slopeRef, true);
				if (state != 12)
					setState(11);
				partner = getActor(readField(20));
				return;
			}
		} else
			setState(0x4001);
	}

	/**
	 * Platform tick. State 10 carries the player and steers its waiting side, 11 follows path
	 * segments with an optional partner, and 12 waits for flag 0x40 before starting.
	 */
	private void updateLink() {
		switch (state) {
			case 10:
				if (partner != null && syncCheck()) {
					carryPlayer(0, 0);
					partner.energy = dataIndex;
					if (partner.slopeRef != null) {
						if (partner.posX != posX) {
							partner.setWaiting(posX > partner.posX);
							return;
						}
						partner.energy = -1;
						return;
					}
				}
				break;
			case 11:
				if (slopeRef != null) {
					int savedX = posX;
					if (partner == null) {
						if (followPath(energy == 0)) {
							if (syncCheck()) {
								carryPlayer(posX - savedX, 0);
								return;
							}
							break;
						}
						energy = 1 - energy;
						return;
					}
					if (syncCheck()) {
						// Both linked platforms advance the same way along the segment, and energy
						// records the direction for the next tick.
						boolean dirA = canLink(slopeRef, 0, 1);
						if (followPath(dirA)) {
							partner.followPath(dirA);
							carryPlayer(posX - savedX, 0);
						}
						energy = dirA ? 0 : 1;
						partner.energy = energy;
					}
				}
				break;
			case 12:
				if ((flags & 0x3FFFFFFF & 0x40) == 0x40) {
					if (slopeRef != null)
						setState(11);
					else
						setState(10);
					moveFlags |= 4;
					return;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Signs compare by XOR: the same sign gives true and opposite signs false, and zero speeds
	 * fall through to true.
	 */
	private static boolean canLink(Actor other, int sx, int sy) {
		if (other != null) {
			if (sy != 0 && other.speedY != 0) {
				if ((sy ^ other.speedY) >= 0)
					return true;
				else
					return false;
			}
			if (sx != 0 && other.speedX != 0) {
				if ((sx ^ other.speedX) >= 0)
					return true;
				else
					return false;
			}
		}
		return true;
	}

	private void setWaiting(boolean right) {
		subState = right ? 0 : 1;
	}

	private boolean syncCheck() {
		copyBounds(2, bounds);
		return GameScreen.rectContains(bounds, player.posX >> 8, player.posY >> 8);
	}

	private void carryPlayer(int dx, int y) {
		copyBounds(1, bounds);
		player.posX += dx;
		player.posY = (bounds[1] << 8) + y;
	}

	/**
	 * Steps along the segment's speed. Leaving its rectangle moves on to the linked segment in
	 * that direction, or stops at the end and returns false.
	 */
	private boolean followPath(boolean forward) {
		if (slopeRef != null) {
			if (forward) {
				posX += slopeRef.speedX;
				posY += slopeRef.speedY;
			} else {
				posX -= slopeRef.speedX;
				posY -= slopeRef.speedY;
			}
			slopeRef.copyBounds(1, slopeRef.bounds);
			if (GameScreen.rectContains(slopeRef.bounds, posX >> 8, posY >> 8)) {
				return true;
			}
			short targetId = slopeRef.readField(forward ? 20 : 18);
			Actor other;
			if ((other = slopeRef.getActor(targetId)) != null) {
				snapToEnd(other, forward);
				slopeRef = other;
				return true;
			}
			snapToEnd(slopeRef, !forward);
		}
		return false;
	}

	/**
	 * Forward snaps to the segment's start corner and backward to its end corner, chosen from
	 * facing and the sign of the slope speeds.
	 */
	private void snapToEnd(Actor other, boolean forward) {
		int side, axis;

		if (forward) {
			side = other.flipped ? 2 : 0;
			axis = other.speedY >= 0 ? 1 : 3;
		} else {
			side = other.flipped ^ other.speedX != 0 ? 2 : 0;
			axis = other.speedY <= 0 ? 1 : 3;
		}
		other.copyBounds(1, other.bounds);
		posX = other.bounds[side] << 8;
		posY = other.bounds[axis] << 8;
	}

	private void bindPartner() {
		partner = getActor(readField(18));
	}

	/**
	 * Device tick. State 86 scrolls with the camera, stays at most 96 px (24576) ahead of the
	 * player and kills the player on contact.
	 */
	private void updateDevice() {
		int cmd;

		cmd = -256;
		if (atEnd && (activeMask & 1) == 0)
			cmd = sequence;
		switch (state) {
			case 73:
				if (cmd == sequence)
					partner.triggerEnd();
				break;
			case 76:
				if (stateTicks > 10) {
					triggerEnd();
					return;
				}
				break;
			case 77:
				if (stateTicks > 20) {
					cmd = sequence;
					break;
				}
				copyBounds(2, bounds);
				if (GameScreen.rectContains(bounds, player.posX >> 8, player.posY >> 8)) {
					copyBounds(1, bounds);
					player.posY = (bounds[1] << 8) + speedY;
				}
				break;
			case 86:
			{
				boolean holding = false;
				copyBounds(2, bounds);
				if (player != null) {
					if (player.overlapsBox(bounds))
						player.setState(71);
					if (player.state == 18)
						holding = true;
				}
				if (!holding && posX - player.posX >= 24576)
					posX = player.posX + 24576;
				GameScreen.scrollTargetX = (posX >> 8) - 64;
				if (!holding)
					GameScreen.scrollBestX = GameScreen.scrollTargetX;
				break;
			}
			default:
				break;
		}
		if (cmd != -256)
			tryEntry(cmd, state);
		if ((state & 0x4000) == 0)
			applyMotion();
	}

	private void startItem() {
		// Actors sharing kind 17's frame set only reset range.
		if (frameSetIndex == GameScreen.lookupValue(17, 1)) {
			range = 0;
			return;
		}
		switch (kind) {
			case 3:
				if (subState == 2) {
					setState(0x4002);
					return;
				}
				break;
			case 14:
				if (sequence == 3) {
					depth = 28;
					return;
				}
				break;
			case 15:
				if (dataIndex >= 0) {
					setBounds(boundsCopy);
					partner = getActor(readField(18));
					if (subState == 0)
						depth = 35;
				}
				break;
			case 19:
				if (dataIndex >= 0) {
					short refId;
					if ((refId = readField(18)) != -1)
						traits &= ~0x10;

					partner = findActor(refId);
					if (partner != null) {
						partner.finish(true);
						partner = getActor(refId);
						if (partner != null) {
							posX = partner.posX;
							posY = partner.posY;
							return;
						}
					}
				}
				break;
			case 22:
				if (state == 58) {
					stateTicks = 100;
					return;
				}
				break;
			case 32:
				range = readField(22);
				rangeLimit = readField(20);
				return;
			default:
				break;
		}
	}

	/**
	 * Every code returns 0; code 3 also empties energy and falls into code 4.
	 */
	private int runAction(int code) {
		switch (code) {
			case 0:
				setFlags(0x80 | 0x10);
				break;
			case 1:
				clearFlags(0x10);
				writeTargetPos();
				spawnEffect();
				break;
			case 2:
				setFlags(0x80);
				depth = GameScreen.lookupValue(kind, 2);
				break;
			case 3:
				setFlags(0x80);
				energy = 0;
				// falls through
			case 4:
				setFlags(0x80);
				setFlags(0x20);
				break;
			case 5:
				writeTargetPos();
				break;
			default:
				break;
		}
		return 0;
	}

	/**
	 * Item tick. Depending on state it launches a rider, pushes the player, slides, spawns marker
	 * or debris actors, or acts as a two-ended switch linked through fields 18, 20 and 22.
	 */
	private void updateItem() {
		int cmd;
		Actor other;

		cmd = -256;
		if (atEnd && (activeMask & 1) == 0)
			cmd = sequence;
		switch (state) {
			case 9:
				if (cmd == sequence) {
					if ((traits & 0x400) != 0) {
						if ((other = getActor(readField(18))) != null && (other.traits & 0x200) == 0)
							other.triggerEnd();
						break;
					}
					if (partner != null) {
						partner.triggerEnd();
						partner = null;
					}
				}
				break;
			case 10:
				if (partner != null) {
					focusNeighbor = dataIndex;
					copyBounds(2, bounds);
					partner.posX = bounds[0] << 8;
					partner.posY = bounds[1] << 8;
					if (cmd == sequence) {
						// A kick request stored by the player picks the launch command, and the
						// flags are cleared after use.
						if (kickedRight) {
							partner.tryEntry(-118, 14);
							kickedRight = false;
						} else if (kickedLeft) {
							partner.tryEntry(-67, 14);
							kickedLeft = false;
						} else
							partner.tryEntry(-111, 14);
						partner = null;
					}
				}
				break;
			case 11:
				if (cmd == sequence) {
					triggerEnd();
					cmd = -256;
				}
				if (player != null) {
					copyBounds(2, bounds);
					if (player.subState != 0 && player.subState != 1
							|| !GameScreen.rectContains(bounds, player.posX >> 8, player.posY >> 8)) {
						if (speedX != 0) {
							tryTarget(4);
							cmd = -256;
						}
						break;
					}
					// push the player along with this item
					flipped = player.flipped;
					speedX = 1024;
					if (flipped)
						speedX = -speedX;
					setBounds(boundsCopy);
					copyBounds(1, bounds);
					moveAndCollide();
					// The player is moved by this item's actual move with its own speed restored,
					// so collision still applies to it.
					int savedSpeed = player.speedX;
					player.posY = bounds[1] << 8;
					player.speedX = moveDx;
					player.copyBounds(1, player.bounds);
					player.moveAndCollide();
					player.speedX = savedSpeed;
					player.posX = posX;
				}
				break;
			case 12:
			case 14:
				if (measureSlide(true) != 0) {
					tryTarget(2);
					cmd = -256;
				}
				break;
			case 13:
			{
				int slide;
				if ((slide = measureSlide(false)) != 0)
					speedZ = slide > 0 ? 512 : -512;
				else
					speedZ = 0;
				if (flipped ^ speedX < 0) {
					int savedF = speedX;
					int savedH = speedZ;
					flipped = !flipped;
					setSequence(sequence);
					speedX = savedF;
					speedZ = savedH;
				}
				if ((contactFlags & 1) != 0) {
					tryTarget(5);
					cmd = -256;
					break;
				}
				if ((contactFlags & 4) != 0) {
					tryTarget(6);
					cmd = -256;
				}
				break;
			}
			case 51:
				if (partner == null) {
					copyBounds(2, bounds);
					if (player != null && player.overlapsBox(bounds)) {
						if (range == 0) {
							partner = spawnAt(17, 3, false, 0, 0);
							if (partner != null) {
								partner.posX = player.posX;
								partner.posY = bounds[3] << 8;
							}
						}
						// range latches the overlap so only one marker spawns per entry into the
						// area.
						range = 1;
						break;
					}
					range = 0;
					break;
				}
				if (partner.atEnd)
					partner = null;
				break;
			case 52:
				partner = findActor(readField(18));
				if (partner != null && cmd == sequence) {
					if ((activeMask & 4) != 0) {
						partner.tryTarget(2);
						break;
					}
					if ((activeMask & 0x40) != 0) {
						partner.tryTarget(3);
						break;
					}
					partner.tryTarget(4);
				}
				break;
			case 53:
				if ((contactFlags & 0x100000) != 0) {
					cmd = sequence;
					if ((contactFlags & 0x20) != 0 && (other = findActor(ridingId)) != null && other.kind == 30)
						other.tryTarget(0);
				}
				if ((activeMask & 0x20) != 0) {
					copyBounds(1, bounds);
					if (player != null && player.overlapsBox(bounds)) {
						player.tryAction(-36, this);
						cmd = sequence;
					}
				}
				break;
			case 54:
				// Ticks 0..5 spawn pieces with speed stateTicks * 256, alternating direction on
				// odd ticks.
				if (stateTicks <= 5 && (other = create(3, 2, bounds[0] << 8, bounds[1] << 8, stateTicks % 2 != 0)) != null) {
					other.advanceState();
					other.speedX = stateTicks * 256;
					if (other.flipped)
						other.speedX = -other.speedX;
				}
				break;
			case 56:
			{
				boolean leftSide;
				Actor end;
				copyBounds(2, bounds);
				if (!(leftSide = bounds[0] < posX >> 8))
					copyBounds(1, bounds);
				if ((end = findActor(readField(20))) != null) {
					end.posX = bounds[0] + bounds[2] << 7;
					end.posY = bounds[3] << 8;
					end.partner = this;
				}
				if (leftSide)
					copyBounds(1, bounds);
				else
					copyBounds(2, bounds);
				if ((end = findActor(readField(22))) != null) {
					end.posX = bounds[0] + bounds[2] << 7;
					end.posY = bounds[3] << 8;
					end.partner = null;
				}
				partner = findActor(readField(18));
				if (partner != null) {
					boolean blocked = false;
					boolean standing;
					copyBounds(2, bounds);
					if (partner.overlapsBox(bounds))
						break;
					if (player != null && player.overlapsBox(bounds))
						standing = true;
					else {
						copyBounds(1, bounds);
						if (player != null && player.overlapsBox(bounds)
								&& (player.speedY > 0 || player.speedY == 0 && player.bounds[3] < bounds[3])) {
							triggerEnd();
							standing = true;
						} else
							standing = false;
					}
					if (partner.kind == 15) {
						Actor linked;
						if ((linked = findActor(partner.readField(18))) != null) {
							if (linked.state == 55) {
								if (standing && partner.state == 63) {
									partner.tryTarget(3);
									linked.triggerEnd();
								}
							} else {
								linked.copyBounds(1, linked.bounds);
								blocked = overlapsBox(linked.bounds);
							}
						}
					} else if (partner.kind == 2) {
						partner.copyBounds(1, partner.bounds);
						blocked = overlapsBox(partner.bounds);
					}
					if (blocked) {
						triggerEnd();
						if (standing)
							player.tryEntry(-45, 0);
					}
				}
				break;
			}
			case 57:
				if (partner != null) {
					copyBounds(1, bounds);
					if (player != null && GameScreen.rectContains(bounds, player.posX >> 8, player.posY >> 8)) {
						player.copyBounds(1, player.bounds);
						player.posY += bounds[1] - player.bounds[3] << 8;
					}
				}
				break;
			case 58:
				copyBounds(1, bounds);
				if (GameScreen.rectContains(bounds, player.posX >> 8, player.posY >> 8))
					player.posY = bounds[1] << 8;
				if (stateTicks <= 5 && (other = create(3, 2, posX, bounds[1] << 8, stateTicks % 2 != 0)) != null) {
					other.advanceState();
					other.speedX = stateTicks * 256;
					if (other.flipped)
						other.speedX = -other.speedX;
				}
				break;
			case 59:
				if ((contactFlags & 0xC) != 0)
					cmd = sequence;
				if ((activeMask & 0x20) != 0) {
					copyBounds(2, bounds);
					if (player != null && player.overlapsBox(bounds)) {
						player.tryAction(-49, this);
						tryTarget(0);
					}
				}
				if (partner != null) {
					partner.posX = posX;
					partner.posY = posY;
				}
				break;
			case 60:
				if (!overlapsBox(GameScreen.viewRect))
					setState(0x4002);
				if (kind == 15 && subState == 4 && partner != null) {
					if (state == 60) {
						partner.posX = posX;
						partner.posY = posY;
						break;
					}
					setFlags(0x80);
					partner.setState(0x4002);
					partner = null;
				}
				break;
			case 61:
				if (cmd == sequence && (contactFlags & 4) != 0)
					flipped = !flipped;
				if (partner != null) {
					partner.posX = posX;
					partner.posY = posY;
				}
				break;
			case 62:
				partner = findActor(readField(18));
				if (speedY != 0) {
					if (!overlapsBox(GameScreen.viewRect))
						cmd = sequence;
					break;
				}
				if (partner == null) {
					setState(0x4002);
					break;
				}
				if (partner.state == 55)
					setState(0x4003);
				break;
			default:
				break;
		}
		if (cmd != -256)
			tryEntry(cmd, state);
		if ((state & 0x4000) == 0)
			applyMotion();
	}

	/**
	 * Test-moves 8 px per tick (2048) downhill, as chosen by contact bit 0x80, and returns the
	 * fixed-point distance. Speed and contacts are restored, but moveDx, bounds and slopeRef keep
	 * the probe's values.
	 */
	private int measureSlide(boolean face) {
		int savedSpeed;
		int savedContact;

		if ((contactFlags & 0xC0) == 0)
			return 0;
		savedSpeed = speedX;
		savedContact = contactFlags;
		speedX = 2048;
		if ((contactFlags & 0x80) != 0)
			speedX = -speedX;
		moveAndCollide();
		speedX = savedSpeed;
		contactFlags = savedContact;
		if (moveDx != 0) {
			if (face)
				flipped = moveDx < 0;
			return moveDx;
		}
		return 0;
	}
}
