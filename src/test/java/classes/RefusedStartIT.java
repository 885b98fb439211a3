/*
 * Checks that starting the game from a copy of the built descriptor, whose MIDlet-1 line names
 * another icon, ends the MIDlet.
 */
package classes;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

/** The registration check ends a MIDlet whose descriptor is another one's. */
public class RefusedStartIT {
    @Test
    public void anotherMidlet1DescriptorEndsTheMidlet() throws Exception {
        String jad = new String(java.nio.file.Files.readAllBytes(new File("target/brat2.jad").toPath()), "UTF-8");
        File other = File.createTempFile("other", ".jad");
        other.deleteOnExit();
        FileOutputStream out = new FileOutputStream(other);
        // replaceFirst rewrites only the first MIDlet-1 line, and [^\n]* stops at the line end, so
        // every other attribute stays as built.
        out.write(jad.replaceFirst("MIDlet-1: [^\n]*", "MIDlet-1: Russian Mafia, /other.png, brat2.Brat2").getBytes("UTF-8"));
        out.close();
        Phone.start(other.getPath());
        assertTrue(Phone.ended());
    }
}
