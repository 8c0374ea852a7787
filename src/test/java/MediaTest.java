/*
 * Exercises playing, recording, photos and linked files on one base. The setup writes the media
 * files to the card root and serves HTTP on a loopback port for the Web entry. Tests run in name
 * order on the shared store and screens, and each starts where the one before stopped: job13 adds
 * a voice link to Notes that job14 expects to close its text, and job15 opens the edit form of the
 * Notes view that job14 ends on. select moves the MainMenu selection to a link by name; newFiles
 * finds, by suffix, files the program wrote.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import com.sun.net.httpserver.HttpServer;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 12 to 15 through the media stand-ins: playing, recording, photos and linked files.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MediaTest {

    static WikiStore store;
    static String web;

    @BeforeClass
    public static void open() throws Exception {
        Phone.start();
        // Port 0 lets the system pick a free port; every path answers 200 with 5000 zero bytes,
        // and web holds the resulting base address used in the Web entry.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 5000);
            exchange.getResponseBody().write(new byte[5000]);
            exchange.close();
        });
        server.start();
        web = "http://localhost:" + server.getAddress().getPort();
        // song.wav, clip.3gp and anim.gif sit in the root; tune.mp3 and face.png go in other/ for
        // the picker in job15.
        write(new File(Phone.root, "song.wav"), 40000);
        write(new File(Phone.root, "clip.3gp"), 20000);
        write(new File(Phone.root, "anim.gif"), 10000);
        new File(Phone.root, "other").mkdirs();
        write(new File(Phone.root, "other/tune.mp3"), 10);
        write(new File(Phone.root, "other/face.png"), 10);
        // memo.amr holds only the AMR header line; job13 deletes it through its link.
        FileOutputStream amr = new FileOutputStream(new File(Phone.root, "memo.amr"));
        amr.write("#!AMR\n".getBytes("US-ASCII"));
        amr.close();
        // talk.amr is linked with a label other than lien and has no file; job13 shows that del
        // link leaves it in the text.
        Phone.writeBase("media.wmb", new String[][] {
            {"MainMenu", "Listen [[lien|song.wav]] watch [[lien|clip.3gp]] [[lien|anim.gif]] memo [[lien|memo.amr]] [[talk|talk.amr]] end.", "duval",
                "202612011000", "202612011000", " "},
            {"Notes", "Notes text.", "duval", "202612021000", "202612021000", " "},
            {"Web", "Tune [[lien|" + web + "/tune.mid]] page [[lien|" + web + "/page]] end.", "duval",
                "202612031000", "202612031000", " "},
        });
        Phone.open("media.wmb");
        store = FileBrowser.knowledgeBase;
    }

    static void write(File file, int size) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[size]);
        out.close();
    }

    static ArticleCanvas select(String link) throws Exception {
        Phone.waitForArticle("MainMenu");
        ArticleCanvas view = (ArticleCanvas) Phone.current();
        Phone.paint();
        // The test fails, naming the links, if 10 DOWNs do not reach the wanted link.
        for (int i = 0; !link.equals(Phone.links().get(view.selectedLink)); i++) {
            assertTrue(link + " not in " + Phone.links(), i < 10);
            Phone.gameKey(Canvas.DOWN);
            Phone.paint();
        }
        return view;
    }

    static String mainText() {
        return store.getText(store.indexOfTitle("MainMenu"));
    }

    static String[] newFiles(final String suffix) {
        // Names starting with song or memo are set up here, so what remains with the suffix is
        // what the program wrote in the root.
        return Phone.root.list((dir, name) -> name.endsWith(suffix) && !name.startsWith("song") && !name.startsWith("memo"));
    }

    @Test
    public void job12PlaysAudioAndVideo() throws Exception {
        // FIRE on an audio link plays inside the article view: end player appears and playerMode
        // is 1.
        final ArticleCanvas view = select("song.wav");
        Phone.gameKey(Canvas.FIRE);
        Phone.waitFor(() -> Phone.hasCommand(view, "end player"));
        assertEquals(1, Phone.midlet.playerMode);
        // The first play is left to finish by itself, which sets playerMode to 0 and removes end
        // player; the second is stopped with the command.
        Phone.waitFor(() -> Phone.midlet.playerMode == 0 && !Phone.hasCommand(view, "end player"));
        Phone.gameKey(Canvas.FIRE);
        Phone.waitFor(() -> Phone.hasCommand(view, "end player"));
        Phone.command("end player");
        assertEquals(0, Phone.midlet.playerMode);
        assertFalse(Phone.hasCommand(view, "end player"));

        select("clip.3gp");
        Phone.gameKey(Canvas.FIRE);
        // Video opens a player form titled with the file name and holding one item, which goes
        // back to the article view by itself.
        Form player = (Form) Phone.waitForTitle("clip.3gp");
        assertTrue(Phone.hasCommand(player, "end player"));
        assertEquals(1, player.size());
        Phone.waitFor(() -> Phone.current() instanceof ArticleCanvas);
        assertEquals(0, Phone.midlet.playerMode);

        // The GIF also opens its own titled screen and comes back with no player left running.
        select("anim.gif");
        Phone.gameKey(Canvas.FIRE);
        Phone.waitForTitle("anim.gif");
        Phone.waitFor(() -> Phone.current() instanceof ArticleCanvas);
        assertEquals(0, Phone.midlet.playerMode);

        final java.util.List<String> requests = new ArrayList<String>();
        // In the Web entry, the first link, a .mid file from the local server, plays and ends; the
        // second, with no media suffix, shows up as a request in a captured message.
        org.microemu.app.ui.Message.addListener((level, title, text, throwable) -> requests.add(text));
        Phone.midlet.showEntry(store.indexOfTitle("Web"));
        final ArticleCanvas web = Phone.waitForArticle("Web");
        Phone.paint();
        Phone.gameKey(Canvas.FIRE);
        Phone.waitFor(() -> Phone.hasCommand(web, "end player"));
        Phone.waitFor(() -> Phone.midlet.playerMode == 0 && !Phone.hasCommand(web, "end player"));
        Phone.gameKey(Canvas.DOWN);
        Phone.gameKey(Canvas.FIRE);
        Phone.waitFor(() -> requests.toString().contains(MediaTest.web + "/page"));
        Phone.waitFor(() -> Phone.midlet.playerMode == 0);
        // Leaves MainMenu on screen, where job13's select expects it.
        Phone.midlet.showEntry(store.indexOfTitle("MainMenu"));
    }

    @Test
    public void job13RecordsVoiceNotesAndDeletesLink() throws Exception {
        final ArticleCanvas view = select("song.wav");
        // record shows a debut alert; once it is dismissed the view is back, and save ends the
        // recording.
        Phone.command("record");
        Phone.waitForTitle("debut");
        Phone.dismiss();
        Phone.waitFor(() -> Phone.current() == view);
        Phone.command("save");
        // A recording made from the view is added to MainMenu on a new line, a literal
        // backslash-n, as a lien link to the new .wav file.
        Phone.waitFor(() -> mainText().contains("\\n[[lien|"));
        String[] recordings = newFiles(".wav");
        assertEquals(1, recordings.length);
        assertTrue(mainText(), mainText().contains("\\n[[lien|" + recordings[0] + "]]"));
        // More than 44 bytes, the size of a WAV header, so the file holds more than a bare header.
        assertTrue(new File(Phone.root, recordings[0]).length() > 44);

        Phone.waitForArticle("MainMenu");
        Phone.midlet.showEntry(store.indexOfTitle("Notes"));
        Phone.waitForArticle("Notes");
        Phone.command("edit");
        Phone.waitForTitle("Notes");
        // In the edit form the recording link is added to the body field after a space, not on a
        // new line.
        FileBrowser.bodyField.setString("Voice:");
        Phone.command("record");
        Phone.waitForTitle("debut");
        Phone.dismiss();
        Phone.waitForTitle("Notes");
        Phone.command("save");
        Phone.waitFor(() -> FileBrowser.bodyField.getString().startsWith("Voice: [[lien|"));
        Phone.command("End Edit");
        Phone.waitForArticle("Notes");
        Phone.midlet.showEntry(store.indexOfTitle("MainMenu"));
        select("memo.amr");
        // del link on memo.amr removes the link from the text and deletes the file; on talk.amr,
        // whose label is not lien, the link stays.
        assertTrue(Phone.hasCommand(Phone.current(), "del link"));
        Phone.command("del link");
        assertFalse(mainText().contains("memo.amr"));
        assertFalse(new File(Phone.root, "memo.amr").exists());
        select("talk.amr");
        Phone.command("del link");
        assertTrue(mainText().contains("[[talk|talk.amr]]"));
    }

    /** From the encoding list to the photo's Go, as CameraForm and PhotoCaptureForm ask. */
    static void takePhoto(String encoding) throws Exception {
        Phone.waitForTitle("select encoding");
        // Exactly two encodings are offered, png then jpeg.
        assertEquals("png;jpeg;", Phone.entries((List) Phone.current()));
        Phone.pick(encoding);
        Phone.waitForTitle(encoding);
        Phone.command("Capture");
        Phone.waitForTitle("valid");
        Phone.command("Go");
    }

    @Test
    public void job14TakesPhotosFromViewAndEditForm() throws Exception {
        Phone.midlet.showEntry(store.indexOfTitle("Notes"));
        Phone.waitForArticle("Notes");
        Phone.command("shot");
        takePhoto("png");
        Phone.waitForArticle("Notes");
        // One new PNG in the root, linked at the end of Notes after the voice link from job13 (the
        // ]] before it), and 160 pixels wide.
        String[] photos = newFiles(".png");
        assertEquals(1, photos.length);
        String notes = store.getText(store.indexOfTitle("Notes"));
        assertTrue(notes, notes.endsWith("]] [img[lien|" + photos[0] + "]]"));
        assertEquals(160, javax.imageio.ImageIO.read(new File(Phone.root, photos[0])).getWidth());

        // A photo that cannot be saved, as when the card is taken out, is not linked.
        Phone.command("shot");
        Phone.waitForTitle("select encoding");
        Phone.pick("png");
        Phone.waitForTitle("png");
        Phone.command("Capture");
        Phone.waitForTitle("valid");
        // Moving the root away makes the save at Go fail; the view comes back and Notes keeps its
        // text. The root is moved back before the check.
        File card = new File(Phone.root.getParentFile(), "c-out");
        assertTrue(Phone.root.renameTo(card));
        Phone.command("Go");
        Phone.waitForArticle("Notes");
        assertTrue(card.renameTo(Phone.root));
        assertEquals(notes, store.getText(store.indexOfTitle("Notes")));

        Phone.command("edit");
        final Displayable form = Phone.waitForTitle("Notes");
        FileBrowser.bodyField.setString("Photo:");
        // From the edit form a jpeg photo is saved with a .jpg name, and its image link goes into
        // the body field.
        Phone.command("shot");
        takePhoto("jpeg");
        Phone.waitFor(() -> Phone.current() == form);
        String[] jpegs = newFiles(".jpg");
        assertEquals(1, jpegs.length);
        assertEquals("Photo: [img[lien|" + jpegs[0] + "]]", FileBrowser.bodyField.getString());
        assertTrue(javax.imageio.ImageIO.read(new File(Phone.root, jpegs[0])) != null);
        Phone.command("End Edit");
        Phone.waitForArticle("Notes");
    }

    @Test
    public void job15LinksFilesInEditForm() throws Exception {
        Phone.command("edit");
        final Displayable form = Phone.waitForTitle("Notes");
        FileBrowser.bodyField.setString("Files:");
        Phone.command("Link");
        // Link opens the picker at the card root, c/.
        Phone.waitForTitle("c/");
        Phone.pick("other/");
        Phone.waitForTitle("c/other/");
        // The folder lists .. and then its two files, sorted.
        assertEquals("..;face.png;tune.mp3;", Phone.entries((List) Phone.current()));
        Phone.pick("tune.mp3");
        Phone.waitFor(() -> Phone.current() == form);
        // The second Link opens in other/, where the first one left off.
        Phone.command("Link");
        Phone.waitForTitle("c/other/");
        Phone.pick("face.png");
        Phone.waitFor(() -> Phone.current() == form);
        // Audio gets a lien link and the picture an img link, with two spaces between them.
        assertEquals("Files: [[lien|tune.mp3]]  [img[lien|face.png]]", FileBrowser.bodyField.getString());
        Phone.command("End Edit");
        Phone.waitForArticle("Notes");
        // Links keep only the file name; resolveImagePath finds tune.mp3 in other/ and gives its
        // full card path.
        assertEquals("file:///c/other/tune.mp3", store.resolveImagePath("tune.mp3"));
    }
}
