import javax.microedition.lcdui.Canvas;

final class GameCanvas extends Canvas implements Runnable {
	private static Thread gameThread;
	private static boolean needsRefresh;
	public static boolean paused;
	private static long startTime;
	public static int count;
	private static String[] soundNames = { "whistle1" };
	private static boolean[] resultsKnown;
	private static long lastTickTime;
	public static boolean gameOver;

	public static byte[] byteState;
	public static byte[][] itemRecords;
	private static short[] commandBuffer;
	private static short[][] entries;
	public static short[][][] cells;
	public static byte[] cellCounts;
	private static short[][][] cellBits;
	public static byte[] byteBuffer;
	public static short[][][] dribbleData;
	private static byte[][] limits;

	public static short[][] history;
	public static int currentMatch;
	public static short[][] cardQueue;
	public static short[][] playerLists;
	private static short[] roundTypes;
	public static short awayTeam;
	public static byte currentLevel;
	public static short[][] extraTables;

	private static byte[] daysPerMonth;
	private static byte[] shotBonus;
	private static boolean bonusPending;

	public static byte[][] teamData;
	public static byte[] ballPos;

	public static int addSlot(short[] slot, boolean notify) {
		int added = 0;
		// Row 0 value 0 marks a free entry. The method returns 1 when the item is stored and 0
		// when all 296 rows are in use.
		for (int i = 0; i < 296; i++)
			if (entries[i][0] == 0) {
				for (int idx = 0; idx < itemSize(slot[0]); idx++)
					entries[i][idx] = slot[idx];
				if (notify)
					changeState2(2);
				added = 1;
				break;
			}

		return added;
	}

	public static byte decideAction() {
		// Returns 0 once byteState[5] reaches 4, 1 for a defensive choice and 2 otherwise.
		if (byteState[5] + 1 >= 5)
			return 0;

		boolean defensive = false;
		int idx = 18 + byteState[2] * 61;
		int formation = findPlayerIndex();
		byte maxPlayers = teamData[byteState[1]][16];
		if ((teamData[byteState[1]][17] & 0xf) != 0)
			defensive = (formation > maxPlayers - 3);
		else if (teamData[byteState[1]][idx + 12] > limits[byteState[1]][0])
			defensive = (formation > 3);
		else if ((teamData[byteState[1]][idx + 12] > limits[byteState[1]][1])
				&& (formation > maxPlayers - 8))
			defensive = true;

		if (defensive)
			return 1;

		return 2;
	}

	/**
	 * Returns the 1-based position of the current player in the school's table, or 1 if it can't
	 * be found.
	 */
	public static int findPlayerIndex() {
		if ((teamData == null) || (teamData[byteState[1]] == null)
				|| (dribbleData == null))
			return 1;

		for (int i = 0; i < teamData[byteState[1]][16]; i++) {
			if (dribbleData[byteState[1]][i][0] == byteState[2])
				return i + 1;
		}
		return 1;
	}

	// Dates are packed as (day << 10) + (month << 5) + year.
	private static short addDays(short dayField, int days) {
		// Bits 10-14 hold the day, 5-9 the month (1..12, used to index daysPerMonth) and 0-4 the
		// year (0..31).
		byte day = (byte) (dayField >> 10 & 0x1f);
		byte month = (byte) (dayField >> 5 & 0x1f);
		byte year = (byte) (dayField & 0x1f);
		// Sets the day in a byte, so a large days value wraps. Example: day 30, month 1 plus 5
		// gives 35, which is above 31, so the result is day 4, month 2.
		day = (byte) (day + days);
		int totalDays = daysPerMonth[month - 1];
		if ((month == 2) && (year % 4 == 0)) {
			totalDays += 1;
		}
		while (day > totalDays) {
			day = (byte) (day - totalDays);
			month = (byte) (month + 1);
			if (month > 12) {
				month = 1;
				year = (byte) (year + 1);
			}

			totalDays = daysPerMonth[month - 1];
		}

		dayField = (short) ((day << 10) + (month << 5) + year);
		return dayField;
	}

