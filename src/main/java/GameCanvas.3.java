import javax.microedition.lcdui.Canvas;

final class GameCanvas extends Canvas implements Runnable {
	private static Thread t;
	private static byte[] str_len;
	private static boolean is_paused;
	public static int XXY_pos;
	private static long st_time;

	public static int[] values;

	public static byte[] bytes;

	public static short[] shorts;

	public static byte[][] team_player_data;

	private static byte[][] opponent_player_data;

	public static short[][] player_match_stats;

	private static short[] v_ev_buf_sh;

	public static short[] ai_variables;

	public static boolean flipped_sign;

	public static byte[] match_offset_bytes;

	public static short[][] new_match_events;

	public static short[] ball_events;

	public static short battle_time;

	public static short[][] practise_mode_falls_data;

	private static boolean f_time;

	public static byte[][] team_data;

	public static byte[] match_report;

	/**
	 * Fills the shared buffer v_ev_buf_sh and queues it with type tag 1. Slot 2 and any slots past
	 * 11 are never written here, so they keep whatever the previous event left.
	 */
	private static void sfc_command(int sfc_effect, int sfc_type, int sfc_time, int sfc_t1,
	short sfc_card, short sfc_info, short sfc_pos_x, short sfc_pos_y, short sfc_number) {

		short[] buff_v_ev2 = v_ev_buf_sh;

		buff_v_ev2[0] = 1;

		buff_v_ev2[1] = sfc_card;
		buff_v_ev2[3] = (short) sfc_effect;
		buff_v_ev2[4] = (short) sfc_type;
		buff_v_ev2[5] = (short) sfc_time;
		buff_v_ev2[6] = (short) sfc_t1;
		buff_v_ev2[7] = 1;

		buff_v_ev2[11] = sfc_info;
		buff_v_ev2[8] = sfc_pos_x;
		buff_v_ev2[9] = sfc_pos_y;
		buff_v_ev2[10] = sfc_number;

		add_event_to_bufevents(buff_v_ev2, true);
	}

	/**
	 * Re-queues an existing event vector with type tag 2, moving its fields: 2 to 1, 0 to 3, 1 to
	 * 4, and 6 and 7 unchanged. Slots 8 to 11 keep the values left by the previous event.
	 */
	private static void s_sfc_command(short[] sfc_evec, int sfc_time) {

		short[] buff_v_ev2 = v_ev_buf_sh;

		buff_v_ev2[0] = 2;

		buff_v_ev2[1] = sfc_evec[2];
		buff_v_ev2[3] = sfc_evec[0];
		buff_v_ev2[4] = sfc_evec[1];
		buff_v_ev2[5] = (short) sfc_time;
		buff_v_ev2[6] = sfc_evec[6];
		buff_v_ev2[7] = sfc_evec[7];

		add_event_to_bufevents(buff_v_ev2, false);
	}

