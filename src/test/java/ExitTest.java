import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Job 20: Exit saves a changed base as links only and quits. Deleting an entry, deleting a link
 * (jobs 10, 13) and Purge (job 19) each count as a change.
 */
public class ExitTest {

    /** Checks that the last step marked the base as changed, then clears the mark as a save does. */
    static void changed() {
        // Exactly 1, not just non-zero.
        assertEquals(1, FileBrowser.modified);
        FileBrowser.modified = 0;
    }

    @Test
    public void exitSavesChangedBaseAsLinks() throws Exception {
        Phone.start();
        // An empty memo.amr is enough for its link to be deleted below.
        new FileOutputStream(new File(Phone.root, "memo.amr")).close();
        File base = Phone.writeBase("exit.wmb", new String[][] {
            {"MainMenu", "Start [img[lien|pic.png]] Gone [[lien|memo.amr]] end", "duval", "202612011000", "202612011000", " "},
            {"Gone", "To delete.", "duval", "202612021000", "202612021000", " "},
            {"*Chore", "Done already.", "duval", "202612031000", "202612031000", "Done <PNoneP> <CNoneC> <DNoneD> <ANoneA>"},
        });
        Phone.open("exit.wmb");
        assertEquals(0, FileBrowser.modified);
        Phone.paint();
        // DOWN moves from pic.png to Gone.
        Phone.gameKey(Canvas.DOWN);
        Phone.gameKey(Canvas.FIRE);
        Phone.waitForArticle("Gone");
        Phone.command("delete");
        Phone.waitForArticle("MainMenu");
        changed();
        Phone.paint();
        // With Gone deleted, DOWN now reaches the memo.amr link. Removing it leaves "Gone  end"
        // with two spaces.
        Phone.gameKey(Canvas.DOWN);
        Phone.paint();
        Phone.command("del link");
        changed();
        Phone.key('7');
        Phone.waitForTitle("Knowledge Base");
        Phone.command("Purge");
        assertEquals(1, FileBrowser.modified);

        // A base that cannot be written, as when the card is taken out, keeps the program running.
        File card = new File(Phone.root.getParentFile(), "c-out");
        // Renaming the root away makes the save fail, as a removed card would.
        assertTrue(Phone.root.renameTo(card));
        Phone.command("Exit");
        Phone.waitForTitle("Error");
        Phone.dismiss();
        Phone.waitForTitle("Knowledge Base");
        assertTrue(card.renameTo(Phone.root));
        Phone.command("Exit");
        Phone.waitFor(() -> Phone.current() == null || !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof FileBrowser));
        DataInputStream in = new DataInputStream(new FileInputStream(base));
        // Gone was deleted and Purge removed the Done task *Chore, so only MainMenu is left.
        assertEquals(1, in.readInt());
        assertEquals("MainMenu", in.readUTF());
        assertEquals("Start [img[lien|pic.png]] Gone  end", in.readUTF());
        for (int i = 0; i < 4; i++) {
            in.readUTF();
        }
        assertEquals(1001, in.readInt());
        // Only the resolved file URL is saved, not the picture's data.
        assertEquals("file:///c/pic.png", in.readUTF());
        in.close();
    }
}