	/**
	 * Returns 2 if date1 is later, 0 if it is earlier and 1 if the dates are equal. Year is
	 * compared before month and month before day.
	 */
	public static int compareDates(short date1, short date2) {
		int day1 = date1 >> 10 & 0x1f;
		int month1 = date1 >> 5 & 0x1f;
		int year1 = date1 & 0x1f;
		int day2 = date2 >> 10 & 0x1f;
		int month2 = date2 >> 5 & 0x1f;
		int year2 = date2 & 0x1f;

		if (year1 > year2)
			return 2;
		if (year1 < year2)
			return 0;
		if (month1 > month2)
			return 2;
		if (month1 < month2)
			return 0;
		if (day1 > day2)
			return 2;
		if (day1 < day2)
			return 0;
		return 1;
	}

	/**
	 * Ring buffer of the last five results. currentMatch is the next slot to overwrite.
	 */
	private static void pushHistory(short[] record) {
		history[currentMatch] = record;
		currentMatch = ((currentMatch + 1) % 5);
	}

	public static int evaluateHistory(boolean override) {
		int formResult = 0;
		// All five history rows must be filled. Wins count +1 and losses -1, so at least three
		// more wins than losses returns 9.
		for (int hist = 0; hist < 5; hist++) {
			short[] h = history[hist];
			if (h[0] > h[1])
				formResult += 1;
			else if (h[0] < h[1]) {
				formResult -= 1;
			}
		}
		if (formResult >= 3)
			return 9;
		if (formResult <= -7)
			return 10;
		return 11;
	}

	public static boolean hasResult() {
		boolean result = false;
		// A home score of -1 means the school's first match is still unplayed.
		if (cells[byteState[1]][0][3] != -1)
			result = true;

		return result;
	}

