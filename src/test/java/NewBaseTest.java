/*
 * Checks that a new, empty base can be made from the file list. At the root, the select command on
 * .. opens the DESTINATION form with the folder's path in its first field. Ok with a .txt name
 * leaves the same form on screen; with a .wmb name the base file is written and its MainMenu
 * shown, with entry 1 holding Base Vide.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/**
 * Job 4 in full mode: "select" in a folder asks for the base's name, and only a name ending
 * .wmb makes the base.
 */
public class NewBaseTest {

    @Test
    public void destinationFormMakesEmptyBase() throws Exception {
        Phone.start();
        Phone.midlet.showKnowledgeBase();
        Phone.openFileList();
        Phone.toRoot();
        Phone.pick("..", "select");
        Displayable form = Phone.waitForTitle("DESTINATION");
        TextField name = (TextField) ((Form) form).get(0);
        assertEquals("file:///c/", name.getString());
        name.setString("file:///c/new.txt");
        Phone.command("Ok");
        assertSame(form, Phone.current());
        name.setString("file:///c/new.wmb");
        Phone.command("Ok");
        Phone.waitForArticle("MainMenu");
        assertEquals("Base Vide", FileBrowser.knowledgeBase.getText(1));
        assertTrue(new File(Phone.root, "new.wmb").exists());
    }
}
