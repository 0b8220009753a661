/*
 * Runs a menu and screen system driven by data files. loadStage reads a stage's menu binary, text
 * tables and images in four steps. loadLevel then picks one screen record from that binary,
 * handleInput runs the key bindings stored with the selected screen item, and draw walks the
 * screen's node tree to render boxes, images, sprite frames and text. All state is static and
 * shared: state[] holds cursors and list variables, counters[] holds the values that text escapes
 * and record patches read, and outputBlocks hold text built at run time, which the text decoders
 * read as tables 255 and 254. Nested screens run through beginSession and endSession, which trade
 * the live screen with a saved one in snapshots, while handlers for single screens and events read
 * and write GameCanvas game data and the record store. The constructor must run before loadStage,
 * and loadStage steps 0 to 3 must run in that order before handleInput or draw.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Every member except the constructor is static, so there is one set of menu state per process;
 * creating a second instance replaces random, both text buffers and the offscreen image.
 */
final class GameEngine {

    /**
     * Indices up to 40 are used. state[8] holds the selected list entry and state[9] the first one
     * shown, state[15]/[16] the two positions picked for a swap, state[34] the selected item and
     * state[39] the loaded level.
     */
    public static int[] state = new int[41];
    /**
     * Element 7 holds a picked position, with -1 meaning none; element 20 is set after a stat swap
     * and element 19 after a substitution.
     */
    private static byte[] flags = new byte[21];
	/**
	 * Created in the constructor; handleInput steps it once per call.
	 */
	private static Random random;
	/**
	 * Scratch for resource paths: loadStage builds the "/menuNN" file names in it and reads each
	 * image path and metadata path from the menu binary into it.
	 */
	private static StringBuffer textBuffer;
	/**
	 * Holds the frame-chunk path read for each image set in loadStage step 2; an empty path makes
	 * the set a single plain image instead of sliced frames.
	 */
	private static StringBuffer nameBuffer;
	/**
	 * loadSettings takes it from byte 0 of the stored settings record, and loadLevel copies
	 * state[34] into it when stage 2 leaves screen 0.
	 */
	private static int selectedIndex = -1;
	/**
	 * Stage-2 run action 0 sets it to 1 when sound is turned on and to 0 otherwise; group-2
	 * command 1 turns it into the starting selection state[34].
	 */
	private static int selectedCount = 0;
	/**
	 * Working copy of the element table, the bytes of data from state[22] up to state[23].
	 * copyData refills it and readRecords patches single elements, so each patch lasts only until
	 * the next copyData.
	 */
	private static byte[] buffer;
	/**
	 * Text table ids of the left and right soft-key captions. drawSoftKeys masks them to 0..255,
	 * setPair loads them from bytes 2 and 3 of the screen record, and swapSnapshot saves them
	 * together with the rest of a screen.
	 */
	private static byte[] softKeyLabels = new byte[2];
	/**
	 * The menu binary of the current stage. Its header holds 16-bit little-endian offsets: word 2
	 * the screen table, word 4 the sub-tree table (state[21]), word 6 the element table
	 * (state[22]), word 8 the font table (state[23]) and word 12 the image list; byte 16 names the
	 * default screen.
	 */
	private static byte[] data;
	/**
	 * The stage's text file. Byte 2 plus 2 is where the table of 16-bit table offsets begins
	 * (state[25]), and bytes 6 and 7 give the size of charBuffer.
	 */
	private static byte[] textData;
	/**
	 * True while drawNode draws a selected instance node: containers inside it swap in their
	 * alternate element and the sub-tree's own patch list is applied. swapSnapshot saves it with
	 * the screen.
	 */
	private static boolean instanceSelected;
	/**
	 * Decode target for text entries, shared by drawing and by writeCharBuffer; its length comes
	 * from the text file header, so it must hold the longest expanded entry plus one terminator.
	 */
	private static char[] charBuffer;
	/**
	 * The Graphics all drawing helpers write to; draw replaces it on each call and releaseAll
	 * points it at the offscreen image for stage 2.
	 */
	public static Graphics graphics;
	/**
	 * One array of frames per image set: a single image, or the frames cut by
	 * GameCanvas.loadSpriteImage. Frame 0 of each set gives the sizes that getImageWidth and
	 * getImageHeight report.
	 */
	private static Image[][] images;
	/**
	 * Per image set, either frame records of metaStrides[set] bytes (width, height, x and y in the
	 * sheet, and two slot offsets in 6-byte records) or, for font sets, a 256-byte character map
	 * followed by 6-byte glyph records.
	 */
	private static byte[][] imageMeta;
	/**
	 * Record length of each imageMeta entry, 4 or 6, decided in loadStage step 2 from the file
	 * length and a fit test.
	 */
	private static byte[] metaStrides;
	/**
	 * 128-character scratch: formatInt leaves its digits here for number escapes and number
	 * elements, and line wrapping copies the current line here to measure it.
	 */
	private static char[] chars;
	/**
	 * Text tables built at run time. Byte 0 counts the entries and each entry is a 16-bit
	 * little-endian length followed by its bytes, the layout the decoders read from offset 0.
	 * Table id 255 reads block 0 (1000 bytes, written by composeText) and 254 reads block 1 (640
	 * bytes, written by writeSquadNames).
	 */
	private static byte[][] outputBlocks;
	/**
	 * Character count of each line from the last wrap, with bit 16 set when the line ended at a
	 * backslash; room for 150 lines.
	 */
	private static int[] lineLengths;
	/**
	 * Twenty bytes kept in the settings record. Store actions 7 to 9 and bound counters in
	 * transferRecords write here, the leave hooks in loadLevel keep list positions here, and bytes
	 * 8 to 10 hold the three parts of the MIDlet-Version property.
	 */
	public static byte[] menuBytes;
	/**
	 * counters must hold at least 249 entries, because counters[248] is written on every
	 * composeText call.
	 */
	public static int[] counters;
	/**
	 * Per counter: the low 6 bits are the cycle length for actions 4 and 5, bit 7 selects
	 * wrap-around instead of clamping, and bit 6 binds the counter to a menuBytes slot.
	 * transferRecords fills it from the screen record.
	 */
	private static byte[] limits;
	/**
	 * Two save slots of 25 ints each for swapSnapshot: fifteen screen variables followed by the
	 * ten scanner values.
	 */
	private static int[][] snapshots;
	/**
	 * True while a nested screen opened by beginSession is live over outerLevel; draw then renders
	 * the outer screen first and input goes only to the nested one.
	 */
	private static boolean inSession;
	/**
	 * Screen that was live when the session began; composeText writes its texts before those of
	 * the nested screen, so both sets of counters are filled.
	 */
	private static int outerLevel;
	/**
	 * Two scanners of five values each, filled by loadLevel and stepped by updateCounter. The
	 * second scanner's values 5 to 9 also act as the line table that scrolling lists use for their
	 * top line and visible height.
	 */
	private static int[] values = new int[10];
	/**
	 * Rectangle of the node being drawn: slots 0 to 3 the placed x, y, width and height, slots 4
	 * to 7 the copy a container takes before role codes move anything. Every drawNode call reuses
	 * it.
	 */
	private static int[] nodeRect = new int[8];
	/**
	 * Graphics of a 128 by 20 image, cleared by releaseAll for stage 2.
	 */
	private static Graphics offscreen;
	/**
	 * Set outside this class; when it is 1, event 111 also requires the second URI of the chosen
	 * row.
	 */
	public static byte moreGamesMode = 0;
	/**
	 * Set outside this class; command 0 moves on to screen 2 only when it is above 0, and commands
	 * 57 to 60 report in counters[243] whether it is above 1.
	 */
	public static byte moreGamesCount = 0;
	/**
	 * URI picked by control codes 63 and 64; stage-1 run action 2 hands it to platformRequest
	 * before the MIDlet ends.
	 */
	private static String chosenUri;
	public static String[] productNames = {"f08", "pro", "tet"};
	/**
	 * One value per product slot, a negative value marking an empty slot. The value of the chosen
	 * slot is copied to counters[241] and indexes productUris.
	 */
	public static byte[] productChoices;
	/**
	 * Rows indexed by a productChoices value, each with two URIs, either of which may be null.
	 */
	public static String[][] productUris;
	/**
	 * Chosen product slot, 0 to 2, stepped by the product cycle in handleInput.
	 */
	private static byte productSlot;
	/**
	 * Pairs indexed by (code - 192) * 2 for character codes 192 to 252: the first byte is the base
	 * character drawn, the second how many bytes before the end of the glyph metadata the accent
	 * record starts, with 0 meaning no accent.
	 */
	private static byte[] accentTable = {65, 24, 65, 30, 65, 18, 65, 12, 65, 6, 0, 0, -58, 0, -57, 0, 69, 24, 69, 30, 69, 18, 69,
			6, 73, 24, 73, 30, 73, 18, 73, 6, 0, 0, -47, 0, 79, 24, 79, 30, 79, 18, 79, 12, 79, 6, 0, 0, 0, 0, 85, 24,
			85, 30, 85, 18, 85, 6, 0, 0, 0, 0, -33, 0, 97, 24, 97, 30, 97, 18, 97, 12, 97, 6, 0, 0, -26, 0, -25, 0, 101,
			24, 101, 30, 101, 18, 101, 6, -84, 24, -84, 30, -84, 18, -84, 6, 0, 0, -15, 0, 111, 24, 111, 30, 111, 18,
			111, 12, 111, 6, 0, 0, 0, 0, 117, 24, 117, 30, 117, 18, 117, 6, 0, 0, 0, 0};
	/**
	 * handleScroll sets it for list screens so that handleInput skips its own line-table follow-up
	 * for the same key press.
	 */
	private static boolean pagedList;
    /**
     * Rows of the calendar list built by command 20: three friendlies first, then league and cup
     * fixtures; each row is a GameCanvas fixture array and unused rows are null.
     */
    private static short[][] calendarFixtures = new short[60][];
	/**
	 * Start of the 10-second window in which counters[239] blinks; set outside this class.
	 */
	public static long messageTime = 0L;
	/**
	 * Time counters[239] last toggled, so it changes at most once a second.
	 */
	public static long messageBlinkTime = 0L;
	/**
	 * Editable first name, zero terminated within 8 bytes; composeText writes it as block-0 entry
	 * 0 and uses its first byte as an initial.
	 */
	public static byte[] firstName;
	/**
	 * Editable surname, read up to 8 bytes; composeText also scans it without a bound, so it must
	 * hold a zero byte.
	 */
	public static byte[] surname;
	/**
	 * Copy shown on screen 52 while the first-name field is selected; event 109 fills it and role
	 * 27 hands it to ByteCodec.
	 */
	private static byte[] altFirstName;
	/**
	 * Copy shown on screen 52 while the surname field is selected, filled the same way from entry
	 * 1 of table 187.
	 */
	private static byte[] altSurname;
	/**
	 * Nickname, edited up to 11 characters; screen 17 writes all 11 bytes of it as one entry.
	 */
	public static byte[] nickname;
	/**
	 * Copy shown on screen 52 while the nickname field is selected, filled from entry 2 of table
	 * 187.
	 */
	private static byte[] altNickname;
	/**
	 * Toggled every 750 ms on the match screens; the text in box 0 shows only while it is 1.
	 */
	private static byte blinkPhase;
	/**
	 * Toggled once a second on screen 5 so the hint text blinks.
	 */
	private static byte menuHintBlink;
	private static long blinkTime;
	private static long menuHintTime;
	/**
	 * First calendar row to show, kept between visits; event 48 stores the chosen row here and
	 * command 20 clamps it.
	 */
	private static byte calendarRow;
	/**
	 * Id of the person last decoded into GameCanvas.entryBuffer; many later events and screens act
	 * on it, so every assignment changes what they see.
	 */
	private static short playerId;
	/**
	 * Rectangles recorded by role-6 and role-7 nodes; drawScene draws a 3-pixel kit-colour stripe
	 * under each on the match screens.
	 */
	private static short[] rectA;
	private static short[] rectB;
	/**
	 * One-character separator for formatWithGrouping, taken in loadStage step 3 from the first
	 * character of text table 126, entry 0.
	 */
	private static char[] groupSeparator;
	/**
	 * Centre x and y of up to 20 menu items, two ints each, recorded by role-19 nodes during
	 * drawing and read by screen 5's cursor.
	 */
	private static int[] itemCentres;
	/**
	 * Five saved node rectangles of 8 ints: slot 0 from role 22, slot 1 from role 23 and slot 3
	 * from role 12.
	 */
	private static int[][] coordBank;
	/**
	 * Message rows newest first, built by composeText for screen 6 and read by command 7 and
	 * screen 7.
	 */
	private static short[][] inboxRows;
	/**
	 * Message row opened by command 7; event 46 and screen 7 read it afterwards.
	 */
	private static short[] shownMessage;
	/**
	 * Saved first row of the team list: events 68 and 96 set it and command 23 clamps it so a full
	 * page fits.
	 */
	private static int scroll;
	/**
	 * Cup round shown on screen 18, from 0 up to GameCanvas.cupRound; command 18 halves the row
	 * count for each step.
	 */
	public static byte viewedCupRound;
	/**
	 * Season index into GameCanvas.seasonRecords shown on screen 17, kept in range by control code
	 * 39.
	 */
	private static byte historySeason;

	/**
	 * Pairs of (text table, entry) for the message shown in box 3. Only index 1 is changed, by
	 * composeText.
	 */
    private static int[] infoLineTexts = {101, 0, 116, 0, 144, 0, 139, 0, 145, 0, 23, 0, 123, 0};
	/**
	 * Index of the (table, entry) pair in infoLineTexts that box 3 shows.
	 */
	private static int infoLine = 0;
	private static int nextInfoLine;
	/**
	 * Time infoLine last advanced; command 5 resets it.
	 */
	private static long infoLineTime;
	/**
	 * Time the screen-5 cursor last changed frame.
	 */
	private static long cursorFrameTime;
	/**
	 * Cursor animation frame, 0 to 2.
	 */
	private static int cursorFrame = 0;

	/**
	 * Sets up the shared buffers, reads the stored menu bytes and marks that no screen is loaded
	 * yet.
	 */
	public GameEngine() {
		random = new Random();
		textBuffer = new StringBuffer(32);
		nameBuffer = new StringBuffer(32);
		// The image is 128 pixels wide, the width every clip in this class uses.
		offscreen = Image.createImage(128, 20).getGraphics();
		menuBytes = new byte[20];
		// A missing store leaves menuBytes as zeros; the returned code is not checked here.
		loadSettings(1);
		// -1 stands for no screen until loadLevel picks one.
		state[39] = -1;
	}

	/**
	 * Loads one stage in four steps chosen by step; callers run 0, 1, 2 and 3 in order because
	 * each step uses what earlier ones loaded. Any exception or error ends the step early and sets
	 * GameCanvas.busy to 1. startLevel is used only by step 3.
	 */
	public static void loadStage(int stage, int step, int startLevel) {
		try {
			switch (step) {
				case 0:
					// build data structure for specified game
					state[18] = stage;
					// load menu script
					snapshots = new int[2][25];
					chars = new char[128];
					lineLengths = new int[150];
					// counters and limits have 256 slots because counter indexes come from single
					// script bytes.
					counters = new int[256];
					limits = new byte[256];
					// Block 0 takes composeText's shared header and screen texts, block 1 the
					// forty squad names from writeSquadNames.
					outputBlocks = new byte[2][];
					outputBlocks[0] = new byte[1000];
					outputBlocks[1] = new byte[640];
					textBuffer.setLength(0);
					textBuffer.insert(0, "/menu00.bin");
					// Characters 5 and 6 are the two zeros of the pattern, so stage 7 gives
					// "/menu07.bin"; only stages 0 to 99 fit the two digits.
					textBuffer.setCharAt(5, (char) ('0' + state[18] / 10));
					textBuffer.setCharAt(6, (char) ('0' + state[18] % 10));
					data = ResourceLoader.readResource(
								textBuffer.toString());
					return;
				case 1:
					// The previous text is released and collected before the new file is read, so
					// the two are not held at the same time.
					textData = null;
					System.gc();
					// load text file
					textBuffer.setLength(0);
					textBuffer.insert(0, "/menu00.txb");
					textBuffer.setCharAt(5, (char) ('0' + state[18] / 10));
					textBuffer.setCharAt(6, (char) ('0' + state[18] % 10));
					textData = ResourceLoader.readResource(
								   textBuffer.toString());
					// init text decoder
					state[25] = (textData[2] & 0xff) + 2;
					// The 16-bit little-endian size at bytes 6 and 7 bounds every expanded text
					// entry, escapes included.
					charBuffer = new char[(textData[6] & 0xff) | ((textData[7] & 0xff) << 8)];
					// load external binary resources
					GameCanvas.commentaryData = null;
					System.gc();
					// The commentary file is released and collected before reloading for the same
					// memory reason.
					GameCanvas.commentaryData = ResourceLoader.readResource("/export.fmx");
					GameCanvas.loadDictionary("/country.bin");
					return;
				case 2:
					// load images
					state[19] = (data[12] & 0xff) | ((data[13] & 0xff) << 8);
					// One byte gives the number of image sets; each set then has an image path, a
					// frame-chunk path and a metadata path, each zero terminated.
					images = new Image[GameEngine.readByte()][];
					imageMeta = new byte[images.length][];
					metaStrides = new byte[images.length];
					for (int index = 0; index < images.length; ++index) {
						int imageW = -1, imageH = -1;
						GameEngine.readString(textBuffer);
						GameEngine.readString(nameBuffer);
						// An empty image path leaves the set null and its sizes at -1.
						if (textBuffer.length() > 0) {
							if (nameBuffer.length() > 0) {
								int numFrames;
								byte[] imageBytes = ResourceLoader.readResource(
													textBuffer.toString());
								byte[] frameChunks = ResourceLoader.readResource(
													nameBuffer.toString());
								// Frames are fixed-size blocks after an 8-byte header, with bytes
								// 4 and 5 giving the block size; for example 308 bytes with block
								// size 100 hold 3 frames.
								int blockSize = (frameChunks[4] & 0xff) | ((frameChunks[5] & 0xff) << 8);
								numFrames = (frameChunks.length - 8) / blockSize;
								images[index] = new Image[numFrames];
								for (int subIndex = 0; subIndex < numFrames; ++subIndex) {
									images[index][subIndex] = GameCanvas.loadSpriteImage(
																  imageBytes, frameChunks, imageBytes.length, subIndex);
								}
								System.gc();
							} else {
								images[index] = new Image[1];
								images[index][0] = ResourceLoader.loadImage(
															textBuffer.toString());
							}
							// The first frame's size is what the metadata rectangles are checked
							// against below.
							imageW = images[index][0].getWidth();
							imageH = images[index][0].getHeight();
						}
						GameEngine.readString(textBuffer);
						if (textBuffer.length() > 0) {
							imageMeta[index] = ResourceLoader.readResource(
														textBuffer.toString());
							// decide whether the meta entries are 4 or 6 bytes long
							int length;
							int frameHeight = imageH;
							int frameWidth = imageW;
							byte[] metaBytes = imageMeta[index];
							int quarter;
							int stride;
							// A length divisible by both 4 and 6, a multiple of 12, is ambiguous,
							// so each 4-byte reading is tested: if every rectangle is non-empty
							// and lies inside the frame the stride is 4, otherwise 6. For example
							// 24 bytes could be six 4-byte or four 6-byte records.
							if ((quarter = (length = metaBytes.length) / 4)
									* 4 == length && (length / 6) * 6 == length) {
								int valid = 1;
								for (int rect = 0; rect < length
										/ 4; ++rect) {
									final int rectW = metaBytes[rect * 4] & 255;
									final int rectH = metaBytes[rect * 4 + 1] & 255;
									final int rectX = metaBytes[rect * 4 + 2] & 255;
									final int rectY = metaBytes[rect * 4 + 3] & 255;
									if (rectW <= 0 || rectH <= 0 || rectX
											+ rectW > frameWidth || rectY + rectH > frameHeight) {
										valid = 0;
										break;
									}
								}
								if (valid != 0) {
									stride = 4;
								} else {
									stride = 6;
								}
							} else if (quarter * 4 != length && (length / 6) * 6 == length) {
								stride = 6;
							} else {
								stride = 4;
							}

							metaStrides[index] = (byte) stride;
						}
					}
					System.gc();
					return;
				case 3:
					// buffer spans exactly from the element table (header word 6) to the font
					// table (header word 8), the range copyData copies.
					GameEngine.buffer = new byte[((data[8] & 0xff) | (data[9] & 0xff) << 8) - ((data[6] & 0xff) | (data[7] & 0xff) << 8)];
					switch (state[18]) {
						case 1:
							String text; // generate version number for save data
							// A version such as "1.4.2" stores 1, 4 and 2 in menuBytes[8] to [10];
							// one without two dots makes indexOf return -1, substring throws, and
							// the step ends in the catch with busy set.
							if ((text = GameCanvas.manager.getAppProperty("MIDlet-Version")) != null) {
								int separator, startIndex = 0;
								menuBytes[8] = (byte) Integer.parseInt(text.substring(startIndex, separator = text.indexOf('.',
												   startIndex)));
								startIndex = separator + 1;
								menuBytes[9] = (byte) Integer.parseInt(text.substring(startIndex, separator = text.indexOf('.',
												   startIndex)));
								startIndex = separator + 1;
								menuBytes[10] = (byte) Integer.parseInt(text.substring(startIndex, text.length()));
							}
							// Stage-1 state starts here: screen helpers index these arrays without
							// null checks, so step 3 must run before any stage-1 screen is shown.
							viewedCupRound = 0;
							itemCentres = new int[40];
							coordBank = new int[5][8];
							rectA = new short[8];
							rectB = new short[8];
							GameCanvas.searchFilter = new byte[11];
							// Default return screens for events 44, 45 and 49 (flags[2], [3] and
							// [4]) and the saved search filter that command 14 restores (flags[11]
							// to [14]).
							flags[2] = 5;
							flags[3] = 24;
							flags[4] = 23;
							flags[11] = GameCanvas.byteState[16];
							flags[12] = 0;
							state[13] = 0;
							state[14] = 0;
							flags[14] = 9;
							scroll = 0;
							// -1 means no squad position is picked; events 23 and 60 test this
							// value.
							flags[7] = -1;
							firstName = new byte[18];
							altFirstName = new byte[18];
							surname = new byte[18];
							altSurname = new byte[18];
							nickname = new byte[24];
							altNickname = new byte[24];
							char[] charSeq;
							// The target holds one character and its terminator, so entry 0 of
							// table 126 must be one character long.
							decodeTextChars(charSeq = new char[2], 0, '~', 0);
							groupSeparator = new char[1];
							groupSeparator[0] = charSeq[0];
							break;
					}
					// A non-positive startLevel selects the default level stored in data[16].
					startLevel = (startLevel > 0 ? startLevel : (data[16] & 0xff));
					loadLevel(startLevel, false);
					// Asks draw for five passes after the first screen loads.
					state[17] = 5;
					System.gc();
					break;
			}
			return;
		} catch (Exception e) {
			GameCanvas.busy = 1;
		} catch (OutOfMemoryError e) {
			GameCanvas.busy = 1;
		} catch (Error e) {
			GameCanvas.busy = 1;
		}
	}

	/**
	 * Frees everything the stage loaded so another stage can load; afterwards every stage field is
	 * null and loadStage must run again from step 0 before drawing.
	 */
	public static void releaseAll() {
		if (data != null) {
			switch (state[18]) {
				case 2:
					// Only while state[40] is 0: clears the offscreen image and stores in
					// state[40] the height of font 2, its byte 1 plus signed byte 4, before data
					// is dropped.
					if (state[40] == 0) {
						GameEngine.graphics = GameEngine.offscreen;
						graphics.setClip(0, 0, 128, 20);
						graphics.setColor(0);
						graphics.fillRect(0, 0, 128, 20);
						decodeTextChars(charBuffer, 0, 0, 0);
						state[40] = (data[(state[23] + 12) + 1] & 0xff)
									+ data[(state[23] + 12) + 4];
					}
					break;
			}
		}
		if (images != null) {
			for (int imageIndex = 0; imageIndex < images.length; ++imageIndex) {
				if (images[imageIndex] != null) {
					for (int subIndex = 0; subIndex < images[imageIndex].length; ++subIndex) {
						images[imageIndex][subIndex] = null; // cleanup sprite buffers
					}
				}
				images[imageIndex] = null; // cleanup sprite buffers
				imageMeta[imageIndex] = null;
			}
		}
		images = null;
		imageMeta = null;
		metaStrides = null;
		// Setting data to null also makes a repeated call skip the stage-2 block above.
		data = null;
		textData = null;
		charBuffer = null;
		buffer = null;
		chars = null;
		lineLengths = null;
		counters = null;
		limits = null;
		outputBlocks = null;
		snapshots = null;
		System.gc();
	}