	private static boolean generateRound(int stage) {
		int matchIdx = 0;
		int matchCount = 0;
		// Stages 0..4 fill playerLists rows 0-15, 16-23, 24-27, 28-29 and 30. Stage 5 or higher
		// ends the cup.
		if (stage < 5) {
			currentLevel = (byte) stage;
			switch (stage) {
			case 0:
				matchCount = 16;
				awayTeam = (byte) stage;
				break;
			case 1:
				matchIdx = 16;
				matchCount = 8;
				break;
			case 2:
				matchIdx = 24;
				matchCount = 4;
				break;
			case 3:
				matchIdx = 28;
				matchCount = 2;
				break;
			case 4:
				matchIdx = 30;
				matchCount = 1;
			}

			short[] slot = new short[matchCount << 2];
			int idx = 0;
			int prevCount = 0;
			if (stage == 0) {
				short otherTeam = -1;
				int j = 0;
				for (j = 0; j < byteState[16]; j++) {
					if ((j != byteState[1])
							&& ((byte) (teamData[byteState[1]][17] >> 4) == (byte) (teamData[j][17] >> 4))) {
						otherTeam = (short) j;
						break;
					}
				}

				short[] usedSlots = new short[teamData[byteState[1]][16]];

				for (j = 0; j < teamData[byteState[1]][16]; j++) {
					usedSlots[j] = (short) j;
				}
				short[] otherUsed = null;
				if (otherTeam != -1) {
					otherUsed = new short[teamData[otherTeam][16]];
					for (j = 0; j < teamData[otherTeam][16]; j++)
						otherUsed[j] = (short) j;
				}
				if (otherTeam != -1) {
					idx = 0;
					for (int match = 0; match < 16; match++) {
						int myIdx = 0;
						// The player's own entry is always placed in the first pair; the shuffle
						// below may move it.
						if (match == 0) {
							myIdx = byteState[2];
						} else {
							do {
								myIdx = (nextRandom() & 0xFF)
										% teamData[byteState[1]][16];
							} while ((usedSlots[myIdx] == -1)
									|| (myIdx == byteState[2]));
						}
						slot[(idx++)] = (short) byteState[1];
						slot[(idx++)] = usedSlots[myIdx];
						usedSlots[myIdx] = -1;
						int otherIdx = 0;
						do {
							otherIdx = (nextRandom() & 0xFF)
									% teamData[otherTeam][16];
						} while (otherUsed[otherIdx] == -1);

						slot[(idx++)] = otherTeam;
						slot[(idx++)] = otherUsed[otherIdx];
						otherUsed[otherIdx] = -1;
					}
				} else {
					idx = 0;
					// Runs 32 pairs to fill all 16 matches, padding with -1 players once the
					// team's squad is used up.
					for (int match = 0; match < 32; match++)
						if (match < teamData[byteState[1]][16]) {
							slot[(idx++)] = (short) byteState[1];
							slot[(idx++)] = usedSlots[match];
							usedSlots[match] = -1;
						} else {
							slot[(idx++)] = (short) byteState[1];
							slot[(idx++)] = -1;
						}
				}
			} else {
				switch (stage) {
				case 1:
					prevCount = 0;
					idx = 16;
					break;
				case 2:
					prevCount = 16;
					idx = 8;
					break;
				case 3:
					prevCount = 24;
					idx = 4;
					break;
				case 4:
					prevCount = 28;
					idx = 2;
				}

				int nIdx = 0;
				for (int match = 0; match < idx; match++) {
					short[] prevMatch = playerLists[(prevCount + match)];
					// An empty side 0 sends side 1 through, and an empty side 1 is a bye for side
					// 0. Otherwise the higher score wins, and a draw goes to side 1.
					if (prevMatch[0] != -1)
						if (prevMatch[1] == -1) {
							slot[(nIdx++)] = prevMatch[6];
							slot[(nIdx++)] = prevMatch[0];
						}
					else if (prevMatch[3] > prevMatch[4]) {
						slot[(nIdx++)] = prevMatch[6];
						slot[(nIdx++)] = prevMatch[0];
					} else {
						slot[(nIdx++)] = prevMatch[7];
						slot[(nIdx++)] = prevMatch[1];
					}
					else {
						slot[(nIdx++)] = prevMatch[7];
						slot[(nIdx++)] = prevMatch[1];
					}
				}
			}

			// Swaps random (team, player) pairs. pos1 and pos2 must differ, which needs at least
			// two pairs.
			for (int match = 0; match < matchCount << 1; match++) {
				int pos1 = 0;
				int pos2 = 0;
				do {
					pos1 = (nextRandom() & 0xFF) % (matchCount << 1);
					pos2 = (nextRandom() & 0xFF) % (matchCount << 1);
				} while (pos1 == pos2);
				int temp1 = slot[(pos1 << 1)];
				int temp2 = slot[((pos1 << 1) + 1)];
				slot[(pos1 << 1)] = slot[(pos2 << 1)];
				slot[((pos1 << 1) + 1)] = slot[((pos2
						<< 1) + 1)];
				slot[(pos2 << 1)] = (short) temp1;
				slot[((pos2 << 1) + 1)] = (short) temp2;
			}
			for (int match = 0; match < matchCount; match++) {
				// Layout: 6/0 are side A's team and player, 7/1 side B's. 3 and 4 hold the scores,
				// with -1 meaning unplayed.
				short[] added = new short[9];
				added[6] = slot[(match << 2)];
				added[0] = slot[((match << 2) + 1)];
				added[7] = slot[((match << 2) + 2)];
				added[1] = slot[((match << 2) + 3)];
				added[8] = 2;
				added[2] = roundTypes[stage];
				added[3] = -1;
				added[4] = -1;
				added[5] = ((short) teamData[added[6]][(18 + added[0] * 61 + 9)]);
				playerLists[(matchIdx + match)] = added;
				if (((added[6] != byteState[1]) || (added[0] != byteState[2]))
						&& ((added[7] != byteState[1]) || (added[1] != byteState[2])))
					continue;
				queueShortCommand(added, 2);
				extraTables[stage] = added;
			}

			// commandBuffer is reused; addSlot copies its elements into entries.
			short[] specialItem = commandBuffer;
			specialItem[0] = 11;
			specialItem[1] = roundTypes[stage];
			specialItem[2] = ((short) 1);

			slot = specialItem;
			addSlot(slot, false);
			return true;
		}
		bonusPending = true;
		currentLevel = 4;
		return false;
	}

	/**
	 * In-place quicksort of the inclusive range l..r in descending key order. Each swap of o is
	 * mirrored in p so the two arrays stay paired.
	 */
	private static void sortByKey(short[] p, byte[] o, int l, int r) {
		int in = l;
		int jn = r;
		byte j = o[((l + r) / 2)];
		for (;;) {
			while (o[in] > j) {
				in++;
			}
			while (o[jn] < j) {
				jn--;
			}
			if (in <= jn) {
				int v = o[in];
				o[in] = o[jn];
				o[jn] = ((byte) v);
				int u = p[in];
				p[in] = p[jn];
				p[jn] = ((short) u);
				in++;
				jn--;
			}
			if (in > jn)
				break;
		}
		if (l < jn) {
			sortByKey(p, o, l, jn);
		}
		if (in < r)
			sortByKey(p, o, in, r);
	}

