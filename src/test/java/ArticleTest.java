/*
 * Drives the article view of one base from start to finish through the Phone helpers, which open
 * screens, press keys, paint and wait. The class setup writes two solid 200 by 100 PNGs and a
 * ten-entry base whose bodies and tags each set up one case. It opens the base once and keeps its
 * WikiStore in a static field that every test shares. Tests run in name order and build on one
 * another: job08 creates Fresh and links it from NotesTwo, job09 changes the header colours, and
 * job10 walks through the Fresh link. show is the usual way in; pixel and rows read the painted
 * page.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 6 to 11 and 21 in the article view of one base: reading, links, creating, editing,
 * deleting, the full image view and the view keys.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ArticleTest {

    /**
     * Set once in open, so each test sees every change the tests before it made to the entries.
     */
    static WikiStore store;

    @BeforeClass
    public static void open() throws Exception {
        Phone.start();
        // One image is filled red and saved as pic.png, then refilled blue and saved as blue.png,
        // so rows can tell the two thumbnails apart by colour.
        BufferedImage picture = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
        Graphics g = picture.getGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 200, 100);
        ImageIO.write(picture, "png", new File(Phone.root, "pic.png"));
        g.setColor(Color.BLUE);
        g.fillRect(0, 0, 200, 100);
        ImageIO.write(picture, "png", new File(Phone.root, "blue.png"));
        StringBuilder words = new StringBuilder();
        // Sixty extra words, word0 to word59, make MainMenu longer than one page, so job06 can
        // page right to depth 2.
        for (int i = 0; i < 60; i++) {
            words.append(" word").append(i);
        }
        // Each row is one entry: a title, a body, three more fields, and last the tags, where
        // blank tags are a single space. The doubled backslash leaves a literal backslash-n in the
        // body. Lost's banner file, gone.png, is not written here, and blue.png is used only by
        // Shots.
        Phone.writeBase("test.wmb", new String[][] {
            {"MainMenu", "See [[Notes]] and [[other|Notes]] or NotesTwo 0123456789012 call.\\nNext [img[lien|pic.png]] end."
                + words, "duval", "202612011000", "202612011000", " "},
            {"Notes", "Notes text [[Missing]] here.", "duval", "202612021000", "202612021000", " "},
            {"NotesTwo", "Second notes.", "duval", "202612031000", "202612031000", " "},
            {"Banner", "Banner page.", "duval", "202612041000", "202612041000", "pub [Notes] ban [pic.png]"},
            {"Pub", "Pub page.", "duval", "202612041000", "202612041000", "pub [Shorter header]"},
            {"Shorter header", "Short.", "duval", "202612041000", "202612041000", "pub [Hi]"},
            {"Lost", "Lost banner.", "duval", "202612041000", "202612041000", "pub [Notes] ban [gone.png]"},
            {"*Task", "A task.", "duval", "202612051000", "202612051000", "home <PNoneP> <CNoneC> <DNoneD> <ANoneA>"},
            {"Typo", "Typo [maybe] [it] [ not closed", "duval", "202612061000", "202612061000", " "},
            {"Shots", "Blue [img[lien|blue.png]] end.", "duval", "202612061000", "202612061000", " "},
        });
        Phone.open("test.wmb");
        store = FileBrowser.knowledgeBase;
    }

    /** Shows the entry in a new article view, as the program does after its forms. */
    static ArticleCanvas show(final String title) throws Exception {
        // The screen shown before the call is kept so the wait needs a different object;
        // re-showing the entry already on screen still waits for the new view.
        final Object before = Phone.current();
        Phone.midlet.showEntry(store.indexOfTitle(title));
        Phone.waitFor(new Phone.Check() {
            public boolean ok() throws Exception {
                // All three must hold: a new screen, an ArticleCanvas, and the index the store
                // gives for the title.
                return Phone.current() != before && Phone.current() instanceof ArticleCanvas
                        && Phone.articleId() == store.indexOfTitle(title);
            }
        });
        // One paint before returning, so the view is laid out before a test reads links or
        // positions from it.
        Phone.paint();
        return (ArticleCanvas) Phone.current();
    }

    /** Where the next page starts, read between two paints, which rewrite it as they go. */
    static int nextPosition(final ArticleCanvas view) throws Exception {
        return Phone.serially(() -> view.nextPosition);
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        // getRGB gives packed ARGB; the mask drops the alpha byte so results compare with plain
        // 0xRRGGBB values such as 0xff0000.
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** The rows of the page's middle column in this colour, as a thumbnail fills them. */
    static int rows(Image page, int colour) {
        int rows = 0;
        // Only the column at width / 2 is scanned, one pixel per row; a thumbnail crossing the
        // middle adds one match for each row it covers, and the tests ask for at least 30.
        for (int y = 0; y < page.getHeight(); y++) {
            if (pixel(page, page.getWidth() / 2, y) == colour) {
                rows++;
            }
        }
        return rows;
    }

    @Test
    public void job06ReadsPagesLinksThumbnailsAndBanner() throws Exception {
        ArticleCanvas view = show("MainMenu");
        Image page = Phone.paint();
        // Both [[Notes]] and [[other|Notes]] give Notes, the bare NotesTwo is a link, the
        // thirteen-digit number becomes a tel: link and the image link gives its file name, five
        // links in page order.
        assertEquals(Arrays.asList("Notes", "Notes", "NotesTwo", "tel:0123456789012", "pic.png"), Phone.links());
        // The header colour at (2, 3), painted before job09 sets any colours.
        assertEquals(250, pixel(page, 2, 3));
        assertTrue("thumbnail rows", rows(page, 0xff0000) >= 30);
        // RIGHT pages forward to depth 2, past the first line's Notes links; LEFT comes back to
        // depth 1 with all five links.
        Phone.gameKey(Canvas.RIGHT);
        Phone.paint();
        assertEquals(2, view.pageDepth);
        assertFalse(Phone.links().contains("Notes"));
        Phone.gameKey(Canvas.LEFT);
        Phone.paint();
        assertEquals(1, view.pageDepth);
        assertEquals(5, Phone.links().size());

        show("Banner");
        Image banner = Phone.paint();
        // The header tags put Notes first, then the entry's own title; the red pixel at (2, 3)
        // matches the banner file pic.png.
        assertEquals(Arrays.asList("Notes", "Banner"), Phone.links());
        assertEquals(0xff0000, pixel(banner, 2, 3));

        show("Lost");
        // A banner file that does not exist still gives the same two links, and the view opens.
        assertEquals(Arrays.asList("Notes", "Lost"), Phone.links());

        final ArticleCanvas pub = show("Pub");
        // Pub's header links to Shorter header and scrolls, so marqueeOffset is read first and the
        // test waits for it to move.
        assertEquals(Arrays.asList("Shorter header", "Pub"), Phone.links());
        final int offset = pub.marqueeOffset;
        Phone.waitFor(() -> pub.marqueeOffset != offset);
        // The shorter header is painted in the same step as the FIRE that opens it, before the
        // marquee moves on.
        Phone.waitFor(() -> pub.marqueeOffset >= 3 && pub.marqueeOffset <= 10);
        // Press and paint run in one serial step so the marquee cannot move between them; a
        // nextPosition of 6, the length of Short., shows the view now holds Shorter header's whole
        // body.
        assertEquals("Short.".length(), (int) Phone.serially(() -> {
            pub.keyPressed(pub.getKeyCode(Canvas.FIRE));
            Phone.display().paint(Image.createImage(pub.getWidth(), pub.getHeight()).getGraphics());
            return pub.nextPosition;
        }));
    }

    @Test
    public void job06ShowsUnclosedBracketAndEachPictureOfUnlistedFiles() throws Exception {
        ArticleCanvas typo = show("Typo");
        // 30 is the full length of the Typo body: the unclosed [ neither swallows nor stops the
        // text that follows, and all of it fits on one page.
        assertEquals("Typo [maybe] [it] [ not closed".length(), nextPosition(typo));
        show("Shots");
        // blue.png is linked only from Shots, and its thumbnail still fills at least 30 middle
        // rows in blue.
        assertTrue("blue thumbnail rows", rows(Phone.paint(), 0x0000ff) >= 30);
    }

    @Test
    public void job07FollowsLinksAndGoesBack() throws Exception {
        ArticleCanvas view = show("MainMenu");
        // Starting on the first link, two DOWNs select NotesTwo, the third link.
        Phone.gameKey(Canvas.DOWN);
        Phone.gameKey(Canvas.DOWN);
        Phone.gameKey(Canvas.FIRE);
        Phone.waitForArticle("NotesTwo");
        // After a link is followed, the view offers previous, which leads back to MainMenu.
        assertTrue(Phone.hasCommand(view, "previous"));
        Phone.command("previous");
        Phone.waitForArticle("MainMenu");
        Phone.paint();

        // Captures the text of each message the emulator shows; the tel: link is checked by its
        // request text, since it opens no screen.
        final java.util.List<String> requests = new ArrayList<String>();
        org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                requests.add(text);
            }
        });
        // The two UPs land on the tel: link, whose number must appear in a captured message.
        Phone.gameKey(Canvas.UP);
        Phone.gameKey(Canvas.UP);
        Phone.gameKey(Canvas.FIRE);
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return requests.toString().contains("tel:0123456789012");
            }
        });
    }

    @Test
    public void job08CreatesFromMissingLinkAndFromNewArt() throws Exception {
        show("Notes");
        // The first link in Notes is its own title; Missing names no entry yet and is still listed
        // as a link.
        assertEquals(Arrays.asList("Notes", "Missing"), Phone.links());
        Phone.gameKey(Canvas.DOWN);
        Phone.gameKey(Canvas.FIRE);
        // Following a link to a missing entry opens an edit form titled with that name; End Edit
        // then creates the entry with the typed body.
        Form form = (Form) Phone.waitForTitle("Missing");
        FileBrowser.bodyField.setString("Now here");
        Phone.command("End Edit");
        Phone.waitForArticle("Missing");
        assertEquals("Now here", store.getText(store.indexOfTitle("Missing")));

        show("NotesTwo");
        Phone.command("new art");
        // new art opens a form with an empty title, whose first item is the title field.
        form = (Form) Phone.waitForTitle("");
        ((TextField) form.get(0)).setString("Fresh");
        FileBrowser.bodyField.setString("Back to NotesTwo");
        Phone.command("End Edit");
        Phone.waitForArticle("Fresh");
        // Creating Fresh from NotesTwo puts a space and [[Fresh]] before NotesTwo's old body, and
        // the new entry gets the four status tags.
        assertEquals(" [[Fresh]]Second notes.", store.getText(store.indexOfTitle("NotesTwo")));
        assertTrue(store.getTags(store.indexOfTitle("Fresh")).contains("<PNoneP> <CNoneC> <DNoneD> <ANoneA>"));
    }

    @Test
    public void job09EditsBodyTagsSettingsAndTaskStatus() throws Exception {
        show("MainMenu");
        Phone.command("edit");
        Phone.waitForTitle("MainMenu");
        // The tags field shows the stored blank tags, a single space.
        assertEquals(" ", FileBrowser.tagsField.getString());
        // Settings go into the tags as key=value; pairs. color2 65280 is 0x00ff00, which the next
        // paint shows at the header pixel.
        FileBrowser.tagsField.setString("writer=bob; color1=255; color2=65280;");
        Phone.command("End Edit");
        Phone.waitForArticle("MainMenu");
        assertEquals("bob", Phone.midlet.writerName);
        assertEquals("255", Phone.midlet.color1);
        assertEquals(0x00ff00, pixel(Phone.paint(), 2, 3));
        // The settings stay in the tags, and saving appends the four status tags after them.
        assertEquals("writer=bob; color1=255; color2=65280; <PNoneP> <CNoneC> <DNoneD> <ANoneA>",
                store.getTags(store.indexOfTitle("MainMenu")));

        show("*Task");
        Phone.command("edit");
        Form form = (Form) Phone.waitForTitle("*Task");
        // For a task the field holds only the free tags, home and a space; the status tags stay
        // out of it.
        assertEquals("home ", FileBrowser.tagsField.getString());
        // The status choice is the form's first item; index 1 writes Done after the free tags,
        // which leaves two spaces before Done.
        ChoiceGroup status = (ChoiceGroup) form.get(0);
        status.setSelectedIndex(1, true);
        Phone.command("End Edit");
        Phone.waitForArticle("*Task");
        assertTrue(store.getTags(store.indexOfTitle("*Task")).startsWith("home  Done <PNoneP>"));

        show("Banner");
        Phone.command("edit");
        Phone.waitForTitle("Banner");
        // An empty body is stored as empty, and after End Edit the program shows MainMenu, not
        // Banner.
        FileBrowser.bodyField.setString("");
        Phone.command("End Edit");
        Phone.waitForArticle("MainMenu");
        assertEquals("empty", store.getText(store.indexOfTitle("Banner")));
    }

    /** Deleting moves the last entry into the freed slot; going back finds it there. */
    @Test
    public void job10DeletesAndShowsPrevious() throws Exception {
        show("MainMenu");
        // This relies on job08: NotesTwo now starts with [[Fresh]], so FIRE on its first link
        // opens Fresh, and Fresh's body links back to NotesTwo.
        Phone.gameKey(Canvas.DOWN);
        Phone.gameKey(Canvas.DOWN);
        Phone.gameKey(Canvas.FIRE);
        Phone.waitForArticle("NotesTwo");
        Phone.paint();
        Phone.gameKey(Canvas.FIRE);
        Phone.waitForArticle("Fresh");
        Phone.paint();
        Phone.gameKey(Canvas.FIRE);
        Phone.waitForArticle("NotesTwo");
        // Fresh's date is read before the delete so the check below can show the moved entry kept
        // its fields.
        String freshDate = store.getDate(store.indexOfTitle("Fresh"));
        Phone.command("delete");
        // After the delete, indexOfTitle gives 0 for the deleted title.
        assertEquals(0, store.indexOfTitle("NotesTwo"));
        // The view goes back to Fresh, the entry shown before NotesTwo, at whatever index the move
        // gave it.
        assertEquals(store.indexOfTitle("Fresh"), Phone.articleId());
        assertEquals(freshDate, store.getDate(store.indexOfTitle("Fresh")));
    }

    @Test
    public void job11ShowsFullImageAndPansAndRotates() throws Exception {
        final ArticleCanvas view = show("MainMenu");
        // The selection is moved down and repainted until the selected link is the image.
        while (!"pic.png".equals(Phone.links().get(view.selectedLink))) {
            Phone.gameKey(Canvas.DOWN);
            Phone.paint();
        }
        Phone.gameKey(Canvas.FIRE);
        // FIRE on an image link turns on image mode 1 and does not leave the view.
        assertEquals(1, view.imageMode);
        Image full = Phone.paint();
        // A point 5 pixels in from the bottom-left corner of the full image is red from pic.png.
        assertEquals(0xff0000, pixel(full, 5, full.getHeight() - 5));
        Phone.gameKey(Canvas.RIGHT);
        // One RIGHT pans by 30 pixels.
        assertEquals(30, view.panX);
        Phone.gameKey(Canvas.FIRE);
        assertEquals(0, view.imageMode);
        // * sets landscape to 1; image mode also opens there, and after leaving it a second * sets
        // landscape back to 0.
        Phone.key('*');
        assertEquals(1, Phone.midlet.landscape);
        Phone.paint();
        Phone.gameKey(Canvas.FIRE);
        assertEquals(1, view.imageMode);
        Phone.paint();
        Phone.gameKey(Canvas.FIRE);
        Phone.key('*');
        assertEquals(0, Phone.midlet.landscape);
    }

    @Test
    public void job21KeysChangeFontHeaderAndOpenSearch() throws Exception {
        ArticleCanvas view = show("MainMenu");
        // The start of the next page shows how much text fits; after 3, less fits.
        int small = nextPosition(view);
        Phone.key('3');
        Phone.paint();
        assertTrue(nextPosition(view) < small);
        Phone.key('1');
        // The header pixel is read after 1, so the comparison after 9 starts from that header.
        int header = pixel(Phone.paint(), 2, 3);
        Phone.key('9');
        // 9 sets fullScreen to 0; it is pressed again before 7 opens the search form.
        assertEquals(0, Phone.midlet.fullScreen);
        assertNotSame(header, pixel(Phone.paint(), 2, 3));
        Phone.key('9');
        Phone.key('7');
        Phone.waitForTitle("Knowledge Base");
        // historySize is 1 once the search form is open.
        assertEquals(1, Phone.midlet.historySize);
    }
}
