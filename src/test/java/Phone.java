import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts FileBrowser in MicroEmulator on a scratch user.home and drives it as a user does:
 * commands by label, list picks, keys. One start a test class (each runs in its own JVM).
 */
final class Phone {

    /** The folder behind the file system root c/. */
    static File root;
    /** The folder that pim.dir names. */
    static File pim;
    static FileBrowser midlet;

    interface Check {
        boolean ok() throws Exception;
    }

    interface Step<T> {
        T run() throws Exception;
    }

    private Phone() {
    }

    /**
     * user.home is set before the host starts so the emulator's file system, and the roots c/ and
     * e/ made below, sit in a fresh temp folder; StartTest expects the root list to read exactly
     * "c/;e/;".
     */
    static FileBrowser start() throws Exception {
        File home = Files.createTempDirectory("filebrowser").toFile();
        System.setProperty("user.home", home.getPath());
        root = new File(home, ".microemulator/filesystem/c");
        root.mkdirs();
        new File(home, ".microemulator/filesystem/e").mkdirs();
        pim = new File(home, "pim");
        pim.mkdirs();
        System.setProperty("pim.dir", pim.getPath());
        // The host only sees these if they are set before run(); StubPlayer.commit reads
        // audio.encodings, so listing audio/x-wav here makes recordings WAV, not AMR.
        System.setProperty("supports.audio.capture", "true");
        System.setProperty("audio.encodings", "encoding=audio/x-wav encoding=amr");
        System.setProperty("video.snapshot.encodings", "encoding=png encoding=jpeg");
        return run();
    }