	/**
	 * The state is stored in values[2] before the switch, so case 9 and unknown types still record
	 * it.
	 */
	public static void changeState2(int type) {
		values[2] = type;

		switch (type) {
			case 1: {
				// The cast to int happens before widening to long, so st_time keeps only the low
				// 32 bits of the clock.
				st_time = (int) System.currentTimeMillis();
				addWeather();

				values[14] = -1;
				values[18] = 0;
				values[17] = 0;
				values[19] = 0;
				values[22] = 0;
				bytes[15] = 0;
				values[23] = 0;
				bytes[14] = 0;

				values[12] = ai_variables[5];
				values[24] = 0;
				values[25] = 0;
				bytes[7] = 3;
				// Modes 0 and 4 use 5 ball-event slots and all others use 3. The loop below clears
				// exactly that many slots.
				if (values[12] == 0 || values[12] == 4) {
					bytes[7] = 5;
				}
				bytes[6] = 0;

				for (int i = 0; i < 20; i++) {
					match_report[i] = 0;
				}
				for (int i = 0; i < bytes[7]; i++) {
					ball_events[i] = -1;
				}

				// A team record is an 18-byte header followed by one 61-byte block per index.
				// Offset 11 in a block holds the tactic, so bytes[2] = 2 gives 18 + 122 + 11 =
				// 151.
				int tactic_index = 18 + bytes[2] * 61 + 11;
				byte tactic = team_data[bytes[1]][tactic_index];
				for (int i = 0; i < 20; i++) {
					player_match_stats[i][0] = (short) i;
					// Slots 0 to 10 are starters and get a rating and 600 in field 1. Slots 11 to
					// 19 get -1 in both fields.
					if (i < 11) {
						player_match_stats[i][2] = (short) get_player_rating2(team_player_data[i], get_tactic_number((int) tactic, i));
						player_match_stats[i][1] = 600;
					} else {
						player_match_stats[i][2] = -1;
						player_match_stats[i][1] = -1;
					}

					// Stored times 10 and divided by 10 again after the match, so 7 becomes 70,
					// and 74 is written back as 7.
					player_match_stats[i][3] = (short) (team_player_data[i][27] * 10);

					short[] stats = player_match_stats[i];
					final byte buff_b3[] = team_player_data[i];
					int buff2_9 = get_tactic_number((int) tactic, i);
					int buff2 = 0;

					// strength is reduced when the player is placed off his usual position
					switch (get_player_pos_in_field(buff_b3)) {
						case 0:
							// For example, attributes 10 and 12 give (500 + 600) / 2 = 550. Off
							// position this becomes 550 * 7 / 8 = 481, using integer division.
							buff2 = ((buff_b3[17] * 50) + (buff_b3[18] * 50)) / 2;

							if (buff2_9 != 0) {
								buff2 = (buff2 * 7) / 8;
							}
							break;

						case 1:
							buff2 = ((buff_b3[22] * 50) + (buff_b3[19] * 50)) / 2;
							if (buff2_9 == 0) {
								buff2 = (buff2 * 5) / 6;
							} else if (buff2_9 == 4 || buff2_9 == 5 || buff2_9 == 6) {
								buff2 = (buff2 << 1) / 3;
							} else if (buff2_9 == 7 || buff2_9 == 8 || buff2_9 == 9) {
								buff2 = (buff2 << 1) / 3;
							}
							break;

						case 2:
							buff2 = ((buff_b3[22] * 50) + (buff_b3[19] * 50)) / 2;
							if (buff2_9 == 0) {
								buff2 = (buff2 * 5) / 6;
							} else if (buff2_9 == 1 || buff2_9 == 2 || buff2_9 == 3) {
								buff2 = (buff2 * 5) / 6;
							} else if (buff2_9 == 7 || buff2_9 == 8 || buff2_9 == 9) {
								buff2 = (buff2 * 5) / 6;
							}
							break;

						case 3:
							buff2 = ((buff_b3[22] * 50) + (buff_b3[16] * 50)) / 2;
							if (buff2_9 == 0) {
								buff2 = (buff2 * 5) / 6;
							} else if (buff2_9 == 1 || buff2_9 == 2 || buff2_9 == 3) {
								buff2 = (buff2 * 3) / 4;
							} else if (buff2_9 == 4 || buff2_9 == 5 || buff2_9 == 6) {
								buff2 = (buff2 * 3) / 4;
							}
							break;

						default:
							break;
					}

					stats[4] = (short) buff2;
				}

				bytes[11] = (byte) ai_variables[6];
				bytes[10] = (byte) ai_variables[3];
				bytes[13] = (byte) ai_variables[7];
				bytes[12] = (byte) ai_variables[4];

				// If the first listed side is the user's own team, the opponent squad is loaded
				// from the second side instead.
				if (bytes[10] == bytes[2] && bytes[11] == bytes[1]) {
					load_team_players(opponent_player_data, team_data, bytes[13], bytes[12]);
				} else {
					load_team_players(opponent_player_data, team_data, bytes[11], bytes[10]);
				}

				byte enemy_team = team_data[bytes[11]][18 + bytes[10] * 61 + 8];
				byte enemy_id = team_data[bytes[13]][18 + bytes[12] * 61 + 8];

				// pick two kit colours that differ from each other
				if ((enemy_team & 0xF) != ((enemy_id >> 4) & 0xF)) {

					bytes[17] = (byte) (enemy_team & 0xF);
					bytes[18] = (byte) ((enemy_id >> 4) & 0xF);

				} else if ((enemy_team & 0xF) != (enemy_id & 0xF)) {

					bytes[17] = (byte) (enemy_team & 0xF);
					bytes[18] = (byte) (enemy_id & 0xF);

				} else if (((enemy_team >> 4) & 0xF) != (enemy_id & 0xF)) {

					bytes[17] = (byte) ((enemy_team >> 4) & 0xF);
					bytes[18] = (byte) (enemy_id & 0xF);

				} else if (((enemy_team >> 4) & 0xF) != ((enemy_team >> 4) & 0xF)) {

					bytes[17] = (byte) ((enemy_team >> 4) & 0xF);
					bytes[18] = (byte) ((enemy_id >> 4) & 0xF);

				} else {

					bytes[17] = (byte) (enemy_team & 0xF);
					int j;
					// Picks the smallest j that differs from bytes[17]: 1 when bytes[17] is 0,
					// otherwise 0.
					for (j = 0; bytes[17] == j; j++) {
					}

					bytes[18] = (byte) j;
				}

				changeState(1);
				return;
			}
			case 6: {
				for (int j = 0; j < 20; j++) {
					// Writes back the condition from field 3, divided by 10, to the player's byte
					// 27.
					team_player_data[player_match_stats[j][0]][27] = (byte) (player_match_stats[j][3] / 10);
					if (player_match_stats[j][1] > 0) {
						// Field 1 is rounded to hundreds and averaged with the old value. For
						// example, old 8 and 600 give (8 + 6) / 2 = 7.
						team_player_data[player_match_stats[j][0]][28] += (byte) ((player_match_stats[j][1] + 50) / 100);
						team_player_data[player_match_stats[j][0]][28] /= 2;
					}
				}

				int home_statstyle, enemy_statstyle;

				// Chooses which match_report slot belongs to the user's team. buff2 is then the
				// goal difference seen from that side.
				if (ai_variables[3] == bytes[2] && ai_variables[6] == bytes[1]) {
					home_statstyle = 0;
					enemy_statstyle = 1;
				} else {
					home_statstyle = 1;
					enemy_statstyle = 0;
				}

				short h_scr = (short) match_report[home_statstyle];
				short e_scr = (short) match_report[enemy_statstyle];
				short buff2 = (short) (h_scr - e_scr);
				short buff = (short) (match_report[home_statstyle + 12] + match_report[home_statstyle + 14] + match_report[home_statstyle + 16]);
				short enemy_team = (short) (match_report[enemy_statstyle + 12] + match_report[enemy_statstyle + 14] + match_report[enemy_statstyle + 16]);
				// If both sums are zero they are set to 50 each, which avoids dividing by zero and
				// yields 50% possession.
				if (buff == 0 && enemy_team == 0) {
					enemy_team = 50;
					buff = 50;
				}

				// For example, 30 against 10 gives 75, and a difference of 75 - 25 = 50. A
				// difference of -10 or less means 45% possession or below.
				short possession = (short) (buff * 100 / (buff + enemy_team));
				short possession_diff = (short) (possession - (short) (100 - possession));
				short attack_value = (short) ((short) (match_report[4] + home_statstyle) - (short) (match_report[2] + home_statstyle) / 2);

				int battle_pattern_number;
				if (attack_value <= 0) {
					if (possession_diff <= -10) {
						if (buff2 < 0) {
							battle_pattern_number = 4;
						} else if (buff2 > 0) {
							battle_pattern_number = 5;
						} else {
							battle_pattern_number = 10;
						}
					} else if (buff2 < 0) {
						battle_pattern_number = 1;
					} else if (buff2 > 0) {
						battle_pattern_number = 2;
					} else {
						battle_pattern_number = 9;
					}
				} else if (possession_diff <= -10) {
					if (buff2 < 0) {
						battle_pattern_number = 7;
					} else if (buff2 > 0) {
						battle_pattern_number = 3;
					} else {
						battle_pattern_number = 8;
					}
				} else if (buff2 < 0) {
					battle_pattern_number = 0;
				} else if (buff2 > 0) {
					battle_pattern_number = 6;
				} else {
					battle_pattern_number = 11;
				}
				sfc_command(6, 1, 110, battle_pattern_number, shorts[4], (short) 0, (short) 0, (short) 0, (short) 0);

				if (ai_variables[5] != 0) {
					// Only a margin of 2 to 5 goals adds this event. Field 6 is 1 for a loss and 0
					// for a win.
					switch (buff2) {
						case -5:
						case -4:
						case -3:
						case -2:
							v_ev_buf_sh[0] = 1;
							v_ev_buf_sh[1] = shorts[4];
							v_ev_buf_sh[3] = 5;
							v_ev_buf_sh[4] = 0;
							v_ev_buf_sh[5] = 150;
							v_ev_buf_sh[6] = 1;
							v_ev_buf_sh[7] = 1;
							v_ev_buf_sh[11] = 5;
							add_event_to_bufevents(v_ev_buf_sh, true);
							break;
						case 2:
						case 3:
						case 4:
						case 5:
							v_ev_buf_sh[0] = 1;
							v_ev_buf_sh[1] = shorts[4];
							v_ev_buf_sh[3] = 5;
							v_ev_buf_sh[4] = 0;
							v_ev_buf_sh[5] = 150;
							v_ev_buf_sh[6] = 0;
							v_ev_buf_sh[7] = 1;
							v_ev_buf_sh[11] = 5;
							add_event_to_bufevents(v_ev_buf_sh, true);
							break;
						default:
							break;
					}
				}

				if (ai_variables[5] == 1) {
					for (int j = 0; j < match_offset_bytes[bytes[1]]; j++) {
						if (new_match_events[j][2] == shorts[4]) {
							short[] entry = new_match_events[j];
							entry[3] = (short) match_report[0];
							entry[4] = (short) match_report[1];
							break;
						}
					}
					chp_right_now((short) bytes[1]);
				} else if (ai_variables[5] == 0) {
					short[] penalty = new short[5];

					if (bytes[2] == ai_variables[3] && bytes[1] == ai_variables[6]
					|| bytes[2] == ai_variables[4] && bytes[1] == ai_variables[7]) {
						penalty[0] = h_scr;
						penalty[0 + 1] = e_scr;
						penalty[0 + 2] = 0;
						penalty[0 + 3] = 0;
						penalty[0 + 4] = 3;
					}

					pushAddPenalty(penalty);
				} else if (ai_variables[5] == 2) {
					for (int j = 0; j < 5; j++) {
						if (practise_mode_falls_data[j][2] == shorts[4]) {
							short[] entry = practise_mode_falls_data[j];
							entry[3] = (short) match_report[0];
							entry[4] = (short) match_report[1];
							break;
						}
					}
				}

				if (ai_variables[3] == bytes[2] && ai_variables[6] == bytes[1] && ai_variables[5] != 0) {
					// For example, bytes 9 = 5 and 12 = 20 give 5 * 1000 * 20 * 60 / 100 = 60000.
					values[5] += team_data[bytes[1]][18 + bytes[2] * 61 + 9] * 1000 * team_data[bytes[1]][18 + bytes[2] * 61 + 12]
					* 60 / 100;
				}

				if (ai_variables[5] == 1) {
					if (buff2 > 0) {
						totalVariablesAdd((short) bytes[1], (short) bytes[2], 1);
					} else if (buff2 < 0) {
						totalVariablesAdd((short) bytes[1], (short) bytes[2], -1);
					}
				}
				if (ai_variables[5] == 2) {
					// The f_time branch is reached whenever f_time is set, whatever battle_time
					// is, and it runs only once because it clears the flag.
					if (battle_time < 5 && !f_time) {
						if (buff2 > 0) {
							totalVariablesAdd((short) bytes[1], (short) bytes[2], 1);

							// The prize runs from 500000 at battle_time 0 up to 2500000 at
							// battle_time 4.
							int prize = (battle_time + 1) * 500000;
							values[4] += prize;

							// Event fields are shorts, so the prize is split into halves. For
							// example, 2500000 becomes a high half of 38 and a low half of 9632.
							sfc_command(9, 0, 26, 1, shorts[4], (short) 7, (short) (prize >> 16), (short) prize, (short) 0);
						} else if (buff2 < 0) {
							totalVariablesAdd((short) bytes[1], (short) bytes[2], -1);
						}
					} else if (f_time) {
						f_time = false;

						if (buff2 < 0) {
							// A loss picks variant 2 or 3, and a win picks variant 0 or 1.
							sfc_command(9, 0, 32, (random_int() & 0xFF) % 2 + 2, shorts[4], (short) 7, (short) 0, (short) 0, (short) 0);
						} else if (buff2 > 0) {
							int variant = (random_int() & 0xFF) % 2;
							int prize = (battle_time + 1) * 500000;
							values[4] += prize;

							sfc_command(9, 0, 32, variant, shorts[4], (short) 7, (short) (prize >> 16), (short) prize, (short) 0);
						}
					}
				}

				int team_id = 18 + bytes[2] * 61;
				for (int j = 0; j < team_data[bytes[1]][team_id + 10]; j++) {
					// Each player adds byte 26 * 5000, so 12 adds 60000.
					int wage = team_player_data[j][26] * 100000 * 5 / 100;
					values[8] += wage;
				}

				flipped_sign = false;

				// count down suspensions and injuries, turn cards into suspensions
				int players_index = 18 + 61 * bytes[2] + 10;
				for (int j = 0; j < team_data[bytes[1]][players_index]; j++) {
					// Byte 30 holds the kind in its low 3 bits (1 or 2) and the remaining turns in
					// bits 3 to 5. For example, 0x19 (kind 1, 3 turns) becomes 0x11.
					if ((team_player_data[j][30] & 7) == 1) {
						int turns = team_player_data[j][30] >> 3 & 7;
						if (--turns <= 0) {
							team_player_data[j][30] = 0;
						} else {
							team_player_data[j][30] = (byte) ((turns & 7) << 3 | 1);
						}
					} else if ((team_player_data[j][30] & 7) == 2) {
						int turns = (byte) (team_player_data[j][30] >> 3 & 7);
						if (--turns <= 0) {
							team_player_data[j][30] = 0;
							// When a kind 2 status expires, byte 29 is cleared as well.
							team_player_data[j][29] = 0;
						} else {
							team_player_data[j][30] = (byte) ((turns & 7) << 3 | 2);
						}
					}

					// Byte 29 holds flag bits 0 to 2 and a card count in bits 3 to 5. Bit 2 gives
					// kind 2 for 1 turn when bit 1 is set, otherwise for 3 turns.
					if ((team_player_data[j][29] & 4) != 0) {
						if ((team_player_data[j][29] & 2) != 0) {
							team_player_data[j][30] = 2;
							team_player_data[j][30] |= 8;
							team_player_data[j][29] = 0;
						} else {
							team_player_data[j][30] = 2;
							team_player_data[j][30] |= 0x18;
							team_player_data[j][29] = 0;
						}
					} else if ((team_player_data[j][29] & 1) != 0) {
						int cards = team_player_data[j][29] >> 3 & 7;
						// A sixth card gives 1 turn of kind 2 and clears the count. Otherwise only
						// the count is kept and the flag bits are dropped.
						if (++cards > 5) {
							team_player_data[j][30] = 2;
							team_player_data[j][30] |= 8;
							team_player_data[j][29] = (byte) (team_player_data[j][29] & ~0x38);
						} else {
							team_player_data[j][29] = (byte) ((cards & 7) << 3);
						}
					}
				}

				// find the first available substitute
				team_id = 18 + 61 * bytes[2];
				int enemy_id = 11;
				boolean found = false;
				// The do-while checks slot 11 before the bound. The search stops at the first
				// reserve with status kind 0 and a nonzero byte 23, or at 20.
				do {
					if ((team_player_data[enemy_id][30] & 7) == 0 && team_player_data[enemy_id][23] != 0) {
						found = true;
					} else {
						enemy_id++;
					}
				} while (!found && enemy_id < 20);

				// swap unavailable starters with the substitute
				for (int j = 0; j < 11; j++) {
					if ((team_player_data[j][30] & 7) != 0) {
						// The XOR swap relies on distinct indices: j is below 11 and enemy_id is
						// at least 11. It swaps both bytes of the two lineup entries, then the
						// player rows.
						team_data[bytes[1]][team_id + 13 + (enemy_id << 1)] ^= team_data[bytes[1]][team_id + 13 + (j << 1)];
						team_data[bytes[1]][team_id + 13 + (j << 1)] ^= team_data[bytes[1]][team_id + 13 + (enemy_id << 1)];
						team_data[bytes[1]][team_id + 13 + (enemy_id << 1)] ^= team_data[bytes[1]][team_id + 13 + (j << 1)];

						team_data[bytes[1]][team_id + 13 + (enemy_id << 1) + 1] ^= team_data[bytes[1]][team_id + 13 + (j << 1) + 1];
						team_data[bytes[1]][team_id + 13 + (j << 1) + 1] ^= team_data[bytes[1]][team_id + 13 + (enemy_id << 1) + 1];
						team_data[bytes[1]][team_id + 13 + (enemy_id << 1) + 1] ^= team_data[bytes[1]][team_id + 13 + (j << 1) + 1];

						byte[] ttb = team_player_data[j];
						team_player_data[j] = team_player_data[enemy_id];
						team_player_data[enemy_id] = ttb;
					}
				}

				bytes[19] = Select_Menu.tactic_items[5];

				team_id = 18 + bytes[2] * 61 + 11;
				// Writes back to the same tactic byte that was read at the start of the match.
				team_data[bytes[1]][team_id] = Select_Menu.tactic_items[4];
				break;
			}
			case 9:
				return;
			default:
				break;
		}
	}

}