    /**
     * Handles one frame of input and time. input is a key bit mask: bits 1, 2, 4 and 8 move
     * selections, and every bit can fire script entries bound to it. Bound entries run first, then
     * queued events, control codes, the screen change and run actions, and finally selection
     * movement, after which timers, blinking counters and redraw requests update regardless of
     * what the script did.
     */
    public static void handleInput(int input) {
        random.nextInt();

        // key 0x10 also sets 0x40
        if ((input & 0x10) != 0) {
            input |= 0x40;
        }

        int keys = input;
        // Up to nine events queued by action 10, run after every entry has been read.
        int[] targets = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
        int targetCount = 0;

        process: {
            // While a session is live, the script runs only when the live screen matches slot 0,
            // which each draw fills with the nested screen; until the first draw after
            // beginSession they can differ and the script is skipped.
            if (!inSession || state[39] == snapshots[0][5]) {
                // state[36] is the data offset of the selected item's binding block, recorded
                // during the last draw; -1 means the screen has no bound item.
                if (state[36] > 0) {
                    state[20] = state[36];
                    int runFlag = 0;
                    int runArg = 0;
                    int nextScreen = -1;
                    int usedKeys = 0;
                    // The binding block starts with a 32-bit little-endian word: direction deltas
                    // in the low 24 bits, a control code in the top byte.
                    int op = (data[state[20]] & 0xFF) | ((data[state[20] + 1] & 0xFF) << 8)
                            | ((data[state[20] + 2] & 0xFF) << 16) | ((data[state[20] + 3] & 0xFF) << 24);
                    state[20] += 4;
                    // packed per-key selection deltas, control code in the top byte
                    int moveDeltas = op;
                    int control = op >>> 24;
                    // The next byte is a byte budget for the entries: each entry takes 2 bytes, 2
                    // more when bit 7 of its first byte makes it conditional, and 1 more for
                    // actions 7 to 9.
                    op = readAltByte();
                    while (op > 0) {
                        // b1 packs the action in bits 0 to 3 and the key bit number in bits 4 to
                        // 6; b2 is the argument.
                        int b1 = readAltByte();
                        int b2 = readAltByte();
                        int argExtra = 0;
                        int entryAction;
                        int arg = b2;

                        // if high bit set, the argument depends on a counter
                        if ((b1 & 0x80) != 0) {
                            int idx = readAltByte();
                            argExtra = readAltByte();
                            op -= 2;
                            // A conditional entry names a counter and an alternate argument; with
                            // that counter at 0 the alternate replaces b2.
                            if (counters[idx] == 0) {
                                arg = argExtra;
                            } else {
                                arg = b2;
                            }
                        }

                        entryAction = b1 & 0xF;
                        int keyBit = (b1 >> 4) & 0x07;

                        // actions 7, 8 and 9 consume an extra byte
                        if (entryAction == 7 || entryAction == 9 || entryAction == 8) {
                            // For actions 7 to 9 this byte becomes the menuBytes index,
                            // overwriting the conditional byte, while arg keeps the value chosen
                            // above.
                            argExtra = readAltByte();
                            op--;
                        }

                        // An entry fires only if its key bit is pressed; several entries may share
                        // a key and then all fire, in stream order.
                        if ((keys & (1 << keyBit)) != 0) {
                            switch (entryAction) {
                                case 0:
                                    // Bound counters are copied to menuBytes before leaving, so
                                    // the next screen's records read the edited values.
                                    transferRecords(true);
                                    // fallthrough
                                case 1: // remember current screen, go to arg
                                    // state[38] remembers the screen for action 3 to return to;
                                    // several handlers also test it to learn where the user came
                                    // from.
                                    state[38] = state[39];
                                    nextScreen = arg;
                                    break;
                                case 2:
                                    transferRecords(true);
                                    // fallthrough
                                case 3: // go back to remembered screen
                                    nextScreen = state[38];
                                    break;
                                case 4: // increment cyclic counter
                                    counters[arg]++;
                                    // Example: limits 0x83 (length 3, wrap) takes the counter from
                                    // 2 to 0, while limits 0x03 keeps it at 2. The texts are
                                    // recomposed so escapes show the new value.
                                    if (counters[arg] >= (limits[arg] & 0x3F)) {
                                        if ((limits[arg] & 0x80) == 0) {
                                            counters[arg] = (limits[arg] & 0x3F) - 1;
                                        } else {
                                            counters[arg] -= limits[arg] & 0x3F;
                                        }
                                    }
                                    state[17] = 1;
                                    composeText(state[39], 0);
                                    break;
                                case 5: // decrement cyclic counter
                                    counters[arg]--;
                                    // Below 0 the counter clamps at 0, or wraps to length - 1 when
                                    // bit 7 is set.
                                    if (counters[arg] < 0) {
                                        if ((limits[arg] & 0x80) == 0) {
                                            counters[arg] = 0;
                                        } else {
                                            counters[arg] = (limits[arg] & 0x3F) - 1;
                                        }
                                    }
                                    state[17] = 1;
                                    composeText(state[39], 0);
                                    break;
                                case 6: // run action
                                    // The run action itself is handled after the screen change;
                                    // bound counters are written first.
                                    runFlag = 1;
                                    runArg = arg;
                                    transferRecords(true);
                                    break;
                                case 7: // store byte
                                case 8:
                                case 9:
                                    // The value is truncated to a byte when stored.
                                    menuBytes[argExtra] = (byte) arg;
                                    break;
                                case 10: // queue command target
                                    targets[targetCount++] = arg;
                                    break;
                                default:
                                    break;
                            }
                            // Keys used by any entry are removed before the selection moves, so
                            // one press does not do both.
                            usedKeys |= 1 << keyBit;
                        }
                        // Two budget bytes per entry, on top of the extras subtracted above.
                        op -= 2;
                    }

                    // dispatch targets
                    if (targetCount > 0) {
                        // Queued events go through the four-argument handleCommand, each given the
                        // screen as it was before any of them ran.
                        int screen = state[39];
                        for (int i = 0; i < targetCount; i++) {
                            handleCommand(state[18], screen, keys, targets[i]);
                        }
                    }

                    // process control codes
                    if (control != 255) {
                        // A control code of 255 means none; only stage 1 defines codes, and each
                        // sees all pressed keys, including those already used by entries.
                        int stageNumber = state[18];
                        int currentScreen = state[39];
                        int localCtrl = control;
                        int localKeys = keys;
                        controlSwitch: switch (stageNumber) {
                            case 1:
                                switch (localCtrl) {
                                    case 28:
                                        // Key bit 1 steps back and bit 2 steps forward, the
                                        // pattern most codes below share.
                                        if ((localKeys & 1) != 0) {
                                            GameCanvas.byteState[3]--;
                                            if (GameCanvas.byteState[3] < 0) {
                                                GameCanvas.byteState[3] = (byte) (GameCanvas.byteState[16] - 1);
                                            }
                                            // flags[4] = 23 makes event 49 return to screen 23,
                                            // and the list scroll restarts at the top.
                                            flags[4] = 23;
                                            // The modulo keeps the selection within
                                            // 0..byteState[16]-1. The byte is masked first, so the
                                            // modulo never sees a negative value.
                                            GameCanvas.byteState[3] = (byte) ((GameCanvas.byteState[3] & 0xFF) % GameCanvas.byteState[16]);
                                            scroll = 0;
                                            // Reruns the current screen's entry setup so the list
                                            // shows the newly chosen team.
                                            handleCommand(stageNumber, currentScreen);
                                            state[17] = 1;
                                        } else if ((localKeys & 2) != 0) {
                                            GameCanvas.byteState[3]++;
                                            GameCanvas.byteState[3] = (byte) ((GameCanvas.byteState[3] & 0xFF) % GameCanvas.byteState[16]);
                                            scroll = 0;
                                            handleCommand(stageNumber, currentScreen);
                                        }
                                        break controlSwitch;
                                    case 29:
                                        if ((localKeys & 1) != 0) {
                                            // Changing the team resets the second index to its
                                            // first entry.
                                            GameCanvas.byteState[4] = 0;
                                            GameCanvas.byteState[3]--;
                                            if (GameCanvas.byteState[3] < 0) {
                                                GameCanvas.byteState[3] = (byte) (GameCanvas.byteState[16] - 1);
                                            }
                                            GameCanvas.byteState[3] = (byte) ((GameCanvas.byteState[3] & 0xFF) % GameCanvas.byteState[16]);
                                            composeText(currentScreen, 0);
                                        } else if ((localKeys & 2) != 0) {
                                            GameCanvas.byteState[4] = 0;
                                            GameCanvas.byteState[3]++;
                                            GameCanvas.byteState[3] = (byte) ((GameCanvas.byteState[3] & 0xFF) % GameCanvas.byteState[16]);
                                            composeText(currentScreen, 0);
                                        }
                                        break controlSwitch;
                                    case 30:
                                        if ((localKeys & 1) != 0) {
                                            // len is the selected row's entry count, byte 16 of
                                            // its teamData row.
                                            int len = GameCanvas.teamData[GameCanvas.byteState[3]][16];
                                            GameCanvas.byteState[4]--;
                                            if (GameCanvas.byteState[4] < 0) {
                                                GameCanvas.byteState[4] = (byte) (len - 1);
                                            }
                                            GameCanvas.byteState[4] = (byte) ((GameCanvas.byteState[4] & 0xFF) % len);
                                            composeText(currentScreen, 0);
                                        } else if ((localKeys & 2) != 0) {
                                            int len = GameCanvas.teamData[GameCanvas.byteState[3]][16];
                                            GameCanvas.byteState[4]++;
                                            GameCanvas.byteState[4] = (byte) ((GameCanvas.byteState[4] & 0xFF) % len);
                                            composeText(currentScreen, 0);
                                        }
                                        break controlSwitch;
                                    case 31:
                                        if ((localKeys & 1) != 0) {
                                            GameCanvas.byteState[3]--;
                                            if (GameCanvas.byteState[3] < 0) {
                                                // This range is 0..byteState[16] inclusive, one slot
                                                // more than in control code 28.
                                                GameCanvas.byteState[3] = GameCanvas.byteState[16];
                                            }
                                            GameCanvas.byteState[4] = 0;
                                            composeText(currentScreen, 0);
                                        } else if ((localKeys & 2) != 0) {
                                            GameCanvas.byteState[3]++;
                                            GameCanvas.byteState[3] = (byte) ((GameCanvas.byteState[3] & 0xFF) % (GameCanvas.byteState[16] + 1));
                                            // When the selection lands on the position held in
                                            // byteState[1] and byteState[2] with byteState[2] at
                                            // 0, the second index starts at 1, so that position is
                                            // skipped.
                                            if (GameCanvas.byteState[1] == GameCanvas.byteState[3] && GameCanvas.byteState[2] == 0) {
                                                GameCanvas.byteState[4] = 1;
                                            } else {
                                                GameCanvas.byteState[4] = 0;
                                            }
                                            composeText(currentScreen, 0);
                                        }
                                        break controlSwitch;
                                    case 32:
                                        // Nothing moves while the last slot, byteState[16], is
                                        // selected.
                                        if (GameCanvas.byteState[3] != GameCanvas.byteState[16]) {
                                            if ((localKeys & 1) != 0) {
                                                int len = GameCanvas.teamData[GameCanvas.byteState[3]][16];
                                                GameCanvas.byteState[4]--;
                                                if (GameCanvas.byteState[1] == GameCanvas.byteState[3]
                                                        && GameCanvas.byteState[2] == GameCanvas.byteState[4]) {
                                                    // The position equal to (byteState[1], byteState[2])
                                                    // is skipped in both directions. The range here is
                                                    // 0..len inclusive.
                                                    GameCanvas.byteState[4]--;
                                                }
                                                if (GameCanvas.byteState[4] < 0) {
                                                    GameCanvas.byteState[4] = (byte) len;
                                                }
                                                composeText(currentScreen, 0);
                                            } else if ((localKeys & 2) != 0) {
                                                int len = GameCanvas.teamData[GameCanvas.byteState[3]][16];
                                                GameCanvas.byteState[4]++;
                                                GameCanvas.byteState[4] = (byte) ((GameCanvas.byteState[4] & 0xFF) % (len + 1));
                                                if (GameCanvas.byteState[1] == GameCanvas.byteState[3]
                                                        && GameCanvas.byteState[2] == GameCanvas.byteState[4]) {
                                                    GameCanvas.byteState[4]++;
                                                }
                                                composeText(currentScreen, 0);
                                            }
                                        }
                                        break controlSwitch;
                                    case 34:
                                        // This acts only on key bit 0, and only when values[0]
                                        // is zero.
                                        if ((localKeys & 1) != 0 && values[0] == 0) {
                                            // With GameCanvas.counters[2] at 1, with counters[30]
                                            // set, or with the selection on the own position
                                            // (byteState[1], byteState[2]), the own slot is
                                            // decoded and screen 11 opens; otherwise the selected
                                            // slot is decoded and screen 10 opens.
                                            if (GameCanvas.counters[2] == 1) {
                                                // flags[5] keeps the screen to come back to; event
                                                // 93 loads it.
                                                flags[5] = (byte) state[39];
                                                // The slot's entry id is kept in playerId and
                                                // decoded into entryBuffer before the level loads.
                                                GameCanvas.entryBuffer = GameCanvas.decodeEntry(playerId = GameCanvas.getSlotValue(
                                                        GameCanvas.byteState[1], GameCanvas.byteState[2], state[8]), GameCanvas.entryBuffer);
                                                loadLevel(11, false);
                                            } else if ((GameCanvas.counters[30] == 1 && GameCanvas.counters[2] != 1)
                                                    || (GameCanvas.byteState[3] == GameCanvas.byteState[1]
                                                    && GameCanvas.byteState[4] == GameCanvas.byteState[2])) {
                                                flags[5] = (byte) state[39];
                                                GameCanvas.entryBuffer = GameCanvas.decodeEntry(playerId = GameCanvas.getSlotValue(
                                                        GameCanvas.byteState[1], GameCanvas.byteState[2], state[8]), GameCanvas.entryBuffer);
                                                loadLevel(11, false);
                                            } else {
                                                flags[5] = (byte) state[39];
                                                GameCanvas.entryBuffer = GameCanvas.decodeEntry(playerId = GameCanvas.getSlotValue(
                                                        GameCanvas.byteState[3], GameCanvas.byteState[4], state[8]), GameCanvas.entryBuffer);
                                                loadLevel(10, false);
                                            }
                                        }
                                        break controlSwitch;
                                    case 39:
                                        if ((localKeys & 4) != 0) {
                                            historySeason--;
                                            counters[253] = 1;
                                            // historySeason stays within 0..min(byteState[5], 4).
                                            // counters[253] and [254] report whether it can still
                                            // go down or up.
                                            if (historySeason <= 0) {
                                                counters[253] = 0;
                                                historySeason = 0;
                                            }
                                            if (GameCanvas.byteState[5] > 0) {
                                                counters[254] = 1;
                                            }
                                            composeText(currentScreen, 0);
                                        } else if ((localKeys & 8) != 0) {
                                            historySeason++;
                                            counters[254] = 1;
                                            if (historySeason >= GameCanvas.byteState[5]) {
                                                counters[254] = 0;
                                                historySeason = GameCanvas.byteState[5];
                                            } else if (historySeason >= 4) {
                                                counters[254] = 0;
                                                historySeason = 4;
                                            }
                                            if (GameCanvas.byteState[5] > 0) {
                                                counters[253] = 1;
                                            }
                                            composeText(currentScreen, 0);
                                        }
                                        break controlSwitch;
                                    case 51:
                                        // the two digits must differ
                                        if ((localKeys & 1) != 0) {
                                            // Example: counters[50] at 5 and counters[51] at 4;
                                            // stepping back skips 4 and lands on 3. Values wrap
                                            // within 0 to 9.
                                            do {
                                                counters[50]--;
                                                if (counters[50] < 0) {
                                                    counters[50] = 9;
                                                }
                                                counters[50] = counters[50] % 10;
                                            } while (counters[50] == counters[51]);
                                        } else if ((localKeys & 2) != 0) {
                                            do {
                                                counters[50]++;
                                                counters[50] = counters[50] % 10;
                                            } while (counters[50] == counters[51]);
                                        }
                                        break controlSwitch;
                                    case 52:
                                        if ((localKeys & 1) != 0) {
                                            do {
                                                counters[51]--;
                                                if (counters[51] < 0) {
                                                    counters[51] = 9;
                                                }
                                                counters[51] = counters[51] % 10;
                                            } while (counters[50] == counters[51]);
                                        } else if ((localKeys & 2) != 0) {
                                            do {
                                                counters[51]++;
                                                counters[51] = counters[51] % 10;
                                            } while (counters[50] == counters[51]);
                                        }
                                        break controlSwitch;
                                    case 55:
                                        if ((localKeys & 3) != 0) {
                                            // Entries ran before control codes, so counters[241]
                                            // already holds the value a cyclic action just set; 0
                                            // turns sound on and plays sound 0.
                                            if (counters[241] == 0) {
                                                GameCanvas.setSoundOn(true);
                                                GameCanvas.playSound(0);
                                            } else {
                                                GameCanvas.setSoundOn(false);
                                                GameCanvas.stopSound();
                                            }
                                        }
                                        break controlSwitch;
                                    case 56:
                                        if ((localKeys & 3) != 0) {
                                            // Same pattern for vibration, read from counters[242].
                                            if (counters[242] == 0) {
                                                GameCanvas.vibrationOn = true;
                                                GameCanvas.vibrateIfEnabled();
                                            } else {
                                                GameCanvas.vibrationOn = false;
                                            }
                                        }
                                        break controlSwitch;
                                    case 63:
                                    // Codes 63 and 64 change nothing here; like 65 they leave only
                                    // the inner switch and reach the product cycle below.
                                    case 64:
                                        break;
                                    case 65:
                                        if (currentScreen != 60) {
                                            // Code 65 first moves the selection one item forward,
                                            // except on screen 60.
                                            state[34]++;
                                        }
                                        break;
                                    case 66: {
                                        byte old = viewedCupRound;
                                        if ((localKeys & 1) != 0) {
                                            viewedCupRound--;
                                            if (viewedCupRound < 0) {
                                                viewedCupRound = GameCanvas.cupRound;
                                            }
                                            if (old != viewedCupRound) {
                                                loadLevel(18, false);
                                            }
                                        } else if ((localKeys & 2) != 0) {
                                            viewedCupRound++;
                                            // viewedCupRound cycles through 0..GameCanvas.cupRound
                                            // inclusive.
                                            viewedCupRound = (byte) ((viewedCupRound & 0xFF) % (GameCanvas.cupRound + 1));
                                            if (old != viewedCupRound) {
                                                loadLevel(18, false);
                                            }
                                        }
                                        break controlSwitch;
                                    }
                                    case 72:
                                        // Changing the home team restarts its slot at 0, and
                                        // stepHomePastGuest runs after each change.
                                        if ((localKeys & 1) != 0) {
                                            GameCanvas.homeSlot = 0;
                                            GameCanvas.homeTeam--;
                                            if (GameCanvas.homeTeam < 0) {
                                                GameCanvas.homeTeam = (byte) (GameCanvas.teamRowCount - 1);
                                            }
                                            GameCanvas.stepHomePastGuest(true);
                                            composeText(currentScreen, 0);
                                        } else if ((localKeys & 2) != 0) {
                                            GameCanvas.homeSlot = 0;
                                            GameCanvas.homeTeam++;
                                            GameCanvas.homeTeam = (byte) (GameCanvas.homeTeam % GameCanvas.teamRowCount);
                                            GameCanvas.stepHomePastGuest(true);
                                            composeText(currentScreen, 0);
                                        }
                                        break controlSwitch;
                                    case 73:
                                        if ((localKeys & 1) != 0) {
                                            // cnt is the home team's entry count, byte 16 of its
                                            // row; the slot wraps within 0 to cnt - 1.
                                            int cnt = GameCanvas.teamData[GameCanvas.homeTeam][16];
                                            GameCanvas.homeSlot--;
                                            if (GameCanvas.homeSlot < 0) {
                                                GameCanvas.homeSlot = (byte) (cnt - 1);
                                            }
                                            GameCanvas.homeSlot = (byte) ((GameCanvas.homeSlot & 0xFF) % cnt);
                                            GameCanvas.stepHomePastGuest(false);
                                            composeText(currentScreen, 0);
                                        } else if ((localKeys & 2) != 0) {
                                            int cnt = GameCanvas.teamData[GameCanvas.homeTeam][16];
                                            GameCanvas.homeSlot++;
                                            // Unlike the other decrements, stepping back still
                                            // calls stepHomePastGuest with false.
                                            GameCanvas.homeSlot = (byte) (GameCanvas.homeSlot % cnt);
                                            GameCanvas.stepHomePastGuest(true);
                                            composeText(currentScreen, 0);
                                        }
                                        break controlSwitch;
                                    case 74:
                                        if ((localKeys & 1) != 0) {
                                            // The guest selectors mirror the home ones, calling
                                            // stepGuestPastHome instead.
                                            GameCanvas.guestSlot = 0;
                                            GameCanvas.guestTeam--;
                                            if (GameCanvas.guestTeam < 0) {
                                                GameCanvas.guestTeam = (byte) (GameCanvas.teamRowCount - 1);
                                            }
                                            GameCanvas.stepGuestPastHome(true);
                                            composeText(currentScreen, 0);
                                        } else if ((localKeys & 2) != 0) {
                                            GameCanvas.guestSlot = 0;
                                            GameCanvas.guestTeam++;
                                            GameCanvas.guestTeam = (byte) (GameCanvas.guestTeam % GameCanvas.teamRowCount);
                                            GameCanvas.stepGuestPastHome(true);
                                            composeText(currentScreen, 0);
                                        }
                                        break controlSwitch;
                                    case 75:
                                        if ((localKeys & 1) != 0) {
                                            int cnt = GameCanvas.teamData[GameCanvas.guestTeam][16];
                                            GameCanvas.guestSlot--;
                                            if (GameCanvas.guestSlot < 0) {
                                                GameCanvas.guestSlot = (byte) (cnt - 1);
                                            }
                                            GameCanvas.guestSlot = (byte) ((GameCanvas.guestSlot & 0xFF) % cnt);
                                            GameCanvas.stepGuestPastHome(false);
                                            composeText(currentScreen, 0);
                                        } else if ((localKeys & 2) != 0) {
                                            int cnt = GameCanvas.teamData[GameCanvas.guestTeam][16];
                                            GameCanvas.guestSlot++;
                                            GameCanvas.guestSlot = (byte) (GameCanvas.guestSlot % cnt);
                                            GameCanvas.stepGuestPastHome(true);
                                            composeText(currentScreen, 0);
                                        }
                                        break controlSwitch;
                                    default:
                                        break controlSwitch;
                                }
                                // codes 63, 64 and 65: cycle through the available choices
                                state[17] = 1;
                                // Back from slot 0 goes to slot 2 and then down past negative
                                // slots; for choices {4, 7, -1} it lands on slot 1.
                                if ((localKeys & 1) != 0) {
                                    productSlot--;
                                    if (productSlot < 0) {
                                        productSlot = 2;
                                        while (productChoices[productSlot] < 0) {
                                            productSlot--;
                                        }
                                    }
                                    // The handled key bit is cleared so the selection code below
                                    // does not move as well.
                                    localKeys &= 0xFFFFFFFE;
                                }
                                if ((localKeys & 2) != 0) {
                                    // Forward wraps to slot 0 at slot 3 or at the first negative
                                    // slot.
                                    productSlot++;
                                    if (productSlot >= 3 || productChoices[productSlot] < 0) {
                                        productSlot = 0;
                                    }
                                    localKeys &= 0xFFFFFFFD;
                                }
                                // counters[241] holds the chosen value. chosenUri takes column 0 or
                                // 1 of its productUris row for codes 63 and 64, and run action 2
                                // on stage 1 passes chosenUri to platformRequest.
                                counters[241] = productChoices[productSlot];
                                if (localCtrl == 63) {
                                    chosenUri = productUris[counters[241]][0];
                                } else if (localCtrl == 64) {
                                    chosenUri = productUris[counters[241]][1];
                                } else {
                                    chosenUri = null;
                                }
                                // counters[242] tells the script whether a URI is available for
                                // the chosen row.
                                if (chosenUri != null) {
                                    counters[242] = 1;
                                } else {
                                    counters[242] = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        // Key bits consumed by the product cycle leave keys here.
                        keys = localKeys;
                    }

                    // clear used keys
                    keys &= ~usedKeys;

                    // The screen change from actions 0 to 3 happens after events and control codes
                    // ran on the old screen.
                    if (nextScreen >= 0) {
                        loadLevel(nextScreen, false);
                    }

                    // actions for run
                    if (runFlag != 0) {
                        // Run actions end the script pass: the selection does not move and the
                        // scanners are not stepped, but the timers after the block still run.
                        switch (state[18]) {
                            case 1:
                                switch (runArg) {
                                    case 1:
                                        GameCanvas.setState(6);
                                        break;
                                    case 2:
                                        try {
                                            // Whether or not the request throws, notifyDestroyed
                                            // follows, so this action ends the application.
                                            Thread.sleep(2L);
                                            Thread.yield();
                                            GameCanvas.manager.platformRequest(chosenUri);
                                            Thread.sleep(2L);
                                            Thread.yield();
                                        } catch (Exception ioe) {
                                            // ignore
                                        }
                                        GameCanvas.manager.notifyDestroyed();
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 2:
                                switch (runArg) {
                                    case 0:
                                        // menuBytes[1] and [2] were set by store actions 7-9. A
                                        // zero byte selects soundOn, or vibrationOn, respectively.
                                        if (menuBytes[1] == 0) {
                                            GameCanvas.setSoundOn(true);
                                            selectedCount = 1;
                                        } else {
                                            GameCanvas.setSoundOn(false);
                                            selectedCount = 0;
                                        }
                                        if (menuBytes[2] == 0) {
                                            GameCanvas.vibrationOn = true;
                                        } else {
                                            GameCanvas.vibrationOn = false;
                                        }
                                        // Settings are saved right after sound and vibration take
                                        // their new values.
                                        GameCanvas.setPhase(1);
                                        saveSettings();
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        break process;
                    }

                    // move the selection by the deltas packed for each direction key
                    int oldSelection = state[34];
                    // state[35] is the selectable flag from byte 6 of the screen record; 0 means
                    // the screen has no moving selection.
                    if (state[35] != 0) {
                        if ((keys & 1) != 0) {
                            // Each direction has a signed 6-bit delta in the binding word: bits 12
                            // to 17 for key 1, 18 to 23 for key 2, 0 to 5 for key 4 and 6 to 11
                            // for key 8. For example 0x3F in bits 12 to 17 is -1, so key 1 goes to
                            // the previous item.
                            state[34] += moveDeltas << 14 >> 26;
                        }
                        if ((keys & 2) != 0) {
                            state[34] += moveDeltas << 8 >> 26;
                        }
                        if ((keys & 4) != 0) {
                            state[34] += moveDeltas << 26 >> 26;
                        }
                        if ((keys & 8) != 0) {
                            state[34] += moveDeltas << 20 >> 26;
                        }
                        // If pagedList is still false after handleScroll, the visible window is
                        // brought to the new selection.
                        pagedList = false;
                        // handleScroll may change state[8], state[9] and the selection for list
                        // screens; its return value is the final selection.
                        state[34] = handleScroll(state[18], state[39], oldSelection, state[34], keys);
                        // keep the selected line inside the visible part of the list
                        if (!pagedList && values[7] > 0 && state[34] >= state[26] && state[34] < state[27]) {
                            // values[9] points at a table of 16-bit little-endian line
                            // positions. values[5] is the top line index, values[6] is its
                            // position, values[8] is the visible height, and values[7] is the
                            // highest top index. The check applies only to selections in
                            // [state[26], state[27]).
                            int linePos = data[values[9] + ((state[34] - state[26]) << 1)] & 0xFF
                                    | (data[values[9] + ((state[34] - state[26]) << 1) + 1] & 0xFF) << 8;
                            // The top line moves one step at a time until linePos lies between
                            // values[6] and values[6] + values[8].
                            while (linePos < values[6] && values[5] > 0) {
                                values[5]--;
                                values[6] = data[values[9] + (values[5] << 1)] & 0xFF
                                        | (data[values[9] + (values[5] << 1) + 1] & 0xFF) << 8;
                            }
                            while (linePos > values[6] + values[8] && values[5] < values[7]) {
                                values[5]++;
                                values[6] = data[values[9] + (values[5] << 1)] & 0xFF
                                        | (data[values[9] + (values[5] << 1) + 1] & 0xFF) << 8;
                            }
                        }
                    }
                }

                // A negative values[7] means there is no line table. state[30] is then a page
                // offset moved by state[31] within a total of state[29]. It never goes below 0,
                // and it advances only while a further page start is still inside the total.
                if (values[7] < 0) {
                    if ((keys & 4) != 0) {
                        state[30] -= state[31];
                        if (state[30] < 0) {
                            state[30] = 0;
                        }
                    }
                    if ((keys & 8) != 0 && state[30] + state[31] < state[29]) {
                        state[30] += state[31];
                    }
                    if ((keys & 0xC) != 0 && state[39] != 17) {
                        if (state[31] != 0 && state[30] > 0) {
                            counters[253] = 1;
                        } else {
                            counters[253] = 0;
                        }
                        if (state[31] != 0 && state[30] + state[31] < state[29]) {
                            counters[254] = 1;
                        } else {
                            counters[254] = 0;
                        }
                    }
                }
                // Keys 1 and 2 step the first scanner down and up.
                updateCounter(keys, 1, 0);
                // counters[251] and [252] tell the script whether the first scanner can still go
                // down or up.
                if (values[0] == 0) {
                    counters[251] = 0;
                } else {
                    counters[251] = 1;
                }
                if (values[0] != values[2] && values[2] != -1) {
                    counters[252] = 1;
                } else {
                    counters[252] = 0;
                }
                // The second scanner follows keys 4 and 8 only on screens without a moving
                // selection while the first scanner is at 0.
                if (values[0] == 0 && state[35] == 0) {
                    updateCounter(keys, 4, 5);
                }
                // On these four screens the arrow counters follow the second scanner instead of
                // the page offset.
                if (state[39] == 11 || state[39] == 10 || state[39] == 25 || state[39] == 16) {
                    if (values[5] == 0) {
                        counters[253] = 0;
                    } else {
                        counters[253] = 1;
                    }
                    if (values[5] != values[7] && values[7] != -1) {
                        counters[254] = 1;
                    } else {
                        counters[254] = 0;
                    }
                }
            }
        }

        // Any key asks for one redraw.
        if (input != 0) {
            state[17] = 1;
        }
        // Taken before GameCanvas.update, which may change screens; the screen-5 work below uses
        // the screen this call started on.
        int screenBeforeUpdate = state[39];
        if (GameCanvas.paused) {
            GameCanvas.paused = false;
            // Coming back from a pause on screen 26 opens nested screen 38.
            if (state[39] == 26) {
                beginSession(38);
            }
        }
        long cur = System.currentTimeMillis();
        GameCanvas.recordCheatKey(GameCanvas.pressedKey);
        // GameCanvas.update runs once per call, after the script and before the timers here.
        GameCanvas.update(cur);
        // pressedKey is recorded with the time and then reset on every call.
        GameCanvas.pressedKey = 0;
        ByteCodec.tick();

        // Screen 5 follows the selected item: itemCentres from the last draw gives the cursor's
        // target position.
        if (screenBeforeUpdate == 5) {
            if (cur - menuHintTime > 1000L) {
                menuHintTime = cur;
                menuHintBlink = (byte) (menuHintBlink ^ 1);
                state[17] = 1;
            }
            // counters[16] is the frame whose slot offsets role 19 applies to the selected item.
            counters[16] = state[34];
            // itemCentres holds two values per selection index. state[1] and state[2] change, and
            // state[17] is set, only when they differ.
            int v1 = itemCentres[state[34] << 1];
            int v2 = itemCentres[(state[34] << 1) + 1];
            if (state[1] != v1) {
                state[1] = v1;
                state[17] = 1;
            }
            if (state[2] != v2) {
                state[2] = v2;
                state[17] = 1;
            }
            if (screenBeforeUpdate == 5) {
                // Selection 0 is reported as 14 while GameCanvas.matchPending is false.
                if (state[34] == 0 && !GameCanvas.matchPending) {
                    counters[18] = 14;
                } else {
                    counters[18] = state[34];
                }
            }
        }

        // flags[18] is a one-shot request. For 10 s after messageTime, counters[239] toggles at most
        // once a second; after that it is cleared.
        if (flags[18] == 1) {
            flags[18] = 0;
            if (cur - messageTime < 10000L) {
                if (cur - messageBlinkTime > 1000L) {
                    messageBlinkTime = cur;
                    counters[239] = counters[239] ^ 1;
                    state[17] = 1;
                }
            } else {
                counters[239] = 0;
                state[17] = 1;
            }
        }

        // These are the match screens. The right soft key shows table 0 or table 185, the byte -71
        // read unsigned, depending on GameCanvas.counters[14].
        if (state[39] == 26 || state[39] == 35 || state[39] == 27
                || state[39] == 25 || state[39] == 33 || state[39] == 28
                || state[39] == 34) {
            if (GameCanvas.counters[11] == 0) {
                if (GameCanvas.counters[14] == 0) {
                    softKeyLabels[1] = 0;
                } else {
                    softKeyLabels[1] = -71;
                }
            }
            // Screen 26 resets the blink to on and sets fixed values chosen by byteState[14]. The
            // other screens in this group toggle blinkPhase every 750 ms.
            if (state[39] == 26) {
                blinkPhase = 1;
                blinkTime = cur;
                counters[6] = GameCanvas.byteState[14] == 0 ? 2 : 3;
                counters[7] = GameCanvas.byteState[14] == 0 ? 2708765 : 5259296;
                state[17] = 1;
            } else if (cur - blinkTime > 750L) {
                blinkTime = cur;
                blinkPhase = (byte) (blinkPhase ^ 1);
                state[17] = 1;
            }
        }

        // flags[17] is set during drawing when the screen contains an info box (role 12).
        if (flags[17] == 1) {
            if (GameCanvas.counters[30] == 0) {
                // infoLine steps through 0..5 every 3 s. With GameCanvas.counters[2] equal to 2 it
                // goes straight to 0, and with counters[30] set it is fixed at 6. state[17] is set only
                // when the line changes.
                if (cur - infoLineTime > 3000L || GameCanvas.counters[2] == 2) {
                    if (GameCanvas.counters[2] == 2) {
                        nextInfoLine = 0;
                    } else {
                        nextInfoLine = infoLine + 1;
                        if (nextInfoLine > 5) {
                            nextInfoLine = 0;
                        }
                    }
                    if (infoLine == nextInfoLine) {
                        infoLineTime = cur;
                    } else {
                        infoLine = nextInfoLine;
                        infoLineTime = cur;
                        state[17] = 1;
                    }
                }
            } else {
                infoLine = 6;
            }
        }

        // colors for screens 31, 33, 30
        if (state[39] == 31 || state[39] == 33 || state[39] == 30) {
            // On these squad screens the row equal to the picked position flags[7] gets value 4
            // and one colour value in counters[204] and [205], any other row 3 and another value.
            if (values[0] == 0) {
                counters[251] = 1;
            }
            if (state[8] == flags[7]) {
                counters[204] = 4;
                counters[205] = 16711680;
            } else {
                counters[204] = 3;
                counters[205] = 16776960;
            }
        }
    }

    /**
     * Draws at most one pass per call and only while redraws are pending; handlers request them by
     * raising state[17].
     */
    public static void draw(Graphics g)
    {
        graphics = g;
        // Each call uses up one pending redraw. With state[17] at 0, nothing is drawn.
        if (state[17] > 0)
        {
            state[17]--;
            // The first pass runs between the two swapSnapshot calls and skips drawSoftKeys. The full
            // pass comes after them.
            if (inSession)
            {
                // The first swapSnapshot makes the outer screen live for its pass, and the second
                // brings the nested screen back.
                swapSnapshot();
                drawScene(false, true);
                swapSnapshot();
            }
            drawScene(true, true);
        }
    }

    /**
     * Draws the live screen: the node tree from the screen record, then the soft keys, then
     * overlays built from rectangles that role nodes recorded during the walk.
     */
    private static void drawScene(boolean withSoftKeys, boolean flag1)
    {
        Graphics g;
        int levelId;
        long nowMillis;
        // state[5] counts item nodes during the walk and flags[17] is set again only if an info
        // box is drawn, so both start at 0.
        state[5] = 0;
        flags[17] = 0;
        // A negative state[24] means there is no record, and nothing is drawn.
        if (state[24] >= 0)
        {
            // Screen header: bytes 0 and 1 the soft-key font and variant, 2 and 3 the captions, 4
            // the bar element, 5 the margins, 6 the selectable flag, 7 the length of the counter
            // records that follow; then 2 bytes for the list range and two scanner blocks with
            // their own length bytes. The node tree comes next.
            state[19] = state[24];
            int keyFont = readByte();
            int keyVariant = readByte();
            readByte();
            readByte();
            int barElement = readByte();
            int keyMargins = readByte();
            readByte();
            int blockLength = readByte();
            state[19] += blockLength;
            state[19] += 2;
            blockLength = readByte();
            state[19] += blockLength;
            blockLength = readByte();
            state[19] += blockLength;
            // The element table is refreshed before the walk so patches from the last pass are
            // gone.
            copyData();
            drawNode(0, 0, 0, 0, true, false);
            if (withSoftKeys)
            {
                drawSoftKeys(keyFont, keyVariant, barElement, keyMargins);
            }
            g = graphics;
            levelId = state[39];
            nowMillis = System.currentTimeMillis();
            if (levelId == 25 || levelId == 26 || levelId == 27 || levelId == 28 || levelId == 33 || levelId == 35 || levelId == 34)
            {
                // A 3-pixel stripe in each side's kit colour runs along the bottom edge of rectA
                // and rectB.
                g.setClip(0, 0, 128, 149);
                g.setColor(GameCanvas.kitColors[GameCanvas.byteState[17]]);
                g.fillRect(rectA[4], rectA[5] + rectA[7], rectA[6], 3);
                g.setClip(0, 0, 128, 149);
                g.setColor(GameCanvas.kitColors[GameCanvas.byteState[18]]);
                g.fillRect(rectB[4], rectB[5] + rectB[7], rectB[6], 3);
            }
            // && binds tighter than ||, so the state[10] test applies only to level 35.
            if (levelId == 28 || levelId == 33 || levelId == 35 && state[10] > 0 || levelId == 34)
            {
                drawTextLine(g, 64, 148, 2, 188, state[34] != 0 ? 1 : 0, 33);
            }
            if (flags[17] == 1)
            {
                // infoLineTexts holds (table, entry) pairs, so infoLine 2 reads table 144, entry
                // 0. The text is centred horizontally in box 3.
                int textLength = decodeTextChars(charBuffer, 0, infoLineTexts[infoLine << 1], infoLineTexts[(infoLine << 1) + 1]);
                drawText(coordBank[3][0] + (coordBank[3][2] >> 1), coordBank[3][1], 3, charBuffer, 0, textLength, 2, 17);
            }
            if (flags[15] == 1)
            {
                flags[15] = 0;
                // Box 0 is the rectangle a role-22 node recorded in this pass.
                int boxX = coordBank[0][4];
                int boxY = coordBank[0][5];
                int boxW = coordBank[0][6];
                int boxH = coordBank[0][7];
                g.setClip(0, 0, 128, 149);
                if (state[39] == 26)
                {
                    // The bar takes 220/256 of the box width and half its height. For a 100x20 box
                    // that gives 85x10, inside a 1-pixel black border. GameCanvas.counters[18] is
                    // the split as a percentage.
                    int barW = boxW * 220 >> 8;
                    int barH = boxH * 128 >> 8;
                    g.setColor(0);
                    g.fillRect((boxX - 1) + (boxW >> 1) - (barW >> 1), (boxY - 1) + (boxH >> 1) - (barH >> 1), barW + 2, barH + 2);
                    g.setColor(0x999999);
                    g.fillRect(boxX + (boxW >> 1) - (barW >> 1), boxY + (boxH >> 1) - (barH >> 1), barW, barH);
                    // byteState[15] picks which part of the bar is filled: 0 fills from the left
                    // up to the split, otherwise the part right of it. At 50 percent on an
                    // 85-pixel bar the split is 42 pixels in.
                    if (GameCanvas.byteState[15] == 0)
                    {
                        g.setColor(GameCanvas.kitColors[GameCanvas.byteState[17]]);
                        g.fillRect(boxX + (boxW >> 1) - (barW >> 1), boxY + (boxH >> 1) - (barH >> 1), (barW * GameCanvas.counters[18]) / 100, barH);
                    } else
                    {
                        g.setColor(GameCanvas.kitColors[GameCanvas.byteState[18]]);
                        g.fillRect(boxX + (boxW >> 1) - (barW >> 1) + (((barW * GameCanvas.counters[18]) / 100)), boxY + (boxH >> 1) - (barH >> 1), barW - (((barW * GameCanvas.counters[18]) / 100)), barH);
                    }
                    // Image set 9 marks the split point, centred vertically in the box.
                    drawImage(boxX + (boxW >> 1) - (barW >> 1) + (((barW * GameCanvas.counters[18]) / 100)), boxY + (boxH >> 1) - (getImageHeight(9) >> 1), 9, 0, 17);
                } else
                if (blinkPhase != 0)
                {
                    drawTextLine(g, boxX + (boxW >> 1), boxY + (boxH >> 1) - 1, 0, 77, 0, 3);
                }
            }
            if (levelId == 27)
            {
                int zoneX = coordBank[1][4];
                int zoneY = coordBank[1][5];
                int zoneW = coordBank[1][6];
                int zoneH = coordBank[1][7];
                // Three columns, each a third of zone 1 wide; each text is centred in its column.
                int columnW = zoneW / 3;
                int halfColumnW = zoneW / 6;
                g.setClip(0, 0, 128, 149);
                int zoneTotal = 0;
                for (int j6 = 0; j6 < 6; j6++)
                {
                    // zoneTotal sums matchStats[12] to [17]; column k shows entries 12 + 2k and 13
                    // + 2k as a share, so values 3, 1, 2, 2, 1, 1 give 40 for column 0.
                    zoneTotal += GameCanvas.matchStats[j6 + 12];
                }

                for (int k6 = 0; k6 < 3; k6++)
                {
                    counters[187] = GameCanvas.matchStats[(k6 + 6) << 1] + GameCanvas.matchStats[((k6 + 6) << 1) + 1];
                    counters[187] *= 100;
                    counters[187] /= zoneTotal != 0 ? zoneTotal : 1;
                    // counters[187] must be set before each call, because the text is expanded
                    // inside drawTextLine.
                    drawTextLine(g, halfColumnW + k6 * columnW + zoneX, zoneY + (zoneH >> 1), 2, 72, 0, 17);
                }

            }
            if (levelId == 5)
            {
                if (menuHintBlink == 1)
                {
                    drawTextLine(g, 64, 147, 2, 168, 0, 33);
                }
                if (GameCanvas.counters[2] == 2)
                {
                    int cursorX = itemCentres[0];
                    int cursorY = itemCentres[1];
                    // With GameCanvas.counters[2] at 2, a three-frame sprite at item 0's centre
                    // changes frame every 200 ms.
                    if (nowMillis - cursorFrameTime > 200L)
                    {
                        cursorFrame = (cursorFrame + 1) % 3;
                        cursorFrameTime = nowMillis;
                    }
                    drawSprite(cursorX, cursorY, 0, cursorFrame, 0, 3);
                }
            }
        }
    }

    /**
     * Draws the soft-key bar and both captions; a barElement of 255 means the screen has no bar.
     */
    public static void drawSoftKeys(int keyFont, int keyVariant, int barElement, int keyMargins)
    {
        if (barElement != 255)
        {
            copyData();
            int barOffset;
            // The offset of element barElement is a little-endian 16-bit value at
            // buffer[2 * barElement]. The element is drawn full width against the bottom of the
            // 149-pixel area.
            int barHeight = measureHeight(barOffset = (buffer[barElement << 1] & 0xff | (buffer[(barElement << 1) + 1] & 0xff) << 8));
            drawElement(barOffset, true, 0, 149 - barHeight, 128, barHeight, 0);
        }
        graphics.setClip(0, 0, 128, 149);
        // The left caption is entry 0 of table softKeyLabels[0].
        int labelLength = decodeTextChars(charBuffer, 0, softKeyLabels[0] & 0xff, 0);
        // keyMargins packs two values: the low nibble is the inset from each side, and the high
        // nibble is the height above the bottom. For 0x35 the labels sit 5 px in, at y 146.
        // Anchors 36 and 40 are bottom-left and bottom-right.
        drawText(keyMargins & 0xf, 149 - (keyMargins >> 4), keyFont, charBuffer, 0, labelLength, keyVariant, 36);
        labelLength = decodeTextChars(charBuffer, 0, softKeyLabels[1] & 0xff, 0);
        // The right caption sits the same distance in from the right edge.
        drawText(128 - (keyMargins & 0xf), 149 - (keyMargins >> 4), keyFont, charBuffer, 0, labelLength, keyVariant, 40);
    }

    /**
     * Decodes one text entry and draws it in font 0 with the given variant and anchor.
     */
    private static void drawTextLine(Graphics g, int textX, int textY, int textVariant, int textTable, int textEntry, int textAnchor)
    {
        graphics = g;
        int textLen = decodeTextChars(charBuffer, 0, textTable, textEntry);
        drawText(textX, textY, 0, charBuffer, 0, textLen, textVariant, textAnchor);
    }

    /**
     * Reads a zero-terminated string from data at the state[19] cursor; each byte becomes a char
     * of the same unsigned value, and the zero byte is consumed but not stored.
     */
    private static String readString(StringBuffer stringbuffer)
    {
        stringbuffer.setLength(0);
        int i = 0;
        char c1;
        while ((c1 = (char)readByte()) != 0) 
        {
            stringbuffer.insert(i++, c1);
        }
        return stringbuffer.toString();
    }

    /**
     * Same as readByte but on the second cursor state[20], so script and tree scans do not move
     * the drawing cursor state[19].
     */
    private static int readAltByte()
    {
        int i = data[state[20]] & 0xff;
        state[20]++;
        return i;
    }

    /**
     * Returns an unsigned byte and advances the shared cursor state[19]. There is no end check,
     * so reading past data throws ArrayIndexOutOfBoundsException.
     */
    private static int readByte()
    {
        int i = data[state[19]] & 0xff;
        state[19]++;
        return i;
    }

    /**
     * Width of frame 0 of the set.
     */
    private static int getImageWidth(int sheetId)
    {
        return images[sheetId][0].getWidth();
    }

    private static int getImageHeight(int sheetId)
    {
        return images[sheetId][0].getHeight();
    }

    /**
     * The anchor always includes TOP (0x10), so callers may pass only horizontal bits.
     */
    private static void drawImage(int drawX, int drawY, int sheetId, int imageVariant, int anchorBits)
    {
        graphics.drawImage(images[sheetId][imageVariant], drawX, drawY, 0x10 | anchorBits);
    }

    /**
     * Byte 0 of the frame record; getFrameHeight reads byte 1.
     */
    private static int getFrameWidth(int sheetId, int frameIndex)
    {
        return imageMeta[sheetId][metaStrides[sheetId] * frameIndex] & 0xff;
    }

    private static int getFrameHeight(int sheetId, int frameIndex)
    {
        return imageMeta[sheetId][metaStrides[sheetId] * frameIndex + 1] & 0xff;
    }

    /**
     * Only image set 4 with 6-byte records has slot offsets, in bytes 4 and 5; with 4-byte records
     * the offset is 0.
     */
    private static int getSlotX(int frameIndex)
    {
        if (metaStrides[4] == 6)
        {
            return imageMeta[4][metaStrides[4] * frameIndex + 4] & 0xff;
        } else
        {
            return 0;
        }
    }

    private static int getSlotY(int frameIndex)
    {
        if (metaStrides[4] == 6)
        {
            return imageMeta[4][metaStrides[4] * frameIndex + 5] & 0xff;
        } else
        {
            return 0;
        }
    }

    /**
     * Frame frameIndex of sheet sheetId is a record of metaStrides[sheetId] bytes in imageMeta[sheetId]:
     * width, height, then the frame's position in the sheet. Clipping to the frame and shifting
     * the whole image shows only that frame.
     */
    private static void drawSprite(int drawX, int drawY, int sheetId, int frameIndex, int imageVariant, int anchorBits)
    {
        byte frameRecords[] = imageMeta[sheetId];
        int recordOfs = metaStrides[sheetId] * frameIndex;
        // Anchor bit 1 centres the frame horizontally and bit 2 vertically, using the frame's own
        // size.
        if ((anchorBits & 1) != 0)
        {
            drawX -= (frameRecords[recordOfs] & 0xff) / 2;
        }
        if ((anchorBits & 2) != 0)
        {
            drawY -= (frameRecords[recordOfs + 1] & 0xff) / 2;
        }
        graphics.setClip(drawX, drawY, frameRecords[recordOfs] & 0xff, frameRecords[recordOfs + 1] & 0xff);
        // Shifting by the frame's sheet position puts that frame's top-left corner at drawX, drawY
        // inside the clip.
        graphics.drawImage(images[sheetId][imageVariant], drawX - (frameRecords[recordOfs + 2] & 0xff), drawY - (frameRecords[recordOfs + 3] & 0xff), 20);
    }

    // Copies entry entryId of text table tableId into outBytes at outPos; a '{' escape inserts a
    // number from counters or another text. Returns the number of characters written.
    private static int decodeTextBytes(byte outBytes[], int outPos, int tableId, int entryId)
    {
        int outCount = 0;
        byte tableBytes[];
        int j1;
        int readPos;
        if (tableId >= 254)
        {
            tableBytes = outputBlocks[1 - (tableId - 254)];
            readPos = 0;
        } else
        {
            tableBytes = textData;
            // A table's offset is a little-endian 16-bit value in the index at state[25]. A
            // table is one count byte, then entries made of a 16-bit length and that many bytes.
            // Ids 254 and 255 select outputBlocks[1] and outputBlocks[0] instead.
            readPos = textData[state[25] + (tableId << 1)] & 0xff | (textData[state[25] + (tableId << 1) + 1] & 0xff) << 8;
        }
        int entryTotal = tableBytes[readPos] & 0xff;
        readPos++;
        // Entries are skipped by their length fields until entryId is reached.
        for (j1 = 0; j1 < entryTotal; j1++)
        {
            int entryLength = tableBytes[readPos] & 0xff | (tableBytes[readPos + 1] & 0xff) << 8;
            readPos += 2;
            if (j1 == entryId)
            {
                for (int j2 = 0; j2 < entryLength; j2++)
                {
                    if (tableBytes[readPos] == 123)
                    {
                        // An escape is '{', a type byte, and an index stored plus one, so byte 188
                        // names counters[187]. Type 1 inserts that number. Any other type t
                        // inserts entry argIndex of table 257 - t, so types 2 and 3 reach
                        // outputBlocks.
                        int argIndex = tableBytes[readPos + 2] - 1 & 0xff;
                        int argLength;
                        if (tableBytes[readPos + 1] == 1)
                        {
                            argLength = formatInt(counters[argIndex], 10, 0);
                            // formatInt leaves its digits in chars, so a number escape overwrites
                            // whatever chars held.
                            for (int i3 = 0; i3 < argLength; i3++)
                            {
                                outBytes[outPos++] = (byte)chars[i3];
                            }

                        } else
                        {
                            // The nested call writes into the same outBytes at outPos, and outPos
                            // then moves past the inserted text.
                            argLength = decodeTextBytes(outBytes, outPos, 257 - tableBytes[readPos + 1], argIndex);
                            outPos += argLength;
                        }
                        outCount += argLength;
                        readPos += 2;
                        // The escape's two extra bytes count against the entry length, so both
                        // readPos and j2 skip them.
                        j2 += 2;
                    } else
                    {
                        outBytes[outPos++] = tableBytes[readPos];
                        outCount++;
                    }
                    readPos++;
                }

                // The terminator is not counted in the result, and a nested call's terminator is
                // overwritten by the text after it. If entryId is not below the table's count,
                // nothing is written and 0 is returned.
                outBytes[outPos] = 0;
                break;
            }
            readPos += entryLength;
        }

        return outCount;
    }

    /**
     * Same table format and escapes as decodeTextBytes, but each byte is widened unsigned into a
     * char. outChars needs room for the expanded text plus a terminator.
     */
    private static int decodeTextChars(char outChars[], int outPos, int tableId, int entryId)
    {
        int outCount = 0;
        byte tableBytes[];
        int j1;
        int readPos;
        if (tableId >= 254)
        {
            tableBytes = outputBlocks[1 - (tableId - 254)];
            readPos = 0;
        } else
        {
            tableBytes = textData;
            readPos = textData[state[25] + (tableId << 1)] & 0xff | (textData[state[25] + (tableId << 1) + 1] & 0xff) << 8;
        }
        int entryTotal = tableBytes[readPos] & 0xff;
        readPos++;
        for (j1 = 0; j1 < entryTotal; j1++)
        {
            int entryLength = tableBytes[readPos] & 0xff | (tableBytes[readPos + 1] & 0xff) << 8;
            readPos += 2;
            if (j1 == entryId)
            {
                for (int j2 = 0; j2 < entryLength; j2++)
                {
                    if (tableBytes[readPos] == 123)
                    {
                        int argIndex = tableBytes[readPos + 2] - 1 & 0xff;
                        int argLength;
                        if (tableBytes[readPos + 1] == 1)
                        {
                            // Type 1 inserts counters[argIndex] in decimal without leading zeros.
                            argLength = formatInt(counters[argIndex], 10, 0);
                            for (int i3 = 0; i3 < argLength; i3++)
                            {
                                outChars[outPos++] = chars[i3];
                            }

                        } else
                        {
                            // Nested tables expand in place; for example an escape with type 2 and
                            // index byte 4 inserts block-0 entry 3.
                            argLength = decodeTextChars(outChars, outPos, 257 - tableBytes[readPos + 1], argIndex);
                            outPos += argLength;
                        }
                        outCount += argLength;
                        readPos += 2;
                        j2 += 2;
                    } else
                    {
                        outChars[outPos++] = (char)(tableBytes[readPos] & 0xff);
                        outCount++;
                    }
                    readPos++;
                }

                outChars[outPos] = 0;
                break;
            }
            readPos += entryLength;
        }

        return outCount;
    }

    /**
     * Width in pixels of textCount characters from textBegin in the given font, with the same
     * advance rules as drawText. Two glyphs 5 pixels wide with spacing 1 give 12; a character
     * without a glyph advances spacing + 4.
     */
    private static int measureText(int fontId, char textChars[], int textBegin, int textCount)
    {
        int textWidth = 0;
        byte glyphs[];
        byte charSpacing = data[state[23] + fontId * 6 + 3];
        // Byte 0 of the font's 6-byte record names its image set, whose imageMeta is the glyph
        // table.
        glyphs = imageMeta[data[state[23] + fontId * 6] & 0xff];
        int charPos;
        int charCode;
        for (charPos = textBegin; textCount > 0; textCount--)
        {
            // Codes 192 to 252 map through accentTable to a base character. Only the base width
            // counts, because the accent drawn above it adds no advance.
            if ((charCode = textChars[charPos] & 0xff) >= 192 && charCode <= 252)
            {
                charCode = accentTable[(charCode - 192 & 0x3f) << 1] & 0xff;
            }
            // The first 256 bytes map a character code to a glyph number, 255 for none; glyph
            // records start at byte 256, 6 bytes each, width first.
            if ((glyphs[charCode] & 0xff) != 255)
            {
                textWidth += glyphs[(glyphs[charCode] & 0xff) * 6 + 256] + charSpacing;
            } else
            {
                textWidth += charSpacing + 4;
            }
            charPos++;
        }

        return textWidth;
    }

    /**
     * Draws textCount characters in font fontId. Anchor bits follow the Graphics constants: 8
     * right, 1 horizontal centre, 0x20 bottom, 2 vertical centre; without them x, y is the
     * top-left.
     */
    private static void drawText(int drawX, int drawY, int fontId, char textChars[], int textBegin, int textCount, int imageVariant, int anchorBits)
    {
        int textWidth = 0;
        int fontHeight = data[state[23] + fontId * 6 + 2] & 0xff;
        // Font fontId is a 6-byte record at state[23]: byte 0 is the image set, byte 2 the line
        // height, and byte 3 the signed extra spacing. A value of 255 in byte 5 forces image
        // variant 0.
        byte charSpacing = data[state[23] + fontId * 6 + 3];
        if ((data[state[23] + fontId * 6 + 5] & 0xff) == 255)
        {
            imageVariant = 0;
        }
        Image image = images[data[state[23] + fontId * 6] & 0xff][imageVariant];
        byte glyphs[];
        // A font set without metadata draws nothing.
        if ((glyphs = imageMeta[data[state[23] + fontId * 6] & 0xff]) != null)
        {
            if ((anchorBits & 9) != 0)
            {
                textWidth = measureText(fontId, textChars, textBegin, textCount);
                if ((anchorBits & 8) != 0)
                {
                    drawX -= textWidth;
                } else
                {
                    drawX -= textWidth >> 1;
                }
            }
            if ((anchorBits & 0x20) != 0)
            {
                drawY -= fontHeight;
            }
            if ((anchorBits & 2) != 0)
            {
                drawY -= fontHeight >> 1;
            }
            int metaLength = glyphs.length;
            // baseline is the line's bottom edge, and glyph offsets are measured up from it.
            int baseline = drawY + fontHeight;
            for (int charPos = textBegin; textCount > 0; textCount--)
            {
                int accentFromEnd = 0;
                int charCode;
                // Accented characters map to a base glyph plus an accent glyph drawn above it
                if ((charCode = textChars[charPos] & 0xff) >= 192 && charCode <= 252)
                {
                    int accentEntry = (charCode - 192 & 0x3f) << 1;
                    accentFromEnd = accentTable[accentEntry + 1];
                    charCode = accentTable[accentEntry] & 0xff;
                }
                // Glyph record: width, height, x and y in the sheet, then how far the glyph's left
                // edge lies left of the pen and its top above the baseline.
                if ((glyphs[charCode] & 0xff) != 255)
                {
                    int glyphOfs = (glyphs[charCode] & 0xff) * 6 + 256;
                    graphics.setClip(drawX - glyphs[glyphOfs + 4], baseline - glyphs[glyphOfs + 5], glyphs[glyphOfs], glyphs[glyphOfs + 1]);
                    graphics.drawImage(image, drawX - glyphs[glyphOfs + 4] - (glyphs[glyphOfs + 2] & 0xff), baseline - glyphs[glyphOfs + 5] - (glyphs[glyphOfs + 3] & 0xff), 20);
                    if (accentFromEnd > 0)
                    {
                        // The accent's record sits accentFromEnd bytes before the end of the
                        // metadata. The accent is centred over the base glyph and drawn 2 pixels
                        // above it.
                        int accentOfs = metaLength - accentFromEnd;
                        graphics.setClip(drawX - glyphs[glyphOfs + 4] + ((glyphs[glyphOfs] - glyphs[accentOfs]) / 2), baseline - (glyphs[glyphOfs + 1] + glyphs[accentOfs + 1]) - 2, glyphs[accentOfs], glyphs[accentOfs + 1]);
                        graphics.drawImage(image, drawX - glyphs[glyphOfs + 4] + ((glyphs[glyphOfs] - glyphs[accentOfs]) / 2) - (glyphs[accentOfs + 2] & 0xff), (baseline - (glyphs[glyphOfs + 1] + glyphs[accentOfs + 1]) - (glyphs[accentOfs + 3] & 0xff)) - 2, 20);
                    }
                    // The pen advances by the glyph width plus the font spacing, matching
                    // measureText.
                    drawX += glyphs[glyphOfs] + charSpacing;
                } else
                {
                    drawX += charSpacing + 4;
                }
                charPos++;
            }

        }
    }

    // Writes the last numDigits decimal digits of formatValue into chars, keeping leading zeros
    // only when keepZeros != 0; returns the number of characters written.
    private static int formatInt(int formatValue, int numDigits, int keepZeros)
    {
        // Examples: formatInt(42, 4, 0) gives "42", formatInt(42, 4, 1) gives "0042", and
        // formatInt(-7, 3, 0) gives "-7".
        int outLen = 0;
        if (formatValue < 0)
        {
            chars[outLen] = '-';
            formatValue = -formatValue;
            outLen++;
        }
        int divisor = 1;
        int j1;
        // divisor becomes 10^(numDigits-1), which overflows int for numDigits above 10. Digits
        // above the last numDigits are dropped.
        for (j1 = numDigits - 1; j1 > 0; j1--)
        {
            divisor *= 10;
        }

        for (j1 = numDigits; j1 > 0; j1--)
        {
            int digitValue = (formatValue / divisor) % 10;
            // The last digit is written even when it is zero, so 0 formats as "0".
            if (j1 == 1 || keepZeros != 0 || digitValue != 0)
            {
                chars[outLen] = (char)(digitValue + 48);
                keepZeros = 1;
                outLen++;
            }
            divisor /= 10;
        }

        return outLen;
    }

    /**
     * Draws a stretchable grid of elements, a nine-slice for 3 by 3: corner and edge cells keep
     * their sizes while the middle row and column repeat to fill gridW by gridH.
     */
    private static void drawGrid(int gridOfs, int gridX, int gridY, int gridW, int gridH, int gridCols, int gridRows)
    {
        int colWidths[] = 
        {
            0, 0, 0
        };
        int rowHeights[] = 
        {
            0, 0, 0
        };
        // Cell elements start after one header byte. gridCols and gridRows must be at most 3.
        int firstCell = ++gridOfs;
        for (int i2 = 0; i2 < gridRows; i2++)
        {
            for (int j2 = 0; j2 < gridCols; j2++)
            {
                // Column widths come from the first row and row heights from the first column.
                if (i2 == 0)
                {
                    colWidths[j2] = measureWidth(gridOfs);
                }
                if (j2 == 0)
                {
                    rowHeights[i2] = measureHeight(gridOfs);
                }
                gridOfs += elementSize(gridOfs);
            }

        }

        int cellOfs = firstCell;
        int penY = gridY;
        for (int i3 = 0; i3 < gridRows; i3++)
        {
            int rowRepeats = 1;
            if (i3 == 1)
            {
                // Middle repeats: with gridH 40, edge rows 8 and a middle row of 10, (40 - 16) /
                // 10 + 1 gives 3 copies; the bottom row is then placed flush with the bottom edge,
                // so the last copy partly lies under it.
                rowRepeats = ((gridH - (rowHeights[0] + rowHeights[2])) / rowHeights[1]) + 1;
            }
            int rowStart = cellOfs;
            for (; rowRepeats > 0; rowRepeats--)
            {
                int penX = gridX;
                // Each repeat of the middle row walks that row's elements again. After the loop,
                // cellOfs points at the next row.
                cellOfs = rowStart;
                for (int l4 = 0; l4 < gridCols; l4++)
                {
                    int colRepeats = 1;
                    if (l4 == 1)
                    {
                        colRepeats = ((gridW - (colWidths[0] + colWidths[2])) / colWidths[1]) + 1;
                    }
                    for (; colRepeats > 0; colRepeats--)
                    {
                        drawElement(cellOfs, false, penX, penY, colWidths[l4], rowHeights[i3], 0);
                        penX += colWidths[l4];
                    }

                    if (l4 == 1)
                    {
                        // After the middle column the pen jumps to the right edge minus the last
                        // column's width.
                        penX = (gridX + gridW) - colWidths[2];
                    }
                    cellOfs += elementSize(cellOfs);
                }

                penY += rowHeights[i3];
            }

            if (i3 == 1)
            {
                penY = (gridY + gridH) - rowHeights[2];
            }
        }

    }

    /**
     * Natural width of the element at buffer[elementOfs]: frame, image or repeated-image width,
     * the stored width of boxes, text and numbers, the first child for a vertical strip (11), and
     * the first three children for a grid (4) or horizontal strip (10). Other types are 0.
     */
    private static int measureWidth(int elementOfs)
    {
        int elementW = 0;
        switch (buffer[elementOfs] & 0xff)
        {
            default:
                break;

            case 1:
                elementW = getFrameWidth(buffer[elementOfs + 2] & 0xff, buffer[elementOfs + 3] & 0xff);
                break;

            case 3:
                elementW = getImageWidth(buffer[elementOfs + 2] & 0xff);
                break;

            case 6:
                elementW = getImageWidth(buffer[elementOfs + 2] & 0xff) * (buffer[elementOfs + 3] & 0xff);
                break;

            case 5:
                elementW = buffer[elementOfs + 2] & 0xff;
                break;

            case 7:
            case 8:
            case 12:
                elementW = buffer[elementOfs + 2] & 0xff;
                break;

            case 11:
                elementOfs++;
                elementW += measureWidth(elementOfs);
                break;

            case 4:
            case 10:
                elementOfs++;
                for (int k = 0; k < 3; k++)
                {
                    elementW += measureWidth(elementOfs);
                    elementOfs += elementSize(elementOfs);
                }

                break;
            }
        return elementW;
    }

    /**
     * Natural height: for a grid (4) the first cell of each row, for a vertical strip (11) the sum
     * of its three children, for a horizontal strip (10) its first child.
     */
    private static int measureHeight(int elementOfs)
    {
        int elementH = 0;
        switch (buffer[elementOfs] & 0xff)
        {
            default:
                break;

            case 1:
                elementH = getFrameHeight(buffer[elementOfs + 2] & 0xff, buffer[elementOfs + 3] & 0xff);
                break;

            case 3:
                elementH = getImageHeight(buffer[elementOfs + 2] & 0xff);
                break;

            case 6:
                elementH = getImageHeight(buffer[elementOfs + 2] & 0xff);
                break;

            case 5:
                elementH = buffer[elementOfs + 3] & 0xff;
                break;

            case 7:
            case 8:
            case 12:
                elementH = buffer[elementOfs + 3] & 0xff;
                break;

            case 10:
                elementOfs++;
                elementH += measureHeight(elementOfs);
                break;

            case 4:
                elementOfs++;
                for (int k = 0; k < 3; k++)
                {
                    elementH += measureHeight(elementOfs);
                    // Three elements per row are skipped so the next pass reads the next row's
                    // first cell.
                    for (int l = 0; l < 3; l++)
                    {
                        elementOfs += elementSize(elementOfs);
                    }

                }

                break;

            case 11:
                elementOfs++;
                for (int k = 0; k < 3; k++)
                {
                    elementH += measureHeight(elementOfs);
                    elementOfs += elementSize(elementOfs);
                }

                break;
            }
        return elementH;
    }

	/**
	 * Draws the element at buffer[offset] in the cell cmdX, cmdY, cmdW by cmdH. anchor 0 aligns
	 * left, 1 right and 2 centre. useDims true makes a box fill the cell, false uses its stored
	 * size.
	 */
	private static void drawElement(int offset, boolean useDims, int cmdX, int cmdY, int cmdW, int cmdH, int anchor)
	{
		// The clip starts as the cell, so grid cells stay inside their slice.
		graphics.setClip(cmdX, cmdY, cmdW, cmdH);
		int placement = 4;
		// placement is the Graphics anchor: 4 left, 8 right with x moved to the right edge, 1
		// centre with x moved to the middle.
		if (anchor == 1) {
			placement = 8;
			cmdX += cmdW;
		} else if (anchor == 2) {
			placement = 1;
			cmdX += cmdW / 2;
		}
		switch (buffer[offset] & 0xff) {
		case 1:
			if (buffer[offset + 1] != 0)
				drawSprite(cmdX, cmdY, buffer[offset + 2] & 0xff, buffer[offset + 3] & 0xff, buffer[offset + 4] & 0xff, placement);
			break;

		case 3:
			if (buffer[offset + 1] != 0)
				drawImage(cmdX, cmdY, buffer[offset + 2] & 0xff, buffer[offset + 3] & 0xff, placement);
			break;

		case 4:
			drawGrid(offset, cmdX, cmdY, cmdW, cmdH, 3, 3);
			break;

		case 5:
			// Box layout: byte 1 flags (bit 0 shown, bit 1 no fill, bit 2 rounded), 2 and 3 the
			// stored size, 4 to 6 fill RGB, 7 to 9 border RGB, 10 to 12 shadow RGB, and byte 13
			// with bit 7 for a shadow and the corner size in its low 7 bits.
			if ((buffer[offset + 1] & 1) == 0)
				break;
			if (!useDims) {
				cmdW = buffer[offset + 2] & 0xff;
				cmdH = buffer[offset + 3] & 0xff;
			}
			// Boxes draw with the full 128 by 149 clip, so they may extend past the cell.
			graphics.setClip(0, 0, 128, 149);
			// The shadow is the box shape offset one pixel right and down, drawn before the fill.
			if (buffer[offset + 13] < 0) {
				graphics.setColor(buffer[offset + 10] & 0xff, buffer[offset + 11] & 0xff, buffer[offset + 12] & 0xff);
				if ((placement & 1) != 0)
					cmdX -= cmdW >> 1;
				graphics.fillRect(cmdX + 1, cmdY + 1, cmdW, cmdH);
			}
			int cornerRadius = buffer[offset + 13] & 0x7f;
			if ((buffer[offset + 1] & 2) == 0) {
				graphics.setColor(buffer[offset + 4] & 0xff, buffer[offset + 5] & 0xff, buffer[offset + 6] & 0xff);
				// A centred box is shifted once, either here or in the shadow branch.
				if ((placement & 1) != 0 && buffer[offset + 13] >= 0)
					cmdX -= cmdW >> 1;
				if ((buffer[offset + 1] & 4) == 0)
					graphics.fillRect(cmdX, cmdY, cmdW, cmdH);
				else
					graphics.fillRoundRect(cmdX, cmdY, cmdW, cmdH, cornerRadius, cornerRadius);
			}
			graphics.setColor(buffer[offset + 7] & 0xff, buffer[offset + 8] & 0xff, buffer[offset + 9] & 0xff);
			// The border is drawn one pixel smaller so its right and bottom lines stay inside cmdW
			// by cmdH.
			if ((buffer[offset + 1] & 4) == 0)
				graphics.drawRect(cmdX, cmdY, cmdW - 1, cmdH - 1);
			else
				graphics.drawRoundRect(cmdX, cmdY, cmdW - 1, cmdH - 1, cornerRadius, cornerRadius);
			break;

		case 6:
			if (buffer[offset + 1] == 0)
				break;
			int fillValue = 0;
			// the bar width shrinks in proportion to the 32-bit fill value
			if ((fillValue = ((buffer[offset + 5] & 0xff) << 24 | (buffer[offset + 6] & 0xff) << 16 | (buffer[offset + 7] & 0xff) << 8 | buffer[offset + 8] & 0xff)) < buffer[offset + 4]) {
				cmdW = fillValue * cmdW / buffer[offset + 4];
			}
			graphics.setClip(cmdX, cmdY, cmdW, cmdH);
			for (int count = buffer[offset + 3] & 0xff; count > 0; count--) {
				drawImage(cmdX, cmdY, buffer[offset + 2] & 0xff, buffer[offset + 9] & 0xff, placement);
				cmdX += getImageWidth(buffer[offset + 2] & 0xff);
			}

			break;

		case 7:
			if (buffer[offset + 1] == 0)
				break;
			// Text element: byte 4 table, 5 entry, 6 font, 7 variant, drawn from the top of the
			// cell.
			int txtLen = decodeTextChars(charBuffer, 0, buffer[offset + 4] & 0xff, buffer[offset + 5] & 0xff);
			drawText(cmdX, cmdY, buffer[offset + 6] & 0xff, charBuffer, 0, txtLen, buffer[offset + 7] & 0xff, 0x10 | placement);
			break;

		case 8:
			if (buffer[offset + 1] == 0)
				break;
			txtLen = decodeTextChars(charBuffer, 0, buffer[offset + 4] & 0xff, buffer[offset + 5] & 0xff);
			// the text is wrapped again only when the element or its text changed
			if (state[28] != ((offset << 16) | (((buffer[offset + 4] & 0xff) << 8) | buffer[offset + 5] & 0xff))) {
				state[28] = ((offset << 16) | (((buffer[offset + 4] & 0xff) << 8) | buffer[offset + 5] & 0xff));
				int font = buffer[offset + 6] & 0xff;
				int areaHeight = cmdH;
				int areaWidth = cmdW;
				// Line height is byte 1 of the font record plus its signed byte 4, and state[31]
				// is the number of lines that fit the cell.
				int lineHeight = (data[state[23] + font * 6 + 1] & 0xff) + data[state[23] + font * 6 + 4];
				state[31] = areaHeight / lineHeight;
				int lineStart = 0;
				int breakPos = -1;
				int lineCount = 0;
				boolean breakFlg = false;
				for (int pos = 0; pos < txtLen; pos++) {
					char c = (char) (charBuffer[pos] & 0xff);
					// Break candidates are spaces, backslashes and the last character; the text up
					// to the candidate is measured from the chars copy of the line.
					if (pos == txtLen - 1 || c == ' ' || c == '\\') {
						int lineWidth = measureText(font, chars, 0, pos - lineStart);
						if (pos == txtLen - 1) {
							if (lineWidth >= areaWidth)
								breakFlg = true;
						} else if (lineWidth < areaWidth) {
							breakPos = pos;
						} else {
							breakFlg = true;
						}
					}
					if (c == '\\')
						breakFlg = true;
					chars[pos - lineStart] = c;
					if (breakFlg) {
						if (breakPos == -1) {
							// no space fits: cut the line at the last character that fits
							while (measureText(font, chars, 0, pos - lineStart + 1) >= areaWidth)
								pos--;
							breakPos = pos;
							c = (char) (charBuffer[pos] & 0xff);
						}
						// A line includes its break character; a backslash ending is flagged in
						// bit 16 so drawing drops it.
						lineLengths[lineCount] = breakPos - lineStart + 1;
						if (c == '\\')
							lineLengths[lineCount] |= 0x10000;
						lineStart = breakPos + 1;
						// Scanning resumes after the break, and chars is refilled from the new
						// line start.
						pos = breakPos;
						lineCount++;
						breakPos = -1;
						breakFlg = false;
					}
				}

				// Whatever follows the last break becomes the last line.
				if (txtLen - lineStart > 0) {
					lineLengths[lineCount] = txtLen - lineStart;
					lineCount++;
				}
				state[29] = lineCount;
				// counters[253] and [254] tell the script whether earlier or later pages exist.
				if (state[30] <= 0)
					counters[253] = 0;
				else
					counters[253] = 1;
				if (state[30] + state[31] >= state[29])
					counters[254] = 0;
				else
					counters[254] = 1;
			}
			int firstLine = state[30];
			int textOfs = 0;
			int rowHeight = (data[state[23] + (buffer[offset + 6] & 0xff) * 6 + 1] & 0xff) + data[state[23] + (buffer[offset + 6] & 0xff) * 6 + 4];
			// Every line advances textOfs, but only lines state[30] to state[30] + state[31] - 1
			// are drawn, each without a trailing space.
			for (int line = 0; line < state[29]; line++) {
				int lineLen = lineLengths[line];
				if ((lineLen & 0x10000) != 0)
					lineLen = (lineLen & 0xffff) - 1;
				if (lineLen > 0 && charBuffer[textOfs + lineLen - 1] == ' ')
					lineLen--;
				if (line >= firstLine && line < firstLine + state[31]) {
					drawText(cmdX, cmdY, buffer[offset + 6] & 0xff, charBuffer, textOfs, lineLen, buffer[offset + 7] & 0xff, placement);
					cmdY += rowHeight;
				}
				textOfs += lineLengths[line] & 0xffff;
			}

			break;

		case 10:
			drawGrid(offset, cmdX, cmdY, cmdW, cmdH, 3, 1);
			break;

		case 11:
			drawGrid(offset, cmdX, cmdY, cmdW, cmdH, 1, 3);
			break;

		case 12:
			if (buffer[offset + 1] != 0) {
				// Number element: bytes 6 to 9 a big-endian value, byte 2 the digit count, byte 3
				// keep leading zeros, byte 4 font, byte 5 variant.
				txtLen = formatInt((buffer[offset + 6] & 0xff) << 24 | (buffer[offset + 7] & 0xff) << 16 | (buffer[offset + 8] & 0xff) << 8 | buffer[offset + 9] & 0xff, buffer[offset + 2], buffer[offset + 3]);
				drawText(cmdX, cmdY, buffer[offset + 4] & 0xff, chars, 0, txtLen, buffer[offset + 5] & 0xff, 0x10 | placement);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Byte length of the element at offset, so walks can step to the next element. Grids count one
	 * header byte plus their children, nine for type 4 and three for types 10 and 11; unknown
	 * types give 0.
	 */
	private static int elementSize(int offset)
	{
		int size = 0;
		switch (buffer[offset] & 0xff) {
		case 1:
			size = 5;
			break;

		case 3:
			size = 4;
			break;

		case 5:
			size = 15;
			break;

		case 6:
			size = 10;
			break;

		case 7:
		case 8:
			size = 9;
			break;

		case 12:
			size = 10;
			break;

		case 4:
			offset++;
			size++;
			// offset + size - 1 is the start of the next child, because offset was already moved
			// past the header byte.
			for (int part = 0; part < 9; part++)
				size += elementSize(offset + size - 1);

			break;

		case 10:
		case 11:
			offset++;
			size++;
			for (int part = 0; part < 3; part++)
				size += elementSize(offset + size - 1);

			break;
		}
		return size;
	}

	/**
	 * Restores buffer from the element table in data, dropping every patch readRecords made.
	 */
	private static void copyData() {
		int length = state[23] - state[22];
		System.arraycopy(data, state[22], buffer, 0, length);
	}

	/**
	 * Reads a patch list at state[19] and writes bytes into elements in buffer. Each patch is an
	 * element slot, a byte skip and a spec whose low 3 bits give the byte count and whose bit 7
	 * takes the bytes from a counter named by the next byte. With apply false the list is only
	 * stepped over.
	 */
	private static void readRecords(boolean apply) {
		int count = readByte();
		for (int rec = 0; rec < count; rec++) {
			int slot = readByte();
			int skip = readByte();
			// The element's offset is the 16-bit entry at buffer[2 * slot]; the patch starts skip
			// + 1 bytes into the element, past its type byte.
			int pos = skip + 1 + (buffer[slot << 1] & 0xff | (buffer[(slot << 1) + 1] & 0xff) << 8);
			int spec = readByte();
			int src = 0;
			if ((spec & 0x80) != 0)
				src = readByte();
			// Example: spec 0x84 with counters[src] at 0x01020304 writes 01, 02, 03 and 04.
			for (int n = 0; n < (spec & 7); n++) {
				int value;
				// bytes come either from a counter, most significant first, or from the stream
				if ((spec & 0x80) != 0)
					value = counters[src] >> ((spec & 7) - 1 - n << 3) & 0xff;
				else
					value = readByte();
				if (apply)
					buffer[pos] = (byte) value;
				pos++;
			}

		}

	}

	/**
	 * Returns the data offset of the binding block of the target-th selectable instance on the
	 * screen, or -1 when there is none. The header is skipped as in drawScene, using the script
	 * cursor state[20].
	 */
	private static int findTarget(int target)
	{
		state[37] = -1;
		if (state[24] >= 0) {
			state[20] = state[24];
			state[20] += 7;
			int len = readAltByte();
			state[20] += len;
			state[20] += 2;
			len = readAltByte();
			state[20] += len;
			len = readAltByte();
			state[20] += len;
			scanTree(target, 0);
		}
		return state[37];
	}

	/**
	 * Walks the same layout drawNode reads without drawing anything. The two must stay in step.
	 */
	private static int scanTree(int target, int index)
	{
		int type = readAltByte();
		state[20] += 8;
		int children = 0;
		// Containers: after the child count, one byte each for the element (bit 7), the alternate
		// element (bit 6) and the scroll marker (bit 5).
		if ((type & 3) < 2) {
			children = readAltByte();
			if ((type & 0x80) != 0)
				state[20]++;
			if ((type & 0x40) != 0)
				state[20]++;
			if ((type & 0x20) != 0)
				state[20]++;
		} else if ((type & 3) == 3) {
			// Instances: the sub-tree byte, the patch list and, with bit 7 set, the binding block
			// of a 4-byte word and a length-prefixed entry list. Only such instances are numbered.
			state[20]++;
			int count = readAltByte();
			for (int n = 0; n < count; n++) {
				state[20] += 2;
				int spec = readAltByte();
				if ((spec & 0x80) != 0)
					state[20]++;
				else if ((spec & 0x80) == 0)
					state[20] += spec & 7;
			}

			if ((type & 0x80) != 0) {
				if (target == index)
					state[37] = state[20];
				state[20] += 4;
				int len = readAltByte();
				state[20] += len;
				index++;
			}
			return index;
		} else {
			// Leaves: an element byte and a role/anchor byte, with no children.
			state[20] += 2;
			children = 0;
		}
		for (int n = 0; n < children; n++)
			index = scanTree(target, index);

		return index;
	}

	/**
	 * Draws a node and its children from data at state[19] and returns the next selectable index.
	 * Each node starts with a type byte and four 16-bit values x, y, width and height relative to
	 * the parent; the low two type bits pick container (0 or 1), leaf (2) or instance (3).
	 */
	private static int drawNode(int index, int mode, int baseX, int baseY, boolean draw, boolean selected)
	{
		int[] rect = nodeRect;
		int type = readByte();
		for (int n = 0; n < 4; n++) {
			int value = data[state[19]] & 0xff | (data[state[19] + 1] & 0xff) << 8;
			state[19] += 2;
			rect[n] = value;
		}
		// When scrolling, rows outside 0..values[8] get mode 2. That mode skips drawing but
		// still walks the children, so selectable indices stay counted.
		if ((mode & 1) != 0) {
			// Only the node directly under a scroll container is shifted; its children get mode 0,
			// or 2 when it is hidden, and are placed relative to it.
			mode = 0;
			rect[0] -= values[1];
			rect[1] -= values[6];
			if (values[7] > 0 && (rect[1] < 0 || rect[1] >= values[8]))
				mode = 2;
		}
		rect[0] += baseX;
		rect[1] += baseY;
		// x and y are copied out because nodeRect is shared and child calls overwrite it.
		int x = rect[0];
		int y = rect[1];
		int element;
		int childCount;
		int roleAnchor;
		// Containers: bit 7 an element drawn behind the children, bit 6 an alternate used inside a
		// selected instance, bit 5 makes the children scroll (mode 1), bit 4 shifts this node by
		// the first scanner's value.
		if ((type & 3) < 2) {
			int altElement = 255;
			element = 255;
			childCount = readByte();
			if ((type & 0x80) != 0)
				element = readByte();
			if ((type & 0x40) != 0)
				altElement = readByte();
			if (instanceSelected && altElement != 255)
				element = altElement;
			if ((type & 0x20) != 0) {
				readByte();
				mode = 1;
			}
			if ((type & 0x10) != 0)
				x -= values[1];
			// slots 4..7 keep the rectangle as read
			System.arraycopy(rect, 0, rect, 4, 4);
			roleAnchor = 0;

		} else if ((type & 3) == 3) {
			// Instances draw a shared sub-tree from the table at state[21], first applying their
			// own patch list.
			int sub = readByte();
			copyData();
			readRecords(true);
			if ((type & 0x80) != 0) {
				// With state[35] at 0 every instance counts as selected, otherwise only the one
				// whose index equals state[34]. Only the live screen records its binding offset in
				// state[36]; the outer screen drawn during a session does not.
				if (state[35] == 0 || state[34] == index) {
					instanceSelected = true;
					if (!inSession || state[39] != snapshots[1][5])
						state[36] = state[19];
				}
				state[19] += 4;
				int len = readByte();
				state[19] += len;
				index++;
			}
			int savedPos = state[19];
			// The sub-tree table holds 16-bit offsets; the sub-tree starts with a skipped byte and
			// its own patch list, applied only for the selected instance.
			state[19] = data[state[21] + (sub << 1)] & 0xff | (data[state[21] + (sub << 1) + 1] & 0xff) << 8;
			readByte();
			readRecords(instanceSelected);
			if (draw)
				drawNode(index, mode, x, y, draw, instanceSelected);
			instanceSelected = false;
			// The table is restored so these patches do not reach siblings.
			copyData();
			state[19] = savedPos;
			return index;
		} else {
			element = readByte();
			roleAnchor = readByte();
			childCount = 0;
		}
		// For leaves, the low 2 bits of roleAnchor are the anchor and the higher bits a role code.
		if (element != 255 && (mode & 2) == 0) {
			// The element offset is the 16-bit entry at buffer[2 * element].
			int elemOfs = buffer[element << 1] & 0xff | (buffer[(element << 1) + 1] & 0xff) << 8;
			boolean visible = true;
			switch (state[18]) {
			case 1:
				switch (roleAnchor >> 2) {
				case 3:
					// Slots 4 to 7 hold the rectangle of the container drawn most recently, and
					// the animTable point (y, x) in a 160 by 90 field is scaled into that
					// rectangle minus the leaf's size. Example: x 80, container 120 wide, leaf 20
					// wide gives 80 * 100 / 160 = 50 pixels in.
					rect[0] = rect[4] + (GameCanvas.animTable[1][1] * (rect[6] - rect[2])) / 160;
					rect[1] = rect[5] + (GameCanvas.animTable[1][0] * (rect[7] - rect[3])) / 90;
					break;

				case 2:
					rect[0] = rect[4] + (GameCanvas.animTable[0][1] * (rect[6] - rect[2])) / 160;
					rect[1] = rect[5] + (GameCanvas.animTable[0][0] * (rect[7] - rect[3])) / 90;
					break;

				case 43:
				case 44:
				case 45:
				case 46:
				case 47:
				case 48:
				case 49:
				case 50:
				case 51:
				case 52:
				case 53:
					// Roles 43 to 53 place the leaf the same way at one of the eleven
					// GameCanvas.layoutPoints.
					rect[0] = rect[4] + ((GameCanvas.layoutPoints[(roleAnchor >> 2) - 43][1] & 0xff) * (rect[6] - rect[2])) / 160;
					rect[1] = rect[5] + ((GameCanvas.layoutPoints[(roleAnchor >> 2) - 43][0] & 0xff) * (rect[7] - rect[3])) / 90;
					break;

				case 6:
					// Roles 6 and 7 keep this rectangle for the kit stripes drawn after the walk.
					for (int n = 0; n < 8; n++)
						rectA[n] = (short) rect[n];

					break;

				case 7:
					for (int n = 0; n < 8; n++)
						rectB[n] = (short) rect[n];

					break;

				case 22:
					// Role 22 records box 0 and asks drawScene for its overlay.
					System.arraycopy(rect, 0, coordBank[0], 0, 8);
					flags[15] = 1;
					break;

				case 23:
					System.arraycopy(rect, 0, coordBank[1], 0, 8);
					break;

				case 12:
					// Role 12 records the info box and is not drawn itself; drawScene writes the
					// rotating info line into it.
					System.arraycopy(rect, 0, coordBank[3], 0, 8);
					flags[17] = 1;
					visible = false;
					break;

				case 20:
					// Role 20 centres image set 6 on the cursor position state[1], state[2].
					rect[0] = state[1] - (getImageWidth(6) >> 1);
					rect[1] = state[2] - (getImageHeight(6) >> 1);
					break;

				case 19:
					rect[1] -= rect[3] >> 2;
					// Records each item's centre in itemCentres, two ints per item, in order of
					// state[5].
					itemCentres[state[5] << 1] = rect[0] + (rect[2] >> 1);
					itemCentres[(state[5] << 1) + 1] = rect[1] + (rect[3] >> 1);
					if (state[5] == state[34]) {
						// The selected item uses the slot offsets of frame counters[16], the
						// others those of their own index.
						rect[0] = (rect[0] + (rect[2] >> 1)) - getSlotX(counters[16]);
						rect[1] = (rect[1] + (rect[3] >> 1)) - getSlotY(counters[16]);
					} else {
						rect[0] = (rect[0] + (rect[2] >> 1)) - getSlotX(state[5]);
						rect[1] = (rect[1] + (rect[3] >> 1)) - getSlotY(state[5]);
					}
					state[5]++;
					break;

				case 54:
					flags[18] = 1;
					break;

				case 25:
					graphics.setColor(0xabb48d);
					graphics.setClip(0, 0, 128, 149);
					// Role 25 fills a 25-pixel column from y 18 to the bottom of the 149-pixel
					// area.
					graphics.fillRect(rect[0], 18, 25, 131);
					break;

				case 24:
					if (!selected)
						rect[1] += 4;
					break;

				case 28:
					if (selected) {
						// Roles 26 to 28 hand the matching name and its alternative to ByteCodec
						// when the instance is selected, then recompose the texts.
						ByteCodec.set(nickname, 0, false);
						ByteCodec.set(altNickname, 0, true);
						composeText(state[39], 0);
					}
					break;

				case 27:
					if (selected) {
						ByteCodec.set(firstName, 0, false);
						ByteCodec.set(altFirstName, 0, true);
						composeText(state[39], 0);
					}
					break;

				case 26:
					if (selected) {
						ByteCodec.set(surname, 0, false);
						ByteCodec.set(altSurname, 0, true);
						composeText(state[39], 0);
					}
					break;

				case 42:
					// Only the first state[10] * state[11] items are drawn; later ones are still
					// counted.
					if (state[5] >= state[10] * state[11]) {
						state[5]++;
						visible = false;
						break;
					}
					state[5]++;
					break;

				case 29:
					if (state[5] >= state[10] * state[11]) {
						state[5]++;
						visible = false;
						break;
					}
					state[5]++;
					// Items run state[11] per row, so the seventh item with 5 per row belongs to
					// list row state[9] + 1.
					int row = state[9] + (state[5] - 1) / state[11];
					short kind = GameCanvas.matchEvents[row * 5];
					graphics.setClip(0, 0, 128, 149);
					// The event kind picks a filled rectangle in one of two colours, image set 9,
					// or a frame of sprite set 10.
					if (kind == 1) {
						graphics.setColor(0xffff00);
						graphics.fillRect(rect[0] + 1, rect[1] + 1, rect[2] - 2, rect[3] - 2);
					} else if (kind == 2) {
						graphics.setColor(0xff0000);
						graphics.fillRect(rect[0] + 1, rect[1] + 1, rect[2] - 2, rect[3] - 2);
					} else if (kind == 0)
						drawImage(rect[0], rect[1], 9, 0, 20);
					else if (kind == 3)
						drawSprite(rect[0], rect[1], 10, 1, 0, 20);
					else if (kind == 4)
						drawSprite(rect[0], rect[1], 10, 0, 0, 20);
					break;
				}
				break;

			case 2:
				switch (roleAnchor >> 2) {
				case 25:
					graphics.setColor(0xabb48d);
					graphics.setClip(0, 0, 128, 149);
					graphics.fillRect(rect[0], 18, 25, 131);
					break;

				default:
					break;
				}
				break;

			default:
				break;
			}
			// Only when roleAnchor is exactly 2 does a box use its own stored size instead of the
			// node's.
			if (visible && draw)
				drawElement(elemOfs, roleAnchor != 2, rect[0], rect[1], rect[2], rect[3], roleAnchor & 3);
		}
		// Children are placed relative to this node's x and y.
		for (int n = 0; n < childCount; n++)
			index = drawNode(index, mode, x, y, draw, selected);

		return index;
	}


    /**
     * Moves the screen's counter records between counters and menuBytes. The records follow the
     * first 7 header bytes: a length byte, then 6 bytes each (counter, flags, 32-bit little-endian
     * value). Bound counters (flag bit 6) copy to menuBytes[value] when write is true and back
     * when it is false; unbound ones take value as their start value only when reading.
     */
    private static void transferRecords(boolean write) {
        if (state[24] >= 0) {
            int resumePos = state[19];
            state[19] = state[24];
            state[19] += 7;
            // The length byte divided by 6 gives the record count, so 18 bytes hold 3 records.
            int count = readByte() / 6;
            for (int i = 0; i < count; i++) {
                int key = readByte();
                int flagsByte = readByte();
                limits[key] = (byte) flagsByte;
                int value = data[state[19]] & 255 | (data[state[19] + 1] & 255) << 8 | (data[state[19] + 2] & 255) << 16 | (data[state[19] + 3] & 255) << 24;
                state[19] += 4;
                if ((flagsByte & 64) != 0) {
                    if (write) {
                        menuBytes[value] = (byte) counters[key];
                    } else {
                        // The stored byte reads back signed, so 200 returns as -56.
                        counters[key] = menuBytes[value];
                    }
                } else if (!write) {
                    counters[key] = value;
                }
            }
            // The drawing cursor is restored, so this can run in the middle of an input or draw
            // pass.
            state[19] = resumePos;
        }
    }

    /**
     * Values above 127 are stored as negative bytes and read back masked by drawSoftKeys.
     */
    private static void setPair(int leftTable, int rightTable) {
        softKeyLabels[0] = (byte) leftTable;
        softKeyLabels[1] = (byte) rightTable;
    }

    /*-----------------------------------------------------------------
    Enter a nested segment, saving the current execution state once.
    -----------------------------------------------------------------*/
    public static void beginSession(int sessionLevel) {
        // Only the first call saves the outer screen; a call while a session is live replaces the
        // nested screen and keeps the same outer one.
        if (!inSession) {
            outerLevel = state[39];
            inSession = true;
            swapSnapshot();
        }
        // keepState true leaves counters, limits and state[32] as they are, so the nested screen
        // starts from the outer screen's counters.
        loadLevel(sessionLevel, true);
    }

    /*-----------------------------------------------------------------
    Leave the nested segment, restoring the saved execution state.
    -----------------------------------------------------------------*/
    public static void endSession() {
        // After this the outer screen is live again with the state it had at the last draw.
        swapSnapshot();
        inSession = false;
    }

    /*-----------------------------------------------------------------
    Save or restore execution state.
    -----------------------------------------------------------------*/
    private static void swapSnapshot() {
        // Trades the live screen with the stashed one: the live values go to slot state[32] ^ 1,
        // the other slot becomes live, and state[32] ends flipped. From state[32] = 0, the live
        // screen goes to slot 1, slot 0 is restored and state[32] becomes 1.
        state[32] ^= 1;
        snapshots[state[32]][0] = state[30];
        snapshots[state[32]][1] = state[31];
        snapshots[state[32]][2] = state[34];
        if (instanceSelected) {
            snapshots[state[32]][3] = 1;
        } else {
            snapshots[state[32]][3] = 0;
        }

        snapshots[state[32]][4] = state[36];
        snapshots[state[32]][5] = state[39];
        snapshots[state[32]][6] = state[21];
        snapshots[state[32]][7] = state[22];
        snapshots[state[32]][8] = state[23];
        snapshots[state[32]][9] = state[20];
        snapshots[state[32]][10] = state[24];
        snapshots[state[32]][11] = state[35];
        snapshots[state[32]][12] = state[29];
        snapshots[state[32]][13] = softKeyLabels[0];
        snapshots[state[32]][14] = softKeyLabels[1];
        for (int i = 0; i < 10; i++) {
            snapshots[state[32]][i + 15] = values[i];
        }
        state[32] ^= 1;
        state[30] = snapshots[state[32]][0];
        state[31] = snapshots[state[32]][1];
        state[34] = snapshots[state[32]][2];
        if (snapshots[state[32]][3] == 1) {
            instanceSelected = true;
        } else {
            instanceSelected = false;
        }

        state[36] = snapshots[state[32]][4];
        state[39] = snapshots[state[32]][5];
        state[21] = snapshots[state[32]][6];
        state[22] = snapshots[state[32]][7];
        state[23] = snapshots[state[32]][8];
        state[20] = snapshots[state[32]][9];
        state[24] = snapshots[state[32]][10];
        state[35] = snapshots[state[32]][11];
        state[29] = snapshots[state[32]][12];
        softKeyLabels[0] = (byte) snapshots[state[32]][13];
        softKeyLabels[1] = (byte) snapshots[state[32]][14];
        for (int i = 0; i < 10; i++) {
            values[i] = snapshots[state[32]][i + 15];
        }
        // The wrap cache belongs to the other screen, so it is cleared.
        state[28] = -1;
        state[32] ^= 1;
    }

    /*-----------------------------------------------------------------
    Move execution to a predefined segment.
    -----------------------------------------------------------------*/
    public static void loadLevel(int actionId, boolean keepState) {
        int i;
        if (!keepState) {
            // The leave hooks below look at state[39], the screen being left, before it is
            // replaced.
            state[32] = 0;
            inSession = false;
            switch (state[18]) {
                case 1:
                    switch (state[39]) {
                        case 5:
                            state[13] = 0;
                            state[14] = 0;
                            // Keeps the main menu selection so command 5 can restore it.
                            menuBytes[13] = (byte) state[34];
                            break;
                        case 6:
                        case 19:
                        case 51:
                            state[38] = state[39];
                            break;
                        case 9:
                            // flags[0] passes counters[7] + 1 on to event 22's purchase.
                            flags[0] = (byte) (counters[7] + 1);
                            break;
                        case 13:
                            if (GameCanvas.counters[2] == 1) {
                                writeSquadNames(GameCanvas.getTable(0), GameCanvas.getTable(1), 1);
                            }
                            // Bit 0 of the person's flags follows counters[77].
                            if ((counters[77] & 1) == 0) {
                                GameCanvas.flags[playerId][0] &= (byte) ~1;
                                break;
                            }
                            GameCanvas.flags[playerId][0] |= (byte) (counters[77] & 1);
                            break;
                        case 15:
                            GameCanvas.instructions[0] = (byte) counters[50];
                            GameCanvas.instructions[1] = (byte) counters[51];
                            break;
                        case 22:
                            // Screen 22's choices become a command for GameCanvas.sendCommand:
                            // both sides' slots and teams.
                            GameCanvas.commandBuffer[0] = 2;
                            GameCanvas.commandBuffer[1] = 0;
                            GameCanvas.commandBuffer[3] = GameCanvas.homeSlot;
                            GameCanvas.commandBuffer[4] = GameCanvas.guestSlot;
                            GameCanvas.commandBuffer[5] = 4;
                            GameCanvas.commandBuffer[6] = GameCanvas.homeTeam;
                            GameCanvas.commandBuffer[7] = GameCanvas.guestTeam;
                            GameCanvas.sendCommand();
                            break;
                        case 28:
                            {
                                // With byteState[2] equal to 2, this is 18 + 122 + 11 = 151.
                                int offset = 18 + GameCanvas.byteState[2] * 61 + 11;
                                if (GameCanvas.byteState[19] != counters[7]) {
                                    // planRoute is told about each stored value that changes, then
                                    // both are written back.
                                    GameCanvas.planRoute(131072);
                                }
                                if ((GameCanvas.teamData[GameCanvas.byteState[1]][offset] & 0xff) != counters[6]) {
                                    GameCanvas.planRoute(262144);
                                }
                                GameCanvas.byteState[19] = (byte) counters[7];
                                GameCanvas.teamData[GameCanvas.byteState[1]][offset] = (byte) counters[6];
                                break;
                            }
                        case 29:
                            {
                                GameCanvas.byteState[19] = (byte) counters[7];
                                int offset = 18 + GameCanvas.byteState[2] * 61 + 11;
                                GameCanvas.teamData[GameCanvas.byteState[1]][offset] = (byte) counters[6];
                                break;
                            }
                        case 30:
                        case 31:
                            // List positions are kept in menuBytes 14 to 16, and commands 30, 31,
                            // 33 and 34 restore them when coming back from screens 10 or 11.
                            menuBytes[14] = (byte) state[8];
                            menuBytes[15] = (byte) state[9];
                            menuBytes[16] = (byte) state[34];
                            break;
                        case 33:
                            // A substitution (flags[19]) or a stat swap (flags[20]) makes leaving
                            // rewrite the squad names in block 1.
                            if (flags[19] == 1) {
                                flags[19] = 0;
                                writeSquadNames(GameCanvas.getTable(0), GameCanvas.getTable(1), 1);
                                GameCanvas.planRoute(64);
                            } else if (flags[20] == 1) {
                                flags[20] = 0;
                                writeSquadNames(GameCanvas.getTable(0), GameCanvas.getTable(1), 1);
                            }
                            menuBytes[14] = (byte) state[8];
                            menuBytes[15] = (byte) state[9];
                            menuBytes[16] = (byte) state[34];
                            break;
                        case 44:
                            saveSettings();
                            break;
                        case 52:
                            menuBytes[18] = (byte) state[34];
                            break;
                        case 55:
                            GameCanvas.changeState2(3);
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    if (state[39] == 0) {
                        // Leaving stage-2 screen 0 keeps the selection and reruns step 1 of the
                        // stage.
                        selectedIndex = state[34];
                        loadStage(state[18], 1, -1);
                    }
                    break;
                default:
                    break;
            }
        }
        state[30] = 0;
        state[31] = 0;
        // state[33] keeps the previous selection; the new screen starts at item 0 with no binding
        // recorded and the wrap cache cleared.
        state[33] = state[34];
        state[34] = 0;
        instanceSelected = false;
        state[36] = -1;
        state[28] = -1;
        state[39] = actionId;
        state[17] = 1;
        // Header offsets are read again on every switch.
        state[21] = data[4] & 255 | (data[5] & 255) << 8;
        state[22] = data[6] & 255 | (data[7] & 255) << 8;
        state[23] = data[8] & 255 | (data[9] & 255) << 8;
        state[20] = data[2] & 255 | (data[3] & 255) << 8;

        // The screen table starts with a count byte and then 16-bit offsets; an id at or past the
        // count leaves state[24] at -1, so nothing is drawn and no records load.
        if (state[39] < (data[state[20]] & 255)) {
            state[20]++;
            state[20] = state[24] = data[state[20] + (state[39] << 1)] & 255 | (data[state[20] + (state[39] << 1) + 1] & 255) << 8;
            // Skips bytes 0 to 5 of the screen header; byte 6 is the selectable flag and byte 7
            // the length of the counter records.
            state[20] += 6;
            state[35] = readAltByte();
            int dCount = readAltByte();
            state[20] += dCount;
            state[26] = readAltByte();
            state[27] = readAltByte();
            // Bytes 2 and 3 of the record are the soft-key captions.
            setPair(data[state[24] + 2], data[state[24] + 3]);
            int rowIndex = 0;
            int scanIndex = 0;

            // Two scanners of five ints each fill values 0 to 4 and 5 to 9: position, current
            // value, max or -1 when absent, a 16-bit value, and the offset of the value list.
            while (rowIndex < 2) {
                values[scanIndex] = 0;
                values[scanIndex + 1] = 0;
                values[scanIndex + 2] = -1;

                int blockSize;
                if ((blockSize = readAltByte()) > 0) {
                    values[scanIndex + 2] = readAltByte();
                    int tempValue = data[state[20]] & 255 | (data[state[20] + 1] & 255) << 8;
                    state[20] += 2;
                    values[scanIndex + 3] = tempValue;
                    values[scanIndex + 4] = state[20];
                    state[20] += blockSize - 3;
                }
                rowIndex++;
                scanIndex += 5;
            }
        } else {
            state[24] = -1;
        }

        if (!keepState) {
            // Counters carry over into nested screens (keepState) but are cleared on a normal
            // switch.
            for (i = 0; i < 256; i++) {
                counters[i] = 0;
                limits[i] = 0;
            }
        }

        // Start values and bound menuBytes load before the entry setup, so the setup sees them.
        transferRecords(false);
        handleCommand(state[18], state[39]);
    }

    /*-----------------------------------------------------------------
    Update scanner counter from key state.
    -----------------------------------------------------------------*/
    private static void updateCounter(int keyState, int decKey, int scannerBase) {
        // Steps scanner scannerBase: decKey lowers the position and decKey * 2 raises it, within 0
        // and the maximum, and the current value is read again from the 16-bit list. With decKey 4
        // the keys 4 and 8 step it. A maximum of 0 or -1 leaves the scanner alone.
        if (values[scannerBase + 2] > 0) {
            if ((keyState & decKey) != 0) {
                values[scannerBase]--;
                if (values[scannerBase] < 0) {
                    values[scannerBase] = 0;
                }
            }

            if ((keyState & (decKey + decKey)) != 0) {
                values[scannerBase]++;
                if (values[scannerBase] > values[scannerBase + 2]) {
                    values[scannerBase] = values[scannerBase + 2];
                }
            }
            values[scannerBase + 1] = data[values[scannerBase + 4] + (values[scannerBase] << 1)] & 255 | (data[values[scannerBase + 4] + (values[scannerBase] << 1) + 1] & 255) << 8;
        }
    }

    /*-----------------------------------------------------------------
    Load settings from the record store.
    -----------------------------------------------------------------*/
    private static int loadSettings(int list) {
        // Reads the first record of store "menu1" into menuBytes (its first 20 bytes) and takes
        // selectedIndex and selectedCount from bytes 0 and 1, the same bytes that become
        // menuBytes[0] and [1]. Returns 0 on success, 1 when the store or record cannot be read
        // and 2 when closing fails.
        int errno;
        RecordStore rStore = null;
        // The parameter is ignored.
        errno = 0;
        try {
            rStore = RecordStore.openRecordStore(new StringBuffer().append("menu").append(1).toString(), false);
            System.gc();
            byte[] buf = new byte[22];
            RecordEnumeration enumeration = rStore.enumerateRecords(null, null, false);
            rStore.getRecord(enumeration.nextRecordId(), buf, 0);
            selectedIndex = buf[0];
            selectedCount = buf[1];
            int i = 0;
            int j = 0;
            while (i < 20) {
                menuBytes[i] = buf[j];
                i++;
                j++;
            }
        } catch (Exception e) {
            errno = 1;
        }

        System.gc();
        if (rStore != null) {
            try {
                rStore.closeRecordStore();
            } catch (Exception e) {
                errno = 2;
            }
        }
        return errno;
    }

    /*-----------------------------------------------------------------
    Save settings to the record store.
    -----------------------------------------------------------------*/
    public static int saveSettings() {
        // Replaces store "menu1" with one 20-byte record taken from menuBytes. Returns 0, or the
        // code of the last failing step: 1 when there was no store to delete, as on the first
        // save, 2 when creating or adding fails, 3 when closing fails.
        int errno;
        RecordStore rStore = null;
        errno = 0;
        System.gc();
        byte[] buf = new byte[22];
        buf[0] = (byte) selectedIndex;
        buf[1] = (byte) selectedCount;
        int k = 0;
        for (int i = 0; i < 20; i++, k++) {
            buf[k] = menuBytes[i];
        }

        try {
            RecordStore.deleteRecordStore("menu1");
        } catch (Exception e) {
            errno = 1;
        }

        try {
            rStore = RecordStore.openRecordStore("menu1", true);
            rStore.addRecord(buf, 0, 20);
        } catch (Exception e) {
            errno = 2;
        }

        if (rStore != null) {
            try {
                rStore.closeRecordStore();
            } catch (Exception e) {
                errno = 3;
            }
        }
        return errno;
    }

    /*-----------------------------------------------------------------
    Draw progress bar.
    -----------------------------------------------------------------*/
    public static void drawProgressBar(Graphics gContext, int current, int max) {
        // With state[40] at 0 the bar sits at (149 - 8) / 2 = 70: a 67 by 5 outline at x 30, y 72
        // and a fill at y 74 whose width is current * 64 / max, so 50 of 100 fills 32 pixels.
        // current is capped at max.
        int barTop;
        state[40] = 0;
        barTop = (149 - (state[40] + 8)) / 2;

        gContext.setClip(0, 0, 128, 149);
        gContext.setGrayScale(255);
        gContext.drawRect(30, barTop + 2 + state[40], 67, 5);

        if (current > 0) {
            if (current > max) {
                current = max;
            }
            int barWidth = (current << 6) / max;
            gContext.fillRect(32, barTop + 4 + state[40], barWidth, 2);
        }
    }

    /*-----------------------------------------------------------------
    Derive state[7] from the second scanner's offsets and the step
    value stored in its block.
    -----------------------------------------------------------------*/
    private static void computeRatio() {
        int stepSize;
        // This is the second scanner's list entry at index 1; stepSize must not be zero.
        stepSize = data[values[9] + 2] & 255 | (data[values[9] + 2 + 1] & 255) << 8;
        int total = values[6] + values[8];
        // Total 250 with stepSize 100 gives 1 + 2 = 3.
        state[7] = 1 + total / stepSize;
    }
	private static byte[][] byteTables;
	private static byte[][] byteBlocks;
	static {
		// Runs after the field initializers, so these arrays are replaced by new zeroed arrays of
		// the same sizes before any method uses them.
		state = new int[41];
		values = new int[10];
		flags = new byte[21];
		nodeRect = new int[8];
		softKeyLabels = new byte[2];
	}

	/**
	 * Dispatches one command. Group 1 picks by code and then always calls composeText, even for
	 * codes it does not handle. In group 2 only code 1 does anything. state[12] is cleared first,
	 * and only code 24 sets it back to 1.
	 */
	private static void handleCommand(int group, int code) {
		state[12] = 0;
		switch (group) {
			case 1:
				switch (code) {
					default:
						break;

					case 0:
						// Code 0 moves straight on to screen 2 when there are products to offer.
						if (moreGamesCount > 0) {
							loadLevel(2, false);
						}
						break;

					case 5:
						// flags[2] = 5 makes event 44 return to screen 5.
						flags[2] = 5;
						// menuHintTime, infoLineTime and, after the loop, cursorFrameTime all take this same
						// reading of the clock.
						menuHintTime = infoLineTime = System.currentTimeMillis();
						for (int j = 0; j < 9; j++) {
							// counters 30 to 38 and 55 to 63 take the values 0 to 8.
							counters[30 + j] = j;
							counters[55 + j] = j;
						}

						cursorFrameTime = infoLineTime;
						infoLine = 0;
						state[34] = menuBytes[13];
						counters[16] = state[34];
						state[3] = 0;
						state[4] = 0;
						// Drawing once here runs the role-19 nodes, which fill itemCentres before
						// the cursor position is read from it below.
						drawScene(true, true);
						// itemCentres holds two entries per index: index n reads itemCentres[2n]
						// and itemCentres[2n+1], so 3 reads itemCentres[6] and itemCentres[7].
						// This must come after state[34] is set from menuBytes[13].
						state[1] = itemCentres[state[34] << 1];
						state[2] = itemCentres[(state[34] << 1) + 1];
						// refreshDate also recomposes the texts and requests a redraw, and
						// updateUnreadFlag sets counters[249].
						refreshDate();
						updateUnreadFlag();
						GameCanvas.counters[14] = 0;
						break;

					case 6:
						// computeRatio sets state[7], the number of rows visible at once.
						computeRatio();
						flags[9] = 0;
						for (int j = 0; j < 20; j++) {
							// Counts the first 20 rows of GameCanvas.codes whose first field is 1.
							// At most 20, so the byte in flags[9] cannot overflow.
							if (GameCanvas.messages[j][0] != 1) {
								continue;
							}
							flags[9]++;
						}

						// The inbox lists state[10] messages from row 0, five items per row.
						state[10] = flags[9];
						state[8] = 0;
						state[9] = 0;
						state[11] = 5;
						// With fewer messages than visible rows, counters 36 to 41 flag which rows
						// exist.
						if (state[10] < state[7]) {
							for (int j = 0; j < 6; j++) {
								counters[36 + j] = j < state[10] ? 1 : 0;
							}
						}

						refreshDate();
						updateUnreadFlag();
						// True when state[10] is at least state[7].
						if (state[10] > state[7] - 1) {
							counters[253] = 0;
							counters[254] = 1;
						}
						break;

					case 7:
						shownMessage = inboxRows[state[8]];
						// A type-2 message with a non-zero low byte in field 10 gets left caption
						// 156; event 46 then loads the screen that byte names.
						if (shownMessage[11] == 2 && (shownMessage[10] & 0xff) != 0) {
							setPair(156, 48);
						} else {
							setPair(40, 48);
						}
						// Opening a message clears its field 7, the field updateUnreadFlag checks.
						shownMessage[7] = 0;
						counters[12] = shownMessage[5];
						counters[13] = shownMessage[6];
						if (shownMessage[11] == 2
								|| shownMessage[11] == 1
								|| shownMessage[11] == 6) {
							GameCanvas.cardIds[1] = shownMessage[8];
							// shownMessage[9] is split into its high and low byte, so 0x0102 gives
							// byteState[8] = 1 and byteState[9] = 2.
							GameCanvas.byteState[8] = (byte) (shownMessage[9] >> 8);
							GameCanvas.byteState[9] = (byte) shownMessage[9];
							GameCanvas.counters[10] = (shownMessage[10] >> 8) & 255;
							// This also assigns playerId as a side effect. Codes 10, 11, 13 and
							// 45 read playerId later.
							GameCanvas.entryBuffer = GameCanvas.decodeEntry(playerId = GameCanvas.cardIds[1], GameCanvas.entryBuffer);
						}
						updateUnreadFlag();
						break;

					case 8:
						// evaluateHistory results 9, 10 and 11 map to counters[10] values 2, 0 and
						// 1; other results leave it.
						int history = GameCanvas.evaluateHistory(true);
						switch (history) {
							case 9:
								counters[10] = 2;
								break;

							case 10:
								counters[10] = 0;
								break;

							case 11:
								counters[10] = 1;
								break;
						}
						refreshDate();
						updateUnreadFlag();
						break;
					case 9:
						counters[20] = GameCanvas.entryBuffer[23];
						counters[232] = GameCanvas.entryBuffer[25] + GameCanvas.byteState[5];
						counters[19] = GameCanvas.entryBuffer[24];
						break;

					case 10:
					case 11:
						// Code 11 also picks the captions and the return screen flags[5],
						// depending on the previous screen state[38] and the mode in
						// GameCanvas.counters[2].
						if (code == 11) {
							int value;
							if (state[38] == 6) {
								value = GameCanvas.findLocation(playerId);
								byte foundTeam = (byte) (value);
								byte foundSlot = (byte) (value >> 8);
								if (foundTeam != GameCanvas.byteState[1] || foundSlot != GameCanvas.byteState[2]) {
									softKeyLabels[0] = 40;
								} else {
									softKeyLabels[0] = -99;
								}
								flags[5] = 7;
							} else {
								if (GameCanvas.counters[2] == 1) {
									softKeyLabels[0] = 40;
									flags[5] = 33;
								} else {
									softKeyLabels[0] = 71;
									flags[5] = 31;
								}
							}
							softKeyLabels[1] = 48;
						}
						flags[6] = 10;
						// counters[232] adds byteState[5] to entry byte 25.
						byte b = GameCanvas.entryBuffer[23];
						counters[20] = b;
						counters[232] = GameCanvas.entryBuffer[25] + GameCanvas.byteState[5];
						int off = 18 + GameCanvas.byteState[2] * 61;
						// Scans the own record's id list at +13, byte +10 giving the count, for
						// playerId and copies two fields of the matching ownSquad row.
						for (int j = 0; j < GameCanvas.teamData[GameCanvas.byteState[1]][off + 10]; j++) {
							short cid = (short) ((GameCanvas.teamData[GameCanvas.byteState[1]][off + 13 + (j << 1)] & 255) << 8 | GameCanvas.teamData[GameCanvas.byteState[1]][off + 13 + (j << 1) + 1] & 255);
							if (cid == playerId) {
								counters[218] = GameCanvas.ownSquad[j][28];
								counters[219] = GameCanvas.ownSquad[j][27];
							}
						}
						// Seven counters 10 to 16 run upward from 4 when entry byte 23 is non-zero
						// and from 11 otherwise; counters 210 to 216 copy entry bytes 16 to 22.
						int at = b != 0 ? 4 : 11;
						for (int j = 0; j < 7; j++) {
							counters[j + 10] = j + at;
							counters[j + 210] = GameCanvas.entryBuffer[j + 16];
						}

						counters[9] = GameCanvas.flags[playerId][0] & 1;
						break;

					case 13:
						int packedLocation = GameCanvas.findLocation(playerId);
						int teamRow = packedLocation & 255;
						int side = (packedLocation >> 8) & 255;
						// The four slots at +53, +55, +57 and +59 are checked one by one. A match
						// with playerId sets counters 79, 81, 83 or 85 to 1, and no match sets
						// it to 0.
						int off2 = 18 + side * 61 + 53;
						short id0 = (short) (((GameCanvas.teamData[teamRow][off2] & 255) << 8) | GameCanvas.teamData[teamRow][off2 + 1] & 255);
						if (playerId == id0) {
							counters[79] = 1;
						} else {
							counters[79] = 0;
						}
						off2 = 18 + side * 61 + 55;
						short id1 = (short) (((GameCanvas.teamData[teamRow][off2] & 255) << 8) | GameCanvas.teamData[teamRow][off2 + 1] & 255);
						if (playerId == id1) {
							counters[81] = 1;
						} else {
							counters[81] = 0;
						}
						off2 = 18 + side * 61 + 57;
						short id2 = (short) (((GameCanvas.teamData[teamRow][off2] & 255) << 8) | GameCanvas.teamData[teamRow][off2 + 1] & 255);
						if (playerId == id2) {
							counters[83] = 1;
						} else {
							counters[83] = 0;
						}
						off2 = 18 + side * 61 + 59;
						short id3 = (short) (((GameCanvas.teamData[teamRow][off2] & 255) << 8) | GameCanvas.teamData[teamRow][off2 + 1] & 255);
						if (playerId == id3) {
							counters[85] = 1;
						} else {
							counters[85] = 0;
						}
						counters[77] = GameCanvas.flags[playerId][0] & 1;
						break;

					case 14:
						// Restores the search filter that event 7 kept.
						GameCanvas.byteState[3] = flags[11];
						GameCanvas.byteState[4] = flags[12];
						counters[9] = flags[13];
						counters[10] = flags[14];
						break;

					case 15:
						counters[50] = GameCanvas.instructions[0];
						counters[51] = GameCanvas.instructions[1];
						break;

					case 16:
						// counters[6] is 4 when the balance in GameCanvas.counters[3] is negative
						// and 2 otherwise.
						GameCanvas.counters[3] = (((GameCanvas.counters[4] + GameCanvas.counters[5]) + GameCanvas.counters[6]) + GameCanvas.counters[7]) - GameCanvas.counters[9] - GameCanvas.counters[8];
						if (GameCanvas.counters[3] < 0) {
							counters[6] = 4;
						} else {
							counters[6] = 2;
						}
						counters[253] = 0;
						counters[254] = 1;
						refreshDate();
						updateUnreadFlag();
						break;

					case 17:
						// Screen 17 opens on season 0, with the up arrow shown only when later
						// seasons exist.
						historySeason = 0;
						counters[253] = 0;
						if (GameCanvas.byteState[5] == 0)
							counters[254] = 0;
						else
							counters[254] = 1;
						break;

					case 18:
						computeRatio();
						// Halves once per step of viewedCupRound: 0 gives 16, 1 gives 8, 2 gives 4, 3
						// gives 2.
						state[10] = 16 >> viewedCupRound;
						state[8] = 0;
						state[9] = 0;
						state[11] = 5;
						refreshDate();
						updateUnreadFlag();
						counters[57] = viewedCupRound;
						counters[253] = 0;
						if (viewedCupRound < 2)
							counters[254] = 1;
						else
							counters[254] = 0;
						break;

					case 19:
						// counters[84] is 2 or 3 by GameCanvas.counters[14] in modes 1 and 6, and
						// otherwise 1 when a result exists, else 0.
						if (GameCanvas.counters[2] == 1 || GameCanvas.counters[2] == 6) {
							if (GameCanvas.counters[14] == 0)
								counters[84] = 2;
							else if (GameCanvas.counters[14] == 1)
								counters[84] = 3;
						} else if (GameCanvas.hasResult())
							counters[84] = 1;
						else
							counters[84] = 0;
						computeRatio();
						//数量！
						state[10] = GameCanvas.matchesPerRound[GameCanvas.byteState[1]];
						state[8] = 0;
						state[9] = 0;
						state[11] = 5;
						refreshDate();
						updateUnreadFlag();
						if (state[10] > state[7] - 1) {
							counters[253] = 0;
							counters[254] = 1;
						} else {
							counters[253] = 0;
							counters[254] = 0;
						}
						// (byte) 0xc0 stores table 192, the caption event 95 checks for.
						if (GameCanvas.counters[14] == 1)
							softKeyLabels[1] = (byte) 0xc0;
						else if (GameCanvas.counters[14] == 0 && GameCanvas.counters[2] == 1)
							softKeyLabels[1] = 40;
						else {
							softKeyLabels[0] = 40;
							softKeyLabels[1] = 48;
						}
						break;

					case 20:
						short i = 0;
						int count0 = 0;
						// Three fixed rows from friendlies plus the queue length for this
						// team. The loop below adds one per non-null ownCupTies entry, stopping
						// at the first null or after 5.
						int rowCount = GameCanvas.roundCounts[GameCanvas.byteState[1]] + 3;
						try {
							for (; count0 < 5 && GameCanvas.ownCupTies[count0] != null; count0++)
								rowCount++;
							short cupRoundIndex = 0;
							// All 60 slots are cleared so rows from an earlier call do not stay
							// past rowCount.
							for (int j = 0; j < 60; j++)
								calendarFixtures[j] = null;

							for (int l = 0; l < rowCount; l++)
								if (l < 3) {
									calendarFixtures[l] = GameCanvas.friendlies[l];
								} else {
									short[] ss = null;
									if (i < GameCanvas.roundCounts[GameCanvas.byteState[1]]) {
										ss = GameCanvas.ownFixtures[i];
										i++;
									}
									// While ownCupTies entries remain up to ownCupRound, one can
									// take the place of a queue row. When queueVsCup is 2 the queue index
									// is stepped back, so that queue row fills the next slot
									// instead of being lost.
									if (cupRoundIndex <= GameCanvas.ownCupRound)
										if (ss != null) {
											int queueVsCup = GameCanvas.compareDates(ss[2], GameCanvas.ownCupTies[cupRoundIndex][2]);
											if (queueVsCup == 2) {
												ss = GameCanvas.ownCupTies[cupRoundIndex];
												cupRoundIndex++;
												i--;
											}
										} else {
											boolean paired = GameCanvas.containsPair(GameCanvas.byteState[2],
													GameCanvas.byteState[1],
													(byte) cupRoundIndex);
											if (paired) {
												ss = GameCanvas.ownCupTies[cupRoundIndex];
												cupRoundIndex++;
											}
										}
									if (ss != null)
										calendarFixtures[l] = ss;
								}


							if (state[38] == 5) {
								for (int m = 0; m < rowCount; m++) {
									// Coming from screen 5, the list starts at the first fixture
									// for which compareDates against cardIds[4] returns 1 or 2.
									int rowVsToday = GameCanvas.compareDates(calendarFixtures[m][2], GameCanvas.cardIds[4]);
									if (rowVsToday == 2 || rowVsToday == 1) {
										calendarRow = (byte) m;
										break;
									}
								}
							}
						} catch (Exception count3) {
							count3.printStackTrace();
						}
						flags[4] = 20;
						flags[3] = 30;
						computeRatio();
						// The count is rebuilt here from every non-null ownCupTies entry in
						// 0..ownCupRound, not from rowCount.
						int count3 = GameCanvas.roundCounts[GameCanvas.byteState[1]] + 3;
						for (int n = 0; n <= GameCanvas.ownCupRound; n++) {
							if (GameCanvas.ownCupTies[n] != null) {
								count3++;
							}
						}

						state[10] = count3;
						// Limits the start so a window of state[7] rows fits the list. For
						// example, 10 rows with 5 visible allow a start of at most 5.
						if (calendarRow > state[10] - state[7]) {
							calendarRow = (byte) (state[10] - state[7]);
						}
						state[9] = calendarRow;
						state[8] = calendarRow;
						state[11] = 12;
						refreshDate();
						updateUnreadFlag();
						counters[253] = 0;
						counters[254] = 1;
						break;

					case 22:
						// The friendly setup starts with both sides on team 0, slots 0 and 1.
						GameCanvas.homeTeam = 0;
						GameCanvas.homeSlot = 0;
						GameCanvas.guestTeam = 0;
						GameCanvas.guestSlot = 1;
						flags[2] = 0;
						break;

					case 23:
						if (GameCanvas.counters[14] == 1)
							softKeyLabels[0] = 40;
						flags[2] = 23;
						flags[3] = 30;
						computeRatio();
						state[34] = 0;
						// The extra last team slot, byteState[16], falls back to the own team.
						if (GameCanvas.byteState[3] == GameCanvas.byteState[16])
							GameCanvas.byteState[3] = GameCanvas.byteState[1];
						state[10] = GameCanvas.teamData[GameCanvas.byteState[3]][16];
						// scroll is clamped so a full page of state[7] rows fits.
						if (scroll > state[10] - state[7])
							scroll = state[10] - state[7];
						state[8] = scroll;
						state[9] = scroll;
						state[11] = 12;
						refreshDate();
						updateUnreadFlag();
						counters[253] = 0;
						counters[254] = 1;
						break;

					case 24:
						flags[3] = 24;
						flags[6] = 24;
						computeRatio();
						state[10] = GameCanvas.cardIds[3];
						// A saved position beyond the list, or a negative one, restarts at row 0.
						if (state[14] > state[10] - state[7] || state[13] < 0) {
							state[13] = 0;
							state[14] = 0;
						}
						state[8] = state[13];
						state[9] = state[14];
						// The selection is the row's place within the page.
						state[34] = state[8] - state[9];
						state[11] = 3;
						state[12] = 1;
						// updateEntries decodes the visible candidates into their rows.
						updateEntries();
						break;

					case 25:
						if (GameCanvas.counters[11] == 0)
							if (GameCanvas.counters[14] != 0 && GameCanvas.counters[14] != 2)
								counters[51] = 65;//A
							else
								counters[51] = 82;//R
						else
							counters[51] = 82;
						// matchStats[2] and [3] are raised to at least [4] and [5], so the
						// differences in counters 172 and 173 cannot be negative.
						if (GameCanvas.matchStats[2] < GameCanvas.matchStats[4])
							GameCanvas.matchStats[2] = GameCanvas.matchStats[4];
						if (GameCanvas.matchStats[3] < GameCanvas.matchStats[5])
							GameCanvas.matchStats[3] = GameCanvas.matchStats[5];
						counters[168] = GameCanvas.matchStats[2];
						counters[169] = GameCanvas.matchStats[3];
						counters[170] = GameCanvas.matchStats[4];
						counters[171] = GameCanvas.matchStats[5];
						counters[172] = GameCanvas.matchStats[2] - GameCanvas.matchStats[4];
						counters[173] = GameCanvas.matchStats[3] - GameCanvas.matchStats[5];
						counters[174] = GameCanvas.matchStats[6];
						counters[175] = GameCanvas.matchStats[7];
						counters[176] = GameCanvas.matchStats[18];
						counters[177] = GameCanvas.matchStats[19];
						counters[178] = GameCanvas.matchStats[8];
						counters[179] = GameCanvas.matchStats[9];
						counters[182] = GameCanvas.matchStats[10];
						counters[183] = GameCanvas.matchStats[11];
						int firstSidePossession = GameCanvas.matchStats[12] + GameCanvas.matchStats[14] + GameCanvas.matchStats[16];
						int secondSidePossession = GameCanvas.matchStats[13] + GameCanvas.matchStats[15] + GameCanvas.matchStats[17];
						// Possession is shared out of 100: totals 60 and 40 show 60 and 40, and
						// with no data both count 50.
						if (firstSidePossession == 0 && secondSidePossession == 0) {
							firstSidePossession = secondSidePossession = 50;
						}
						counters[180] = firstSidePossession * 100 / (firstSidePossession + secondSidePossession);
						counters[181] = 100 - counters[180];
						counters[253] = 0;
						counters[254] = 1;
						break;

					case 26:
						if (GameCanvas.counters[11] == 0)
							if (GameCanvas.counters[14] != 0 && GameCanvas.counters[14] != 2)
								counters[50] = 63;
							else
								counters[50] = 83;
						else
							counters[50] = 83;
						counters[7] = 0x29551d;
						counters[5] = GameCanvas.counters[19];
						counters[167] = GameCanvas.counters[15] + GameCanvas.counters[16];
						// counters[229] shows state[0], which commands 53 and 54 set.
						counters[229] = state[0];
						counters[16] = GameCanvas.counters[14];
						if (GameCanvas.counters[11] == 0)
							if (GameCanvas.counters[14] != 0 && GameCanvas.counters[14] != 2)
								counters[16] = 6;
							else
								counters[16] = 5;
						break;

					// Falls through into code 28 after possibly setting softKeyLabels[0].
					case 29:
						if (GameCanvas.counters[30] != 1)
							softKeyLabels[0] = 40;
					case 28:
						int off3 = 18 + GameCanvas.byteState[2] * 61 + 11;
						counters[6] = GameCanvas.teamData[GameCanvas.byteState[1]][off3];
						counters[7] = GameCanvas.byteState[19];
						// fillLayout fills layoutPoints from counters[6] and [7], then
						// adjustLayout moves the two animTable points by the mode in counters[7].
						GameCanvas.fillLayout(counters[6], counters[7], GameCanvas.layoutPoints);
						adjustLayout(GameCanvas.animTable);
						break;

					case 30:
						computeRatio();
						// Rows are the entry count stored at byte +10 of the selected record.
						state[10] = GameCanvas.teamData[GameCanvas.byteState[3]][18 + GameCanvas.byteState[4] * 61 + 10];
						if (state[38] == 11 || state[38] == 10) {
							state[8] = menuBytes[14];
							state[9] = menuBytes[15];
							state[34] = menuBytes[16];
						} else {
							state[8] = 0;
							state[9] = 0;
						}

						state[11] = 12;
						refreshDate();
						updateUnreadFlag();
						counters[253] = 0;
						counters[254] = 1;
						break;

					case 31:
						// Code 31 sets state[38] to the current screen and falls into 33, which
						// does the same, and 33 falls into 34, which fills the squad list.
						if (GameCanvas.counters[30] == 1)
							softKeyLabels[1] = 70;
						state[38] = state[39];
					case 33:
						state[38] = state[39];
					case 34:
						flags[7] = -1;
						flags[19] = 0;
						computeRatio();
						state[10] = GameCanvas.teamData[GameCanvas.byteState[1]][18 + GameCanvas.byteState[2] * 61 + 10];
						if (state[38] == 11 || state[38] == 10) {
							state[8] = menuBytes[14];
							state[9] = menuBytes[15];
							state[34] = menuBytes[16];
						} else {
							state[8] = 0;
							state[9] = 0;
						}

						state[11] = 8;
						refreshDate();
						updateUnreadFlag();
						// The selection starts on the own position, or on the chosen home side
						// when GameCanvas.counters[30] is 1.
						if (GameCanvas.counters[30] != 1) {
							GameCanvas.byteState[4] = GameCanvas.byteState[2];
							GameCanvas.byteState[3] = GameCanvas.byteState[1];
						} else {
							GameCanvas.byteState[4] = GameCanvas.homeSlot;
							GameCanvas.byteState[3] = GameCanvas.homeTeam;
						}

						// 253 is 1 only when state[8] is not 0. 254 is 1 only while state[8] is
						// below state[10] - 1.
						counters[253] = state[8] != 0 ? 1 : 0;
						counters[254] = state[8] < state[10] - 1 ? 1 : 0;
						counters[251] = 1;
						counters[252] = 1;
						break;

					case 32:
						if (GameCanvas.counters[30] == 1) {
							counters[15] = 122;
							counters[16] = 0;
							break;
						}
						counters[15] = 180;
						counters[16] = 0;
						break;

					case 35:
						computeRatio();
						// The list rows come from GameCanvas.counters[23], four items per row
						// after the decrement.
						state[10] = GameCanvas.counters[23];
						state[8] = 0;
						state[9] = 0;
						state[11] = 5;
						state[11]--;
						break;

					case 37:
						// decideAction results 0 and 1 give counters[58] the values 19 and 149;
						// other results leave it.
						switch (GameCanvas.decideAction()) {
							case 0:
								counters[58] = 19;
								break;

							case 1:
								counters[58] = 149;
								break;
						}
						break;

					case 44:
						// counters[241] is 0 with sound on, matching what control code 55 expects.
						counters[241] = GameCanvas.isSoundOn() ? 0 : 1;
						break;

					case 45:
						GameCanvas.cardIds[1] = playerId;
						break;

					case 50:
						// flags[1], set by event 72 from the selection, picks two counter values.
						switch (flags[1]) {
							case 0:
								counters[8] = 5;
								counters[10] = 10;
								break;

							case 1:
								counters[8] = 6;
								counters[10] = 11;
								break;

							case 2:
								counters[8] = 7;
								counters[10] = 12;
								break;

							case 3:
								counters[8] = 8;
								counters[10] = 13;
								break;
						}
						break;

					case 51:
						if (GameCanvas.hasResult())
							counters[0] = 3;
						else
							counters[0] = 0;
						refreshDate();
						updateUnreadFlag();
						break;

					case 52:
						state[34] = menuBytes[18];
						// The field chosen on screen 52 goes to ByteCodec.editBytes with its
						// current length.
						if (state[34] == 0) {
							int size = stringLength(firstName, 0, 8);
							ByteCodec.editBytes(firstName, 0, size, 1, 8);
						} else if (state[34] == 1) {
							int size = stringLength(surname, 0, 8);
							ByteCodec.editBytes(surname, 0, size, 1, 8);
						} else if (state[34] == 2) {
							int size = stringLength(nickname, 0, 8);
							ByteCodec.editBytes(nickname, 0, size, 1, 8);
						}
						break;

					case 53:
					case 54:
						// state[0] gets an amount times 1000 chosen by the next match's kind: a
						// friendly row, a league row, a team value scaled by a random 70 to 99
						// percent, or the own value.
						switch (GameCanvas.nextMatch[5]) {
							case 0:
								for (int j = 0; j < 3; j++) {
									if (GameCanvas.friendlies[j][2] == GameCanvas.cardIds[4]) {
										// There is no break, so when several rows match, the last
										// one sets state[0].
										state[0] = GameCanvas.friendlies[j][5] * 1000;
									}
								}
								break;

							case 1:
								for (int j = 0; j < GameCanvas.matchesPerRound[GameCanvas.byteState[1]]; j++) {
									if (GameCanvas.nextMatch[3] == GameCanvas.roundMatches[GameCanvas.nextMatch[6]][j][0]
											&& GameCanvas.nextMatch[6] == GameCanvas.roundMatches[GameCanvas.nextMatch[6]][j][6]
											|| GameCanvas.nextMatch[4] == GameCanvas.roundMatches[GameCanvas.nextMatch[7]][j][1]
											&& GameCanvas.nextMatch[7] == GameCanvas.roundMatches[GameCanvas.nextMatch[7]][j][7]) {
										// The first match ends the search. If nothing matches,
										// state[0] is left as it was.
										state[0] = GameCanvas.roundMatches[GameCanvas.byteState[1]][j][5] * 1000;
										break;
									}
								}
								break;

							case 2:
								// base value scaled by a random 70..99 percent
								state[0] = GameCanvas.teamData[GameCanvas.nextMatch[6]][18 + GameCanvas.nextMatch[3] * 61 + 9] * 1000
										* (70 + (GameCanvas.nextRandom() & 0xff) % 30) / 100;
								break;

							case 4:
								state[0] = GameCanvas.teamData[GameCanvas.byteState[1]][18 + GameCanvas.byteState[2] * 61 + 9] * 1000;
								break;
						}
						break;

					case 55:
						int result = 0;
						int diff = GameCanvas.matchStats[0] - GameCanvas.matchStats[1];
						// The result is 0 when matchStats[0] is greater than matchStats[1], 1 when they
						// are equal, and 2 when it is smaller.
						if (diff <= 0) {
							if (diff == 0)
								result++;
							else
								result += 2;
						}
						counters[15] = result;
						break;

					case 57:
					case 58:
					case 59:
					case 60:
						// counters[243] shows whether more than one product is offered.
						counters[243] = moreGamesCount > 1 ? 1 : 0;
						counters[241] = productChoices[productSlot];
						break;
				}
				composeText(code, 0);
				return;

			case 2:
				switch (code) {
					default:
						break;

					case 1:
						// state[34] is 0 only while selectedCount is 0.
						if (selectedCount == 0) {
							state[34] = 0;
							break;
						}
						state[34] = 1;
						break;
				}
				return;

		}
	}

    // Team records in GameCanvas.teamData start at 18 + team * 61; player ids are stored at +13,
    // the four special role player ids at +53..+60.
    private static void handleCommand(int menuStage, int levelId, int keyBits, int eventType) {
        // Runs event eventType queued by a script entry on screen levelId; only stage 1 has
        // events, and keyBits is passed on only to a nested call.
        switch (menuStage) {
            case 1:
                switch (eventType) {
                    case 2:
                        // GameCanvas.counters[11] at 2 opens nested screen 38; at 0 the next
                        // screen comes from stageEndLevels by match type and
                        // GameCanvas.counters[14].
                        if (GameCanvas.counters[11] == 2) {
                            beginSession(38);
                        } else if (GameCanvas.counters[11] == 0) {
                            short matchType = GameCanvas.nextMatch[5];
                            // stageEndLevels is laid out in rows of 5 per matchType, indexed by
                            // GameCanvas.counters[14]. For matchType 4 and GameCanvas.counters[14] = 1
                            // the index is 21.
                            // The mask reads the byte as 0..255.
                            int targetLevel = GameCanvas.stageEndLevels[matchType * 5 + GameCanvas.counters[14]] & 0xFF;
                            int canvasState;
                            if (matchType == 1) {
                                // menuBytes[17] is the level loaded later by event 95 when
                                // softKeyLabels[1] is 48; event 104 sets it to 51.
                                menuBytes[17] = 5;
                                if (GameCanvas.counters[14] == 1) {
                                    canvasState = 6;
                                    GameCanvas.changeState2(canvasState);
                                }
                            } else if (matchType == 4 || matchType == 0) {
                                if (GameCanvas.counters[14] == 0) {
                                    GameCanvas.changeState(1);
                                } else if (GameCanvas.counters[14] == 1 && matchType == 0) {
                                    // Only reached with matchType 0, because of the condition
                                    // above, so canvasState is always 6 here.
                                    canvasState = (matchType == 0) ? 6 : 3;
                                    GameCanvas.changeState2(canvasState);
                                }
                            }
                            // The level from stageEndLevels is loaded for every matchType, after any
                            // state change above.
                            loadLevel(targetLevel, false);
                        }
                        // This test runs whatever GameCanvas.counters[11] held. One of the listed
                        // values is remembered in state[6] and ends the command.
                        if (levelId == 27 || levelId == 26 || levelId == 35 || levelId == 34 || levelId == 33
                                || levelId == 28 || levelId == 25) {
                            state[6] = levelId;
                            return;
                        }
                        break;
                    case 5:
                    case 9:
                    case 18:
                    case 36:
                    case 61:
                    case 90:
                        // Closes a nested screen: the outer screen becomes live again and is
                        // reloaded fresh, running its leave hook and entry setup.
                        swapSnapshot();
                        inSession = false;
                        loadLevel(state[39], false);
                        return;
                    case 6:
                        loadLevel(26, false);
                        return;
                    case 7:
                        // The search filter comes from counters 87, 88, 9 and 10 + 1, and a copy
                        // is kept in flags for command 14.
                        GameCanvas.searchFilter[0] = (byte) counters[87];
                        GameCanvas.searchFilter[1] = (byte) counters[88];
                        GameCanvas.searchFilter[2] = (byte) counters[9];
                        GameCanvas.searchFilter[3] = (byte) (counters[10] + 1);
                        flags[11] = GameCanvas.byteState[3];
                        flags[12] = GameCanvas.byteState[4];
                        flags[13] = (byte) counters[9];
                        flags[14] = (byte) counters[10];
                        state[13] = 0;
                        state[14] = 0;
                        GameCanvas.collectCandidates(GameCanvas.searchFilter, GameCanvas.cardIds[2]);
                        // Found candidates show on screen 24; none opens nested screen 43.
                        if (GameCanvas.cardIds[3] > 0) {
                            loadLevel(24, false);
                            return;
                        }
                        beginSession(43);
                        return;
                    case 8:
                        composeText(state[39], 0);
                        // Two redraws are requested after recomposing the texts.
                        state[17] = 2;
                        break;
                    case 10:
                        if (GameCanvas.counters[2] == 3) {
                            if (GameCanvas.matchPending) {
                                loadLevel(53, false);
                                return;
                            }
                            GameCanvas.changeState2(2);
                            return;
                        }
                        break;
                    case 11: {
                        GameCanvas.changeState2(3);
                        // The next match is recorded with addSlot, and the choices in menuBytes[5]
                        // and menuBytes[4] are written back before returning to screen 5.
                        GameCanvas.matchPending = false;
                        // changeState2(3) and the flag reset have already happened when
                        // nextMatch[5] is 4 and the remaining setup is skipped.
                        if (GameCanvas.nextMatch[5] == 4) {
                            loadLevel(0, false);
                            return;
                        }
                        if (GameCanvas.nextMatch[5] == 1) {
                            // Fields 3 and 4 of every card under byteState[1] are reset to -1. For
                            // nextMatch[5] = 2 the same reset covers the cupTies range given
                            // for the current level.
                            for (int i = 0; i < GameCanvas.matchesPerRound[GameCanvas.byteState[1]]; i++) {
                                GameCanvas.roundMatches[GameCanvas.byteState[1]][i][3] = -1;
                                GameCanvas.roundMatches[GameCanvas.byteState[1]][i][4] = -1;
                            }
                        } else if (GameCanvas.nextMatch[5] == 2) {
                            byte levelStart = GameCanvas.levelOffset(GameCanvas.cupRound);
                            byte levelRows = GameCanvas.levelSize(GameCanvas.cupRound);
                            for (int i = levelStart; i < levelStart + levelRows; i++) {
                                GameCanvas.cupTies[i][3] = -1;
                                GameCanvas.cupTies[i][4] = -1;
                            }
                        }
                        GameCanvas.addSlot(GameCanvas.nextMatch, true);
                        GameCanvas.byteState[19] = menuBytes[5];
                        int tacticOffset = 18 + GameCanvas.byteState[2] * 61 + 11;
                        GameCanvas.teamData[GameCanvas.byteState[1]][tacticOffset] = menuBytes[4];
                        loadLevel(5, false);
                        return;
                    }
                    case 19:
                        beginSession(40);
                        return;
                    case 20:
                        transferRecords(true);
                        return;
                    case 21:
                        // playerId is set to the chosen candidate in the call. Events 22, 35, 37
                        // to 40, 47 and 94 act on this playerId.
                        GameCanvas.entryBuffer = GameCanvas.decodeEntry(playerId = GameCanvas.candidates[state[8]], GameCanvas.entryBuffer);
                        // The list position is kept for command 24.
                        state[13] = state[8];
                        state[14] = state[9];
                        return;
                    case 22: {
                        GameCanvas.attemptPurchase(playerId, GameCanvas.byteState[1], GameCanvas.byteState[2], counters[21], flags[0]);
                        return;
                    }
                    case 23:
                        // Positions whose ownSquad byte 30 has any of its low 3 bits set cannot be
                        // picked.
                        if ((GameCanvas.ownSquad[state[8]][30] & 7) != 0) {
                            return;
                        }
                        // The first press remembers the position and sets caption 3; pressing the
                        // same position again cancels.
                        if (flags[7] == -1) {
                            flags[7] = (byte) state[8];
                            softKeyLabels[0] = 3;
                        } else {
                            if (flags[7] == state[8]) {
                                flags[7] = -1;
                            } else {
                                int first = flags[7];
                                int second = state[8];
                                // order the two positions so that first < second
                                if (first > second) {
                                    int mix = first ^ second;
                                    second ^= mix;
                                    first = mix ^ second;
                                }
                                // a starter swapped with a substitute: move special roles to the incoming player
                                if (first < 11 && second >= 11) {
                                    int teamBase = 18 + GameCanvas.byteState[2] * 61;
                                    // Four role ids are big-endian at +53, +55, +57 and +59 of the
                                    // own record; any held by the outgoing player passes to the
                                    // incoming one.
                                    int roleFirst = (GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 53] & 0xff) << 8 | GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 54] & 0xff;
                                    int roleThird = (GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 57] & 0xff) << 8 | GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 58] & 0xff;
                                    int roleSecond = (GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 55] & 0xff) << 8 | GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 56] & 0xff;
                                    int roleFourth = (GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 59] & 0xff) << 8 | GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 60] & 0xff;
                                    short outgoingId = GameCanvas.getSlotValue(GameCanvas.byteState[1], GameCanvas.byteState[2], first);
                                    short incomingId = GameCanvas.getSlotValue(GameCanvas.byteState[1], GameCanvas.byteState[2], second);
                                    if (outgoingId == roleFirst) {
                                        GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 53] = (byte) (incomingId >> 8);
                                        GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 54] = (byte) incomingId;
                                    }
                                    if (outgoingId == roleThird) {
                                        GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 57] = (byte) (incomingId >> 8);
                                        GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 58] = (byte) incomingId;
                                    }
                                    if (outgoingId == roleSecond) {
                                        GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 55] = (byte) (incomingId >> 8);
                                        GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 56] = (byte) incomingId;
                                    }
                                    if (outgoingId == roleFourth) {
                                        GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 59] = (byte) (incomingId >> 8);
                                        GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 60] = (byte) incomingId;
                                    }
                                }
                                int teamBase = 18 + 61 * GameCanvas.byteState[2];
                                // The two 16-bit ids at +13 + 2 * position are exchanged byte by
                                // byte with XOR, which works because first and second differ in
                                // this branch.
                                GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 13 + (first << 1)] ^= GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 13 + (second << 1)];
                                GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 13 + (second << 1)] ^= GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 13 + (first << 1)];
                                GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 13 + (first << 1)] ^= GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 13 + (second << 1)];
                                GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 14 + (first << 1)] ^= GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 14 + (second << 1)];
                                GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 14 + (second << 1)] ^= GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 14 + (first << 1)];
                                GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 14 + (first << 1)] ^= GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 14 + (second << 1)];
                                // The record array is swapped together with the id bytes, so
                                // ownSquad[i] keeps describing the player in slot i.
                                byte[] record = GameCanvas.ownSquad[first];
                                GameCanvas.ownSquad[first] = GameCanvas.ownSquad[second];
                                GameCanvas.ownSquad[second] = record;
                                flags[7] = -1;
                            }
                            softKeyLabels[0] = 71;
                        }
                        composeText(state[39], 0);
                        return;
                    case 24:
                        if (state[39] == 52) {
                            ByteCodec.process(0, 1);
                            return;
                        }
                        break;
                    case 25:
                        GameCanvas.counters[30] = 1;
                        // GameCanvas.counters[30] is 1 after event 25 and 0 after events 27 and 70.
                        // Events 35, 44, 78, 79, 80 and 103 choose their level by it.
                        GameCanvas.loadTeamData("/leagueandteamdata.bin");
                        GameCanvas.byteState[2] = GameCanvas.homeSlot;
                        GameCanvas.byteState[1] = GameCanvas.homeTeam;
                        GameCanvas.fillSlots(GameCanvas.ownSquad, GameCanvas.teamData, GameCanvas.byteState[1], GameCanvas.byteState[2]);
                        return;
                    case 26: {
                        // Whether store "game0" exists decides between screens 4 and 3.
                        boolean hasSave = false;
                        String[] stores = RecordStore.listRecordStores();
                        if (stores != null) {
                            for (int i = 0; i < stores.length; i++) {
                                if (stores[i].equals("game0")) {
                                    hasSave = true;
                                    break;
                                }
                            }
                        }
                        if (hasSave) {
                            loadLevel(4, false);
                            return;
                        }
                        loadLevel(3, false);
                        return;
                    }
                    case 27:
                        GameCanvas.counters[30] = 0;
                        GameCanvas.startCareer();
                        return;
                    case 35: {
                        // From screen 31 a nested screen opens, 12 or 13 by mode. From screen 7,
                        // when the person now belongs to the own position, moveEntry is tried on
                        // records with more than 17 entries, and a 0 result adds counters[10]
                        // million to counters[7].
                        if (flags[5] == 31) {
                            if (GameCanvas.counters[30] == 1) {
                                beginSession(12);
                            } else {
                                beginSession(13);
                            }
                        }
                        int location;
                        if (flags[5] == 7
                                && ((byte) (location = GameCanvas.findLocation(playerId)) == GameCanvas.byteState[1] && (byte) (location >> 8) == GameCanvas.byteState[2])) {
                            if (GameCanvas.teamData[GameCanvas.byteState[1]][18 + GameCanvas.byteState[2] * 61 + 10] > 17
                                    && GameCanvas.moveEntry(GameCanvas.cardIds[1], GameCanvas.byteState[8], GameCanvas.byteState[9]) == 0) {
                                GameCanvas.counters[7] += GameCanvas.counters[10] * 1000000;
                            }
                            GameCanvas.cardIds[1] = 0;
                            GameCanvas.byteState[8] = 0;
                            GameCanvas.byteState[9] = 0;
                            GameCanvas.counters[10] = 0;
                            loadLevel(5, false);
                            return;
                        }
                        break;
                    }
                    case 37: {
                        int roleOffset = 18 + GameCanvas.byteState[2] * 61 + 53;
                        // Events 37, 38, 39 and 40 store playerId big-endian as the role id at
                        // +53, +55, +57 and +59, each raising its own counter (79, 81, 83, 85).
                        GameCanvas.teamData[GameCanvas.byteState[1]][roleOffset] = (byte) (playerId >> 8);
                        // Each role event also marks its counter and requests a redraw.
                        GameCanvas.teamData[GameCanvas.byteState[1]][roleOffset + 1] = (byte) playerId;
                        state[17] = 1;
                        counters[79] = 1;
                        return;
                    }
                    case 38: {
                        int roleOffset = 18 + GameCanvas.byteState[2] * 61 + 55;
                        GameCanvas.teamData[GameCanvas.byteState[1]][roleOffset] = (byte) (playerId >> 8);
                        GameCanvas.teamData[GameCanvas.byteState[1]][roleOffset + 1] = (byte) playerId;
                        state[17] = 1;
                        counters[81] = 1;
                        return;
                    }
                    case 39: {
                        int roleOffset = 18 + GameCanvas.byteState[2] * 61 + 57;
                        GameCanvas.teamData[GameCanvas.byteState[1]][roleOffset] = (byte) (playerId >> 8);
                        GameCanvas.teamData[GameCanvas.byteState[1]][roleOffset + 1] = (byte) playerId;
                        state[17] = 1;
                        counters[83] = 1;
                        return;
                    }
                    case 40: {
                        int roleOffset = 18 + GameCanvas.byteState[2] * 61 + 59;
                        GameCanvas.teamData[GameCanvas.byteState[1]][roleOffset] = (byte) (playerId >> 8);
                        GameCanvas.teamData[GameCanvas.byteState[1]][roleOffset + 1] = (byte) playerId;
                        state[17] = 1;
                        counters[85] = 1;
                        return;
                    }
                    case 42:
                        loadLevel(11, false);
                        return;
                    case 43:
                        GameCanvas.byteState[3] = GameCanvas.byteState[1];
                        GameCanvas.byteState[4] = GameCanvas.byteState[2];
                        return;
                    case 44:
                        // flags[2] names the return screen unless GameCanvas.counters[30] is 1.
                        loadLevel(GameCanvas.counters[30] == 1 ? 29 : (int) flags[2], false);
                        return;
                    case 45:
                        loadLevel(flags[3], false);
                        return;
                    case 46:
                        if (shownMessage[11] == 2 && (shownMessage[10] & 0xff) != 0) {
                            loadLevel(shownMessage[10] & 0xff, false);
                            return;
                        }
                        break;
                    case 47: {
                        int location;
                        if ((byte) (location = GameCanvas.findLocation(playerId)) == GameCanvas.byteState[1] && (byte) (location >> 8) == GameCanvas.byteState[2]) {
                            if (GameCanvas.teamData[GameCanvas.byteState[1]][18 + GameCanvas.byteState[2] * 61 + 10] > 17
                                    && GameCanvas.moveEntry(GameCanvas.cardIds[1], GameCanvas.byteState[8], GameCanvas.byteState[9]) == 0) {
                                GameCanvas.counters[7] += GameCanvas.counters[10] * 1000000;
                            }
                            GameCanvas.cardIds[1] = 0;
                            GameCanvas.byteState[8] = 0;
                            GameCanvas.byteState[9] = 0;
                            GameCanvas.counters[10] = 0;
                            loadLevel(5, false);
                            return;
                        }
                        break;
                    }
                    case 48:
                        // The calendar row shows the other side: when the own team is at fields 6
                        // and 0, fields 7 and 1 are selected, otherwise fields 6 and 0.
                        if (calendarFixtures[state[8]][0] == GameCanvas.byteState[2] && calendarFixtures[state[8]][6] == GameCanvas.byteState[1]) {
                            GameCanvas.byteState[3] = (byte) calendarFixtures[state[8]][7];
                            GameCanvas.byteState[4] = (byte) calendarFixtures[state[8]][1];
                            calendarRow = (byte) state[8];
                            return;
                        }
                        GameCanvas.byteState[3] = (byte) calendarFixtures[state[8]][6];
                        GameCanvas.byteState[4] = (byte) calendarFixtures[state[8]][0];
                        calendarRow = (byte) state[8];
                        return;
                    case 49:
                        loadLevel(flags[4], false);
                        return;
                    case 50:
                        loadLevel(26, false);
                        // menuBytes[11] and [12] both take menuBytes[4].
                        menuBytes[11] = menuBytes[4];
                        menuBytes[12] = menuBytes[4];
                        GameCanvas.changeState2(1);
                        return;
                    case 54:
                        loadLevel(flags[6], false);
                        return;
                    case 57:
                        return;
                    case 58:
                        // The mask reads the byte as 0..255. softKeyLabels[0] is set to 3 or 71 by
                        // events 23 and 60.
                        if ((softKeyLabels[0] & 0xff) != 40) {
                            if (GameCanvas.counters[14] != 1 && GameCanvas.counters[2] == 1) {
                                loadLevel(26, false);
                                GameCanvas.changeState(1);
                                return;
                            }
                            loadLevel(5, false);
                            return;
                        }
                        break;
                    case 60: {
                        boolean alreadyListed = false;
                        if ((GameCanvas.ownSquad[state[8]][30] & 7) != 0) {
                            return;
                        }
                        // Compares the selected player's id against the first byteState[7] entries
                        // of subbedOff. byteState[7] is the list size limit and byteState[6]
                        // the number of entries used, as counted up by event 91.
                        for (int i = 0; i < GameCanvas.byteState[7]; i++) {
                            // A player already listed in subbedOff cannot be picked again.
                            if (GameCanvas.getSlotValue(GameCanvas.byteState[1], GameCanvas.byteState[2], state[8]) == GameCanvas.subbedOff[i]) {
                                alreadyListed = true;
                            }
                        }
                        if (flags[7] == -1) {
                            if (!alreadyListed && GameCanvas.byteState[6] < GameCanvas.byteState[7]) {
                                flags[7] = (byte) state[8];
                                softKeyLabels[0] = 3;
                            }
                        } else if (state[8] == flags[7]) {
                            flags[7] = -1;
                        } else if (!alreadyListed) {
                            // The two picks go to state[15] and state[16], which event 91 reads.
                            state[15] = flags[7];
                            state[16] = state[8];
                            // order the two positions so that state[15] >= state[16]
                            if (state[15] < state[16]) {
                                state[15] ^= state[16];
                                state[16] ^= state[15];
                                state[15] ^= state[16];
                            }
                            // A bench position (11 or more) with a starter opens confirmation
                            // screen 39 while substitutions remain; otherwise the two stat rows
                            // are exchanged and flags[20] marks the names for rewriting.
                            if (state[15] >= 11 && state[16] < 11) {
                                if (GameCanvas.byteState[6] < GameCanvas.byteState[7]) {
                                    flags[7] = -1;
                                    beginSession(39);
                                }
                            } else {
                                GameCanvas.playerStats[flags[7]][0] ^= GameCanvas.playerStats[state[8]][0];
                                GameCanvas.playerStats[state[8]][0] ^= GameCanvas.playerStats[flags[7]][0];
                                GameCanvas.playerStats[flags[7]][0] ^= GameCanvas.playerStats[state[8]][0];
                                GameCanvas.playerStats[flags[7]][3] ^= GameCanvas.playerStats[state[8]][3];
                                GameCanvas.playerStats[state[8]][3] ^= GameCanvas.playerStats[flags[7]][3];
                                GameCanvas.playerStats[flags[7]][3] ^= GameCanvas.playerStats[state[8]][3];
                                GameCanvas.playerStats[flags[7]][4] ^= GameCanvas.playerStats[state[8]][4];
                                GameCanvas.playerStats[state[8]][4] ^= GameCanvas.playerStats[flags[7]][4];
                                GameCanvas.playerStats[flags[7]][4] ^= GameCanvas.playerStats[state[8]][4];
                                GameCanvas.playerStats[flags[7]][1] ^= GameCanvas.playerStats[state[8]][1];
                                GameCanvas.playerStats[state[8]][1] ^= GameCanvas.playerStats[flags[7]][1];
                                GameCanvas.playerStats[flags[7]][1] ^= GameCanvas.playerStats[state[8]][1];
                                GameCanvas.playerStats[flags[7]][2] ^= GameCanvas.playerStats[state[8]][2];
                                GameCanvas.playerStats[state[8]][2] ^= GameCanvas.playerStats[flags[7]][2];
                                GameCanvas.playerStats[flags[7]][2] ^= GameCanvas.playerStats[state[8]][2];
                                flags[7] = -1;
                                flags[20] = 1;
                            }
                        }
                        composeText(state[39], 0);
                        return;
                    }
                    case 68:
                        GameCanvas.byteState[3] = GameCanvas.byteState[1];
                        GameCanvas.byteState[4] = GameCanvas.byteState[2];
                        // scroll becomes the zero-based league position.
                        scroll = GameCanvas.findLeaguePosition() - 1;
                        return;
                    case 69:
                        GameCanvas.initSeason();
                        return;
                    case 70:
                        infoLine = 0;
                        GameCanvas.counters[2] = 3;
                        GameCanvas.loadTeamData("/leagueandteamdata.bin");
                        GameCanvas.resetState();
                        GameCanvas.load();
                        GameCanvas.fillSlots(GameCanvas.ownSquad, GameCanvas.teamData, GameCanvas.byteState[1], GameCanvas.byteState[2]);
                        GameCanvas.counters[30] = 0;
                        return;
                    case 72:
                        flags[1] = (byte) state[34];
                        return;
                    case 76:
                        if (GameCanvas.counters[2] == 1) {
                            boolean matchOver = false;
                            // With GameCanvas.counters[2] at 1, a counters[14] of 4, or of 1 or 3
                            // with different values in matchStats[0] and [1], ends on screen 5;
                            // otherwise screen 26 follows. Any other counters[2] goes to screen
                            // 51.
                            switch (GameCanvas.counters[14]) {
                                case 1:
                                case 3:
                                    // For modes 1 and 3 this path is taken only when the two
                                    // matchStats entries differ; mode 4 always takes it.
                                    if (GameCanvas.matchStats[0] != GameCanvas.matchStats[1]) {
                                        matchOver = true;
                                    }
                                    break;
                                case 4:
                                    matchOver = true;
                                    break;
                                default:
                                    break;
                            }
                            if (matchOver) {
                                GameCanvas.changeState2(6);
                                loadLevel(5, false);
                                return;
                            }
                            loadLevel(26, false);
                            GameCanvas.changeState(1);
                            return;
                        }
                        loadLevel(51, false);
                        return;
                    case 77:
                        infoLine = 0;
                        GameCanvas.byteState[3] = 0;
                        GameCanvas.byteState[4] = 0;
                        GameCanvas.loadTeamData("/leagueandteamdata.bin");
                        GameCanvas.resetState();
                        return;
                    case 78:
                        loadLevel(GameCanvas.counters[30] == 1 ? 31 : 5, false);
                        return;
                    case 79:
                        if (GameCanvas.counters[30] == 1) {
                            loadLevel(54, false);
                            return;
                        }
                        break;
                    case 80:
                        if (GameCanvas.counters[30] == 1) {
                            if (state[34] == 0) {
                                loadLevel(29, false);
                                return;
                            }
                            if (state[34] == 1) {
                                loadLevel(22, false);
                                return;
                            }
                            // With GameCanvas.counters[30] set, a state[34] of 2 loads nothing.
                            break;
                        }
                        if (state[34] == 0) {
                            loadLevel(5, false);
                            return;
                        }
                        if (state[34] == 1) {
                            loadLevel(5, false);
                            return;
                        }
                        break;
                    case 81:
                        loadLevel(31, false);
                        return;
                    case 82:
                        endSession();
                        return;
                    case 83:
                        // Events 83 to 89 restart sound: 0 for 83 and 84, -1 for the rest, with
                        // vibration added for 87 and no stop for 88.
                        GameCanvas.stopSound();
                        GameCanvas.playSound(0);
                        return;
                    case 84:
                        GameCanvas.stopSound();
                        GameCanvas.playSound(0);
                        return;
                    case 85:
                        GameCanvas.stopSound();
                        GameCanvas.playSound(-1);
                        return;
                    case 86:
                        GameCanvas.stopSound();
                        GameCanvas.playSound(-1);
                        return;
                    case 87:
                        GameCanvas.stopSound();
                        GameCanvas.playSound(-1);
                        GameCanvas.vibrateIfEnabled();
                        return;
                    case 88:
                        GameCanvas.playSound(-1);
                        return;
                    case 89:
                        GameCanvas.stopSound();
                        GameCanvas.playSound(-1);
                        return;
                    case 91: {
                        // append the outgoing player to the first free entry of subbedOff
                        int slot;
                        // Scans for the first negative entry of subbedOff. A negative entry
                        // must exist, or the index runs past the end and throws.
                        for (slot = 0; GameCanvas.subbedOff[slot] >= 0; slot++) {}
                        // The leaving player, state[16], is appended to subbedOff and byteState[6]
                        // counts it.
                        GameCanvas.subbedOff[slot] = GameCanvas.getSlotValue(GameCanvas.byteState[1], GameCanvas.byteState[2], state[16]);
                        GameCanvas.byteState[6]++;
                        int side;
                        short leavingId;
                        short enteringId;
                        // side is 0 when the own position matches byteState[10] and [11], else 1
                        // with byteState[12] and [13]; both ids come from that side's record.
                        if (GameCanvas.byteState[10] == GameCanvas.byteState[2] && GameCanvas.byteState[11] == GameCanvas.byteState[1]) {
                            side = 0;
                            byte team = GameCanvas.byteState[10];
                            int leavingPos = state[16];
                            int playersBase = 18 + team * 61 + 13;
                            leavingId = (short) ((GameCanvas.teamData[GameCanvas.byteState[11]][playersBase + (leavingPos << 1)] & 0xff) << 8
                                    | GameCanvas.teamData[GameCanvas.byteState[11]][playersBase + (leavingPos << 1) + 1] & 0xff);
                            int enteringPos = state[15];
                            enteringId = (short) ((GameCanvas.teamData[GameCanvas.byteState[11]][playersBase + (enteringPos << 1)] & 0xff) << 8
                                    | GameCanvas.teamData[GameCanvas.byteState[11]][playersBase + (enteringPos << 1) + 1] & 0xff);
                        } else {
                            side = 1;
                            byte team = GameCanvas.byteState[12];
                            int leavingPos = state[16];
                            int playersBase = 18 + team * 61 + 13;
                            leavingId = (short) ((GameCanvas.teamData[GameCanvas.byteState[13]][playersBase + (leavingPos << 1)] & 0xff) << 8
                                    | GameCanvas.teamData[GameCanvas.byteState[13]][playersBase + (leavingPos << 1) + 1] & 0xff);
                            int enteringPos = state[15];
                            enteringId = (short) ((GameCanvas.teamData[GameCanvas.byteState[13]][playersBase + (enteringPos << 1)] & 0xff) << 8
                                    | GameCanvas.teamData[GameCanvas.byteState[13]][playersBase + (enteringPos << 1) + 1] & 0xff);
                        }
                        // Both events get the same side and the same fourth argument
                        // (GameCanvas.counters[15] + GameCanvas.counters[16]), so the leaving and
                        // entering entries pair up.
                        GameCanvas.logMatchEvent(3, leavingId, side, GameCanvas.counters[15] + GameCanvas.counters[16]);
                        GameCanvas.logMatchEvent(4, enteringId, side, GameCanvas.counters[15] + GameCanvas.counters[16]);
                        // An entering player with a negative field 2 gets a rating from
                        // computeRating for the leaving player's layout row, and field 1 becomes
                        // 600.
                        if (GameCanvas.playerStats[state[15]][2] < 0) {
                            int tacticOffset = 18 + GameCanvas.byteState[4] * 61 + 11;
                            byte tactic = GameCanvas.teamData[GameCanvas.byteState[3]][tacticOffset];
                            GameCanvas.playerStats[state[15]][2] = (short) GameCanvas.computeRating(GameCanvas.ownSquad[state[15]], GameCanvas.findLayoutRow(tactic, state[16]));
                            GameCanvas.playerStats[state[15]][1] = 600;
                        }
                        // hand the leaving player's special roles to the entering player
                        int teamBase = 18 + GameCanvas.byteState[2] * 61;
                        int roleFirst = (GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 53] & 0xff) << 8 | GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 54] & 0xff;
                        int roleThird = (GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 57] & 0xff) << 8 | GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 58] & 0xff;
                        int roleSecond = (GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 55] & 0xff) << 8 | GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 56] & 0xff;
                        int roleFourth = (GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 59] & 0xff) << 8 | GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 60] & 0xff;
                        short outgoingId = GameCanvas.getSlotValue(GameCanvas.byteState[1], GameCanvas.byteState[2], state[16]);
                        short incomingId = GameCanvas.getSlotValue(GameCanvas.byteState[1], GameCanvas.byteState[2], state[15]);
                        if (outgoingId == roleFirst) {
                            GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 53] = (byte) (incomingId >> 8);
                            GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 54] = (byte) incomingId;
                        }
                        if (outgoingId == roleThird) {
                            GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 57] = (byte) (incomingId >> 8);
                            GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 58] = (byte) incomingId;
                        }
                        if (outgoingId == roleSecond) {
                            GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 55] = (byte) (incomingId >> 8);
                            GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 56] = (byte) incomingId;
                        }
                        if (outgoingId == roleFourth) {
                            GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 59] = (byte) (incomingId >> 8);
                            GameCanvas.teamData[GameCanvas.byteState[1]][teamBase + 60] = (byte) incomingId;
                        }
                        // flags[19] makes leaving screen 33 rewrite the names and call
                        // planRoute(64).
                        flags[19] = 1;
                        // The two stat rows are exchanged field by field with XOR, which needs
                        // state[15] and state[16] to differ; event 60 only opens this screen for a
                        // bench and a starter position.
                        GameCanvas.playerStats[state[15]][0] ^= GameCanvas.playerStats[state[16]][0];
                        GameCanvas.playerStats[state[16]][0] ^= GameCanvas.playerStats[state[15]][0];
                        GameCanvas.playerStats[state[15]][0] ^= GameCanvas.playerStats[state[16]][0];
                        GameCanvas.playerStats[state[15]][3] ^= GameCanvas.playerStats[state[16]][3];
                        GameCanvas.playerStats[state[16]][3] ^= GameCanvas.playerStats[state[15]][3];
                        GameCanvas.playerStats[state[15]][3] ^= GameCanvas.playerStats[state[16]][3];
                        GameCanvas.playerStats[state[15]][4] ^= GameCanvas.playerStats[state[16]][4];
                        GameCanvas.playerStats[state[16]][4] ^= GameCanvas.playerStats[state[15]][4];
                        GameCanvas.playerStats[state[15]][4] ^= GameCanvas.playerStats[state[16]][4];
                        GameCanvas.playerStats[state[15]][1] ^= GameCanvas.playerStats[state[16]][1];
                        GameCanvas.playerStats[state[16]][1] ^= GameCanvas.playerStats[state[15]][1];
                        GameCanvas.playerStats[state[15]][1] ^= GameCanvas.playerStats[state[16]][1];
                        GameCanvas.playerStats[state[15]][2] ^= GameCanvas.playerStats[state[16]][2];
                        GameCanvas.playerStats[state[16]][2] ^= GameCanvas.playerStats[state[15]][2];
                        GameCanvas.playerStats[state[15]][2] ^= GameCanvas.playerStats[state[16]][2];
                        return;
                    }
                    case 93:
                        loadLevel(flags[5], false);
                        return;
                    case 94:
                        // Screen 9 opens only when the person has a location.
                        if (GameCanvas.findLocation(playerId) != -1) {
                            loadLevel(9, false);
                            return;
                        }
                        break;
                    case 95:
                        // Caption 192, set by command 19, leads to the league table in mode 1;
                        // caption 48 leads to the screen in menuBytes[17].
                        if ((softKeyLabels[1] & 0xff) == 192) {
                            if (GameCanvas.counters[14] == 1) {
                                // Runs event 68 first, which copies the current team into
                                // byteState[3]/[4] and sets scroll before level 23 is
                                // loaded.
                                handleCommand(menuStage, levelId, keyBits, 68);
                                loadLevel(23, false);
                                return;
                            }
                            break;
                        }
                        if ((softKeyLabels[1] & 0xff) == 48) {
                            loadLevel(menuBytes[17], false);
                            return;
                        }
                        break;
                    case 96:
                        if (state[38] != 19) {
                            // Picking a league row opens that team on screen 30 and remembers the
                            // row.
                            scroll = state[8];
                            GameCanvas.byteState[4] = (byte) GameCanvas.leagueTables[GameCanvas.byteState[3]][state[8]][0];
                            flags[4] = 23;
                            loadLevel(30, false);
                            return;
                        }
                        break;
                    case 97:
                        if (state[38] == 19) {
                            loadLevel(19, false);
                            return;
                        }
                        loadLevel(51, false);
                        return;
                    case 98:
                        if (GameCanvas.counters[2] != 1 && GameCanvas.counters[2] != 6) {
                            loadLevel(0, false);
                            return;
                        }
                        loadLevel(26, false);
                        beginSession(38);
                        return;
                    case 99:
                        beginSession(41);
                        return;
                    case 100:
                    case 101:
                    case 108:
                        if (state[39] == 52) {
                            // Checked in order surname, firstName, nickname. The first array whose
                            // summed bytes are zero starts session 42, and its index 0, 1 or 2 is
                            // left in counters[10] for event 7.
                            if (stringLength(surname, 0, 8) == 0) {
                                GameCanvas.pressedKey = 0;
                                beginSession(42);
                                counters[10] = 0;
                                return;
                            }
                            if (stringLength(firstName, 0, 8) == 0) {
                                GameCanvas.pressedKey = 0;
                                beginSession(42);
                                counters[10] = 1;
                                return;
                            }
                            if (stringLength(nickname, 0, 11) == 0) {
                                GameCanvas.pressedKey = 0;
                                beginSession(42);
                                counters[10] = 2;
                                return;
                            }
                            // Keys 100 and 101 move between the three fields, wrapping within 0 to
                            // 2.
                            int previousOption = state[34];
                            if (eventType == 100) {
                                state[34]--;
                                if (state[34] < 0) {
                                    state[34] = 2;
                                }
                                handleScroll(state[18], state[39], previousOption, state[34], 4);
                                return;
                            }
                            if (eventType == 101) {
                                state[34]++;
                                if (state[34] > 2) {
                                    state[34] = 0;
                                }
                                handleScroll(state[18], state[39], previousOption, state[34], 8);
                                return;
                            }
                            if (eventType == 108) {
                                loadLevel(21, false);
                                return;
                            }
                        }
                        break;
                    case 102:
                        // Leaves a session without reloading the outer screen.
                        swapSnapshot();
                        inSession = false;
                        return;
                    case 103:
                        if (GameCanvas.counters[30] == 1) {
                            loadLevel(29, false);
                            return;
                        }
                        loadLevel(5, false);
                        return;
                    case 104:
                        menuBytes[17] = 51;
                        return;
                    case 105:
                        if (GameCanvas.counters[2] == 3) {
                            loadLevel(47, false);
                            return;
                        }
                        break;
                    case 106:
                        // Events 106 and 107 pick between two screens by GameCanvas.counters[11]
                        // and [14].
                        if (GameCanvas.counters[11] == 0) {
                            if (GameCanvas.counters[14] != 0 && GameCanvas.counters[14] != 2) {
                                loadLevel(25, false);
                                return;
                            }
                            loadLevel(33, false);
                            return;
                        }
                        loadLevel(33, false);
                        return;
                    case 107:
                        if (GameCanvas.counters[11] == 0) {
                            if (GameCanvas.counters[14] != 0 && GameCanvas.counters[14] != 2) {
                                loadLevel(26, false);
                                return;
                            }
                            loadLevel(28, false);
                            return;
                        }
                        loadLevel(28, false);
                        return;
                    case 109: {
                        // Each input array and its saved copy are filled with the same fourth
                        // argument: 0 for firstName, 1 for surname and 2 for nickname. Level 52
                        // then enables events 24, 100, 101 and 108.
                        decodeTextBytes(firstName, 0, 187, 0);
                        decodeTextBytes(altFirstName, 0, 187, 0);
                        decodeTextBytes(surname, 0, 187, 1);
                        decodeTextBytes(altSurname, 0, 187, 1);
                        decodeTextBytes(nickname, 0, 187, 2);
                        decodeTextBytes(altNickname, 0, 187, 2);
                        loadLevel(52, false);
                        return;
                    }
                    case 111: {
                        counters[241] = productChoices[productSlot];
                        int missingFirst = 0;
                        int missingSecond = 0;
                        // The second URI is only required when moreGamesMode is 1. With
                        // moreGamesMode 0 the result is 57, or 58 if the first URI is missing.
                        if (productUris[counters[241]][0] == null) {
                            missingFirst = 1;
                        }
                        if (moreGamesMode == 1 && productUris[counters[241]][1] == null) {
                            missingSecond = 1;
                        }
                        int nextLevel;
                        if (missingFirst == 0 && missingSecond == 0) {
                            // Level 57 when both URIs are present, 59 when only the second is
                            // missing, 60 when both are missing, and 58 when only the first is
                            // missing.
                            nextLevel = 57;
                        } else if (missingFirst == 0) {
                            nextLevel = 59;
                        } else if (missingSecond != 0) {
                            nextLevel = 60;
                        } else {
                            nextLevel = 58;
                        }
                        loadLevel(nextLevel, false);
                        return;
                    }
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Applies a direction to list screens and returns the adjusted selection; state[3] and
     * state[4] keep the last horizontal and vertical direction. For lists state[8] is the selected
     * row, state[9] the first visible row, state[10] the row count, state[7] the visible rows, and
     * items state[26] to state[27] are the rows.
     */
    private static int handleScroll(int menuStage, int screen, int previousSelection, int selection, int keys) {
        if ((keys & 4) != 0) state[4] = -1;
        if ((keys & 8) != 0) state[4] = 1;
        if ((keys & 1) != 0) state[3] = -1;
        if ((keys & 2) != 0) state[3] = 1;

        if ((keys != 0) && (menuStage == 1)) {
            // On screen 52 any key edits the selected field again and recomposes the texts.
            if (screen == 52) {
                if (selection == 0) {
                    ByteCodec.editBytes(firstName, 0, stringLength(firstName, 0, 8), 1, 8);
                }

                if (selection == 1) {
                    ByteCodec.editBytes(surname, 0, stringLength(surname, 0, 8), 1, 8);
                }

                if (selection == 2) {
                    ByteCodec.editBytes(nickname, 0, stringLength(nickname, 0, 11), 1, 11);
                }

                GameEngine.composeText(state[39], 0);
            }

            if (screen == 5) {
                if (((keys & 1) != 0) || ((keys & 2) != 0) || ((keys & 4) != 0) || ((keys & 8) != 0)) {
                    handleCommand(menuStage, screen, keys, 88);
                }

                // In this state the selection stays at previousSelection, the one before the key.
                if (GameCanvas.counters[2] == 2) {
                    selection = previousSelection;
                }
            }
        }

        if ((screen == 24) || (screen == 6) || (screen == 20) || (screen == 23) || (screen == 30) || (screen == 18) || (screen == 19) || (screen == 31) ||
                (screen == 34) || (screen == 35) || (screen == 33)) {
            // Only bits 4 and 8 move the list, and only while previousSelection lies within
            // state[26]..state[27].
            if ((previousSelection >= state[26]) && (previousSelection <= state[27]) && ((keys & 12) != 0)) {

                if ((keys & 8) != 0) {
                    state[8]++;

                    // Below the last visible row a paged list (state[12] at 1) jumps a page: 12
                    // rows with 5 visible move the first row from 0 to 5, and at most to 7.
                    // Otherwise the window scrolls one row and the selection stays on the last
                    // visible item.
                    if (selection >= state[7] + state[26]) {
                        if (state[12] == 1) {
                            if (state[10] > state[7]) {

                                state[9] += state[7];
                                if (state[9] > state[10] - state[7]) state[9] =
                                        state[10] - state[7];
                                state[8] = state[9];
                                state[34] = state[26];
                                selection = state[34];
                                updateEntries();
                            }
                        } else {
                            state[9]++;
                            selection = state[26] + state[7] - 1;
                        }

                        // Past the last row the selection leaves the list by the key-8 delta (bits
                        // 6 to 11) in the last row's binding; with no delta it stays on the last
                        // visible item.
                        if (state[8] >= state[10]) {
                            state[8] = state[10] - 1;
                            state[9] = state[10] - state[7];
                            state[34] = state[27] - 1;

                            // read the little-endian entry word at the target offset
                            int entry = findTarget(state[34]);
                            entry = data[entry] & 0xFF | (data[entry + 1] & 0xFF) << 8 | (data[entry + 2] & 0xFF) << 16 | (data[entry + 3] & 0xFF) << 24;

                            selection = state[34] += entry << 20 >> 26;

                            if ((entry << 20 >> 26) == 0) {
                                selection = state[26] + state[7] - 1;
                            } else {
                                state[8] = state[9] = 0;
                            }

                            state[17] = 1;
                        }
                    }

                    // With fewer rows than fit, the selection is tied to the row number.
                    if (state[10] < state[7]) {
                        if (state[8] >= state[10]) {
                            state[8] = state[10] - 1;
                            state[34] = state[27] - 1;

                            int entry = findTarget(state[34]);
                            entry = data[entry] & 0xFF | (data[entry + 1] & 0xFF) << 8 | (data[entry + 2] & 0xFF) << 16 | (data[entry + 3] & 0xFF) << 24;

                            selection = state[34] += entry << 20 >> 26;

                            if ((entry << 20 >> 26) == 0) {
                                selection = state[26] + state[7] - 1;
                                state[8] = state[7] - 1;
                            } else {
                                state[9] = state[8] = 0;
                            }

                            state[17] = 1;
                        } else {
                            if (state[8] > state[10] - 1) state[8] = state[10] - 1;
                            selection = state[26] + state[8];
                        }
                    }

                    if (selection >= state[26] + state[10]) {
                        state[8] = state[10] - 1;
                        selection = state[26] + state[8];
                    }
                } else if ((keys & 4) != 0) {
                    state[8]--;

                    // Above the first visible row the window moves up a page, or one row when not
                    // paged.
                    if (state[8] < state[9]) {
                        state[34] = state[26];
                        selection = state[34];
                        if (state[12] == 1) {
                            state[9] -= state[7];

                            if (state[9] < 0) state[9] = 0;

                            state[8] = state[9];
                            updateEntries();
                        } else {
                            state[9]--;

                            if (state[9] < 0) state[9] = 0;
                        }
                    }

                    // Above row 0 the selection leaves the list by the key-4 delta (bits 0 to 5)
                    // in the first row's binding.
                    if (state[8] < 0) {
                        state[8] = state[9] = 0;
                        state[34] = state[26];

                        int entry = findTarget(state[34]);
                        entry = data[entry] & 0xFF | (data[entry + 1] & 0xFF) << 8 | (data[entry + 2] & 0xFF) << 16 | (data[entry + 3] & 0xFF) << 24;

                        state[34] += entry << 26 >> 26;
                        selection = 0;

                        state[17] = 1;
                    }
                }

                // The arrow counters show whether rows exist above and below the selected one.
                if (state[10] > state[7] - 1) {
                    if (state[8] == 0) {
                        counters[253] = 0;
                    } else {
                        counters[253] = 1;
                    }

                    if (state[8] == (state[10] - 1)) {
                        counters[254] = 0;
                    } else {
                        counters[254] = 1;
                    }

                    if (state[10] == 0) {
                        counters[253] = counters[254] = 0;
                    }
                } else {
                    counters[253] = 0;
                    counters[254] = 0;
                }

                composeText(state[39], 0);
            }

            // Set for every listed screen, even when no key moved the list.
            pagedList = true;
        }
        // Screens 28 and 29 rebuild the layout points after any key.
        if ((screen == 29) || (screen == 28)) {
            GameCanvas.fillLayout(counters[6], counters[7], GameCanvas.layoutPoints);

            adjustLayout(GameCanvas.animTable);
        }

        // On screen 35 with no rows, selection 1 moves back to 0.
        if ((screen == 35) && (state[10] == 0) && (selection == 1)) {
            selection = 0;
        }

        return selection;
    }

    public static void refreshDate() {
        // counters 248, 230 and 231 take the middle field minus one, the top field, and the low
        // field plus 2000 from cardIds[4].
        counters[248] = ((GameCanvas.cardIds[4] >> 5) & 0x1F) - 1;
        counters[230] = (GameCanvas.cardIds[4] >> 10) & 0x1F;
        counters[231] = 2000 + (GameCanvas.cardIds[4] & 0x1F);
        // composed after the day is set, as text 127 shows counters[230]
        composeText(state[39], 0);
        state[17] = 1;
    }

    public static void updateUnreadFlag() {
        boolean anyUnread = false;
        // Only the first 20 messages are checked; counters[249] is 1 if any has field 7 set to 1.
        for (int i = 0; i < 20; i++) {
            if (GameCanvas.messages[i][7] == 1) {
                anyUnread = true;
                break;
            }
        }
        counters[249] = anyUnread ? 1 : 0;
    }

    /**
     * Fills block 1 with forty name entries, twenty from leftRows and then twenty from rightRows,
     * which type-3 escapes address as side * 20 + row. A name whose second byte is '.' loses its
     * first two bytes, and a null row writes one space.
     */
    public static void writeSquadNames(byte[][] leftRows, byte[][] rightRows, int layoutMode) {
        int writePos = 1;
        // The count is reset first, so without teamData the block stays empty.
        outputBlocks[1][0] = 0;

        if (GameCanvas.teamData == null) return;

        for (int i = 0; i < 20; i++) {
            // ownSquad is read in the order given by playerStats; other row sets are read by index.
            int slot = (leftRows == GameCanvas.ownSquad) ? GameCanvas.playerStats[i][0] : i;

            if (leftRows[slot] != null) {
                int byteLength = stringLength(leftRows[slot], 0, 16);

                if (leftRows[slot][1] == '.') {
                    writePos = encodeTextWithDictionary(leftRows[slot], 2, byteLength - 2, writePos, 1);
                } else {
                    writePos = encodeTextWithDictionary(leftRows[slot], 0, byteLength, writePos, 1);
                }
            } else {
                writePos = writeString(" ", writePos, 1);
            }
        }

        for (int i = 0; i < 20; i++) {
            int slot = (rightRows == GameCanvas.ownSquad) ? GameCanvas.playerStats[i][0] : i;

            if (rightRows[slot] != null) {
                int byteLength = stringLength(rightRows[slot], 0, 16);

                if (rightRows[slot][1] == '.') {
                    writePos = encodeTextWithDictionary(rightRows[slot], 2, byteLength - 2, writePos, 1);
                } else {
                    writePos = encodeTextWithDictionary(rightRows[slot], 0, byteLength, writePos, 1);
                }
            } else {
                writePos = writeString(" ", writePos, 1);
            }
        }

    }

    /**
     * Counts bytes up to the first zero, stopping at maxLength.
     */
    private static int stringLength(byte[] bytes, int offset, int maxLength) {
        int len = 0;

        while ((len < maxLength) && (bytes[offset + len] != 0)) {
            len++;
        }

        return len;
    }

	/* Writes the shared header texts, then the texts and row values of the given screen.
	   Team records in teamData are 61 bytes long and start at offset 18; names in them end
	   at the first zero byte. */
	public static void composeText (int levelId, int table)
	{
		// Entries go into block 0 in a fixed order and type-2 text escapes address them by
		// position, so adding or removing a write shifts every later entry. Each counters[k] =
		// outputBlocks[0][0] - 1 stores the index of the entry just written.
		boolean showMatch = false;
		// money is shown in millions: counters[10] of 2 gives 3,000,000.
		int money = (counters[10] + 1) * 1000000;
		outputBlocks [0] [0] = 0;
		int length = stringLength(firstName, 0, 8);
		int offset = writeBytesToBlock(firstName, 0, length, 1, 0);
		length = stringLength(surname, 0, 8);
		offset = writeBytesToBlock(surname, 0, length, offset, 0);
		// Entry 2 is the name of the own record, up to 8 bytes, or text 140 when the own row is
		// the extra last slot.
		if (GameCanvas.byteState[1] < GameCanvas.byteState[16])
		{
			int n = 0;
			int start = 18 + 61 * GameCanvas.byteState[2];
			for (; GameCanvas.teamData [GameCanvas.byteState[1]] [start + n] != 0 && n < 8; n++) {}
			offset = writeBytesToBlock(GameCanvas.teamData [GameCanvas.byteState[1]], start, n, offset, 0);
		} else
		{
			offset = writeCharBuffer(140, 0, offset);
		}
		// The inner call runs first, so the ordinal text 143 comes before text 127. cardIds[4]
		// packs three 5-bit fields at bits 10-14, 5-9 and 0-4.
		offset = writeCharBuffer(127, 0, writeCharBuffer(143, GameCanvas.ordinalSuffix(GameCanvas.cardIds [4] >> 10 & 0x1f), offset));
		// GameCanvas.counters[3] has to be recomputed before it is formatted here and again for
		// screen 16. It is counters[4..7] summed, minus counters[8] and counters[9].
		GameCanvas.counters [3] = GameCanvas.counters [4] + GameCanvas.counters [5] + GameCanvas.counters [6] + GameCanvas.counters [7] - GameCanvas.counters [9] - GameCanvas.counters [8];
		// Grouped numbers use groupSeparator; with a comma, 1234567 becomes 1,234,567.
		offset = writeString(formatWithGrouping(GameCanvas.counters [3], groupSeparator), offset, 0);
		offset = writeString(formatWithGrouping(money, groupSeparator), offset, 0);
		offset = writeString(formatWithGrouping(GameCanvas.entryBuffer [26] * 1000000, groupSeparator), offset, 0);
		String name;
		// When firstName starts with a non-zero byte, the name becomes that byte, a dot, and the
		// surname. For example, 'A' and "Bc" give "A.Bc". The same name is written again by screen
		// 17.
		if (firstName != null && firstName[0] != 0)
		{
			length = stringLength(surname, 0, 8);
			String label = new String(surname, 0, length);
			name = "" + (char)firstName[0] + "." + label;
		} else
		{
			int n;
			// There is no length bound here, so surname must contain a zero byte.
			for (n = 0; surname[n] != 0; n++) {}
			name = new String(surname, 0, n);
		}
		offset = writeString(name, offset, 0);
		// This holds the same value as counters[248], the middle field minus one. Only this slot
		// of infoLineTexts is changed here.
		infoLineTexts[1] = ((GameCanvas.cardIds [4] >> 5) & 0x1f) - 1;
		if (counters [1] < 0)
		{
			counters [1] = 0;
		}
		// Worked example for cardIds[4] = 11339 (11<<10 | 2<<5 | 11): counters[248] = 1,
		// counters[230] = 11, counters[231] = 2011.
		counters [248] = ((GameCanvas.cardIds [4] >> 5) & 0x1f) - 1;
		counters [230] = (GameCanvas.cardIds [4] >> 10 & 0x1f);
		counters [231] = (GameCanvas.cardIds [4] & 0x1f) + 2000;
		// Entry 9 is the decoded person's name, or a space when cardIds[1] is negative.
		if (GameCanvas.cardIds [1] >= 0)
		{
			byte[] entry = GameCanvas.entryBuffer;
			int n;
			for (n = 0; entry[n] != 0 && n < 16; n++) {}
			offset = writeBytesToBlock(entry, 0, n, offset, 0);
		} else
		{
			offset = writeString(" ", offset, 0);
		}
		// The name of the record byteState[9] in row byteState[8], or text 34 for the built-in
		// row.
		if (GameCanvas.byteState[8] == GameCanvas.builtInRow)
		{
			offset = writeCharBuffer(34, GameCanvas.byteState[9], offset);
		} else
		{
			int n = 0;
			int start = 18 + 61 * GameCanvas.byteState[9];
			for (; GameCanvas.teamData [GameCanvas.byteState[8]] [start + n] != 0 && n < 8; n++) {}
			offset = writeBytesToBlock(GameCanvas.teamData [GameCanvas.byteState[8]], start, n, offset, 0);
		}
		offset = writeString(formatWithGrouping(GameCanvas.counters [10] * 1000000, groupSeparator), offset, 0);
		// Last five results, oldest first
		for (int i = 0; i < 5; i++)
		{
			// currentMatch points at the oldest slot. With currentMatch = 3 the slots visit in the
			// order 3, 4, 0, 1, 2.
			int slot = (i + GameCanvas.nextResultSlot) % 5;
			if (GameCanvas.history [slot] [4] != -1)
			{
				int diff = GameCanvas.history [slot] [0] - GameCanvas.history [slot] [1];
				if (diff > 0)
				{
					offset = writeCharBuffer(36, 0, offset);
				} else if (diff < 0)
				{
					offset = writeCharBuffer(36, 1, offset);
				} else
				{
					offset = writeCharBuffer(36, 2, offset);
				}
			} else
			{
				offset = writeCharBuffer(170, 0, offset);
			}
		}
		// League position with its ordinal suffix, or an empty entry.
		if (GameCanvas.counters [30] != 1)
		{
			counters [225] = GameCanvas.findLeaguePosition();
			offset = writeCharBuffer(143, GameCanvas.ordinalSuffix(counters [225]), offset);
		} else
		{
			// An empty text fills the slot of the position text when GameCanvas.counters[30] is 1.
			offset = writeString("", offset, 0);
		}
		if (GameCanvas.teamData != null && GameCanvas.byteState[1] < GameCanvas.byteState[16])
		{
			int n;
			for (n = 0; GameCanvas.teamData [GameCanvas.byteState[1]] [n] != 0 && n < 16; n++) {}
			offset = writeBytesToBlock(GameCanvas.teamData [GameCanvas.byteState[1]], 0, n, offset, 0);
		} else
		{
			offset = writeCharBuffer(140, 0, offset);
		}
		offset = writeString(formatWithGrouping((counters [7] + 1) * 1000000, groupSeparator), offset, 0);
		// A message of type 7 adds an amount and a place, one entry more than other cases, so
		// later entries move by one then.
		if (levelId == 7 && shownMessage != null)
		{
			switch (shownMessage [11])
			{
				case 7:
					// shownMessage[8] holds the high 16 bits and shownMessage[9] the low 16 bits.
					// Both are masked so that a negative short does not sign-extend. For example,
					// 1 and 0x86A0 give 100000.
					offset = writeString(formatWithGrouping((shownMessage [8] & 0xffff) << 16 | shownMessage [9] & 0xffff, groupSeparator), offset, 0);
					counters [226] = shownMessage [10];
					offset = writeCharBuffer(143, GameCanvas.ordinalSuffix(counters [226]), offset);
					break;
				default:
					offset = writeString(" ", offset, 0);
					break;
			}
		} else
		{
			offset = writeString(" ", offset, 0);
		}
		// Names of the two picks state[16] and state[15]; a pick whose id matches nothing writes
		// an empty entry.
		if (state[15] >= 0 && state[16] >= 0 && GameCanvas.playerStats != null)
		{
			short itemId = GameCanvas.getSlotValue(GameCanvas.byteState[1], GameCanvas.byteState[2], state[16]);
			// Twenty big-endian 16-bit item ids start 13 bytes into the player record and end at
			// byte 52. An id that matches at position i names ownSquad[i].
			int start = 18 + 61 * GameCanvas.byteState[2] + 13;
			boolean foundFirst = false;
			boolean foundSecond = false;
			for (int i = 0; i < 20; i++)
			{
				if (((GameCanvas.teamData [GameCanvas.byteState[1]] [start + (i << 1)] & 0xff) << 8 | GameCanvas.teamData [GameCanvas.byteState[1]] [start + (i << 1) + 1] & 0xff) == itemId)
				{
					length = stringLength(GameCanvas.ownSquad [i], 0, 16);
					offset = writeBytesToBlock(GameCanvas.ownSquad [i], 0, length, offset, 0);
					foundFirst = true;
				}
			}
			short secondId = GameCanvas.getSlotValue(GameCanvas.byteState[1], GameCanvas.byteState[2], state[15]);
			for (int i = 0; i < 20; i++)
			{
				if (((GameCanvas.teamData [GameCanvas.byteState[1]] [start + (i << 1)] & 0xff) << 8 | GameCanvas.teamData [GameCanvas.byteState[1]] [start + (i << 1) + 1] & 0xff) == secondId)
				{
					length = stringLength(GameCanvas.ownSquad [i], 0, 16);
					offset = writeBytesToBlock(GameCanvas.ownSquad [i], 0, length, offset, 0);
					foundSecond = true;
				}
			}
			if (!foundFirst) offset = writeString("", offset, 0);
			if (!foundSecond) offset = writeString("", offset, 0);
		} else
		{
			offset = writeString("", writeString("", offset, 0), 0);
		}
		// Screen 16 writes six money values and other screens six empty entries, so the entries
		// after them keep their positions; on screen 16 counters 0 to 5 take the values 0 to 5.
		if (levelId == 16)
		{
			offset = writeString(formatWithGrouping(GameCanvas.counters [3], groupSeparator), offset, 0);
			counters [0] = 0;
			offset = writeString(formatWithGrouping(GameCanvas.counters [5], groupSeparator), offset, 0);
			counters [1] = 1;
			offset = writeString(formatWithGrouping(GameCanvas.counters [6], groupSeparator), offset, 0);
			counters [2] = 2;
			offset = writeString(formatWithGrouping(GameCanvas.counters [7], groupSeparator), offset, 0);
			counters [3] = 3;
			offset = writeString(formatWithGrouping(GameCanvas.counters [8], groupSeparator), offset, 0);
			counters [4] = 4;
			offset = writeString(formatWithGrouping(GameCanvas.counters [9], groupSeparator), offset, 0);
			counters [5] = 5;
		} else
		{
			offset = writeString("", writeString("", writeString("", writeString("", writeString("", writeString("", offset, 0), 0), 0), 0), 0), 0);
		}
		// The last shared entry is state[0], grouped.
		offset = writeString(formatWithGrouping(state [0], groupSeparator), offset, 0);
		// With inSession set, the texts of outerLevel are written first, then those of levelId
		for (int pass = 0; pass < 2; pass++)
		{
			int screen;
			if (inSession)
			{
				if (pass == 0)
				{
					screen = outerLevel;
				} else
				{
					screen = levelId;
				}
			} else
			{
				screen = levelId;
			}
			switch (screen)
			{
				case 6:
				{
					inboxRows = new short[20][];
					// inboxRows lists GameCanvas.messages newest first and wraps below index 0 to
					// 19. For example, byteState[0] = 3 gives 2, 1, 0, 19, 18 and so on. Screen 7
					// reads inboxRows and relies on this having filled it earlier, because it is
					// assigned only here.
					int source = GameCanvas.byteState[0] - 1;
					for (int i = 0; i < 20; i++)
					{
						if (source < 0)
						{
							source = 19;
						}
						inboxRows[i] = GameCanvas.messages[source];
						source--;
					}
					// Rows state[9] onward, at most state[7] and stopping at state[10]: four
					// counters per row hold the read flag and the entry indexes of texts 50, 102
					// and 51.
					for (int row = 0; row + state[9] < state[9] + state[7] && row + state[9] < state[10]; row++)
					{
						short[] entry = inboxRows[row + state[9]];
						counters[row << 2] = entry[7];
						offset = writeCharBuffer(50, entry[3], offset);
						counters[(row << 2) + 1] = outputBlocks[0][0] - 1;
						// The date fields go into counters 164 to 166 just before text 102 is
						// written, because its escapes expand them at that moment.
						counters[164] = entry[1] >> 10 & 0x1f;
						counters[165] = entry[1] >> 5 & 0x1f;
						counters[166] = entry[1] & 0x1f;
						offset = writeCharBuffer(102, 0, offset);
						counters[(row << 2) + 2] = outputBlocks[0][0] - 1;
						offset = writeCharBuffer(51, entry[4], offset);
						counters[(row << 2) + 3] = outputBlocks[0][0] - 1;
					}
					break;
				}
				case 7:
					counters[7] = 50;
					counters[8] = inboxRows[state[8]][3];
					counters[164] = inboxRows[state[8]][1] >> 10 & 0x1f;
					counters[165] = inboxRows[state[8]][1] >> 5 & 0x1f;
					counters[166] = inboxRows[state[8]][1] & 0x1f;
					offset = writeCharBuffer(102, 0, offset);
					counters[11] = outputBlocks[0][0] - 1;
					break;
				case 9:
				case 10:
				case 11:
				{
					int n;
					for (n = 0; GameCanvas.entryBuffer[n] != 0 && n < 16; n++) {}
					offset = writeBytesToBlock(GameCanvas.entryBuffer, 0, n, offset, 0);
					counters[3] = outputBlocks[0][0] - 1;
					// Low byte: team, next byte: player within the team
					int owner = GameCanvas.findLocation(playerId);
					int ownerTeam = owner & 0xff;
					int start = 18 + 61 * (owner >> 8 & 0xff);
					if (owner >= 0)
					{
						int nameLength;
						for (nameLength = 0; GameCanvas.teamData[ownerTeam][start + nameLength] != 0 && nameLength < 8; nameLength++) {}
						offset = writeBytesToBlock(GameCanvas.teamData[ownerTeam], start, nameLength, offset, 0);
						counters[4] = outputBlocks[0][0] - 1;
					} else
					{
						// softKeyLabels[0] is set just before text 189 is written.
						softKeyLabels[0] = 40;
						offset = writeCharBuffer(189, 0, offset);
						counters[4] = outputBlocks[0][0] - 1;
					}
					// countryNames entries are length-prefixed: the byte at textStart gives the
					// count of text bytes that follow it.
					int textStart = GameCanvas.offsetOf(GameCanvas.entryBuffer[24]);
					offset = writeBytesToBlock(GameCanvas.countryNames, textStart + 1, GameCanvas.countryNames[textStart], offset, 0);
					counters[19] = outputBlocks[0][0] - 1;
					break;
				}
				case 14:
				{
					if (GameCanvas.byteState[3] == GameCanvas.byteState[16])
					{
						offset = writeCharBuffer(140, 0, offset);
						counters[87] = outputBlocks[0][0] - 1;
						offset = writeCharBuffer(140, 0, offset);
						counters[88] = outputBlocks[0][0] - 1;
						break;
					}
					int n;
					for (n = 0; GameCanvas.teamData[GameCanvas.byteState[3]][n] != 0 && n < 16; n++) {}
					offset = writeBytesToBlock(GameCanvas.teamData[GameCanvas.byteState[3]], 0, n, offset, 0);
					counters[87] = outputBlocks[0][0] - 1;
					short playerCount = GameCanvas.teamData[GameCanvas.byteState[3]][16];
					if (GameCanvas.byteState[4] == playerCount)
					{
						offset = writeCharBuffer(140, 0, offset);
						counters[88] = outputBlocks[0][0] - 1;
						break;
					}
					int start = 18 + 61 * GameCanvas.byteState[4];
					int nameLength;
					for (nameLength = 0; GameCanvas.teamData[GameCanvas.byteState[3]][start + nameLength] != 0 && nameLength < 8; nameLength++) {}
					offset = writeBytesToBlock(GameCanvas.teamData[GameCanvas.byteState[3]], start, nameLength, offset, 0);
					counters[88] = outputBlocks[0][0] - 1;
					break;
				}
				case 17:
				{
					counters[3] = historySeason;
					offset = writeString(name, offset, 0);
					counters[0] = outputBlocks[0][0] - 1;
					offset = writeBytesToBlock(nickname, 0, 11, offset, 0);
					counters[1] = outputBlocks[0][0] - 1;
					if (GameCanvas.byteState[1] == GameCanvas.builtInRow)
					{
						offset = writeCharBuffer(34, GameCanvas.byteState[2], offset);
						counters[2] = outputBlocks[0][0] - 1;
					} else
					{
						int n = 0;
						int start = 18 + 61 * GameCanvas.byteState[2];
						for (; GameCanvas.teamData[GameCanvas.byteState[1]][start + n] != 0 && n < 8; n++) {}
						offset = writeBytesToBlock(GameCanvas.teamData[GameCanvas.byteState[1]], start, n, offset, 0);
						counters[2] = outputBlocks[0][0] - 1;
						// counters[12] is set only for a team other than builtInRow.
						counters[12] = 23;
					}
					byte[] entry;
					// seasonRecords is read only for historySeason 0..4. A -1 in entry[0] shows as 24. A
					// -1 in entry[1] writes "-" instead of text 31.
					if (historySeason < 5 && (entry = GameCanvas.seasonRecords[historySeason]) != null)
					{
						if (entry[0] == -1)
						{
							counters[4] = 24;
						} else
						{
							counters[4] = entry[0];
						}
						if (entry[1] == -1)
						{
							offset = writeString("-", offset, 0);
							counters[5] = outputBlocks[0][0] - 1;
							break;
						}
						offset = writeCharBuffer(31, entry[1], offset);
						counters[5] = outputBlocks[0][0] - 1;
					}
					break;
				}
				case 18:
				{
					int first = 0;
					switch (viewedCupRound)
					{
						case 0:
							first = 0;
							break;
						case 1:
							first = 16;
							break;
						case 2:
							first = 24;
							break;
						case 3:
							first = 28;
							break;
						case 4:
							first = 30;
							break;
						default:
							break;
					}
					// Cup rounds start at rows 0, 16, 24, 28 and 30 of cupTies.
					for (int row = 0; row + state[9] < state[9] + state[7] && row + state[9] < state[10]; row++)
					{
						short[] fixture = GameCanvas.cupTies[first + row + state[9]];
						short homeIndex = fixture[0];
						short awayIndex = fixture[1];
						short homeSide = fixture[6];
						short awaySide = fixture[7];
						int homeStart = 18 + homeIndex * 61;
						int homeLength;
						for (homeLength = 0; GameCanvas.teamData[homeSide][homeStart + homeLength] != 0 && homeLength < 8; homeLength++) {}
						offset = writeBytesToBlock(GameCanvas.teamData[homeSide], homeStart, homeLength, offset, 0);
						counters[row * 6] = outputBlocks[0][0] - 1;
						int awayStart = 18 + awayIndex * 61;
						int awayLength;
						for (awayLength = 0; GameCanvas.teamData[awaySide][awayStart + awayLength] != 0 && awayLength < 8; awayLength++) {}
						offset = writeBytesToBlock(GameCanvas.teamData[awaySide], awayStart, awayLength, offset, 0);
						counters[row * 6 + 1] = outputBlocks[0][0] - 1;
						if (fixture[3] != -1 && fixture[4] != -1)
						{
							counters[162] = fixture[3];
							offset = writeCharBuffer(105, 0, offset);
							counters[row * 6 + 2] = outputBlocks[0][0] - 1;
							counters[163] = fixture[4];
							offset = writeCharBuffer(105, 1, offset);
							counters[row * 6 + 3] = outputBlocks[0][0] - 1;
						} else
						{
							offset = writeString("", offset, 0);
							counters[row * 6 + 2] = outputBlocks[0][0] - 1;
							offset = writeString("", offset, 0);
							counters[row * 6 + 3] = outputBlocks[0][0] - 1;
						}
						// counters row * 6 + 4 and + 5 are 3 for the own side and 2 otherwise.
						if (fixture[6] == GameCanvas.byteState[1] && fixture[0] == GameCanvas.byteState[2])
						{
							counters[row * 6 + 4] = 3;
						} else
						{
							counters[row * 6 + 4] = 2;
						}
						if (fixture[7] == GameCanvas.byteState[1] && fixture[1] == GameCanvas.byteState[2])
						{
							counters[row * 6 + 5] = 3;
						} else
						{
							counters[row * 6 + 5] = 2;
						}
					}
					break;
				}
				case 19:
				{
					byte team = GameCanvas.byteState[1];
					for (int row = 0; row + state[9] < state[9] + state[7] && row + state[9] < state[10]; row++)
					{
						short[] fixture = GameCanvas.roundMatches[team][row + state[9]];
						short homeIndex = fixture[0];
						short awayIndex = fixture[1];
						int homeStart = 18 + homeIndex * 61;
						int homeLength;
						for (homeLength = 0; GameCanvas.teamData[team][homeStart + homeLength] != 0 && homeLength < 8; homeLength++) {}
						offset = writeBytesToBlock(GameCanvas.teamData[team], homeStart, homeLength, offset, 0);
						counters[row * 6] = outputBlocks[0][0] - 1;
						int awayStart = 18 + awayIndex * 61;
						int awayLength;
						for (awayLength = 0; GameCanvas.teamData[team][awayStart + awayLength] != 0 && awayLength < 8; awayLength++) {}
						offset = writeBytesToBlock(GameCanvas.teamData[team], awayStart, awayLength, offset, 0);
						counters[row * 6 + 1] = outputBlocks[0][0] - 1;
						if (fixture[3] != -1 && fixture[4] != -1)
						{
							counters[162] = fixture[3];
							offset = writeCharBuffer(105, 0, offset);
							counters[row * 6 + 2] = outputBlocks[0][0] - 1;
							counters[163] = fixture[4];
							offset = writeCharBuffer(105, 1, offset);
							counters[row * 6 + 3] = outputBlocks[0][0] - 1;
						} else
						{
							offset = writeString("", offset, 0);
							counters[row * 6 + 2] = outputBlocks[0][0] - 1;
							offset = writeString("", offset, 0);
							counters[row * 6 + 3] = outputBlocks[0][0] - 1;
						}
						if (fixture[6] == GameCanvas.byteState[1] && fixture[0] == GameCanvas.byteState[2])
						{
							counters[row * 6 + 4] = 3;
						} else
						{
							counters[row * 6 + 4] = 2;
						}
						if (fixture[7] == GameCanvas.byteState[1] && fixture[1] == GameCanvas.byteState[2])
						{
							counters[row * 6 + 5] = 3;
						} else
						{
							counters[row * 6 + 5] = 2;
						}
					}
					break;
				}
				case 20:
					for (int row = 0; row + state[9] < state[9] + state[7] && row + state[9] < state[10]; row++)
					{
						short[] entry = calendarFixtures[row + state[9]];
						short player = entry[0];
						short team = entry[6];
						// Show the other side when the entry belongs to the current player
						if (player == GameCanvas.byteState[2] && team == GameCanvas.byteState[1])
						{
							team = entry[7];
							player = entry[1];
							counters[row * 5 + 2] = 103;
						} else
						{
							counters[row * 5 + 2] = 104;
						}
						counters[row * 5 + 4] = entry[8];
						int start;
						if (team == GameCanvas.builtInRow)
						{
							start = 0;
							offset = writeCharBuffer(34, player, offset);
							counters[row * 5] = outputBlocks[0][0] - 1;
						} else
						{
							start = 18 + player * 61;
							offset = writeBytesToBlock(GameCanvas.teamData[team], start, 8, offset, 0);
							counters[row * 5] = outputBlocks[0][0] - 1;
						}
						// The score is expanded by text 87 from counters 220 and 221.
						if (entry[3] != -1 && entry[4] != -1)
						{
							counters[220] = entry[3];
							counters[221] = entry[4];
							offset = writeCharBuffer(87, 0, offset);
							counters[row * 5 + 1] = outputBlocks[0][0] - 1;
						} else
						{
							offset = writeString("", offset, 0);
							counters[row * 5 + 1] = outputBlocks[0][0] - 1;
						}
						counters[164] = entry[2] >> 10 & 0x1f;
						counters[165] = entry[2] >> 5 & 0x1f;
						counters[166] = entry[2] & 0x1f;
						offset = writeCharBuffer(102, 0, offset);
						counters[row * 5 + 3] = outputBlocks[0][0] - 1;
					}
					break;
				case 21:
				{
					int n;
					for (n = 0; GameCanvas.teamData[GameCanvas.byteState[3]][n] != 0 && n < 16; n++) {}
					offset = writeBytesToBlock(GameCanvas.teamData[GameCanvas.byteState[3]], 0, n, offset, 0);
					counters[87] = outputBlocks[0][0] - 1;
					int start = 18 + 61 * GameCanvas.byteState[4];
					int nameLength;
					for (nameLength = 0; GameCanvas.teamData[GameCanvas.byteState[3]][start + nameLength] != 0 && nameLength < 8; nameLength++) {}
					offset = writeBytesToBlock(GameCanvas.teamData[GameCanvas.byteState[3]], start, nameLength, offset, 0);
					counters[88] = outputBlocks[0][0] - 1;
					break;
				}
				case 22:
				{
					if (GameCanvas.homeTeam == GameCanvas.builtInRow)
					{
						offset = writeCharBuffer(124, 0, offset);
						counters[0] = outputBlocks[0][0] - 1;
						offset = writeCharBuffer(34, GameCanvas.homeSlot, offset);
						counters[1] = outputBlocks[0][0] - 1;
					} else
					{
						int n;
						for (n = 0; GameCanvas.teamData[GameCanvas.homeTeam][n] != 0 && n < 16; n++) {}
						offset = writeBytesToBlock(GameCanvas.teamData[GameCanvas.homeTeam], 0, n, offset, 0);
						counters[0] = outputBlocks[0][0] - 1;
						int start = 18 + 61 * GameCanvas.homeSlot;
						int nameLength;
						for (nameLength = 0; GameCanvas.teamData[GameCanvas.homeTeam][start + nameLength] != 0 && nameLength < 8; nameLength++) {}
						offset = writeBytesToBlock(GameCanvas.teamData[GameCanvas.homeTeam], start, nameLength, offset, 0);
						counters[1] = outputBlocks[0][0] - 1;
					}
					if (GameCanvas.guestTeam == GameCanvas.builtInRow)
					{
						offset = writeCharBuffer(124, 0, offset);
						counters[2] = outputBlocks[0][0] - 1;
						offset = writeCharBuffer(34, GameCanvas.guestSlot, offset);
						counters[3] = outputBlocks[0][0] - 1;
						break;
					}
					int n;
					for (n = 0; GameCanvas.teamData[GameCanvas.guestTeam][n] != 0 && n < 16; n++) {}
					offset = writeBytesToBlock(GameCanvas.teamData[GameCanvas.guestTeam], 0, n, offset, 0);
					counters[2] = outputBlocks[0][0] - 1;
					int start = 18 + 61 * GameCanvas.guestSlot;
					int nameLength;
					for (nameLength = 0; GameCanvas.teamData[GameCanvas.guestTeam][start + nameLength] != 0 && nameLength < 8; nameLength++) {}
					offset = writeBytesToBlock(GameCanvas.teamData[GameCanvas.guestTeam], start, nameLength, offset, 0);
					counters[3] = outputBlocks[0][0] - 1;
					break;
				}
				case 23:
				{
					byte team = GameCanvas.byteState[3];
					int n;
					for (n = 0; GameCanvas.teamData[team][n] != 0 && n < 16; n++) {}
					offset = writeBytesToBlock(GameCanvas.teamData[team], 0, n, offset, 0);
					counters[0] = outputBlocks[0][0] - 1;
					for (int i = 0; i + state[9] < state[9] + state[7] && i + state[9] < state[10]; i++)
					{
						short[] standing = GameCanvas.leagueTables[team][i + state[9]];
						int start = 18 + 61 * standing[0];
						offset = writeBytesToBlock(GameCanvas.teamData[team], start, 8, offset, 0);
						counters[1 + (i << 1)] = outputBlocks[0][0] - 1;
						// Style 3 marks the own team, style 4 the last three rows, and style 2 the
						// rest.
						if (standing[0] == GameCanvas.byteState[2] && team == GameCanvas.byteState[1])
						{
							counters[1 + (i << 1) + 1] = 3;
						} else if (i + state[9] >= state[10] - 3 && i + state[9] < state[10])
						{
							counters[1 + (i << 1) + 1] = 4;
						} else
						{
							counters[1 + (i << 1) + 1] = 2;
						}
						// Seven values per row start at counters[102]: the 1-based position,
						// standing[1..5], and standing[2] * 3 + standing[3]. For example, 5 and 2
						// give 17.
						counters[102 + i * 7] = i + state[9] + 1;
						counters[102 + i * 7 + 1] = standing[1];
						counters[102 + i * 7 + 2] = standing[2];
						counters[102 + i * 7 + 3] = standing[3];
						counters[102 + i * 7 + 4] = standing[4];
						counters[102 + i * 7 + 5] = standing[5];
						counters[102 + i * 7 + 6] = standing[2] * 3 + standing[3];
					}
					break;
				}
				case 24:
				{
					for (int i = 0; i < state[7] && i + state[9] < state[10]; i++)
					{
						length = stringLength(GameCanvas.resultRows[i], 0, 16);
						offset = writeBytesToBlock(GameCanvas.resultRows[i], 0, length, offset, 0);
						counters[1 + (i << 1)] = outputBlocks[0][0] - 1;
						int team = GameCanvas.resultRows[i][19] & 0xff;
						int player = GameCanvas.resultRows[i][18] & 0xff;
						if (team != 255 && player != 255)
						{
							int start = 18 + player * 61;
							length = stringLength(GameCanvas.teamData[team], start, 8);
							offset = writeBytesToBlock(GameCanvas.teamData[team], start, length, offset, 0);
						} else
						{
							offset = writeCharBuffer(189, 0, offset);
						}
						counters[1 + (i << 1) + 1] = outputBlocks[0][0] - 1;
					}
					counters[226] = state[8] + 1;
					counters[227] = state[10];
					break;
				}
				case 26:
					if (GameCanvas.commentaryData != null)
					{
						// Skip GameCanvas.counters[19] length-prefixed (little-endian) entries
						int pos = 4;
						for (int i = 0; i < GameCanvas.counters[19]; i++)
						{
							pos += ((GameCanvas.commentaryData[pos + 3] & 0xff) << 24 | (GameCanvas.commentaryData[pos + 2] & 0xff) << 16
									| (GameCanvas.commentaryData[pos + 1] & 0xff) << 8 | GameCanvas.commentaryData[pos] & 0xff) + 4;
						}
						// size is the byte length of the chosen entry, encoded into block 0 with
						// player names put in place of placeholder words.
						int size = (GameCanvas.commentaryData[pos + 3] & 0xff) << 24 | (GameCanvas.commentaryData[pos + 2] & 0xff) << 16
								| (GameCanvas.commentaryData[pos + 1] & 0xff) << 8 | GameCanvas.commentaryData[pos] & 0xff;
						pos += 4;
						offset = encodeTextWithDictionary(GameCanvas.commentaryData, pos, size, offset, 0);
					} else
					{
						offset = writeString("", offset, 0);
					}
					counters[5] = outputBlocks[0][0] - 1;
					// falls through
				case 25:
				case 27:
				case 28:
				case 38:
				case 39:
					showMatch = true;
					break;
				case 30:
				case 31:
				case 33:
				case 34:
					showMatch = true;
					if (GameCanvas.teamData != null)
					{
						int start = 18 + GameCanvas.byteState[4] * 61;
						// slot1 to slot4 are the role ids at +59, +55, +57 and +53; the counters
						// from 138 to 171 mark which row holds each.
						short slot1 = (short) ((GameCanvas.teamData[GameCanvas.byteState[3]][start + 59] & 0xff) << 8 | GameCanvas.teamData[GameCanvas.byteState[3]][start + 60] & 0xff);
						short slot2 = (short) ((GameCanvas.teamData[GameCanvas.byteState[3]][start + 55] & 0xff) << 8 | GameCanvas.teamData[GameCanvas.byteState[3]][start + 56] & 0xff);
						short slot3 = (short) ((GameCanvas.teamData[GameCanvas.byteState[3]][start + 57] & 0xff) << 8 | GameCanvas.teamData[GameCanvas.byteState[3]][start + 58] & 0xff);
						short slot4 = (short) ((GameCanvas.teamData[GameCanvas.byteState[3]][start + 53] & 0xff) << 8 | GameCanvas.teamData[GameCanvas.byteState[3]][start + 54] & 0xff);
						int nameLength;
						for (nameLength = 0; GameCanvas.teamData[GameCanvas.byteState[3]][start + nameLength] != 0 && nameLength < 8; nameLength++) {}
						if (GameCanvas.byteState[3] == GameCanvas.builtInRow)
						{
							offset = writeCharBuffer(34, GameCanvas.byteState[4], offset);
							counters[222] = outputBlocks[0][0] - 1;
						} else
						{
							offset = writeBytesToBlock(GameCanvas.teamData[GameCanvas.byteState[3]], start, nameLength, offset, 0);
							counters[222] = outputBlocks[0][0] - 1;
						}
						// Byte 11 of the player record selects the squad row used by crowdData and
						// findLayoutRow.
						byte squad = GameCanvas.teamData[GameCanvas.byteState[3]][start + 11];
						for (int row = 0; row + state[9] < state[9] + state[7] && row + state[9] < state[10]; row++)
						{
							counters[row + 61] = GameCanvas.crowdData[squad][row + state[9]];
							byte[] record;
							short itemId;
							if (GameCanvas.byteState[3] == GameCanvas.byteState[1] && GameCanvas.byteState[4] == GameCanvas.byteState[2])
							{
								if (levelId != 33 && levelId != 34)
								{
									record = GameCanvas.ownSquad[row + state[9]];
								} else
								{
									// Screens 33 and 34 reach the record through playerStats[row][0]
									// instead of the row number.
									short index = GameCanvas.playerStats[row + state[9]][0];
									record = GameCanvas.ownSquad[index];
								}
								itemId = GameCanvas.getSlotValue(GameCanvas.byteState[1], GameCanvas.byteState[2], row + state[9]);
								if (state[39] == 33)
								{
									// Screen 33 reads bits 0 to 2 of byte 29, other screens bits 3
									// to 5; status 3 in byte 30 forces the marker on with another
									// colour value.
									counters[row + 72] = record[30] & 7;
									counters[row + 182] = (record[29] & 7) == 0 ? 0 : 1;
									counters[row + 193] = record[29] & 7;
									counters[row + 94] = 16776960;
								} else
								{
									counters[row + 72] = record[30] & 7;
									counters[row + 182] = (record[29] >> 3 & 7) == 0 ? 0 : 1;
									counters[row + 193] = record[29] >> 3 & 7;
									counters[row + 94] = 16776960;
								}
								if (counters[row + 72] == 3)
								{
									counters[row + 182] = 1;
									counters[row + 193] = 1;
									counters[row + 94] = 16711680;
								}
							} else
							{
								itemId = GameCanvas.getSlotValue(GameCanvas.byteState[3], GameCanvas.byteState[4], row + state[9]);
								record = GameCanvas.decodeEntry(itemId, GameCanvas.entryBuffer);
								counters[row + 72] = 0;
								counters[row + 182] = 0;
								counters[row + 193] = 0;
							}
							offset = writeBytesToBlock(record, 0, 16, offset, 0);
							counters[row + 6] = outputBlocks[0][0] - 1;
							counters[row + 17] = record[23];
							if (levelId != 34)
							{
								counters[row + 138] = slot1 == itemId ? 1 : 0;
								counters[row + 149] = slot2 == itemId ? 1 : 0;
								counters[row + 160] = slot3 == itemId ? 1 : 0;
								counters[row + 171] = slot4 == itemId ? 1 : 0;
							} else if (levelId == 34)
							{
								counters[row + 200] = GameCanvas.playerStats[row + state[9]][3] / 10;
								counters[row + 83] = row;
								counters[row + 127] = GameCanvas.playerStats[row + state[9]][1] / 100;
								// A negative playerStats value in field 1 shows 21 in place of the row
								// number.
								if (GameCanvas.playerStats[row + state[9]][1] < 0)
								{
									counters[row + 116] = 21;
								} else
								{
									counters[row + 116] = row;
								}
							}
							// The picked row, flags[7], gets style 4 in three columns.
							if (flags[7] != row + state[9])
							{
								counters[row + 28] = 2;
								counters[row + 39] = 2;
								counters[row + 50] = 2;
							} else
							{
								counters[row + 28] = 4;
								counters[row + 39] = 4;
								counters[row + 50] = 4;
							}
							// findLayoutRow picks one of five colour values for the row.
							switch (GameCanvas.findLayoutRow(squad, row + state[9]))
							{
								case 0:
									counters[row + 105] = 8089922;
									break;
								case 1:
									counters[row + 105] = 7572058;
									break;
								case 2:
									counters[row + 105] = 5929356;
									break;
								case 3:
									counters[row + 105] = 10254691;
									break;
								case 4:
									counters[row + 105] = 7565667;
									break;
								default:
									break;
							}
						}
					}
					break;
				case 35:
					showMatch = true;
					if (GameCanvas.teamData != null)
					{
						for (int row = 0; row + state[9] < state[9] + state[7] && row + state[9] < state[10]; row++)
						{
							// Five values per entry
							int index = state[9] + row;
							// Each commands entry is 5 values: kind, a big-endian id in two values,
							// side and an unsigned status. Entry 2 therefore uses values 10-14.
							int id = (GameCanvas.matchEvents[index * 5 + 1] & 0xff) << 8 | GameCanvas.matchEvents[index * 5 + 2] & 0xff;
							short side = GameCanvas.matchEvents[index * 5 + 3];
							int status = GameCanvas.matchEvents[index * 5 + 4] & 0xff;
							short kind = GameCanvas.matchEvents[index * 5];
							int slot;
							if (side == 0)
							{
								slot = GameCanvas.findSlotIndex(GameCanvas.byteState[11], GameCanvas.byteState[10], id);
							} else
							{
								slot = GameCanvas.findSlotIndex(GameCanvas.byteState[13], GameCanvas.byteState[12], id);
							}
							// getTable(side)[slot] is the name row; all 16 bytes are copied
							// whatever the name's length.
							offset = writeBytesToBlock(GameCanvas.getTable(side)[slot], 0, 16, offset, 0);
							counters[19 + (row << 1)] = outputBlocks[0][0] - 1;
							counters[18 + (row << 1)] = kind;
							counters[row + 233] = status;
						}
					}
					break;
				case 40:
				case 41:
					showMatch = true;
					break;
				case 52:
				{
					// state[34] picks which of the three fields shows its alternative: 0 the
					// first name, 1 the surname, 2 the nickname.
					length = stringLength(state[34] == 0 ? altFirstName : firstName, 0, 8);
					offset = writeBytesToBlock(state[34] == 0 ? altFirstName : firstName, 0, length, offset, 0);
					counters[0] = outputBlocks[0][0] - 1;
					length = stringLength(state[34] == 1 ? altSurname : surname, 0, 8);
					offset = writeBytesToBlock(state[34] == 1 ? altSurname : surname, 0, length, offset, 0);
					counters[1] = outputBlocks[0][0] - 1;
					length = stringLength(state[34] == 2 ? altNickname : nickname, 0, 11);
					offset = writeBytesToBlock(state[34] == 2 ? altNickname : nickname, 0, length, offset, 0);
					counters[2] = outputBlocks[0][0] - 1;
					break;
				}
				case 53:
				case 54:
				{
					// Names of the next match's two sides.
					if (GameCanvas.nextMatch[6] == GameCanvas.builtInRow)
					{
						offset = writeCharBuffer(34, GameCanvas.nextMatch[3], offset);
						counters[10] = outputBlocks[0][0] - 1;
					} else
					{
						int start = 18 + 61 * GameCanvas.nextMatch[3];
						int nameLength;
						for (nameLength = 0; GameCanvas.teamData[GameCanvas.nextMatch[6]][start + nameLength] != 0 && nameLength < 8; nameLength++) {}
						offset = writeBytesToBlock(GameCanvas.teamData[GameCanvas.nextMatch[6]], start, nameLength, offset, 0);
						counters[10] = outputBlocks[0][0] - 1;
					}
					if (GameCanvas.nextMatch[7] == GameCanvas.builtInRow)
					{
						offset = writeCharBuffer(34, GameCanvas.nextMatch[4], offset);
						counters[11] = outputBlocks[0][0] - 1;
					} else
					{
						int start = 18 + 61 * GameCanvas.nextMatch[4];
						int nameLength;
						for (nameLength = 0; GameCanvas.teamData[GameCanvas.nextMatch[7]][start + nameLength] != 0 && nameLength < 8; nameLength++) {}
						offset = writeBytesToBlock(GameCanvas.teamData[GameCanvas.nextMatch[7]], start, nameLength, offset, 0);
						counters[11] = outputBlocks[0][0] - 1;
					}
					counters[12] = GameCanvas.nextMatch[5];
					break;
				}
				default:
					break;
			}
		}
		short[] match;
		// This runs after the screen loop, so counters[0] and counters[1] here replace what a
		// screen stored there. It applies only when nextMatch[0] is 2.
		if (showMatch && (match = GameCanvas.nextMatch) != null && match[0] == 2)
		{
			if (match[6] == GameCanvas.builtInRow)
			{
				offset = writeCharBuffer(34, match[3], offset);
				counters[0] = outputBlocks[0][0] - 1;
			} else
			{
				int n = 0;
				int start = 18 + 61 * match[3];
				for (; GameCanvas.teamData[match[6]][start + n] != 0 && n < 8; n++) {}
				offset = writeBytesToBlock(GameCanvas.teamData[match[6]], start, n, offset, 0);
				counters[0] = outputBlocks[0][0] - 1;
			}
			if (match[7] == GameCanvas.builtInRow)
			{
				// The returned positions are not needed after the last entry.
				writeCharBuffer(34, match[4], offset);
				counters[1] = outputBlocks[0][0] - 1;
				return;
			}
			int n = 0;
			int start = 18 + 61 * match[4];
			for (; GameCanvas.teamData[match[7]][start + n] != 0 && n < 8; n++) {}
			writeBytesToBlock(GameCanvas.teamData[match[7]], start, n, offset, 0);
			counters[1] = outputBlocks[0][0] - 1;
		}
	}

    /**
     * The sign is dropped, so -1500 gives 1,500; 0 gives 0.
     */
    private static String formatWithGrouping(int value, char[] sep) {
        // Format a number with a custom separator (e.g. thousands separator)
        String sepStr = new String(sep);
        String result = "";
        int digitCount = 0;
        if (value < 0) {
            value = -value;
        }
        // Generate digits in reverse order, inserting separator every 3 digits
        do {
            int digit = value % 10;
            result = digit + result;
            value /= 10;
            if (++digitCount == 3 && value > 0) {
                digitCount = 0;
                result = sepStr.concat(result);
            }
        } while (value > 0);
        return result;
    }

    /**
     * Appends one entry and returns the position after it; callers chain the returned value,
     * starting at 1 after the count byte.
     */
    private static int writeBytesToBlock(byte[] src, int srcStart, int count, int destPos, int block) {
        // Write raw bytes to the output buffer with 2-byte count prefix
        outputBlocks[block][0]++; // increment record count for this block
        outputBlocks[block][destPos++] = (byte)count;
        outputBlocks[block][destPos++] = (byte)(count >> 8);
        for (int i = 0; i < count; i++) {
            outputBlocks[block][destPos++] = src[srcStart + i];
        }
        return destPos;
    }

    /**
     * Appends one entry whose matched placeholder words become type-3 escapes into block 1 with
     * index side * 20 + pick, so side 0 reads the left names and side 1 the right names written by
     * writeSquadNames.
     */
    private static int encodeTextWithDictionary(byte[] text, int pos, int length, int copyTo, int block) {
        // Encode a raw text buffer into the block. Words are matched against a
        // dictionary table; matched words are replaced by a marker (123 = {)
        // followed by an encoded substitution value.
        int origCopyTo = copyTo;
        outputBlocks[block][0]++;
        outputBlocks[block][copyTo++] = (byte)length;
        outputBlocks[block][copyTo++] = (byte)(length >> 8);
        for (int in = 0; in < length; in++) {
            int wordStart = pos + in; // start position of current word
            int wordLen = 0;
            int playerSide = 0; // side (0 or 1) whose player name replaces a matched word
            // Scan to end of word (space, punctuation, null terminator)
            do {
                wordLen++;
            } while (wordStart + wordLen - pos < length && (
                (text[wordStart + wordLen]) & 0xFF) != 32  && (text[wordStart + wordLen] & 0xFF) != 44 && (text[wordStart + wordLen] & 0xFF) != 46
                && (text[wordStart + wordLen] & 0xFF) != 33  && (text[wordStart + wordLen] & 0xFF) != 39 && (
                        text[wordStart + wordLen] & 0xFF) != 63
                && (text[wordStart + wordLen] & 0xFF) != 160 && (text[wordStart + wordLen] & 0xFF) != 0 && (text[wordStart + wordLen] & 0xFF) != 10
                && (text[wordStart + wordLen] & 0xFF) != 13  );
            int wordLenInner;
            // Check for a "<digit>-" prefix (byte 45 = '-') that selects the variant
            if (in + 1 < length && (text[pos + in] & 0xFF) >= 48 && (text[pos + in] & 0xFF) <= 57 && (
                    text[pos + in + 1] & 0xFF) == 45) {
                // A prefix "1-" keeps byteState[15] as the side and "2-" flips it; the word proper
                // starts after the prefix.
                playerSide = text[wordStart] - 48 - 1 ^ GameCanvas.byteState[15];
                wordStart += 2;
                wordLenInner = wordLen - 2;
            } else {
                playerSide = GameCanvas.byteState[15];
                wordLenInner = wordLen;
            }
            int found = 0;
            // Check word against each dictionary entry
            for (int key = 0; key < GameCanvas.placeholderCount; key++) {
                byte[] dictWord = GameCanvas.placeholderWords[key];
                int dictLen = GameCanvas.placeholderWords[key].length;
                int cmpResult;
                if (wordLenInner == dictLen) {
                    int charPos = 0;
                    do {
                        if (charPos >= wordLenInner) {
                            cmpResult = 0;
                            break;
                        }
                        if (text[charPos + wordStart] != dictWord[charPos]) {
                            cmpResult = -1;
                            break;
                        }
                        charPos++;
                    } while (true);
                } else {
                    cmpResult = -1;
                }
                if (cmpResult == 0) {
                    // Match found; some entries override the variant selector
                    if (key == 41 || key == 44) {
                        playerSide = GameCanvas.byteState[15] ^ 1;
                    } else if (key == 48 || key == 49) {
                        playerSide = GameCanvas.byteState[10] != GameCanvas.byteState[2] || GameCanvas.byteState[11] != GameCanvas.byteState[1] ? 1 : 0;
                    }
                    found = 1;
                    // Emit substitution marker: 123 ({) + 3, then the encoded substitution value
                    outputBlocks[block][copyTo++] = 123;
                    outputBlocks[block][copyTo++] = 3;
                    int substituteValue = GameCanvas.pickEventPlayer(key, playerSide, playerSide != 0 ? GameCanvas.homeTactic : GameCanvas.awayTactic);
                    outputBlocks[block][copyTo++] = (byte)(1 + playerSide * 20 + substituteValue);
                    in += wordLen - 1;
                }
            }
            // Without a match one byte is copied and the scan restarts at the next byte, so a
            // later part of the word can still match.
            if (found == 0) {
                outputBlocks[block][copyTo++] = text[pos + in];
            }
        }
        // Patch record length into the 2-byte field at the start
        int recordLen = copyTo - origCopyTo - 2;
        outputBlocks[block][origCopyTo] = (byte)recordLen;
        outputBlocks[block][origCopyTo + 1] = (byte)(recordLen >> 8);
        return copyTo;
    }

    /**
     * Decodes the text entry into charBuffer, expanding its escapes, and appends the result to
     * block 0 as one entry.
     */
    private static int writeCharBuffer(int textTable, int textEntry, int destPos) {
        // Decode characters and write to output block
        outputBlocks[0][0]++; // increment record count for block 0
        int decoded = decodeTextChars(charBuffer, 0, textTable, textEntry);
        outputBlocks[0][destPos++] = (byte)decoded;
        outputBlocks[0][destPos++] = (byte)(decoded >> 8);
        for (int i = 0; i < decoded; i++) {
            outputBlocks[0][destPos++] = (byte)charBuffer[i];
        }
        return destPos;
    }

    /**
     * Appends str as one entry; the length is str.length() and the bytes come from
     * GameCanvas.toBytes.
     */
    private static int writeString(String str, int startPos, int block) {
        // Write a string to a block with 2-byte length prefix
        outputBlocks[block][0]++; // increment record count
        byte[] src = GameCanvas.toBytes(str);
        int len = str.length();
        outputBlocks[block][startPos++] = (byte)len;
        outputBlocks[block][startPos++] = (byte)(len >> 8);
        for (int i = 0; i < len; i++) {
            outputBlocks[block][startPos++] = src[i];
        }
        return startPos;
    }

    /**
     * counters[30] and [31] pick a frame of image set 2 and counters[33] and [34] are set to 1 or
     * 0 by mode; modes 1 and 5 set both of the latter to 0.
     */
    private static void adjustLayout(short[][] offsets) {
        // Adjust box offsets and flags according to the mode in counters[7]
        switch (counters[7]) {
            case 0:
                counters[30] = 0;
                counters[31] = 0;
                counters[33] = 1;
                counters[34] = 1;
                // Mode 0 moves the two points apart in [0] by (height / 2 - 3) each and
                // lowers both [1] values by half the width. Example: height 20 takes 7 from
                // offsets[0][0] and adds 7 to offsets[1][0].
                offsets[0][0] = (short)(offsets[0][0] - (getFrameHeight(2, 0) / 2 - 3));
                offsets[0][1] = (short)(offsets[0][1] - getFrameWidth(2, 0) / 2);
                offsets[1][0] = (short)(offsets[1][0] + (getFrameHeight(2, 0) / 2 - 3));
                offsets[1][1] = (short)(offsets[1][1] - getFrameWidth(2, 0) / 2);
                return;
            case 1:
                counters[33] = 0;
                counters[34] = 0;
                return;
            case 2:
                counters[30] = 1;
                counters[31] = 1;
                counters[33] = 1;
                counters[34] = 1;
                // In modes 2 to 4, the meta index matches the value stored in counters[30],
                // and both [1] values grow by the width plus 6.
                offsets[0][0] = (short)(offsets[0][0] - (getFrameHeight(2, 1) / 2 - 3));
                offsets[0][1] = (short)(offsets[0][1] + (getFrameWidth(2, 1) + 6));
                offsets[1][0] = (short)(offsets[1][0] + (getFrameHeight(2, 1) / 2 - 3));
                offsets[1][1] = (short)(offsets[1][1] + (getFrameWidth(2, 1) + 6));
                return;
            case 3:
                counters[30] = 3;
                counters[31] = 3;
                counters[33] = 1;
                counters[34] = 1;
                offsets[0][0] = (short)(offsets[0][0] - (getFrameHeight(2, 3) / 2 - 3));
                offsets[0][1] = (short)(offsets[0][1] + (getFrameWidth(2, 3) + 6));
                offsets[1][0] = (short)(offsets[1][0] + (getFrameHeight(2, 3) / 2 + 3));
                offsets[1][1] = (short)(offsets[1][1] + (getFrameWidth(2, 3) + 6));
                return;
            case 4:
                counters[30] = 2;
                counters[31] = 2;
                counters[33] = 1;
                counters[34] = 1;
                offsets[0][0] = (short)(offsets[0][0] - (getFrameHeight(2, 2) / 2 - 3));
                offsets[0][1] = (short)(offsets[0][1] + (getFrameWidth(2, 2) + 6));
                offsets[1][0] = (short)(offsets[1][0] + (getFrameHeight(2, 2) / 2 + 3));
                offsets[1][1] = (short)(offsets[1][1] + (getFrameWidth(2, 2) + 6));
                return;
            case 5:
                counters[33] = 0;
                counters[34] = 0;
                return;
            default:
                return;
        }
    }

    // ===== Static Helper Functions =====

    public static void updateEntries() {
        // Update each listed entry with its current value
        for (int i = 0; i < state[7]; i++) {
            byte[] decodedEntry = GameCanvas.decodeEntry(GameCanvas.candidates[state[9] + i], GameCanvas.entryBuffer);
            GameCanvas.storeRecord(decodedEntry, GameCanvas.candidates[state[9] + i], i);
        }
    }

    /**
     * Deletes the stores game0 to game3.
     */
    public static void deleteSaveSlots() {
        // Delete all saved games from RMS
        try {
            for (int i = 0; i < 4; i++) {
                RecordStore.deleteRecordStore("game" + i);
            }
        } catch (Exception _ex) {
        }
    }

    /**
     * Reads store "game" + byteState[23] into saveBuffer and moves to the next slot, so successive
     * calls read game0, game1 and so on; a failed read leaves the slot index as it was.
     */
    public static void loadSave() {
        // Load a saved game from RMS
        RecordStore rs = null;
        try {
            // Open the record store at the selected slot index
            rs = RecordStore.openRecordStore("game" + GameCanvas.byteState[23], false);
            System.gc();
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            // Read the first record into the main save buffer
            rs.getRecord(re.nextRecordId(), GameCanvas.saveBuffer, 0);
            GameCanvas.counters[31] = 0; // reset load position pointer
            GameCanvas.byteState[23]++; // advance to next slot
        } catch (Exception _ex) {
        }
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception _ex) {
        }
        System.gc();
    }

    /**
     * Replaces store "game" + byteState[23] with the first counters[31] bytes of saveBuffer and
     * moves to the next slot; a failed write leaves the slot index as it was.
     */
    public static void writeSave() {
        // Write current game state to RMS
        RecordStore rs = null;
        try {
            // Delete existing save in this slot
            RecordStore.deleteRecordStore("game" + GameCanvas.byteState[23]);
        } catch (Exception _ex) {
        }
        try {
            // Create a new record store for this slot
            rs = RecordStore.openRecordStore("game" + GameCanvas.byteState[23], true);
            // counters[31] is the number of bytes of GameCanvas.saveBuffer to save.
            rs.addRecord(GameCanvas.saveBuffer, 0, GameCanvas.counters[31]);
            GameCanvas.counters[31] = 0; // reset save position pointer
            GameCanvas.byteState[23]++; // advance to next slot
        } catch (Exception _ex) {
        }
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception _ex) {
        }
        System.gc();
    }
}
