/*
 * Checks FileBrowser's storage rules by calling its methods directly on a base opened once in a
 * running emulator. The tests cover saving and reloading a base with its linked files, splitting
 * task markers into edit-form popups, resolving media names, and turning date text into time
 * stamps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, through the program's own methods in a running FileBrowser:
 * the base file round trip, the tag markers, file names and time stamps.
 */
public class RulesTest {

    /**
     * Shared by all tests; the round-trip test replaces the store that the later tests read.
     */
    static FileBrowser browser;

    @BeforeClass
    public static void open() throws Exception {
        browser = Phone.start();
        Phone.writeBase("rules.wmb", new String[][] {
            {"MainMenu", "Start", "duval", "202612011000", "202612011000", " "},
        });
        Phone.open("rules.wmb");
    }

    @Test
    public void baseRoundTripKeepsEntriesAndLinkedFilesOfEveryKind() throws Exception {
        new File(Phone.root, "other").mkdirs();
        new FileOutputStream(new File(Phone.root, "other/clip.gif")).close();
        WikiStore store = FileBrowser.knowledgeBase;
        store.addEntry("Trip", "bob", "202612021000", "See [[lien|clip.gif]] and [img[lien|pic.png]]", "travel");
        store.setDate("Trip", "202612031000");
        // clip.gif is added from c/other, yet after the round trip the test expects its path
        // beside the base in c/.
        store.addImage(null, "file:///c/other/clip.gif", 0);
        store.resolveImagePath("pic.png");
        // unused.png is linked by no entry text, and the count of 2 below shows it is not kept
        // across save and load.
        store.resolveImagePath("unused.png");
        browser.skipMediaData = 1;
        browser.saveBase();

        // A fresh store is installed so that loadBase has to rebuild every entry and file from the
        // saved file alone.
        FileBrowser.knowledgeBase = new WikiStore(browser, "vide");
        browser.loadBase();
        store = FileBrowser.knowledgeBase;
        // The added entry reloads as the last one, at index entryCount.
        assertEquals(WikiStore.entryCount, store.indexOfTitle("Trip"));
        int trip = store.indexOfTitle("Trip");
        assertEquals("See [[lien|clip.gif]] and [img[lien|pic.png]]", store.getText(trip));
        assertEquals("bob", store.getModifier(trip));
        assertEquals("202612021000", store.getCreated(trip));
        assertEquals("202612031000", store.getDate(trip));
        assertEquals("travel", store.getTags(trip));
        assertEquals(2, WikiStore.getFileCount());
        assertEquals("file:///c/clip.gif", store.getFilePath(store.findFileIndex("clip.gif")));
        assertEquals("file:///c/pic.png", store.getFilePath(store.findFileIndex("pic.png")));
    }

    @Test
    public void editFormSplitsTagMarkersIntoPopups() throws Exception {
        WikiStore store = FileBrowser.knowledgeBase;
        store.addEntry("*Plan", "bob", "202612041000", "Plan it", "home <PBuildP> <CWorkC> <DNoneD> <AJaneA> <E86400000E>");
        store.setDate("*Plan", "202612041000");
        browser.openArticleForm(store.indexOfTitle("*Plan"));
        Form form = (Form) Phone.waitForTitle("*Plan");
        // The markers are cut out of the tags field, leaving "home ". Each marker fills its own
        // popup: C goes to item 1, P to 2, D to 3, A to 4, and E to the date field as 86400000 ms.
        // Item 0 shows "Active".
        assertEquals("home ", FileBrowser.tagsField.getString());
        assertEquals("Active", ((ChoiceGroup) form.get(0)).getString(0));
        assertEquals("Build", ((ChoiceGroup) form.get(2)).getString(0));
        assertEquals("Work", ((ChoiceGroup) form.get(1)).getString(0));
        assertEquals("None", ((ChoiceGroup) form.get(3)).getString(0));
        assertEquals("Jane", ((ChoiceGroup) form.get(4)).getString(0));
        assertEquals(86400000L, ((DateField) form.get(5)).getDate().getTime());
    }

    @Test
    public void mediaNamesResolveBesideTheBaseOnce() throws Exception {
        WikiStore store = FileBrowser.knowledgeBase;
        int files = WikiStore.getFileCount();
        assertEquals("file:///c/song.mp3", store.resolveImagePath("song.mp3"));
        assertEquals("file:///c/song.mp3", store.resolveImagePath("song.mp3"));
        // A folder prefix is dropped: music/song.mp3 resolves to the same c/ path and file entry,
        // so the count grows by one only.
        assertEquals("file:///c/song.mp3", store.resolveImagePath("music/song.mp3"));
        assertEquals(files + 1, WikiStore.getFileCount());
        assertEquals(store.findFileIndex("song.mp3"), store.findFileIndex("file:///c/music/song.mp3"));
        assertEquals("notes.txt", store.resolveImagePath("notes.txt"));
        assertEquals("file:///e/voice.amr", store.resolveImagePath("file:///e/voice.amr"));
        // A missing image still yields an object rather than null.
        assertNotNull(store.loadImage("nowhere.png", 0));
    }

    @Test
    public void timestampsReadDateText() {
        // The result reads yyyyMMddHHmm: seconds are dropped and the zone name is not applied, so
        // CET 12:59 stays 1259.
        assertEquals("202403040905", FileBrowser.formatTimestamp("Mon Mar 04 09:05:07 GMT 2024"));
        assertEquals("202612311259", FileBrowser.formatTimestamp("Thu Dec 31 12:59:59 CET 2026"));
    }
}