	private static void sortPaired(short[][] p, short[] o, int l, int r) {
		int in = l;
		int jn = r;

		short j = o[((l + r) / 2)];
		Object swap = null;
		for (;;) {
			while (o[in] > j) {
				in++;
			}
			while (o[jn] < j) {
				jn--;
			}
			if (in <= jn) {
				short v = o[in];
				o[in] = o[jn];
				o[jn] = v;
				swap = p[in];
				p[in] = p[jn];
				p[jn] = ((short[]) swap);
				in++;
				jn--;
			}
			if (in > jn)
				break;
		}
		if (l < jn) {
			sortPaired(p, o, l, jn);
		}
		if (in < r)
			sortPaired(p, o, in, r);
	}

	private static int sortOpponentMatches(short schoolId, short oppId) {
		int found = 0;

		for (int m = 0; m < cellCounts[schoolId]; m++) {
			cells[schoolId][m][3] = -1;
			cells[schoolId][m][4] = -1;
		}

		// Looks for the matchday whose date equals oppId and rebuilds its pairings. It then
		// bubble-sorts the current school's matches ascending by the first 8 bytes of the home
		// player's record.
		for (int i = 0; i < byteBuffer[schoolId]; i++) {
			if (cellBits[schoolId][i][1] == oppId) {
				generatePairings(schoolId, cellBits[schoolId][i][0],
						teamData[schoolId][16], oppId, -1);

				byte school = byteState[1];

				short[] tq = null;
				for (int n = 0; n < cellCounts[school] - 1; n++)
					for (int r = 0; r < cellCounts[school] - 1
							- n; r++) {
						byte a = (byte) cells[school][r][0];
						byte b = (byte) cells[school][(r + 1)][0];
						int result = 0;
						for (int s = 0; s < 8; s++)
							if ((result = teamData[school][(18 + a
									* 61 + s)] - teamData[school][(18 + b
									* 61 + s)]) != 0)
								break;
						if (result <= 0)
							continue;
						tq = cells[school][r];
						cells[school][r] = cells[school][(r + 1)];
						cells[school][(r + 1)] = tq;
					}

				found = 1;
				break;
			}
		}

		return found;
	}

	private static void computeStandings(short schoolId) {
		for (int r = 0; r < cellCounts[schoolId]; r++) {
			int homePoints = 0;
			int awayPoints = 0;
			short[] match = cells[schoolId][r];
			int result = 0;
			int score = match[3];
			int result2 = 0;
			int score2 = match[4];

			if (score > score2) {
				homePoints = 3;
				awayPoints = 0;
			} else if (score < score2) {
				homePoints = 0;
				awayPoints = 3;
			} else {
				homePoints = 1;
				awayPoints = 1;
			}

			result = score - score2;
			result2 = score2 - score;

			updateStanding(schoolId, match[0], (short) homePoints,
					(short) result);

			updateStanding(schoolId, match[1], (short) awayPoints,
					(short) result2);
		}

		short[][] p = dribbleData[schoolId];
		short s = (short) teamData[schoolId][16];
		short[] o = new short[s];
		for (int i = 0; i < s; i++) {
			short[] res = p[i];
			// Points are three per win (index 2) plus one per draw (index 3).
			o[i] = ((short) (res[2] * 3 + res[3]));
		}
		sortPaired(p, o, 0, s - 1);

		// o has already been permuted with p, so it is refilled from the sorted rows: index 5
		// holds the goal difference.
		for (int i = 0; i < s; i++) {
			short[] res = p[i];

			o[i] = res[5];
		}

		// Within each run of equal points, order by goal difference.
		int r = 0;
		int k = 1;
		do {
			if (p[r][2] * 3 + p[r][3] == p[k][2] * 3
					+ p[k][3]) {
				if (k == s - 1) {
					sortPaired(p, o, r, k);
					k++;
					k++;
					r = k;
				} else {
					k++;
				}
			} else {
				sortPaired(p, o, r, k - 1);
				r = k;
				k++;
			}
		} while (k < s);
	}

