import java.util.Random;

import javax.microedition.lcdui.Graphics;

final class GameEngine {
	public static int[] state = new int[0x29];

	private static byte[] flags = new byte[0x15];
	private static Random random;
	private static StringBuffer textBuffer;
	private static byte[] buffer;
	private static byte[] shortBytes = new byte[2];
	private static byte[] data;
	private static boolean active;
	private static char[] charBuffer;
	private static char[] chars;
	private static int[] indices;
	public static int[] counters;
	private static int[][] tables;
	private static boolean active2;
	private static int[] tempInts = new int[10];
	private static int[] slots = new int[8];
	public static byte[] labelBytes;
	public static byte[] codeBytes;
	private static int[] counts;

	/**
	 * Draws one encoded element at buffer[offset] into the given box. Anchor 0 is left, 1 is right
	 * and 2 is centre. Placement holds the matching Graphics LEFT, RIGHT or HCENTER flag.
	 */
	private static void drawElement(int offset, boolean useDims, int cmdX, int cmdY, int cmdW, int cmdH, int anchor)
	{
		graphics.setClip(cmdX, cmdY, cmdW, cmdH);
		int placement = 4;
		if (anchor == 1) {
			placement = 8;
			cmdX += cmdW;
		} else if (anchor == 2) {
			placement = 1;
			cmdX += cmdW / 2;
		}
		// Byte 0 is the element type. For most types byte 1 is a visibility flag, and a zero there
		// draws nothing.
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
			if ((buffer[offset + 1] & 1) == 0)
				break;
			if (!useDims) {
				cmdW = buffer[offset + 2] & 0xff;
				cmdH = buffer[offset + 3] & 0xff;
			}
			// Box clip reset to the full 128x149 area. The 1-pixel shadow offset below can then
			// extend past the box it was given.
			graphics.setClip(0, 0, 128, 149);
			// A set high bit in byte 13 adds a shadow filled one pixel down and right. The low 7
			// bits are the corner radius.
			if (buffer[offset + 13] < 0) {
				graphics.setColor(buffer[offset + 10] & 0xff, buffer[offset + 11] & 0xff, buffer[offset + 12] & 0xff);
				// fillRect ignores anchors, so a centred box must move its x by hand.
				if ((placement & 1) != 0)
					cmdX -= cmdW;
				graphics.fillRect(cmdX + 1, cmdY + 1, cmdW, cmdH);
			}
			int rBorder = buffer[offset + 13] & 0x7f;
			// Flag bit 1 skips the fill, bit 2 selects rounded corners, and the outline is always
			// drawn.
			if ((buffer[offset + 1] & 2) == 0) {
				graphics.setColor(buffer[offset + 4] & 0xff, buffer[offset + 5] & 0xff, buffer[offset + 6] & 0xff);
				if ((placement & 1) != 0)
					cmdX -= cmdW >> 1;
				if ((buffer[offset + 1] & 4) == 0)
					graphics.fillRect(cmdX, cmdY, cmdW, cmdH);
				else
					graphics.fillRoundRect(cmdX, cmdY, cmdW, cmdH, rBorder, rBorder);
			}
			graphics.setColor(buffer[offset + 7] & 0xff, buffer[offset + 8] & 0xff, buffer[offset + 9] & 0xff);
			if ((buffer[offset + 1] & 4) == 0)
				graphics.drawRect(cmdX, cmdY, cmdW - 1, cmdH - 1);
			else
				graphics.drawRoundRect(cmdX, cmdY, cmdW - 1, cmdH - 1, rBorder, rBorder);
			break;

		case 6:
			if (buffer[offset + 1] == 0)
				break;
			int fillX = 0;
			// the bar width shrinks in proportion to the 32-bit fill value
			if ((fillX = ((buffer[offset + 5] & 0xff) << 24 | (buffer[offset + 6] & 0xff) << 16 | (buffer[offset + 7] & 0xff) << 8 | buffer[offset + 8] & 0xff)) < buffer[offset + 4]) {
				// Byte 4 is the maximum as a signed byte. For example, a maximum of 10, a value of
				// 4 and a width of 50 give 4*50/10 = 20 pixels. Values at or above the maximum
				// keep the full width.
				cmdW = fillX * cmdW / buffer[offset + 4];
			}
			// The clip is narrowed to the fill width, so the repeated tiles are cut off there.
			graphics.setClip(cmdX, cmdY, cmdW, cmdH);
			for (int count = buffer[offset + 3] & 0xff; count > 0; count--) {
				drawImage(cmdX, cmdY, buffer[offset + 2] & 0xff, buffer[offset + 9] & 0xff, placement);
				cmdX += getImageWidth(buffer[offset + 2] & 0xff);
			}

			break;

		case 7:
			if (buffer[offset + 1] == 0)
				break;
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
				// Line height is byte 1 of the font's 6-byte entry plus the signed byte 4.
				int lineHeight = (data[state[23] + font * 6 + 1] & 0xff) + data[state[23] + font * 6 + 4];
				// For example, a box 40 high with 10-pixel lines shows 4 lines.
				state[31] = areaHeight / lineHeight;
				int lineStart = 0;
				int breakPos = -1;
				int lineCount = 0;
				boolean breakFlg = false;
				for (int pos = 0; pos < txtLen; pos++) {
					char c = (char) (charBuffer[pos] & 0xff);
					if (pos == txtLen - 1 || c == ' ' || c == '\\') {
						// This measures only the characters copied so far, which is the word
						// before this space or break.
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
					// A backslash forces a line break.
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
						// Low 16 bits count the characters the line uses, including the break
						// character. Bit 16 marks a line ended by a backslash.
						indices[lineCount] = breakPos - lineStart + 1;
						if (c == '\\')
							indices[lineCount] |= 0x10000;
						lineStart = breakPos + 1;
						pos = breakPos;
						lineCount++;
						breakPos = -1;
						breakFlg = false;
					}
				}

				if (txtLen - lineStart > 0) {
					indices[lineCount] = txtLen - lineStart;
					lineCount++;
				}
				state[29] = lineCount;
				// counters[253] is set when there are lines above the first shown line
				// (state[30]). counters[254] is set when there are lines below the last shown one.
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
			for (int line = 0; line < state[29]; line++) {
				int lineLen = indices[line];
				if ((lineLen & 0x10000) != 0)
					lineLen = (lineLen & 0xffff) - 1;
				if (lineLen > 0 && charBuffer[textOfs + lineLen - 1] == ' ')
					lineLen--;
				if (line >= firstLine && line < firstLine + state[31]) {
					drawText(cmdX, cmdY, buffer[offset + 6] & 0xff, charBuffer, textOfs, lineLen, buffer[offset + 7] & 0xff, placement);
					cmdY += rowHeight;
				}
				textOfs += indices[line] & 0xffff;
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
				txtLen = formatInt((buffer[offset + 6] & 0xff) << 24 | (buffer[offset + 7] & 0xff) << 16 | (buffer[offset + 8] & 0xff) << 8 | buffer[offset + 9] & 0xff, buffer[offset + 2], buffer[offset + 3]);
				drawText(cmdX, cmdY, buffer[offset + 4] & 0xff, chars, 0, txtLen, buffer[offset + 5] & 0xff, 0x10 | placement);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Gives the encoded byte size of the element at offset. Unknown types give 0.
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
			for (int part = 0; part < 9; part++)
				size += elementSize(offset);

			break;

		// Types 10 and 11 are drawn as 3-part rows or columns. Type 4 is a 3x3 grid.
		case 10:
		case 11:
			offset++;
			size++;
			for (int part = 0; part < 3; part++)
				size += elementSize(offset);

			break;
		}
		return size;
	}

