import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the game's data files ("i", "l", "p", "g0".."g10", "s", "b0") into the folder named by
 * the first argument, from strings.txt and questions.txt beside this file and the tables below.
 * Run by the build: java src/data/Generate.java target/classes
 */
public class Generate {
    static final File SRC = new File("src/data");

    // Bitmap fonts 3..7: size, bold, palette (0 white, 1 yellow for highlighted text), and the
    // line height where it is more than the glyphs need. The answer list scrolls by 37 pixels a
    // block, which is one line of fonts 3 and 4 and the 2 pixels of its frame.
    static final int[][] FONTS = {{11, 0, 0, 35}, {11, 1, 1, 35}, {14, 1, 0, 0}, {12, 0, 0, 0}, {13, 1, 1, 0}};
    /**
     * Glyph ids run from FIRST_GLYPH, with 94 per font because the space has no image: font f,
     * char c has id 137 + f * 94 + (c - 32) - 1, so '!' of font 0 is 137 and '~' of font 4 is 606.
     */
    static final int FIRST_GLYPH = 137;

    // Key lists: stored codes are MIDP key codes + 50 (arrows 49 48 47 46, select 45, soft keys
    // 44 and 43, keypad 2 4 5 6 8 as 100 102 103 104 106) and the codes that the game queues
    // for touches (108 up arrow, 109 down arrow, 110 left of a slider, 111 right of it, 112 left
    // corner, 113 right corner). 255 matches no key.
    static final int[][] KEYS = {
        {0, 49, 100}, {4, 48, 106}, {8, 47, 102}, {12, 46, 104}, // up, down, left, right
        {16, 45, 103, 44},                                       // fire
        {25, 43, 113},                                           // back and pause
        {27, 49, 100, 108}, {31, 48, 106, 109},                  // menu up, menu down
        {35, 45, 103, 44, 112},                                  // menu select; [35] is what taps send
        {40, 43, 113},                                           // menu back, "no"
        {50, 46, 104, 111}, {54, 47, 102, 110},                  // increase, decrease
    };

    // Options by id: type (1 submenu, 2 command, 3 game command, 4 toggle, 5 slider), param
    // (submenu, ropt byte, or 1 = ask first), visibility (2 hidden), label string.
    static final int[][] OPTIONS = {
        {0, 0, 2, 0},     // 0 unused
        {3, 0, 0, 15},    // 1 play
        {1, 4, 0, 12},    // 2 options
        {1, 3, 0, 13},    // 3 help
        {1, 6, 0, 14},    // 4 about
        {2, 0, 0, 7},     // 5 exit
        {3, 0, 0, 16},    // 6 high scores
        {2, 1, 0, 86},    // 7 reset all data
        {5, 0, 0, 28},    // 8 music volume
        {2, 1, 0, 91},    // 9 enable sound?
        {2, 0, 0, 8},     // 10 resume
        {3, 1, 0, 92},    // 11 quit game
        {2, 0, 0, 5},     // 12 back
        {2, 0, 0, 1},     // 13 yes
        {2, 0, 0, 2},     // 14 no
        {2, 0, 0, 90},    // 15 more games
        {3, 0, 0, 20},    // 16 continue
        {3, 0, 0, 21},    // 17 new game
        {3, 0, 0, 93},    // 18 5 rounds
        {3, 0, 0, 94},    // 19 10 rounds
        {3, 0, 0, 95},    // 20 20 rounds
        {3, 0, 0, 27},    // 21 survival
        {3, 0, 0, 22},    // 22 classic
        {3, 0, 0, 17},    // 23 trophies
        {4, 0, 0, 85},    // 24 sound on/off
        {3, 0, 0, 100},   // 25 2 players
        {3, 0, 0, 101},   // 26 3 players
        {3, 0, 0, 102},   // 27 4 players
        {0, 0, 2, 0},     // 28 unused
    };

