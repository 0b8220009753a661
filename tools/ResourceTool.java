import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import javax.imageio.ImageIO;

/**
 * Writes the suite's resource files (src/main/resources) from the readable sources in res/.
 *
 *   java tools/ResourceTool.java res src/main/resources
 *
 * res/menuNN.menu + res/menuNN.texts -> /menuNN.bin + /menuNN.txb (menu scripts and text tables),
 * res/leagues.txt -> /leagueandteamdata.bin + /pd0.bin (leagues, clubs, players), res/misc.txt ->
 * /misc.bin, res/tree.txt -> /treedata.fmx, res/commentary.txt -> /export.fmx, res/countries.txt
 * -> /country.bin; the font sheet, the blank placeholder images the menus name and /whistle1.wav
 * are drawn here. The file layouts are those the game's loading code reads.
 */
public class ResourceTool {
    static File src;
    static File out;

    public static void main(String[] args) throws Exception {
        src = new File(args.length > 0 ? args[0] : "res");
        out = new File(args.length > 1 ? args[1] : "src/main/resources");
        out.mkdirs();
        writeFont();
        writeWav();
        for (int i = 0; i < 4; i++) {
            // the start-up logos: blank placeholders
            ImageIO.write(new BufferedImage(96, 48, BufferedImage.TYPE_INT_ARGB), "png", new File(out, "logo" + i + ".png"));
        }
        for (String stage : new String[] {"menu01", "menu02"}) {
            write(stage + ".txb", texts(read(stage + ".texts")));
            write(stage + ".bin", new Menu().compile(read(stage + ".menu")));
        }
        Leagues.write(read("leagues.txt"));
        write("misc.bin", misc(read("misc.txt")));
        write("treedata.fmx", tree(read("tree.txt")));
        write("export.fmx", commentary(read("commentary.txt")));
        write("country.bin", countries(read("countries.txt")));
    }

    // ---------------------------------------------------------------- files and bytes

