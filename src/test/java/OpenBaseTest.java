/*
 * Checks the full-mode file list and opening a base from it. With a folder, an HTML file, an MP3
 * and a base in the root, the list shows .. first, then the folder, the HTML file and the base,
 * but not the MP3. Picking the base shows its MainMenu with both entries loaded and an edit
 * command.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.List;

import org.junit.Test;

/**
 * Jobs 2 and 3 in full mode: the file list offers bases and TiddlyWiki files, and a base
 * opens on its MainMenu.
 */
public class OpenBaseTest {

    @Test
    public void fullModeListsBasesAndOpensOne() throws Exception {
        Phone.start();
        new File(Phone.root, "sub").mkdirs();
        new File(Phone.root, "wiki.html").createNewFile();
        new File(Phone.root, "song.mp3").createNewFile();
        Phone.writeBase("work.wmb", new String[][] {
            {"MainMenu", "Start page", "duval", "202612011000", "202612011000", " "},
            {"Notes", "Some notes", "duval", "202612021000", "202612021000", " "},
        });
        Phone.midlet.showKnowledgeBase();
        Phone.openFileList();
        Phone.toRoot();
        String shown = Phone.entries((List) Phone.current());
        assertEquals("..;sub/;wiki.html;work.wmb;", sortedAfterUp(shown));
        Phone.pick("work.wmb");
        Phone.waitForArticle("MainMenu");
        assertEquals(2, WikiStore.entryCount);
        assertTrue(Phone.hasCommand(Phone.current(), "edit"));
    }

    private static String sortedAfterUp(String entries) {
        // The first three characters, ..;, are dropped and the rest sorted, so
        // ..;wiki.html;sub/;work.wmb; comes back as ..;sub/;wiki.html;work.wmb; whatever order the
        // list used; split drops the empty piece after the last semicolon.
        String[] names = entries.substring(3).split(";");
        java.util.Arrays.sort(names);
        return "..;" + String.join(";", names) + ";";
    }
}
