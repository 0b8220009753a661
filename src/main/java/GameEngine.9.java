// Static text state and composeText, which fills the text blocks and the
// row values (counters) for the screen that is about to be drawn.
final class GameEngine
{

	public static int[] state  = new int[41];
	private static byte[] flags  = new byte[21];
	private static byte[] scratch = new byte[2];
	private static char[] textChars;
	private static byte[][] outputBlocks;
	/**
	 * counters must hold at least 249 entries, because counters[248] is written on every call.
	 */
	public static int[] counters;
	private static boolean active2;
	private static int altCode;
	private static int[] tempInts = new int[10];
	private static short[][] listRows = new short[60][];
	public static byte[] layerA;
	public static byte[] labelBytes;
	private static byte[] altPrefix;
	private static byte[] altLabel;
	public static byte[] codeBytes;
	private static byte[] altCodeBytes;
	private static short selectedId;
	private static char[] charBuffer;
	private static short[][] cells;
	private static short[] cell;
	public static byte cursor2;
	private static byte count;

	/**
	 * These are pairs of values. Only index 1 is changed, by composeText.
	 */
	private static int[] defaultValues = {
		101, 0,
		116, 0,
		0x90, 0,
		0x8b, 0,
		0x91, 0,
		0x17, 0,
		0x7b, 0
	};