	private static void updateStanding(short schIdx, short oppId,
			short pointsChange, short scoreChange) {
		for (int j = 0; j < teamData[schIdx][16]; j++)
			if (oppId == dribbleData[schIdx][j][0]) {
				// Row layout: 1 played, 2 wins, 3 draws, 4 losses, 5 goal difference. A
				// pointsChange other than 3, 1 or 0 counts only as a game played.
				dribbleData[schIdx][j][1]++;
				switch (pointsChange) {
				case 3:
					dribbleData[schIdx][j][2]++;
					break;
				case 1:
					dribbleData[schIdx][j][3]++;
					break;
				case 0:
					dribbleData[schIdx][j][4]++;
				}

				dribbleData[schIdx][j][5] += scoreChange;
				break;
			}
	}

	private static byte[] randomGoals(byte schoolId1, byte pId1, byte schoolId2,
			byte pId2) {
		byte[] out = new byte[2];

		byte shot1 = teamData[schoolId1][(18 + pId1 * 61 + 12)];

		byte shot2 = teamData[schoolId2][(18 + pId2 * 61 + 12)];

		// The +1 favours side 1. It gets up to 2 goals once its shot value leads by 3, while side
		// 2 needs a lead of 4. Example: 10 against 7 gives t1 = 1 and t2 = 0.
		byte t1 = (byte) ((shot1 - shot2 + 1) / 4);
		byte t2 = (byte) ((shot2 - shot1) / 4);

		int g1 = 0;
		int g2 = 0;

		if (t1 > 0) {
			g1 = 3;
		} else {
			g1 = 2;
		}
		if (t2 > 0) {
			g2 = 3;
		} else {
			g2 = 2;
		}

		out[0] = ((byte) ((nextRandom() & 0xFF) % g1));
		out[1] = ((byte) ((nextRandom() & 0xFF) % g2));

		return out;
	}

	private static void simulateRound(short t, boolean round) {
		short teamId = t;
		byte homeGoals;
		byte awayGoals;
		// When round is false the scores start fresh; otherwise random goals are added to the
		// stored ones.
		if (!round) {
			for (int m = 0; m < cellCounts[teamId]; m++) {

				byte[] res = randomGoals(
						(byte) teamId,
						(byte) cells[teamId][m][0],
						(byte) teamId,
						(byte) cells[teamId][m][1]);

				homeGoals = res[0];
				awayGoals = res[1];
				cells[teamId][m][3] = homeGoals;
				cells[teamId][m][4] = awayGoals;

				if ((teamId == byteState[1])
						&& ((byteState[2] == cells[teamId][m][0]) || (byteState[2] == cells[teamId][m][1]))) {
					// The player's own match always takes the score held in ballPos rather than
					// the random one.
					cells[teamId][m][3] = ((short) ballPos[0]);
					cells[teamId][m][4] = ((short) ballPos[1]);
				}

			}

		} else {
			for (int m = 0; m < cellCounts[teamId]; m++) {
				byte[] res = randomGoals(
						(byte) teamId,
						(byte) cells[teamId][m][0],
						(byte) teamId,
						(byte) cells[teamId][m][1]);

				homeGoals = res[0];
				awayGoals = res[1];

				cells[teamId][m][3] = ((short) (cells[teamId][m][3] + homeGoals));
				cells[teamId][m][4] = ((short) (cells[teamId][m][4] + awayGoals));

				if ((teamId == byteState[1])
						&& ((byteState[2] == cells[teamId][m][0]) || (byteState[2] == cells[teamId][m][1]))) {
					cells[teamId][m][3] = ((short) ballPos[0]);
					cells[teamId][m][4] = ((short) ballPos[1]);
					// A nonzero byteState[20] forces the player's result. Case 3 decides by the
					// match's position in the list, not by the side.
					switch (byteState[20]) {
					case 1:
						if (byteState[2] == cells[teamId][m][0]) {
							cells[teamId][m][3] = 2;
							cells[teamId][m][4] = 0;
						} else {
							cells[teamId][m][3] = 0;
							cells[teamId][m][4] = 2;
						}
						break;
					case 2:
						if (byteState[2] == cells[teamId][m][0]) {
							cells[teamId][m][3] = 0;
							cells[teamId][m][4] = 1;
						} else {
							cells[teamId][m][3] = 1;
							cells[teamId][m][4] = 0;
						}
						break;
					case 3:
						if (m < cellCounts[teamId] / 2) {
							cells[teamId][m][3] = 0;
							cells[teamId][m][4] = 1;
						} else {
							cells[teamId][m][3] = 1;
							cells[teamId][m][4] = 0;
						}
						break;
					}

					// Record layout: player's goals, opponent's goals, opponent, then 0 for home
					// or 1 for away.
					short[] history = new short[5];
					if (byteState[2] == cells[teamId][m][0]) {
						history[0] = cells[teamId][m][3];
						history[1] = cells[teamId][m][4];
						history[2] = cells[teamId][m][1];
						history[3] = 0;
						history[4] = 0;
					} else {
						history[0] = cells[teamId][m][4];
						history[1] = cells[teamId][m][3];
						history[2] = cells[teamId][m][0];
						history[3] = 1;
						history[4] = 0;
					}
					pushHistory(history);

					short date = cells[teamId][m][2];
					short[] entry = null;
					for (int i = 0; i < byteBuffer[byteState[1]]; i++) {
						if (compareDates(date, cardQueue[i][2]) == 1) {
							entry = cardQueue[i];
							break;
						}
					}
					if (entry == null)
						continue;
					entry[3] = cells[teamId][m][3];
					entry[4] = cells[teamId][m][4];
				}

			}

		}

	}

