import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

import org.junit.Test;

/**
 * Job 20: Exit saves a changed base as links only and quits.
 */
public class ExitTest {

    @Test
    public void exitSavesChangedBaseAsLinks() throws Exception {
        Phone.start();
        File base = Phone.writeBase("exit.wmb", new String[][] {
            {"MainMenu", "Start [img[lien|pic.png]]", "duval", "202612011000", "202612011000", " "},
        });
        Phone.open("exit.wmb");
        Phone.command("edit");
        Phone.waitForTitle("MainMenu");
        FileBrowser.bodyField.setString("Changed [img[lien|pic.png]]");
        Phone.command("End Edit");
        Phone.waitForArticle("MainMenu");
        Phone.key('7');
        Phone.waitForTitle("Knowledge Base");
        Phone.command("Exit");
        Phone.waitFor(() -> Phone.current() == null || !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof FileBrowser));
        DataInputStream in = new DataInputStream(new FileInputStream(base));
        assertEquals(1, in.readInt());
        assertEquals("MainMenu", in.readUTF());
        assertEquals("Changed [img[lien|pic.png]]", in.readUTF());
        for (int i = 0; i < 4; i++) {
            in.readUTF();
        }
        assertEquals(1001, in.readInt());
        assertEquals("file:///c/pic.png", in.readUTF());
        in.close();
    }
}
