/*
 * Runs a tile-based platform game on a MIDP canvas: it loads packed images and level maps, steps
 * the player's physics against per-tile collision rules, and draws the map, the player sprite, a
 * status bar and message boxes. Raw image resources become PNG bytes in memory through
 * extractSubImage, buildPngImage and crc32 before Image.createImage decodes them. A thread started
 * from showNotify waits, then loops calling updateGame and requesting a repaint every 71 ms, and
 * paintOrTick's lock keeps a tick and a paint from overlapping. Level state lives in shared
 * fields: the tiles grid, the tileTypes animation frames, the colTile rules from parseLevelHeader
 * and the head player's values array, which applyData and collectData also restore and save.
 * parseLevelHeader and buildMessages have to run before a level loads or a dialog is drawn,
 * because loadLevel and drawTextDialog read their tables.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import app.game.GameCanvas;

public class RollARoundCanvas extends GameCanvas implements Runnable {

	/**
	 * Lookup table for crc32, built on the first checksum request and null until then.
	 */
	private long[] crcTable;

	private static final boolean debug = false;

	private static final boolean sound = true;

	private static final boolean cheat = false;

	private static final boolean debugFramerate = true;

	private static final boolean beta = false;

	/**
	 * Held-direction flags set by keyPressed and cleared by keyReleased: index 0 up, 1 right, 2
	 * down, 3 left; updateGame reads indexes 0, 1 and 3.
	 */
	private boolean[] keys = new boolean[7];

	// game thread variables
	private volatile boolean running;
	/**
	 * Thread running run(); startGameThread replaces it with a new one once the old thread has
	 * left its loop.
	 */
	private Thread gameThread;
	/**
	 * Start wait chosen by run(): PHASE_WAIT_KEY polls for a key press, 1 sleeps START_DELAY
	 * first; every load path here sets 1.
	 */
	private int startPhase;
	/**
	 * Set by any key press and cleared by resetInput; run() polls it while startPhase is
	 * PHASE_WAIT_KEY.
	 */
	private boolean userActed;

	// level data
	private byte[] tiles;
	/**
	 * One entry per animation group, three bytes each: [0] mode (0 loops, 1 plays once and then
	 * becomes 2, which stops), [1] current frame, [2] last frame. Filled by finishTileTable and
	 * indexed by a cell's third byte.
	 */
	private byte[][] tileTypes;
	/**
	 * Scratch list used only while a level loads: findTileType appends groups to it, and
	 * finishTileTable turns it into tileTypes and drops it.
	 */
	private Vector listTiles;
	private Image[] bgs;
	/**
	 * 0 fills the screen with colour bgInd, 1 draws bgs[bgImageIndex]; loadLevel falls back to 0
	 * when that image is not loaded.
	 */
	private byte bgType;
	private int bgInd;
	private int bgImageIndex;
	private int bgX;
	private int bgY;
	private int widthPixels;
	private int heightPixels;
	/**
	 * How far the background image can scroll, its size minus the screen size; centreCamera uses
	 * it for parallax.
	 */
	private int bgRangeX;
	private int bgRangeY;

	// player data
	private PlayerState player1;

	// map variables
	private int camX = 0;
	private int camY = 0;
	private int camSpeed;
	private boolean backToMenu;
	private boolean loadedMain;
	/**
	 * Screen centre in pixels; drawFrame puts the camera point here and dialogs are centred on
	 * centreX.
	 */
	private int centreX;
	private int centreY;
	/**
	 * Tick counter running from 0 to MOVE_STEP - 1; it indexes animate, and each wrap refreshes
	 * the time digits.
	 */
	private int cycle = 0;
	/**
	 * One flag per tick of the 14-tick cycle; tile animations advance only on ticks whose flag is
	 * true.
	 */
	private boolean[] animate;
	private Image menu;
	private int menuHeight;
	private Image[] numbers;
	/**
	 * Animation frames per tile image id; the frame shown comes from the cell's tileTypes entry.
	 */
	private Image[][] imgTiles;
	/**
	 * Player frames as [row][frame]: the row comes from values[7], the frame from values[8] (0
	 * normal, 1 collect flash, 2 hurt flash, 3 to 6 while deathTimer runs).
	 */
	private Image[][] imgPlayer;
	private byte plAnim = 0;
	/**
	 * Largest camera centre allowed, in fixed units, computed for each level by loadLevel.
	 */
	private int maxX;
	private int maxY;
	/**
	 * Screen x of the soft-key menu image; barX is where the status bar contents begin.
	 */
	private int horizOffset;
	private int barX;
	private PlayerState[] arrObjects;
	private PlayerState head;

	/**
	 * Length of the tick cycle (14 ticks), also the number of ticks in one displayed second.
	 */
	private static final int MOVE_STEP = 14;
	/**
	 * Fixed-point shift: values are scaled by 1 << 10 = 1024, so 1024 is one tile (16 pixels) in
	 * positions and 1.0 in the fixed-point helpers.
	 */
	private static final int FIXED_UNIT = 10;
	/**
	 * Milliseconds slept between ticks; 1000 / 71 is about 14 ticks a second, which matches the 14
	 * ticks counted as one displayed second.
	 */
	private static final int FRAME_DELAY = 71;
	private static final int HALF_TILE_UNITS = 512;
	/**
	 * Horizontal velocity added each tick while left or right is held, in fixed units where 1024
	 * is one tile per tick.
	 */
	private static final int MOVE_SPEED = 36;
	private static final int PHASE_WAIT_KEY = 0;
	private static final int START_DELAY = 2000;
	private static final int TILE_SIZE = 16;
	private static final int SCALE = 1024;
	private static final int TILE_UNITS = 1024;
	private static final int VELOCITY_UNITS = 1024;
	/**
	 * Velocity limit just under one tile (1024 units) per tick, applied to both axes after every
	 * change.
	 */
	private static final int MAX_SPEED = 1023;
	/**
	 * Downward acceleration added to vertical velocity each tick.
	 */
	private static final int GRAVITY = 64;
	private static final int VALUE_X = 0;
	private static final int VALUE_Y = 1;

	/**
	 * Half the screen in fixed units: pixels / 2 * 1024 / 16, so a 176-pixel-wide screen gives 88
	 * * 64 = 5632.
	 */
	private int viewW = getWidth() / 2 * 1024 / 16;
	private int viewH = getHeight() / 2 * 1024 / 16;
	private int screenWidth = getWidth();
	private int screenHeight = getHeight();
	private int widthTiles;
	private int heightTiles;
	private int barY;
	/**
	 * Also a threshold: horizontal speed above gravity * 2 bounces off slope ends, slower speed
	 * rolls over the corner.
	 */
	private int gravity = GRAVITY;
	/**
	 * Taken off horizontal speed each tick toward zero; speeds below it stop outright.
	 */
	private int friction = 8;
	/**
	 * Number of tile image ids; loadAssets reads the frames of each one from the tileset.
	 */
	private int numTiles = 37;
	/**
	 * Size of colTile's first dimension; collision shape bytes in maps and rule headers must be
	 * below it.
	 */
	private int numTileShapes = 45;

	/**
	 * Added to the fixed-point position before dividing by 64 for the sprite's pixel offset; 512
	 * units is 8 pixels.
	 */
	private static final int PLAYER_OFFSET_X = 512;
	private static final int PLAYER_OFFSET_Y = 256;
	private static final int SCORE_DIGITS = 5;
	private static final int TIME_DIGITS = 3;

	/**
	 * Score digits, most significant first, filled by updateScoreDigits.
	 */
	private int[] scoreNumbers = new int[SCORE_DIGITS];
	private int[] secondNumbers = new int[TIME_DIGITS];

	/**
	 * A tick's movement is split into this many parts, and the collision probes run after each
	 * part at quarter-way positions.
	 */
	private static final int SUB_STEPS = 4;

	// collision data
	private byte[][] tileDefs;
	/**
	 * Probe offsets [x, y] in fixed units from the player's position; each probe looks up the tile
	 * under it and the rules stored for that probe index.
	 */
	private int[][] offCollisions;
	/**
	 * Rules indexed by [collision shape][probe index], each an [code, value] pair; null where a
	 * shape has no rule for that probe.
	 */
	private int[][][][] colTile;
	/**
	 * Pixel width of the energy bar at full energy.
	 */
	private int longWidth;
	/**
	 * y of the current slope line at x = 0, in fixed units; polys2 keeps the value from the
	 * previous sub-step.
	 */
	private int polys;
	private int polys2;
	/**
	 * Slope number found in the previous sub-step, or -1; fixy is the slope found in the current
	 * one.
	 */
	private int slopeNum;
	private int fixy;
	/**
	 * Set when a slope rule finds the player's centre below the slope line; xs4 and ys4 then hold
	 * the corrected position.
	 */
	private boolean hold;
	private boolean pForceSlip;
	private int slopeState;
	private int slideState;
	private int stateIdle = 0;
	private int stateMove = 1;
	private int stateJump = 2;
	private int stateFall = 3;
	private int px;
	private int py;
	private int pvx;
	private int pvy;
	/**
	 * Set by a code -8 rule, a vertical stop whose target is in py and pvy.
	 */
	private boolean higherLevel;
	/**
	 * Set by a code -9 rule, a horizontal stop whose target is in px and pvx.
	 */
	private boolean impMode;
	private int ys4;
	private int xs4;
	private int slideDir;
	private int ys4t;
	private int xs4t;
	private int ys4t2;
	private int xs4t2;
	private int xc2;
	private int yc2;
	private int px2;
	private int py2;
	private int px4;
	private int py4;
	private int timeLeft;

	private static final int NUM_PLAYERS = 1;

	/**
	 * Cell offsets [dx, dy]; drawFrame repaints entries 1 to 3 over the player sprite.
	 */
	private int[][] slopeOffsets = { { 1, 0 }, { 1, 1 }, { 2, 1 }, { 0, 1 } };
	private boolean drawPlayer = false;

	// slope tables, indexed by slope number
	private int[] polyShift = { 512, 512, -512, -512, 1024, -1024, 2048, 2048, -2048, -2048 };
	/**
	 * These tables are indexed by slope number 0 to 9. The slope line is y = x * polyShift / 1024
	 * + polys, so a positive polyShift means y grows to the right. polyFlip picks the sign used
	 * when pushing the player out, polySlide is the roll acceleration when not steering, and polyC
	 * and polyD turn horizontal speed into new horizontal and vertical speed on a bounce.
	 */
	private int[] polyEndY = { 572, 572, 572, 572, 724, 724, 1145, 1145, 1145, 1145 };
	private int[] polyEndX = { 229, 229, 229, 229, 362, 362, 458, 458, 458, 458 };
	private int[] polyA = { 2048, 2048, 2048, 2048, 1024, 1024, 512, 512, 512, 512 };
	private byte[] polyFlip = { 0, 0, 1, 1, 0, 1, 0, 0, 1, 1 };
	/**
	 * For direction 0 (left) or 1 (right) and a slope number, the [dx, dy] of the cell beside the
	 * slope tile whose collision shape decides what happens at the slope's end.
	 */
	private byte[][][] slope = {
			{ { -1, 0 }, { -1, -1 }, { -1, 1 }, { -1, 0 }, { -1, -1 }, { -1, 1 }, { 0, -1 }, { -1, -1 }, { -1, 1 },
					{ 0, 1 } },
			{ { 1, 1 }, { 1, 0 }, { 1, 0 }, { 1, -1 }, { 1, 1 }, { 1, -1 }, { 1, 1 }, { 0, 1 }, { 0, -1 },
					{ 1, -1 } } };
	/**
	 * polyEdge[0] is the x inside the tile, in fixed units, where each slope ends; past it the
	 * neighbouring cell is checked.
	 */
	private int[][] polyEdge = { { 229, 229, 795, 795, 362, 662, 970, 458, 54, 566 }, new int[0] };
	private int[] polyX = { -512, 0, 0, 512, 0, 0, 0, 0, 0, 0 };
	private int[] polyX2 = { 0, 0, 0, 0, 0, 0, 512, 0, 0, 512 };
	private int[] polySlide = { 11, 11, -11, -11, 22, -22, 30, 30, -30, -30 };
	private int[] polyC = { 682, 682, 682, 682, 512, 512, 341, 341, 341, 341 };
	private int[] polyD = { 341, 341, -341, -341, 512, -512, 682, 682, -682, -682 };
	private int[] polyWeight = { 750, 750, 750, 750, 500, 500, 50, 50, 50, 50 };

	private boolean noSteering;
	private Image imgTime;
	/**
	 * Full energy for difficulty 0, 1 and 2; the status bar's colour and width scale against it.
	 */
	private int[] maxEnergy = { 24, 16, 8 };
	private int difficulty;
	private int startX;
	private int startY;
	/**
	 * Ring of the last seven raw key codes pressed while paused; keyBufferPos is the next write
	 * slot, so it also marks the oldest entry.
	 */
	private int[] keyBuffer = new int[7];
	private int keyBufferPos;
	private int currentLevel;
	private int seconds;

	/**
	 * Ticks the jump key works after a code 7 rule fires: 210 ticks is about 15 seconds at 14
	 * ticks a second.
	 */
	private static final int JUMP_TIME = 210;

	private int jumpTimer;
	private boolean freeJump;
	private boolean velocitySet;
	/**
	 * Seven key-code sequences compared with keyBuffer while paused; the matching index picks the
	 * effect in keyPressed.
	 */
	private int[][] keySequences = { { 51, 55, 51, 51, 51, 54, 54 }, { 55, 51, 55, 56, 54, 55, 51 },
			{ 51, 57, 52, 56, 50, 53, 53 }, { 52, 51, 50, 53, 52, 54, 52 }, { 51, 53, 54, 50, 56, 51, 55 },
			{ 50, 53, 53, 56, 52, 54, 51 }, { 50, 55, 52, 54, 54, 55, 51 } };
	/**
	 * Wrapped lines for texts[2] onward; entry i belongs to texts[i + 2].
	 */
	private String[][] wrappedTexts;
	private int cheatNotice;
	private int levelEndTimer = 0;
	private boolean levelComplete;
	private int levelIntroTimer = 0;
	private int collectFlashTimer = 0;
	private int hurtFlashTimer = 0;
	private int deathTimer = 0;
	/**
	 * Score multiplier: 1, 4 or 14 for difficulty 0, 1 or 2.
	 */
	private int diffMulti;
	private Image imgUsed;
	private Image imgFree;
	/**
	 * False hides the player sprite: while a level ends, on the end screen and once an exit door's
	 * animation passes frame 4.
	 */
	private boolean visible;
	private boolean reachedExit;
	/**
	 * tileTypes index of the exit door touched; its mode is set to 1 so it plays once.
	 */
	private int doorNum;
	private int extraHorizH;
	private int numWidth;
	/**
	 * Level time factors over 1024 by difficulty: 3072 triples the map's seconds, 2048 doubles
	 * them, 1024 keeps them.
	 */
	private int[] arrSeconds = { 3072, 2048, 1024 };
	private boolean levelSkipped;
	private int timeUpTimer;
	/**
	 * [x, y] tile pairs of items collected on this level, saved by collectData and replayed by
	 * applyData.
	 */
	private Vector collectedItems = new Vector();
	/**
	 * Realized MIDI players indexed by the SOUND_ constants; a slot stays null when its load
	 * fails.
	 */
	private Object[] arrSounds = new Object[4];

	private static final int SOUND_BURST = 0;
	private static final int SOUND_GAME_COMPLETE = 1;
	private static final int SOUND_LEVEL_COMPLETE = 2;

	private int endScreenTimer = 0;
	private Image imgDone;
	/**
	 * Sub-step after which the start point was last rebased on x (xp1) and on y (yp1), so the rest
	 * of the movement is measured from the corrected position.
	 */
	private int xp1;
	private int yp1;

	public RollARoundCanvas() {
		this.arrObjects = new PlayerState[1];
		this.arrObjects[0] = new PlayerState(new int[10]);
		this.head = this.arrObjects[0];
		camSpeed = 36;
		// initialize the animation cycle
		animate = new boolean[MOVE_STEP];
		for (int i = 0; i < MOVE_STEP; i++) {
			animate[i] = false;
		}
		// Marks ten of the 14 ticks: i * 14 / 10 for i = 0 to 9 gives 0, 1, 2, 4, 5, 7, 8, 9, 11
		// and 12.
		for (int i = 0; i < 10; i++) {
			animate[i * MOVE_STEP / 10] = true;
		}
		centreX = this.getWidth() / 2;
		centreY = this.getHeight() / 2;
	}

	/* Load sounds */
	public void loadMusic() {
		// Each player is realized up front so playSound can start it at once; the first failure
		// skips the remaining loads and leaves their slots null.
		try {
			arrSounds[SOUND_BURST] = Manager.createPlayer(getClass().getResourceAsStream("/Burst.mid"),
					"audio/midi");
			((Player) arrSounds[SOUND_BURST]).realize();

			arrSounds[SOUND_GAME_COMPLETE] = Manager.createPlayer(getClass().getResourceAsStream("/GameComplete.mid"),
					"audio/midi");
			((Player) arrSounds[SOUND_GAME_COMPLETE]).realize();

			arrSounds[SOUND_LEVEL_COMPLETE] = Manager.createPlayer(getClass().getResourceAsStream("/LevelComplete.mid"),
					"audio/midi");
			((Player) arrSounds[SOUND_LEVEL_COMPLETE]).realize();
		} catch (Exception e) {
		}
	}

	/* Read resource */
	public byte[] readResource(String path) {
		// The resource starts with a signed 16-bit length followed by that many bytes; a missing
		// resource or short read returns null instead of throwing.
		try {
			DataInputStream dinput = new DataInputStream(getClass().getResourceAsStream(path));
			byte[] bytes = new byte[dinput.readShort()];
			for (int i = 0; i < bytes.length; i++) {
				bytes[i] = dinput.readByte();
			}
			dinput.close();
			return bytes;
		} catch (Exception e) {
			return null;
		}
	}

	// assign preloaded wrapped text to relevant variables
	public void buildMessages() {
		// Two fewer entries than texts, since entries 0 and 1 are not wrapped here; drawTextDialog
		// maps item n to index n - 2.
		wrappedTexts = new String[texts.length - 2][];
		for (int i = 0; i < wrappedTexts.length; i++) {
			wrappedTexts[i] = wrapText(texts[i + 2], getFont(textFonts[i + 2]), this.getWidth());
		}
	}

	// load tile animation and collision rules from the hex encoded first text entry
	public void parseLevelHeader() {
		// texts[0] is read as fixed-width hex fields in order: a tile definition count and its
		// triples, a probe count and 6-digit coordinate pairs, a slope-data count and its entries,
		// then a 4-digit rule count and [shape, probe, data index] triples.
		int pos = 0;
		int c = 0;
		tileDefs = new byte[Integer.parseInt(texts[0].substring(pos, pos + 2), 16)][4];
		pos += 2;
		for (int i = 0; i < tileDefs.length; i++) {
			tileDefs[i][0] = (byte) Integer.parseInt(texts[0].substring(pos, pos + 2), 16); // tile id
			pos += 2;
			tileDefs[i][1] = (byte) Integer.parseInt(texts[0].substring(pos, pos + 2), 16); // animation mode
			pos += 2;
			tileDefs[i][2] = 0; // start animation frame
			tileDefs[i][3] = (byte) Integer.parseInt(texts[0].substring(pos, pos + 2), 16); // last animation frame
			pos += 2;
		}
		offCollisions = new int[Integer.parseInt(texts[0].substring(pos, pos + 2), 16)][2];
		pos += 2;
		for (int i = 0; i < offCollisions.length; i++) {
			// Six hex digits minus 1 << 19 give a signed offset: 0x080400 is 525312, minus 524288
			// is 1024, one tile to the right.
			offCollisions[i][0] = Integer.parseInt(texts[0].substring(pos, pos + 6), 16)
					- (1 << 19);
			pos += 6;
			offCollisions[i][1] = Integer.parseInt(texts[0].substring(pos, pos + 6), 16)
					- (1 << 19);
			pos += 6;
		}
		int[][] arrSlopeData = new int[Integer.parseInt(texts[0].substring(pos, pos + 2), 16)][2];
		pos += 2;
		for (int i = 0; i < arrSlopeData.length; i++) {
			// Rule codes are stored plus 10, so hex 08 becomes code -2 (slope) and hex 11 becomes
			// code 7.
			arrSlopeData[i][0] = Integer.parseInt(texts[0].substring(pos, pos + 2), 16) - 10;
			pos += 2;
			arrSlopeData[i][1] = Integer.parseInt(texts[0].substring(pos, pos + 6), 16)
					- (1 << 19);
			pos += 6;
		}
		// Shapes t1 must be below numTileShapes, probes t2 below the probe count and c below the
		// slope-data count; anything larger throws from the array access.
		colTile = new int[numTileShapes][offCollisions.length][][];
		int rules = Integer.parseInt(texts[0].substring(pos, pos + 4), 16);
		pos += 4;
		for (int i = 0; i < rules; i++) {
			int t1 = Integer.parseInt(texts[0].substring(pos, pos + 2), 16);
			pos += 2;
			int t2 = Integer.parseInt(texts[0].substring(pos, pos + 2), 16);
			pos += 2;
			c = Integer.parseInt(texts[0].substring(pos, pos + 2), 16);
			pos += 2;
			// Each rule grows the list for its shape and probe by one, so several rules can fire
			// for one probe, in file order.
			if (colTile[t1][t2] != null) {
				int[][] temp = new int[colTile[t1][t2].length + 1][];
				for (int k = 0; k < colTile[t1][t2].length; k++) {
					temp[k] = colTile[t1][t2][k];
				}
				colTile[t1][t2] = temp;
			} else {
				colTile[t1][t2] = new int[1][];
			}
			// Stores a reference to the slope-data entry itself, so rules naming the same data
			// index share one array.
			colTile[t1][t2][colTile[t1][t2].length - 1] = arrSlopeData[c];
		}
	}

	public void layoutHud() {
		// place the menu image and the status bar on opposite sides
		if (optionsKey == LEFT_SOFT_KEY) {
			// Needs menu from loadAssets; the bar contents start 2 pixels after the menu image.
			// With any other options key the previous positions stay.
			barX = menu.getWidth() + 2;
			horizOffset = 0;
		} else if (optionsKey == RIGHT_SOFT_KEY) {
			barX = 0;
			horizOffset = this.getWidth() - menu.getWidth();
		}
	}

	/**
	 * Crops a width x height block at (x, y) out of a raw image, keeping the header and palette
	 * and rewriting the size fields. No bounds check: the block must lie inside the source.
	 * Raw-image layout: bytes 0-1 hold the header length minus 2, bytes 2-3 width, bytes 4-5
	 * height, byte 6 packs bit depth (bits 3-6), colour type (bits 0-2) and a transparency flag
	 * (bit 7), byte 7 the palette entry count, then the palette as RGB triples, then one byte per
	 * pixel row by row.
	 */
	public byte[] extractSubImage(byte[] source, int x, int y, int width,
			int height) {
		// Pixel bytes start after the header length field's value plus the two bytes holding it;
		// everything before that, palette included, is copied as is.
		int dataOff = (((source[0] & 255) << 8) | (source[1] & 255) + 2);
		byte[] copy = new byte[dataOff + (width * height)];
		System.arraycopy(source, 0, copy, 0, dataOff);
		// set the new image width and height
		copy[2] = (byte) ((width >> 8) & 255);
		copy[3] = (byte) (width & 255);
		copy[4] = (byte) ((height >> 8) & 255);
		copy[5] = (byte) (height & 255);
		int oldWidth = ((source[2] & 255) << 8) | (source[3] & 255);
		// copy data
		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
				// Row i of the crop reads source row y + i from column x; for player frame 3 (x =
				// 48) each row copies source columns 48 to 63.
				copy[dataOff + (i * width) + j] = source[dataOff
						+ ((y + i) * oldWidth) + x + j];
			}
		}
		return copy;
	}

	/**
	 * Turns a raw image (layout as in extractSubImage) into PNG bytes with IHDR, PLTE, an optional
	 * tRNS, one IDAT holding an uncompressed zlib stream and IEND, then decodes them with
	 * Image.createImage. Each chunk's CRC covers the stream bytes from alphaStart to the current
	 * end.
	 */
	private Image buildPngImage(byte[] imageData) throws Exception {
		// offset from which the CRC of the next chunk is computed
		int alphaStart = 0;
		int width = (((imageData[2] & 255) << 8) | (imageData[3] & 255));
		int height = (((imageData[4] & 255) << 8) | (imageData[5] & 255));
		ByteArrayOutputStream byArr = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(byArr);
		// write PNG signature and IHDR chunk start
		dos.write(new byte[] { -119, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0,
				13, 'I', 'H', 'D', 'R' });
		// write image width
		dos.writeInt(width);
		// height
		dos.writeInt(height);
		// regular parameters
		dos.write(new byte[] {
				// bit depth
				(byte) ((imageData[6] >> 3) & 0x0F),
				// colour type
				(byte) (imageData[6] & 7),
				// compression method: deflate
				0,
				// filter method
				0,
				// interlace method: no interlace
				0 });
		// The IHDR type starts at 12, after 8 signature bytes and the 4-byte length, so the CRC
		// covers type and data.
		alphaStart += 12;
		dos.writeInt(crc32(byArr.toByteArray(), alphaStart));
		// 37 is 8 signature bytes, 25 bytes of IHDR chunk (4 length, 4 type, 13 data, 4 CRC) and
		// the 4 length bytes of PLTE: the offset of the PLTE type.
		alphaStart += 25;
		// write palette
		dos.writeInt(imageData[7] * 3);
		dos.write(new byte[] { 'P', 'L', 'T', 'E' });
		dos.write(imageData, 8, imageData[7] * 3);
		dos.writeInt(crc32(byArr.toByteArray(), alphaStart));
		// Skips the PLTE chunk's 12 fixed bytes and its palette to land on the next chunk's type.
		alphaStart += (12 + (imageData[7] * 3));
		// Pixel bytes in the raw image follow its 8 header bytes and the palette.
		int startPos = 8 + (imageData[7] * 3);
		if ((imageData[6] & 0x80) > 0) {
			// write transparent colour
			dos.writeInt(1);
			dos.write(new byte[] { 't', 'R', 'N', 'S' });
			// the 0th palette colour is the transparent one
			dos.writeByte(0);
			dos.writeInt(crc32(byArr.toByteArray(), alphaStart));
			// tRNS takes 13 bytes: length, type, one alpha byte and the CRC.
			alphaStart += 13;
		}
		// image data is stored as a single uncompressed deflate block
		int dataLen = height * width;
		// Each scanline gets one filter byte: a 16 x 16 tile gives 256 + 16 = 272. A stored
		// block's length field is 16 bits, so width * height + height has to stay below 65536.
		dataLen += dataLen / width;
		// 11 extra bytes: 2 zlib header, 1 block header, 4 for the length and its complement, 4
		// for the Adler-32 trailer; a 16 x 16 tile needs 283.
		byte[] data = new byte[11 + dataLen];
		// zlib header
		data[0] = 120;
		data[1] = (byte) 218;
		// block header: last block, stored
		data[2] = 1;
		// data length
		data[3] = (byte) (dataLen & 255);
		data[4] = (byte) ((dataLen >> 8) & 255);
		// stored uncompressed data: length inversed
		data[5] = (byte) ((~dataLen) & 255);
		data[6] = (byte) (((~dataLen) >> 8) & 255);
		// store scanlines, each preceded by a zero filter byte
		for (int i = 0; i < height; i++) {
			// Row i lands at 8 + i * (width + 1); the byte before it stays 0 from array
			// initialisation, the 'none' filter type.
			System.arraycopy(imageData, startPos + (i * (width)), data, 8
					+ (i * (width + 1)), width);
		}
		// calculate adler32 checksum
		int a = 1, b = 0;
		// Adler-32 runs over the stored payload only, from the first filter byte at index 7 up to
		// the trailer; 65521 is the Adler-32 modulus.
		for (int k = 7; k < data.length - 4; k++) {
			a = (a + (data[k] & 255)) % 65521;
			b = (b + a) % 65521;
		}
		a = (b << 16) + a;
		// write checksum
		data[data.length - 4] = (byte) ((a >> 24) & 255);
		data[data.length - 3] = (byte) ((a >> 16) & 255);
		data[data.length - 2] = (byte) ((a >> 8) & 255);
		data[data.length - 1] = (byte) (a & 255);
		// write image data
		dos.writeInt(data.length);
		dos.write(new byte[] { 'I', 'D', 'A', 'T' });
		dos.write(data);
		dos.writeInt(crc32(byArr.toByteArray(), alphaStart));
		// write end
		dos.write(new byte[] { 0, 0, 0, 0, 'I', 'E', 'N', 'D', (byte) 174,
				0x42, 0x60, (byte) 130 });
		byte[] pngArr = byArr.toByteArray();
		dos.close();
		return Image.createImage(pngArr, 0, pngArr.length);
	}

	/**
	 * Table-driven reflected CRC-32 with polynomial 0xEDB88320, the one PNG uses, over
	 * buffer[from] to the end; masking with 255 keeps sign-extended bytes inside the table.
	 */
	public int crc32(byte[] buffer, int from) {
		// The table is built on the first call and kept in crcTable.
		if (crcTable == null) {
			crcTable = new long[256];
			for (int i = 0; i < 256; i++) {
				long crc = i;
				for (int j = 0; j < 8; j++) {
					crc = (crc & 1L) == 1L ? (crc >> 1 ^ 0xEDB88320L)
							: crc >> 1;
				}
				crcTable[i] = crc;
			}
		}
		long crc = 0xFFFFFFFFL;
		for (int i = from; i < buffer.length; i++) {
			crc = crcTable[(int) ((crc ^ buffer[i]) & 255)] ^ (crc >> 8);
		}
		return (int) (crc ^ 0xFFFFFFFFL);
	}

	/* Load level image assets */
	public void loadAssets(Gauge g) {
		// Every failure is swallowed, so a missing resource leaves the fields after it unset; the
		// gauge moves 5, 10, 15, then toward 40 across the tiles, then 45.
		try {
			// PlayerStrip.bsi is an int length then a raw image; seven 16 x 16 frames are cut side
			// by side at x = 0, 16, up to 96.
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/PlayerStrip.bsi"));
			byte[] temp = new byte[in.readInt()];
			in.readFully(temp);
			in.close();
			imgPlayer = new Image[1][7];
			for (int i = 0; i < imgPlayer[0].length; i++) {
				imgPlayer[0][i] = buildPngImage(extractSubImage(temp, i * 16, 0, 16, 16));
			}
			g.setValue(5);
			Image bars = Image.createImage("/IconBar.png");
			// IconBar.png holds three equal icons: the first becomes imgFree, the second imgUsed,
			// the third imgTime, each copied by drawing the strip shifted left into a one-icon
			// image.
			imgTime = Image.createImage(bars.getWidth() / 3, bars.getHeight());
			imgTime.getGraphics().drawImage(bars, -bars.getWidth() / 3 * 2, 0, Graphics.TOP | Graphics.LEFT);
			imgUsed = Image.createImage(bars.getWidth() / 3, bars.getHeight());
			imgUsed.getGraphics().drawImage(bars, -bars.getWidth() / 3, 0, Graphics.TOP | Graphics.LEFT);
			g.setValue(10);
			imgFree = Image.createImage(bars.getWidth() / 3, bars.getHeight());
			imgFree.getGraphics().drawImage(bars, 0, 0, Graphics.TOP | Graphics.LEFT);
			menu = Image.createImage("/Options.png");
			menuHeight = menu.getHeight();
			// The status bar fills the bottom menuHeight pixels; extraHorizH is its vertical
			// middle, where digits are anchored.
			barY = screenHeight - menuHeight;
			extraHorizH = menuHeight / 2;
			// Ids get one frame unless resized below; tileset.rbi has to hold exactly one image
			// per slot, in id then frame order.
			imgTiles = new Image[numTiles][1];
			g.setValue(15);
			imgTiles[1] = new Image[4];
			imgTiles[2] = new Image[2];
			imgTiles[4] = new Image[6];
			imgTiles[5] = new Image[6];
			imgTiles[21] = new Image[4];
			imgTiles[22] = new Image[4];
			imgTiles[23] = new Image[4];
			imgTiles[24] = new Image[4];
			imgTiles[25] = new Image[4];
			imgTiles[26] = new Image[4];
			imgTiles[27] = new Image[4];
			imgTiles[28] = new Image[4];
			imgTiles[29] = new Image[4];
			imgTiles[31] = new Image[4];
			imgTiles[32] = new Image[4];
			imgTiles[33] = new Image[4];
			imgTiles[34] = new Image[4];
			imgTiles[35] = new Image[4];
			imgTiles[36] = new Image[6];
			// tileset.rbi is a run of int-length-prefixed raw images, each converted to PNG as it
			// is read.
			DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/tileset.rbi"));
			for (int i = 0; i < imgTiles.length; i++) {
				for (int j = 0; j < imgTiles[i].length; j++) {
					byte[] tileData = new byte[dis.readInt()];
					dis.readFully(tileData);
					imgTiles[i][j] = buildPngImage(tileData);
					tileData = null;
					System.gc();
				}
				// Moves the gauge from 15 toward 40 as ids are read.
				g.setValue(15 + (i * 25) / imgTiles.length);
			}
			dis.close();
			temp = null;
			System.gc();
			// every frame of tile 36 is shown twice
			Image[] doubledFrames = new Image[12];
			for (int i = 0; i < doubledFrames.length; i++) {
				doubledFrames[i] = imgTiles[36][i / 2];
			}
			imgTiles[36] = doubledFrames;
			bars = Image.createImage("/Digits.png");
			numbers = new Image[10];
			for (int i = 0; i < numbers.length; i++) {
				// Digits.png is split into 11 equal cells; only the first ten, digits 0 to 9, are
				// kept.
				numbers[i] = Image.createImage(bars.getWidth() / 11, bars.getHeight());
				numbers[i].getGraphics().drawImage(bars, -i * (bars.getWidth() / 11), 0, Graphics.TOP | Graphics.LEFT);
			}
			// Adds one pixel of spacing between drawn digits.
			numWidth = bars.getWidth() / 11 + 1;
			bars = null;
			// The width left after five score digits, three time digits, three icons, the menu and
			// a few spacing pixels is the full energy bar.
			longWidth = this.getWidth() - (5 * numWidth + 4 + 3 * numWidth + 1
					 + imgFree.getWidth() * 3 + menu.getWidth());
			g.setValue(45);
			// Only BG0.png is loaded, so a level naming another background index falls back to a
			// plain colour in loadLevel.
			bgs = new Image[1];
			for (int i = 0; i < bgs.length; i++) {
				bgs[i] = Image.createImage("/BG" + i + ".png");
			}
			System.gc();
		} catch (Exception e) {
		}
	}

	public void unloadImages() {
		// loadAssets has to run again before the next drawFrame, which reads these arrays.
		imgTiles = null;
		menu = null;
		imgDone = null;
		bgs = null;
		System.gc();
	}

	/**
	 * Restores a saved game: reloads images, reads the record collectData writes, loads the saved
	 * level, then overwrites the fresh level state with the saved player values, time and
	 * collected items.
	 */
	public void applyData(byte[] compressed, Gauge g) throws Exception {
		visible = true;
		tiles = null;
		levelComplete = false;
		reachedExit = false;
		collectedItems.removeAllElements();
		System.gc();
		loadAssets(g);
		layoutHud();
		freeJump = false;
		// Holds the saved player values until after loadLevel, which would otherwise overwrite
		// position, velocity and energy.
		int[] pos = new int[head.values.length];
		int savedTime = 0;
		try {
			ByteArrayInputStream inputBytes = new ByteArrayInputStream(
					compressed);
			DataInputStream dis = new DataInputStream(
					inputBytes);
			currentLevel = dis.readShort();
			difficulty = dis.readByte();
			if (difficulty == 0) {
				diffMulti = 1;
			} else if (difficulty == 1) {
				diffMulti = 4;
			} else if (difficulty == 2) {
				diffMulti = 14;
			}
			savedTime = dis.readInt();
			for (int k = 0; k < head.values.length; k++) {
				pos[k] = dis.readInt();
			}
			int collectedCount = dis.readInt();
			for (int k = 0; k < collectedCount; k++) {
				collectedItems
						.addElement(new byte[] { dis.readByte(), dis.readByte() });
			}
			dis.close();
		} catch (Exception e) {
			// an unreadable save goes back to the framework, which deletes it and tells the user
			throw e;
		}
		loadLevel(g);
		// Replaces the whole array, so energy, score and sprite fields also come from the save.
		head.values = pos;
		centreCamera(head.values[0] + 512,
				head.values[1] + 512);
		timeLeft = savedTime;
		updateTimeDigits();
		// remove the items that were already collected
		for (int k = 0; k < collectedItems.size(); k++) {
			byte[] coord = (byte[]) collectedItems.elementAt(k);
			int x = coord[0];
			int y = coord[1];
			// Coordinates were stored as single bytes, so 128 to 255 read back negative; adding
			// 256 restores them, so -56 becomes 200.
			if (x < 0) {
				x += 256;
			}
			if (y < 0) {
				y += 256;
			}
			// Clears the collision shape and the image of the item's cell so it is neither
			// collected nor drawn again.
			tiles[y * widthTiles * 3 + x * 3 + 0] = 0;
			tiles[y * widthTiles * 3 + x * 3 + 1] = (byte) -1;
		}
		startPhase = 1;
		updateScoreDigits();
		levelIntroTimer = 28;
		// the framework shows the screen once the data is back; showing it here as well queues a
		// hideNotify in the emulator that stops the game thread
	}

	/**
	 * Advances to the next level without reloading images, keeping difficulty and score while
	 * loadLevel resets position, energy and time.
	 */
	public void prepareData(Gauge g) {
		startPhase = 1;
		tiles = null;
		levelComplete = false;
		reachedExit = false;
		visible = true;
		collectedItems.removeAllElements();
		System.gc();
		freeJump = false;
		currentLevel++;
		loadLevel(g);
		updateScoreDigits();

		levelIntroTimer = 28;
		listener.commandAction(cmdStartLevel, this);
	}

	/**
	 * Writes the save record applyData reads: short level, byte difficulty, int time left, every
	 * player value, int item count and two bytes per item. Returns null when writing fails.
	 */
	public byte[] collectData(Gauge g) {
		try {
			g.setValue(5);
			ByteArrayOutputStream outputBytes = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(
					outputBytes);
			dos.writeShort(currentLevel);
			dos.writeByte((byte) difficulty);
			dos.writeInt(timeLeft);
			g.setValue(15);
			for (int i = 0; i < head.values.length; i++) {
				dos.writeInt(head.values[i]);
			}
			dos.writeInt(collectedItems.size());
			g.setValue(25);
			for (int i = 0; i < collectedItems.size(); i++) {
				// Each collected item adds exactly two bytes, matching the two readByte calls in
				// applyData.
				dos.write((byte[]) collectedItems.elementAt(i));
				// Moves the gauge from 25 toward 90 across the items.
				g.setValue(25 + (65 * i / collectedItems.size()));
			}
			dos.flush();
			dos.close();
			g.setValue(100);
			return outputBytes.toByteArray();
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Starts at level 0 with the slot as difficulty; it must be 0, 1 or 2, since it indexes
	 * maxEnergy and arrSeconds.
	 */
	public void startNewGame(int slot, Gauge g) {

		collectedItems.removeAllElements();
		visible = true;
		tiles = null;
		levelComplete = false;
		reachedExit = false;
		System.gc();
		loadAssets(g);
		layoutHud();
		freeJump = false;
		currentLevel = 0;
		this.difficulty = slot;
		if (difficulty == 0) {
			diffMulti = 1;
		} else if (difficulty == 1) {
			diffMulti = 4;
		} else if (difficulty == 2) {
			diffMulti = 14;
		}
		loadLevel(g);
		// Score is zeroed here because loadLevel leaves values[6] as it was.
		head.values[6] = 0;
		startPhase = 1;
		updateScoreDigits();
		levelIntroTimer = 28;
		listener.commandAction(cmdStartLevel, this);
	}

	/**
	 * Level loading.
	 */
	public void loadLevel(Gauge g) {
		// No slope is carried over from the previous level.
		slopeNum = -1;
		head.values[4] = maxEnergy[difficulty];
		jumpTimer = 0;
		levelSkipped = false;
		levelIntroTimer = 0;
		timeUpTimer = 0;
		endScreenTimer = 0;
		g.setValue(50);
		try {
			// Map layout: one skipped byte, background type, an int colour or image index, start x
			// and y in tiles, one skipped int, height and width shorts, per cell two bytes and two
			// skipped ints, area and object blocks that are read past, and finally the time in
			// seconds.
			DataInputStream tfis = new DataInputStream(getClass()
					.getResourceAsStream("/lev" + currentLevel + ".map"));
			tfis.readByte();
			bgType = tfis.readByte();
			bgInd = tfis.readInt();
			bgRangeX = 0;
			bgRangeY = 0;
			if (bgType == 1) {
				// Without a loaded image for bgInd the background falls back to a plain colour.
				if (bgInd < bgs.length && bgs[bgInd] != null) {
					bgImageIndex = bgInd;
					bgRangeX = bgs[bgImageIndex].getWidth() - this.getWidth();
					bgRangeY = bgs[bgImageIndex].getHeight() - this.getHeight();
				} else {
					bgType = 0;
				}
			}
			g.setValue(60);

			// start position
			head.values[0] = SCALE * tfis.readInt();
			// Start coordinates are stored in tiles and scaled to fixed units: tile 3 becomes
			// 3072.
			head.values[1] = SCALE * tfis.readInt();
			tfis.readInt();
			startX = head.values[0];
			startY = head.values[1];
			head.values[2] = 0;// velocity x
			head.values[3] = 0;// velocity y
			heightTiles = tfis.readShort();
			widthTiles = tfis.readShort();
			// Three bytes per cell at (y * widthTiles + x) * 3: collision shape (colTile index),
			// image id (imgTiles index, -1 for none) and animation group (tileTypes index, -1 for
			// none).
			tiles = new byte[heightTiles * widthTiles * 3];
			heightPixels = heightTiles * SCALE;
			widthPixels = widthTiles * SCALE;
			g.setValue(65);
			// Largest camera centre on each axis; maxY allows one extra tile of room below the
			// map.
			maxX = (widthTiles * SCALE) - viewW;
			maxY = (heightTiles * SCALE - viewH + SCALE);
			// Runs before the cells are read but after maxX, maxY, widthPixels and heightPixels
			// are set, which it reads.
			centreCamera(head.values[0] + SCALE,
					head.values[1] + SCALE);
			for (int y = 0; y < heightTiles; y++) {
				for (int x = 0; x < widthTiles; x++) {
					tiles[y * widthTiles * 3 + x * 3 + 0] = tfis.readByte();
					tiles[y * widthTiles * 3 + x * 3 + 1] = tfis.readByte();
					// findTileType needs tileDefs from parseLevelHeader.
					tiles[y * widthTiles * 3 + x * 3 + 2] = findTileType(tiles[y
							* widthTiles * 3 + x * 3 + 1]);
					tfis.readInt();
					tfis.readInt();
				}
			}
			g.setValue(80);
			byte areas = tfis.readByte();
			for (int k = 0; k < areas; k++) {
				short t = tfis.readShort();
				tfis.readShort();
				for (int b = 0; b < t; b++) {
					tfis.readShort();
					tfis.readShort();
				}
			}
			short objects = tfis.readShort();
			for (int k = 0; k < objects; k++) {
				tfis.readByte();
				tfis.readByte();
				tfis.readByte();
				tfis.readByte();
				tfis.readByte();
				tfis.readInt();
				tfis.readInt();
			}
			g.setValue(90);
			// Must come after the cell loop, which filled listTiles.
			finishTileTable();
			// Example: a map time of 100 on difficulty 0 gives 100 * 3072 >> 10 = 300 seconds, so
			// timeLeft becomes 4200 ticks.
			seconds = tfis.readShort() * arrSeconds[difficulty] >> 10;
			// timeLeft counts game ticks; 14 ticks make one displayed second.
			timeLeft = seconds * 14;
			updateTimeDigits();
			g.setValue(100);
			tfis.close();
			tfis = null;
			System.gc();
		} catch (Exception e) {
		}
	}

	/**
	 * Maps a cell's image id to a tileTypes index: ids in mode 0 reuse one shared entry, so all
	 * their cells animate in step; every other id gets a new entry per cell and plays on its own;
	 * ids with no definition give -1.
	 */
	private byte findTileType(int tileGet) {
		if (listTiles == null) {
			listTiles = new Vector();
		}
		for (byte i = 0; i < tileDefs.length; i++) {
			if (tileDefs[i][0] == tileGet) {
				// tiles with animation mode 0 share one entry
				if (tileDefs[i][1] == 0) {
					for (byte j = 0; j < listTiles.size(); j++) {
						if (((byte[]) listTiles.elementAt(j))[0] == tileGet) {
							return j;
						}
					}
				}
				listTiles.addElement(new byte[] { tileDefs[i][0],
						tileDefs[i][1], tileDefs[i][2], tileDefs[i][3] });
				return (byte) (listTiles.size() - 1);
			}
		}
		return -1;
	}

	/**
	 * Keeps mode, current frame and last frame of each group in tileTypes, dropping the id, then
	 * clears listTiles so the next level builds a new list.
	 */
	private void finishTileTable() {
		if (listTiles != null) {
			tileTypes = new byte[listTiles.size()][];
			for (int k = 0; k < listTiles.size(); k++) {
				byte[] copy = (byte[]) listTiles.elementAt(k);
				tileTypes[k] = new byte[] { copy[1], copy[2], copy[3] };
			}
		}
		listTiles = null;
		System.gc();
	}

	/**
	 * Also restarts cheat input at slot 0. Returns true only while no intro, level-end, time-up or
	 * end-screen sequence runs.
	 */
	public boolean isReady() {
		keyBufferPos = 0;
		return !levelComplete && levelIntroTimer <= 0 && timeUpTimer <= 0
				&& endScreenTimer <= 0;
	}

	// check whether the key buffer holds the given cheat sequence
	private boolean matchKeySequence(int seq) {
		// Starts at keyBufferPos, the oldest key once seven have been pressed, walks the ring in
		// press order and fails at the first mismatch.
		int pos = keyBufferPos;
		for (int k = 0; k < keySequences[seq].length; k++) {
			if (keyBuffer[pos] != keySequences[seq][k]) {
				return false;
			}
			pos++;
			if (pos >= keyBuffer.length) {
				pos = 0;
			}
		}
		return true;
	}

	public void keyPressed(int code) {
		super.keyPressed(code);
		userActed = true;
		int key = getGameAction(code);
		if (paused) {
			// While paused, every key goes into the ring instead of moving the player.
			keyBuffer[keyBufferPos] = code;
			keyBufferPos++;
			if (keyBufferPos >= keyBuffer.length) {
				keyBufferPos = 0;
			}
			// A match shows the notice for one countdown step, applies its effect, unpauses and
			// restarts the game thread.
			for (int sequence = 0; sequence < keySequences.length; sequence++) {
				if (matchKeySequence(sequence)) {
					cheatNotice = 1;
					switch (sequence) {
					case 0: // finish the level
						levelComplete = true;
						levelEndTimer = 28;
						levelSkipped = true;
						break;
					case 1: // restore the full time
						timeLeft = seconds * 14;
						updateTimeDigits();
						break;
					case 2: // show the end screen
						try {
							imgDone = Image.createImage("/End.png");
						} catch (Exception e) {
						}
						endScreenTimer = 28;
						break;
					case 3: // fill energy bar
						head.values[4] = maxEnergy[difficulty];
						break;
					case 4:
						// Opens a full JUMP_TIME window of jumping.
						jumpTimer = JUMP_TIME;
						break;
					case 5:
						if (freeJump) {
							freeJump = false;
						} else {
							freeJump = true;
						}
						break;
					case 6: // cheat on level advance
						// Capped at 7, so updateGame's level-end handling shows the end screen
						// once this reaches 7.
						currentLevel++;
						if (currentLevel > 7) {
							currentLevel = 7;
						}
						levelComplete = true;
						levelEndTimer = 28;
						levelSkipped = true;
						break;
					default:
						break;
					}
					paused = false;
					repaint();
					startGameThread();
				}
			}
		} else {
			// Arrow game actions and the 2, 4, 6 and 8 number keys drive the same flags; only the
			// first direction that matches is set.
			if (key == LEFT || code == Canvas.KEY_NUM4) {
				keys[3] = true;
			} else if (key == RIGHT || code == Canvas.KEY_NUM6) {
				keys[1] = true;
			} else if (key == UP || code == Canvas.KEY_NUM2) {
				keys[0] = true;
			} else if (key == DOWN || code == Canvas.KEY_NUM8) {
				keys[2] = true;
			}
		}
	}

	protected void keyReleased(int code) {
		// Not gated by pause, so releasing a key always clears its flag.
		int key = getGameAction(code);
		if (key == LEFT || code == Canvas.KEY_NUM4) {
			keys[3] = false;
		} else if (key == RIGHT || code == Canvas.KEY_NUM6) {
			keys[1] = false;
		} else if (key == UP || code == Canvas.KEY_NUM2) {
			keys[0] = false;
		} else if (key == DOWN || code == Canvas.KEY_NUM8) {
			keys[2] = false;
		} else if (key == FIRE || code == Canvas.KEY_NUM5) {
			keys[4] = false;
		}
	}

	/**
	 * Draws the current screen to a graphics context.
	 * 
	 * @param g
	 *            the graphics context to draw on.
	 */
	private synchronized void drawFrame(Graphics g) {
		// The end screen replaces the whole frame, with no map or status bar.
		if (endScreenTimer > 0) {
			// draw only the end screen.
			if (imgDone != null) {
				g.drawImage(imgDone, 0, 0, Graphics.TOP | Graphics.LEFT);
			}
			return;
		}
		if (bgType == 0) {
			g.setColor(bgInd);
			g.fillRect(0, 0, screenWidth, screenHeight);
		} else if (bgType == 1) {
			g.drawImage(bgs[bgImageIndex], bgX, bgY, Graphics.TOP | Graphics.LEFT);
		}
		// Camera centre in pixels: fixed units * 16 >> 10, so camX 5632 is 88 pixels.
		int offX = camX * 16 >> 10, offY = camY * 16 >> 10;
		int x2 = head.values[0] >> 10;
		int y2 = head.values[1] >> 10;
		// Screen position of the map origin: with centreX 88 and offX 88, tile column 0 starts at
		// pixel 0.
		int center_x = -offX + centreX, center_y = -offY + centreY;
		// Visible window: rows run from startY up to endY + 1 and columns from startX to endX - 1,
		// with a few tiles of margin, clamped to the map.
		int startX = (offX - centreX) / 16 - 3;
		int startY = (offY + centreY) / 16;
		if (startX < 0) {
			startX = 0;
		}
		if (startY >= heightTiles) {
			startY = heightTiles - 1;
		}
		int endX = (offX + centreX) / 16 + 1;
		int endY = ((offY - centreY) / 16) - 2;
		if (endY < 0) {
			endY = -1;
		}
		if (endX > widthTiles) {
			endX = widthTiles;
		}
		drawPlayer = false;
		int x, y;
		// Rows are drawn bottom to top, so each higher row is painted over the one below it.
		for (y = startY; y > endY; y--) {
			for (x = startX; x < endX; x++) {
				// In the player's cell, the sprite is drawn before the tile unless the image id is
				// 11 to 15 or 36; those ids set drawPlayer, and the sprite is painted after the
				// tile.
				int off = y * widthTiles * 3 + x * 3 + 1;
				// draw player if he's here?
				if (y == y2 && x == x2
						&& (tiles[off] <= 10 || tiles[off] >= 16)
						&& visible && tiles[off] != 36) {
					// Fixed units to pixels: 1024 units per 16 pixels is 64 units per pixel, after
					// the sprite offsets.
					g.drawImage(imgPlayer[head.values[7]][head.values[8]],
						center_x + ((PLAYER_OFFSET_X + head.values[0]) / 64),
						center_y + ((PLAYER_OFFSET_Y + head.values[1]) / 64), Graphics.TOP | Graphics.LEFT);
					// redraw neighbouring tiles that overlap the player
					for (int neighbour = 1; neighbour < 4; neighbour++) {
						// Cells one right and below, two right and below, and directly below are
						// repainted so their tiles cover the sprite again.
						int y4 = y + slopeOffsets[neighbour][1];
						int x4 = x + slopeOffsets[neighbour][0];
						int off4 = y4 * widthTiles * 3 + x4 * 3;
						int type = off4 + 1;
						if (x4 < widthTiles && y4 < heightTiles
								&& tiles[type] != -1
								&& (tiles[type] <= 10 || tiles[type] >= 16)) {
							// The clip starts 7 pixels below the cell's top, so only the lower
							// part of the tile is repainted.
							g.setClip(center_x + (x4 * 16), 7 + center_y + (y4 * 16), 16, 16);
							if (tiles[off4 + 2] == -1) {
								g.drawImage(imgTiles[tiles[type]][0],
									center_x + (x4 * 16),
									((y4 * 16) + center_y),
									Graphics.TOP | Graphics.LEFT);
							} else {
								g.drawImage(
									imgTiles[tiles[type]][tileTypes[tiles[off4 + 2]][1]],
									center_x + (x4 * 16),
									((y4 * 16) + center_y),
									Graphics.TOP | Graphics.LEFT);
							}
						}
					}
					// Restores the full-screen clip for the rest of the frame.
					g.setClip(0, 0, screenWidth, screenHeight);
				} else if (y == y2 && x == x2
						&& (tiles[off] > 10 && tiles[off] < 16 || tiles[off] == 36)
						&& visible) {
					drawPlayer = true;
				}
				off = y * widthTiles * 3 + x * 3;

				// Cells without an image (-1) or with collision shape 1 are not drawn.
				if (tiles[off + 1] != -1 && tiles[off + 0] != 1) {
					if (tiles[off + 2] == -1) {
						g.drawImage(imgTiles[tiles[off + 1]][0],
							center_x + (x * 16),
							((y * 16) + center_y),
							Graphics.TOP | Graphics.LEFT);
					} else {
						g.drawImage(
							imgTiles[tiles[off + 1]][tileTypes[tiles[off + 2]][1]],
							center_x + (x * 16),
							((y * 16) + center_y),
							Graphics.TOP | Graphics.LEFT);
					}
				}
				// draw player in front of the tile he stands on
				if (drawPlayer) {
					g.drawImage(imgPlayer[head.values[7]][head.values[8]],
						center_x + ((PLAYER_OFFSET_X + head.values[0]) / 64),
						center_y + ((PLAYER_OFFSET_Y + head.values[1]) / 64),
						Graphics.TOP | Graphics.LEFT);
					drawPlayer = false;
				}
			}
		}

		// status bar
		g.setColor(0);
		g.fillRect(0, barY, screenWidth, menuHeight);
		g.drawImage(menu, horizOffset, barY, Graphics.TOP | Graphics.LEFT);
		g.drawImage(imgFree, barX, barY, Graphics.TOP | Graphics.LEFT);
		for (x = 0; x < scoreNumbers.length; x++) {
			g.drawImage(numbers[scoreNumbers[x]], 1 + barX + x * numWidth + imgFree.getWidth(), barY
				+ extraHorizH, Graphics.VCENTER | Graphics.LEFT);
		}
		g.drawImage(imgUsed, barX + 5 * numWidth + imgFree.getWidth() + 2, barY,
			Graphics.TOP | Graphics.LEFT);
		for (x = 0; x < secondNumbers.length; x++) {
			g.drawImage(numbers[secondNumbers[x]], 2 + barX + 5 * numWidth + 1 + x * numWidth + imgFree.getWidth() * 2, barY
				+ extraHorizH, Graphics.VCENTER | Graphics.LEFT);
		}
		g.drawImage(imgTime, 1 + barX + 5 * numWidth + 2 + 3 * numWidth + 1 + imgFree.getWidth() * 2, barY,
			Graphics.TOP | Graphics.LEFT);
		// Red grows and green shrinks as energy falls: difficulty 1 (max 16) with 4 energy gives
		// red 191 and green 63.
		if (head.values[4] >= 0) {
			g
				.setColor(((maxEnergy[difficulty] - head.values[4])
					* 255 / maxEnergy[difficulty]), (head.values[4] * 255 / maxEnergy[difficulty]), 0);
		} else {
			g.setColor(0);
		}
		// Width scales with energy, so 4 of 16 fills a quarter of longWidth.
		g.fillRect(barX + 5 * numWidth + 4 + 3 * numWidth + 1 + imgFree.getWidth() * 3, barY + 1, longWidth
			* head.values[4] / maxEnergy[difficulty], menuHeight - 2);
		// Dialogs pick texts by index: 2 paused, 3 and 6 level complete, 4 level intro, 5 cheat
		// notice, 7 and 8 time up.
		if (paused) {
			drawTextDialog(g, 2, 0xffffff, 0xff, centreY);
		}
		if (levelComplete) {
			// Text 3 shows while levelEndTimer is above 14; text 6, the time bonus, shows for the
			// rest unless the level was skipped by a key sequence.
			if (levelEndTimer > 14) {
				drawTextDialog(g, 3, 0xffffff, 0xff, centreY);
			} else if (!levelSkipped) {
				drawTextDialog(g, 6, 0xffffff, 0xff, centreY);
			}
		}
		if (levelIntroTimer > 0) {
			drawTextDialog(g, 4, 0xffffff, 0xff, centreY);
			// Counts down on each paint as well as each tick, so the intro's length depends on
			// both.
			levelIntroTimer--;
		}
		if (cheatNotice > 0) {
			drawTextDialog(g, 5, 0xffffff, 0xff, centreY);
			cheatNotice--;
		}
		if (timeUpTimer > 0) {
			// The two time-up texts sit a quarter of the screen above and below the centre.
			drawTextDialog(g, 7, 0xffffff, 0xff, centreY - this.getHeight() / 4);
			drawTextDialog(g, 8, 0xffffff, 0xff, centreY + this.getHeight() / 4);
		}
	}

	/**
	 * Draws a rounded box of item's text centred on centreX and the given y; text is the border
	 * and string colour, back the fill. Items 4 and 6 are rewrapped on each call with the level
	 * number or the time bonus appended.
	 */
	private void drawTextDialog(Graphics g, int item, int text, int back, int center) {
		int offset = item - 2;
		Font f = getFont(textFonts[item]);
		String[] lines;
		if (item == 4) {
			lines = wrapText(
				texts[item]
					+ (currentLevel + 1), getFont(textFonts[item]), this.getWidth());
		} else if (item == 6) {
			// Uses the same formula updateGame adds to the score at the exit: 700 ticks on
			// difficulty 1 gives 700 * 4 / 14 = 200.
			lines = wrapText(
				texts[item]
					+ (timeLeft * diffMulti / 14), getFont(textFonts[item]),
				this.getWidth());
		} else {
			lines = wrappedTexts[offset];
		}
		// Height comes from the preloaded lines even when the lines were rewrapped with a number.
		int bottom = f
			.getHeight() * wrappedTexts[offset].length;
		int widest = 0;
		int i = 0;
		for (i = 0; i < lines.length; i++) {
			if (f.stringWidth(lines[i]) > widest) {
				widest = f.stringWidth(lines[i]);
			}
		}
		g.setColor(text);
		// The outer box is one pixel larger than the inner one on each side, which forms the
		// border.
		g.fillRoundRect(centreX - (widest / 2) - 2, center - (bottom / 2)
			- 2, widest + 5, bottom + 5, 6, 6);
		g.setColor(back);
		g.fillRoundRect(centreX - (widest / 2) - 1, center - (bottom / 2)
			- 1, widest + 3, bottom + 3, 6, 6);
		g.setColor(text);
		g.setFont(f);
		for (i = 0; i < lines.length; i++) {
			g.drawString(lines[i], centreX
				+ 1, center - (bottom / 2) + f.getHeight() * i
				+ 2, Graphics.HCENTER | Graphics.TOP);
		}
	}

	// center/scroll camera on specified position
	private void centreCamera(int targetX, int targetY) {
		camY = targetY;
		camX = targetX;
		// Keeps the view inside the map: the centre stays at least half a screen from the top and
		// left edges and no further than maxX and maxY.
		if (camY - viewH < 0) {
			camY = viewH;
		}
		if (camX - viewW < 0) {
			camX = viewW;
		}
		if (camY > maxY) {
			camY = maxY - 1;
		}
		if (camX > maxX) {
			// centre a map that is narrower than the screen
			if (widthPixels < (64 * screenWidth)) {
				// 64 * screenWidth is the screen width in fixed units, 1024 units per 16 pixels.
				camX = ((64 * screenWidth) - widthPixels) * 2
					+ 512;
			} else {
				camX = maxX;
			}
		}
		// Parallax: the background moves through its spare range in proportion to the camera's
		// place in the map; bgRangeX 64, camX 8192 and widthPixels 32768 give bgX = -16.
		bgX = -(bgRangeX * camX) / widthPixels;
		bgY = -(bgRangeY * camY) / heightPixels;
	}

	/**
	 * Shows remaining time as three digits: timeLeft/14 seconds, most significant first; values
	 * over 999 seconds wrap.
	 */
	private void updateTimeDigits() {
		int multis = 10;
		// Example: timeLeft 4200 is 300 seconds, giving digits 3, 0, 0.
		secondNumbers[2] = (timeLeft / 14) % 10;
		for (int i = 1; i > -1; i--) {
			secondNumbers[i] = (timeLeft / 14 / multis) % 10;
			multis *= 10;
		}
	}

	/**
	 * Updates the current game state.
	 */
	private void updateGame() {
		// Each tick starts visible with frame 0; the flash timers then set frame 1 or 2 for four
		// ticks, with the hurt flash taking precedence.
		visible = true;
		head.values[8] = 0;
		if (collectFlashTimer > 0) {
			collectFlashTimer--;
			head.values[8] = 1;
		}
		if (hurtFlashTimer > 0) {
			hurtFlashTimer--;
			head.values[8] = 2;
		}
		// Overlay sequences are checked in order and each returns early, so physics and the clock
		// stop while one runs.
		if (levelIntroTimer > 0) {
			levelIntroTimer--;
			return;
		}
		if (endScreenTimer > 0) {
			endScreenTimer--;
			// At 2 the listener gets cmdGameOver; the timer is then held at 1 so the end screen
			// stays until the framework acts.
			if (endScreenTimer == 2) {
				listener.commandAction(cmdGameOver, this);
			}
			if (endScreenTimer == 0) {
				endScreenTimer = 1;
			}
			return;
		}
		if (levelComplete) {
			levelEndTimer--;
			visible = false;
			// After level 7 the end screen shows for 56 ticks; earlier levels hand over to the
			// listener with cmdLevelDone.
			if (levelEndTimer == 0) {
				if (currentLevel == 7) {
					try {
						imgDone = Image.createImage("/End.png");
					} catch (Exception e) {
					}
					endScreenTimer = 56;
					playSound(arrSounds[SOUND_GAME_COMPLETE]);
					levelComplete = false;
					visible = false;
				} else {
					listener.commandAction(cmdLevelDone, this);
				}
			}
			return;
		}
		if (timeUpTimer > 0) {
			timeUpTimer--;
			if (timeUpTimer == 0) {
				listener.commandAction(cmdGameOver, this);
			}
			return;
		}
		// Normal play: clock, input and physics. The death and exit sequences run in the branches
		// below instead.
		if (deathTimer <= 0 && !reachedExit) {
			cycle++;
			timeLeft--;
			jumpTimer--;
			if (jumpTimer < 0) {
				jumpTimer = 0;
			}
			// The clock drops every tick, but the digits refresh once per 14-tick cycle.
			if (cycle == MOVE_STEP) {
				cycle = 0;
				updateTimeDigits();
			}
			if (timeLeft <= 0) {
				timeUpTimer = 28;
				return;
			}
			// check for user input
			noSteering = true;
			if (keys[3]) { // left
				head.values[2] -= MOVE_SPEED;
				noSteering = false;
			}
			if (keys[1]) { // right
				head.values[2] += MOVE_SPEED;
				noSteering = false;
			}
			// Holding up subtracts 100 per tick against gravity's 64, a net lift of 36.
			if (keys[0] && (jumpTimer > 0 || freeJump)) { // jump
				// Jumping is only possible while the jump timer runs or when freeJump is toggled
				// on.
				head.values[3] -= 100;
			}
			head.values[3] += gravity;
			// Friction pulls horizontal speed 8 toward zero each tick; below 8 it stops.
			if (Math.abs(head.values[2]) < friction) {
				head.values[2] = 0;
			} else if (head.values[2] < 0) {
				head.values[2] += friction;
			} else if (head.values[2] > 0) {
				head.values[2] -= friction;
			}
			if (head.values[2] > MAX_SPEED) {
				head.values[2] = MAX_SPEED;
			} else if (head.values[2] < -MAX_SPEED) {
				head.values[2] = -MAX_SPEED;
			}
			if (head.values[3] > MAX_SPEED) {
				head.values[3] = MAX_SPEED;
			} else if (head.values[3] < -MAX_SPEED) {
				head.values[3] = -MAX_SPEED;
			}
			// Tick start position; sub-steps interpolate from it, and it moves whenever a
			// collision corrects the position.
			int x2 = head.values[0];
			int y2 = head.values[1];
			xp1 = 0;
			yp1 = 0;
			// move in four sub-steps, checking collisions after each
			for (int quarter = 0; quarter < SUB_STEPS; quarter++) {
				// Fraction of the velocity left since the last correction: with vx 400 and no
				// correction the sub-steps land at +100, +200, +300 and +400; after a correction
				// in sub-step 1 (xp1 = 2), sub-step 2 moves 100 from the corrected point.
				head.values[0] = x2
					+ head.values[2] * (quarter + 1 - xp1) / SUB_STEPS;
				head.values[1] = y2
					+ head.values[3] * (quarter + 1 - yp1) / SUB_STEPS;
				int xC = head.values[0];
				int yC = head.values[1];
				// Collision results are cleared for each sub-step; px, py, pvx and pvy default to
				// the unchanged position and velocity.
				hold = false;
				pForceSlip = false;
				impMode = false;
				higherLevel = false;
				velocitySet = false;
				fixy = -1;
				px = head.values[0];
				py = head.values[1];
				pvx = head.values[2];
				pvy = head.values[3];
				// Each probe maps position plus offset to a tile and runs the rules for that
				// tile's collision shape and that probe; probes outside the map find no rules.
				for (int types = 0; types < offCollisions.length; types++) {
					int xA = head.values[0]
						+ offCollisions[types][0];
					int yA = head.values[1]
						+ offCollisions[types][1];
					int x4 = xA / 1024;
					int y4 = yA / 1024;
					int[][] rule = null;
					if (y4 >= 0 && y4 < heightTiles && x4 >= 0
						&& x4 < widthTiles) {
						rule = colTile[tiles[y4 * widthTiles * 3 + x4 * 3 + 0]][types];
					}
					if (rule != null) {
						for (int r = 0; r < rule.length; r++) {
							// slope: keep the highest slope number found
							if (rule[r][0] == -2 && fixy < rule[r][1]) {
								fixy = rule[r][1];
								// y at x = 0 of the slope line through this tile, so the line is y
								// = x * polyShift / 1024 + polys in fixed units.
								polys = (y4 + polyFlip[fixy] << 10)
									- polyX[fixy]
									- ((((x4 << 10) + polyX2[fixy]) * polyShift[fixy]) >> 10)
									- polyEndY[fixy];
								// Tests the player's centre, half a tile from the top-left
								// position.
								int xC2 = xC + 512;
								int yC2 = yC + 512;
								// below the slope line?
								if ((xC2 * polyShift[fixy] >> 10) + polys
									- yC2 < 0) {
									// Moves the centre back to the line; xs4 and ys4 become the
									// corrected top-left position and xs4t, ys4t the slope's tile.
									int xC3 = xC2
										- fixedDiv(yC2 - polys,
											polyShift[fixy]);
									int yC3 = xC3 * polyEndX[fixy] / 512;
									if (polyFlip[fixy] == 1) {
										ys4 = yC2 - yC3 - 512;
									} else {
										ys4 = yC2 + yC3 - 512;
									}
									xs4 = xC2 - xC3
										+ ((yC3 * polyA[fixy]) >> 10)
										- 512;
									ys4t = y4;
									xs4t = x4;
									hold = true;
								} else {
									// Centre above the line: this slope is not touched, so fixy is
									// cleared.
									fixy = -1;
								}
							}
							// Codes -3 and -4 rewrite the probed cell's image id or collision
							// shape, which changes the map for later probes and for drawing.
							if (rule[r][0] == -3) {
								tiles[y4 * widthTiles * 3 + x4 * 3 + 1] = (byte) rule[r][1];
							} else if (rule[r][0] == -4) {
								tiles[y4 * widthTiles * 3 + x4 * 3 + 0] = (byte) rule[r][1];
							} else if (rule[r][0] == -5) {
								// -5 halves both velocities; -6 sets vertical and -7 horizontal
								// velocity.
								head.values[2] /= 2;
								head.values[3] /= 2;
							} else if (rule[r][0] == -6) {
								head.values[3] = rule[r][1];
								velocitySet = true;
								pvy = head.values[3];
							} else if (rule[r][0] == -7) {
								head.values[2] = rule[r][1];
							} else if (rule[r][0] == -8) {
								// -8 is a vertical stop: for value -1, 0 or 1, py becomes the top
								// of the row above, this row or the row below; a fast hit bounces
								// back at half speed unless a -6 rule already set the velocity.
								higherLevel = true;
								if (rule[r][1] == -1) {
									py = y4 * 1024 - 1024;
								} else if (rule[r][1] == 0) {
									py = y4 * 1024;
								} else {
									py = (y4 + 1) * 1024;
								}
								if (Math
									.abs(head.values[3]) > gravity * 2 && rule[r][1] != 0 && !velocitySet) {
									pvy = -head.values[3] / 2;
								} else if (!velocitySet) {
									pvy = 0;
								}
							} else if (rule[r][0] == -9) {
								// -9 is a horizontal stop: px becomes the column to the left, this
								// column or the one to the right; the side values bounce back at
								// half speed and 0 stops dead.
								impMode = true;
								if (rule[r][1] == -1) {
									px = x4 * 1024 - 1024;
									pvx = -head.values[2] / 2;
								} else if (rule[r][1] == 0) {
									px = x4 * 1024;
									pvx = 0;
								} else {
									px = (x4 + 1) * 1024;
									pvx = -head.values[2] / 2;
								}
							} else {
								if (rule[r][0] == -10) {
									// centre player on finish door
									reachedExit = true;
									// Snaps to the door cell, stops and starts the door's one-shot
									// animation (mode 1); the return skips the rest of this tick's
									// physics.
									head.values[0] = x4 << 10;
									head.values[1] = y4 << 10;
									head.values[2] = 0;
									head.values[3] = 0;
									centreCamera(head.values[0] + 512,
											head.values[1] + 512);
									doorNum = tiles[y4 * widthTiles * 3 + x4
											* 3 + 2];
									tileTypes[doorNum][0] = 1;
									playSound(arrSounds[SOUND_LEVEL_COMPLETE]);
									return;
								}
								// Code 7 opens the jump window and code 2 sets horizontal
								// velocity; any other code of 0 or more adds the value to that
								// index of the player values.
								if (rule[r][0] == 7) {
									jumpTimer = JUMP_TIME;
								} else if (rule[r][0] == 2) {
									head.values[2] = rule[r][1];
								} else if (rule[r][0] > -1) {
									head.values[rule[r][0]]
										+= rule[r][1];
									// A push on x or y zeroes that axis' velocity and rebases the
									// sub-step start at the new position.
									if (rule[r][0] == 0) {
										x2 = head.values[0];
										head.values[2] = 0;
										xp1 = quarter + 1;
									}
									if (rule[r][0] == 1) {
										y2 = head.values[1];
										head.values[3] = 0;
										yp1 = quarter + 1;
									}
									if (rule[r][0] == 6) {
										// collected item
										collectedItems.addElement(new byte[] { (byte) x4,
												(byte) y4 });
										collectFlashTimer = 4;
										// Undoes the plain add and applies the difficulty
										// multiplier: value 10 on difficulty 2 scores 140.
										head.values[rule[r][0]]
										                       -= rule[r][1];
										head.values[rule[r][0]]
										                       += rule[r][1] * diffMulti;
										updateScoreDigits();
									}
									// Any negative energy change flashes the hurt frame and
									// vibrates.
									if (rule[r][0] == 4 && rule[r][1] < 0) {
										hurtFlashTimer = 4;
										vibrate(50, 500);
									}
									// Zero energy starts the burst; the timer includes the current
									// cycle position, which the burst frames are computed from.
									if (head.values[4] <= 0) {
										deathTimer = 8 + cycle;
										playSound(arrSounds[SOUND_BURST]);
									}
									if (head.values[4] > maxEnergy[difficulty]) {
										head.values[4] = maxEnergy[difficulty];
									}
								}
							}
						}
					}
				}
				// Slope handling only runs while the player is inside the map vertically.
				if (head.values[1] >= 0 && head.values[1] <= heightPixels) {
					if (hold) {
						// dir is 1 moving right, 0 moving left, -1 standing still.
						int dir = -1;
						if (head.values[2] > 0) {
							dir = 1;
						} else if (head.values[2] < 0) {
							dir = 0;
						}
						// Moving toward the slope's higher end: past polyEdge, the cell beside the
						// slope decides what happens.
						if (dir == 0 && polyShift[fixy] > 0 || dir == 1 && polyShift[fixy] < 0) {
							int slopeX = (xs4t << 10) + polyEdge[0][fixy];
							if (dir == 0 && xs4 + 512 < slopeX || dir == 1 && xs4 + 512 > slopeX) {
								byte bs4 = tiles[(ys4t + slope[dir][fixy][1]) * widthTiles * 3
										+ (xs4t + slope[dir][fixy][0]) * 3 + 0];
								// Shapes 24 to 33 continue the surface, so the player keeps the
								// corrected position.
								if (bs4 > 23 && bs4 < 34) {
									head.values[0] = xs4;
									head.values[1] = ys4;
									head.values[3] = 0;
								} else if (bs4 == 0 || bs4 == 1 || bs4 > 4 && bs4 < 24) {
									// Open or other shapes at the end: while rising the corrected
									// position is kept, fast speed bounces off using polyC and
									// polyD, slow speed rounds the tile corner.
									if (head.values[3] < 0) {
										head.values[0] = xs4;
										head.values[1] = ys4;
									} else if (Math.abs(head.values[2]) > gravity * 2) {
										// bounce
										head.values[0] = xs4;
										head.values[1] = ys4;
										// Bounce example on slope 4 (polyC 512, polyD 512): vx 400
										// becomes vx 200 and vy 200.
										head.values[3] = head.values[2] * polyD[fixy] >> 10;
										head.values[2] = head.values[2] * polyC[fixy] >> 10;
										if (head.values[2] > MAX_SPEED) {
											head.values[2] = MAX_SPEED;
										} else if (head.values[2] < -MAX_SPEED) {
											head.values[2] = -MAX_SPEED;
										}
										if (head.values[3] > MAX_SPEED) {
											head.values[3] = MAX_SPEED;
										} else if (head.values[3] < -MAX_SPEED) {
											head.values[3] = -MAX_SPEED;
										}
									} else if (Math.abs(head.values[2]) <= gravity * 2) {
										// round the tile corner
										xc2 = xs4t + dir << 10;
										yc2 = ys4t << 10;
										// xc2 is (xs4t + dir) << 10, since + binds tighter than
										// <<: the slope tile's left or right edge. 262144 is 512
										// squared, so within half a tile of that corner the player
										// rides a circle of radius 512, as fixedSqrt(256 - d * d /
										// 1024) equals sqrt(262144 - d * d).
										if ((xC + 512 - xc2) * (xC + 512 - xc2)
												+ (yC + 512 - yc2) * (yC + 512 - yc2) < 262144) {
											head.values[1] = yc2
													- Math.abs(fixedSqrt(256 - fixedMul(xC + 512 - xc2, xC + 512 - xc2)))
													- 512;
											head.values[3] = 0;
										}
									}
								}
							} else {
								// Still within the slope: take the corrected position, but a
								// vertical stop above it wins.
								head.values[0] = xs4;
								head.values[1] = ys4;
								head.values[3] = 0;
								if (higherLevel && py < head.values[1]) {
									head.values[1] = py;
									head.values[3] = pvy;
								}
							}
						} else if (dir == 1 && polyShift[fixy] > 0 || dir == 0 && polyShift[fixy] < 0) {
							// Moving toward the lower end. Just arriving on the slope while
							// steering rounds the upper corner first, on the side opposite the
							// motion.
							if (slopeNum == -1 && !noSteering) {
								int corner = 0;
								if (dir == 0) {
									corner = 1;
								}
								xc2 = xs4t + corner << 10;
								yc2 = ys4t << 10;
								if ((xC + 512 - xc2) * (xC + 512 - xc2)
										+ (yC + 512 - yc2) * (yC + 512 - yc2) < 262144) {
									head.values[1] = yc2
											- Math.abs(fixedSqrt(256 - fixedMul(xC + 512 - xc2, xC + 512 - xc2)))
											- 512;
									head.values[3] = 0;
									fixy = -1;
								} else {
									head.values[0] = xs4;
									head.values[1] = ys4;
									head.values[3] = 0;
								}
							} else {
								head.values[0] = xs4;
								head.values[1] = ys4;
								head.values[3] = 0;
								if (higherLevel) {
									head.values[1] = py;
									head.values[3] = 0;
								}
							}
						} else if (head.values[2] == 0) {
							// Standing still snaps to the surface.
							head.values[0] = xs4;
							head.values[1] = ys4;
							head.values[3] = 0;
						}
						// roll down the slope when not steering
						if (noSteering && !higherLevel && !impMode) {
							// Without steering the player accelerates down the slope by polySlide
							// each sub-step, 22 units on slope 4.
							head.values[2] += polySlide[fixy];
							if (head.values[2] > MAX_SPEED) {
								head.values[2] = MAX_SPEED;
							} else if (head.values[2] < -MAX_SPEED) {
								head.values[2] = -MAX_SPEED;
							}
						}
						// The corrected position becomes the sub-step start for both axes.
						x2 = head.values[0];
						y2 = head.values[1];
						xp1 = quarter + 1;
						yp1 = quarter + 1;
					} else if (slopeNum != -1) {
						// no slope hit now, but the player was on one in the previous step
						if (noSteering && !higherLevel && !impMode) {
							head.values[2] += polySlide[slopeNum];
							if (head.values[2] > MAX_SPEED) {
								head.values[2] = MAX_SPEED;
							} else if (head.values[2] < -MAX_SPEED) {
								head.values[2] = -MAX_SPEED;
							}
						}
						// Worked out after the slide acceleration, so the slide can set the
						// direction.
						int dir = -1;
						if (head.values[2] > 0) {
							dir = 1;
						} else if (head.values[2] < 0) {
							dir = 0;
						}
						// Same direction split as above, but using the previous sub-step's slope,
						// so the player is kept on that line when no slope probe fires now.
						if (dir == 0 && polyShift[slopeNum] > 0 || dir == 1 && polyShift[slopeNum] < 0) {
							byte bs4 = tiles[(ys4t2 + slope[dir][slopeNum][1]) * widthTiles * 3
									+ (xs4t2 + slope[dir][slopeNum][0]) * 3 + 0];
							// The cell beside the slope continues it (shapes other than 0, 1 and 5
							// to 23): stay on the line unless a stop from a -8 or -9 rule lies
							// closer.
							if (bs4 != 0 && bs4 != 1 && (bs4 <= 4 || bs4 >= 24)) {
								int xC3 = xC + 512 - fixedDiv(yC + 512 - polys2, polyShift[slopeNum]);
								int yC3 = xC3 * polyEndX[slopeNum] / 512;
								if (polyFlip[slopeNum] == 1) {
									head.values[1] = yC - yC3;
								} else {
									head.values[1] = yC + yC3;
								}
								head.values[0] = xC - xC3 + (yC3 * polyA[slopeNum] >> 10);
								if (impMode && (dir == 0 && px > head.values[0] || dir == 1 && px < head.values[0])
										|| higherLevel && py < head.values[1]) {
									if (impMode) {
										head.values[0] = px;
										head.values[2] = pvx;
									}
									if (higherLevel) {
										head.values[1] = py;
										head.values[3] = pvy;
									}
								} else {
									head.values[3] = 0;
									fixy = slopeNum;
									polys = polys2;
									ys4t = ys4t2;
									xs4t = xs4t2;
								}
							} else if (head.values[3] < 0) {
								// Open end while rising: just follow the line.
								int xC3 = xC + 512 - fixedDiv(yC + 512 - polys2, polyShift[slopeNum]);
								int yC3 = xC3 * polyEndX[slopeNum] / 512;
								if (polyFlip[slopeNum] == 1) {
									head.values[1] = yC - yC3;
								} else {
									head.values[1] = yC + yC3;
								}
								head.values[0] = xC - xC3 + (yC3 * polyA[slopeNum] >> 10);
							} else if (Math.abs(head.values[2]) > gravity * 2) {
								int xC3 = xC + 512 - fixedDiv(yC + 512 - polys2, polyShift[slopeNum]);
								int yC3 = xC3 * polyEndX[slopeNum] / 512;
								if (polyFlip[slopeNum] == 1) {
									head.values[1] = yC - yC3;
								} else {
									head.values[1] = yC + yC3;
								}
								head.values[0] = xC - xC3 + (yC3 * polyA[slopeNum] >> 10);
								head.values[3] = head.values[2] * polyD[slopeNum] >> 10;
								head.values[2] = head.values[2] * polyC[slopeNum] >> 10;
								if (head.values[2] > MAX_SPEED) {
									head.values[2] = MAX_SPEED;
								} else if (head.values[2] < -MAX_SPEED) {
									head.values[2] = -MAX_SPEED;
								}
								if (head.values[3] > MAX_SPEED) {
									head.values[3] = MAX_SPEED;
								} else if (head.values[3] < -MAX_SPEED) {
									head.values[3] = -MAX_SPEED;
								}
							} else if (!impMode && !higherLevel) {
								// Slow and no stop: past the slope's edge the corner is rounded,
								// otherwise the player stays on the line.
								int slopeX = (xs4t2 << 10) + polyEdge[0][slopeNum];
								if (dir == 0 && xC + 512 < slopeX || dir == 1 && xC + 512 > slopeX) {
									xc2 = xs4t2 + dir << 10;
									yc2 = ys4t2 << 10;
									if ((xC + 512 - xc2) * (xC + 512 - xc2)
											+ (yC + 512 - yc2) * (yC + 512 - yc2) < 262144) {
										head.values[1] = yc2
												- Math.abs(fixedSqrt(256 - fixedMul(xC + 512 - xc2, xC + 512 - xc2)))
												- 512;
										head.values[3] = 0;
									}
									fixy = slopeNum;
									polys = polys2;
									ys4t = ys4t2;
									xs4t = xs4t2;
								} else {
									head.values[3] = 0;
									head.values[1] = fixedMul(polyShift[slopeNum], xC + 512) + polys2 - 512;
									fixy = slopeNum;
									polys = polys2;
									ys4t = ys4t2;
									xs4t = xs4t2;
								}
							} else {
								if (impMode) {
									head.values[0] = px;
									head.values[2] = pvx;
								}
								if (higherLevel) {
									head.values[1] = py;
									head.values[3] = pvy;
								}
							}
						} else if (dir == 1 && polyShift[slopeNum] > 0 || dir == 0 && polyShift[slopeNum] < 0) {
							int xC3 = xC + 512 - fixedDiv(yC + 512 - polys2, polyShift[slopeNum]);
							int yC3 = xC3 * polyEndX[slopeNum] / 512;
							if (polyFlip[slopeNum] == 1) {
								head.values[1] = yC - yC3;
							} else {
								head.values[1] = yC + yC3;
							}
							head.values[0] = xC - xC3 + (yC3 * polyA[slopeNum] >> 10);
							if (higherLevel && py < head.values[1]) {
								head.values[1] = py;
							} else {
								fixy = slopeNum;
								polys = polys2;
								ys4t = ys4t2;
								xs4t = xs4t2;
							}
							head.values[3] = 0;
						} else {
							head.values[1] = fixedMul(polyShift[slopeNum], xC + 512) + polys2 - 512;
							head.values[3] = 0;
							fixy = slopeNum;
							polys = polys2;
							ys4t = ys4t2;
							xs4t = xs4t2;
						}
						x2 = head.values[0];
						y2 = head.values[1];
						xp1 = quarter + 1;
						yp1 = quarter + 1;
					} else if (impMode || higherLevel) {
						// No slope involved: apply any horizontal or vertical stop and rebase that
						// axis.
						if (impMode) {
							head.values[0] = px;
							head.values[2] = pvx;
							x2 = head.values[0];
							xp1 = quarter + 1;
						}
						if (higherLevel) {
							head.values[1] = py;
							head.values[3] = pvy;
							y2 = head.values[1];
							yp1 = quarter + 1;
						}
					}
				}
				// remember the slope for the next step
				slopeNum = fixy;
				polys2 = polys;
				ys4t2 = ys4t;
				xs4t2 = xs4t;
			}
		} else if (deathTimer > 0) {
			// deathTimer - cycle is 7 on the first burst tick, giving frames 6, 6, 5, 5, 4, 4, 3,
			// 3 and then 3 until the timer ends; cycle does not advance during the burst.
			deathTimer--;
			head.values[8] = 3 + (deathTimer - cycle) / 2;
			if (head.values[8] < 3) {
				head.values[8] = 3;
			}
			if (deathTimer == 0) {
				// respawn at the level start
				head.values[0] = startX;
				head.values[1] = startY;
				head.values[2] = 0;
				head.values[3] = 0;
				head.values[4] = maxEnergy[difficulty];
			}
		} else if (reachedExit) {
			// The door's one-shot animation has finished (mode 2): add the time bonus and start
			// the 42-tick level-end sequence.
			if (tileTypes[doorNum][0] == 2) {
				head.values[6] += timeLeft * diffMulti / 14;
				updateScoreDigits();
				levelEndTimer = 42;
				levelComplete = true;
				visible = false;
				return;
			}
			// The player is hidden once the door passes frame 4.
			if (tileTypes[doorNum][1] > 4) {
				visible = false;
			}
		}
		// The camera follows the player on every tick that gets this far, including the death and
		// exit sequences.
		centreCamera(head.values[0] + 1024, head.values[1] + 1024);

		// advance tile animations
		if (animate[cycle] || reachedExit) {
			// Advances animations on ten of every 14 ticks, and on every tick while the exit door
			// plays. Mode 0 loops back to frame 0; mode 1 wraps to frame 0 once and switches to
			// mode 2, which stops.
			for (int i = 0; i < tileTypes.length; i++) {
				byte anim = tileTypes[i][0];
				byte max = tileTypes[i][2];
				if (anim == 0) {
					tileTypes[i][1]++;
					if (tileTypes[i][1] > max) {
						tileTypes[i][1] = 0;
					}
				} else if (anim == 1) {
					tileTypes[i][1]++;
					if (tileTypes[i][1] > max) {
						tileTypes[i][1] = 0;
						tileTypes[i][0] = 2;
					}
				}
			}
			return;
		}
	}

	public void showNotify() {
		// Whenever the canvas is shown, play starts with no held keys and no cheat notice.
		resetInput();
		cheatNotice = 0;
		startGameThread();
	}

	private synchronized void startGameThread() {
		// Does nothing while paused or already running. A thread that is still alive has not yet
		// cleared gameThread in keepRunning, so setting running keeps its loop going; otherwise a
		// new thread is started.
		if (!paused && !running) {
			if (gameThread == null) {
				running = true;
				gameThread = new Thread(this);
				gameThread.start();
			} else if (gameThread.isAlive()) {
				running = true;
			} else {
				running = true;
				gameThread = new Thread(this);
				gameThread.start();
			}
		}
	}

	/**
	 * The loop's test, under the same lock as startGameThread: a thread that leaves the loop clears
	 * gameThread first, so a restart starts a new thread instead of reusing one that is ending.
	 */
	private synchronized boolean keepRunning() {
		if (!running) {
			gameThread = null;
		}
		return running;
	}

	protected void hideNotify() {
		// The loop stops at its next keepRunning check, after the current tick and sleep finish.
		running = false;
	}

	private void resetInput() {
		userActed = false;
		for (int i = 0; i < keys.length; i++) {
			keys[i] = false;
		}
	}

	public void paint(Graphics g) {
		paintOrTick(g);
	}

	/**
	 * Handles both the paint() calls and the calls to updateGame(), so they
	 * don't run at the same time. If g is null, updateGame() is run;
	 * otherwise the frame is drawn.
	 * 
	 * @param g
	 *            graphics context for drawing, or null to update the game.
	 */
	private synchronized void paintOrTick(Graphics g) {
		if (g == null) {
			updateGame();
		} else {
			drawFrame(g);
		}
	}

	public void run() {
		// With startPhase 0 or 1, every new thread waits again, so resuming after hideNotify also
		// waits for a key or START_DELAY.
		if (startPhase == PHASE_WAIT_KEY) {
			while (true) {
				if (userActed) {
					break;
				} else {
					try {
						Thread.sleep(100);
					} catch (Exception e) {
					}
				}
			}
		} else if (startPhase == 1) {
			try {
				Thread.sleep(START_DELAY);
			} catch (Exception e) {
			}
		}
		// main game loop starts here
		while (keepRunning()) {
			// One tick, then a repaint request, then FRAME_DELAY; the paint runs later on the UI
			// thread and waits on the same lock.
			paintOrTick(null);
			repaint();
			try {
				Thread.sleep(FRAME_DELAY);
			} catch (Exception e) {
			}
		}
	}

	private void updateScoreDigits() {
		// split the score into digits
		totalScore = head.values[6];
		// totalScore is shared with the framework; 1234 gives digits 0, 1, 2, 3, 4, and scores
		// above 99999 keep only their last five digits.
		int diff = 10;
		scoreNumbers[4] = (totalScore % 10);
		for (int j = 3; j > -1; j--) {
			scoreNumbers[j] = (totalScore / diff) % 10;
			diff *= 10;
		}
	}

	private int selectFrame(int player, int tile, int callMode) {
		switch (player) {
		default:
			return 0;
		}
	}

	public static int toFixed(int n) {
		// toFixed(3) is 3072.
		return n << FIXED_UNIT;
	}

	public static int fromFixed(int xx) {
		// The arithmetic shift rounds toward negative infinity: fromFixed(1536) is 1 and
		// fromFixed(-1) is -1.
		return xx >> FIXED_UNIT;
	}

	public static int fixedMul(int xx, int yy) {
		// Multiplies the magnitudes in 64 bits so large fixed values don't overflow before the
		// shift, then restores the sign: fixedMul(1536, -2048) is -3072 (1.5 times -2).
		int sign = 0;
		if ((xx < 0 && yy > 0) || (xx > 0 && yy < 0)) {
			sign = 1;
		}
		if (xx < 0) {
			xx = -xx;
		}
		if (yy < 0) {
			yy = -yy;
		}
		return sign != 0 ? (int) -(((long) xx * (long) yy) >> FIXED_UNIT)
				: (int) (((long) xx * (long) yy) >> FIXED_UNIT);
	}

	public static int fixedDiv(int x, int y) {
		// Shifts the dividend up 10 bits in 64-bit arithmetic before dividing: fixedDiv(3072,
		// 2048) is 1536. A zero divisor throws ArithmeticException.
		int sign = 0;
		if ((x < 0 && y > 0) || (x > 0 && y < 0)) {
			sign = 1;
		}
		if (x < 0) {
			x = -x;
		}
		if (y < 0) {
			y = -y;
		}
		return sign != 0 ? (int) -(((long) x << FIXED_UNIT) / (long) y)
				: (int) (((long) x << FIXED_UNIT) / (long) y);
	}

	public static int fixedSqrt(int xx) {
		if (xx == 0)
			return 0;

		// Newton's method starting from (x + 1.0) / 2, stopping when a step changes nothing or
		// after 10 steps: fixedSqrt(4096) goes 2560, 2099, 2048 and stops at 2048, the square root
		// of 4.0 being 2.0.
		int n = (xx + 1024) >> 1, n1 = 0;
		int i = 0;
		while (i < 10 && n1 != n) {
			n1 = n;
			n = (n + fixedDiv(xx, n)) >> 1;
			i++;
		}
		return n;
	}

	public static int fixedSin(int x) {
		// Angles are fixed-point radians; 184320 is 180 * 1024 and 3217 is about pi * 1024, so x
		// becomes degrees * 1024, taken modulo 360 degrees (368640).
		x = fixedMul(x, fixedDiv(184320, 3217)) % 368640;
		if (x < 0) {
			x = 368640 + x;
		}
		// Folds the angle into -90 to 90 degrees, where the sine value is the same.
		if (x >= 92160 && x < 276480) {
			x = 184320 - x;
		} else if (x >= 276480 && x < 368640) {
			x = -(368640 - x);
		}
		// x90 is the angle as a fixed-point fraction of 90 degrees, fed to an odd polynomial;
		// fixedSin(1608), about pi/2, gives 1023.
		int x90 = x / 90;
		int xx = fixedMul(x90, x90);
		return fixedMul(fixedMul(fixedMul(fixedMul(-5, xx) + 81, xx) - 661, xx) + 1608, x90);
	}

	// polynomial approximation of the arcsine
	public static int fixedArcSin(int xx) {
		// Result in the same fixed-point radians: fixedArcSin(0) is 0 and fixedArcSin(1024) is
		// 1608; negative input mirrors the positive result.
		int sign = xx < 0 ? 1 : 0;
		if (xx < 0) {
			xx = -xx;
		}
		return sign != 0
				? -(1608 - fixedMul(fixedSqrt(1024 - xx),
						fixedMul(fixedMul(fixedMul(fixedMul(8, xx) - 36, xx) + 86, xx) - 219, xx) + 1608))
				: 1608 - fixedMul(fixedSqrt(1024 - xx),
						fixedMul(fixedMul(fixedMul(fixedMul(8, xx) - 36, xx) + 86, xx) - 219, xx) + 1608);
	}

	public static int fixedCos(int xx) {
		// Uses cos x = sin(pi/2 - x), with 1608 as pi/2 in fixed point.
		return fixedSin(1608 - xx);
	}

	public static int fixedArcCos(int xx) {
		// Uses arccos x = pi/2 - arcsin x.
		return 1608 - fixedArcSin(xx);
	}

	public static int fixedTan(int x) {
		// Throws ArithmeticException wherever fixedCos returns 0.
		return fixedDiv(fixedSin(x), fixedCos(x));
	}

	public static int fixedArcTan(int x) {
		// Uses atan x = asin(x / sqrt(1 + x * x)), with 1 << 10 as 1.0.
		return fixedArcSin(fixedDiv(x, fixedSqrt((1 << 10)
				+ fixedMul(x, x))));
	}

	/**
	 * Holds one actor's state as ten ints that collision rules address by index; as used here, 0
	 * and 1 are position, 2 and 3 velocity (both in 1024-per-tile fixed units), 4 energy, 6 score,
	 * 7 sprite row and 8 sprite frame.
	 */
	private class PlayerState {

		public int[] values;

		public PlayerState parent;

		public PlayerState child;

		public PlayerState(int[] values) {
			this.values = values;
		}
	}
}