    // Menus by id: kind (0 list, 1 text page, 2 own screen, 5 big list), title, then the option
    // ids (-1 spare), or for a text page 1 and its string. Menus 1, 5 and 15 are not used.
    static final int[][] MENUS = {
        {0, 11, 1, 6, 23, 2, 3, 4, 5, -1},  // 0 main; the spare slot takes "more games"
        null,
        {0, 83, 10, 2, 3, 11},              // 2 pause
        {1, 13, 1, 88},                     // 3 help
        {0, 12, 8, 24, 7},                  // 4 options
        null,
        {1, 14, 1, 89},                     // 6 about
        {5, 15, 16, 17},                    // 7 continue or new game
        {5, 19, 22, 21},                    // 8 game mode
        {2, 16},                            // 9 high scores
        {2, 17},                            // 10 trophies
        {2, 105},                           // 11 message
        {5, 103, 18, 19, 20},               // 12 rounds
        {5, 98, 25, 26, 27},                // 13 players
        {2, 0},                             // 14 player setup
        null,
    };

    // Images: id, width, height, then the transformed variants drawn.
    static final int[][] SET0 = {
        {0, 26, 26}, {1, 100, 60}, {2, 24, 12}, {3, 23, 32}, {4, 23, 32}, {5, 24, 12},
        {6, 8, 29}, {91, 115, 126}, {92, 99, 112}, {93, 115, 126}, {94, 64, 64},
        {95, 16, 16, 4, 5, 2}, {96, 61, 11, 2, 1, 3},
        {97, 12, 6}, {98, 12, 11}, {99, 12, 11}, {100, 6, 11}, {101, 6, 11}, {102, 12, 6},
        {103, 12, 11}, {104, 12, 11}, {105, 12, 6}, {106, 12, 11}, {107, 12, 11},
        {108, 6, 11}, {109, 6, 11}, {110, 12, 6}, {111, 12, 11}, {112, 12, 11},
        {121, 240, 320}, {132, 120, 120}, {133, 120, 120}, {134, 1, 1}, {135, 34, 58}, {136, 36, 58},
    };