    /** Reads a source file, following "include NAME" lines (names relative to res/). */
    static List<String> read(String name) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(new File(src, name).toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().startsWith("include ")) {
                lines.addAll(read(line.trim().substring(8).trim()));
            } else {
                lines.add(line);
            }
        }
        return lines;
    }

    static void write(String name, byte[] data) throws IOException {
        Files.write(new File(out, name).toPath(), data);
    }

    static final class Bytes extends ByteArrayOutputStream {
        Bytes b(int v) { write(v); return this; }
        Bytes le16(int v) { write(v); write(v >> 8); return this; }
        Bytes be16(int v) { write(v >> 8); write(v); return this; }
        Bytes le32(int v) { le16(v); le16(v >> 16); return this; }
        Bytes be32(int v) { be16(v >> 16); be16(v); return this; }
        Bytes bytes(byte[] v) { write(v, 0, v.length); return this; }
        void setLe16(int at, int v) { buf[at] = (byte) v; buf[at + 1] = (byte) (v >> 8); }
    }

    static byte[] latin1(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    /** Drops a comment: a line starting with '#', or " # " and what follows ("#N" names counter N). */
    static String strip(String line) {
        String t = line.trim();
        int hash = t.indexOf(" # ");
        return t.startsWith("#") ? "" : (hash >= 0 ? t.substring(0, hash) : t).trim();
    }

    static int num(String s) {
        s = s.trim();
        if (s.startsWith("0x")) {
            return (int) Long.parseLong(s.substring(2), 16);
        }
        return Integer.parseInt(s);
    }

    /** Parses "key=value" words after the first `skip` words; bare words map to "". */
    static Map<String, String> attrs(String[] words, int skip) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = skip; i < words.length; i++) {
            int eq = words[i].indexOf('=');
            map.put(eq < 0 ? words[i] : words[i].substring(0, eq), eq < 0 ? "" : words[i].substring(eq + 1));
        }
        return map;
    }

    /** Splits on blanks, keeping "quoted words" together (quotes removed). */
    static String[] words(String line) {
        List<String> list = new ArrayList<>();
        StringBuilder word = null;
        boolean quoted = false;
        for (char c : line.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                if (word == null) word = new StringBuilder();
            } else if (c == ' ' && !quoted) {
                if (word != null) list.add(word.toString());
                word = null;
            } else {
                if (word == null) word = new StringBuilder();
                word.append(c);
            }
        }
        if (word != null) list.add(word.toString());
        return list.toArray(new String[0]);
    }

    // ---------------------------------------------------------------- font, images, sound

    static final String GLYPHS;
    static {
        StringBuilder s = new StringBuilder();
        for (char c = 32; c < 127; c++) s.append(c);
        GLYPHS = s.append("\u00c6\u00c7\u00d1\u00df\u00e6\u00e7\u00f1").toString();
    }

    /**
     * /font.png and /font.dat: white glyphs on a transparent sheet; the meta is a 256-byte map
     * char -> glyph, then 6 bytes per glyph (w, h, sheet x, sheet y, x offset, y offset); the last
     * five glyphs are the accents acute, grave, circumflex, tilde and diaeresis.
     */
    static void writeFont() throws IOException {
        Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 10);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics fm = probe.createGraphics().getFontMetrics(font);
        int height = 11;
        int ascent = 9;
        String[] accents = {"\u00b4", "`", "^", "~", "\u00a8"};
        int count = GLYPHS.length() + accents.length;
        int perRow = 16; // sheet positions are stored in bytes
        BufferedImage sheet = new BufferedImage(perRow * 12, ((count + perRow - 1) / perRow) * height,
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = sheet.createGraphics();
        g.setFont(font);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setColor(Color.WHITE);
        Bytes meta = new Bytes();
        byte[] map = new byte[256];
        java.util.Arrays.fill(map, (byte) 255);
        Bytes records = new Bytes();
        for (int i = 0; i < count; i++) {
            boolean accent = i >= GLYPHS.length();
            String glyph = accent ? accents[i - GLYPHS.length()] : GLYPHS.substring(i, i + 1);
            int x = (i % perRow) * 12;
            int y = (i / perRow) * height;
            int w = Math.min(11, Math.max(2, fm.stringWidth(glyph)));
            g.setClip(x, y, 12, height);
            if (accent) {
                // accents are drawn 4 px high above the letter: the tool keeps their upper part
                g.drawString(glyph, x, y + ascent);
                records.b(w).b(3).b(x).b(y + 1).b(0).b(0);
            } else {
                g.drawString(glyph, x, y + ascent);
                map[GLYPHS.charAt(i) & 0xff] = (byte) i;
                records.b(w).b(height).b(x).b(y).b(0).b(height);
            }
        }
        meta.bytes(map).bytes(records.toByteArray());
        ImageIO.write(sheet, "png", new File(out, "font.png"));
        write("font.dat", meta.toByteArray());
    }

    /** A transparent placeholder of n frames side by side, with 4- or 6-byte frame records. */
    static void writeBlank(String name, int w, int h, int frames, int[] slots) throws IOException {
        BufferedImage image = new BufferedImage(w * frames, h, BufferedImage.TYPE_INT_ARGB);
        ImageIO.write(image, "png", new File(out, name + ".png"));
        Bytes meta = new Bytes();
        for (int i = 0; i < frames; i++) {
            meta.b(w).b(h).b(i * w).b(0);
            if (slots != null) {
                meta.b(slots[i * 2]).b(slots[i * 2 + 1]);
            }
        }
        write(name + ".dat", meta.toByteArray());
    }

    /** /whistle1.wav: a short 8 kHz 8-bit tone. */
    static void writeWav() throws IOException {
        int rate = 8000;
        int n = rate * 3 / 10;
        Bytes wav = new Bytes();
        wav.bytes(latin1("RIFF")).le32(36 + n).bytes(latin1("WAVEfmt ")).le32(16).le16(1).le16(1)
                .le32(rate).le32(rate).le16(1).le16(8).bytes(latin1("data")).le32(n);
        for (int i = 0; i < n; i++) {
            double warble = 2000 + 300 * Math.sin(2 * Math.PI * 30 * i / rate);
            wav.b(128 + (int) (60 * Math.sin(2 * Math.PI * warble * i / rate)));
        }
        write("whistle1.wav", wav.toByteArray());
    }

    // ---------------------------------------------------------------- text tables (.txb)

    /**
     * "@ID" starts table ID (0..253); each following line is one entry ("(empty)" for an empty
     * one). In an entry "{#N}" inserts counter N and "{@T.E}" entry E of table T (T >= 130).
     */
    static byte[] texts(List<String> lines) {
        Map<Integer, List<byte[]>> tables = new HashMap<>();
        List<byte[]> current = null;
        int longest = 0;
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("@")) {
                current = new ArrayList<>();
                if (tables.put(num(line.substring(1)), current) != null) {
                    throw new IllegalArgumentException("table twice: " + line);
                }
                continue;
            }
            byte[] entry = encodeText(line.equals("(empty)") ? "" : line);
            longest = Math.max(longest, entry.length);
            current.add(entry);
        }
        Bytes file = new Bytes();
        int header = 8;
        file.b(0).b(0).b(header - 2).b(0).b(0).b(0).le16(1024);
        int indexAt = file.size();
        for (int id = 0; id < 254; id++) file.le16(0);
        int empty = file.size();
        file.b(0);
        for (int id = 0; id < 254; id++) {
            List<byte[]> table = tables.get(id);
            if (table == null) {
                file.setLe16(indexAt + id * 2, empty);
                continue;
            }
            file.setLe16(indexAt + id * 2, file.size());
            file.b(table.size());
            for (byte[] entry : table) {
                file.le16(entry.length).bytes(entry);
            }
        }
        if (file.size() > 65535) throw new IllegalStateException("text file over 64 KiB");
        return file.toByteArray();
    }

    static byte[] encodeText(String text) {
        Bytes b = new Bytes();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '{') {
                int end = text.indexOf('}', i);
                String ref = text.substring(i + 1, end);
                if (ref.startsWith("#")) {
                    b.b('{').b(1).b(num(ref.substring(1)) + 1);
                } else {
                    String[] te = ref.substring(1).split("\\.");
                    int table = num(te[0]);
                    if (table < 130) throw new IllegalArgumentException("table below 130: " + text);
                    b.b('{').b(257 - table).b(num(te[1]) + 1);
                }
                i = end;
            } else {
                b.b(c);
            }
        }
        return b.toByteArray();
    }

    // ---------------------------------------------------------------- menu scripts (.bin)

    /**
     * The menu script compiler. Source lines (indentation nests nodes):
     *   start N
     *   sheet NAME font | sheet NAME none | sheet NAME blank W H [frames=N] [slots=x,y,x,y..]
     *   font NAME sheet=S line=L height=H [spacing=P] [extra=E]
     *   elem NAME text|wrap W H table=T entry=E font=F [frame=R] [hidden]
     *   elem NAME box W H [fill=RRGGBB] [line=RRGGBB] [shadow=RRGGBB] [nofill] [round=R] [hidden]
     *   elem NAME number digits=D [zeros] font=F [frame=R] [value=V] [hidden]
     *   elem NAME sprite sheet=S [meta=M] [frame=R] | image sheet=S [frame=R]
     *   elem NAME bar sheet=S tiles=T max=M [value=V] [frame=R]
     *   template NAME [PATCH..]          (patches applied when the instance is selected)
     *     NODE
     *   level N [font=F] [left=T] [right=T] [bottom=E] [labels=0xHH] [cursor] [range=A,B]
     *     counter K=V [menu] [n=COUNT] [wrap]
     *     vscan max=M height=H lines=A,B,..    hscan max=M value=V lines=A,B,..
     *     NODE
     *   NODE: group X Y W H [elem=E] [alt=E] [scroll] [hscroll]   (children indented)
     *         leaf X Y W H ELEM [left|right|center] [role=R]
     *         item TEMPLATE X Y W H [ELEM.FIELD=V|#C ..] [| move up=A down=B left=C right=D ctl=N]
     *              [| KEY ACTION [ARG] [if #C else ALT]] ..
     *   KEY: left right up down fire back ok zero; ACTION: save N, goto N, return, back, inc C,
     *   dec C, run A, store V M, event E.
     */
    static final class Menu {
        final Map<String, Integer> sheets = new LinkedHashMap<>();
        final List<String[]> sheetFiles = new ArrayList<>();
        final Map<String, Integer> fonts = new LinkedHashMap<>();
        final Bytes fontTable = new Bytes();
        final Map<String, Integer> elems = new LinkedHashMap<>();
        final Map<String, String> elemTypes = new HashMap<>();
        final List<byte[]> elemBytes = new ArrayList<>();
        final Map<String, Integer> templates = new LinkedHashMap<>();
        final List<byte[]> templateBytes = new ArrayList<>();
        final Map<Integer, byte[]> levels = new HashMap<>();
        int start;
        List<String> lines;
        int pos;

        static final String[] KEYS = {"left", "right", "up", "down", "fire", "back", "ok", "zero"};
        static final String[] ACTIONS = {"save", "goto", "return", "back", "inc", "dec", "run", "store", "", "", "event"};

        byte[] compile(List<String> source) throws IOException {
            lines = new ArrayList<>();
            for (String line : source) {
                if (!strip(line).isEmpty()) lines.add(line.replace("\t", "    "));
            }
            for (pos = 0; pos < lines.size();) {
                String[] w = words(strip(lines.get(pos)));
                int indent = indent(lines.get(pos));
                pos++;
                switch (w[0]) {
                    case "start": start = num(w[1]); break;
                    case "sheet": sheet(w); break;
                    case "font": font(w); break;
                    case "elem": elem(w); break;
                    case "template": {
                        Bytes t = new Bytes().b(0);
                        patches(t, w, 2, w.length);
                        node(t, indent);
                        templates.put(w[1], templates.size());
                        templateBytes.add(t.toByteArray());
                        break;
                    }
                    case "level": levels.put(num(w[1]), level(w, indent)); break;
                    default: throw new IllegalArgumentException("line " + lines.get(pos - 1));
                }
            }
            Bytes file = new Bytes();
            file.write(new byte[17], 0, 17);
            byte[] head;
            int images = file.size();
            file.b(sheetFiles.size());
            for (String[] f : sheetFiles) {
                for (String name : f) file.bytes(latin1(name)).b(0);
            }
            int max = levels.keySet().stream().mapToInt(Integer::intValue).max().orElse(-1);
            int segTable = file.size();
            file.b(max + 1);
            int segIndex = file.size();
            for (int i = 0; i <= max; i++) file.le16(0);
            int[] at = new int[max + 1];
            for (int i = 0; i <= max; i++) {
                if (levels.containsKey(i)) {
                    at[i] = file.size();
                    file.bytes(levels.get(i));
                }
            }
            // a level the script leaves out shows the start level
            for (int i = 0; i <= max; i++) file.setLe16(segIndex + i * 2, levels.containsKey(i) ? at[i] : at[start]);
            int tplTable = file.size();
            for (int i = 0; i < templateBytes.size(); i++) file.le16(0);
            for (int i = 0; i < templateBytes.size(); i++) {
                file.setLe16(tplTable + i * 2, file.size());
                file.bytes(templateBytes.get(i));
            }
            int area = file.size();
            int offsets = elemBytes.size() * 2;
            for (byte[] e : elemBytes) {
                file.le16(offsets);
                offsets += e.length;
            }
            for (byte[] e : elemBytes) file.bytes(e);
            int fontAt = file.size();
            file.bytes(fontTable.toByteArray());
            head = file.toByteArray();
            if (head.length > 65535) throw new IllegalStateException("menu over 64 KiB");
            put16(head, 2, segTable);
            put16(head, 4, tplTable);
            put16(head, 6, area);
            put16(head, 8, fontAt);
            put16(head, 12, images);
            head[16] = (byte) start;
            return head;
        }

        static void put16(byte[] b, int at, int v) {
            b[at] = (byte) v;
            b[at + 1] = (byte) (v >> 8);
        }

        static int indent(String line) {
            int i = 0;
            while (i < line.length() && line.charAt(i) == ' ') i++;
            return i;
        }

        void sheet(String[] w) throws IOException {
            sheets.put(w[1], sheets.size());
            switch (w[2]) {
                case "font": sheetFiles.add(new String[] {"/font.png", "", "/font.dat"}); break;
                case "none": sheetFiles.add(new String[] {"", "", ""}); break;
                case "blank": {
                    Map<String, String> a = attrs(w, 5);
                    int frames = a.containsKey("frames") ? num(a.get("frames")) : 1;
                    int[] slots = null;
                    if (a.containsKey("slots")) {
                        String[] s = a.get("slots").split(",");
                        slots = new int[s.length];
                        for (int i = 0; i < s.length; i++) slots[i] = num(s[i]);
                    }
                    writeBlank(w[1], num(w[3]), num(w[4]), frames, slots);
                    sheetFiles.add(new String[] {"/" + w[1] + ".png", "", "/" + w[1] + ".dat"});
                    break;
                }
                default: throw new IllegalArgumentException("sheet " + w[2]);
            }
        }

        int ref(Map<String, Integer> map, String name) {
            Integer v = map.get(name);
            if (v == null) {
                try {
                    return num(name);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("unknown name " + name);
                }
            }
            return v;
        }

        void font(String[] w) {
            Map<String, String> a = attrs(w, 2);
            fonts.put(w[1], fonts.size());
            fontTable.b(ref(sheets, a.get("sheet"))).b(num(a.get("line"))).b(num(a.get("height")))
                    .b(num(a.getOrDefault("spacing", "0"))).b(num(a.getOrDefault("extra", "0"))).b(255);
        }

        static int rgb(Bytes b, String hex) {
            int v = hex == null ? 0 : (int) Long.parseLong(hex, 16);
            b.b(v >> 16).b(v >> 8).b(v);
            return v;
        }

        void elem(String[] w) {
            Map<String, String> a = attrs(w, 3);
            int visible = a.containsKey("hidden") ? 0 : 1;
            Bytes e = new Bytes();
            switch (w[2]) {
                case "text":
                case "wrap":
                    a = attrs(w, 5);
                    e.b(w[2].equals("text") ? 7 : 8).b(a.containsKey("hidden") ? 0 : 1).b(num(w[3])).b(num(w[4]))
                            .b(num(a.get("table"))).b(num(a.get("entry"))).b(ref(fonts, a.get("font")))
                            .b(num(a.getOrDefault("frame", "0"))).b(0);
                    break;
                case "box": {
                    a = attrs(w, 5);
                    int flags = (a.containsKey("hidden") ? 0 : 1) | (a.containsKey("nofill") ? 2 : 0)
                            | (a.containsKey("round") ? 4 : 0);
                    e.b(5).b(flags).b(num(w[3])).b(num(w[4]));
                    rgb(e, a.get("fill"));
                    rgb(e, a.getOrDefault("line", a.get("fill")));
                    rgb(e, a.get("shadow"));
                    e.b((a.containsKey("shadow") ? 0x80 : 0) | num(a.getOrDefault("round", "0")));
                    break;
                }
                case "number":
                    e.b(12).b(visible).b(num(a.get("digits"))).b(a.containsKey("zeros") ? 1 : 0)
                            .b(ref(fonts, a.get("font"))).b(num(a.getOrDefault("frame", "0")))
                            .be32(num(a.getOrDefault("value", "0")));
                    break;
                case "sprite":
                    e.b(1).b(visible).b(ref(sheets, a.get("sheet"))).b(num(a.getOrDefault("meta", "0")))
                            .b(num(a.getOrDefault("frame", "0")));
                    break;
                case "image":
                    e.b(3).b(visible).b(ref(sheets, a.get("sheet"))).b(num(a.getOrDefault("frame", "0")));
                    break;
                case "bar":
                    e.b(6).b(visible).b(ref(sheets, a.get("sheet"))).b(num(a.get("tiles"))).b(num(a.get("max")))
                            .be32(num(a.getOrDefault("value", "0"))).b(num(a.getOrDefault("frame", "0")));
                    break;
                default: throw new IllegalArgumentException("elem " + w[2]);
            }
            elems.put(w[1], elems.size());
            elemTypes.put(w[1], w[2]);
            elemBytes.add(e.toByteArray());
        }

        /** Byte offset of a patchable field and its size. */
        int[] field(String type, String f) {
            switch (type + "." + f) {
                case "text.visible": case "wrap.visible": case "box.flags": case "number.visible":
                case "sprite.visible": case "image.visible": case "bar.visible": return new int[] {1, 1};
                case "text.table": case "wrap.table": return new int[] {4, 1};
                case "text.entry": case "wrap.entry": return new int[] {5, 1};
                case "text.font": case "wrap.font": case "number.font": return new int[] {6, 1};
                case "text.frame": case "wrap.frame": return new int[] {7, 1};
                case "text.w": case "wrap.w": case "box.w": return new int[] {2, 1};
                case "text.h": case "wrap.h": case "box.h": return new int[] {3, 1};
                case "box.fill": return new int[] {4, 3};
                case "box.line": return new int[] {7, 3};
                case "number.value": case "bar.value": return new int[] {6, 4};
                case "number.frame": return new int[] {5, 1};
                case "sprite.frame": case "sprite.meta": return new int[] {f.equals("meta") ? 3 : 4, 1};
                case "image.frame": return new int[] {3, 1};
                default: throw new IllegalArgumentException("field " + type + "." + f);
            }
        }

        /** Record list from words[from..to) of the form ELEM.FIELD=VALUE or ELEM.FIELD=#COUNTER. */
        void patches(Bytes b, String[] w, int from, int to) {
            List<String> list = new ArrayList<>();
            for (int i = from; i < to; i++) list.add(w[i]);
            b.b(list.size());
            for (String p : list) {
                int dot = p.indexOf('.');
                int eq = p.indexOf('=');
                String elem = p.substring(0, dot);
                int[] f = field(elemTypes.get(elem), p.substring(dot + 1, eq));
                String value = p.substring(eq + 1);
                b.b(ref(elems, elem)).b(f[0] - 1);
                if (value.startsWith("#")) {
                    b.b(0x80 | f[1]).b(num(value.substring(1)));
                } else {
                    int v = f[1] == 3 ? (int) Long.parseLong(value, 16) : num(value);
                    b.b(f[1]);
                    for (int k = f[1] - 1; k >= 0; k--) b.b(v >> (k * 8));
                }
            }
        }

        byte[] level(String[] w, int indent) {
            Map<String, String> a = attrs(w, 2);
            Bytes s = new Bytes();
            s.b(ref(fonts, a.getOrDefault("font", "0"))).b(0).b(num(a.getOrDefault("left", "0")))
                    .b(num(a.getOrDefault("right", "0"))).b(a.containsKey("bottom") ? ref(elems, a.get("bottom")) : 255)
                    .b(num(a.getOrDefault("labels", "0x35"))).b(a.containsKey("cursor") ? 1 : 0);
            Bytes counters = new Bytes();
            Bytes[] scans = {new Bytes(), new Bytes()};
            while (pos < lines.size() && indent(lines.get(pos)) > indent) {
                String[] c = words(strip(lines.get(pos)));
                if (c[0].equals("counter")) {
                    Map<String, String> ca = attrs(c, 2);
                    String[] kv = c[1].split("=");
                    int flags = num(ca.getOrDefault("n", "0")) | (ca.containsKey("menu") ? 0x40 : 0)
                            | (ca.containsKey("wrap") ? 0x80 : 0);
                    counters.b(num(kv[0])).b(flags).le32(num(kv[1]));
                } else if (c[0].equals("vscan") || c[0].equals("hscan")) {
                    Map<String, String> ca = attrs(c, 1);
                    String[] list = ca.get("lines").split(",");
                    Bytes sb = scans[c[0].equals("hscan") ? 0 : 1];
                    sb.b(3 + list.length * 2).b(num(ca.get("max")))
                            .le16(num(ca.getOrDefault("height", ca.getOrDefault("value", "0"))));
                    for (String l : list) sb.le16(num(l));
                } else {
                    break;
                }
                pos++;
            }
            byte[] cb = counters.toByteArray();
            s.b(cb.length).bytes(cb);
            String[] range = a.getOrDefault("range", "0,0").split(",");
            s.b(num(range[0])).b(num(range[1]));
            for (Bytes sb : scans) {
                byte[] bb = sb.toByteArray();
                if (bb.length == 0) s.b(0); else s.bytes(bb);
            }
            node(s, indent);
            return s.toByteArray();
        }

        /** Compiles the next line (indented deeper than `parent`) and its children. */
        void node(Bytes b, int parent) {
            String line = lines.get(pos);
            int indent = indent(line);
            if (indent <= parent) throw new IllegalArgumentException("node expected after line " + pos);
            pos++;
            try {
                node(b, line, indent);
            } catch (RuntimeException e) {
                throw new IllegalArgumentException(e + " in: " + line.trim(), e);
            }
        }

        void node(Bytes b, String line, int indent) {
            String[] parts = strip(line).split("\\|");
            String[] w = words(parts[0].trim());
            switch (w[0]) {
                case "group": {
                    Map<String, String> a = attrs(w, 5);
                    int type = (a.containsKey("elem") ? 0x80 : 0) | (a.containsKey("alt") ? 0x40 : 0)
                            | (a.containsKey("scroll") ? 0x20 : 0) | (a.containsKey("hscroll") ? 0x10 : 0);
                    b.b(type);
                    rect(b, w, 1);
                    List<Integer> children = new ArrayList<>();
                    int save = pos;
                    int count = 0;
                    while (pos < lines.size() && indent(lines.get(pos)) > indent) {
                        if (count == 0 || indent(lines.get(pos)) == children.get(0)) {
                            children.add(indent(lines.get(pos)));
                            count++;
                        }
                        pos++;
                    }
                    pos = save;
                    b.b(count);
                    if (a.containsKey("elem")) b.b(ref(elems, a.get("elem")));
                    if (a.containsKey("alt")) b.b(ref(elems, a.get("alt")));
                    if (a.containsKey("scroll")) b.b(0);
                    for (int i = 0; i < count; i++) node(b, indent);
                    break;
                }
                case "leaf": {
                    Map<String, String> a = attrs(w, 6);
                    int anchor = a.containsKey("right") ? 1 : a.containsKey("center") ? 2 : 0;
                    b.b(2);
                    rect(b, w, 1);
                    b.b(w[5].equals("none") ? 255 : ref(elems, w[5]));
                    b.b(anchor | (num(a.getOrDefault("role", "0")) << 2));
                    break;
                }
                case "item": {
                    boolean selectable = parts.length > 1;
                    b.b(3 | (selectable ? 0x80 : 0));
                    rect(b, w, 2);
                    b.b(ref(templates, w[1]));
                    patches(b, w, 6, w.length);
                    if (selectable) actions(b, parts);
                    break;
                }
                default: throw new IllegalArgumentException("node " + line);
            }
        }

        static void rect(Bytes b, String[] w, int from) {
            for (int i = 0; i < 4; i++) b.le16(num(w[from + i]));
        }

        void actions(Bytes b, String[] parts) {
            int op = 0;
            int ctl = 255;
            Bytes keys = new Bytes();
            for (int p = 1; p < parts.length; p++) {
                String[] w = words(parts[p].trim());
                if (w.length == 0) continue;
                if (w[0].equals("move")) {
                    Map<String, String> a = attrs(w, 1);
                    op |= (num(a.getOrDefault("up", "0")) & 63) | (num(a.getOrDefault("down", "0")) & 63) << 6
                            | (num(a.getOrDefault("left", "0")) & 63) << 12 | (num(a.getOrDefault("right", "0")) & 63) << 18;
                    if (a.containsKey("ctl")) ctl = num(a.get("ctl"));
                    continue;
                }
                int key = java.util.Arrays.asList(KEYS).indexOf(w[0]);
                int action = java.util.Arrays.asList(ACTIONS).indexOf(w[1]);
                if (key < 0 || action < 0) throw new IllegalArgumentException("action " + parts[p]);
                int arg = w.length > 2 && !w[2].equals("if") ? num(w[2]) : 0;
                int iff = java.util.Arrays.asList(w).indexOf("if");
                keys.b(action | key << 4 | (iff > 0 ? 0x80 : 0)).b(arg);
                if (iff > 0) keys.b(num(w[iff + 1].substring(1))).b(num(w[iff + 3]));
                if (action == 7) keys.b(num(w[3]));
            }
            byte[] kb = keys.toByteArray();
            b.le32(op | ctl << 24).b(kb.length).bytes(kb);
        }
    }

    // ---------------------------------------------------------------- misc.bin

    /** Lines "name v1 v2 ..." in file order; "word" lines hold one placeholder word each. */
    static byte[] misc(List<String> lines) {
        Bytes b = new Bytes();
        for (String raw : lines) {
            String line = strip(raw);
            if (line.isEmpty()) continue;
            String[] w = words(line);
            String kind = w[0];
            for (int i = 1; i < w.length; i++) {
                switch (kind) {
                    case "date": {
                        String[] d = w[i].split("/");
                        b.be16(num(d[0]) << 10 | num(d[1]) << 5 | num(d[2]));
                        break;
                    }
                    case "u8": b.b(num(w[i])); break;
                    case "u32": b.be32(num(w[i])); break;
                    case "word": b.b(w[i].length()).bytes(latin1(w[i])); break;
                    default: throw new IllegalArgumentException("misc " + line);
                }
            }
        }
        return b.toByteArray();
    }

    // ---------------------------------------------------------------- treedata.fmx

    /**
     * "root N" names the root node; "group ID first=ID next=ID field=F mask=M" and
     * "event ID action=A tick=T weight=W keyA=K keyB=K child=ID next=ID text=T stat=S minutes=M
     * flag=F" define nodes by id; "-" (or absent) is none.
     */
    static byte[] tree(List<String> lines) {
        Map<String, Integer> ids = new LinkedHashMap<>();
        List<String[]> nodes = new ArrayList<>();
        String root = null;
        for (String raw : lines) {
            String line = strip(raw);
            if (line.isEmpty()) continue;
            String[] w = words(line);
            if (w[0].equals("root")) {
                root = w[1];
            } else {
                ids.put(w[1], nodes.size());
                nodes.add(w);
            }
        }
        Bytes b = new Bytes().le32(nodes.size()).le32(ids.get(root));
        for (String[] w : nodes) {
            Map<String, String> a = attrs(w, 2);
            if (w[0].equals("group")) {
                b.le32(0x80000000 | id(ids, a.get("first")) | id(ids, a.get("next")) << 10
                        | num(a.getOrDefault("field", "0")) << 20);
                b.le32((int) Long.parseLong(a.get("mask").replace("0x", ""), 16));
            } else {
                b.le32(num(a.get("action")) | num(a.get("tick")) << 6 | num(a.getOrDefault("weight", "5")) << 13
                        | key(a.get("keyA")) << 18 | key(a.get("keyB")) << 24);
                b.le32(id(ids, a.get("child")) | id(ids, a.get("next")) << 10
                        | (a.containsKey("text") ? num(a.get("text")) : 1023) << 20);
                b.le16(num(a.getOrDefault("stat", "0")) | num(a.getOrDefault("minutes", "1")) << 5
                        | num(a.getOrDefault("flag", "0")) << 10);
            }
        }
        return b.toByteArray();
    }

    static int id(Map<String, Integer> ids, String name) {
        return name == null || name.equals("-") ? 1023 : ids.get(name);
    }

    static int key(String k) {
        return k == null || k.equals("-") ? 63 : num(k);
    }

    // ---------------------------------------------------------------- export.fmx, country.bin

    /** "ID text" lines; missing ids in between get an empty text. */
    static byte[] commentary(List<String> lines) {
        Map<Integer, String> texts = new HashMap<>();
        int max = -1;
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            int space = line.indexOf(' ');
            int id = num(line.substring(0, space));
            texts.put(id, line.substring(space + 1).trim());
            max = Math.max(max, id);
        }
        Bytes b = new Bytes().le32(max + 1);
        for (int i = 0; i <= max; i++) {
            byte[] t = latin1(texts.getOrDefault(i, ""));
            b.le32(t.length).bytes(t);
        }
        return b.toByteArray();
    }

    /** One name per line, in index order; the table is padded to the 603 bytes the game copies. */
    static byte[] countries(List<String> lines) {
        Bytes b = new Bytes().b(0);
        for (String raw : lines) {
            String line = strip(raw);
            if (!line.isEmpty()) b.b(line.length()).bytes(latin1(line));
        }
        while (b.size() < 604) b.b(0);
        if (b.size() > 604) throw new IllegalStateException("country names over 603 bytes");
        return b.toByteArray();
    }

    // ---------------------------------------------------------------- leagues and players

    /**
     * res/leagues.txt: "league NAME country=C [prize=P]" (the last one named "builtin" is the
     * built-in set of clubs), then its "club NAME kit=K stadium=S tactic=T strength=N [spares=X]"
     * lines; "free N" adds N players in no club; "seed N" seeds the player generator. Each club
     * gets 17 generated players (11 starters, 6 reserves) plus its spares, with skills around its
     * strength; players are written to /pd0.bin.
     */
    static final class Leagues {
        static final String[] FIRST = {"Al", "Ben", "Carl", "Dan", "Ed", "Finn", "Gus", "Hal", "Ian", "Jon", "Kai",
                "Leo", "Max", "Ned", "Olly", "Pat", "Rob", "Sam", "Tom", "Vic", "Walt", "Zak"};
        static final String[] LAST = {"Abbot", "Baker", "Clark", "Dunn", "Ellis", "Ford", "Grant", "Hale", "Irwin",
                "Jones", "Kerr", "Lane", "Mason", "Nash", "Owens", "Price", "Quinn", "Reed", "Shaw", "Todd", "Usher",
                "Vance", "Walsh", "Young"};
        // squad positions 0..10 for the 17 squad places: keeper, defenders, midfield, forwards
        static final int[] SQUAD = {0, 1, 2, 2, 3, 5, 6, 6, 7, 9, 8, 0, 2, 4, 6, 8, 9};

        static void write(List<String> lines) throws IOException {
            List<byte[]> players = new ArrayList<>();
            Random random = new Random(1);
            int country = 0;
            List<Integer> counts = new ArrayList<>();
            List<Bytes> bodies = new ArrayList<>();
            Bytes body = null;
            List<String> heads = new ArrayList<>();
            int free = 0;
            for (String raw : lines) {
                String line = strip(raw);
                if (line.isEmpty()) continue;
                String[] w = words(line);
                Map<String, String> a = attrs(w, 2);
                switch (w[0]) {
                    case "seed": random = new Random(num(w[1])); break;
                    case "free": free = num(w[1]); break;
                    case "league": {
                        body = new Bytes();
                        bodies.add(body);
                        country = num(a.get("country"));
                        heads.add(w[1] + "\u0000" + (country << 4 | num(a.getOrDefault("prize", "0"))));
                        counts.add(0);
                        break;
                    }
                    case "club": {
                        counts.set(counts.size() - 1, counts.get(counts.size() - 1) + 1);
                        byte[] name = latin1(w[1]);
                        if (name.length > 8) throw new IllegalArgumentException("club name over 8: " + w[1]);
                        int strength = num(a.get("strength"));
                        int spares = num(a.getOrDefault("spares", "0"));
                        body.b(128 + name.length).bytes(name).b(num(a.get("kit"))).b(num(a.get("stadium")))
                                .b(num(a.get("tactic"))).b(strength).b(17 + spares);
                        for (int i = 0; i < 17 + spares; i++) {
                            int position = i < 17 ? SQUAD[i] : random.nextInt(10);
                            body.be16(players.size());
                            players.add(player(random, players.size(), position, strength - (i < 11 ? 0 : 6), country));
                        }
                        // captain, penalty, free-kick and corner takers: squad places 9, 10, 8, 7
                        body.b(9).b(10).b(8).b(7);
                        break;
                    }
                    default: throw new IllegalArgumentException("leagues " + line);
                }
            }
            for (int i = 0; i < free; i++) {
                players.add(player(random, players.size(), random.nextInt(10), 60 + random.nextInt(20), random.nextInt(8)));
            }
            Bytes file = new Bytes().b(heads.size());
            for (int r = 0; r < heads.size(); r++) {
                String[] h = heads.get(r).split("\u0000");
                file.b(h[0].length()).bytes(latin1(h[0])).b(counts.get(r)).b(num(h[1]));
                file.bytes(bodies.get(r).toByteArray());
            }
            ResourceTool.write("leagueandteamdata.bin", file.toByteArray());
            Bytes pd = new Bytes().be16(players.size()).be16(players.size());
            for (byte[] p : players) pd.bytes(p);
            ResourceTool.write("pd0.bin", pd.toByteArray());
        }

        /** One player record: name header and bytes, skills as nibbles + 5, position, nationality, age, value. */
        static byte[] player(Random random, int id, int position, int strength, int country) {
            String name = LAST[(id * 7 + id / LAST.length) % LAST.length];
            String first = FIRST[(id * 5 + id / FIRST.length) % FIRST.length];
            byte[] n = latin1((first.charAt(0) + name).toLowerCase());
            Bytes b = new Bytes().b(n.length | 0x20).bytes(n);
            int base = Math.max(0, Math.min(15, (strength - 40) / 4));
            int[] skill = new int[7];
            for (int i = 0; i < 7; i++) {
                skill[i] = Math.max(0, Math.min(15, base + random.nextInt(5) - 2));
            }
            b.b(skill[0] | skill[1] << 4).b(skill[2] | skill[3] << 4).b(skill[4] | skill[5] << 4)
                    .b(skill[6] | position << 4).b(country).b(18 + random.nextInt(16)).b(1 + base / 2 + random.nextInt(3));
            return b.toByteArray();
        }
    }
}
