import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameEngine
{
    public static int counters[] = new int[41];
    private static byte[] flags = new byte[21];
    private static Random random;
    private static StringBuffer textBuffer;
    private static byte buffer[];
    private static byte scratch[] = new byte[2];
    private static byte data[];
    private static byte scratch2[];
    private static char charBuffer[];
    public static Graphics graphics;
    private static Image images[][];
    private static byte imageMeta[][];
    private static byte data2[];
    private static char chars[];
    private static byte outputBlocks[][];
    public static int textValues[];
    private static boolean active2;
    private static int registers[] = new int[10];
    private static int slots[] = new int[8];
    private static byte statusFlag;
    private static byte hintFlag;
    private static short rectA[];
    private static short rectB[];
    private static int cursorPos[];
    private static int boxes[][];
    // Pairs of (text table, entry) for the message shown in box 3
    private static int messageIds[] = 
    {
        101, 0, 116, 0, 144, 0, 139, 0, 145, 0, 23, 0, 123, 0
    };
    private static int messageIndex = 0;
    private static long timeout;
    private static int frameIndex = 0;

    public static void draw(Graphics g)
    {
        graphics = g;
        // Each call uses up one pending redraw. With counters[17] at 0, nothing is drawn.
        if (counters[17] > 0)
        {
            counters[17]--;
            // The first pass runs between the two swapSnapshot calls and skips drawTile. The full
            // pass comes after them.
            if (active2)
            {
                swapSnapshot();
                drawScene(false, true);
                swapSnapshot();
            }
            drawScene(true, true);
        }
    }

    private static void drawScene(boolean flag, boolean flag1)
    {
        Graphics g;
        int i;
        long l;
        counters[5] = 0;
        // Cleared so that box 3's message appears only if something later in this pass sets
        // flags[17] back to 1.
        flags[17] = 0;
        // A negative counters[24] means there is no record, and nothing is drawn.
        if (counters[24] >= 0)
        {
            counters[19] = counters[24];
            int j = readByte();
            int k = readByte();
            readByte();
            readByte();
            int k1 = readByte();
            int l1 = readByte();
            readByte();
            int j2 = readByte();
            // Skips three length-prefixed blocks. The first block carries two more bytes than its
            // length byte says.
            counters[19] += j2;
            counters[19] += 2;
            j2 = readByte();
            counters[19] += j2;
            j2 = readByte();
            counters[19] += j2;
            copyData();
            runCommand(0, 0, 0, 0, true, false);
            if (flag)
            {
                drawTile(j, k, k1, l1);
            }
            g = graphics;
            i = counters[39];
            l = System.currentTimeMillis();
            int ai[] =
            {
                0, 0, 0, 0
            };
            if (i == 25 || i == 26 || i == 27 || i == 28 || i == 33 || i == 35 || i == 34)
            {
                // drawText and drawSprite leave the clip narrowed to the last glyph or frame, so
                // the clip is widened again before each fill.
                g.setClip(0, 0, 128, 149);
                g.setColor(GameCanvas.leagueIds[GameCanvas.byteState[17]]);
                g.fillRect(rectA[4], rectA[5] + rectA[7], rectA[6], 3);
                g.setClip(0, 0, 128, 149);
                g.setColor(GameCanvas.leagueIds[GameCanvas.byteState[18]]);
                g.fillRect(rectB[4], rectB[5] + rectA[7], rectB[6], 3);
            }
            // && binds tighter than ||, so the counters[10] test applies only to layout 35.
            if (i == 28 || i == 33 || i == 35 && counters[10] > 0 || i == 34)
            {
                drawTextLine(g, 64, 148, 2, 188, counters[34] != 0 ? 1 : 0, 33);
            }
            if (flags[17] == 1)
            {
                int textLength = decodeTextChars(charBuffer, 0, messageIds[messageIndex << 1], messageIds[(messageIndex << 1) + 1]);
                drawText(boxes[3][0] + (boxes[3][2] >> 1), boxes[3][1], 3, charBuffer, 0, textLength, 2, 17);
            }
            if (flags[15] == 1)
            {
                flags[15] = 0;
                int l2 = boxes[0][4];
                int i3 = boxes[0][5];
                int k2 = boxes[0][6];
                int l2a = boxes[0][7];
                g.setClip(0, 0, 128, 149);
                if (counters[39] == 26)
                {
                    // The bar takes 220/256 of the box width and half its height. For a 100x20 box
                    // that gives 85x10, inside a 1-pixel black border. counters[18] is the split
                    // as a percentage.
                    int i4 = k2 * 220 >> 8;
                    int k3 = l2a * 128 >> 8;
                    g.setColor(0);
                    g.fillRect((l2 - 1) + (k2 >> 1) - (i4 >> 1), (i3 - 1) + (l2a >> 1) - (k3 >> 1), i4 + 2, k3 + 2);
                    g.setColor(0x999999);
                    g.fillRect(l2 + (k2 >> 1) - (i4 >> 1), i3 + (l2a >> 1) - (k3 >> 1), i4, k3);
                    g.setColor(0x999999);
                    if (GameCanvas.byteState[15] == 0)
                    {
                        g.setColor(GameCanvas.leagueIds[GameCanvas.byteState[17]]);
                        g.fillRect(l2 + (k2 >> 1) - (i4 >> 1), i3 + (l2a >> 1) - (k3 >> 1), (i4 * GameCanvas.counters[18]) / 100, k3);
                    } else
                    {
                        g.setColor(GameCanvas.leagueIds[GameCanvas.byteState[18]]);
                        g.fillRect(l2 + (k2 >> 1) - (i4 >> 1) + (((i4 * GameCanvas.counters[18]) / 100)), i3 + (l2a >> 1) - (k3 >> 1), i4 - (((i4 * GameCanvas.counters[18]) / 100)), k3);
                    }
                    drawImage(l2 + (k2 >> 1) - (i4 >> 1) + (((i4 * GameCanvas.counters[18]) / 100)), i3 + (l2a >> 1) - (getImageHeight(9) >> 1), 9, 0, 17);
                } else
                if (statusFlag != 0)
                {
                    drawTextLine(g, l2 + (k2 >> 1), i3 + (l2a >> 1) - 1, 0, 77, 0, 3);
                }
            }
            if (i == 27)
            {
                int j3 = boxes[1][4];
                int j4 = boxes[1][5];
                int i5 = boxes[1][6];
                int j5 = boxes[1][7];
                int k5 = i5 / 3;
                int l5 = i5 / 6;
                g.setClip(0, 0, 128, 149);
                int i6 = 0;
                for (int j6 = 0; j6 < 6; j6++)
                {
                    i6 += GameCanvas.ballPos[j6 + 12];
                }

                for (int k6 = 0; k6 < 3; k6++)
                {
                    // Each column shows its pair of counts as a percentage of all six. For pairs
                    // 3+1, 2+2 and 1+1 that gives 40, 40 and 20. Truncation can leave a total
                    // below 100, and a zero total divides by 1 instead of throwing.
                    textValues[187] = GameCanvas.ballPos[(k6 + 6) << 1] + GameCanvas.ballPos[((k6 + 6) << 1) + 1];
                    textValues[187] *= 100;
                    textValues[187] /= i6 != 0 ? i6 : 1;
                    // textValues[187] must be set before each call, because the text is expanded
                    // inside drawTextLine.
                    drawTextLine(g, l5 + k6 * k5 + j3, j4 + (j5 >> 1), 2, 72, 0, 17);
                }

            }
            if (i == 5)
            {
                if (hintFlag == 1)
                {
                    drawTextLine(g, 64, 147, 2, 168, 0, 33);
                }
                if (GameCanvas.counters[2] == 2)
                {
                    int k4 = cursorPos[0];
                    int l4 = cursorPos[1];
                    // Advances the cursor animation through frames 0 to 2, at most once per 200 ms
                    // of wall time.
                    if (l - timeout > 200L)
                    {
                        frameIndex = (frameIndex + 1) % 3;
                        timeout = l;
                    }
                    drawSprite(k4, l4, 0, frameIndex, 0, 3);
                }
            }
        }
    }

    public static void drawTile(int i, int j, int k, int l)
    {
        if (k != 255)
        {
            copyData();
            int i1;
            // Element k's offset is a little-endian 16-bit value at buffer[2k]. The element is
            // drawn full width against the bottom of the 149-pixel area.
            int i2 = measureHeight(i1 = (buffer[k << 1] & 0xff | (buffer[(k << 1) + 1] & 0xff) << 8));
            drawElement(i1, true, 0, 149 - i2, 128, i2, 0);
        }
        graphics.setClip(0, 0, 128, 149);
        int j1 = decodeTextChars(charBuffer, 0, scratch[0] & 0xff, 0);
        // l packs two values: the low nibble is the inset from each side, and the high nibble is
        // the height above the bottom. For 0x35 the labels sit 5 px in, at y 146. Anchors 36 and
        // 40 are bottom-left and bottom-right.
        drawText(l & 0xf, 149 - (l >> 4), i, charBuffer, 0, j1, j, 36);
        j1 = decodeTextChars(charBuffer, 0, scratch[1] & 0xff, 0);
        drawText(128 - (l & 0xf), 149 - (l >> 4), i, charBuffer, 0, j1, j, 40);
    }

    private static void drawTextLine(Graphics g, int i, int j, int k, int l, int i1, int j1)
    {
        graphics = g;
        int k1 = decodeTextChars(charBuffer, 0, l, i1);
        drawText(i, j, 0, charBuffer, 0, k1, k, j1);
    }

    /**
     * The zero terminator is consumed but not included in the result.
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
        String s = stringbuffer.toString();
        return s;
    }

    private static int readAltByte()
    {
        int i = data[counters[20]] & 0xff;
        counters[20]++;
        return i;
    }

    /**
     * Returns an unsigned byte and advances the shared cursor counters[19]. There is no end check,
     * so reading past data throws ArrayIndexOutOfBoundsException.
     */
    private static int readByte()
    {
        int i = data[counters[19]] & 0xff;
        counters[19]++;
        return i;
    }

    private static int getImageWidth(int i)
    {
        return images[i][0].getWidth();
    }

    private static int getImageHeight(int i)
    {
        return images[i][0].getHeight();
    }

    private static void drawImage(int i, int j, int k, int l, int i1)
    {
        // Anchor 0x10 (TOP) is always ORed in, so callers pass only horizontal bits. Adding BOTTOM
        // or VCENTER would make an invalid MIDP anchor, and Graphics throws
        // IllegalArgumentException for that.
        graphics.drawImage(images[k][l], i, j, 0x10 | i1);
    }

    private static int getMetaByte(int i, int j)
    {
        return imageMeta[i][data2[i] * j] & 0xff;
    }

    private static int getMetaNextByte(int i, int j)
    {
        return imageMeta[i][data2[i] * j + 1] & 0xff;
    }

    private static int getSlotX(int i)
    {
        // Slot positions exist only when sheet 4 uses 6-byte records, in bytes 4 and 5. Any other
        // layout yields 0.
        if (data2[4] == 6)
        {
            return imageMeta[4][data2[4] * i + 4] & 0xff;
        } else
        {
            return 0;
        }
    }

    private static int getSlotY(int i)
    {
        if (data2[4] == 6)
        {
            return imageMeta[4][data2[4] * i + 5] & 0xff;
        } else
        {
            return 0;
        }
    }

    /**
     * Frame l of sheet k is a record of data2[k] bytes in imageMeta[k]: width, height, then the
     * frame's position in the sheet. Clipping to the frame and shifting the whole image shows only
     * that frame.
     */
    private static void drawSprite(int i, int j, int k, int l, int i1, int j1)
    {
        byte abyte0[] = imageMeta[k];
        int k1 = data2[k] * l;
        if ((j1 & 1) != 0)
        {
            i -= (abyte0[k1] & 0xff) / 2;
        }
        if ((j1 & 2) != 0)
        {
            j -= (abyte0[k1 + 1] & 0xff) / 2;
        }
        graphics.setClip(i, j, abyte0[k1] & 0xff, abyte0[k1 + 1] & 0xff);
        graphics.drawImage(images[k][i1], i - (abyte0[k1 + 2] & 0xff), j - (abyte0[k1 + 3] & 0xff), 20);
    }

    // Copies entry k of text table j into abyte0 at i; a '{' escape inserts a number
    // from textValues or another text. Returns the number of characters written.
    private static int decodeTextBytes(byte abyte0[], int i, int j, int k)
    {
        int l = 0;
        byte abyte1[];
        int j1;
        int k1;
        if (j >= 254)
        {
            abyte1 = outputBlocks[1 - (j - 254)];
            k1 = 0;
        } else
        {
            abyte1 = scratch2;
            // A table's offset is a little-endian 16-bit value in the index at counters[25]. A
            // table is one count byte, then entries made of a 16-bit length and that many bytes.
            // Ids 254 and 255 select outputBlocks[1] and outputBlocks[0] instead.
            k1 = scratch2[counters[25] + (j << 1)] & 0xff | (scratch2[counters[25] + (j << 1) + 1] & 0xff) << 8;
        }
        int l1 = abyte1[k1] & 0xff;
        k1++;
        for (j1 = 0; j1 < l1; j1++)
        {
            int i2 = abyte1[k1] & 0xff | (abyte1[k1 + 1] & 0xff) << 8;
            k1 += 2;
            if (j1 == k)
            {
                for (int j2 = 0; j2 < i2; j2++)
                {
                    if (abyte1[k1] == 123)
                    {
                        // An escape is '{', a type byte, and an index stored plus one, so byte 188
                        // names textValues[187]. Type 1 inserts that number. Any other type t
                        // inserts entry l2 of table 257 - t, so types 2 and 3 reach outputBlocks.
                        int l2 = abyte1[k1 + 2] - 1 & 0xff;
                        int k2;
                        if (abyte1[k1 + 1] == 1)
                        {
                            k2 = formatInt(textValues[l2], 10, 0);
                            for (int i3 = 0; i3 < k2; i3++)
                            {
                                abyte0[i++] = (byte)chars[i3];
                            }

                        } else
                        {
                            k2 = decodeTextBytes(abyte0, i, 257 - abyte1[k1 + 1], l2);
                            i += k2;
                        }
                        l += k2;
                        k1 += 2;
                        // The escape's two extra bytes count against the entry length, so both k1
                        // and j2 skip them.
                        j2 += 2;
                    } else
                    {
                        abyte0[i++] = abyte1[k1];
                        l++;
                    }
                    k1++;
                }

                // The terminator is not counted in the result, and a nested call's terminator is
                // overwritten by the text after it. If k is not below the table's count, nothing
                // is written and 0 is returned.
                abyte0[i] = 0;
                break;
            }
            k1 += i2;
        }

        return l;
    }

    /**
     * Same table format and escapes as decodeTextBytes, but each byte is widened unsigned into a
     * char. ac needs room for the expanded text plus a terminator.
     */
    private static int decodeTextChars(char ac[], int i, int j, int k)
    {
        int l = 0;
        byte abyte0[];
        int j1;
        int k1;
        if (j >= 254)
        {
            abyte0 = outputBlocks[1 - (j - 254)];
            k1 = 0;
        } else
        {
            abyte0 = scratch2;
            k1 = scratch2[counters[25] + (j << 1)] & 0xff | (scratch2[counters[25] + (j << 1) + 1] & 0xff) << 8;
        }
        int l1 = abyte0[k1] & 0xff;
        k1++;
        for (j1 = 0; j1 < l1; j1++)
        {
            int i2 = abyte0[k1] & 0xff | (abyte0[k1 + 1] & 0xff) << 8;
            k1 += 2;
            if (j1 == k)
            {
                for (int j2 = 0; j2 < i2; j2++)
                {
                    if (abyte0[k1] == 123)
                    {
                        int l2 = abyte0[k1 + 2] - 1 & 0xff;
                        int k2;
                        if (abyte0[k1 + 1] == 1)
                        {
                            k2 = formatInt(textValues[l2], 10, 0);
                            for (int i3 = 0; i3 < k2; i3++)
                            {
                                ac[i++] = chars[i3];
                            }

                        } else
                        {
                            k2 = decodeTextChars(ac, i, 257 - abyte0[k1 + 1], l2);
                            i += k2;
                        }
                        l += k2;
                        k1 += 2;
                        j2 += 2;
                    } else
                    {
                        ac[i++] = (char)(abyte0[k1] & 0xff);
                        l++;
                    }
                    k1++;
                }

                ac[i] = 0;
                break;
            }
            k1 += i2;
        }

        return l;
    }

    private static int measureText(int i, char ac[], int j, int k)
    {
        int l = 0;
        byte byte0;
        byte abyte0[];
        byte byte1 = data[counters[23] + i * 6 + 3];
        byte0 = data[counters[23] + i * 6];
        abyte0 = imageMeta[byte0 & 0xff];
        int k1;
        int j1;
        for (k1 = j; k > 0; k--)
        {
            // Codes 192 to 252 map through frameTable to a base character. Only the base width
            // counts, because the accent drawn above it adds no advance.
            if ((j1 = ac[k1] & 0xff) >= 192 && j1 <= 252)
            {
                j1 = frameTable[(j1 - 192 & 0x3f) << 1] & 0xff;
            }
            if ((abyte0[j1] & 0xff) != 255)
            {
                // imageMeta[font][c] holds a glyph number, or 255 for none. Glyph records are 6
                // bytes starting at offset 256: width, height, sheet x and y, then x and y
                // offsets. A missing glyph advances spacing + 4, the same as in drawText.
                l += abyte0[(abyte0[j1] & 0xff) * 6 + 256] + byte1;
            } else
            {
                l += byte1 + 4;
            }
            k1++;
        }

        return l;
    }

    private static void drawText(int i, int j, int k, char ac[], int l, int i1, int j1, int k1)
    {
        int l1 = 0;
        int j4 = data[counters[23] + k * 6 + 2] & 0xff;
        // Font k is a 6-byte record at counters[23]: byte 0 is the image set, byte 2 the line
        // height, and byte 3 the signed extra spacing. A value of 255 in byte 5 forces frame 0.
        byte byte0 = data[counters[23] + k * 6 + 3];
        if ((data[counters[23] + k * 6 + 5] & 0xff) == 255)
        {
            j1 = 0;
        }
        Image image = images[data[counters[23] + k * 6] & 0xff][j1];
        byte abyte0[];
        if ((abyte0 = imageMeta[data[counters[23] + k * 6] & 0xff]) != null)
        {
            // Anchor bits match the Graphics constants. Bits 1 and 8 need the width first: 8
            // right-aligns and 1 centres. 0x20 lifts the text by the line height, and 2 lifts it
            // by half.
            if ((k1 & 9) != 0)
            {
                l1 = measureText(k, ac, l, i1);
                if ((k1 & 8) != 0)
                {
                    i -= l1;
                } else
                {
                    i -= l1 >> 1;
                }
            }
            if ((k1 & 0x20) != 0)
            {
                j -= j4;
            }
            if ((k1 & 2) != 0)
            {
                j -= j4 >> 1;
            }
            int i2 = abyte0.length;
            // k2 is the line's bottom edge, and glyph offsets are measured up from it.
            int k2 = j + j4;
            for (int l2 = l; i1 > 0; i1--)
            {
                int i3 = 0;
                int k3;
                // Accented characters map to a base glyph plus an accent glyph drawn above it
                if ((k3 = ac[l2] & 0xff) >= 192 && k3 <= 252)
                {
                    int l3 = (k3 - 192 & 0x3f) << 1;
                    i3 = frameTable[l3 + 1];
                    k3 = frameTable[l3] & 0xff;
                }
                if ((abyte0[k3] & 0xff) != 255)
                {
                    int k4 = (abyte0[k3] & 0xff) * 6 + 256;
                    graphics.setClip(i - abyte0[k4 + 4], k2 - abyte0[k4 + 5], abyte0[k4], abyte0[k4 + 1]);
                    graphics.drawImage(image, i - abyte0[k4 + 4] - (abyte0[k4 + 2] & 0xff), k2 - abyte0[k4 + 5] - (abyte0[k4 + 3] & 0xff), 20);
                    if (i3 > 0)
                    {
                        // The accent's record sits i3 bytes before the end of the metadata. The
                        // accent is centred over the base glyph and drawn 2 pixels above it.
                        int i5 = i2 - i3;
                        graphics.setClip(i - abyte0[k4 + 4] + ((abyte0[k4] - abyte0[i5]) / 2), k2 - (abyte0[k4 + 1] + abyte0[i5 + 1]) - 2, abyte0[i5], abyte0[i5 + 1]);
                        graphics.drawImage(image, i - abyte0[k4 + 4] + ((abyte0[k4] - abyte0[i5]) / 2) - (abyte0[i5 + 2] & 0xff), (k2 - (abyte0[k4 + 1] + abyte0[i5 + 1]) - (abyte0[i5 + 3] & 0xff)) - 2, 20);
                    }
                    i += abyte0[k4] + byte0;
                } else
                {
                    i += byte0 + 4;
                }
                l2++;
            }

        }
    }

    // Writes the last j decimal digits of i into chars, keeping leading zeros only
    // when k != 0; returns the number of characters written.
    private static int formatInt(int i, int j, int k)
    {
        int l = 0;
        if (i < 0)
        {
            chars[l] = '-';
            i = -i;
            l++;
        }
        int i1 = 1;
        int j1;
        // i1 becomes 10^(j-1), which overflows int for j above 10. Digits above the j-th are
        // dropped.
        for (j1 = j - 1; j1 > 0; j1--)
        {
            i1 *= 10;
        }

        for (j1 = j; j1 > 0; j1--)
        {
            int k1 = (i / i1) % 10;
            // Zero still prints "0", because the last digit is always kept. Once a digit is
            // written, later zeros are kept too: 105 prints as "105", and formatInt(42,4,1) gives
            // "0042".
            if (j1 == 1 || k != 0 || k1 != 0)
            {
                chars[l] = (char)(k1 + 48);
                k = 1;
                l++;
            }
            i1 /= 10;
        }

        return l;
    }

    private static void drawGrid(int i, int j, int k, int l, int i1, int j1, int k1)
    {
        int ai[] = 
        {
            0, 0, 0
        };
        int ai1[] = 
        {
            0, 0, 0
        };
        // Cell elements start after one header byte. j1 and k1 must be at most 3.
        int l1 = ++i;
        for (int i2 = 0; i2 < k1; i2++)
        {
            for (int j2 = 0; j2 < j1; j2++)
            {
                if (i2 == 0)
                {
                    ai[j2] = measureWidth(i);
                }
                if (j2 == 0)
                {
                    ai1[i2] = measureHeight(i);
                }
                i += elementSize(i);
            }

        }

        int k3 = l1;
        int l3 = k;
        for (int i3 = 0; i3 < k1; i3++)
        {
            int j3 = 1;
            if (i3 == 1)
            {
                // Middle cells repeat to fill the span, and the last cell is then pinned to the
                // far edge. For span 100 and widths 8,10,8: (100-16)/10+1 = 9 copies, overlapping
                // the end cell. A middle size of 0 throws ArithmeticException.
                j3 = ((i1 - (ai1[0] + ai1[2])) / ai1[1]) + 1;
            }
            int i4 = k3;
            for (; j3 > 0; j3--)
            {
                int k4 = j;
                // Each repeat of the middle row walks that row's elements again. After the loop,
                // k3 points at the next row.
                k3 = i4;
                for (int l4 = 0; l4 < j1; l4++)
                {
                    int i5 = 1;
                    if (l4 == 1)
                    {
                        i5 = ((l - (ai[0] + ai[2])) / ai[1]) + 1;
                    }
                    for (; i5 > 0; i5--)
                    {
                        drawElement(k3, false, k4, l3, ai[l4], ai1[i3], 0);
                        k4 += ai[l4];
                    }

                    if (l4 == 1)
                    {
                        k4 = (j + l) - ai[2];
                    }
                    k3 += elementSize(k3);
                }

                l3 += ai1[i3];
            }

            if (i3 == 1)
            {
                l3 = (k + i1) - ai1[2];
            }
        }

    }

    private static int measureWidth(int i)
    {
        int j = 0;
        switch (buffer[i] & 0xff)
        {
            default:
                break;

            case 1:
                j = getMetaByte(buffer[i + 2] & 0xff, buffer[i + 3] & 0xff);
                break;

            case 3:
                j = getImageWidth(buffer[i + 2] & 0xff);
                break;

            case 6:
                j = getImageWidth(buffer[i + 2] & 0xff) * (buffer[i + 3] & 0xff);
                break;

            case 5:
                j = buffer[i + 2] & 0xff;
                break;

            case 7:
            case 8:
            case 12:
                j = buffer[i + 2] & 0xff;
                break;

            case 11:
                i++;
                j += measureWidth(i);
                break;

            // Three consecutive elements form the first row of a 3x3 grid, and its widths add up.
            case 4:
            case 10:
                i++;
                for (int k = 0; k < 3; k++)
                {
                    j += measureWidth(i);
                    i += elementSize(i);
                }

                break;
            }
        return j;
    }

    private static int measureHeight(int i)
    {
        int j = 0;
        switch (buffer[i] & 0xff)
        {
            default:
                break;

            case 1:
                j = getMetaNextByte(buffer[i + 2] & 0xff, buffer[i + 3] & 0xff);
                break;

            case 3:
                j = getImageHeight(buffer[i + 2] & 0xff);
                break;

            case 6:
                j = getImageHeight(buffer[i + 2] & 0xff);
                break;

            case 5:
                j = buffer[i + 3] & 0xff;
                break;

            case 7:
            case 8:
            case 12:
                j = buffer[i + 3] & 0xff;
                break;

            case 10:
                i++;
                j += measureHeight(i);
                break;

            // Heights add up over the first element of each row, skipping 3 elements per row.
            case 4:
                i++;
                for (int k = 0; k < 3; k++)
                {
                    j += measureHeight(i);
                    for (int l = 0; l < 3; l++)
                    {
                        i += elementSize(i);
                    }

                }

                break;

            // Type 11 stacks three children vertically, so its width is the first child's and its
            // height is the sum. Type 10 is the reverse.
            case 11:
                i++;
                for (int k = 0; k < 3; k++)
                {
                    j += measureHeight(i);
                    i += elementSize(i);
                }

                break;
            }
        return j;
    }

}