    /**
     * File "i" is b, then s as big-endian shorts, then n as ints: 3894 + 2 * 4217 + 4 * 110 =
     * 12768 bytes.
     */
    public static void main(String[] args) throws IOException {
        File out = new File(args[0]);
        // The output folder may not exist yet.
        out.mkdirs();
        short[] s = new short[4217];
        byte[] b = new byte[3894];
        int[] n = new int[110];

        // key bindings
        for (int i = 0; i < 60; i++) s[i] = 255;
        // A key list starts at index k[0]: {16, 45, 103, 44} fills s[16..18]. Slots that no list
        // reaches keep 255. Lists must stay below 60, where the font starts begin.
        for (int[] k : KEYS) for (int j = 1; j < k.length; j++) s[k[0] + j - 1] = (short) k[j];

        // image sets: 0 menus and fonts, 1 splash logos, 2 game, 3 second background, 4..10 pictures
        List<List<byte[]>> sets = new ArrayList<>();
        for (int i = 0; i < 11; i++) sets.add(new ArrayList<byte[]>());
        // Covers ids 0..1256. The last picture bank, 6, ends at 1229 + 24 + 3 = 1256.
        int[] slotOf = new int[1257];
        int slot = 0;
        List<int[]> set0 = new ArrayList<>();
        for (int[] im : SET0) set0.add(im);
        set0.addAll(rows(49, 90, 100, 95));
        set0.addAll(rows(113, 120, 40, 40));
        set0.addAll(rows(122, 131, 120, 120));
        // s[1428..1438] hold the first slot of sets 0..10, and s[1439] holds the slot after the
        // last one.
        s[1428] = 0;
        slot = addBlank(sets.get(0), set0, slotOf, slot);
        // fonts: glyph images follow in set 0
        for (int f = 0; f < 5; f++) {
            Font font = new Font(Font.SANS_SERIF, FONTS[f][1] == 1 ? Font.BOLD : Font.PLAIN, FONTS[f][0]);
            FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(font);
            int h = fm.getAscent() + fm.getDescent();
            int line = Math.max(h, FONTS[f][3]);
            // A table height of 0 means the glyph height is used.
            b[3870 + f] = (byte) line;
            int start = f * 95;
            // Each of these five groups holds the glyph starts of fonts 0..4 and then their end.
            // Font 2 starts at 190, and the end written after the loop is 475.
            s[60 + f] = s[66 + f] = s[72 + f] = s[78 + f] = s[2921 + f] = (short) start;
            for (int i = 0; i < 95; i++) {
                char c = (char) (32 + i);
                // Width is at least 1 because BufferedImage throws on a zero width.
                int w = Math.max(1, fm.charWidth(c));
                s[84 + start + i] = (short) c;
                b[start + i] = (byte) w;
                // glyphs sit in the middle of a line that is higher than they are
                b[2580 + start + i] = (byte) ((line - h) / 2);
                // The space keeps its width and char entries but gets no image. Its image entry
                // stays 0, which is why ids are stored plus one.
                if (c == ' ') continue;
                int id = FIRST_GLYPH + f * 94 + i - 1;
                s[2927 + start + i] = (short) (id + 1);
                BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = img.createGraphics();
                g.setFont(font);
                g.setColor(Color.WHITE);
                g.drawString(String.valueOf(c), 0, fm.getAscent());
                byte[] px = new byte[w * h];
                for (int y = 0; y < h; y++)
                    for (int x = 0; x < w; x++)
                        px[y * w + x] = (byte) ((img.getRGB(x, y) >>> 24) >= 128 ? 1 : 0);
                // Glyph images follow the blank set 0 images directly, so slot++ stays in step
                // with the list.
                sets.get(0).add(image(w, h, FONTS[f][2], px, new int[0]));
                slotOf[id] = slot++;
            }
        }
        // End of the glyph range, 5 * 95 = 475, after the five starts.
        s[65] = s[71] = s[77] = s[83] = s[2926] = 5 * 95;
        s[1429] = (short) slot;
        slot = addBlank(sets.get(1), rows(1212, 1214, 200, 100), slotOf, slot);
        s[1430] = (short) slot;
        List<int[]> game = rows(7, 48, 99, 112);
        int[][] hud = {{1215, 100, 20, 4}, {1216, 64, 58}, {1217, 61, 58}, {1218, 61, 58}, {1219, 7, 14},
            {1220, 3, 14, 4}, {1221, 41, 26}, {1222, 7, 26, 4}};
        for (int[] im : hud) game.add(im);
        game.addAll(rows(1223, 1227, 26, 26));
        slot = addBlank(sets.get(2), game, slotOf, slot);
        s[1431] = (short) slot;
        slot = addBlank(sets.get(3), rows(1228, 1228, 240, 320), slotOf, slot);
        for (int bank = 0; bank < 7; bank++) {
            s[1432 + bank] = (short) slot;
            // Bank b holds the four picture ids 1229 + 4b .. 1232 + 4b.
            slot = addBlank(sets.get(4 + bank), rows(1229 + 4 * bank, 1232 + 4 * bank, 120, 90), slotOf, slot);
        }
        s[1439] = (short) slot;
        // ids that nothing draws share the first slot
        for (int id = 0; id < 1257; id++) s[1440 + id] = (short) slotOf[id];

        // sounds: every sound the game plays is the same short silent WAV, preloaded once
        byte[] wav = silentWav();
        int[] played = {4, 5, 6, 7, 8, 9, 12, 13, 14, 15, 18};
        s[2697] = 15;
        s[2698] = 4;
        for (int j = 0; j < 19; j++) n[72 + j] = 1000;
        for (int j : played) b[3875 + j] = 3;
        n[72 + 4] = n[72 + 5] = n[72 + 6] = 20000;
        n[72 + 7] = n[72 + 9] = n[72 + 18] = 3000;
        // 44 header bytes plus 800 samples, so 844.
        n[91 + 4] = wav.length;

        // menus and options
        int r = 0;
        // A record is kind, title, then either the text page's two values or a count and the
        // option ids. Menu 4 becomes 0, 12, 3, 8, 24, 7. All records take 66 of the 71 shorts
        // before s[2789].
        for (int m = 0; m < 16; m++) {
            int[] rec = MENUS[m];
            if (rec == null) {
                // A missing menu points at offset 0, the same as menu 0.
                s[2789 + m] = 0;
                continue;
            }
            s[2789 + m] = (short) r;
            s[2718 + r++] = (short) rec[0];
            s[2718 + r++] = (short) rec[1];
            if (rec[0] == 1) {
                s[2718 + r++] = (short) rec[2];
                s[2718 + r++] = (short) rec[3];
            } else {
                s[2718 + r++] = (short) (rec.length - 2);
                for (int i = 2; i < rec.length; i++) s[2718 + r++] = (short) rec[i];
            }
        }
        // 29 options of four shorts fill s[2805..2920], which ends just before the font starts at
        // 2921.
        for (int i = 0; i < OPTIONS.length; i++)
            for (int j = 0; j < 4; j++) s[2805 + 4 * i + j] = (short) OPTIONS[i][j];

        // strings: group 0 holds the 128 interface strings, groups 1..3 are empty and group 4 + b
        // holds the five strings of each of the ten question codes of bank b
        String[] str = new String[2553];
        for (int i = 0; i < str.length; i++) str[i] = "";
        // Each line is "index text". A line with no space, or an index of 2553 or more, throws.
        for (String line : lines("strings.txt")) {
            int sp = line.indexOf(' ');
            str[Integer.parseInt(line.substring(0, sp))] = unescape(line.substring(sp + 1));
        }
        List<String> qs = lines("questions.txt");
        for (int k = 0; k < qs.size(); k++) {
            // split drops trailing empty fields, so a line needs five non-empty fields or q[j]
            // throws.
            String[] q = qs.get(k).split("\\|");
            int code = k % 49 * 10 + k / 49;
            for (int j = 0; j < 5; j++) str[128 + code * 5 + j] = q[j];
        }
        s[1374] = 0;
        // Groups 1..3 start and end at 128, so they are empty.
        for (int g = 1; g <= 4; g++) s[1374 + g] = 128;
        for (int bank = 0; bank < 49; bank++) s[1378 + bank] = (short) (128 + 50 * bank);
        // End of bank 48, which therefore holds 25 strings, codes 480..484.
        s[1427] = 2553;
        ByteArrayOutputStream lOut = new ByteArrayOutputStream();
        DataOutputStream l = new DataOutputStream(lOut);
        for (int g = 0; g < 53; g++) {
            // n[g] is the byte offset of group g in "l". Empty groups share the offset of the next
            // group.
            n[g] = l.size();
            // writeUTF adds a two-byte length and throws on strings over 65535 encoded bytes.
            for (int i = s[1374 + g]; i < s[1375 + g]; i++) l.writeUTF(str[i]);
        }

        ByteArrayOutputStream iOut = new ByteArrayOutputStream();
        DataOutputStream tables = new DataOutputStream(iOut);
        tables.write(b);
        for (short v : s) tables.writeShort(v);
        for (int v : n) tables.writeInt(v);
        write(out, "i", iOut.toByteArray());
        write(out, "l", lOut.toByteArray());
        // palettes: 0 white, 1 yellow; entry 0 is always transparent
        write(out, "p", new byte[] {2, 2, (byte) 0xFF, (byte) 0xFF, 2, (byte) 0xFF, (byte) 0xE0});
        for (int set = 0; set < 11; set++) {
            ByteArrayOutputStream g = new ByteArrayOutputStream();
            for (byte[] im : sets.get(set)) g.write(im);
            write(out, "g" + set, g.toByteArray());
        }
        write(out, "s", wav);
        // picture of each question code from 339 up, 0..27
        byte[] b0 = new byte[146];
        // Code 339 + k gets picture k % 28, so code 367 gets picture 0. 146 entries reach code
        // 484, the last one.
        for (int k = 0; k < b0.length; k++) b0[k] = (byte) (k % 28);
        write(out, "b0", b0);
    }