    /** Starts FileBrowser in the host; again after it quit, as the phone's menu does. */
    static FileBrowser run() throws Exception {
        // Kept so that a run after the program quit waits for a new FileBrowser, not the one that
        // is still registered.
        final Object before = MIDletBridge.getCurrentMIDlet();
        Thread host = new Thread() {
            public void run() {
                Headless.main(new String[] {"--usesystemclassloader", "--impl",
                    "org.microemu.cldc.file.FileSystem", "FileBrowser"});
            }
        };
        // A daemon thread, so the host does not keep the test JVM alive after the tests end.
        host.setDaemon(true);
        host.start();
        // Until the host is up, current() may throw; waitFor treats a RuntimeException as not
        // ready yet and polls again.
        waitFor(new Check() {
            public boolean ok() {
                return MIDletBridge.getCurrentMIDlet() instanceof FileBrowser
                        && MIDletBridge.getCurrentMIDlet() != before && current() != null;
            }
        });
        midlet = (FileBrowser) MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    /**
     * Polls every 50 ms for at most 15 s. A RuntimeException from the check counts as not yet; a
     * checked exception or an Error ends the wait at once.
     */
    static void waitFor(Check check) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            try {
                if (check.ok()) {
                    return;
                }
            } catch (RuntimeException e) {
                // not there yet
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; showing " + describe(current()));
            }
            Thread.sleep(50);
        }
    }

    /** Waits until the shown screen has this title. */
    static Displayable waitForTitle(final String title) throws Exception {
        waitFor(new Check() {
            public boolean ok() {
                return title.equals(current().getTitle());
            }
        });
        return current();
    }

    /** Waits until the article view shows the entry of this title. */
    static ArticleCanvas waitForArticle(final String title) throws Exception {
        waitFor(new Check() {
            public boolean ok() throws Exception {
                return current() instanceof ArticleCanvas
                        && title.equals(FileBrowser.knowledgeBase.getTitle(articleId()));
            }
        });
        return (ArticleCanvas) current();
    }

    static int articleId() throws Exception {
        Field f = ArticleCanvas.class.getDeclaredField("articleId");
        f.setAccessible(true);
        return f.getInt(current());
    }

    static String describe(Displayable d) {
        return d == null ? "nothing" : d.getClass().getName() + " '" + d.getTitle() + "'";
    }

    /** The commands of a screen, read on the display's thread, between two paints. */
    static Vector commands(final Displayable d) throws Exception {
        // getCommands is not public, so it is reached by reflection.
        final Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return serially(new Step<Vector>() {
            public Vector run() throws Exception {
                return (Vector) m.invoke(d);
            }
        });
    }

    static boolean hasCommand(Displayable d, String label) throws Exception {
        return find(d, label) != null;
    }

    private static Command find(Displayable d, String label) throws Exception {
        Vector all = commands(d);
        for (int i = 0; i < all.size(); i++) {
            // The first command whose short label matches is taken.
            if (((Command) all.elementAt(i)).getLabel().equals(label)) {
                return (Command) all.elementAt(i);
            }
        }
        return null;
    }

    /** Gives the command of this label on the shown screen, as a soft key does. */
    static void command(String label) throws Exception {
        // The screen is captured once, so the command goes to this screen even if another is shown
        // before the step runs.
        final Displayable on = current();
        final Command chosen = find(on, label);
        if (chosen == null) {
            throw new AssertionError("no command " + label + " on " + describe(on));
        }
        serially(new Step<Object>() {
            public Object run() {
                display().commandAction(chosen, on);
                return null;
            }
        });
    }

    /** Dismisses the shown alert, as its Done key does. */
    static void dismiss() throws Exception {
        final Displayable alert = current();
        if (!(alert instanceof javax.microedition.lcdui.Alert)) {
            throw new AssertionError("no alert but " + describe(alert));
        }
        serially(new Step<Object>() {
            public Object run() {
                display().commandAction(javax.microedition.lcdui.Alert.DISMISS_COMMAND, alert);
                return null;
            }
        });
    }

    /** Picks the entry of this text in the shown list with its select command. */
    static void pick(String text) throws Exception {
        // The last entry whose text matches is picked. If the shown screen is not a List, the cast
        // throws ClassCastException.
        List list = (List) current();
        int index = -1;
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(text)) {
                index = i;
            }
        }
        if (index == -1) {
            throw new AssertionError("no " + text + " in " + entries(list));
        }
        list.setSelectedIndex(index, true);
        // The list's own selCommand is fired, not List.SELECT_COMMAND, so a select command the
        // program set on the list is the one delivered.
        Field f = List.class.getDeclaredField("selCommand");
        f.setAccessible(true);
        final Command select = (Command) f.get(list);
        final List on = list;
        serially(new Step<Object>() {
            public Object run() {
                display().commandAction(select, on);
                return null;
            }
        });
    }

    /** Picks in a list with one of its commands, such as "select". */
    static void pick(String text, String label) throws Exception {
        // If no entry matches, the selection stays as it was and the command still runs.
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(text)) {
                list.setSelectedIndex(i, true);
            }
        }
        command(label);
    }

    /**
     * Each entry is followed by ';', for example "c/;e/;" for the two roots.
     */
    static String entries(List list) {
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < list.size(); i++) {
            all.append(list.getString(i)).append(';');
        }
        return all.toString();
    }

    /** Presses a key, on the display's own thread as the host does. */
    static void key(final int keyCode) throws Exception {
        serially(new Step<Object>() {
            public Object run() {
                display().keyPressed(keyCode);
                return null;
            }
        });
    }

    static void gameKey(int gameAction) throws Exception {
        // This needs a Canvas on screen; the key code is the one that canvas maps to the game
        // action.
        key(((Canvas) current()).getKeyCode(gameAction));
    }

    /**
     * Runs a step on the display's own thread, where the host paints and delivers events, so
     * that it sees no paint half done; returns what the step returns.
     */
    static <T> T serially(final Step<T> step) throws Exception {
        // Slot 0 holds the step's value and slot 1 what it threw.
        final Object[] result = new Object[2];
        final boolean[] done = new boolean[1];
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                try {
                    result[0] = step.run();
                } catch (Throwable t) {
                    result[1] = t;
                }
                done[0] = true;
            }
        });
        // The 15 s limit of waitFor also bounds how long a step may run.
        waitFor(new Check() {
            public boolean ok() {
                return done[0];
            }
        });
        // What the step threw is thrown again on the calling thread. Exceptions keep their type,
        // and anything else is thrown as an Error.
        if (result[1] instanceof Exception) {
            throw (Exception) result[1];
        }
        if (result[1] != null) {
            throw (Error) result[1];
        }
        @SuppressWarnings("unchecked")
        T value = (T) result[0];
        return value;
    }

    /** Paints the shown canvas into an image, on the display's own thread. */
    static Image paint() throws Exception {
        final Displayable d = current();
        return serially(new Step<Image>() {
            public Image run() {
                Image image = Image.createImage(d.getWidth(), d.getHeight());
                display().paint(image.getGraphics());
                return image;
            }
        });
    }

    /** The links of the article page as its last paint laid them out. */
    static java.util.List<String> links() throws Exception {
        return serially(new Step<java.util.List<String>>() {
            public java.util.List<String> run() throws Exception {
                ArticleCanvas canvas = (ArticleCanvas) current();
                Field f = ArticleCanvas.class.getDeclaredField("links");
                f.setAccessible(true);
                // Only the first linkCount slots of the array hold links from the last paint, so
                // paint() must come first.
                return Arrays.asList((String[]) f.get(canvas)).subList(0, canvas.linkCount);
            }
        });
    }

    /** Writes a base as saveBase lays it out: entries of title, text, modifier, created, date, tags. */
    static File writeBase(String name, String[][] entries) throws IOException {
        // The layout is a count, then six writeUTF strings for each entry, then the int 1000. For
        // two entries that is 4 bytes, twelve strings of 2 length bytes plus their text, and 4
        // more bytes. Every row needs at least six strings.
        File file = new File(root, name);
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        out.writeInt(entries.length);
        for (int i = 0; i < entries.length; i++) {
            for (int j = 0; j < 6; j++) {
                out.writeUTF(entries[i][j]);
            }
        }
        out.writeInt(1000);
        out.close();
        return file;
    }

    /** Opens the file list with Open, from the "Getting Knowledge Base" form. */
    static List openFileList() throws Exception {
        waitForTitle("Getting Knowledge Base");
        command("Open");
        waitFor(new Check() {
            public boolean ok() {
                return current() instanceof List;
            }
        });
        return (List) current();
    }

    /** Goes from the file list to the root c/. */
    static void toRoot() throws Exception {
        // This acts only when the list shows its roots "/"; in any other folder it does nothing.
        if ("/".equals(current().getTitle())) {
            pick("c/");
            waitForTitle("c/");
        }
    }

    /**
     * Begins behind the code check, as a verified phone would, and opens the base from c/. The
     * program opens one base a run, so a test class calls this once.
     */
    static ArticleCanvas open(String base) throws Exception {
        // Calling showKnowledgeBase directly skips the code form, so no code is entered.
        midlet.showKnowledgeBase();
        openFileList();
        toRoot();
        pick(base);
        return waitForArticle("MainMenu");
    }
}
