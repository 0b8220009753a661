import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class GameEngine {
	public static int[] state = new int[41];
	private static byte[] flags = new byte[21];
	private static Random random;
	private static StringBuffer textBuffer;
	private static StringBuffer nameBuffer;
	private static int selectedIndex = -1;
	private static int selectedCount = 0;
	private static byte[] buffer;
	private static byte[] pair = new byte[2];
	private static byte[] data;
	private static byte[] scratch2;
	private static boolean enabled;
	private static char[] charBuffer;
	public static Graphics graphics;
	private static Image[][] images;
	private static byte[][] imageMeta;
	private static byte[] data2;
	private static char[] chars;
	private static byte[][] outputBlocks;
	private static int[] indices;
	public static byte[] menuBytes;
	public static int[] counters;
	private static byte[] limits;
	private static int[][] tables;
	private static boolean dirty;
	private static int current;
	private static int[] values = new int[10];
	private static int[] offsets = new int[8];
	private static Graphics offscreen;
	public static byte mode = 0;
	public static byte subMode = 0;
	private static String title;
	public static String[] resourceNames = {"f08", "pro", "tet"};
	public static byte[] extraBytes;
	public static String[][] stringTable;
	private static byte charState;
	private static byte[] accentTable = {65, 24, 65, 30, 65, 18, 65, 12, 65, 6, 0, 0, -58, 0, -57, 0, 69, 24, 69, 30, 69, 18, 69,
			6, 73, 24, 73, 30, 73, 18, 73, 6, 0, 0, -47, 0, 79, 24, 79, 30, 79, 18, 79, 12, 79, 6, 0, 0, 0, 0, 85, 24,
			85, 30, 85, 18, 85, 6, 0, 0, 0, 0, -33, 0, 97, 24, 97, 30, 97, 18, 97, 12, 97, 6, 0, 0, -26, 0, -25, 0, 101,
			24, 101, 30, 101, 18, 101, 6, -84, 24, -84, 30, -84, 18, -84, 6, 0, 0, -15, 0, 111, 24, 111, 30, 111, 18,
			111, 12, 111, 6, 0, 0, 0, 0, 117, 24, 117, 30, 117, 18, 117, 6, 0, 0, 0, 0};
	private static boolean pending;
	private static short[][] shapes = new short[60][];
	public static long timeStamp = 0L;
	public static long timeLimit = 0L;
	public static byte[] layerA;
	public static byte[] labelBytes;
	private static byte[] altPrefix;
	private static byte[] altLabel;
	public static byte[] codeBytes;
	private static byte[] altCodeBytes;
	private static byte phase;
	private static byte subPhase;
	private static long timerStart;
	private static long timerEnd;
	private static byte stage;
	private static short shortValue;
	private static short[] rectA;
	private static short[] rectB;
	private static char[] charBuf;
	private static int[] counts;
	private static int[][] coordBank;
	private static short[][] shortTables;
	private static short[] shortValues;
	private static int scroll;
	public static byte cursor2;
	private static byte lastKey;
	private static int[] codePairs = {101, 0, 116, 0, 144, 0, 139, 0, 145, 0, 23, 0, 123, 0};
	private static int counter = 0;
	private static int frame;
	private static long waitStart;
	private static long waitEnd;
	private static int tick = 0;

	public GameEngine() {
		random = new Random();
		textBuffer = new StringBuffer(32);
		nameBuffer = new StringBuffer(32);
		// A 128x20 offscreen surface, matching the clip used in releaseAll.
		offscreen = Image.createImage(128, 20).getGraphics();
		menuBytes = new byte[20];
		for (int index = 0; index < 20; index++) {
			menuBytes[index] = 0;
		}
		initialize(1);
		state[39] = -1;
	}

	/**
	 * Steps run in order 0 to 3. Step 1 uses state[18] from step 0, and steps 2 and 3 read the
	 * data array loaded in step 0.
	 */
	public static void loadStage(int stage, int step, int par3) {
		try {
			switch (step) {
				case 0:
					// build data structure for specified game
					state[18] = stage;
					// load menu script
					tables = new int[2][25];
					chars = new char[128];
					indices = new int[150];
					counters = new int[256];
					limits = new byte[256];
					outputBlocks = new byte[2][];
					outputBlocks[0] = new byte[1000];
					outputBlocks[1] = new byte[640];
					textBuffer.setLength(0);
					textBuffer.insert(0, "/menu00.bin");
					// Overwrites the two '0' digits at positions 5 and 6. Stage 7 gives
					// "/menu07.bin". Stages outside 0..99 produce non-digit characters.
					textBuffer.setCharAt(5, (char) ('0' + state[18] / 10));
					textBuffer.setCharAt(6, (char) ('0' + state[18] % 10));
					data = ResourceLoader.readResource(
								textBuffer.toString());
					return;
				case 1:
					// Drops the previous text data and collects before reading the new file, so
					// both are never held at once.
					scratch2 = null;
					System.gc();
					// load text file
					textBuffer.setLength(0);
					textBuffer.insert(0, "/menu00.txb");
					textBuffer.setCharAt(5, (char) ('0' + state[18] / 10));
					textBuffer.setCharAt(6, (char) ('0' + state[18] % 10));
					scratch2 = ResourceLoader.readResource(
								   textBuffer.toString());
					// init text decoder
					state[25] = (scratch2[2] & 0xff) + 2;
					// The character buffer size is the little-endian 16-bit value at bytes 6..7.
					charBuffer = new char[(scratch2[6] & 0xff) | ((scratch2[7] & 0xff) << 8)];
					// load external binary resources
					GameCanvas.refereeTable = null;
					System.gc();
					GameCanvas.refereeTable = ResourceLoader.readResource("/export.fmx");
					GameCanvas.loadDictionary("/country.bin");
					return;
				case 2:
					// load images
					state[19] = (data[12] & 0xff) | ((data[13] & 0xff) << 8);
					images = new Image[GameEngine.readByte()][];
					imageMeta = new byte[images.length][];
					data2 = new byte[images.length];
					for (int index = 0; index < images.length; ++index) {
						int imageW = -1, imageH = -1;
						GameEngine.readString(textBuffer);
						GameEngine.readString(nameBuffer);
						// With no image file, images[index] stays null and imageW/imageH stay -1.
						// Any rectangle then fails the fit test, so an ambiguous metadata length
						// resolves to stride 6.
						if (textBuffer.length() > 0) {
							if (nameBuffer.length() > 0) {
								int numFrames;
								byte[] imageA = ResourceLoader.readResource(
													textBuffer.toString());
								byte[] imageB = ResourceLoader.readResource(
													nameBuffer.toString());
								// Little-endian 16-bit block size at bytes 4..5, after an 8-byte
								// header. For example, 808 bytes with block size 100 gives 8
								// frames. A block size of 0 throws, which is caught below.
								int blockSize = (imageB[4] & 0xff) | ((imageB[5] & 0xff) << 8);
								numFrames = (imageB.length - 8) / blockSize;
								images[index] = new Image[numFrames];
								for (int subIndex = 0; subIndex < numFrames; ++subIndex) {
									images[index][subIndex] = GameCanvas.loadSpriteImage(
																  imageA, imageB, imageA.length, subIndex);
								}
								System.gc();
							} else {
								images[index] = new Image[1];
								images[index][0] = ResourceLoader.loadImage(
															textBuffer.toString());
							}
							imageW = images[index][0].getWidth();
							imageH = images[index][0].getHeight();
						}
						GameEngine.readString(textBuffer);
						if (textBuffer.length() > 0) {
							imageMeta[index] = ResourceLoader.readResource(
														textBuffer.toString());
							// decide whether the meta entries are 4 or 6 bytes long
							byte[] strides = data2;
							int slot = index;
							int length;
							int frameHeight = imageH;
							int frameWidth = imageW;
							byte[] array = imageMeta[index];
							int quarter;
							int stride;
							// A length divisible by both 4 and 6 (a multiple of 12) fits either
							// record size. For example, 24 bytes could be six 4-byte records or
							// four 6-byte ones. It is read as 4-byte rectangles only if every
							// record has nonzero size and fits inside the first frame. A length
							// divisible by neither also falls through to stride 4.
							if ((quarter = (length = array.length) / 4)
									* 4 == length && (length / 6) * 6 == length) {
								int valid = 1;
								for (int rect = 0; rect < length
										/ 4; ++rect) {
									final int rectW = array[rect * 4] & 255;
									final int rectH = array[rect * 4 + 1] & 255;
									final int rectX = array[rect * 4 + 2] & 255;
									final int rectY = array[rect * 4 + 3] & 255;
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

							strides[slot] = (byte) stride;
						}
					}
					System.gc();
					return;
				case 3:
					// Size is the difference of two little-endian 16-bit words. For example,
					// 0x0400 at bytes 8..9 minus 0x0100 at bytes 6..7 gives 768 bytes.
					GameEngine.buffer = new byte[((data[8] & 0xff) | (data[9] & 0xff) << 8) - ((data[6] & 0xff) | (data[7] & 0xff) << 8)];
					switch (state[18]) {
						case 1:
							String text; // generate version number for save data
							// Expects "major.minor.patch". With fewer than two dots, indexOf
							// returns -1 and substring throws, ending in the catch below. Each
							// part is truncated to a byte.
							if ((text = ((MIDlet) GameCanvas.manager).getAppProperty("MIDlet-Version")) != null) {
								int separator, startIndex = 0;
								menuBytes[8] = (byte) Integer.parseInt(text.substring(startIndex, separator = text.indexOf('.',
												   startIndex)));
								startIndex = separator + 1;
								menuBytes[9] = (byte) Integer.parseInt(text.substring(startIndex, separator = text.indexOf('.',
												   startIndex)));
								startIndex = separator + 1;
								menuBytes[10] = (byte) Integer.parseInt(text.substring(startIndex, text.length()));
							}
							cursor2 = 0;
							counts = new int[40];
							coordBank = new int[5][8];
							rectA = new short[8];
							rectB = new short[8];
							GameCanvas.shootTable = new byte[11];
							flags[2] = 5;
							flags[3] = 24;
							flags[4] = 23;
							flags[11] = GameCanvas.byteState[16];
							flags[12] = 0;
							state[13] = 0;
							state[14] = 0;
							flags[14] = 9;
							scroll = 0;
							flags[7] = -1;
							layerA = new byte[18];
							altPrefix = new byte[18];
							labelBytes = new byte[18];
							altLabel = new byte[18];
							codeBytes = new byte[24];
							altCodeBytes = new byte[24];
							char[] charSeq;
							decodeTextChars(charSeq = new char[2], 0, '~', 0);
							charBuf = new char[1];
							charBuf[0] = charSeq[0];
							break;
					}
					// A non-positive par3 selects the default level stored in data[16].
					par3 = (par3 > 0 ? par3 : (data[16] & 0xff));
					loadLevel(par3, false);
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

	public static void releaseAll() {
		if (data != null) {
			switch (state[18]) {
				case 2:
					// Draws once into the 128x20 offscreen area while state[40] is 0. This must
					// happen before data and charBuffer are nulled below, since it reads both.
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
			// imageMeta is indexed with the same bounds as images; both arrays are sized together
			// in step 2.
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
		data2 = null;
		data = null;
		scratch2 = null;
		charBuffer = null;
		buffer = null;
		chars = null;
		indices = null;
		counters = null;
		limits = null;
		outputBlocks = null;
		tables = null;
		System.gc();
	}
}
