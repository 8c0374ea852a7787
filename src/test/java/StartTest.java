/*
 * Runs the start screens after a wrong code. The code form leads to the base chooser, the file
 * list shows only some bases, and choosing a folder creates a new base there. Tests run in name
 * order, and job 4 starts from the list job 2 left at its roots.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 1, 2 and 4 in restricted mode: the code form, a wrong code, the file list and text.wmb.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        new File(Phone.root, "sub").mkdirs();
        new File(Phone.root, "plain.wmb").createNewFile();
        new File(Phone.root, "mytext.wmb").createNewFile();
        new File(Phone.root, "wiki.html").createNewFile();
    }

    @Test
    public void job1WrongCodeGivesRestrictedMode() throws Exception {
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                // The code form may show before its text field is added, so the test waits for the
                // field.
                return ((Form) Phone.current()).get(0) instanceof TextField;
            }
        });
        TextField code = (TextField) ((Form) Phone.current()).get(0);
        assertEquals("SECRET CODE", code.getLabel());
        // "1" is a wrong code; the program still moves on, to the chooser with its Open command.
        code.setString("1");
        Phone.command("passeok");
        Phone.waitForTitle("Getting Knowledge Base");
        assertTrue(Phone.hasCommand(Phone.current(), "Open"));
    }

    @Test
    public void job2RestrictedListOffersOnlyTextBases() throws Exception {
        List roots = Phone.openFileList();
        assertEquals("c/;e/;", Phone.entries(roots));
        Phone.pick("c/");
        List c = (List) Phone.waitForTitle("c/");
        String shown = Phone.entries(c);
        assertTrue(shown, shown.startsWith(".."));
        // In c/, the test expects the folder and mytext.wmb to be offered, but not plain.wmb or
        // wiki.html.
        assertTrue(shown, shown.contains("sub/;") && shown.contains("mytext.wmb;"));
        assertFalse(shown, shown.contains("plain.wmb") || shown.contains("wiki.html"));
        Phone.pick("..");
        Phone.waitForTitle("/");
    }

    @Test
    public void job4RestrictedSelectMakesTextBase() throws Exception {
        // The file list is still shown at its roots, as job 2 left it.
        Phone.toRoot();
        Phone.pick("sub/");
        Phone.waitForTitle("c/sub/");
        // The select command on ".." inside c/sub/ creates sub/text.wmb and opens it. The new
        // base's MainMenu reads "Base Vide".
        Phone.pick("..", "select");
        Phone.waitForArticle("MainMenu");
        assertEquals("Base Vide", FileBrowser.knowledgeBase.getText(FileBrowser.knowledgeBase.indexOfTitle("MainMenu")));
        assertTrue(new File(Phone.root, "sub/text.wmb").exists());
    }
}
