import java.util.Random;

final class GameEngine {
	private static Random random;

	private static StringBuffer textBuffer;

	public static String[] resourceNames = {"f08", "pro", "tet"};

	private static int mode = 0;

	public static int[] values;
	private static byte[] flags;
	private static int[] tempInts;
	private static int[] slots;
	private static char[] charBuffer;
	private static char[] chars;
	private static byte[] scratch;
	private static int currentIndex = -1;
	private static int animFrame = 0;
	private static int altCode;
	public static byte[] menuBytes;
	private static byte direction;
	private static short cursor;
	private static int scroll;
	private static byte[] labelBytes;
	private static byte[][] byteTables;
	private static byte[][] byteBlocks;
	public static byte currentLevel = 0;
	public static byte currentStage = 0;
	private static int gameTime;
	private static byte count;
	static {
		values = new int[41];
		tempInts = new int[10];
		flags = new byte[21];
		slots = new int[8];
		scratch = new byte[2];
	}

	private static int[] counts;

	public static int[] counters;

	private static byte choiceIndex;

	private static short[][] cards = new short[60][];
	private static short[][] cells;

	private static int[][] tables;

	public static long startTime = 0L;

	private static short[] cell;

	private static long lastTick;
	private static long flashTime;
	private static long elapsed2;
	private static long elapsedBase;

	public static byte cursor2;

	public static byte[] codeBytes;
	public static byte[] codeBytes2;
	public static byte[] codeBytes3;

	public static byte[] choices;

	private static boolean active;
	private static boolean active2;

	private static boolean dirty;