	// Round-robin pairings for one matchday; a negative offset swaps home and away.
	private static void generatePairings(short teamIdx, int offset, int teams,
			short date, int idx) {
		int o = offset;

		// A negative offset encodes the same matchday reversed: -1 maps to 0, -2 to 1, and so on.
		if (offset < 0) {
			o = -o - 1;
		}

		int matches = teams / 2;
		int ey = 0;
		int ey2 = 0;
		if ((o & 1) == 0) {
			ey = o / 2;
		} else {
			ey = (teams - 1) / 2;
			ey += o / 2;
			ey++;
		}

		// Circle method: team teams-1 stays fixed and the rest rotate. With 4 teams, o 0 gives
		// 0-3, 1-2 and o 1 gives 3-2, 0-1. teams is assumed even.
		for (int i = 0; i < matches; i++) {
			int a = (ey + i) % (teams - 1);
			int b = 0;

			if (i == 0) {
				if ((o & 1) != 0) {
					b = a;
					a = teams - 1;
				} else {
					b = teams - 1;
				}
			} else {
				b = (teams - 1 - i + ey) % (teams - 1);
			}

			if (offset < 0) {
				cells[teamIdx][ey2][0] = ((short) b);
				cells[teamIdx][ey2][1] = ((short) a);
			} else {
				cells[teamIdx][ey2][0] = ((short) a);
				cells[teamIdx][ey2][1] = ((short) b);
			}
			cells[teamIdx][ey2][2] = date;
			cells[teamIdx][ey2][6] = teamIdx;
			cells[teamIdx][ey2][7] = teamIdx;

			if ((teamIdx == byteState[1])
					&& ((cells[teamIdx][ey2][0] == byteState[2]) || (cells[teamIdx][ey2][1] == byteState[2]))) {
				int field = 18 + cells[teamIdx][ey2][0] * 61 + 9;

				int rnd = (nextRandom() & 0xFFFF) % 20;

				// Scales the base value to 80..99 percent using 16-bit fixed point; for example 50
				// with rnd 10 gives (50*90 << 16) / 100 >> 16 = 45.
				int val = (teamData[teamIdx][field] * (rnd + 80) << 16) / 100 >> 16;
				cells[teamIdx][ey2][5] = ((short) val);
			}

			// An idx of -1 means the caller wants only the cells rows, not a cardQueue entry.
			if ((idx != -1) && (teamIdx == byteState[1])
					&& ((byteState[2] == a) || (byteState[2] == b))) {
				cardQueue[idx][0] = cells[teamIdx][ey2][0];
				cardQueue[idx][1] = cells[teamIdx][ey2][1];
				cardQueue[idx][6] = ((short) byteState[1]);
				cardQueue[idx][7] = ((short) byteState[1]);
				cardQueue[idx][8] = 1;
				cardQueue[idx][2] = date;
			}
			ey2++;
		}
	}

	public static byte ordinalSuffix(int n) {
		int nn = n;
		if (nn < 0)
			nn = -nn;
		// The entry for the last digit, except that 11, 12 and 13 all give 3.
		byte suffix = shotBonus[(nn % 10)];
		if (nn > 10) {
			while (nn > 100)
				nn /= 10;
			if (nn == 11)
				suffix = 3;
			else if (nn == 12)
				suffix = 3;
			else if (nn == 13)
				suffix = 3;
		}
		return suffix;
	}


}
