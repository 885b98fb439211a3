/*
 * Tests Utils and BitmapFont against a font loaded from /fonts/font.ffp, without starting the
 * game. The checks cover word wrapping, reading text files from a given line, finding markers,
 * distinct sorted ranges, rectangle overlap and writing Cyrillic in Latin letters.
 */
package classes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

/** The rules of the texts and rectangles the game rests on. */
public class UtilsTest {
    private final BitmapFont font = new BitmapFont("/fonts/font.ffp", false);

    @Test
    public void textsWrapBetweenWordsWithinTheWidth() {
        String text = "Walk into the crate and kick it away.";
        // Each line fits in 60 pixels unless it is a single word, and the joined lines give back
        // the text.
        String[] lines = Utils.wrapText(text, 60, font);
        assertTrue(lines.length > 1);
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], font.stringWidth(lines[i]) <= 60 || lines[i].indexOf(' ') < 0);
        }
        assertEquals(text, Phone.join(lines));
        // a word wider than the line stays whole; an empty text is one empty line
        assertArrayEquals(new String[] {"Nothing", "unbreakable"}, Utils.wrapText("Nothing unbreakable", 10, font));
        assertArrayEquals(new String[] {""}, Utils.wrapText("", 100, font));
    }

    @Test
    public void aTextFileIsReadFromItsLineAndWrappedWithItsEmptyLines() throws IOException {
        String[] lines = Utils.readLines("/ru/strings.txt", 10);
        assertEquals(56, lines.length);
        assertEquals("Russian Mafia", lines[0]);
        String[] help = Utils.loadText("/en/help.txt", font);
        // loadText keeps the empty line that follows the soft-key help line.
        assertEquals("", help[Utils.findMarkers(help, "Soft keys: menu")[0] + 1]);
        try {
            Utils.readLines("/en/none.txt", 0);
            throw new AssertionError("read a file that is not there");
        } catch (IOException expected) {
        }
    }

    @Test
    public void markersAreFoundWhereverTheyStand() throws IOException {
        int[] briefs = Utils.findMarkers(Utils.readLines("/en/brief.txt", 0), "[brief]");
        assertEquals(9, briefs.length);
        assertEquals(0, briefs[0]);
        assertEquals(3, briefs[1]);
        assertEquals(0, Utils.findMarkers(new String[] {"a", "[briefs]"}, "[brief]").length);
    }

    @Test
    public void rangesGiveTheirDistinctValuesInOrder() {
        // The slice from index 1 holds 7, 2, 7, 5, 2, which comes back sorted and without repeats
        // as 2, 5, 7.
        assertArrayEquals(new short[] {2, 5, 7}, Utils.copyRange(new short[] {9, 7, 2, 7, 5, 2, 9}, 1, 5, 9));
    }

    @Test
    public void rectanglesThatOnlyTouchDoNotOverlap() {
        // Boxes are given as x, y, width, height: 0..10 and 9..14 share a pixel, while a box
        // starting at 10 only touches the edge.
        assertTrue(Utils.overlaps(0, 0, 10, 10, 9, 9, 5, 5));
        assertFalse(Utils.overlaps(0, 0, 10, 10, 10, 0, 5, 5));
        assertFalse(Utils.overlaps(0, 0, 10, 10, 0, 10, 5, 5));
    }

    @Test
    public void encodingWritesCyrillicInLatinLetters() {
        // Some letters become several Latin ones, as щ becomes shch, ж becomes zh and ё becomes
        // yo.
        assertEquals("Igray v Russkuyu Mafiyu!", Utils.encode("Играй в Русскую Мафию!").toString());
        assertEquals("Yozh, shchi", Utils.encode("Ёж, щи").toString());
    }
}
