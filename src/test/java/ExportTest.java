/*
 * Checks that Export writes the media file into the base and that reopening the base restores it.
 * A 120000-byte pic.png, filled with the pattern i * 7 cast to byte, is linked from MainMenu;
 * after Export ends the program, the base is larger than the picture. With the picture deleted,
 * Phone.run and a new open write pic.png back byte for byte, and the base is then smaller than the
 * picture.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Job 20: Export saves the media data in the base, and opening it puts back missing files.
 */
public class ExportTest {

    @Test
    public void exportedBaseRestoresMissingFiles() throws Exception {
        Phone.start();
        byte[] picture = new byte[120000];
        for (int i = 0; i < picture.length; i++) {
            picture[i] = (byte) (i * 7);
        }
        File pic = new File(Phone.root, "pic.png");
        Files.write(pic.toPath(), picture);
        File base = Phone.writeBase("export.wmb", new String[][] {
            {"MainMenu", "Start [img[lien|pic.png]]", "duval", "202612011000", "202612011000", " "},
        });
        Phone.open("export.wmb");
        Phone.paint();
        Phone.key('7');
        Phone.waitForTitle("Knowledge Base");
        Phone.command("Export");
        Phone.waitFor(() -> !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof FileBrowser));
        assertTrue(base.length() > picture.length);
        assertTrue(pic.delete());

        Phone.run();
        Phone.open("export.wmb");
        assertArrayEquals(picture, Files.readAllBytes(pic.toPath()));
        assertTrue(base.length() < picture.length);
    }
}