	/* Writes the shared header texts, then the texts and row values of the given screen.
	   Team records in teamData are 61 bytes long and start at offset 18; names in them end
	   at the first zero byte. */
	public static void composeText (int data, int table)
	{
		boolean showMatch = false;
		// One step of counters[10] adds one million. For example, 2 gives 3,000,000. Values above
		// 2146 overflow int.
		int money = (counters[10] + 1) * 1000000;
		// Resetting this to zero before any write matters because every screen below records
		// outputBlocks[0][0] - 1 right after a write as the index of the text just written.
		outputBlocks [0] [0] = 0;
		int length = stringLength(layerA, 0, 8);
		int offset = writeBytesToBlock(layerA, 0, length, 1, 0);
		length = stringLength(labelBytes, 0, 8);
		offset = writeBytesToBlock(labelBytes, 0, length, offset, 0);
		if (GameData.byteState[1] < GameData.byteState[16])
		{
			int n = 0;
			// Player records are 61 bytes each and start at byte 18 of a team's data, so player 2
			// starts at 18 + 122 = 140. A name stops at the first zero byte or after 8 bytes.
			int start = 18 + 61 * GameData.byteState[2];
			for (; GameData.teamData [GameData.byteState[1]] [start + n] != 0 && n < 8; n++) {}
			offset = writeBytesToBlock(GameData.teamData [GameData.byteState[1]], start, n, offset, 0);
		} else
		{
			offset = writeCharBuffer(140, 0, offset);
		}
		// The inner call runs first, so the ordinal text 143 comes before text 127. clockLimit[4]
		// packs three 5-bit fields at bits 10-14, 5-9 and 0-4.
		offset = writeCharBuffer(127, 0, writeCharBuffer(143, GameData.ordinalSuffix(GameData.clockLimit [4] >> 10 & 0x1f), offset));
		// manager[3] has to be recomputed before it is formatted here and again for screen 16. It
		// is manager[4..7] summed, minus manager[8] and manager[9].
		GameData.manager [3] = GameData.manager [4] + GameData.manager [5] + GameData.manager [6] + GameData.manager [7] - GameData.manager [9] - GameData.manager [8];
		offset = writeString(formatWithGrouping(GameData.manager [3], charBuffer), offset, 0);
		offset = writeString(formatWithGrouping(money, charBuffer), offset, 0);
		offset = writeString(formatWithGrouping(GameData.entryBuffer [26] * 1000000, charBuffer), offset, 0);
		String name;
		// When layerA starts with a non-zero byte, the name becomes that byte, a dot, and the
		// label. For example, 'A' and "Bc" give "A.Bc". The same name is written again by screen
		// 17.
		if (layerA != null && layerA[0] != 0)
		{
			length = stringLength(labelBytes, 0, 8);
			String label = new String(labelBytes, 0, length);
			name = "" + (char)layerA[0] + "." + label;
		} else
		{
			int n;
			// There is no length bound here, so labelBytes must contain a zero byte.
			for (n = 0; labelBytes[n] != 0; n++) {}
			name = new String(labelBytes, 0, n);
		}
		offset = writeString(name, offset, 0);
		// This holds the same value as counters[248], the middle field minus one. Only this slot
		// of defaultValues is changed here.
		defaultValues[1] = ((GameData.clockLimit [4] >> 5) & 0x1f) - 1;
		// A negative counters[1] is clamped to 0 before any screen reads it.
		if (counters [1] < 0)
		{
			counters [1] = 0;
		}
		// Worked example for clockLimit[4] = 11339 (11<<10 | 2<<5 | 11): counters[248] = 1,
		// counters[230] = 11, counters[231] = 2011.
		counters [248] = ((GameData.clockLimit [4] >> 5) & 0x1f) - 1;
		counters [230] = (GameData.clockLimit [4] >> 10 & 0x1f);
		counters [231] = (GameData.clockLimit [4] & 0x1f) + 2000;
		if (GameData.clockLimit [1] >= 0)
		{
			byte[] entry = GameData.entryBuffer;
			int n;
			for (n = 0; entry[n] != 0 && n < 16; n++) {}
			offset = writeBytesToBlock(entry, 0, n, offset, 0);
		} else
		{
			// A single space stands in for the missing name so that the header always writes the
			// same number of texts and later text indexes stay put.
			offset = writeString(" ", offset, 0);
		}
		if (GameData.byteState[3] == GameData.builtInTeam)
		{
			offset = writeCharBuffer(34, GameData.byteState[9], offset);
		} else
		{
			int n = 0;
			int start = 18 + 61 * GameData.byteState[9];
			for (; GameData.teamData [GameData.byteState[8]] [start + n] != 0 && n < 8; n++) {}
			offset = writeBytesToBlock(GameData.teamData [GameData.byteState[8]], start, n, offset, 0);
		}
		offset = writeString(formatWithGrouping(GameData.manager [10] * 1000000, charBuffer), offset, 0);
		// Last five results, oldest first
		for (int i = 0; i < 5; i++)
		{
			// history points at the oldest slot. With history = 3 the slots visit in the order 3,
			// 4, 0, 1, 2.
			int slot = (i + GameData.history) % 5;
			// A value of -1 in field 4 marks an empty result slot, which shows text 170. Otherwise
			// variant 0, 1 or 2 of text 36 is used for a positive, negative or zero score
			// difference.
			if (GameData.historyData [slot] [4] != -1)
			{
				int diff = GameData.historyData [slot] [0] - GameData.historyData [slot] [1];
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
		if (GameData.manager [30] != 1)
		{
			counters [225] = GameData.findPlayerIndex();
			offset = writeCharBuffer(143, GameData.ordinalSuffix(counters [225]), offset);
		} else
		{
			// An empty text fills the slot of the position text when manager[30] is 1.
			offset = writeString("", offset, 0);
		}
		if (GameData.teamData != null && GameData.byteState[1] < GameData.byteState[16])
		{
			int n;
			// The team name is at the start of the team's data, up to 16 bytes. Byte 16 holds the
			// player count (see screen 14).
			for (n = 0; GameData.teamData [GameData.byteState[1]] [n] != 0 && n < 16; n++) {}
			offset = writeBytesToBlock(GameData.teamData [GameData.byteState[1]], 0, n, offset, 0);
		} else
		{
			offset = writeCharBuffer(140, 0, offset);
		}
		offset = writeString(formatWithGrouping((counters [7] + 1) * 1000000, charBuffer), offset, 0);
		if (data == 7 && cell != null)
		{
			switch (cell [11])
			{
				case 7:
					// cell[8] holds the high 16 bits and cell[9] the low 16 bits. Both are masked
					// so that a negative short does not sign-extend. For example, 1 and 0x86A0
					// give 100000.
					offset = writeString(formatWithGrouping((cell [8] & 0xffff) << 16 | cell [9] & 0xffff, charBuffer), offset, 0);
					counters [226] = cell [10];
					offset = writeCharBuffer(143, GameData.ordinalSuffix(counters [226]), offset);
					break;
				default:
					offset = writeString(" ", offset, 0);
					break;
			}
		} else
		{
			offset = writeString(" ", offset, 0);
		}
		if (state[15] >= 0 && state[16] >= 0 && GameData.buyUris != null)
		{
			short itemId = GameData.adjustValue(GameData.byteState[1], GameData.byteState[2], state[16]);
			// Twenty big-endian 16-bit item ids start 13 bytes into the player record and end at
			// byte 52. An id that matches at position i names itemRecords[i].
			int start = 18 + 61 * GameData.byteState[2] + 13;
			boolean foundFirst = false;
			boolean foundSecond = false;
			for (int i = 0; i < 20; i++)
			{
				if (((GameData.teamData [GameData.byteState[1]] [start + (i << 1)] & 0xff) << 8 | GameData.teamData [GameData.byteState[1]] [start + (i << 1) + 1] & 0xff) == itemId)
				{
					length = stringLength(GameData.itemRecords [i], 0, 16);
					offset = writeBytesToBlock(GameData.itemRecords [i], 0, length, offset, 0);
					foundFirst = true;
				}
			}
			short secondId = GameData.adjustValue(GameData.byteState[1], GameData.byteState[2], state[15]);
			int secondStart = 18 + 61 * GameData.byteState[2] + 13;
			for (int i = 0; i < 20; i++)
			{
				if (((GameData.teamData [GameData.byteState[1]] [secondStart + (i << 1)] & 0xff) << 8 | GameData.teamData [GameData.byteState[1]] [secondStart + (i << 1) + 1] & 0xff) == secondId)
				{
					length = stringLength(GameData.itemRecords [i], 0, 16);
					offset = writeBytesToBlock(GameData.itemRecords [i], 0, length, offset, 0);
					foundSecond = true;
				}
			}
			if (!foundFirst) offset = writeString("", offset, 0);
			if (!foundSecond) offset = writeString("", offset, 0);
		} else
		{
			// Two empty texts match the two names written by the branch above, which keeps the
			// header text count fixed.
			offset = writeString("", writeString("", offset, 0), 0);
		}
		// For screen 16, counters[0..5] hold the row numbers 0..5 next to the six money texts.
		if (data == 16)
		{
			offset = writeString(formatWithGrouping(GameData.manager [3], charBuffer), offset, 0);
			counters [0] = 0;
			offset = writeString(formatWithGrouping(GameData.manager [5], charBuffer), offset, 0);
			counters [1] = 1;
			offset = writeString(formatWithGrouping(GameData.manager [6], charBuffer), offset, 0);
			counters [2] = 2;
			offset = writeString(formatWithGrouping(GameData.manager [7], charBuffer), offset, 0);
			counters [3] = 3;
			offset = writeString(formatWithGrouping(GameData.manager [8], charBuffer), offset, 0);
			counters [4] = 4;
			offset = writeString(formatWithGrouping(GameData.manager [9], charBuffer), offset, 0);
			counters [5] = 5;
		} else
		{
			// Six empty texts match the six values written for screen 16, so the texts that follow
			// keep their positions.
			offset = writeString("", writeString("", writeString("", writeString("", writeString("", writeString("", offset, 0), 0), 0), 0), 0), 0);
		}
		offset = writeString(formatWithGrouping(state [0], charBuffer), offset, 0);
		// With active2 set, the texts of altCode are written first, then those of data
		for (int pass = 0; pass < 2; pass++)
		{
			int screen;
			if (active2)
			{
				if (pass == 0)
				{
					screen = altCode;
				} else
				{
					screen = data;
				}
			} else
			{
				screen = data;
			}
			switch (screen)
			{
				case 6:
				{
					cells = new short[20][];
					// cells lists matchLog newest first and wraps below index 0 to 19. For
					// example, byteState[0] = 3 gives 2, 1, 0, 19, 18 and so on. Screen 7 reads
					// cells and relies on this having filled it earlier, because cells is assigned
					// only here.
					int source = GameData.byteState[0] - 1;
					for (int i = 0; i < 20; i++)
					{
						if (source < 0)
						{
							source = 19;
						}
						cells[i] = GameData.matchLog[source];
						source--;
					}
					// The first condition reduces to row < state[7]. Rows start at entry state[9]
					// and stop at state[10]. For example, state[9] = 10, state[7] = 5 and
					// state[10] = 12 give two rows, for entries 10 and 11.
					for (int row = 0; row + state[9] < state[9] + state[7] && row + state[9] < state[10]; row++)
					{
						short[] entry = cells[row + state[9]];
						// Each row uses four values: entry[7], followed by the indexes of texts
						// 50, 102 and 51.
						counters[row << 2] = entry[7];
						offset = writeCharBuffer(50, entry[3], offset);
						counters[(row << 2) + 1] = outputBlocks[0][0] - 1;
						// counters[164..166] are filled from the three 5-bit fields right before
						// text 102 is written, as they are at every other write of text 102. Keep
						// that order.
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
					counters[8] = cells[state[8]][3];
					counters[164] = cells[state[8]][1] >> 10 & 0x1f;
					counters[165] = cells[state[8]][1] >> 5 & 0x1f;
					counters[166] = cells[state[8]][1] & 0x1f;
					offset = writeCharBuffer(102, 0, offset);
					counters[11] = outputBlocks[0][0] - 1;
					break;
				case 9:
				case 10:
				case 11:
				{
					int n;
					for (n = 0; GameData.entryBuffer[n] != 0 && n < 16; n++) {}
					offset = writeBytesToBlock(GameData.entryBuffer, 0, n, offset, 0);
					counters[3] = outputBlocks[0][0] - 1;
					// Low byte: team, next byte: player within the team
					int owner = GameData.findOwner(selectedId);
					int ownerTeam = owner & 0xff;
					int start = 18 + 61 * (owner >> 8 & 0xff);
					if (owner >= 0)
					{
						int nameLength;
						for (nameLength = 0; GameData.teamData[ownerTeam][start + nameLength] != 0 && nameLength < 8; nameLength++) {}
						offset = writeBytesToBlock(GameData.teamData[ownerTeam], start, nameLength, offset, 0);
						counters[4] = outputBlocks[0][0] - 1;
					} else
					{
						// scratch[0] is set just before text 189 is written.
						scratch[0] = 40;
						offset = writeCharBuffer(189, 0, offset);
						counters[4] = outputBlocks[0][0] - 1;
					}
					// stringTable entries are length-prefixed: the byte at textStart gives the
					// count of text bytes that follow it.
					int textStart = GameData.stringOffset(GameData.entryBuffer[24]);
					offset = writeBytesToBlock(GameData.stringTable, textStart + 1, GameData.stringTable[textStart], offset, 0);
					counters[19] = outputBlocks[0][0] - 1;
					break;
				}
				case 14:
				{
					// When byteState[3] equals byteState[16], or byteState[4] equals the team's
					// player count, text 140 fills the name slot. This way counters[87] and
					// counters[88] always point at a written text.
					if (GameData.byteState[3] == GameData.byteState[16])
					{
						offset = writeCharBuffer(140, 0, offset);
						counters[87] = outputBlocks[0][0] - 1;
						offset = writeCharBuffer(140, 0, offset);
						counters[88] = outputBlocks[0][0] - 1;
						break;
					}
					int n;
					for (n = 0; GameData.teamData[GameData.byteState[3]][n] != 0 && n < 16; n++) {}
					offset = writeBytesToBlock(GameData.teamData[GameData.byteState[3]], 0, n, offset, 0);
					counters[87] = outputBlocks[0][0] - 1;
					short playerCount = (short) GameData.teamData[GameData.byteState[3]][16];
					if (GameData.byteState[4] == playerCount)
					{
						offset = writeCharBuffer(140, 0, offset);
						counters[88] = outputBlocks[0][0] - 1;
						break;
					}
					int start = 18 + 61 * GameData.byteState[4];
					int nameLength;
					for (nameLength = 0; GameData.teamData[GameData.byteState[3]][start + nameLength] != 0 && nameLength < 8; nameLength++) {}
					offset = writeBytesToBlock(GameData.teamData[GameData.byteState[3]], start, nameLength, offset, 0);
					counters[88] = outputBlocks[0][0] - 1;
					break;
				}
				case 17:
				{
					counters[3] = count;
					offset = writeString(name, offset, 0);
					counters[0] = outputBlocks[0][0] - 1;
					offset = writeBytesToBlock(codeBytes, 0, 11, offset, 0);
					counters[1] = outputBlocks[0][0] - 1;
					if (GameData.byteState[1] == GameData.builtInTeam)
					{
						offset = writeCharBuffer(34, GameData.byteState[2], offset);
						counters[2] = outputBlocks[0][0] - 1;
					} else
					{
						int n = 0;
						int start = 18 + 61 * GameData.byteState[2];
						for (; GameData.teamData[GameData.byteState[1]][start + n] != 0 && n < 8; n++) {}
						offset = writeBytesToBlock(GameData.teamData[GameData.byteState[1]], start, n, offset, 0);
						counters[2] = outputBlocks[0][0] - 1;
						// counters[12] is set only for a team other than builtInTeam.
						counters[12] = 23;
					}
					byte[] entry;
					// scheduleEntries is read only for count 0..4. A -1 in entry[0] shows as 24. A
					// -1 in entry[1] writes "-" instead of text 31.
					if (count < 5 && (entry = GameData.scheduleEntries[count]) != null)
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
					switch (cursor2)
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
					for (int row = 0; row + state[9] < state[9] + state[7] && row + state[9] < state[10]; row++)
					{
						// Each row uses six values: the home and away names, two score texts, then
						// 3 for a side that matches byteState[1]/byteState[2] and 2 otherwise.
						// fixture[6] and fixture[7] are the team indexes, and fixture[0] and
						// fixture[1] are the player indexes.
						short[] fixture = GameData.fixtures[first + row + state[9]];
						short homeIndex = fixture[0];
						short awayIndex = fixture[1];
						short homeSide = fixture[6];
						short awaySide = fixture[7];
						int homeStart = 18 + homeIndex * 61;
						int homeLength;
						for (homeLength = 0; GameData.teamData[homeSide][homeStart + homeLength] != 0 && homeLength < 8; homeLength++) {}
						offset = writeBytesToBlock(GameData.teamData[homeSide], homeStart, homeLength, offset, 0);
						counters[row * 6] = outputBlocks[0][0] - 1;
						int awayStart = 18 + awayIndex * 61;
						int awayLength;
						for (awayLength = 0; GameData.teamData[awaySide][awayStart + awayLength] != 0 && awayLength < 8; awayLength++) {}
						offset = writeBytesToBlock(GameData.teamData[awaySide], awayStart, awayLength, offset, 0);
						counters[row * 6 + 1] = outputBlocks[0][0] - 1;
						if (fixture[3] != -1 && fixture[4] != -1)
						{
							// Each score goes into counters[162] or counters[163] right before its
							// variant of text 105 is written.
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
						if (fixture[6] == GameData.byteState[1] && fixture[0] == GameData.byteState[2])
						{
							counters[row * 6 + 4] = 3;
						} else
						{
							counters[row * 6 + 4] = 2;
						}
						if (fixture[7] == GameData.byteState[1] && fixture[1] == GameData.byteState[2])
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
					byte team = GameData.byteState[1];
					for (int row = 0; row + state[9] < state[9] + state[7] && row + state[9] < state[10]; row++)
					{
						// Both sides are looked up in the same team, byteState[1].
						short[] fixture = GameData.teamFixtures[team][row + state[9]];
						short homeIndex = fixture[0];
						short awayIndex = fixture[1];
						int homeStart = 18 + homeIndex * 61;
						int homeLength;
						for (homeLength = 0; GameData.teamData[team][homeStart + homeLength] != 0 && homeLength < 8; homeLength++) {}
						offset = writeBytesToBlock(GameData.teamData[team], homeStart, homeLength, offset, 0);
						counters[row * 6] = outputBlocks[0][0] - 1;
						int awayStart = 18 + awayIndex * 61;
						int awayLength;
						for (awayLength = 0; GameData.teamData[team][awayStart + awayLength] != 0 && awayLength < 8; awayLength++) {}
						offset = writeBytesToBlock(GameData.teamData[team], awayStart, awayLength, offset, 0);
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
						if (fixture[6] == GameData.byteState[1] && fixture[0] == GameData.byteState[2])
						{
							counters[row * 6 + 4] = 3;
						} else
						{
							counters[row * 6 + 4] = 2;
						}
						if (fixture[7] == GameData.byteState[1] && fixture[1] == GameData.byteState[2])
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
						short[] entry = listRows[row + state[9]];
						short player = entry[0];
						short team = entry[6];
						// Show the other side when the entry belongs to the current player
						if (player == GameData.byteState[2] && team == GameData.byteState[1])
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
						if (team == GameData.builtInTeam)
						{
							start = 0;
							offset = writeCharBuffer(34, player, offset);
							counters[row * 5] = outputBlocks[0][0] - 1;
						} else
						{
							start = 18 + player * 61;
							offset = writeBytesToBlock(GameData.teamData[team], start, 8, offset, 0);
							counters[row * 5] = outputBlocks[0][0] - 1;
						}
						if (entry[3] != -1 && entry[4] != -1)
						{
							// counters[220] and counters[221] have to hold the score before text
							// 87 is written.
							counters[220] = entry[3];
							counters[221] = entry[4];
							offset = writeCharBuffer(87, 0, offset);
							counters[row * 5 + 1] = outputBlocks[0][0] - 1;
						} else
						{
							offset = writeCharBuffer(40, start, offset);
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
					for (n = 0; GameData.teamData[GameData.byteState[3]][n] != 0 && n < 16; n++) {}
					offset = writeBytesToBlock(GameData.teamData[GameData.byteState[3]], 0, n, offset, 0);
					counters[87] = outputBlocks[0][0] - 1;
					int start = 18 + 61 * GameData.byteState[4];
					int nameLength;
					for (nameLength = 0; GameData.teamData[GameData.byteState[3]][start + nameLength] != 0 && nameLength < 8; nameLength++) {}
					offset = writeBytesToBlock(GameData.teamData[GameData.byteState[3]], start, nameLength, offset, 0);
					counters[88] = outputBlocks[0][0] - 1;
					break;
				}
				case 22:
				{
					if (GameData.homeTeam == GameData.builtInTeam)
					{
						offset = writeCharBuffer(124, 0, offset);
						counters[0] = outputBlocks[0][0] - 1;
						offset = writeCharBuffer(34, GameData.homePlayer, offset);
						counters[1] = outputBlocks[0][0] - 1;
					} else
					{
						int n;
						for (n = 0; GameData.teamData[GameData.homeTeam][n] != 0 && n < 16; n++) {}
						offset = writeBytesToBlock(GameData.teamData[GameData.homeTeam], 0, n, offset, 0);
						counters[0] = outputBlocks[0][0] - 1;
						int start = 18 + 61 * GameData.homePlayer;
						int nameLength;
						for (nameLength = 0; GameData.teamData[GameData.homeTeam][start + nameLength] != 0 && nameLength < 8; nameLength++) {}
						offset = writeBytesToBlock(GameData.teamData[GameData.homeTeam], start, nameLength, offset, 0);
						counters[1] = outputBlocks[0][0] - 1;
					}
					if (GameData.awayTeam == GameData.builtInTeam)
					{
						offset = writeCharBuffer(124, 0, offset);
						counters[2] = outputBlocks[0][0] - 1;
						offset = writeCharBuffer(34, GameData.awayPlayer, offset);
						counters[3] = outputBlocks[0][0] - 1;
						break;
					}
					int n;
					for (n = 0; GameData.teamData[GameData.awayTeam][n] != 0 && n < 16; n++) {}
					offset = writeBytesToBlock(GameData.teamData[GameData.awayTeam], 0, n, offset, 0);
					counters[2] = outputBlocks[0][0] - 1;
					int start = 18 + 61 * GameData.awayPlayer;
					int nameLength;
					for (nameLength = 0; GameData.teamData[GameData.awayTeam][start + nameLength] != 0 && nameLength < 8; nameLength++) {}
					offset = writeBytesToBlock(GameData.teamData[GameData.awayTeam], start, nameLength, offset, 0);
					counters[3] = outputBlocks[0][0] - 1;
					break;
				}
				case 23:
				{
					byte team = GameData.byteState[3];
					int row = 0;
					int n;
					for (n = 0; GameData.teamData[team][n] != 0 && n < 16; n++) {}
					offset = writeBytesToBlock(GameData.teamData[team], 0, n, offset, 0);
					counters[0] = outputBlocks[0][0] - 1;
					for (int i = 0; i + state[9] < state[9] + state[7] && i + state[9] < state[10]; i++)
					{
						short[] standing = GameData.leagueTables[team][i + state[9]];
						int start = 18 + 61 * standing[0];
						offset = writeBytesToBlock(GameData.teamData[team], start, 8, offset, 0);
						counters[1 + (i << 1)] = outputBlocks[0][0] - 1;
						if (standing[0] == (short) GameData.byteState[2] && team == GameData.byteState[1])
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
						// give 17. row always equals i.
						counters[102 + row * 7] = i + state[9] + 1;
						counters[102 + row * 7 + 1] = standing[1];
						counters[102 + row * 7 + 2] = standing[2];
						counters[102 + row * 7 + 3] = standing[3];
						counters[102 + row * 7 + 4] = standing[4];
						counters[102 + row * 7 + 5] = standing[5];
						counters[102 + row * 7 + 6] = standing[2] * 3 + standing[3];
						row++;
					}
					break;
				}
				case 24:
				{
					for (int i = 0; i < state[7] && i + state[9] < state[10]; i++)
					{
						length = stringLength(GameData.profiles[i], 0, 16);
						offset = writeBytesToBlock(GameData.profiles[i], 0, length, offset, 0);
						counters[1 + (i << 1)] = outputBlocks[0][0] - 1;
						int team = GameData.profiles[i][19] & 0xff;
						int player = GameData.profiles[i][18] & 0xff;
						// A team or player byte of 255 means none is set, and text 189 is written
						// instead of a player name.
						if (team != 255 && player != 255)
						{
							int start = 18 + player * 61;
							length = stringLength(GameData.teamData[team], start, 8);
							offset = writeBytesToBlock(GameData.teamData[team], start, length, offset, 0);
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
					if (GameData.textBlob != null)
					{
						// Skip manager[19] length-prefixed (little-endian) entries
						int pos = 4;
						for (int i = 0; i < GameData.manager[19]; i++)
						{
							pos += ((GameData.textBlob[pos + 3] & 0xff) << 24 | (GameData.textBlob[pos + 2] & 0xff) << 16
									| (GameData.textBlob[pos + 1] & 0xff) << 8 | GameData.textBlob[pos] & 0xff) + 4;
						}
						int size = (GameData.textBlob[pos + 3] & 0xff) << 24 | (GameData.textBlob[pos + 2] & 0xff) << 16
								| (GameData.textBlob[pos + 1] & 0xff) << 8 | GameData.textBlob[pos] & 0xff;
						pos += 4;
						offset = encodeTextWithDictionary(GameData.textBlob, pos, size, offset, 0);
					} else
					{
						offset = writeString("", offset, 0);
					}
					// Case 26 falls through into the cases below, which only set showMatch.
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
					if (GameData.teamData != null)
					{
						int start = 18 + GameData.byteState[4] * 61;
						// The four 16-bit slots sit right after the 20 item ids, at bytes 53-60 of
						// the player record. Each one is compared with the row's item id.
						short slot1 = (short) ((GameData.teamData[GameData.byteState[3]][start + 59] & 0xff) << 8 | GameData.teamData[GameData.byteState[3]][start + 60] & 0xff);
						short slot2 = (short) ((GameData.teamData[GameData.byteState[3]][start + 55] & 0xff) << 8 | GameData.teamData[GameData.byteState[3]][start + 56] & 0xff);
						short slot3 = (short) ((GameData.teamData[GameData.byteState[3]][start + 57] & 0xff) << 8 | GameData.teamData[GameData.byteState[3]][start + 58] & 0xff);
						short slot4 = (short) ((GameData.teamData[GameData.byteState[3]][start + 53] & 0xff) << 8 | GameData.teamData[GameData.byteState[3]][start + 54] & 0xff);
						int nameStart = 18 + GameData.byteState[4] * 61;
						int nameLength;
						for (nameLength = 0; GameData.teamData[GameData.byteState[3]][nameStart + nameLength] != 0 && nameLength < 8; nameLength++) {}
						if (GameData.byteState[3] == GameData.builtInTeam)
						{
							offset = writeCharBuffer(34, GameData.byteState[4], offset);
							counters[222] = outputBlocks[0][0] - 1;
						} else
						{
							offset = writeBytesToBlock(GameData.teamData[GameData.byteState[3]], nameStart, nameLength, offset, 0);
							counters[222] = outputBlocks[0][0] - 1;
						}
						int recordStart = 18 + GameData.byteState[4] * 61;
						// Byte 11 of the player record selects the squad row used by squadValues
						// and categoryOf.
						byte squad = GameData.teamData[GameData.byteState[3]][recordStart + 11];
						for (int row = 0; row + state[9] < state[9] + state[7] && row + state[9] < state[10]; row++)
						{
							counters[row + 61] = GameData.squadValues[squad][row + state[9]];
							byte[] record;
							short itemId;
							if (GameData.byteState[3] == GameData.byteState[1] && GameData.byteState[4] == GameData.byteState[2])
							{
								if (data != 33 && data != 34)
								{
									record = GameData.itemRecords[row + state[9]];
								} else
								{
									// Screens 33 and 34 reach the record through buyUris[row][0]
									// instead of the row number.
									short index = GameData.buyUris[row + state[9]][0];
									record = GameData.itemRecords[index];
								}
								itemId = GameData.adjustValue(GameData.byteState[1], GameData.byteState[2], row + state[9]);
								// With state[39] equal to 33 the low 3 bits of record[29] are
								// used, otherwise bits 3-5. 16776960 is 0xFFFF00.
								if (state[39] == 33)
								{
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
								// When the low 3 bits of record[30] are 3, the other two values
								// are forced to 1 and 0xFF0000 (16711680) is used.
								if (counters[row + 72] == 3)
								{
									counters[row + 182] = 1;
									counters[row + 193] = 1;
									counters[row + 94] = 16711680;
								}
							} else
							{
								itemId = GameData.adjustValue(GameData.byteState[3], GameData.byteState[4], row + state[9]);
								record = GameData.findRecord(itemId, GameData.entryBuffer);
								counters[row + 72] = 0;
								counters[row + 182] = 0;
								counters[row + 193] = 0;
							}
							offset = writeBytesToBlock(record, 0, 16, offset, 0);
							counters[row + 6] = outputBlocks[0][0] - 1;
							byte level = record[23];
							counters[row + 17] = level;
							if (data != 34)
							{
								counters[row + 138] = slot1 == itemId ? 1 : 0;
								counters[row + 149] = slot2 == itemId ? 1 : 0;
								counters[row + 160] = slot3 == itemId ? 1 : 0;
								counters[row + 171] = slot4 == itemId ? 1 : 0;
							} else if (data == 34)
							{
								counters[row + 200] = GameData.buyUris[row + state[9]][3] / 10;
								counters[row + 83] = row;
								counters[row + 127] = GameData.buyUris[row + state[9]][1] / 100;
								// A negative buyUris value in field 1 shows 21 in place of the row
								// number.
								if (GameData.buyUris[row + state[9]][1] < 0)
								{
									counters[row + 116] = 21;
								} else
								{
									counters[row + 116] = row;
								}
							}
							// The row equal to flags[7] gets 4 in its three columns, and all other
							// rows get 2.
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
							switch (GameData.categoryOf(squad, row + state[9]))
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
					if (GameData.teamData != null)
					{
						for (int row = 0; row + state[9] < state[9] + state[7] && row + state[9] < state[10]; row++)
						{
							// Five values per entry
							int index = state[9] + row;
							// Each transferData entry is 5 bytes: kind, a big-endian id, side and
							// an unsigned status. Entry 2 therefore uses bytes 10-14.
							int id = (GameData.transferData[index * 5 + 1] & 0xff) << 8 | GameData.transferData[index * 5 + 1 + 1] & 0xff;
							short side = GameData.transferData[index * 5 + 3];
							int status = GameData.transferData[index * 5 + 4] & 0xff;
							short kind = GameData.transferData[index * 5];
							int slot;
							// Side 0 looks the id up with byteState[11] and byteState[10], and any
							// other side uses byteState[13] and byteState[12].
							if (side == 0)
							{
								slot = GameData.recordIndex(GameData.byteState[11], GameData.byteState[10], id);
							} else
							{
								slot = GameData.recordIndex(GameData.byteState[13], GameData.byteState[12], id);
							}
							offset = writeBytesToBlock(GameData.recordsFor(side)[slot], 0, 16, offset, 0);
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
					// prefix, 1 the label, 2 the code.
					length = stringLength(state[34] == 0 ? altPrefix : layerA, 0, 8);
					offset = writeBytesToBlock(state[34] == 0 ? altPrefix : layerA, 0, length, offset, 0);
					counters[0] = outputBlocks[0][0] - 1;
					length = stringLength(state[34] == 1 ? altLabel : labelBytes, 0, 8);
					offset = writeBytesToBlock(state[34] == 1 ? altLabel : labelBytes, 0, length, offset, 0);
					counters[1] = outputBlocks[0][0] - 1;
					length = stringLength(state[34] == 2 ? altCodeBytes : codeBytes, 0, 11);
					offset = writeBytesToBlock(state[34] == 2 ? altCodeBytes : codeBytes, 0, length, offset, 0);
					counters[2] = outputBlocks[0][0] - 1;
					break;
				}
				case 53:
				case 54:
				{
					if (GameData.pendingMatch[6] == GameData.builtInTeam)
					{
						offset = writeCharBuffer(34, GameData.pendingMatch[3], offset);
						counters[10] = outputBlocks[0][0] - 1;
					} else
					{
						int start = 18 + 61 * GameData.pendingMatch[3];
						int nameLength;
						for (nameLength = 0; GameData.teamData[GameData.pendingMatch[6]][start + nameLength] != 0 && nameLength < 8; nameLength++) {}
						offset = writeBytesToBlock(GameData.teamData[GameData.pendingMatch[6]], start, nameLength, offset, 0);
						counters[10] = outputBlocks[0][0] - 1;
					}
					if (GameData.pendingMatch[7] == GameData.builtInTeam)
					{
						offset = writeCharBuffer(34, GameData.pendingMatch[4], offset);
						counters[11] = outputBlocks[0][0] - 1;
					} else
					{
						int start = 18 + 61 * GameData.pendingMatch[4];
						int nameLength;
						for (nameLength = 0; GameData.teamData[GameData.pendingMatch[7]][start + nameLength] != 0 && nameLength < 8; nameLength++) {}
						offset = writeBytesToBlock(GameData.teamData[GameData.pendingMatch[7]], start, nameLength, offset, 0);
						counters[11] = outputBlocks[0][0] - 1;
					}
					counters[12] = GameData.pendingMatch[5];
					break;
				}
				default:
					break;
			}
		}
		short[] match;
		// This runs after the screen loop, so counters[0] and counters[1] here replace what a
		// screen stored there. It applies only when pendingMatch[0] is 2.
		if (showMatch && (match = GameData.pendingMatch) != null && match[0] == 2)
		{
			if (match[6] == GameData.builtInTeam)
			{
				offset = writeCharBuffer(34, match[3], offset);
				counters[0] = outputBlocks[0][0] - 1;
			} else
			{
				int n = 0;
				int start = 18 + 61 * match[3];
				for (; GameData.teamData[match[6]][start + n] != 0 && n < 8; n++) {}
				offset = writeBytesToBlock(GameData.teamData[match[6]], start, n, offset, 0);
				counters[0] = outputBlocks[0][0] - 1;
			}
			if (match[7] == GameData.builtInTeam)
			{
				// No text follows, so the returned offset is not kept.
				writeCharBuffer(34, match[4], offset);
				counters[1] = outputBlocks[0][0] - 1;
				return;
			}
			int n = 0;
			int start = 18 + 61 * match[4];
			for (; GameData.teamData[match[7]][start + n] != 0 && n < 8; n++) {}
			writeBytesToBlock(GameData.teamData[match[7]], start, n, offset, 0);
			counters[1] = outputBlocks[0][0] - 1;
		}
	}

}