	/**
	 * Resets the working buffer to the pristine copy, which undoes every patch made by
	 * readRecords.
	 */
	private static void copyData() {
		int length = state[23] - state[22];
		System.arraycopy(data, state[22], buffer, 0, length);
	}

	/**
	 * Patches element bytes in buffer. The buffer starts with a little-endian 16-bit offset per
	 * slot, and writing starts skip+1 bytes past that offset. The low 3 bits of spec give the byte
	 * count. For example, spec 0x82 with counter 0x1234 writes 0x12, 0x34. With apply false the
	 * stream is still consumed so that reading stays aligned.
	 */
	private static void readRecords(boolean apply) {
		int count = readByte();
		for (int rec = 0; rec < count; rec++) {
			int slot = readByte();
			int skip = readByte();
			int pos = skip + 1 + (buffer[slot << 1] & 0xff | (buffer[(slot << 1) + 1] & 0xff) << 8);
			int spec = readByte();
			int src = 0;
			if ((spec & 0x80) != 0)
				src = readByte();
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
	 * Returns the stream position of the target-th selectable node, or -1. It first skips the
	 * header: 7 bytes, a length-prefixed field, 2 bytes and two more length-prefixed fields.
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
	 * Walks the same layout runCommand reads without drawing anything. The two must stay in step.
	 */
	private static int scanTree(int target, int index)
	{
		int type = readAltByte();
		state[20] += 8;
		int children = 0;
		if ((type & 3) < 2) {
			children = readAltByte();
			if ((type & 0x80) != 0)
				state[20]++;
			if ((type & 0x40) != 0)
				state[20]++;
			if ((type & 0x20) != 0)
				state[20]++;
		} else if ((type & 3) == 3) {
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
			state[20] += 2;
			children = 0;
		}
		for (int n = 0; n < children; n++)
			index = scanTree(target, index);

		return index;
	}

	/**
	 * Reads one node: a type byte, then x, y, w and h as little-endian 16-bit values.
	 */
	private static int runCommand(int index, int mode, int baseX, int baseY, boolean draw, boolean selected)
	{
		int[] rect = slots;
		int type = readByte();
		for (int n = 0; n < 4; n++) {
			int value = data[state[19]] & 0xff | (data[state[19] + 1] & 0xff) << 8;
			state[19] += 2;
			rect[n] = value;
		}
		// When scrolling, rows outside 0..tempInts[8] get mode 2. That mode skips drawing but
		// still walks the children, so selectable indices stay counted.
		if ((mode & 1) != 0) {
			mode = 0;
			rect[0] -= tempInts[1];
			rect[1] -= tempInts[6];
			if (tempInts[7] > 0 && (rect[1] < 0 || rect[1] >= tempInts[8]))
				mode = 2;
		}
		rect[0] += baseX;
		rect[1] += baseY;
		int x = rect[0];
		int y = rect[1];
		int element;
		int childCount;
		int cbSide;
		if ((type & 3) < 2) {
			int altElement = 255;
			element = 255;
			childCount = readByte();
			if ((type & 0x80) != 0)
				element = readByte();
			if ((type & 0x40) != 0)
				altElement = readByte();
			if (active && altElement != 255)
				element = altElement;
			if ((type & 0x20) != 0) {
				readByte();
				mode = 1;
			}
			if ((type & 0x10) != 0)
				x -= tempInts[1];
			// slots 4..7 keep the rectangle as read
			System.arraycopy(rect, 0, rect, 4, 4);
			cbSide = 0;

		} else if ((type & 3) == 3) {
			int sub = readByte();
			// Template instance: patch the buffer, jump to the shared sub-layout and then restore
			// both buffer and stream position.
			copyData();
			readRecords(true);
			if ((type & 0x80) != 0) {
				if (state[35] == 0 || state[34] == index) {
					active = true;
					if (!active2 || state[39] != tables[1][5])
						state[36] = state[19];
				}
				state[19] += 4;
				int len = readByte();
				state[19] += len;
				index++;
			}
			int savedPos = state[19];
			state[19] = data[state[21] + (sub << 1)] & 0xff | (data[state[21] + (sub << 1) + 1] & 0xff) << 8;
			readByte();
			// Per-item records are applied only to the selected instance.
			readRecords(active);
			if (draw)
				runCommand(index, mode, x, y, draw, active);
			active = false;
			copyData();
			state[19] = savedPos;
			return index;
		} else {
			element = readByte();
			cbSide = readByte();
			childCount = 0;
		}
		// For leaves, the low 2 bits of cbSide are the anchor and the higher bits a role code.
		if (element != 255 && (mode & 2) == 0) {
			int elemOfs = buffer[element << 1] & 0xff | (buffer[(element << 1) + 1] & 0xff) << 8;
			boolean visible = true;
			switch (state[18]) {
			case 1:
				switch (cbSide >> 2) {
				case 3:
					// Slots 4..7 still hold the enclosing box. The table value spreads the free
					// space, so 0..160 spans the width and 0..90 the height.
					rect[0] = rect[4] + (GameData.animTable[1][1] * (rect[6] - rect[2])) / 160;
					rect[1] = rect[5] + (GameData.animTable[1][0] * (rect[7] - rect[3])) / 90;
					break;

				case 2:
					rect[0] = rect[4] + (GameData.animTable[0][1] * (rect[6] - rect[2])) / 160;
					rect[1] = rect[5] + (GameData.animTable[0][0] * (rect[7] - rect[3])) / 90;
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
					rect[0] = rect[4] + ((GameData.injuryTable[(cbSide >> 2) - 43][1] & 0xff) * (rect[6] - rect[2])) / 160;
					rect[1] = rect[5] + ((GameData.injuryTable[(cbSide >> 2) - 43][0] & 0xff) * (rect[7] - rect[3])) / 90;
					break;

				case 6:
					for (int n = 0; n < 8; n++)
						rectA[n] = (short) rect[n];

					break;

				case 7:
					for (int n = 0; n < 8; n++)
						rectB[n] = (short) rect[n];

					break;

				case 22:
					System.arraycopy(rect, 0, coordBank[0], 0, 8);
					flags[15] = 1;
					break;

				case 23:
					System.arraycopy(rect, 0, coordBank[1], 0, 8);
					break;

				case 12:
					System.arraycopy(rect, 0, coordBank[3], 0, 8);
					flags[17] = 1;
					visible = false;
					break;

				case 20:
					rect[0] = state[1] - (getImageWidth(6) >> 1);
					rect[1] = state[2] - (getImageHeight(6) >> 1);
					break;

				case 19:
					rect[1] -= rect[3] >> 2;
					// Records each item's centre in counts, two ints per item, in order of
					// state[5].
					counts[state[5] << 1] = rect[0] + (rect[2] >> 1);
					counts[(state[5] << 1) + 1] = rect[1] + (rect[3] >> 1);
					if (state[5] == state[34]) {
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
					graphics.fillRect(rect[0], 18, 25, 131);
					break;

				case 24:
					if (!selected)
						rect[1] += 4;
					break;

				case 28:
					if (selected) {
						TextParts.set(codeBytes, 0, false);
						TextParts.set(altCodeBytes, 0, true);
						composeText(state[39], 0);
					}
					break;

				case 27:
					if (selected) {
						TextParts.set(layerA, 0, false);
						TextParts.set(altPrefix, 0, true);
						composeText(state[39], 0);
					}
					break;

				case 26:
					if (selected) {
						TextParts.set(labelBytes, 0, false);
						TextParts.set(altLabel, 0, true);
						composeText(state[39], 0);
					}
					break;

				case 42:
					// Cells past state[10]*state[11] are hidden but still counted.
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
					int row = state[9] + (state[5] - 1) / state[11];
					short kind = GameData.commands[row * 5];
					graphics.setClip(0, 0, 128, 149);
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
				switch (cbSide >> 2) {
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
			// Only when cbSide is exactly 2 does a box use its own stored size instead of the
			// node's.
			if (visible && draw)
				drawElement(elemOfs, cbSide != 2, rect[0], rect[1], rect[2], rect[3], cbSide & 3);
		}
		// Children are placed relative to this node's position as read, before any role
		// adjustment.
		for (int n = 0; n < childCount; n++)
			index = runCommand(index, mode, x, y, draw, selected);

		return index;
	}

	public static Graphics graphics;
	public static byte layerA[];

	private static byte altLabel[];
	private static byte altPrefix[];
	private static byte altCodeBytes[];
	private static short rectA[];
	private static short rectB[];
	private static int coordBank[][];
}
