import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements Runnable
{
	private static Thread gameThread;
	private static byte[] dataBuffer;
	private static int frame;
	private static int lastState = -1;
	public static int count;
	public static int[] counters;
	public static byte[] byteState;
	private static byte[] charBuffer;
	public static byte[][] flags;
	public static short[][] buyUris;
	public static short[] formation;
	public static short[][][] cells;
	public static byte homeTeam;
	public static byte itemIndex;
	public static byte currentTeam;
	public static byte difficulty;
	private static byte resetFlag;
	private static byte cellX;
	private static byte awayDefault;
	public static short awayTeam;
	public static byte[][] teamData;
	public static byte[] ballPos;
	public static short[] commands;
	public static byte[] dataTable;
	private static int[] eventFlags;
	private static byte[] seasonMarks;
	private static short[] eventData;
	private static short[] defenderTable;
	private static short[][] nodes;
	private static byte[] cornerTable;
	private static short[] candidates2;
	private static int bias;
	private static short lastTick;
	private static int dirA;
	private static int dirB;
	private static int index;
	private static Image backImage;

	public static void advanceItem(final boolean forward) {
		if (GameCanvas.homeTeam == GameCanvas.currentTeam && GameCanvas.difficulty == GameCanvas.itemIndex) {
			if (forward) {
				GameCanvas.itemIndex = (byte)(GameCanvas.itemIndex + 1);
			}
			else {
				GameCanvas.itemIndex = (byte)(GameCanvas.itemIndex - 1);
			}
			if (GameCanvas.itemIndex < 0) {
				GameCanvas.itemIndex = (byte)(GameCanvas.teamData[GameCanvas.homeTeam][16] - 1);
			}
			// The index wraps within the team's item count in teamData[16]. With 11 items, 10 + 1
			// becomes 0, and -1 becomes 10.
			GameCanvas.itemIndex = (byte)((GameCanvas.itemIndex & 0xFF) % GameCanvas.teamData[GameCanvas.homeTeam][16]);
		}
	}

	public static void appendCommand(final int op, final int value, final int argA, final int argB) {
		// Each command takes 5 slots. Values are stored as sign-extended bytes, so readers must
		// mask with 0xFF. For example, value 300 becomes 1 and 44.
		final int offset = GameCanvas.counters[23] * 5;
		GameCanvas.commands[offset] = (byte)op;
		GameCanvas.commands[offset + 1] = (byte)(value >> 8);
		GameCanvas.commands[offset + 2] = (byte)value;
		GameCanvas.commands[offset + 3] = (byte)argA;
		GameCanvas.commands[offset + 4] = (byte)argB;
		GameCanvas.counters[23]++;
	}

	private static short[] buildPath(final byte[][] homeTables, final byte[][] awayTables, final short startCount, final int mask, final short startSide, final short mode, final int homeValue, final int awayValue) {
		computeTotals();
		final short target = GameCanvas.seasonMarks[GameCanvas.counters[14]];
		// The limit is the season target plus 0 to 2.
		final short limit = (short)(target + (nextRandom() & 0xFF) % 3);
		GameCanvas.defenderTable[0] = 0;
		GameCanvas.defenderTable[1] = (short)startCount;
		GameCanvas.defenderTable[2] = (short)startSide;
		final byte[][] order = { { 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0 }, { 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0 } };
		int slot;
		// Mode 4 alternates both sides for five steps. It then keeps adding pairs until the side
		// counts differ, so the result never ends level.
		if (GameCanvas.counters[14] == 4) {
			final byte[] initialCounts = { 0, 0 };
			for (byte step = 0; step < 5; ++step) {
				if (GameCanvas.byteState[10] == GameCanvas.byteState[2] && GameCanvas.byteState[11] == GameCanvas.byteState[1]) {
					// When byteState[10] and [11] match byteState[2] and [1], order values are
					// remapped through buyUris. The first loop indexes order without a modulo, so
					// resetFlag must be at most 6 on entry.
					GameCanvas.cellX = (byte)GameCanvas.buyUris[order[0][GameCanvas.resetFlag]][0];
				}
				else {
					GameCanvas.cellX = (byte)order[0][GameCanvas.resetFlag];
				}
				if (GameCanvas.byteState[10] == GameCanvas.byteState[2] && GameCanvas.byteState[11] == GameCanvas.byteState[1]) {
					GameCanvas.awayDefault = (byte)GameCanvas.buyUris[order[1][GameCanvas.resetFlag]][0];
				}
				else {
					GameCanvas.awayDefault = (byte)order[1][GameCanvas.resetFlag];
				}
				if ((slot = GameCanvas.defenderTable[0]) > 0) {
					--slot;
				}
				// The slot is computed before the two expansions. It points at the record that was
				// last before them, or at record 0 when the table was empty.
				slot = 3 + (slot << 3);
				GameCanvas.defenderTable[2] = 0;
				expandNode(GameCanvas.defenderTable, homeTables, awayTables, 32, homeValue, awayValue);
				GameCanvas.defenderTable[2] = 1;
				expandNode(GameCanvas.defenderTable, homeTables, awayTables, 32, homeValue, awayValue);
				// Field +3 is the high flag half, so 0x18 sets bits 0x180000 of the flag word.
				// Field +7 carries the two defaults.
				GameCanvas.defenderTable[slot + 3] |= 0x18;
				GameCanvas.defenderTable[slot + 3 + 4] = (short)(GameCanvas.awayDefault << 8 | GameCanvas.cellX);
				++GameCanvas.resetFlag;
			}
			byte[] counts;
			if ((counts = countFlags(GameCanvas.defenderTable, initialCounts))[0] == counts[1]) {
				do {
					GameCanvas.cellX = order[0][GameCanvas.resetFlag % 11];
					GameCanvas.awayDefault = order[1][GameCanvas.resetFlag % 11];
					if ((slot = GameCanvas.defenderTable[0]) > 0) {
						--slot;
					}
					slot = 3 + (slot << 3);
					GameCanvas.defenderTable[2] = 0;
					expandNode(GameCanvas.defenderTable, homeTables, awayTables, 32, homeValue, awayValue);
					GameCanvas.defenderTable[2] = 1;
					expandNode(GameCanvas.defenderTable, homeTables, awayTables, 32, homeValue, awayValue);
					GameCanvas.defenderTable[slot + 3] |= 0x18;
					GameCanvas.defenderTable[slot + 3 + 4] = (short)(GameCanvas.awayDefault << 8 | GameCanvas.cellX);
					counts = countFlags(GameCanvas.defenderTable, counts);
					++GameCanvas.resetFlag;
				} while (counts[0] == counts[1]);
			}
			if (GameCanvas.byteState[10] == GameCanvas.byteState[2] && GameCanvas.byteState[11] == GameCanvas.byteState[1]) {
				GameCanvas.cellX = (byte)GameCanvas.buyUris[order[0][0]][0];
			}
			else {
				GameCanvas.cellX = (byte)order[0][0];
			}
			if (GameCanvas.byteState[10] == GameCanvas.byteState[2] && GameCanvas.byteState[11] == GameCanvas.byteState[1]) {
				GameCanvas.awayDefault = (byte)GameCanvas.buyUris[order[1][0]][0];
			}
			else {
				GameCanvas.awayDefault = (byte)order[1][0];
			}
		}
		else {
			int nextMask = mask;
			// Each expansion returns the mask for the next one, and expansion repeats until the
			// running total reaches the target.
			do {
				nextMask = expandNode(GameCanvas.defenderTable, homeTables, awayTables, nextMask, homeValue, awayValue);
			} while (GameCanvas.defenderTable[1] < target);
		}
		if (GameCanvas.counters[14] != 4) {
			final short[] table = GameCanvas.defenderTable;
			final short currentMode = (short)mode;
			final byte[] ballCounts = { GameCanvas.ballPos[0], GameCanvas.ballPos[1] };
			int finalMask = 0;
			final byte[] counts = countFlags(table, ballCounts);
			if (GameCanvas.counters[14] == 0 || GameCanvas.counters[14] == 2) {
				finalMask = 268435456;
			}
			else if (GameCanvas.counters[14] == 1) {
				finalMask = 536870912;
				if ((currentMode == 2 || currentMode == 3) && counts[0] == counts[1]) {
					finalMask = 1073741824;
				}
			}
			else if (GameCanvas.counters[14] == 3) {
				if (counts[0] == counts[1]) {
					finalMask = Integer.MIN_VALUE;
				}
				else {
					finalMask = 536870912;
				}
			}
			else if (GameCanvas.counters[14] == 4) {
				finalMask = Integer.MIN_VALUE;
			}
			expandNode(table, homeTables, awayTables, finalMask, homeValue, awayValue);
		}
		// The final total is at least limit and always greater than the total the expansions
		// reached.
		if (limit <= GameCanvas.defenderTable[1]) {
			GameCanvas.defenderTable[1]++;
		}
		else {
			GameCanvas.defenderTable[1] = limit;
		}
		GameCanvas.defenderTable[3 + (GameCanvas.defenderTable[0] << 3)] = GameCanvas.defenderTable[1];
		GameCanvas.defenderTable[3 + (GameCanvas.defenderTable[0] << 3) + 3] = 0;
		GameCanvas.defenderTable[3 + (GameCanvas.defenderTable[0] << 3) + 4] = (short)2;
		// Field +1 is copied from the previous record, so at least one record must already exist.
		// With none, the index goes negative.
		GameCanvas.defenderTable[3 + (GameCanvas.defenderTable[0] << 3) + 1] = GameCanvas.defenderTable[3 + (GameCanvas.defenderTable[0] << 3) + 1 - 8];
		GameCanvas.defenderTable[3 + (GameCanvas.defenderTable[0] << 3) + 2] = (short)50;
		GameCanvas.defenderTable[0]++;
		// These read fields +1 and +5 of the first record.
		GameCanvas.counters[19] = GameCanvas.defenderTable[4];
		GameCanvas.counters[21] = GameCanvas.defenderTable[8];
		resetUsedIds();
		return GameCanvas.defenderTable;
	}

	private static byte[] countFlags(final short[] entries, final byte[] counts) {
		counts[0] = GameCanvas.ballPos[0];
		counts[1] = GameCanvas.ballPos[1];
		for (int i = 0; i < entries[0]; ++i) {
			final int entryFlags;
			// Each record is 8 shorts from index 3: +0 running total, +1 node field 5, +2 tick, +3
			// and +4 the high and low halves of a 32-bit flag word, +5 dirA in the low byte and
			// dirB in the high byte, +6 side. Bit 0x4 counts for side 0 and bit 0x8 for side 1, on
			// top of ballPos.
			if (((entryFlags = ((entries[3 + (i << 3) + 3] & 0xFFFF) << 16 | (entries[3 + (i << 3) + 4] & 0xFFFF))) & 0x4) != 0x0) {
				++counts[0];
			}
			else if ((entryFlags & 0x8) != 0x0) {
				++counts[1];
			}
		}
		return counts;
	}

	private static int expandNode(final short[] entries, final byte[][] homeTables, final byte[][] awayTables, int mask, final int homeValue, final int awayValue) {
		short count = entries[0];
		// counters[29] holds the acting side during expansion and is written back to entries[2] at
		// the end.
		GameCanvas.counters[29] = entries[2];
		short total = entries[1];
		final int filter = mask;
		int node = GameCanvas.counters[28];
		final int[] starts = new int[40];
		int extra = 0;
		for (int i = 0; i < 40; ++i) {
			starts[i] = 0;
		}
		int startCount = 0;
		while (node >= 0) {
			if ((((GameCanvas.nodes[node][5] & 0xFFFF) << 16 | (GameCanvas.nodes[node][4] & 0xFFFF)) & filter) != 0x0 && GameCanvas.nodes[node][2] >= 0) {
				starts[startCount++] = node;
			}
			node = GameCanvas.nodes[node][1];
		}
		// At least one linked node must pass the filter and have a child. With none, startCount is
		// 0 and the modulo throws ArithmeticException. More than 40 matches overflow starts.
		short current = (short)starts[(nextRandom() & 0xFFFF) % startCount];
		do {
			byte[] table;
			int ownValue;
			int otherValue;
			if (GameCanvas.counters[29] == 0) {
				table = homeTables[GameCanvas.counters[24]];
				ownValue = homeValue;
				otherValue = awayValue;
			}
			else {
				table = awayTables[GameCanvas.counters[24]];
				ownValue = awayValue;
				otherValue = homeValue;
			}
			if (GameCanvas.nodes[current][2] >= 0) {
				final byte[] stats = table;
				short child = GameCanvas.nodes[current][2];
				short weightTotal = 0;
				for (short i = 0; i < 100; ++i) {
					GameCanvas.candidates2[i] = 0;
				}
				// Each child gets a number of slots weighted by its rating, then one slot is drawn at random
				do {
					short weight = 5;
					final short rating = (short)(stats[16 + GameCanvas.nodes[child][8]] * 5);
					short position;
					if ((position = GameCanvas.nodes[child][7]) > 5) {
						short base;
						if (rating >= 80) {
							// Example: a stat of 18 gives rating 90, so 90 >> 1 = 45 and 45 / 10 =
							// 4, giving base 9. A stat of 12 gives rating 60 and base 5 - 3 = 2.
							// Position exactly 5 keeps weight 5.
							base = (short)(5 + (rating >> 1) / 10);
						}
						else {
							base = (short)(5 - (rating >> 1) / 10);
						}
						if (GameCanvas.bias <= 0) {
							weight = (short)(base - GameCanvas.bias);
						}
						else {
							weight = (short)(base + GameCanvas.bias);
						}
					}
					else if (position < 5) {
						short base;
						if (rating >= 80) {
							base = (short)(5 - (rating >> 1) / 10);
						}
						else {
							base = (short)(5 + (rating >> 1) / 10);
						}
						if (GameCanvas.bias > 0) {
							weight = (short)(base - GameCanvas.bias);
						}
						else {
							weight = (short)(base + GameCanvas.bias);
						}
					}
					// The floor of 2 keeps every child drawable. The weights of all children
					// together must stay under the 100 entries of candidates2.
					if (weight < 2) {
						weight = 2;
					}
					for (short k = 0; k < weight; ++k) {
						GameCanvas.candidates2[weightTotal] = child;
						++weightTotal;
					}
				} while ((child = GameCanvas.nodes[child][1]) >= 0);
				final int pick = (nextRandom() & 0xFFFF) % weightTotal;
				current = (short)GameCanvas.candidates2[pick];
				entries[3 + (count << 3)] = (short)total;
				entries[3 + (count << 3) + 1] = GameCanvas.nodes[current][5];
				final short tick = (short)GameCanvas.cornerTable[GameCanvas.nodes[current][9]];
				entries[3 + (count << 3) + 2] = tick;
				GameCanvas.lastTick = tick;
				entries[3 + (count << 3) + 5] = 0;
				entries[3 + (count << 3) + 6] = (short)GameCanvas.counters[29];
				final short kind = (short)GameCanvas.nodes[current][4];
				final int side = GameCanvas.counters[29];
				int mirrored = 0;
				int flagBits = 0;
				switch (kind) {
					case 0: {
						int sideBit;
						if (side == 0) {
							sideBit = 4;
						}
						else {
							sideBit = 8;
						}
						flagBits = (sideBit | 0x800 | 0x80000);
						mirrored = 1;
						break;
					}
					case 1: {
						int sideBit;
						if (side == 0) {
							sideBit = 4;
						}
						else {
							sideBit = 8;
						}
						mirrored = 1;
						flagBits = (sideBit | 0x80000 | 0x200000);
						break;
					}
					case 2: {
						flagBits = (0x2800 | 0x80000);
						mirrored = 1;
						break;
					}
					case 3: {
						mirrored = 1;
						flagBits = (0x0 | 0x80000);
						break;
					}
					case 5: {
						flagBits = (0x0 | 0x20);
						break;
					}
					case 6: {
						flagBits = (0x4000 | 0x10000);
						break;
					}
					case 7: {
						flagBits = (0x0 | 0x4000);
						mirrored = 1;
						break;
					}
					case 8: {
						mirrored = 1;
						flagBits = (0x0 | 0x80000);
						break;
					}
					case 9: {
						flagBits = (0x1000 | 0x80000);
						break;
					}
					case 12: {
						mirrored = 1;
						flagBits = (0x0 | 0x80000);
						break;
					}
					case 13: {
						flagBits = (0x0 | 0x2000);
						break;
					}
					case 14: {
						flagBits = (0x0 | 0x8000 | 0x80000);
						mirrored = 1;
						break;
					}
					case 15: {
						flagBits = (0x200 | 0x20000 | 0x10000);
						break;
					}
					case 16: {
						flagBits = (0x200 | 0x40000 | 0x10000);
						break;
					}
					default:
						break;
				}
				// Mirrored kinds mark side 0 with 0x80 and side 1 with 0x40. Below, outside mode
				// 4, these bits flip counters[29] to the other side for the next expansion.
				if (mirrored != 0) {
					if (side == 0) {
						flagBits |= 0x80;
					}
					else {
						flagBits |= 0x40;
					}
				}
				int entryFlags = flagBits;
				total += GameCanvas.nodes[current][6];
				if (GameCanvas.nodes[current][3] != 0) {
					entryFlags |= 0x100;
				}
				entries[3 + (count << 3) + 3] = (short)(entryFlags >> 16);
				entries[3 + (count << 3) + 4] = (short)entryFlags;
				if (GameCanvas.nodes[current][10] >= 0) {
					GameCanvas.dirA = GameCanvas.nodes[current][10];
					GameCanvas.counters[24] = pickSubstitute(GameCanvas.nodes[current][10] & 0xFF, GameCanvas.counters[29], ownValue);
				}
				if (GameCanvas.nodes[current][11] >= 0) {
					GameCanvas.dirB = GameCanvas.nodes[current][11];
					GameCanvas.counters[25] = pickSubstitute(GameCanvas.nodes[current][11] & 0xFF, GameCanvas.counters[29], otherValue);
				}
				entries[3 + (count << 3) + 5] |= (short)(GameCanvas.dirA & 0xFF);
				entries[3 + (count << 3) + 5] |= (short)((GameCanvas.dirB & 0xFF) << 8);
				if (GameCanvas.counters[29] == 1) {
					// Ticks are stored from side 0's point of view, so side 1's tick t becomes 100
					// - t. For example, 30 becomes 70.
					entries[3 + (count << 3) + 2] = (short)(100 - entries[3 + (count << 3) + 2]);
				}
				if (GameCanvas.counters[14] != 4) {
					if ((entryFlags & 0x40) != 0x0) {
						GameCanvas.counters[29] = 0;
					}
					else if ((entryFlags & 0x80) != 0x0) {
						GameCanvas.counters[29] = 1;
					}
				}
				final short action = (short)GameCanvas.nodes[current][4];
				int nextMask = GameCanvas.eventFlags[action << 1];
				// Action 6 ignores eventFlags and picks its own next mask. After tick 80 it uses
				// 32. Otherwise a 60% roll chooses 1024 or 2048 from bit 0x1 of the other team's
				// table row.
				if (action == 6) {
					if (GameCanvas.lastTick > 80) {
						nextMask = 32;
					}
					else if ((nextRandom() & 0xFF) % 100 < 60) {
						final byte otherTeam = (byte)(GameCanvas.byteState[15] ^ 0x1);
						nextMask = 1024;
						if ((getTable(otherTeam)[GameCanvas.index][29] & 0x1) != 0x0) {
							nextMask = 2048;
						}
					}
					else if (GameCanvas.counters[30] == 1 || GameCanvas.formation[5] == 0) {
						nextMask = 1024;
					}
					else {
						nextMask = 2048;
					}
				}
				// Bit 0x1 in the second eventFlags word of an action clears the used ids after
				// that action.
				if ((GameCanvas.eventFlags[(action << 1) + 1] & 0x1) != 0x0) {
					resetUsedIds();
				}
				mask = nextMask;
				++count;
			}
			else {
				current = GameCanvas.nodes[current][2];
			}
		} while (current >= 0);
		entries[0] = (short)count;
		entries[1] = (short)total;
		entries[2] = (short)GameCanvas.counters[29];
		return mask;
	}

	public static void planRoute(final int mask) {
		final int homeValue = GameCanvas.teamData[GameCanvas.byteState[11]][18 + 61 * GameCanvas.byteState[10] + 11];
		final int awayValue = GameCanvas.teamData[GameCanvas.byteState[13]][18 + 61 * GameCanvas.byteState[12] + 11];
		GameCanvas.eventData = buildPath(getTable(0), getTable(1), (short)GameCanvas.counters[16], mask, GameCanvas.byteState[15], (short)GameCanvas.counters[12], homeValue, awayValue);
		GameCanvas.counters[22] = 0;
	}

	private static short[] readRecord(final short team, final short slot) {
		final short[] record = new short[4];
		final int base = 18 + slot * 61;
		// Four big-endian shorts are read from bytes 53 to 60 of the slot's 61-byte block, which
		// follows an 18-byte header.
		record[0] = (short)((GameCanvas.teamData[team][base + 53] & 0xFF) << 8 | (GameCanvas.teamData[team][base + 53 + 1] & 0xFF));
		record[1] = (short)((GameCanvas.teamData[team][base + 55] & 0xFF) << 8 | (GameCanvas.teamData[team][base + 55 + 1] & 0xFF));
		record[2] = (short)((GameCanvas.teamData[team][base + 57] & 0xFF) << 8 | (GameCanvas.teamData[team][base + 57 + 1] & 0xFF));
		record[3] = (short)((GameCanvas.teamData[team][base + 59] & 0xFF) << 8 | (GameCanvas.teamData[team][base + 59 + 1] & 0xFF));
		return record;
	}

	public static void fillSlots(final byte[][] entries, final byte[][] source, final int team, final int slot) {
		int pos = 18 + slot * 61 + 13;
		for (int i = 0; i < 20; ++i) {
			final short id;
			// A negative id, top bit set, leaves that slot's entry untouched.
			if ((id = (short)((source[team][pos] & 0xFF) << 8 | (source[team][pos + 1] & 0xFF))) >= 0) {
				entries[i] = decodeEntry(id, entries[i]);
			}
			pos += 2;
		}
	}

	public static byte[] decodeEntry(final int id, final byte[] entry) {
		// Example: with counters[0] = 50, id 123 reads page 2, entry 23.
		final int page = id / GameCanvas.counters[0];
		final int entryIndex = id % GameCanvas.counters[0];
		final byte[] data = loadPageData(page);
		// A null entry still loads the page but returns null.
		if (entry != null) {
			for (int i = 0; i < 27; ++i) {
				entry[i] = 0;
			}
			// Each page starts with a 4-byte header. Each record is a header byte, then (header &
			// 0x1F) name bytes, then 7 more bytes.
			int pos = 4;
			// Skip the records that come before the wanted one
			for (int j = 0; j < entryIndex; ++j) {
				final byte header = data[pos++];
				pos += (header & 0x1F);
				pos += 4;
				++pos;
				++pos;
				++pos;
			}
			final byte nameHeader = data[pos++];
			int nameLength = nameHeader & 0x1F;
			for (int k = 0; k < nameLength; ++k) {
				// Header bit 0x20 inserts a '.' at index 1 without consuming data, so the name
				// grows by one.
				if (k == 1 && (nameHeader & 0x20) != 0x0) {
					entry[k] = 46;
					nameLength++;
				}
				else {
					entry[k] = data[pos++];
				}
				// Capitalise the first letter of each word
				if (entry[k] >= 97 && entry[k] <= 122 && (k == 0 || entry[k - 1] == 32 || entry[k - 1] == 46 || entry[k - 1] == 45)) {
					entry[k] -= 32;
				}
			}
			final int packedA = data[pos++] & 0xFF;
			// Stats are stored as nibbles plus 5, giving the range 5 to 20. entry[23] keeps its
			// raw nibble, 0 to 15.
			entry[16] = (byte)((packedA & 0xF) + 5);
			entry[17] = (byte)((packedA >> 4 & 0xF) + 5);
			final int packedB = data[pos++] & 0xFF;
			entry[18] = (byte)((packedB & 0xF) + 5);
			entry[19] = (byte)((packedB >> 4 & 0xF) + 5);
			final int packedC = data[pos++] & 0xFF;
			entry[20] = (byte)((packedC & 0xF) + 5);
			entry[21] = (byte)((packedC >> 4 & 0xF) + 5);
			final int packedD = data[pos++] & 0xFF;
			entry[22] = (byte)((packedD & 0xF) + 5);
			entry[23] = (byte)(packedD >> 4 & 0xF);
			entry[24] = data[pos++];
			entry[25] = data[pos++];
			entry[26] = data[pos];
		}
		return entry;
	}

	private static byte[] loadPageData(final int page) {
		// Only one page is cached, and counters[1] holds its number. The old buffer is dropped and
		// collected before loading so two pages never sit in memory together.
		if (GameCanvas.counters[1] != page) {
			GameCanvas.charBuffer = null;
			System.gc();
			GameCanvas.counters[1] = page;
			GameCanvas.charBuffer = ResourceLoader.loadBytes(new StringBuffer().append("/pd").append(page).append(".bin").toString());
		}
		return GameCanvas.charBuffer;
	}

	private static int copyBytes(final byte[] dest, final byte[] src, final int offset, final int length) {
		for (int i = 0; i < length; ++i) {
			dest[i] = src[offset + i];
		}
		// The returned offset lets consecutive reads be chained.
		return offset + length;
	}

	public static void loadDictionary(final String path) {
		final byte[] raw = ResourceLoader.loadBytes(path);
		GameCanvas.dataTable = new byte[603];
		// The first byte of the resource is skipped.
		System.arraycopy(raw, 1, GameCanvas.dataTable, 0, 603);
		System.gc();
	}

	public static int offsetOf(final int count) {
		int offset = 0;
		for (int i = 0; i < count; ++i) {
			// Entries are length-prefixed. For example, lengths 3 and 5 give offsetOf(2) = 4 + 6 =
			// 10.
			offset += GameCanvas.dataTable[offset] + 1;
		}
		return offset;
	}
}
