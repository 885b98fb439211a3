package classes;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Static helpers: text files and their wrapping, image packs, rectangles and random numbers.
 *
 * <p>An image pack (.fpi) holds a short count, then for each image its short id,
 * the int length of its PNG data and that data.
 */
final class Utils {
    // wrapping width of the text pages: the screen less a margin of 6 on either side
    private static final int PAGE_WIDTH = 116;

    /**
     * The table is indexed by (c - 0x410) % 32, so upper and lower case share an entry. An empty
     * entry drops the letter.
     */
    private static final String[] LATIN = {"a", "b", "v", "g", "d", "e", "zh", "z", "i", "y", "k", "l", "m", "n", "o", "p",
        "r", "s", "t", "u", "f", "kh", "ts", "ch", "sh", "shch", "", "y", "", "e", "yu", "ya"};

    private static final Random random = new Random();
    /**
     * The first getTick measures from class load.
     */
    private static long lastTick = System.currentTimeMillis();

    private Utils() {
    }

    private static InputStream open(String path) throws IOException {
        InputStream stream = Utils.class.getResourceAsStream(path);
        if (stream == null) {
            // A missing resource becomes an IOException carrying its path.
            throw new IOException(path);
        }
        return stream;
    }

    // The lines of a UTF-8 text file, from the given line on
    static String[] readLines(String path, int first) throws IOException {
        InputStreamReader reader = new InputStreamReader(open(path), "UTF-8");
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int c;
        while ((c = reader.read()) != -1) {
            if (c == '\n') {
                lines.addElement(line.toString());
                line.setLength(0);
            } else if (c != '\r' && c != 0xFEFF) {
                line.append((char) c);
            }
        }
        reader.close();
        // A last line with no newline is kept, and a trailing newline adds no empty line.
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }
        // A first beyond the line count gives a negative array size and throws.
        String[] result = new String[lines.size() - first];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) lines.elementAt(first + i);
        }
        return result;
    }

    // Breaks the text into lines no wider than width, between words
    static String[] wrapText(String text, int width, BitmapFont font) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int start = 0;
        // The <= lets the last word, after the last space, be taken. start then passes the length
        // by one and the loop ends.
        while (start <= text.length()) {
            int end = text.indexOf(' ', start);
            if (end < 0) {
                end = text.length();
            }
            String word = text.substring(start, end);
            // A word wider than width is not split; it gets a line of its own. Two spaces in a row
            // give an empty word, so the double space stays.
            if (line.length() > 0 && font.stringWidth(line.toString() + ' ' + word) > width) {
                lines.addElement(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0) {
                line.append(' ');
            }
            line.append(word);
            start = end + 1;
        }
        // The current line is always added, so an empty text gives one empty line. This is how
        // loadText keeps empty lines.
        lines.addElement(line.toString());
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    // Each of the texts wrapped, one after the other
    static String[] wrapLines(String[] texts, int width, BitmapFont font) {
        Vector wrapped = new Vector();
        for (int i = 0; i < texts.length; i++) {
            String[] lines = wrapText(texts[i], width, font);
            for (int k = 0; k < lines.length; k++) {
                wrapped.addElement(lines[k]);
            }
        }
        String[] result = new String[wrapped.size()];
        wrapped.copyInto(result);
        return result;
    }

    // A text file wrapped for the text pages; its empty lines stay
    static String[] loadText(String path, BitmapFont font) throws IOException {
        return wrapLines(readLines(path, 0), PAGE_WIDTH, font);
    }

    // The indices of the lines that are the marker
    static int[] findMarkers(String[] lines, String marker) {
        // A first pass counts the matches so the result array is sized exactly.
        int count = 0;
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].equals(marker)) {
                count++;
            }
        }
        int[] result = new int[count];
        for (int i = 0, k = 0; i < lines.length; i++) {
            if (lines[i].equals(marker)) {
                result[k++] = i;
            }
        }
        return result;
    }

    // Milliseconds since the previous call
    static int getTick() {
        long now = System.currentTimeMillis();
        // The int holds gaps of up to about 24 days.
        int elapsed = (int) (now - lastTick);
        lastTick = now;
        return elapsed;
    }

    static boolean overlaps(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {
        // Edges that only touch do not overlap: x1 0 with width 10 against x2 10 gives false.
        return x1 < x2 + width2 && x2 < x1 + width1 && y1 < y2 + height2 && y2 < y1 + height1;
    }

    // The distinct values among count values from index from, ascending; none is above max
    static short[] copyRange(short[] values, int from, int count, int max) {
        // Every value must lie in 0 to max, or present is indexed out of bounds.
        boolean[] present = new boolean[max + 1];
        int distinct = 0;
        for (int i = from; i < from + count; i++) {
            if (!present[values[i]]) {
                present[values[i]] = true;
                distinct++;
            }
        }
        short[] result = new short[distinct];
        // The scan stops once all distinct values are found. For example {5, 2, 5} with max 5
        // gives {2, 5}.
        for (int value = 0, k = 0; k < distinct; value++) {
            if (present[value]) {
                result[k++] = (short) value;
            }
        }
        return result;
    }

    /**
     * Loads the images of a pack: all of them, or those of the given ids. The result is indexed by image id:
     * [0] holds the images, [1] their mirror images for those whose flag is false (none without flags).
     */
    static Image[][] loadImageSets(String path, short[] ids, boolean[] flags) throws IOException {
        return loadPacks(new String[] {path}, ids, flags);
    }

    // As above, each image taken from whichever of the packs holds it
    static Image[][] loadImageSets(String[] paths, short[] ids, boolean[] flags) {
        try {
            return loadPacks(paths, ids, flags);
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    private static Image[][] loadPacks(String[] paths, short[] ids, boolean[] flags) throws IOException {
        Image[][] sets = new Image[2][];
        for (int p = 0; p < paths.length; p++) {
            DataInputStream data = new DataInputStream(open(paths[p]));
            short count = data.readShort();
            for (int i = 0; i < count; i++) {
                short id = data.readShort();
                int length = data.readInt();
                // flags is indexed by wanted: the image id when there are no ids, or the position
                // in ids when there are.
                int wanted = ids == null ? id : indexOf(ids, id);
                if (wanted < 0) {
                    data.skipBytes(length);
                    continue;
                }
                byte[] png = new byte[length];
                data.readFully(png);
                if (sets[0] == null || id >= sets[0].length) {
                    // without ids, room for this image and the rest of its pack, keeping those of the packs before
                    int size = ids == null ? id + count - i : ids[ids.length - 1] + 1;
                    // Both arrays grow to the same size, so [1] is indexed by the same id as [0].
                    for (int s = 0; s < 2; s++) {
                        Image[] grown = new Image[size];
                        if (sets[s] != null) {
                            System.arraycopy(sets[s], 0, grown, 0, sets[s].length);
                        }
                        sets[s] = grown;
                    }
                }
                Image image = Image.createImage(png, 0, png.length);
                sets[0][id] = image;
                if (flags != null && !flags[wanted]) {
                    sets[1][id] = Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR);
                }
            }
            data.close();
        }
        if (sets[0] == null) {
            // When no image is loaded, both entries share one empty array.
            sets[0] = sets[1] = new Image[0];
        }
        return sets;
    }

    private static int indexOf(short[] ids, short id) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                return i;
            }
        }
        return -1;
    }

    // The image squeezed to the width its turn by hdeg (-230 edge on, 0 face on) shows, for the intro's logo
    static Image transformImage(Image image, int hdeg) {
        int width = image.getWidth();
        int height = image.getHeight();
        // A width of 100 gives 50 at hdeg -115. At -230 it gives 0, which max raises to 1.
        int shown = Math.max(1, width * (230 + hdeg) / 230);
        int[] source = new int[width * height];
        image.getRGB(source, 0, width, 0, 0, width, height);
        int[] target = new int[shown * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < shown; col++) {
                // Nearest column sampling; col * width / shown always stays below width.
                target[row * shown + col] = source[row * width + col * width / shown];
            }
        }
        return Image.createRGBImage(target, shown, height, true);
    }

    // 0 to bound - 1
    static int randomInt(int bound) {
        // bound must be positive, or Random.nextInt throws.
        return random.nextInt(bound);
    }

    // low to high, both included
    static int randomInt(int low, int high) {
        // high must be at least low.
        return low + random.nextInt(high - low + 1);
    }

    // The text with its Cyrillic letters written in Latin ones
    static StringBuffer encode(String text) {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // 0x410 to 0x44F are the basic Cyrillic capitals and small letters; 0x401 and 0x451
            // are the capital and small Ё.
            if (c >= 0x410 && c <= 0x44F || c == 0x401 || c == 0x451) {
                String latin = c == 0x401 || c == 0x451 ? "yo" : LATIN[(c - 0x410) % 32];
                // Only the first letter is raised for a capital, as in "Zh". An empty entry is
                // skipped because substring(0, 1) would throw on it.
                if ((c < 0x430 || c == 0x401) && latin.length() > 0) {
                    latin = latin.substring(0, 1).toUpperCase() + latin.substring(1);
                }
                result.append(latin);
            } else {
                result.append(c);
            }
        }
        return result;
    }
}
