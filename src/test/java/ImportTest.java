/*
 * Imports a TiddlyWiki HTML file through the file list and checks the base it makes. The file
 * starts with 220000 spaces, then a store area of three tiddler divs, then a script that also
 * contains the word tiddler; exactly three entries result. Picking wiki.html shows MainMenu and
 * saves wiki.wmb beside it. The checks trace the conversion: &#233; becomes é in a title and in
 * links to it, &quot; becomes a single quote, &lt;, &gt; and &amp; become their characters, tags
 * are kept, a file URL link keeps only its file name, and a literal backslash-n stays as written.
 * Key 7 then opens the search form, and searching for Coffee makes a result entry listing [[Café]]
 * with a day/month/year stamp and a backslash-n.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/**
 * Job 5: a TiddlyWiki file becomes a base saved beside it, shown on its MainMenu.
 */
public class ImportTest {

    @Test
    public void tiddlersBecomeEntriesOfSavedBase() throws Exception {
        Phone.start();
        char[] padding = new char[220000];
        Arrays.fill(padding, ' ');
        Writer html = new OutputStreamWriter(new FileOutputStream(new File(Phone.root, "wiki.html")), "UTF-8");
        html.write(padding);
        html.write("<div id=\"storeArea\">"
                + "<div tiddler=\"MainMenu\" modifier=\"jane\" modified=\"200701021200\" created=\"200701011200\" tags=\"\">"
                + "Go to [[Caf&#233;]] or [[pic|file:///e/photos/cat.jpg]]</div>"
                + "<div tiddler=\"Caf&#233;\" modifier=\"bob\" modified=\"200702031200\" created=\"200702011200\" tags=\"food place\">"
                + "Coffee &quot;strong&quot;\\nsecond line</div>"
                + "<div tiddler=\"Marks\" modifier=\"bob\" modified=\"200703031200\" created=\"200703011200\" tags=\"\">"
                + "1 &lt; 2 &amp;&amp; 3 &gt; 2, #4 is #</div>"
                + "</div><script>var tiddler = store.tiddlers;</script></body></html>");
        html.close();
        Phone.midlet.showKnowledgeBase();
        Phone.openFileList();
        Phone.toRoot();
        Phone.pick("wiki.html");
        Phone.waitForArticle("MainMenu");
        WikiStore store = FileBrowser.knowledgeBase;
        assertEquals(3, WikiStore.entryCount);
        int cafe = store.indexOfTitle("Café");
        assertEquals("bob", store.getModifier(cafe));
        assertEquals("200702031200", store.getCreated(cafe));
        assertEquals("food place", store.getTags(cafe));
        assertEquals("Coffee 'strong'\\nsecond line", store.getText(cafe));
        assertEquals("Go to [[Café]] or [[pic|cat.jpg]]", store.getText(store.indexOfTitle("MainMenu")));
        assertEquals("1 < 2 && 3 > 2, #4 is #", store.getText(store.indexOfTitle("Marks")));
        assertTrue(new File(Phone.root, "wiki.wmb").length() > 0);

        Phone.key('7');
        Form form = (Form) Phone.waitForTitle("Knowledge Base");
        ((TextField) form.get(0)).setString("Coffee");
        Phone.command("Search");
        Phone.waitForArticle("Search Result for Coffee");
        assertEquals(" [[Café]] 03/02/2007\\n", store.getText(Phone.articleId()));
    }
}
