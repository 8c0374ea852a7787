/*
 * Runs an article and task notebook on the phone. At start it checks a key derived from the device
 * identity. It then lets the user browse the file system to pick or create a base file, loads that
 * file into the shared knowledgeBase store, and shows articles through an ArticleCanvas built in
 * run, which every new Thread(this) reaches with currentArticle set beforehand. One commandAction
 * serves every screen and branches on which Command object arrived, while fields such as linkMode,
 * listMode, playerMode, imeiMissing and mainForm carry state from one screen to the next. Editing
 * forms pack context, project, due date, delegate and event choices into tag markers that
 * openArticleForm parses back. Linked media are played through MMAPI players, recorded from the
 * microphone or shot with the camera, and saveBase writes articles and linked files into one
 * binary file that loadBase reads back, restoring linked files that are missing next to the base.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.GUIControl;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The MIDlet itself, and the listener for screen commands, item commands, item state changes and
 * player events. It is also the Runnable behind every new Thread(this) in the class, whose run
 * method brings the article view back onto the screen.
 */
public class FileBrowser extends MIDlet implements CommandListener,
        ItemCommandListener, ItemStateListener, PlayerListener, Runnable {

    /**
     * Incremented on each run call.
     */
    private int runCount = 0;
    /**
     * Index of the article that run shows next; every path that reopens the article view sets it
     * first. indexOfTitle gives 0 for an unknown title, and openNewArticleForm treats 0 as no
     * article being open.
     */
    public int currentArticle;
    /**
     * The article cycleCategory returns to; the viewCommand branch sets it to MainMenu after
     * loading a base, and cycleCategory starts its cycle only when currentArticle equals it.
     */
    public int savedArticle = 1;
    private String currentDir;
    /**
     * Key derived from the device identity in verifyDevice; the passwordCommand branch compares
     * the typed code to it and stores it in the 'imei' record store.
     */
    private String deviceKey;
    TextField inputField;
    /**
     * Text handed to buildSearchReport; set by the search command, by itemStateChanged and by
     * cycleCategory.
     */
    public static String searchText;
    /**
     * Full file URL of the open base, which saveBase writes and loadBase reads; loadBase derives
     * baseFolder from it.
     */
    public static String baseUrl;
    /**
     * baseUrl up to, but not including, its last '/'. New recordings, photos and restored linked
     * files are placed under it.
     */
    public static String baseFolder;
    /**
     * Set to 1 once the base may have changed; the exitCommand branch writes the base only when
     * this is not 0.
     */
    public static int modified = 0;
    /**
     * 1 while the file list was opened from an editing form to link a file into the body, 0
     * otherwise. It makes viewCommand insert a link instead of opening a base, and it makes Exit
     * return to the editor.
     */
    int linkMode = 0;
    /**
     * 1 when verifyDevice found no usable identity or the typed code did not match. In that mode
     * the file list shows only names ending in text.wmb, the select command opens text.wmb in the
     * current directory, and Export is hidden.
     */
    int imeiMissing = 0;
    /**
     * 0 when nothing plays, 1 for audio played over the current screen, 2 for video shown in a
     * form of its own; releaseMedia uses 2 to reopen the article afterwards.
     */
    int playerMode = 0;
    private String selectedFile;
    private String originalTitle;
    FileConnection currentFile = null;
    /**
     * The article view; run makes a new one each time, and openMedia drops it before playback to
     * free memory.
     */
    private ArticleCanvas pageView;
    Form currentForm;
    /**
     * When 1, saveBase writes each linked file's size and path but not its bytes, and adds 1000 to
     * the file count as a marker; loadBase sets this back to 1 when it reads that marker.
     */
    int skipMediaData = 0;
    Item videoItem;
    /**
     * Step of cycleCategory: 1 after the date report, 2 after Context, 3 after Project, 4 after
     * Delegate, 0 once back at savedArticle.
     */
    int navStep = 0;
    int landscape = 0;
    int fullScreen = 1;
    public String baseText;
    public String recordingUrl;
    public String recordingName;
    public String writerName = "duval";
    int searchActive = 0;
    int listMode = 0;
    /**
     * Set from the color1= and color2= settings in the MainMenu tags when that article is saved,
     * and kept as strings of digits.
     */
    public String color1 = "16777215";
    public String color2 = "250";
    VideoControl cameraControl = null;
    public static Display display;
    /**
     * Visited article indexes, with historySize entries in use. endEditCommand reads the entry two
     * below historySize as the article an edit form was opened from, and on an existing title
     * steps historySize back by two.
     */
    public int[] history = new int[100];
    public int historySize = 1;
    /**
     * The editing form currently open; the recording, photo, link and file-insert flows return the
     * display to it after changing bodyField.
     */
    private Form mainForm;
    /**
     * Number of articles loadBase read from the base file, or 0 when the file was just created;
     * callers add a MainMenu article when it is 0.
     */
    int recordCount;
    List fileList;
    /**
     * Caret position in the parent article's text, given to openNewArticleForm; endEditCommand
     * inserts a link to the new article there.
     */
    int caretOffset = 0;
    /**
     * Store of articles and linked files shared by every screen. It is replaced whole each time a
     * base is opened and set to null just before the MIDlet ends.
     */
    static WikiStore knowledgeBase;
    /**
     * Index on the search form of the item that echoes the typed text; itemStateChanged deletes
     * that item and appends a new one, so it stays last.
     */
    int searchItemIndex;
    /**
     * Set to 1 or 0 by the constructor's capability probes; the editing forms offer the record and
     * shot commands only when the matching flag is 1.
     */
    public static int audioCaptureSupported;
    public static int imageCaptureSupported;
    public static String audioExtension;
    public static String captureLocator;
    private static final Command goCommand = new Command("Go", Command.SCREEN,
            1);
    /**
     * The playback player, or the camera probe while the constructor runs; takePhoto closes it
     * after a snapshot.
     */
    Player mediaPlayer;
    Player recordPlayer;
    /**
     * Opened by verifyDevice and left open for the passwordCommand branch, which writes the code
     * and closes it.
     */
    private RecordStore imeiStore = null;
    /**
     * recordFile, recordStream and recordControl hold a recording opened by startRecording until
     * stopRecordingAndInsert or saveRecordingLink commits and closes it.
     */
    FileConnection recordFile;
    OutputStream recordStream;
    RecordControl recordControl;
    /*
     * These Command objects are for use with the File Browser form
     */
    private Command viewCommand = new Command("view", Command.SCREEN, 1);
    private Command searchCommand = new Command("Search", Command.BACK, 1);
    private Command purgeCommand = new Command("Purge", Command.BACK, 2);
    private Command linkCommand = new Command("Link", Command.SCREEN, 2);
    private Command insertCommand = new Command("Insert", Command.SCREEN, 1);
    private Command selectCommand = new Command("select", Command.SCREEN, 2);
    private Command clickCommand = new Command("click", Command.SCREEN, 2);
    private Command recordCommand = new Command("record", Command.SCREEN, 3);
    private Command shotCommand = new Command("shot", Command.SCREEN, 4);
    private Command saveCommand = new Command("save", Command.BACK, 2);
    private Command pendingCommand = null;
    private Command openCommand = new Command("Open", Command.BACK, 1);
    private Command newCommand = new Command("New", Command.SCREEN, 1);
    private Command replaceCommand = new Command("replace", Command.BACK, 2);
    /**
     * Sent from the secret-code form that verifyDevice builds when no code has been stored yet.
     */
    private Command passwordCommand = new Command("passeok", Command.BACK, 1);
    private Command createCommand = new Command("New", Command.SCREEN, 2);
    /**
     * endEditCommand ends editing of a new article and finishCommand ends editing of an existing
     * one; both read "End Edit", but commandAction tells them apart by reference.
     */
    private Command endEditCommand = new Command("End Edit", Command.SCREEN, 1);
    private Command finishCommand = new Command("End Edit", Command.SCREEN, 1);
    private Command okCommand = new Command("Ok", Command.SCREEN, 1);
    int searchFormShown = 0;
    /**
     * stopAudioCommand goes on whatever screen is current when audio starts, and stopVideoCommand
     * on the video form; only the video branch reopens the article.
     */
    Command stopAudioCommand = new Command("end player", Command.SCREEN, 1);
    Command stopVideoCommand = new Command("end player", Command.SCREEN, 1);
    Command playCommand = new Command("play", Command.SCREEN, 1);
    private Command backCommand = new Command("Back", Command.BACK, 2);
    private Command nextCommand = new Command("next", Command.SCREEN, 1);
    private Command exitCommand = new Command("Exit", Command.EXIT, 3);
    private Command exportCommand = new Command("Export", Command.EXIT, 3);
    private TextField searchField;
    private TextField titleField;
    /**
     * bodyField and tagsField are static and replaced by each editing form; the recording, photo
     * and link flows insert into whichever bodyField is current.
     */
    public static TextField bodyField;
    public static TextField tagsField;
    ChoiceGroup contextChoice;
    ChoiceGroup projectChoice;
    ChoiceGroup statusChoice;
    ChoiceGroup dueChoice;
    ChoiceGroup delegateChoice;
    DateField eventDate;
    /**
     * Marker values that openArticleForm parsed from the tags; each is an empty string when its
     * marker is absent.
     */
    String contextValue;
    String projectValue;
    String dueValue;
    String delegateValue;
    String eventValue;
    private Form destinationForm;
    InputStream mediaStream;
    public Image dirIcon;
    public Image fileIcon;
    public Image wikiLogo;
    Image noteIcon;
    Image bubbleIcon;
    Image cameraIcon;
    Image upIcon;
    Image downIcon;
    Image globeIcon;
    Date now = new Date();

    /*
     * Constructor
     */
    public FileBrowser() {
        // A failure opening 'conformite' leaves currentDir null; loadRootDir itself gives '/' when
        // fewer than three records exist.
        try {
            currentDir = loadRootDir();
        } catch (RecordStoreNotFoundException ex) {
        } catch (RecordStoreException ex) {
        }

        // Each icon loads in its own try, so a missing resource leaves only that field null.
        try {
            dirIcon = Image.createImage("/icons/dir.png");
        } catch (IOException ex) {
            dirIcon = null;
        }

        try {
            globeIcon = Image.createImage("/icons/globe.png");
        } catch (IOException ex) {
            globeIcon = null;
        }
        try {
            fileIcon = Image.createImage("/icons/file.png");
        } catch (IOException ex) {
            fileIcon = null;
        }
        try {
            noteIcon = Image.createImage("/icons/note1.PNG");
        } catch (IOException ex) {
            noteIcon = null;
        }
        try {
            cameraIcon = Image.createImage("/icons/camera.PNG");
        } catch (IOException ex) {
            cameraIcon = null;
        }
        try {
            upIcon = Image.createImage("/icons/haut.PNG");
        } catch (IOException ex) {
            upIcon = null;
        }
        try {
            downIcon = Image.createImage("/icons/bas.PNG");
        } catch (IOException ex) {
            downIcon = null;
        }
        try {
            bubbleIcon = Image.createImage("/icons/bulle.png");
        } catch (IOException ex) {
            bubbleIcon = null;
        }
        try {
            wikiLogo = Image.createImage("/icons/wikimobile.PNG");
        } catch (IOException ex) {
            System.out.println("ca marche pas");
            wikiLogo = null;
        }


        // System.getProperty gives null for a property the device does not define; the exception
        // from equals or indexOf then lands in the empty catch, and audioCaptureSupported keeps
        // its default of 0.
        try {
            if (System.getProperty("supports.audio.capture").equals("true")) {
                audioCaptureSupported = 1;
                String formats = System.getProperty("audio.encodings");
                // WAV is used when audio/x-wav appears in the encodings list, AMR otherwise;
                // startRecording appends this extension to the file name.
                if (formats.indexOf("audio/x-wav") != -1) {
                    audioExtension = ".wav";
                } else {
                    audioExtension = ".amr";
                }
            } else {
                audioCaptureSupported = 0;
            }
        } catch (Exception e) {
        }
        try {
            imageCaptureSupported = 1;
            captureLocator = "capture://image";
            mediaPlayer = Manager.createPlayer("capture://image");
            // The player only tells that there is a camera; the camera forms make their own.
            mediaPlayer.close();
        } catch (Exception e) {
            try {
                mediaPlayer = Manager.createPlayer("capture://video");
                mediaPlayer.close();
            } catch (Exception e2) {
                imageCaptureSupported = 0;
            }
            captureLocator = "capture://video";
        }
    }

    /*
     * shows the file list form
     */
    public final void showFileList() {
        // populateFileList uses FileConnection and the root registry. A SecurityException means
        // the suite lacks file-access permission, so an alert is shown over a form whose only
        // command is Exit.
        try {

            populateFileList();
        } catch (SecurityException se) {
            Alert a = new Alert("Error",
                    "You are not authorized to access the restricted API", null,
                    AlertType.ERROR);
            a.setTimeout(Alert.FOREVER);

            Form f = new Form("Cannot access FileConnection");
            f.append(new StringItem(null,
                    "You cannot run this MIDlet with the current permissions. "
                    + "Sign the MIDlet suite, or run it in a different security "
                    + "domain"));
            f.addCommand(exitCommand);
            f.setCommandListener(this);
            // setCurrent(alert, next) shows the alert and then the form; with a FOREVER timeout
            // the user must dismiss the alert.
            Display.getDisplay(this).setCurrent(a, f);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /*
     * MIDlet Framework support
     */
    public void startApp() {
        // Each start, including a resume after pauseApp, runs the device check, which picks the
        // first screen; record store failures are swallowed.
        try {
            verifyDevice();
        } catch (RecordStoreNotFoundException ex) {
        } catch (RecordStoreException ex) {
        }
    }

    /*
     * Derives a key from the device IMEI (or from a fallback value) and
     * checks it against the code stored in the "imei" record store.
     */
    public final void verifyDevice() throws RecordStoreNotFoundException,
            RecordStoreException, RecordStoreFullException {
        String IMEI = new String();
        String deviceId = new String();
        IMEI = new String("");
        // Vendor-specific system properties are tried one after another until one gives a value;
        // each gives null on a device that does not define it.
        deviceId = System.getProperty("com.sonyericsson.imei");
        if (deviceId == null) {
            deviceId = System.getProperty("com.motorola.IMEI");
        }
        if (deviceId == null) {
            deviceId = System.getProperty("com.samsung.imei");
        }
        if (deviceId == null) {
            deviceId = System.getProperty("com.nokia.mid.imei");
        }
        if (deviceId == null) {
            deviceId = System.getProperty("com.nokia.IMEI");
        }
        if (deviceId == null) {
            deviceId = System.getProperty("IMEI");
        }
        if (deviceId == null) {
            deviceId = System.getProperty("phone.imei");
        }
        if (deviceId == null) {
            deviceId = System.getProperty("com.siemens.IMEI");
        }
        // With no identity property, a fallback id is built from three CellID values or, failing
        // that, from three copies of the total-memory figure. imeiMissing stays 1 unless a key is
        // derived from that id.
        if (deviceId == null) {
            System.out.println("pas d imei");
            String tmpId = new String("nullnullnull");
            this.imeiMissing = 1;
            try {
                tmpId = System.getProperty("CellID") + System.getProperty("CellID") + System.getProperty("CellID");
            } catch (Exception e) {
                System.out.println("exception imei");
            }
            if (tmpId.equals("nullnullnull")) {
                try {
                    // Runtime.totalMemory written three times in a row: a heap of 2097152 bytes
                    // gives "209715220971522097152", long enough for the twelve characters read
                    // below.
                    tmpId = new StringBuffer().append(new Long(Runtime.getRuntime().totalMemory()).toString()).append(new Long(Runtime.getRuntime().totalMemory()).toString()).append(new Long(Runtime.getRuntime().totalMemory()).toString()).toString();

                } catch (Exception e) {
                    System.out.println("pb bt");
                    tmpId = new StringBuffer().append(new Long(Runtime.getRuntime().totalMemory()).toString()).append(new Long(Runtime.getRuntime().totalMemory()).toString()).append(new Long(Runtime.getRuntime().totalMemory()).toString()).toString();
                }
            }
            if ((tmpId == null)) {
                tmpId = new StringBuffer().append(new Long(Runtime.getRuntime().totalMemory()).toString()).append(new Long(Runtime.getRuntime().totalMemory()).toString()).append(new Long(Runtime.getRuntime().totalMemory()).toString()).toString();
                System.out.println("pas de bluetooth");
            }
            if ((tmpId == "nullnullnull")) {
                this.imeiMissing = 1;
                System.out.println("pas d'accès mémoire");

            } else {
                // Keeps, in order, each of the first twelve characters whose code is not above
                // '9', so digits are kept and letters dropped; "209715220971522097152" gives
                // "209715220971".
                deviceId = new String("");
                if (tmpId.charAt(0) <= '9') {
                    deviceId = new String(deviceId + tmpId.substring(0, 1));
                }
                if (tmpId.charAt(1) <= '9') {
                    deviceId = new String(deviceId + tmpId.substring(1, 2));
                }
                if (tmpId.charAt(2) <= '9') {
                    deviceId = new String(deviceId + tmpId.substring(2, 3));
                }
                if (tmpId.charAt(3) <= '9') {
                    deviceId = new String(deviceId + tmpId.substring(3, 4));
                }
                if (tmpId.charAt(4) <= '9') {
                    deviceId = new String(deviceId + tmpId.substring(4, 5));
                }
                if (tmpId.charAt(5) <= '9') {
                    deviceId = new String(deviceId + tmpId.substring(5, 6));
                }
                if (tmpId.charAt(6) <= '9') {
                    deviceId = new String(deviceId + tmpId.substring(6, 7));
                }
                if (tmpId.charAt(7) <= '9') {
                    deviceId = new String(deviceId + tmpId.substring(7, 8));
                }
                if (tmpId.charAt(8) <= '9') {
                    deviceId = new String(deviceId + tmpId.substring(8, 9));
                }
                if (tmpId.charAt(9) <= '9') {
                    deviceId = new String(deviceId + tmpId.substring(9, 10));
                }
                if (tmpId.charAt(10) <= '9') {
                    deviceId = new String(deviceId + tmpId.substring(10, 11));
                }
                if (tmpId.charAt(11) <= '9') {
                    deviceId = new String(deviceId + tmpId.substring(11, 12));
                }
                // Title of the secret-code form: "BT" followed by the derived id.
                IMEI = new String("BT" + deviceId);
                double clce;
                // The key is 1 minus the fractional part of id/97000, scaled to six digits. For
                // 209715220971 the quotient is 2162012.58733, so the key is floor(0.41267 *
                // 1000000) = 412670.
                clce = Double.parseDouble(deviceId);
                clce = Math.floor((Math.floor((clce / 97000)) - clce / 97000 + 1) * 1000000);
                deviceKey = String.valueOf((int) clce);
                this.imeiMissing = 0;
            }
        } else {
            // With an identity property, the form title is "IMEI " plus characters 5 to 19 of its
            // value, and the key comes from the 8 digits before the first '-' added to the 6
            // digits after it.
            IMEI = new String("IMEI " + deviceId.substring(5, 20));
            int imeip = deviceId.indexOf("-", 0);
            int n1;
            n1 = (Integer.valueOf(deviceId.substring(imeip - 8, imeip)).intValue() + Integer.valueOf(deviceId.substring(imeip + 1, imeip + 7)).intValue());
            int n2;
            // Integer arithmetic: with n1 = 12345678, n1/97000 is 127, so n2 = 10000000 +
            // 1270000000 - 123456780000/97 (1272750309) = 7249691, and n3 = 724969.
            n2 = (int) (10000000L + 10000000 * (n1 / 97000) - 10000L * n1 / 97);
            int n3 = (n2 / 10);
            deviceKey = String.valueOf(n3);
            this.imeiMissing = 0;
        }
        // Without an identity, the code store is skipped and the base picker opens at once, in
        // restricted mode.
        if (this.imeiMissing == 1) {
            showKnowledgeBase();
        } else {
            try {
                // Created when absent, so a first start finds zero records.
                imeiStore = RecordStore.openRecordStore("imei", true);
            } catch (RecordStoreException e) {
            }
            int storeSize;
            storeSize = imeiStore.getNumRecords();

            // An empty 'imei' store means no code was entered yet, so a form asks for one and
            // passwordCommand checks it. Otherwise record 1, written by that branch, must equal
            // the derived key, or the MIDlet ends.
            if (storeSize == 0) {
                destinationForm = new Form(IMEI);
                inputField = new TextField("SECRET CODE", null, 256,
                        TextField.NUMERIC);
                destinationForm.append(inputField);
                destinationForm.addCommand(passwordCommand);
                Display.getDisplay((MIDlet) this).setCurrent(destinationForm);
                destinationForm.setCommandListener((CommandListener) this);
            } else {
                String correctKey = new String(imeiStore.getRecord(1));
                if (deviceKey.equals(correctKey)) {
                    showKnowledgeBase();
                } else {
                    this.destroyApp(false);
                }
            }

        }


    }

    /**
     * Keeps the chosen directory in record 3 of 'conformite'. While the store holds fewer than
     * three records a new record is appended; after that, record 3 is overwritten, and record 3 is
     * the one loadRootDir reads.
     */
    public static void saveRootDir(String theRoot) throws RecordStoreNotFoundException, RecordStoreException, RecordStoreFullException {
        RecordStore conformityStore = null;
        try {
            conformityStore = RecordStore.openRecordStore("conformite", true);
        } catch (RecordStoreException e) {
        }
        if (conformityStore.getNumRecords() < 3) {
            conformityStore.addRecord(theRoot.getBytes(), 0, theRoot.getBytes().length);
        } else {
            conformityStore.setRecord(3, theRoot.getBytes(), 0, theRoot.getBytes().length);
        }
        try {
            conformityStore.closeRecordStore();
        } catch (RecordStoreNotFoundException rsnfe) {
        }
    }

    /**
     * Gives record 3 of 'conformite' as the starting directory once the store holds more than two
     * records, else '/', which lists the file-system roots.
     */
    public static String loadRootDir() throws RecordStoreNotFoundException, RecordStoreException, RecordStoreFullException {
        RecordStore conformityStore = null;
        String theRoot;
        try {
            conformityStore = RecordStore.openRecordStore("conformite", true);
        } catch (RecordStoreException e) {
        }
        if (conformityStore.getNumRecords() > 2) {
            theRoot = new String(conformityStore.getRecord(3));
        } else {
            theRoot = "/";
        }
        try {
            conformityStore.closeRecordStore();
        } catch (RecordStoreNotFoundException rsnfe) {
        }
        return theRoot;
    }

    /**
     * Maps a path to a MIME type by its ending alone, case-sensitively, so "song.MP3" gives
     * "inconnu". openMedia hands "inconnu" http links to the platform and passes any other type to
     * Manager.createPlayer.
     */
    private static String mimeTypeOf(String filePath) throws Exception {
        String mimeType;
        if (filePath.endsWith("mp3")) {
            mimeType = "audio/mpeg";
        } else if (filePath.endsWith("3gp")) {
            mimeType = "video/3gpp";
        } else if (filePath.endsWith("mid")) {
            mimeType = "audio/midi";
        } else if (filePath.endsWith("amr")) {
            mimeType = "audio/amr";
        } else if (filePath.endsWith("wav")) {
            mimeType = "audio/x-wav";
        } else if (filePath.endsWith("mpg")) {
            mimeType = "video/mpeg";
        } else if (filePath.endsWith("gif")) {
            mimeType = "image/gif";
        } else {
            mimeType = "inconnu";
        }
        return mimeType;
    }

    /*
     * Read a specific file and try
     * to open it with native application.
     */
    final void openMedia(String filePath,
            String titleText,
            int articleIndex) throws Exception {

        // The current screen stops receiving commands while the player is built; later steps
        // reattach this listener to the screen they show.
        Display.getDisplay(this).getCurrent().setCommandListener(null);
        // Drops the article canvas and runs the collector so the player gets as much heap as
        // possible.
        pageView = null;
        System.gc();
        currentForm = new Form(titleText);
        // The article's title is kept so the same article can be shown again when playback ends or
        // fails.
        titleField = new TextField("Article Title", knowledgeBase.getTitle(articleIndex), 256, TextField.ANY);
        String mimeType = mimeTypeOf(filePath);
        // For http links, a known type is played by a player opened on the URL, and any other is
        // passed to platformRequest for the platform to handle.
        if (filePath.startsWith("http")) {
            try {
                if (mimeType.equals("inconnu")) {

                    try {
                        platformRequest(filePath);
                    } catch (ConnectionNotFoundException ex1) {
                    }
                    // Nothing is played here, and the article stays shown.
                    playerMode = 0;
                    return;
                } else {
                    mediaPlayer = Manager.createPlayer(filePath);

                }
            } catch (IOException ioe) {
                playerMode = 0;
                return;
            } catch (MediaException me) {
                playerMode = 0;
                return;
            }

        } else {

            // Open the local media file and its stream
            try {
                // For a local file, a player is created on the file's input stream with the type
                // from its ending; currentFile and mediaStream stay open until releaseMedia or a
                // stop command closes them.
                currentFile = (FileConnection) Connector.open(filePath, Connector.READ_WRITE);
                if (!currentFile.exists()) {
                    throw new IOException("File does not exists");
                }

                mediaStream = currentFile.openInputStream();
                if (mediaStream != null) {
                    System.out.println("is pas nul");
                }
                mediaPlayer = Manager.createPlayer(mediaStream, mimeType);
                if (mediaPlayer == null) {
                    System.out.println("player null");
                }
            } catch (OutOfMemoryError e) {
                System.out.println("pb memoire");
                playerMode = 0;
                try {
                    mediaPlayer.close();
                    mediaStream.close();
                } catch (Exception ex) {
                    System.out.println("pb close");
                }

                currentArticle = knowledgeBase.indexOfTitle(titleField.getString());
                Display.getDisplay(this).getCurrent().removeCommand(stopAudioCommand);
                currentForm = null;
                mediaPlayer = null;
                mediaStream = null;
                System.gc();
                new Thread(this).start();
                return;
            } catch (Exception e) {
                System.out.println("pb memoire");
                playerMode = 0;
                try {
                    mediaPlayer.close();
                    mediaStream.close();
                } catch (Exception ex) {
                    System.out.println("pb close");
                }

                currentArticle = knowledgeBase.indexOfTitle(titleField.getString());
                Display.getDisplay(this).getCurrent().removeCommand(stopAudioCommand);
                currentForm = null;
                mediaPlayer = null;
                mediaStream = null;
                System.gc();
                new Thread(this).start();
                return;
            }
        }
        // Player events reach playerUpdate, which releases the player when playback ends.
        mediaPlayer.addPlayerListener(this);

        try {
            // realize may block while the media is read or fetched; only running out of memory is
            // handled here, and other exceptions leave this method to the caller.
            mediaPlayer.realize();
        } catch (OutOfMemoryError e) {
            System.out.println("pb memoire");
            playerMode = 0;
            try {
                mediaPlayer.close();
                mediaStream.close();
            } catch (Exception ex) {
                System.out.println("pb close");
            }

            currentArticle = knowledgeBase.indexOfTitle(titleField.getString());
            Display.getDisplay(this).getCurrent().removeCommand(stopAudioCommand);
            currentForm = null;
            mediaPlayer = null;
            mediaStream = null;
            System.gc();
            new Thread(this).start();
            return;
        }

        // Video types get a form of their own holding the player's GUI item; building that form
        // and starting playback depend on the player offering a VideoControl.
        if (mimeType.equals("video/3gpp") || mimeType.equals("image/gif") || mimeType.equals("video/mpeg")) {
            playerMode = 2;
            // get VideoControl
            VideoControl vc;
            vc = (VideoControl) mediaPlayer.getControl("VideoControl");

            if (vc != null) {
                GUIControl guic = (GUIControl) mediaPlayer.getControl("GUIControl");
                // USE_GUI_PRIMITIVE with a null argument asks for an lcdui Item that can be
                // appended to a Form.
                videoItem = (Item) guic.initDisplayMode(GUIControl.USE_GUI_PRIMITIVE, null);

                if (videoItem != null) {
                    System.out.println("video item null");
                }


                currentForm.addCommand(stopVideoCommand);

                currentForm.append(videoItem);

                currentForm.setCommandListener(this);
                startPlayback();
            }
        }


        // Audio types play over the screen already shown, which gets stopAudioCommand so the user
        // can end playback.
        if (mimeType.equals("audio/mpeg") || mimeType.equals("audio/3gpp") || mimeType.equals("audio/x-wav") || mimeType.equals("audio/amr") || mimeType.equals("audio/midi")) {

            /*
             * Add stopCommand to application
             */

            Display.getDisplay(this).getCurrent().addCommand(stopAudioCommand);
            Display.getDisplay(this).getCurrent().setCommandListener(this);
            // Set before start, so any player event already finds mode 1.
            playerMode = 1;

            try {
                mediaPlayer.start();
            } catch (OutOfMemoryError e) {
                System.out.println("pb memoire");
                playerMode = 0;
                try {
                    mediaPlayer.close();
                    mediaStream.close();
                } catch (Exception ex) {
                    System.out.println("pb close");
                }

                currentArticle = knowledgeBase.indexOfTitle(titleField.getString());
                Display.getDisplay(this).getCurrent().removeCommand(stopAudioCommand);
                currentForm = null;
                mediaPlayer = null;
                mediaStream = null;
                System.gc();
                new Thread(this).start();
            }
        }
    }

    /*
     * Release media player resources.
     */
    public final void releaseMedia() {

        /*
         * Close PlayerListener, close player and release media stream.
         */
        mediaPlayer.deallocate();
        // Runs when playback reaches its end. It closes the player, empties the media form, and
        // closes the file and the stream.
        mediaPlayer.close();
        videoItem = null;
        currentForm.deleteAll();
        if (mediaStream != null) {
            System.out.println("is pas nul");
        }

        // Each close has its own try, so a failure on the file does not skip closing the stream.
        try {
            currentFile.close();
        } catch (Exception ex) {
            System.out.println("pb fin fc ");
        }
        try {
            mediaStream.close();
        } catch (Exception ex) {
            System.out.println("pb fin is ");
            ex.printStackTrace();
        }
        System.out.println("c'est dabs file browser");
        Display.getDisplay(this).getCurrent().removeCommand(stopAudioCommand);
        currentForm = null;
        mediaPlayer = null;
        mediaStream = null;
        currentFile = null;
        System.gc();
        // Video replaced the article screen, so the article is rebuilt through run; audio played
        // over the article, which is still shown.
        if (playerMode == 2) {
            currentArticle = knowledgeBase.indexOfTitle(titleField.getString());
            new Thread(this).start();
        }
        playerMode = 0;
    }

    /*
     * This method is used to evict player from memory and to 
     * stop it.
     */
    public void playerUpdate(Player p, String event, Object eventData) {
        System.out.println(event);
        System.out.println("filebrowser");
        System.out.println(playerMode);
        // CLOSED clears only audio mode; video mode is left for releaseMedia to clear.
        if (event == PlayerListener.CLOSED) {
            if (playerMode == 1) {
                playerMode = 0;
            }
        }
        // End of media releases everything through releaseMedia, which also resets playerMode and,
        // for video, shows the article again.
        if (event == PlayerListener.END_OF_MEDIA) {
            if (playerMode == 1) {
                playerMode = 0;
            }
            releaseMedia();

            Display.getDisplay(this).getCurrent().removeCommand(stopAudioCommand);
            System.out.println(Runtime.getRuntime().freeMemory());

            if (playerMode == 2) {
                playerMode = 0;
                System.out.println("c'est dabs file browser topplayer2");
                currentArticle = knowledgeBase.indexOfTitle(titleField.getString());

                currentForm = null;
                mediaStream = null;
                currentFile = null;
                System.gc();
                new Thread(this).start();
            }
        }
        if (event == PlayerListener.SIZE_CHANGED) {

            System.out.println("volume 3");

        }
        if (event == PlayerListener.VOLUME_CHANGED) {

            System.out.println("volume 2");

        }
    }

    /*
     * Starts the player and shows the current form.
     */
    public final void startPlayback() {
        // The form is shown only after start succeeds; on failure the current screen stays.
        // playCommand also comes here.
        try {
            mediaPlayer.start();
            System.out.println("joue");
            Display.getDisplay(this).setCurrent(currentForm);
        } catch (Exception e) {
            System.out.println("pb dans le lecteur");
        }
    }

    /*
     * Constructional methods for building various
     * kind of Form objects to use as views
     */
    public final void showKnowledgeBase() {
        // Splash screen with the logo and an Open command; listMode 1 makes the next file list
        // show base files rather than media.
        currentForm = new Form("Getting Knowledge Base");

        // scaleImage reads wikiLogo's pixels, so the logo must have loaded; the Open and New
        // branches set it to null afterwards to free memory.
        currentForm.append(scaleImage(wikiLogo, currentForm.getWidth() + 2, currentForm.getHeight() + 2));

        currentForm.addCommand(openCommand);
        listMode = 1;

        Display.getDisplay(this).setCurrent(currentForm);
        currentForm.setCommandListener(this);
    }

    /*
     * Builds the form used to create a new article or task.
     */
    public final void openNewArticleForm(String NewTitle, int CursorPos) {
        // Editor for a new article: NewTitle is the title to create and CursorPos is where a link
        // to it goes in the parent article; endEditCommand saves it.
        Form newEntryForm = new Form(NewTitle);
        caretOffset = CursorPos;
        originalTitle = NewTitle;
        // With no article open, the title starts as '*', the prefix that marks a task.
        if (currentArticle == 0) {
            titleField = new TextField("Article/Task (begin with*) Title", "*", 256, TextField.ANY);
        } else {
            titleField = new TextField("Article/Task (begin with*) Title", NewTitle, 256, TextField.ANY);
        }
        // The title field is shown only when no title was given; a given title is kept in
        // titleField without being shown.
        if (NewTitle.equals("")) {
            newEntryForm.append(titleField);
        }
        bodyField = new TextField("Article Body", null, 1000, TextField.ANY);
        contextChoice = new ChoiceGroup("context", Choice.POPUP);
        projectChoice = new ChoiceGroup("project", Choice.POPUP);
        dueChoice = new ChoiceGroup("due date", Choice.POPUP);
        delegateChoice = new ChoiceGroup("delegate", Choice.POPUP);
        eventDate = new DateField("eventdate", DateField.DATE);
        contextChoice.append("None", null);
        contextChoice.append("Context", null);
        projectChoice.append("None", null);
        projectChoice.append("Project", null);
        dueChoice.append("None", null);
        dueChoice.append("Date", null);
        delegateChoice.append("None", null);
        delegateChoice.append("Delegate", null);
        // Articles whose tags contain Context, Project, Date or Delegate become choices in the
        // matching popup, after None and a generic entry; store indexes run from 1 to entryCount.
        for (int i = 1; i <= knowledgeBase.entryCount; i++) {

            if (knowledgeBase.getTags(i).indexOf("Context") != -1) {
                contextChoice.append(knowledgeBase.getTitle(i), null);
            }
            if (knowledgeBase.getTags(i).indexOf("Project") != -1) {
                projectChoice.append(knowledgeBase.getTitle(i), null);
            }
            if (knowledgeBase.getTags(i).indexOf("Date") != -1) {
                dueChoice.append(knowledgeBase.getTitle(i), null);
            }
            if (knowledgeBase.getTags(i).indexOf("Delegate") != -1) {
                delegateChoice.append(knowledgeBase.getTitle(i), null);
            }
        }
        tagsField = new TextField("tags", null, 10000, TextField.ANY);
        newEntryForm.append(bodyField);
        newEntryForm.append(tagsField);
        newEntryForm.append(contextChoice);
        newEntryForm.append(projectChoice);
        newEntryForm.append(dueChoice);
        newEntryForm.append(delegateChoice);
        newEntryForm.append(eventDate);

        // Capture commands appear only when the constructor's probes found the hardware.
        if (imageCaptureSupported == 1) {
            newEntryForm.addCommand(shotCommand);
        }
        if (audioCaptureSupported == 1) {
            newEntryForm.addCommand(recordCommand);
        }
        newEntryForm.addCommand(this.endEditCommand);
        newEntryForm.addCommand(linkCommand);
        newEntryForm.setCommandListener(this);
        // Kept so the recording, photo and link flows can return to this form.
        mainForm = newEntryForm;
        Display.getDisplay(this).setCurrent(newEntryForm);
    }

    /**
     * Editor for an existing article; finishCommand saves it.
     */
    public final void openArticleForm(int ArticleToDisplay) {
        titleField = new TextField("titre", knowledgeBase.getTitle(ArticleToDisplay), 256, TextField.ANY);
        Form updateForm = new Form(knowledgeBase.getTitle(ArticleToDisplay));
        tagsField = new TextField("tags", knowledgeBase.getTags(ArticleToDisplay), 10000, TextField.ANY);
        String flatTags = knowledgeBase.getTags(ArticleToDisplay);
        bodyField = new TextField("Article Body", knowledgeBase.getText(ArticleToDisplay), 30000, TextField.ANY);
        // Task titles start with '*' and get a status popup; the current status is appended first,
        // so the popup, which starts on its first element, shows it.
        if (knowledgeBase.getTitle(ArticleToDisplay).startsWith("*")) {
            statusChoice = new ChoiceGroup("status", Choice.POPUP);
            if (knowledgeBase.getTags(ArticleToDisplay).indexOf("Done") == -1) {
                statusChoice.append("Active", null);
                statusChoice.append("Done", null);
            } else {
                statusChoice.append("Done", null);
                statusChoice.append("Active", null);
            }
            updateForm.append(statusChoice);
        }
        contextChoice = new ChoiceGroup("context", Choice.POPUP);
        projectChoice = new ChoiceGroup("project", Choice.POPUP);
        dueChoice = new ChoiceGroup("due date", Choice.POPUP);
        delegateChoice = new ChoiceGroup("delegate", Choice.POPUP);
        eventDate = new DateField("eventdate", DateField.DATE);

        Date date = new Date();
        // Tags end with markers that the save branches write in the order <P..P> <C..C> <D..D>
        // <A..A> <E..E>. Each marker is read into its value and flatTags is cut at its start:
        // "home <PNoneP> <CworkC> <DNoneD> <ANoneA>" gives contextValue "work" and flatTags "home
        // ".
        if (knowledgeBase.getTags(ArticleToDisplay).indexOf("<E") != -1) {
            eventValue = knowledgeBase.getTags(ArticleToDisplay).substring(knowledgeBase.getTags(ArticleToDisplay).indexOf("<E") + 2, knowledgeBase.getTags(ArticleToDisplay).indexOf("E>"));
            flatTags = flatTags.substring(0, flatTags.indexOf("<E"));

        } else {
            eventValue = "";
        }
        if (knowledgeBase.getTags(ArticleToDisplay).indexOf("<A") != -1) {
            delegateValue = knowledgeBase.getTags(ArticleToDisplay).substring(knowledgeBase.getTags(ArticleToDisplay).indexOf("<A") + 2, knowledgeBase.getTags(ArticleToDisplay).indexOf("A>"));
            flatTags = flatTags.substring(0, flatTags.indexOf("<A"));
        } else {
            delegateValue = "";
        }

        if (knowledgeBase.getTags(ArticleToDisplay).indexOf("<D") != -1) {
            dueValue = knowledgeBase.getTags(ArticleToDisplay).substring(knowledgeBase.getTags(ArticleToDisplay).indexOf("<D") + 2, knowledgeBase.getTags(ArticleToDisplay).indexOf("D>"));
            flatTags = flatTags.substring(0, flatTags.indexOf("<D"));
        } else {
            dueValue = "";
        }

        if (knowledgeBase.getTags(ArticleToDisplay).indexOf("<C") != -1) {
            contextValue = knowledgeBase.getTags(ArticleToDisplay).substring(knowledgeBase.getTags(ArticleToDisplay).indexOf("<C") + 2, knowledgeBase.getTags(ArticleToDisplay).indexOf("C>"));
            flatTags = flatTags.substring(0, flatTags.indexOf("<C"));
        } else {
            contextValue = "";
        }

        if (knowledgeBase.getTags(ArticleToDisplay).indexOf("<P") != -1) {
            projectValue = knowledgeBase.getTags(ArticleToDisplay).substring(knowledgeBase.getTags(ArticleToDisplay).indexOf("<P") + 2, knowledgeBase.getTags(ArticleToDisplay).indexOf("P>"));
            flatTags = flatTags.substring(0, flatTags.indexOf("<P"));
        } else {
            projectValue = "";
        }




        // The event marker holds milliseconds from Date.getTime, as the save branches write it.
        if (!eventValue.equals("")) {
            date.setTime(Long.parseLong(eventValue));
            eventDate.setDate(date);
        }
        // A stored value is appended before None, so it becomes the preselected first element, and
        // saving again without touching the popup keeps it.
        if (!contextValue.equals("")) {
            contextChoice.append(contextValue, null);
        }
        contextChoice.append("None", null);
        contextChoice.append("Context", null);
        if (!projectValue.equals("")) {
            projectChoice.append(projectValue, null);
        }
        projectChoice.append("None", null);
        projectChoice.append("Project", null);
        if (!dueValue.equals("")) {
            dueChoice.append(dueValue, null);
        }
        dueChoice.append("None", null);
        dueChoice.append("Date", null);
        if (!delegateValue.equals("")) {
            delegateChoice.append(delegateValue, null);
        }
        delegateChoice.append("None", null);
        delegateChoice.append("Delegate", null);
        for (int i = 1; i <= knowledgeBase.entryCount; i++) {

            if (knowledgeBase.getTags(i).indexOf("Context") != -1) {
                contextChoice.append(knowledgeBase.getTitle(i), null);
            }
            if (knowledgeBase.getTags(i).indexOf("Project") != -1) {
                projectChoice.append(knowledgeBase.getTitle(i), null);
            }
            if (knowledgeBase.getTags(i).indexOf("Date") != -1) {
                dueChoice.append(knowledgeBase.getTitle(i), null);
            }
            if (knowledgeBase.getTags(i).indexOf("Delegate") != -1) {
                delegateChoice.append(knowledgeBase.getTitle(i), null);
            }
        }
        // The tags field is rebuilt from flatTags, so the markers are neither shown nor typed
        // over; the save branches append fresh markers from the popups.
        tagsField = new TextField("tags", flatTags, 10000, TextField.ANY);
        // Plain articles put the body first, and tasks put the status and category popups first.
        if (!knowledgeBase.getTitle(ArticleToDisplay).startsWith("*")) {
            updateForm.append(bodyField);
            updateForm.append(tagsField);
            updateForm.append(contextChoice);
            updateForm.append(projectChoice);
            updateForm.append(dueChoice);
            updateForm.append(delegateChoice);
            updateForm.append(eventDate);
        } else {
            updateForm.append(contextChoice);
            updateForm.append(projectChoice);
            updateForm.append(dueChoice);
            updateForm.append(delegateChoice);
            updateForm.append(eventDate);
            updateForm.append(bodyField);
            updateForm.append(tagsField);
        }
        if (audioCaptureSupported == 1) {
            updateForm.addCommand(recordCommand);
        }
        if (imageCaptureSupported == 1) {
            updateForm.addCommand(shotCommand);
        }
        updateForm.addCommand(this.finishCommand);
        updateForm.addCommand(this.linkCommand);
        if (audioCaptureSupported == 1) {
            updateForm.addCommand(recordCommand);
        }
        updateForm.setCommandListener(this);
        mainForm = updateForm;
        Display.getDisplay(this).setCurrent(updateForm);
    }

    public void pauseApp() {
    }

    /**
     * Ends the MIDlet at once whatever unconditional says; it is called on a wrong device key and
     * after Exit or Export.
     */
    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    /*
     * Start a recording from microphone and display a recording
     * in progress dialog.
     */
    public final void startRecording() {

        try {
            // The name is built from Date.toString: the three-letter month, the two-digit day,
            // then hours, minutes and seconds, followed by the extension chosen in the
            // constructor.
            now = new Date();
            recordingUrl = baseFolder + "/" + now.toString().substring(4, 7) + now.toString().substring(8, 10) + now.toString().substring(11, 13) + now.toString().substring(14, 16) + now.toString().substring(17, 19) + audioExtension;
            recordingName = now.toString().substring(4, 7) + now.toString().substring(8, 10) + now.toString().substring(11, 13) + now.toString().substring(14, 16) + now.toString().substring(17, 19) + audioExtension;
            recordFile = (FileConnection) Connector.open(recordingUrl,
                    Connector.READ_WRITE);
            // The file is created only when absent; an existing file of the same name is opened
            // for writing as it is.
            if (!recordFile.exists()) {
                recordFile.create();
            }
            recordStream = recordFile.openOutputStream();
            recordPlayer = Manager.createPlayer("capture://audio");
            recordPlayer.realize();

            // Get the RecordControl, set the record stream, start recording
            recordControl = (RecordControl) recordPlayer.getControl(
                    "RecordControl");
            // Recorded data goes into the file's output stream; saveCommand later calls
            // stopRecordingAndInsert, which commits and closes it.
            recordControl.setRecordStream(recordStream);
            recordControl.startRecord();
            recordPlayer.start();
            System.out.println("recording...");

            Alert alert = new Alert("debut", "", null,
                    AlertType.ERROR);
            alert.setString("recording");

            // Once the alert is dismissed, the editing form comes back, still carrying
            // saveCommand.
            Display.getDisplay(this).setCurrent(alert);
        } catch (IOException ioe) {
            System.out.println("Error");

            System.out.println(ioe.toString());

        } catch (MediaException me) {

            System.out.println("Error");

            System.out.println(me.toString());

        }

    }

    /*
     * Opens a PhotoCaptureForm over the main form for the given article.
     */
    public final void openPhotoCapture(int articleIndex, int position) {

        // Sets the static display and currentArticle before handing mainForm, the article index,
        // this MIDlet and the position to a new PhotoCaptureForm.
        display = Display.getDisplay(this);

        currentArticle = articleIndex;
        new PhotoCaptureForm(mainForm, articleIndex, this, position);

    }

    /**
     * Static way to reopen the article view for currentArticle on a new thread; it also marks the
     * base as changed, so Exit writes it.
     */
    public static void showBrowser(FileBrowser midlet) {
        System.gc();
        new Thread(midlet).start();
        modified = 1;
    }

    /**
     * Shows entry index in the article view, as showBrowser does for currentArticle.
     */
    public final void showEntry(int index) {
        // Through showBrowser this also sets modified, even when the entry is only viewed.
        currentArticle = index;
        showBrowser(this);
    }

    /*
     * Finishes a recording and inserts a link to it into the text
     * of the given article.
     */
    public final void saveRecordingLink(int parentIndex, int insertEnd) {
        // Finishes a recording as stopRecordingAndInsert does, but writes the link straight into
        // the stored text of the parent article rather than into the edit field.
        try {
            recordControl.commit();
            recordStream.close();
        } catch (IOException ioe) {
            System.out.println("Error");
            System.out.println(ioe.toString());
        }
        try {
            recordFile.close();
        } catch (IOException ioe) {
            System.out.println("Error");
            System.out.println(ioe.toString());
        }

        recordPlayer.close();
        System.gc();
        now = new Date();
        String modificationDate = FileBrowser.formatTimestamp(now.toString());
        System.out.println("on est avan modif");
        // Inserts a marker and the link at insertEnd in the parent text, under a fixed writer
        // name: text "abc" with insertEnd 1 gives "a\n[[lien|name]]bc", where the backslash and n
        // are two literal characters.
        knowledgeBase.updateEntry(knowledgeBase.getTitle(parentIndex), "Duval", modificationDate, knowledgeBase.getText(parentIndex).substring(0, insertEnd) + "\\n[[lien|" + recordingName + "]]" + knowledgeBase.getText(parentIndex).substring(insertEnd), knowledgeBase.getTags(parentIndex));
        currentArticle = parentIndex;
        modified = 1;
        new Thread(this).start();
    }

    public final void stopRecordingAndInsert() {
        // Commits the recorded data and closes the stream, file and player, then inserts a link at
        // the body field's caret and returns to the editor; an IOException skips every step after
        // it.
        try {
            recordControl.commit();
            recordStream.close();
            recordFile.close();
            recordPlayer.close();
            System.gc();

            bodyField.insert(" [[lien|" + recordingName + "]]", bodyField.getCaretPosition());

            Display.getDisplay(this).setCurrent(mainForm);
        } catch (IOException ioe) {
            System.out.println("Error");

            System.out.println(ioe.toString());
        }
    }

    /*
     * Scales an image block by block (5x5 blocks) to limit memory use.
     */
    public static Image scaleImage(Image image, int Width, int Height) {
        // The source is cut into a 5x5 grid of tiles of width/5 by height/5 pixels. Each tile is
        // read alone into orgPixels and copied into the matching target tile by nearest neighbour:
        // from 100x100 to 50x50, 20x20 tiles map to 10x10, and target x 3 of a tile takes source x
        // 3*20/10 = 6.
        int row, col;
        int drow, dcol;
        int iw = image.getWidth();
        int ih = image.getHeight();
        int oiw = iw / 5;
        int oih = ih / 5;
        row = 0;
        col = 0;
        drow = 0;
        dcol = 0;

        Image tempImage;
        // Room for one source tile: (iw/5)*(ih/5) pixels is never more than iw*ih/25.
        int orgPixels[] = new int[(iw * ih) / 25];
        int newPixels[] = new int[Width * Height];
        for (int i = 0; i < 5; i++) {

            col = i * oiw;
            for (int j = 0; j < 5; j++) {
                //Get pixels from the source image
                image.getRGB(orgPixels, 0, image.getWidth() / 5, col, j * oih, image.getWidth() / 5, image.getHeight() / 5);

                System.gc();
//Scale
                for (int y = 0; y < Height / 5; y++) {
                    // When Width or Height is not a multiple of 5, the last Width%5 columns and
                    // Height%5 rows stay 0, which is transparent because the image is built with
                    // alpha.
                    drow = j * (Height / 5);
                    row = y * oih / (Height / 5);
                    for (int x = 0; x < Width / 5; x++) {
                        dcol = i * (Width / 5);
                        // x is scaled into the tile the same way row is, and oiw is the tile's row
                        // stride.
                        newPixels[dcol + x + Width * (drow + y)] = orgPixels[oiw * row + x * oiw / (Width / 5)];
                    }
                }

            }
        }
        System.gc();
//Create scaled image from the pixel array

        tempImage = Image.createRGBImage(newPixels, Width, Height, true);
        System.gc();
        return tempImage;

    }

    /**
     * A snapshot blocks until the camera delivers, so it runs on its own thread while the editor
     * is shown again at once.
     */
    private void takePhoto() {
// Start a separate thread to request snapshot
        new Thread() {

            public void run() {
                byte[] image = null;
                // Request snapshot and get resulting image
                now = new Date();
                showAlert("waiting for capture", null);
                try {
                    // Needs cameraControl to be set before the thread runs; the JPEG is asked for
                    // at 480x640.
                    image = cameraControl.getSnapshot("encoding=jpeg&width=480&height=640");

// Create Image from data if snapshot was successful
                    if (image != null) {
                        showAlert("photo shot", Image.createImage(image, 0, image.length));
                        // Named like recordings, with the time stamp and .jpg, under baseFolder.
                        String localFile = baseFolder + "/" + now.toString().substring(4, 7) + now.toString().substring(8, 10) + now.toString().substring(11, 13) + now.toString().substring(14, 16) + now.toString().substring(17, 19) + ".jpg";
                        String localFileName = now.toString().substring(4, 7) + now.toString().substring(8, 10) + now.toString().substring(11, 13) + now.toString().substring(14, 16) + now.toString().substring(17, 19) + ".jpg";
                        // Save the snapshot to a file
                        FileConnection fc = null;
                        try {
                            fc = (FileConnection) Connector.open(localFile, Connector.READ_WRITE);
                            // Data is written only for a new file, in 50000-byte pieces: a
                            // 120000-byte JPEG goes as two full pieces and then one of 20000.
                            if (!fc.exists()) {
                                fc.create();
                                int count = image.length;
                                int maxSize = 50000;

                                DataOutputStream fileOut = fc.openDataOutputStream();

                                int maxSizeCycle = count / maxSize;
                                int lastSize = count - (maxSizeCycle * maxSize);
                                for (int i = 1; i <= maxSizeCycle; i++) {

                                    fileOut.write(image, (i - 1) * maxSize, maxSize);
                                }
                                fileOut.write(image, maxSizeCycle * maxSize, lastSize);
                                fileOut.close();
                            }
                            fc.close();
                        } catch (Exception e) {
                            showAlert("exception", null);
                            try {
                                if (fc != null) {
                                    fc.close();
                                }
                            } catch (IOException ex) {
                            }
                        }
                        // The image is registered with the store whether or not the file write
                        // succeeded, and a link to it is inserted at the body's caret.
                        knowledgeBase.addImage(image, localFile, 0);

                        mediaPlayer.close();
                        mediaPlayer = null;
                        cameraControl = null;
                        bodyField.insert(" [img[lien|" + localFileName + "]]", bodyField.getCaretPosition());
                    }
                } catch (MediaException me) {
                    showAlert("media exception", null);
                    System.err.println(me);
                }
            }
        }.start();


        // Runs on the calling thread before the snapshot finishes; the alerts from the thread
        // appear over the editor.
        Display
                .getDisplay(this).setCurrent(mainForm);

    }

    /*
     * A convenience method for showing alert 'on top of' one item
     * of the application.
     */
    final void showAlert(String text, Image img) {
        Alert msg = null;
// Dismiss the alert automatically after 2 seconds
        msg = new Alert(text, "", img, AlertType.CONFIRMATION);
        // The alert replaces the current screen and after 2000 ms returns to the screen that was
        // current before it.
        msg.setTimeout(2000);
        Display.getDisplay(this).setCurrent(msg);
    }

    /*
     * This method is used to handle all possible event from various views.
     */
    public void commandAction(Command c, Displayable s) {
        // Commands are compared by reference, so two commands with the same label, such as
        // endEditCommand and finishCommand, reach different branches.
        if (c == playCommand) {
            startPlayback();
        } else if (c == this.pendingCommand) {
            Display.getDisplay(this).getCurrent().removeCommand(this.pendingCommand);
            Display.getDisplay(this).setCurrent(mainForm);
            takePhoto();

        } else if (c == linkCommand) {
            // The file list opens in link mode, and the viewCommand branch then inserts the chosen
            // file's link into the editor.
            linkMode = 1;
            this.showFileList();

        } else if (c == insertCommand) {
            List l = (List) s;
            String entryName = l.getString(l.getSelectedIndex());
            if (!(entryName.endsWith("/") || entryName.equals(".."))) {
                if (entryName.endsWith("jpg")) {
                    selectedFile = entryName;
                    knowledgeBase.addImage(readFileBytes("file:///" + currentDir + entryName), "file:///" + currentDir + entryName, 0);
                }
                bodyField.insert("[img[lien|file:///" + currentDir + entryName + "]]", bodyField.getCaretPosition());
                Display.getDisplay(this).setCurrent(mainForm);

            } else {
                changeDirectory(entryName);
            }
        } else if (c == selectCommand) {
            List l = (List) s;
            String entryName = l.getString(l.getSelectedIndex());
            // Select loads from the directory currently listed, not from the highlighted entry,
            // and acts only when the highlighted entry is a directory or "..".
            if (entryName.endsWith("/") || entryName.equals("..")) {
                // The list's commands and listener are removed so that further key presses cannot
                // start a second load.
                Display.getDisplay(this).getCurrent().removeCommand(newCommand);
                Display.getDisplay(this).getCurrent().removeCommand(replaceCommand);
                Display.getDisplay(this).getCurrent().removeCommand(openCommand);
                Display.getDisplay(this).getCurrent().removeCommand(this.createCommand);
                Display.getDisplay(this).getCurrent().removeCommand(exitCommand);
                Display.getDisplay(this).getCurrent().setCommandListener(null);
                // Restricted mode always uses text.wmb in this directory and skips the destination
                // form.
                if (imeiMissing == 1) {
                    knowledgeBase = new WikiStore(this, "vide");
                    baseUrl = "file:///" + currentDir + "text.wmb";
                    loadBase();
                    // A new or empty base gets a MainMenu article, the one every load opens first.
                    if (recordCount == 0) {
                        knowledgeBase.addEntry("MainMenu", "Duval", formatTimestamp(now.toString()), "Base Vide", " ");
                    }
                    knowledgeBase.setDate("MainMenu", formatTimestamp(now.toString()));
                    currentArticle = knowledgeBase.indexOfTitle("MainMenu");
                    // The store is started as a thread of its own, and then run shows MainMenu.
                    Thread t = new Thread(knowledgeBase);
                    t.start();
                    new Thread(this).start();
                } else {
                    // A verified device keeps this directory for the next start and then asks for
                    // the base file name, prefilled with this directory.
                    baseUrl = "file:///" + currentDir;
                    try {
                        saveRootDir(currentDir);
                    } catch (RecordStoreNotFoundException ex) {
                    } catch (RecordStoreException ex) {
                    }
                    listMode = 0;
                    showDestinationForm();
                }
            }
        } else if (c == viewCommand) {
            List l = (List) s;
            String entryName = l.getString(l.getSelectedIndex());

            if (!(entryName.endsWith("/") || entryName.equals(".."))) {
                // A .wmb file outside link mode replaces the store with one loaded from that file
                // and shows its MainMenu.
                if (entryName.endsWith("wmb") && linkMode == 0) {

                    Display.getDisplay(this).getCurrent().removeCommand(newCommand);
                    Display.getDisplay(this).getCurrent().removeCommand(replaceCommand);
                    Display.getDisplay(this).getCurrent().removeCommand(openCommand);
                    Display.getDisplay(this).getCurrent().removeCommand(this.createCommand);
                    Display.getDisplay(this).getCurrent().removeCommand(exitCommand);
                    Display.getDisplay(this).getCurrent().setCommandListener(null);
                    knowledgeBase = new WikiStore(this, "vide");
                    baseUrl = "file:///" + currentDir + entryName;
                    listMode = 0;
                    try {
                        saveRootDir(currentDir);
                    } catch (RecordStoreNotFoundException ex) {
                    } catch (RecordStoreException ex) {
                    }
                    Display.getDisplay(this).getCurrent().setCommandListener(null);
                    // Removing the select command stops a second selection from reloading while
                    // the base loads.
                    fileList.setSelectCommand(null);
                    loadBase();
                    if (recordCount == 0) {
                        knowledgeBase.addEntry("MainMenu", "Duval", formatTimestamp(now.toString()), "Base Vide", " ");
                        knowledgeBase.setDate("MainMenu", formatTimestamp(now.toString()));
                    }
                    currentArticle = knowledgeBase.indexOfTitle("MainMenu");
                    // MainMenu becomes the article cycleCategory returns to.
                    savedArticle = currentArticle;

                    Thread t = new Thread(this);
                    t.setPriority(Thread.MAX_PRIORITY);
                    t.start();


                } else if ((entryName.endsWith("JPG") || entryName.endsWith("jpg") || entryName.endsWith("png")) && linkMode == 1) {
                    linkMode = 0;
                    // In link mode a file is registered once, by full path (findFileIndex gives 0
                    // when it is not registered yet), and a link by bare file name is inserted at
                    // the caret.
                    if (knowledgeBase.findFileIndex("file:///" + currentDir + entryName) == 0) {
                        knowledgeBase.addImage(null, "file:///" + currentDir + entryName, 0);
                    }
                    bodyField.insert("  [img[lien|" + entryName + "]]", bodyField.getCaretPosition());
                    Display.getDisplay(this).setCurrent(mainForm);
                } else if (entryName.endsWith("amr") || (entryName.endsWith("mp3") || entryName.endsWith("3gp") || entryName.endsWith("wav") || entryName.endsWith("gif") || entryName.endsWith("mpg")) && linkMode == 1) {
                    linkMode = 0;
                    if (knowledgeBase.findFileIndex("file:///" + currentDir + entryName) == 0) {
                        System.out.println("on teste la présence");
                        knowledgeBase.addImage(null, "file:///" + currentDir + entryName, 0);
                    }
                    bodyField.insert(" [[lien|" + entryName + "]]", bodyField.getCaretPosition());
                    Display.getDisplay(this).setCurrent(mainForm);
                } else if (entryName.endsWith("html") && linkMode == 0) {
                    selectedFile = entryName;
                    // An HTML file is read as a base whose base file has the same name ending in
                    // wmb instead: notes.html gives notes.wmb, which openHtmlFile then writes.
                    baseUrl = "file:///" + currentDir + entryName.substring(0, entryName.length() - 4) + "wmb";
                    openHtmlFile();

                }
            } else {
                changeDirectory(entryName);
            }
        } else if (c == openCommand) {
            // The splash logo and form are dropped before the file list is built, to free memory.
            wikiLogo = null;
            currentForm = null;
            System.gc();
            this.showFileList();
        } else if (c == this.passwordCommand) {
            // A matching code is stored as the first record of 'imei', so later starts pass
            // verifyDevice without asking; a wrong code carries on in restricted mode.
            if (deviceKey.equals(inputField.getString())) {
                try {
                    // The record length is taken from the string length, which equals the byte
                    // count because the key holds only ASCII digits and possibly '-'.
                    imeiStore.addRecord(deviceKey.getBytes(), 0, deviceKey.length());
                    imeiStore.closeRecordStore();
                } catch (RecordStoreException ex) {
                }
                showKnowledgeBase();
            } else {
                this.imeiMissing = 1;
                showKnowledgeBase();
            }
        } else if (c == newCommand) {
            wikiLogo = null;
            currentForm = null;
            System.gc();
            this.showFileList();
        } else if (c == this.okCommand) {
            // Only a name ending in .wmb is accepted; anything else leaves the destination form
            // showing.
            if (this.inputField.getString().endsWith(".wmb")) {

                Display.getDisplay(this).getCurrent().removeCommand(newCommand);
                Display.getDisplay(this).getCurrent().removeCommand(replaceCommand);
                Display.getDisplay(this).getCurrent().removeCommand(openCommand);

                knowledgeBase = new WikiStore(this, "vide");
                baseUrl = inputField.getString();

                loadBase();
                if (recordCount == 0) {
                    knowledgeBase.addEntry("MainMenu", "Duval", formatTimestamp(now.toString()), "Base Vide", " ");
                }
                // MainMenu's date is refreshed on every load.
                knowledgeBase.setDate("MainMenu", formatTimestamp(now.toString()));
                currentArticle = knowledgeBase.indexOfTitle("MainMenu");
                Thread t = new Thread(knowledgeBase);
                t.start();
                new Thread(this).start();

            }
        } else if (c == replaceCommand) {
            knowledgeBase = new WikiStore(this, "remplace");
        } else if (c == this.finishCommand) {
            modified = 1;
            now = new Date();
            String modificationDate = formatTimestamp(now.toString());
            // An empty body stores the article with the text "empty" and shows MainMenu instead.
            if (bodyField.getString().length() > 0) {
                int p1;
                int p2;
                // Settings live in the MainMenu tags as name=value; pairs: tags
                // "writer=me;color1=255;" set writerName to "me" and color1 to "255".
                if (titleField.getString().equals("MainMenu")) {
                    p1 = tagsField.getString().indexOf("writer=");
                    if (p1 != -1) {
                        writerName = tagsField.getString().substring(p1 + 7, tagsField.getString().indexOf(";", p1));
                    }
                    p1 = tagsField.getString().indexOf("color1=");
                    if (p1 != -1) {
                        color1 = tagsField.getString().substring(p1 + 7, tagsField.getString().indexOf(";", p1));
                    }
                    p2 = tagsField.getString().indexOf("color2=");
                    if (p2 != -1) {
                        color2 = tagsField.getString().substring(p2 + 7, tagsField.getString().indexOf(";", p2));
                    }
                }
                String status = "";
                String doneFlag = "";
                // " Done" is appended only when a task's tags lack Done and its status popup says
                // Done.
                if (titleField.getString().startsWith("*")) {
                    if (tagsField.getString().indexOf("Done") == -1) {
                        if (statusChoice.getString(statusChoice.getSelectedIndex()).equals("Done")) {
                            doneFlag = " Done";
                        }
                    }
                }
                // Markers are written in the order openArticleForm reads them back: project,
                // context, due date and delegate, then the event time in milliseconds when a date
                // is set.
                status = status + " <P" + projectChoice.getString(projectChoice.getSelectedIndex()) + "P>";
                status = status + " <C" + contextChoice.getString(contextChoice.getSelectedIndex()) + "C>";
                status = status + " <D" + dueChoice.getString(dueChoice.getSelectedIndex()) + "D>";
                status = status + " <A" + delegateChoice.getString(delegateChoice.getSelectedIndex()) + "A>";
                if (eventDate.getDate() != null) {
                    status = status + " <E" + eventDate.getDate().getTime() + "E>";
                }
                // updateEntry is keyed by the title in titleField; the new tags are the plain
                // tags, the Done flag and the markers.
                knowledgeBase.updateEntry(titleField.getString(), writerName, modificationDate, bodyField.getString(), tagsField.getString() + doneFlag + status);
                currentArticle = knowledgeBase.indexOfTitle(titleField.getString());
                System.out.println("numero article modifié");
                System.out.println(currentArticle);
            } else {
                knowledgeBase.updateEntry(titleField.getString(), "Duval", modificationDate, "empty", " ");
                currentArticle = knowledgeBase.indexOfTitle("MainMenu");
            }
            // Commands are removed from the screen still current, and then run replaces that
            // screen with the article view.
            Display.getDisplay(this).getCurrent().removeCommand(insertCommand);
            Display.getDisplay(this).getCurrent().removeCommand(this.finishCommand);
            Display.getDisplay(this).getCurrent().removeCommand(linkCommand);
            new Thread(this).start();

        } else if (c == stopAudioCommand) {
            // Stop for audio closes the player, stream and file; the article was never hidden, so
            // nothing is shown again.
            Display.getDisplay(this).getCurrent().removeCommand(stopAudioCommand);
            mediaPlayer.close();

            playerMode = 0;

            try {

                mediaStream.close();

                currentFile.close();

            } catch (Exception ex) {
            }
            mediaPlayer = null;
            mediaStream = null;
            currentFile = null;
            System.gc();
        } else if (c == stopVideoCommand) {

            // Stop for video also reopens the article named in titleField, because the video form
            // replaced it.
            mediaPlayer.close();

            playerMode = 0;

            try {

                mediaStream.close();

                currentFile.close();

            } catch (Exception ex) {
                System.out.println("pb fin player1");
            }
            System.out.println("c'est dabs file browser");
            currentArticle = knowledgeBase.indexOfTitle(titleField.getString());
            Display.getDisplay(this).getCurrent().removeCommand(stopAudioCommand);
            currentForm = null;
            mediaPlayer = null;
            mediaStream = null;
            currentFile = null;
            System.gc();
            new Thread(this).start();

        } else if (c == shotCommand) {
            display = Display.getDisplay(this);
            // display is stored in the static field before a CameraForm is built on mainForm.
            new CameraForm(mainForm);
        } else if (c == recordCommand) {
            // While recording, only saveCommand is offered; the other commands come back when it
            // is pressed.
            Display.getDisplay(this).getCurrent().addCommand(saveCommand);
            Display.getDisplay(this).getCurrent().removeCommand(recordCommand);
            Display.getDisplay(this).getCurrent().removeCommand(shotCommand);
            Display.getDisplay(this).getCurrent().removeCommand(linkCommand);
            Display.getDisplay(this).getCurrent().removeCommand(this.finishCommand);
            startRecording();
        } else if (c == saveCommand) {
            Display.getDisplay(this).getCurrent().addCommand(recordCommand);
            Display.getDisplay(this).getCurrent().addCommand(linkCommand);
            Display.getDisplay(this).getCurrent().addCommand(finishCommand);
            Display.getDisplay(this).getCurrent().addCommand(shotCommand);
            Display.getDisplay(this).getCurrent().removeCommand(saveCommand);
            stopRecordingAndInsert();
        } else if (c == endEditCommand) {
            modified = 1;
            Display.getDisplay(this).getCurrent().removeCommand(linkCommand);
            Display.getDisplay(this).getCurrent().removeCommand(this.endEditCommand);
            // indexOfTitle gives 0 for an unknown title, so an article is created only when its
            // title is not taken.
            if (knowledgeBase.indexOfTitle(titleField.getString()) == 0) {
                String status = "";
                // The article is created only when it has a body, is a task, or has a popup other
                // than None; an empty body becomes " " so the store gets some text.
                if ((bodyField.getString().length() > 0) || titleField.getString().startsWith("*") || !projectChoice.getString(projectChoice.getSelectedIndex()).equals("None") || !contextChoice.getString(contextChoice.getSelectedIndex()).equals("None") || !dueChoice.getString(dueChoice.getSelectedIndex()).equals("None") || !delegateChoice.getString(delegateChoice.getSelectedIndex()).equals("None")) {
                    if (bodyField.getString().length() == 0) {
                        bodyField.setString(" ");
                    }

                    status = status + " <P" + projectChoice.getString(projectChoice.getSelectedIndex()) + "P>";
                    status = status + " <C" + contextChoice.getString(contextChoice.getSelectedIndex()) + "C>";
                    status = status + " <D" + dueChoice.getString(dueChoice.getSelectedIndex()) + "D>";
                    status = status + " <A" + delegateChoice.getString(delegateChoice.getSelectedIndex()) + "A>";
                    if (eventDate.getDate() != null) {
                        status = status + " <E" + eventDate.getDate().getTime() + "E>";
                    }
                    System.out.println("on passe dans la creation de " + titleField.getString());
                    knowledgeBase.addEntry(titleField.getString(), "Duval", formatTimestamp(now.toString()), bodyField.getString(), tagsField.getString() + " " + status);
                    knowledgeBase.setDate(titleField.getString(), formatTimestamp(now.toString()));
                    // history[historySize - 2] is taken as the article the form was opened
                    // from, so historySize must be at least 2 here.
                    currentArticle = history[historySize - 2];
                    // A link to a plain article goes into the parent only when the form was opened
                    // with an empty title: parent text "ab", caretOffset 1 and title "X" give "a
                    // [[X]]b".
                    if (originalTitle.equals("") && !titleField.getString().startsWith("*") && projectChoice.getString(projectChoice.getSelectedIndex()).equals("None") && contextChoice.getString(contextChoice.getSelectedIndex()).equals("None") && dueChoice.getString(dueChoice.getSelectedIndex()).equals("None") && delegateChoice.getString(delegateChoice.getSelectedIndex()).equals("None")) {
                        knowledgeBase.updateEntry(knowledgeBase.getTitle(currentArticle), "Duval", formatTimestamp(now.toString()), knowledgeBase.getText(currentArticle).substring(0, caretOffset) + " [[" + titleField.getString() + "]]" + knowledgeBase.getText(currentArticle).substring(caretOffset), knowledgeBase.getTags(currentArticle));
                    }
                    currentArticle = knowledgeBase.indexOfTitle(titleField.getString());
                }
            } else {
                // A title that already exists steps history back by two: with historySize 5 it
                // becomes 3, and history[3] is shown.
                if (historySize > 1) {
                    historySize = historySize - 2;
                    currentArticle = history[historySize];
                } else {
                    currentArticle = knowledgeBase.indexOfTitle("MainMenu");
                }
            }
            new Thread(this).start();
        } else if (c == this.purgeCommand) {
            knowledgeBase.removeDoneTasks();
        } else if (c == searchCommand) {
            // The search text is taken from the field, and run shows the report article built from
            // it.
            searchText = searchField.getString();


            Display.getDisplay(this).getCurrent().removeCommand(searchCommand);
            Display.getDisplay(this).getCurrent().removeCommand(backCommand);
            Display.getDisplay(this).getCurrent().removeCommand(exitCommand);
            showSearchResults();
        } else if (c == backCommand) {
            Display.getDisplay(this).getCurrent().removeCommand(backCommand);
            this.showFileList();
        } else if (c == nextCommand) {

            this.showSearchResults();

        } else if (c == exportCommand) {
            // Export saves the base with its media files, then quits
            skipMediaData = 0;
            // A base that could not be written keeps the program running, so nothing is lost.
            if (!this.saveBase()) {
                showSaveError();
                return;
            }

            knowledgeBase = null;
            System.gc();
            this.destroyApp(false);

        } else if (c == exitCommand) {
            // Exit from a file list opened for linking only returns to the editor.
            if (linkMode == 1) {
                linkMode = 0;
                Display.getDisplay(this).setCurrent(mainForm);
                return;
            }

            Display.getDisplay(this).getCurrent().removeCommand(searchCommand);
            Display.getDisplay(this).getCurrent().removeCommand(exitCommand);

            // An unchanged base is not written; a changed one is written with file names and sizes
            // but without media bytes.
            if (modified != 0) {
                skipMediaData = 1;
                if (!this.saveBase()) {
                    showSaveError();
                    return;
                }
            }

            knowledgeBase = null;
            System.gc();
            this.destroyApp(false);

        }
    }

    /*
     * Tells that the base could not be written, over the search form, whose
     * Exit and Export try again.
     */
    private void showSaveError() {
        // showSearchForm makes the search form current first, so dismissing the alert returns to
        // it.
        showSearchForm();
        Alert alert = new Alert("Error", "base not saved", null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        Display.getDisplay(this).setCurrent(alert);
    }

    /**
     * Turns a Date.toString value, laid out as "EEE MMM dd HH:mm:ss zzz yyyy", into a 12-character
     * year, month number, day, hours and minutes. The year is taken from the end because the time
     * zone's length can vary.
     */
    public static String formatTimestamp(String raw) {
        String monthNumber = null;
        String creationYear = raw.substring(raw.length() - 4, raw.length());
        String creationMonth = raw.substring(4, 7);
        String creationDay = raw.substring(8, 10);
        String creationTime = raw.substring(11, 13) + raw.substring(14, 16);

        if (creationMonth.equals("Jan")) {
            monthNumber = "01";
        } else if (creationMonth.equals("Feb")) {
            monthNumber = "02";
        } else if (creationMonth.equals("Mar")) {
            monthNumber = "03";
        } else if (creationMonth.equals("Apr")) {
            monthNumber = "04";
        } else if (creationMonth.equals("May")) {
            monthNumber = "05";
        } else if (creationMonth.equals("Jun")) {
            monthNumber = "06";
        } else if (creationMonth.equals("Jul")) {
            monthNumber = "07";
        } else if (creationMonth.equals("Aug")) {
            monthNumber = "08";
        } else if (creationMonth.equals("Sep")) {
            monthNumber = "09";
        } else if (creationMonth.equals("Oct")) {
            monthNumber = "10";
        } else if (creationMonth.equals("Nov")) {
            monthNumber = "11";
        } else if (creationMonth.equals("Dec")) {
            monthNumber = "12";
        }
        String formatedTimeStamp = creationYear + monthNumber + creationDay + creationTime;
        return formatedTimeStamp;
    }

    /**
     * Reads a whole file into a new array sized from fileSize; it returns null when the file
     * cannot be opened or read, or when its size is unknown (-1).
     */
    public static byte[] readFileBytes(String imagePath) {
        byte imageBytes[] = null;
        DataInputStream dis = null;
        FileConnection imageConnect = null;

        try {
            imageConnect = (FileConnection) Connector.open(imagePath, Connector.READ);
            try {
                dis = imageConnect.openDataInputStream();
            } catch (Exception e) {
                System.out.println("data connection charger byte image");
            }
            System.out.println("on est connecté");
            int imageSize = (int) imageConnect.fileSize();
            System.out.println("image en charge : " + imagePath);
            if (imageSize != -1) {
                imageBytes = new byte[imageSize];
                dis.readFully(imageBytes);
            }
            dis.close();
            imageConnect.close();
            System.gc();

        } catch (Exception ex) {
            System.out.println("file connection charger byte image");
            try {
                if (imageConnect != null) {
                    imageConnect.close();
                }
            } catch (IOException ioe) {
            }
        }
        return imageBytes;
    }

    public final void showDestinationForm() {

        destinationForm = new Form("DESTINATION");
        inputField = new TextField("FILE NAME ENDING BY wmb", baseUrl, 256,
                TextField.URL);
        destinationForm.append(inputField);

        destinationForm.addCommand(exitCommand);
        destinationForm.addCommand(this.okCommand);
        Display.getDisplay(this).setCurrent(destinationForm);
        destinationForm.setCommandListener(this);
    }

    /*
     * Writes the articles, then the linked files (with their data unless
     * skipMediaData is set) to baseUrl. Returns false when the base could
     * not be written.
     */
    public final boolean saveBase() {
        // File layout: an int article count; six UTF strings per article (title, text, modifier,
        // created, date, tags); an int file count; one UTF path per file; then, per file, an int
        // size, the UTF path and, unless skipMediaData is set, the file's bytes. loadBase reads in
        // the same order.
        int startIndex = 1;
        FileConnection fileConnect = null;
        DataInputStream dis = null;
        try {
            FileConnection baseFile = (FileConnection) Connector.open(baseUrl);

            // An existing base is deleted and created again, so the new data does not sit over a
            // longer old file.
            if (baseFile.exists()) {
                System.out.println("connexion non exist");
                baseFile.delete();
                baseFile.create();
            }
            if (!baseFile.exists()) {
                System.out.println("connexion non exist");
                baseFile.create();
            }
            DataOutputStream baseOut = baseFile.openDataOutputStream();
            baseOut.writeInt(knowledgeBase.entryCount);
            while (startIndex <= knowledgeBase.entryCount) {
                baseOut.writeUTF(knowledgeBase.getTitle(startIndex));
                baseOut.writeUTF(knowledgeBase.getText(startIndex));
                baseOut.writeUTF(knowledgeBase.getModifier(startIndex));
                baseOut.writeUTF(knowledgeBase.getCreated(startIndex));
                baseOut.writeUTF(knowledgeBase.getDate(startIndex));
                baseOut.writeUTF(knowledgeBase.getTags(startIndex));
                startIndex = startIndex + 1;
            }

            int fileCount = 0;
            int k = 1;
            while (k <= knowledgeBase.getFileCount()) {
                System.out.println(knowledgeBase.getFileName(k).length());
                // Only files whose name or path appears in some article are saved; the same test
                // runs in all three loops, so the count, the path list and the data records agree.
                if ((knowledgeBase.findEntryContaining(knowledgeBase.getFileName(k)) != 0) || (knowledgeBase.findEntryContaining(knowledgeBase.getFilePath(k)) != 0)) {
                    fileCount++;
                }
                k++;
            }
            System.out.println("nombre de liens à sauver");
            System.out.println(fileCount);
            // An offset of 1000 marks a base saved without media data
            if (skipMediaData == 1) {
                fileCount = 1000 + fileCount;
            }
            baseOut.writeInt(fileCount);
            byte[] buffer = null;
            k = 1;
            while (k <= knowledgeBase.getFileCount()) {
                if ((knowledgeBase.findEntryContaining(knowledgeBase.getFileName(k)) != 0) || (knowledgeBase.findEntryContaining(knowledgeBase.getFilePath(k)) != 0)) {
                    // Paths are written as resolveImagePath gives them; loadBase keeps only the
                    // part from the last '/' and puts it under its own baseFolder.
                    baseOut.writeUTF(knowledgeBase.resolveImagePath(knowledgeBase.getFileName(k)));
                }
                k++;
            }
            Gauge saveGauge = new Gauge("progress", false, 100, 0);
            Form saveForm = new Form("Saving  Base");
            saveForm.append(saveGauge);
            // The gauge screen is shown only when more than one file is registered.
            if (knowledgeBase.getFileCount() > 1) {
                Display.getDisplay(this).setCurrent(saveForm);
            }
            saveGauge.setValue(0);
            int i = 1;
            while (i <= knowledgeBase.getFileCount()) {
                if ((knowledgeBase.findEntryContaining(knowledgeBase.getFileName(i)) != 0) || (knowledgeBase.findEntryContaining(knowledgeBase.getFilePath(i)) != 0)) {
                    // Bytes of this record still to write, or -1 before its size and path are.
                    int recordLeft = -1;
                    try {
                        fileConnect = (FileConnection) Connector.open(knowledgeBase.resolveImagePath(knowledgeBase.getFileName(i)), Connector.READ);
                        System.out.println("on est connecté");
                        if (fileConnect.exists()) {
                            dis = fileConnect.openDataInputStream();
                            System.out.println("on est connecté");
                            int fileSize = (int) fileConnect.fileSize();
                            System.out.println("image en charge : " + knowledgeBase.resolveImagePath(knowledgeBase.getFileName(i)));
                            System.out.println(fileSize);
                            if (fileSize != -1) {
                                buffer = new byte[50000];
                            }
                            baseOut.writeInt(fileSize);
                            baseOut.writeUTF(knowledgeBase.resolveImagePath(knowledgeBase.getFileName(i)));
                            // Once the size and path are written, recordLeft holds the data bytes
                            // still owed: the file size with media data, 0 without.
                            recordLeft = (skipMediaData == 0) ? Math.max(fileSize, 0) : 0;
                            if (skipMediaData == 0) {
                                // The data is copied in 50000-byte pieces: 120000 bytes make two
                                // full pieces and then a lastSize of 20000, with recordLeft
                                // reaching 20000 before the last read.
                                int maxSizeCycle = fileSize / 50000;
                                int lastSize = fileSize - (maxSizeCycle * 50000);
                                for (int j = 1; j <= maxSizeCycle; j++) {
                                    dis.readFully(buffer, 0, 50000);
                                    baseOut.write(buffer, 0, 50000);
                                    recordLeft = recordLeft - 50000;
                                }
                                dis.readFully(buffer, 0, lastSize);
                                baseOut.write(buffer, 0, lastSize);
                            }
                        } else {
                            // A file that no longer exists is written as size 1, its path and one
                            // zero byte.
                            baseOut.writeInt(1);
                            baseOut.writeUTF(knowledgeBase.resolveImagePath(knowledgeBase.getFileName(i)));
                            baseOut.write(0);
                        }
                    } catch (Exception ex) {
                        // A file that fails to open gets the record of a missing one, and one that
                        // fails midway has the rest of its record filled with zeros, so the records
                        // still match the count written above.
                        if (recordLeft == -1) {
                            baseOut.writeInt(1);
                            baseOut.writeUTF(knowledgeBase.resolveImagePath(knowledgeBase.getFileName(i)));
                            baseOut.write(0);
                        }
                        for (; recordLeft > 0; recordLeft--) {
                            baseOut.write(0);
                        }
                    }
                    buffer = null;
                    if (dis != null) {
                        dis.close();
                    }
                    if (fileConnect != null) {
                        fileConnect.close();
                    }
                    System.gc();
                }
                i++;
                // Progress counts registered files passed: after the second of 4, (3-1)*100/4 =
                // 50.
                saveGauge.setValue(((i - 1) * 100) / knowledgeBase.getFileCount());
            }

            System.out.println("nombre enregistrement sauve");
            System.out.println(knowledgeBase.entryCount);
            baseOut.close();
            baseFile.close();
        } catch (IOException e) {
            System.out.println("y a un pb1");
            return false;
        }
        return true;
    }

    /*
     * Reads the base from baseUrl, restoring linked files that are
     * missing next to it.
     */
    public final void loadBase() {
        DataInputStream dis = null;
        FileConnection baseFile = null;
        int fileCount = 0;
        baseFolder = baseUrl.substring(0, baseUrl.lastIndexOf('/'));
        System.out.println(baseFolder);
        System.out.println(Runtime.getRuntime().freeMemory());
        try {
            baseFile = (FileConnection) Connector.open(baseUrl, Connector.READ);

            // A missing base is created empty and recordCount is set to 0, so callers add
            // MainMenu.
            if (!baseFile.exists()) {
                baseFile = (FileConnection) Connector.open(baseUrl, Connector.READ_WRITE);
                baseFile.create();
                recordCount = 0;
            } else {
                dis = baseFile.openDataInputStream();
                Display.getDisplay(this).getCurrent().setCommandListener(null);

                int articleNumber = 1;
                recordCount = dis.readInt();
                // An article count above 1000 is read as the no-media marker, and 1000 is
                // subtracted.
                if (recordCount > 1000) {
                    recordCount = recordCount - 1000;
                    skipMediaData = 1;
                }
                // Articles are added to whatever knowledgeBase currently is, so callers create a
                // fresh WikiStore first.
                while (articleNumber <= recordCount) {
                    String title = dis.readUTF();
                    String text2 = dis.readUTF();
                    String modifier = dis.readUTF();
                    String created = dis.readUTF();
                    String date = dis.readUTF();
                    String tags = dis.readUTF();
                    knowledgeBase.addEntry(title, modifier, created, text2, tags);
                    knowledgeBase.setDate(title, date);
                    articleNumber = articleNumber + 1;
                }
                fileCount = dis.readInt();
                // A file count of 1000 or more marks a base saved without media bytes: 1003 means
                // three files and sets skipMediaData.
                if (fileCount >= 1000) {
                    fileCount = fileCount - 1000;
                    skipMediaData = 1;
                }
                int k = 1;
                int fileMissing = 0;

                while (k <= fileCount) {
                    String fileName = dis.readUTF();
                    // Each stored path is moved under this base's folder, keeping the part from
                    // its last '/': "/x/photo.jpg" becomes baseFolder + "/photo.jpg".
                    String localPath = baseFolder + fileName.substring(fileName.lastIndexOf('/'), fileName.length());
                    System.out.println(localPath);
                    // With media data present, this first pass checks whether each file exists
                    // next to the base; one missing file is enough to run the restore pass.
                    if (skipMediaData == 0) {
                        FileConnection linkedFile;
                        linkedFile = (FileConnection) Connector.open(localPath, Connector.READ);
                        if (!linkedFile.exists()) {
                            System.out.println("image abse");
                            fileMissing = 1;
                            localPath = baseFolder + fileName.substring(fileName.lastIndexOf('/'), fileName.length());
                            System.out.println(localPath);
                        }
                        linkedFile.close();
                        System.gc();
                    }
                    knowledgeBase.addImage(null, localPath, 0);
                    k = k + 1;
                }
                System.out.println(fileMissing);
                System.out.println(skipMediaData);

                // The restore pass reads each record's size and path, writes the bytes to a new
                // file when none exists there, and otherwise reads past them; records come in the
                // order saveBase wrote them.
                if ((fileMissing == 1) && (skipMediaData == 0)) {
                    k = 1;
                    while (k <= fileCount) {
                        int dataLength = dis.readInt();
                        String storedName = dis.readUTF();
                        int maxSize = 50000;
                        String localPath = baseFolder + storedName.substring(storedName.lastIndexOf('/'), storedName.length());
                        FileConnection linkedFile;
                        linkedFile = (FileConnection) Connector.open(localPath, Connector.READ_WRITE);
                        if (!linkedFile.exists()) {
                            linkedFile.create();

                            DataOutputStream fileOut;
                            fileOut = linkedFile.openDataOutputStream();

// Write data to buffer array, and input buffer array to output stream

                            byte[] copyBuffer = new byte[maxSize];
                            System.out.println("longueur");
                            System.out.println(dataLength);
                            // The copy goes in 50000-byte pieces, as saveBase wrote them; a size
                            // of 1 from a missing-file record copies its single zero byte.
                            int maxSizeCycle = dataLength / maxSize;
                            int lastSize = dataLength - (maxSizeCycle * maxSize);
                            for (int i = 1; i <= maxSizeCycle; i++) {
                                dis.readFully(copyBuffer, 0, maxSize);
                                fileOut.write(copyBuffer, 0, maxSize);
                            }
                            dis.readFully(copyBuffer, 0, lastSize);
                            fileOut.write(copyBuffer, 0, lastSize);
                            fileOut.close();
                            linkedFile.close();
                        } else {
                            // The file is already there: skip its data
                            byte[] copyBuffer = new byte[maxSize];
                            int maxSizeCycle = dataLength / maxSize;
                            int lastSize = dataLength - (maxSizeCycle * maxSize);
                            for (int i = 1; i <= maxSizeCycle; i++) {
                                dis.readFully(copyBuffer, 0, maxSize);
                            }
                            dis.readFully(copyBuffer, 0, lastSize);
                            linkedFile.close();
                        }
                        System.gc();
                        k = k + 1;
                    }
                }
                dis.close();
            }
            baseFile.close();
        } catch (IOException e) {
            Alert alert = new Alert("debut", "", null,
                    AlertType.ERROR);
            alert.setString("pb creation");

            Display.getDisplay(this).setCurrent(alert);

            System.out.println("y a un pb12");
        }
        System.gc();


        // A base just loaded with its media bytes is written straight back without them, so later
        // loads skip the restore pass; the result of that write is not checked.
        if ((skipMediaData == 0) && (recordCount != 0)) {
            skipMediaData = 1;
            this.saveBase();
        }
    }

    /*
     *  Population of the file list form
     */
    final void populateFileList() {
        Enumeration files;
        FileConnection currentDirectory = null;
        fileList = null;
        System.gc();

        try {
// Check for roots, or open the current directory
            if ("/".equals(currentDir)) {
                files = FileSystemRegistry.listRoots();
                fileList = new List(currentDir, List.IMPLICIT);
            } else {
                currentDirectory = (FileConnection) Connector.open(
                        "file:///" + currentDir, Connector.READ);
                files = currentDirectory.list();

// Create a new list and add a link to previous directory
                fileList = new List(currentDir, List.IMPLICIT);
                fileList.append("..", dirIcon);
            }

// Add the files to the list
            while (files.hasMoreElements()) {
                String name = (String) files.nextElement();

// Intercept directories versus files to permit differing select actions
// (we determine the type by which have the trailing directory-indicating
// forward slash)
                if (name.charAt(name.length() - 1)
                        == '/') {
                    fileList.append(name, dirIcon);
                } else {
                    // listMode 0 (linking) shows only playable or image files. listMode 1
                    // (choosing a base) shows .wmb and .html files on a verified device, and
                    // otherwise only names ending in text.wmb.
                    if (listMode == 0) {
                        if (name.endsWith("mp3") || name.endsWith("amr") || name.endsWith("wav") || name.endsWith("gif") || name.endsWith("3gp") || name.endsWith("JPG") || name.endsWith("png") || name.endsWith("jpg") || name.endsWith("mpg")) {
                            fileList.append(name, fileIcon);
                        }

                    } else if (listMode == 1) {
                        if (((name.endsWith("wmb") || name.endsWith("html")) && imeiMissing == 0) || name.endsWith("text.wmb")) {
                            fileList.append(name, fileIcon);

                        }
                    }
                }
                System.gc();
            }
            System.gc();
// Add the main actions to the file list
// to view
            fileList.setSelectCommand(viewCommand);
            if (listMode == 1) {
                fileList.addCommand(selectCommand);
            }

// dependent commands
            if ("/".equals(currentDir)) {
                fileList.addCommand(exitCommand);
            } else {
                fileList.addCommand(exitCommand);
            }
            fileList.setCommandListener(this);

            // The directory connection is closed only after its listing has been read.
            if (currentDirectory
                    != null) {
                currentDirectory.close();
            }

// Draw the list on the device
            Display.getDisplay(this).setCurrent(fileList);

        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    final void changeDirectory(String directory) {
        // At the top level, a root name such as "E:/" becomes currentDir, and ".." does nothing.
        if (this.currentDir.equals("/")) {
            if (directory.equals("..")) {
                return;
            }
            this.currentDir = directory;
        } else if (directory.equals("..")) {

// Remove the trailing '/'
            int idx;

// Find the parent directory
            idx = this.currentDir.lastIndexOf('/', this.currentDir.length()
                    - 2);
            if (idx != -1) {
                this.currentDir = this.currentDir.substring(0, idx + 1);
            } else {
                this.currentDir = "/";
            }
        // Just append the directory name
        } else {
            this.currentDir = this.currentDir + directory;
        }
        populateFileList();
    }

    /*
     * ItemStateListener: shows the text typed in the search field
     * on the current form.
     */
    public void itemStateChanged(Item item)
    {
        System.out.println("item change");

        // Called on each change of an item on the search form; an empty field keeps the last echo.
        searchText = searchField.getString();
        System.out.println(searchText);
        if (searchText.equals("")) {
            return;
        }
        // The old echo is deleted before the new one is appended, so searchItemIndex stays the
        // last index.
        this.currentForm.delete(searchItemIndex);
        searchItemIndex = currentForm.append(searchText);

    }

    public final void showSearchForm() {
        currentForm = new Form("Knowledge Base");

        searchField = new TextField(
                "Search", null, 256, TextField.ANY);

        currentForm.append(searchField);
        currentForm.addCommand(searchCommand);
        currentForm.addCommand(purgeCommand);
        try {
            // The logo is loaded again because the Open and New branches set it to null, and
            // scaleImage needs it.
            wikiLogo = Image.createImage("/icons/wikimobile.PNG");
        } catch (IOException ex) {
            System.out.println("ca marche pas");
        }

        // The logo is scaled to 2 pixels wider than the form and 80 pixels high.
        ImageItem imageItem = new ImageItem("",
                scaleImage(wikiLogo, currentForm.getWidth() + 2, 80), ImageItem.LAYOUT_CENTER, "pub", ImageItem.HYPERLINK);

        currentForm.append(imageItem);
        // The typed text is echoed in this last item, which itemStateChanged replaces.
        searchItemIndex = currentForm.append("");
        currentForm.setItemStateListener(this);

        currentForm.addCommand(exitCommand);
        searchFormShown = 1;
        // Export is offered only on a verified device.
        if (imeiMissing == 0) {
            this.currentForm.addCommand(exportCommand);
        }
        currentForm.setCommandListener(this);
        searchActive = 1;
        Display.getDisplay(this).setCurrent(currentForm);
    }

    /*
     *  Attempts to open the selected file and
     *  then to extract the texts and data to show it on the form.
     *  The base text starts 220000 bytes into the file.
     */
    final void openHtmlFile() {
        try {


            FileConnection currentFile1;
            currentFile1 = (FileConnection) Connector.open(
                    "file:///" + currentDir + selectedFile, Connector.READ_WRITE);
            // baseFolder is the current directory without its trailing '/', the same as loadBase
            // would derive from a base file URL in that directory.
            baseFolder = "file:///" + currentDir.substring(0, currentDir.length() - 1);
            if (!currentFile1.exists()) {
                throw new IOException("File does not exists");
            }

            InputStream inputStream1 = currentFile1.openInputStream();
            // The buffer is sized to the bytes after the skip, so a file shorter than 220000 bytes
            // gives a negative size and ends in the alert.
            byte[] baseBytes = new byte[(int) currentFile1.fileSize() - 220000];
            inputStream1.skip(220000);

            // The bytes are read in a single call, then decoded as UTF-8 and handed to a new
            // WikiStore.
            inputStream1.read(baseBytes, 0, (int) currentFile1.fileSize() - 220000);
            inputStream1.close();
            currentFile1.close();
            baseText = new String(baseBytes, "UTF-8");

            System.out.println("apres lecture base");
            System.gc();
            knowledgeBase = new WikiStore(this, baseText);

            // The parsed base is written at once to baseUrl, the .wmb name the viewCommand branch
            // set, so later opens can read it directly.
            saveBase();
            currentArticle = knowledgeBase.indexOfTitle("MainMenu");
            new Thread(this).start();

        } catch (Exception e) {
            Alert alert = new Alert("Error!",
                    "Can not access file " + selectedFile + " in directory " + currentDir + "\nException: " + e.getMessage(),
                    null, AlertType.ERROR);

// Do not change the screen automatically after showing the alert
            alert.setTimeout(Alert.FOREVER);

            Display.getDisplay(this).setCurrent(alert);


        }
    }

    public void commandAction(Command c, Item i) {
        // Item commands come from the hyperlink items made in showBaseItems; go opens the base
        // items for the link's label.
        if (c == goCommand) {
            showBaseItems(i.getLabel());

        }
        if (c == clickCommand) {
            System.out.println("on a cliqué");
        }
    }

    public final void showBaseItems(String label) {
        Form displayForm = null;

        // Builds items from the text stored under label and shows elements 1 to 9, so the array
        // must hold at least 10.
        StringItem[] stringItems = knowledgeBase.buildStringItems(knowledgeBase.getTextByTitle(label));
        displayForm = new Form("base");
        Font formFont = Font.getFont(Font.FACE_SYSTEM,
                Font.STYLE_PLAIN,
                Font.SIZE_SMALL);
        for (int m = 1; m < 10; m++) {

            stringItems[m].setFont(formFont);
            displayForm.append(stringItems[m]);

            // Hyperlink items get go as their default command, which reaches
            // commandAction(Command, Item).
            if (stringItems[m].getAppearanceMode() == StringItem.HYPERLINK) {
                stringItems[m].setDefaultCommand(goCommand);
                stringItems[m].setItemCommandListener(this);
            }


        }

        displayForm.addCommand(backCommand);
        displayForm.addCommand(exitCommand);
        displayForm.addCommand(nextCommand);

        displayForm.setCommandListener(this);
        Display.getDisplay(this).setCurrent(displayForm);
        Display.getDisplay(this).getCurrent().addCommand(nextCommand);

    }

    /*
     * Cycles through the date report and the Context, Project and
     * Delegate searches, then back to the saved article.
     */
    public final void cycleCategory() {


        // Each call moves one step: from savedArticle to the date report, then to the Context,
        // Project and Delegate searches, then back. navStep 1 falls to the final else, which
        // starts the Context step.
        if (currentArticle == savedArticle) {
            navStep = 1;
            currentArticle = knowledgeBase.buildDateReport();

            new Thread(this).start();
        } else if (navStep == 4) {
            navStep = 0;
            currentArticle = savedArticle;
            new Thread(this).start();
        } else if (navStep == 3) {
            navStep = 4;
            searchText = "Delegate";
            showSearchResults();

        } else if (navStep == 2) {
            navStep = 3;
            searchText = "Project";
            showSearchResults();

        } else {
            navStep = 2;
            searchText = "Context";
            showSearchResults();
        }
    }

    public final void showSearchResults() {

        // The store builds a report article from searchText and returns its index, which run then
        // shows.
        currentArticle = knowledgeBase.buildSearchReport(searchText);
        new Thread(this).start();



    }

    public void run() {
        // Runs on a new thread each time: a new ArticleCanvas is made with searchActive, shown,
        // and then told which article to show.
        runCount++;
        pageView = new ArticleCanvas(this, searchActive);
        Display.getDisplay(this).setCurrent(pageView);

        pageView.setArticleId(currentArticle);

    }
}