    // Adds blank images (palette 0, every pixel transparent) and records the slot of each id.
    static int addBlank(List<byte[]> set, List<int[]> images, int[] slotOf, int slot) {
        for (int[] im : images) {
            int[] variants = new int[im.length - 3];
            System.arraycopy(im, 3, variants, 0, variants.length);
            set.add(image(im[1], im[2], 0, new byte[im[1] * im[2]], variants));
            slotOf[im[0]] = slot;
            slot += 1 + variants.length;
        }
        return slot;
    }

    static List<int[]> rows(int from, int to, int w, int h) {
        List<int[]> list = new ArrayList<>();
        for (int id = from; id <= to; id++) list.add(new int[] {id, w, h});
        return list;
    }

    /**
     * Layout is width and height as big-endian shorts, the palette, one byte per pixel, the
     * variant count, then the variants. A 16x16 image with three variants takes 265 bytes.
     */
    static byte[] image(int w, int h, int palette, byte[] pixels, int[] variants) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        try {
            d.writeShort(w);
            d.writeShort(h);
            d.writeByte(palette);
            d.write(pixels);
            d.writeByte(variants.length);
            for (int v : variants) d.writeByte(v);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return bytes.toByteArray();
    }

    // 8-bit mono PCM at 8000 Hz: a tenth of a second of silence.
    static byte[] silentWav() throws IOException {
        int samples = 800;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        // WAV fields are little-endian while DataOutputStream is big-endian, hence reverseBytes.
        d.writeBytes("RIFF");
        // The RIFF size excludes its first 8 bytes: 844 - 8 = 836.
        d.writeInt(Integer.reverseBytes(36 + samples));
        d.writeBytes("WAVEfmt ");
        d.writeInt(Integer.reverseBytes(16));
        d.writeShort(Short.reverseBytes((short) 1));
        d.writeShort(Short.reverseBytes((short) 1));
        d.writeInt(Integer.reverseBytes(8000));
        d.writeInt(Integer.reverseBytes(8000));
        d.writeShort(Short.reverseBytes((short) 1));
        d.writeShort(Short.reverseBytes((short) 8));
        d.writeBytes("data");
        d.writeInt(Integer.reverseBytes(samples));
        // 0x80 is the zero level of unsigned 8-bit PCM.
        for (int k = 0; k < samples; k++) d.writeByte(0x80);
        return bytes.toByteArray();
    }

    static List<String> lines(String name) throws IOException {
        List<String> list = new ArrayList<>();
        for (String line : Files.readAllLines(new File(SRC, name).toPath(), StandardCharsets.UTF_8))
            if (!line.startsWith("#") && !line.isEmpty()) list.add(line);
        return list;
    }

    static String unescape(String t) {
        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < t.length(); k++) {
            char c = t.charAt(k);
            if (c == '\\' && t.charAt(k + 1) == 'n') {
                sb.append('\n');
                k++;
            } else if (c == '\\' && t.charAt(k + 1) == 'u') {
                sb.append((char) Integer.parseInt(t.substring(k + 2, k + 6), 16));
                k += 5;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    static void write(File dir, String name, byte[] data) throws IOException {
        FileOutputStream f = new FileOutputStream(new File(dir, name));
        f.write(data);
        f.close();
    }
}