	/**
	 * Dispatches one command. Group 1 picks by code and then always calls composeText, even for
	 * codes it does not handle. In group 2 only code 1 does anything. values[12] is cleared first,
	 * and only code 24 sets it back to 1.
	 */
	private static void handleCommand(int group, int code) {
		values[12] = 0;
		switch (group) {
			case 1: //'\001'
				switch (code) {
					default:
						break;

					case 0: // '\0'
						if (currentStage > 0) {
							loadLevel(2, false);
						}
						break;

					case 5: //'\005'
						flags[2] = 5;
						// flashTime, elapsed2 and, after the loop, elapsedBase all take this same
						// reading of the clock.
						flashTime = elapsed2 = System.currentTimeMillis();
						for (int j = 0; j < 9; j++) {
							counters[30 + j] = j;
							counters[55 + j] = j;
						}

						elapsedBase = elapsed2;
						animFrame = 0;
						values[34] = menuBytes[13];
						counters[16] = values[34];
						values[3] = 0;
						values[4] = 0;
						drawScene(true, true);
						// counts holds two entries per index: index n reads counts[2n] and
						// counts[2n+1], so 3 reads counts[6] and counts[7]. This must come after
						// values[34] is set from menuBytes[13].
						values[1] = counts[values[34] << 1];
						values[2] = counts[(values[34] << 1) + 1];
						loadDisplayInfo();
						updateSelectionFlag();
						GameCanvas.counters[14] = 0;
						break;

					case 6: // '\006'
						computeRatio();
						flags[9] = 0;
						for (int j = 0; j < 20; j++) {
							// Counts the first 20 rows of GameCanvas.cell whose first field is 1.
							// At most 20, so the byte in flags[9] cannot overflow.
							short[] ss = GameCanvas.cell[j];
							Object p = null;
							if (ss[0] != 1) {
								continue;
							}
							flags[9]++;
						}

						values[10] = flags[9];
						values[8] = 0;
						values[9] = 0;
						values[11] = 5;
						if (values[10] < values[7]) {
							for (int j = 0; j < 6; j++) {
								counters[36] = j < values[10] ? 1 : 0;
							}
						}

						loadDisplayInfo();
						updateSelectionFlag();
						// True when values[10] is at least values[7].
						if (values[10] > values[7] - 1) {
							counters[253] = 0;
							counters[254] = 1;
						}
						break;

					case 7: // '\007'
						cell = cells[values[8]];
						if (cell[11] == 2 && (cell[10] & 0xff) != 0) {
							setPair(156, 48);
						} else {
							setPair(40, 48);
						}
						cell[7] = 0;
						counters[12] = cell[5];
						counters[13] = cell[6];
						if (cell[11] == 2
								|| cell[11] == 1
								|| cell[11] == 6) {
							GameCanvas.cardIds[1] = cell[8];
							// cell[9] is split into its high and low byte, so 0x0102 gives
							// byteState[8] = 1 and byteState[9] = 2.
							GameCanvas.byteState[8] = (byte) (cell[9] >> 8);
							GameCanvas.byteState[9] = (byte) cell[9];
							GameCanvas.counters[10] = (cell[10] >> 8) & 255;
							// This also assigns cursor as a side effect. Codes 10, 11, 13 and 45
							// read cursor later.
							GameCanvas.entryBuffer = GameCanvas.decodeEntry(cursor = GameCanvas.cardIds[1], GameCanvas.entryBuffer);
						}
						updateSelectionFlag();
						break;

					case 8: // '\b'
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
						loadDisplayInfo();
						updateSelectionFlag();
						break;
					case 9: //'\t'
						byte b1 = GameCanvas.entryBuffer[23];
						counters[20] = b1;
						counters[232] = GameCanvas.entryBuffer[25] + GameCanvas.byteState[5];
						counters[19] = GameCanvas.entryBuffer[24];
						break;

					case 10: // '\n'
					case 11: // '\013'
						if (code == 11) {
							int value;
							if (values[38] == 6) {
								value = GameCanvas.findLocation(cursor);
								// findLocation packs two bytes: the low byte is compared with
								// byteState[1] and the high byte with byteState[2].
								byte t1 = (byte) (value);
								byte t2 = (byte) (value >> 8);
								if (t1 != GameCanvas.byteState[1] || t2 != GameCanvas.byteState[2]) {
									scratch[0] = (byte) 40;
								} else {
									scratch[0] = (byte) -99;
								}
								flags[5] = 7;
							} else {
								if (GameCanvas.counters[2] == 1) {
									scratch[0] = (byte) 40;
									flags[5] = 33;
								} else {
									scratch[0] = (byte) 71;
									flags[5] = 31;
								}
							}
							scratch[1] = (byte) 48;
						}
						flags[6] = 10;
						byte b = GameCanvas.entryBuffer[23];
						counters[20] = b;
						counters[232] = GameCanvas.entryBuffer[25] + GameCanvas.byteState[5];
						// Each teamData row has 18 bytes, then blocks of 61 bytes. byteState[2] =
						// 2 starts at 18 + 122 = 140. Byte +10 of a block is the id count, and the
						// ids start at +13.
						int off = 18 + GameCanvas.byteState[2] * 61;
						for (int j = 0; j < GameCanvas.teamData[GameCanvas.byteState[1]][off + 10]; j++) {
							// Ids are two bytes, high byte first. The & 255 masks stop a negative
							// byte from sign-extending into the other half.
							short cid = (short) ((GameCanvas.teamData[GameCanvas.byteState[1]][off + 13 + (j << 1)] & 255) << 8 | GameCanvas.teamData[GameCanvas.byteState[1]][off + 13 + (j << 1) + 1] & 255);
							int k = 0;
							if (cid == cursor) {
								counters[218] = GameCanvas.itemRecords[j][28];
								counters[219] = GameCanvas.itemRecords[j][27];
							}
						}
						// counters[10..16] get the run at..at+6: 4..10 when b is nonzero,
						// otherwise 11..17.
						int at = b != 0 ? 4 : 11;
						for (int j = 0; j < 7; j++) {
							counters[j + 10] = j + at;
							counters[j + 210] = GameCanvas.entryBuffer[j + 16];
						}

						counters[9] = GameCanvas.flags[cursor][0] & 1;
						break;

					case 13: //'\r'
						int value2 = GameCanvas.findLocation(cursor);
						int order = value2 & 255;
						int side = (value2 >> 8) & 255;
						// The four slots at +53, +55, +57 and +59 are checked one by one. A match
						// with cursor sets counters 79, 81, 83 or 85 to 1, and no match sets it to
						// 0.
						int off2 = 18 + side * 61 + 53;
						short id0 = (short) (((GameCanvas.teamData[order][off2] & 255) << 8) | GameCanvas.teamData[order][off2 + 1] & 255);
						if (cursor == id0) {
							counters[79] = 1;
						} else {
							counters[79] = 0;
						}
						off2 = 18 + side * 61 + 55;
						short id1 = (short) (((GameCanvas.teamData[order][off2] & 255) << 8) | GameCanvas.teamData[order][off2 + 1] & 255);
						if (cursor == id1) {
							counters[81] = 1;
						} else {
							counters[81] = 0;
						}
						off2 = 18 + side * 61 + 57;
						short id2 = (short) (((GameCanvas.teamData[order][off2] & 255) << 8) | GameCanvas.teamData[order][off2 + 1] & 255);
						if (cursor == id2) {
							counters[83] = 1;
						} else {
							counters[83] = 0;
						}
						off2 = 18 + side * 61 + 59;
						short id3 = (short) (((GameCanvas.teamData[order][off2] & 255) << 8) | GameCanvas.teamData[order][off2 + 1] & 255);
						if (cursor == id3) {
							counters[85] = 1;
						} else {
							counters[85] = 0;
						}
						counters[77] = GameCanvas.flags[cursor][0] & 1;
						break;

					case 14: // '\016'
						GameCanvas.byteState[3] = flags[11];
						GameCanvas.byteState[4] = flags[12];
						counters[9] = flags[13];
						counters[10] = flags[14];
						break;

					case 15: // '\017'
						counters[50] = GameCanvas.seeds[0];
						counters[51] = GameCanvas.seeds[1];
						break;

					case 16: // '\020'
						// The sum of counters 4 to 7, minus counters 8 and 9. A negative result
						// selects 4, and zero or more selects 2.
						GameCanvas.counters[3] = (((GameCanvas.counters[4] + GameCanvas.counters[5]) + GameCanvas.counters[6]) + GameCanvas.counters[7]) - GameCanvas.counters[9] - GameCanvas.counters[8];
						if (GameCanvas.counters[3] < 0) {
							counters[6] = 4;
						} else {
							counters[6] = 2;
						}
						counters[253] = 0;
						counters[254] = 1;
						loadDisplayInfo();
						updateSelectionFlag();
						break;

					case 17: // '\021'
						count = 0;
						count = 0;
						counters[253] = 0;
						if (GameCanvas.byteState[5] == 0)
							counters[254] = 0;
						else
							counters[254] = 1;
						break;

					case 18: // '\022'
						computeRatio();
						// Halves once per step of cursor2: 0 gives 16, 1 gives 8, 2 gives 4, 3
						// gives 2.
						values[10] = 16 >> cursor2;
						values[8] = 0;
						values[9] = 0;
						values[11] = 5;
						loadDisplayInfo();
						updateSelectionFlag();
						counters[57] = cursor2;
						counters[253] = 0;
						if (cursor2 < 2)
							counters[254] = 1;
						else
							counters[254] = 0;
						break;

					case 19: // '\023'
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
						values[10] = GameCanvas.cellCounts[GameCanvas.byteState[1]];
						values[8] = 0;
						values[9] = 0;
						values[11] = 5;
						loadDisplayInfo();
						updateSelectionFlag();
						if (values[10] > values[7] - 1) {
							counters[253] = 0;
							counters[254] = 1;
						} else {
							counters[253] = 0;
							counters[254] = 0;
						}
						if (GameCanvas.counters[14] == 1)
							scratch[1] = (byte) 0xc0;
						else if (GameCanvas.counters[14] == 0 && GameCanvas.counters[2] == 1)
							scratch[1] = 40;
						else {
							scratch[0] = 40;
							scratch[1] = 48;
						}
						break;

					case 20: // '\024'
						Object entry = null;
						short i = 0;
						int count = 0;
						int count0 = 0;
						// Three fixed rows from playerPositions plus the queue length for this
						// team. The loop below adds one per non-null yellowCard2 entry, stopping
						// at the first null or after 5.
						int count1 = GameCanvas.byteBuffer[GameCanvas.byteState[1]] + 3;
						try {
							for (; count0 < 5 && GameCanvas.yellowCard2[count0] != null; count0++)
								count1++;
							short i2 = 0;
							// All 60 slots are cleared so rows from an earlier call do not stay
							// past count1.
							for (int j = 0; j < 60; j++)
								cards[j] = null;

							for (int l = 0; l < count1; l++)
								if (l < 3) {
									cards[l] = GameCanvas.playerPositions[l];
								} else {
									short[] ss = null;
									if (i < GameCanvas.byteBuffer[GameCanvas.byteState[1]]) {
										ss = GameCanvas.cardQueue[i];
										i++;
									}
									// While yellowCard2 entries remain up to awayTeam, one can
									// take the place of a queue row. With layout 2 the queue index
									// is stepped back, so that queue row fills the next slot
									// instead of being lost.
									if (i2 <= GameCanvas.awayTeam)
										if (ss != null) {
											int layout = GameCanvas.findLayoutIndex(ss[2], GameCanvas.yellowCard2[i2][2]);
											int k = 0;
											if (layout == 2) {
												ss = GameCanvas.yellowCard2[i2];
												i2++;
												i--;
											}
										} else {
											boolean paired = GameCanvas.containsPair((short) GameCanvas.byteState[2],
													(short) GameCanvas.byteState[1],
													(byte) i2);
											int k = 0;
											if (paired) {
												ss = GameCanvas.yellowCard2[i2];
												i2++;
											}
										}
									if (ss != null)
										cards[l] = ss;
								}


							if (values[38] == 5) {
								for (int m = 0; m < count1; m++) {
									int count4 = GameCanvas.findLayoutIndex(cards[m][2], GameCanvas.cardIds[4]);
									if (count4 == 2 || count4 == 1) {
										direction = (byte) m;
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
						// The count is rebuilt here from every non-null yellowCard2 entry in
						// 0..awayTeam, not from count1.
						int count3 = GameCanvas.byteBuffer[GameCanvas.byteState[1]] + 3;
						for (int n = 0; n <= GameCanvas.awayTeam; n++) {
							if (GameCanvas.yellowCard2[n] != null) {
								count3++;
							}
						}

						values[10] = count3;
						// Limits the start so a window of values[7] rows fits the list. For
						// example, 10 rows with 5 visible allow a start of at most 5.
						if (direction > values[10] - values[7]) {
							direction = (byte) (values[10] - values[7]);
						}
						values[9] = direction;
						values[8] = direction;
						values[11] = 12;
						loadDisplayInfo();
						updateSelectionFlag();
						counters[253] = 0;
						counters[254] = 1;
						break;

					case 22: // '\026'
						GameCanvas.startTime = 0;
						GameCanvas.itemIndex = 0;
						GameCanvas.stepIndex = 0;
						GameCanvas.phase = 1;
						flags[2] = 0;
						break;

					case 23: // '\027'
						if (GameCanvas.counters[14] == 1)
							scratch[0] = 40;
						flags[2] = 23;
						flags[3] = 30;
						computeRatio();
						values[34] = 0;
						// When byteState[3] equals byteState[16], byteState[1] is used in its
						// place.
						if (GameCanvas.byteState[3] == GameCanvas.byteState[16])
							GameCanvas.byteState[3] = GameCanvas.byteState[1];
						values[10] = GameCanvas.teamData[GameCanvas.byteState[3]][16];
						// Same window limit as above, applied to the saved scroll.
						if (scroll > values[10] - values[7])
							scroll = values[10] - values[7];
						values[8] = scroll;
						values[9] = scroll;
						values[11] = 12;
						loadDisplayInfo();
						updateSelectionFlag();
						counters[253] = 0;
						counters[254] = 1;
						break;

					case 24: // '\030'
						flags[3] = 24;
						flags[6] = 24;
						computeRatio();
						values[10] = GameCanvas.cardIds[3];
						// A saved position is kept only while it still fits the current count.
						// Otherwise both parts go back to 0.
						if (values[14] > values[10] - values[7] || values[13] < 0) {
							values[13] = 0;
							values[14] = 0;
						}
						values[8] = values[13];
						values[9] = values[14];
						values[34] = values[8] - values[9];
						values[11] = 3;
						values[12] = 1;
						updateEntries();
						break;

					case 25: // '\031'
						if (GameCanvas.counters[11] == 0)
							if (GameCanvas.counters[14] != 0 && GameCanvas.counters[14] != 2)
								counters[51] = 65;//A
							else
								counters[51] = 82;//R
						else
							counters[51] = 82;
						// Each of the first two values is raised to at least its pair, so the
						// differences stored in 172 and 173 are never negative.
						if (GameCanvas.ballPos[2] < GameCanvas.ballPos[4])
							GameCanvas.ballPos[2] = GameCanvas.ballPos[4];
						if (GameCanvas.ballPos[3] < GameCanvas.ballPos[5])
							GameCanvas.ballPos[3] = GameCanvas.ballPos[5];
						counters[168] = GameCanvas.ballPos[2];
						counters[169] = GameCanvas.ballPos[3];
						counters[170] = GameCanvas.ballPos[4];
						counters[171] = GameCanvas.ballPos[5];
						counters[172] = GameCanvas.ballPos[2] - GameCanvas.ballPos[4];
						counters[173] = GameCanvas.ballPos[3] - GameCanvas.ballPos[5];
						counters[174] = GameCanvas.ballPos[6];
						counters[175] = GameCanvas.ballPos[7];
						counters[176] = GameCanvas.ballPos[18];
						counters[177] = GameCanvas.ballPos[19];
						counters[178] = GameCanvas.ballPos[8];
						counters[179] = GameCanvas.ballPos[9];
						counters[182] = GameCanvas.ballPos[10];
						counters[183] = GameCanvas.ballPos[11];
						int count9 = GameCanvas.ballPos[12] + GameCanvas.ballPos[14] + GameCanvas.ballPos[16];
						int count11 = GameCanvas.ballPos[13] + GameCanvas.ballPos[15] + GameCanvas.ballPos[17];
						// With both sums zero, 50 each gives an even split and avoids division by
						// zero.
						if (count9 == 0 && count11 == 0) {
							count9 = count11 = 50;
						}
						// Integer percentages. 30 and 10 give 75 and 25. 1 and 2 give 33 and 67,
						// and the pair always adds to 100 because the second is the remainder.
						counters[180] = count9 * 100 / (count9 + count11);
						counters[181] = 100 - counters[180];
						counters[253] = 0;
						counters[254] = 1;
						break;

					case 26: // '\032'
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
						counters[229] = values[0];
						counters[16] = GameCanvas.counters[14];
						if (GameCanvas.counters[11] == 0)
							if (GameCanvas.counters[14] != 0 && GameCanvas.counters[14] != 2)
								counters[16] = 6;
							else
								counters[16] = 5;
						break;

					// Falls through into code 28 after possibly setting scratch[0].
					case 29: // '\035'
						if (GameCanvas.counters[30] != 1)
							scratch[0] = 40;
					case 28: // '\034'
						int off3 = 18 + GameCanvas.byteState[2] * 61 + 11;
						counters[6] = GameCanvas.teamData[GameCanvas.byteState[1]][off3];
						counters[7] = GameCanvas.byteState[19];
						GameCanvas.fillInfo(counters[6], counters[7], GameCanvas.infoData);
						formatBuffer(GameCanvas.infoBuffer);
						break;

					case 30: // '\036'
						computeRatio();
						byte b2 = GameCanvas.teamData[GameCanvas.byteState[3]][18 + GameCanvas.byteState[4] * 61 + 10];
						values[10] = b2;
						if (values[38] == 11 || values[38] == 10) {
							values[8] = menuBytes[14];
							values[9] = menuBytes[15];
							values[34] = menuBytes[16];
						} else {
							values[8] = 0;
							values[9] = 0;
						}

						values[11] = 12;
						loadDisplayInfo();
						updateSelectionFlag();
						counters[253] = 0;
						counters[254] = 1;
						break;

					// Codes 31 and 33 fall through into 34, so all three share the list setup
					// below.
					case 31: // '\037'
						if (GameCanvas.counters[30] == 1)
							scratch[1] = 70;
						values[38] = values[39];
					case 33: // '!'
						values[38] = values[39];
					case 34: // '"'
						flags[7] = -1;
						flags[19] = 0;
						computeRatio();
						byte b5 = GameCanvas.teamData[GameCanvas.byteState[1]][18 + GameCanvas.byteState[2] * 61 + 10];
						values[10] = b5;
						if (values[38] == 11 || values[38] == 10) {
							values[8] = menuBytes[14];
							values[9] = menuBytes[15];
							values[34] = menuBytes[16];
						} else {
							values[8] = 0;
							values[9] = 0;
						}

						values[11] = 8;
						loadDisplayInfo();
						updateSelectionFlag();
						if (GameCanvas.counters[30] != 1) {
							GameCanvas.byteState[4] = GameCanvas.byteState[2];
							GameCanvas.byteState[3] = GameCanvas.byteState[1];
						} else {
							GameCanvas.byteState[4] = GameCanvas.itemIndex;
							GameCanvas.byteState[3] = GameCanvas.startTime;
						}

						// 253 is 1 only when values[8] is not 0. 254 is 1 only while values[8] is
						// below values[10] - 1.
						counters[253] = values[8] != 0 ? 1 : 0;
						counters[254] = values[8] < values[10] - 1 ? 1 : 0;
						counters[251] = 1;
						counters[252] = 1;
						break;

					case 32: // ' '
						if (GameCanvas.counters[30] == 1) {
							counters[15] = 122;
							counters[16] = 0;
							break;
						}
						counters[15] = 180;
						counters[16] = 0;
						break;

					case 35: // '#'
						computeRatio();
						values[10] = GameCanvas.counters[23];
						values[8] = 0;
						values[9] = 0;
						values[11] = 5;
						values[11]--;
						break;

					case 37: // '%'
						switch (GameCanvas.queryStatus()) {
							case 0:
								counters[58] = 19;
								break;

							case 1:
								counters[58] = 149;
								break;
						}
						break;

					case 44: // ','
						counters[241] = GameCanvas.checkState() ? 0 : 1;
						break;

					case 45: // '-'
						GameCanvas.cardIds[1] = cursor;
						break;

					case 50: // '2'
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

					case 51: // '3'
						if (GameCanvas.hasResult())
							counters[0] = 3;
						else
							counters[0] = 0;
						loadDisplayInfo();
						updateSelectionFlag();
						break;

					case 52: // '4'
						values[34] = menuBytes[18];
						if (values[34] == 0) {
							// Only values 0, 1 and 2 write anything. Each writes the measured
							// length of its own code array.
							int size = measureData(codeBytes, 0, 8);
							DataStore.write(codeBytes, 0, size, 1, 8);
						} else if (values[34] == 1) {
							int size = measureData(codeBytes2, 0, 8);
							DataStore.write(codeBytes2, 0, size, 1, 8);
						} else if (values[34] == 2) {
							int size = measureData(codeBytes3, 0, 8);
							DataStore.write(codeBytes3, 0, size, 1, 8);
						}
						break;

					case 53: // '5'
					case 54: // '6'
						switch (GameCanvas.eventInfo[5]) {
							case 0:
								for (int j = 0; j < 3; j++) {
									if (GameCanvas.playerPositions[j][2] == GameCanvas.cardIds[4]) {
										// There is no break, so when several rows match, the last
										// one sets values[0].
										values[0] = GameCanvas.playerPositions[j][5] * 1000;
									}
								}
								break;

							case 1:
								for (int j = 0; j < GameCanvas.cellCounts[GameCanvas.byteState[1]]; j++) {
									if (GameCanvas.eventInfo[3] == GameCanvas.teamCells[GameCanvas.eventInfo[6]][j][0]
											&& GameCanvas.eventInfo[6] == GameCanvas.teamCells[GameCanvas.eventInfo[6]][j][6]
											|| GameCanvas.eventInfo[4] == GameCanvas.teamCells[GameCanvas.eventInfo[7]][j][1]
											&& GameCanvas.eventInfo[7] == GameCanvas.teamCells[GameCanvas.eventInfo[7]][j][7]) {
										// The first match ends the search. If nothing matches,
										// values[0] is left as it was.
										values[0] = GameCanvas.teamCells[GameCanvas.byteState[1]][j][5] * 1000;
										break;
									}
								}
								break;

							// The & 0xff keeps the random term non-negative, so % 30 stays within
							// 0..29. Multiplying before dividing keeps the precision: a base of 5
							// with term 15 gives 5000 * 85 / 100 = 4250.
							case 2:
								// base value scaled by a random 70..99 percent
								values[0] = GameCanvas.teamData[GameCanvas.eventInfo[6]][18 + GameCanvas.eventInfo[3] * 61 + 9] * 1000
										* (70 + (GameCanvas.nextRandom() & 0xff) % 30) / 100;
								break;

							case 4:
								values[0] = GameCanvas.teamData[GameCanvas.byteState[1]][18 + GameCanvas.byteState[2] * 61 + 9] * 1000;
								break;
						}
						break;

					case 55: // '7'
						int result = 0;
						int diff = GameCanvas.ballPos[0] - GameCanvas.ballPos[1];
						// The result is 0 when ballPos[0] is greater than ballPos[1], 1 when they
						// are equal, and 2 when it is smaller.
						if (diff <= 0) {
							if (diff == 0)
								result++;
							else
								result += 2;
						}
						counters[15] = result;
						break;

					case 57: // '9'
					case 58: // ':'
					case 59: // ';'
					case 60: // '<'
						counters[243] = currentStage > 1 ? 1 : 0;
						counters[241] = choices[choiceIndex];
						break;
				}
				composeText(code, 0);
				return;

			case 2: // '\002'
				switch (code) {
					default:
						break;

					case 1: // '\001'
						// values[34] is 0 only while mode is 0.
						if (mode == 0) {
							values[34] = 0;
							break;
						}
						values[34] = 1;
						break;
				}
				return;

		}
	}
}
