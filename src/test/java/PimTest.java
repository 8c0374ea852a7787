/*
 * Fills the pim folder with a vCard file of two contacts and an iCalendar file of to-dos and
 * events, writes tasks.wmb, and opens it once for the whole class. The tests then drive the task
 * views, the contact-aware task pages, search and purge. JUnit runs them in name order, and each
 * test takes over the screen and the store the previous one left. Job 16 ends back on MainMenu,
 * and job 19 purges only after job 18 has searched.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 16 to 19 with the phone's contacts, to-dos and events: categories, task pages, search
 * and purge.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PimTest {

    /**
     * One day in milliseconds; every date below is today plus whole days and hours.
     */
    static final long DAY = 24L * 3600 * 1000;
    static long today;
    static WikiStore store;

    /**
     * Formats in UTC so that the text agrees with today, which is a UTC midnight.
     */
    static String day(long time, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    @BeforeClass
    public static void open() throws Exception {
        Phone.start();
        // Integer division drops the time of day, so today is the last UTC midnight. For example,
        // 1.5 days of milliseconds becomes 86400000.
        today = System.currentTimeMillis() / DAY * DAY;
        Files.write(new File(Phone.pim, "contacts.vcf").toPath(), ("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Jane Doe\r\n"
                + "TEL:+3312345678\r\nEMAIL:jane@example.org\r\nURL:www.jane.example\r\n"
                + "PHOTO;VALUE=uri:file:///c/jane.png\r\nNOTE:Met at work\r\nEND:VCARD\r\n"
                + "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Bob Smith\r\nTEL:+3399\r\nEND:VCARD\r\n")
                .getBytes(StandardCharsets.UTF_8));
        // 10:00 UTC tomorrow, shared by "Buy milk" and "Paid bill". Only "Buy milk" appears under
        // tomorrow in job 16, because "Paid bill" is COMPLETED. "Plant trees" uses the date-only
        // DUE form. "Meeting" carries a nested VALARM and must still be read as an event.
        String tomorrow = day(today + DAY + 10 * 3600 * 1000, "yyyyMMdd'T'HHmmss'Z'");
        Files.write(new File(Phone.pim, "calendar.ics").toPath(), ("BEGIN:VCALENDAR\r\n"
                + "BEGIN:VTODO\r\nSUMMARY:Buy milk\r\nDUE:" + tomorrow + "\r\nEND:VTODO\r\n"
                + "BEGIN:VTODO\r\nSUMMARY:Plant trees\r\nDUE;VALUE=DATE:" + day(today + 3 * DAY, "yyyyMMdd") + "\r\nEND:VTODO\r\n"
                + "BEGIN:VEVENT\r\nSUMMARY:Fair\r\nDTSTART:" + day(today + 2 * DAY + 20 * 3600 * 1000, "yyyyMMdd'T'HHmmss'Z'")
                + "\r\nDTEND:" + day(today + 3 * DAY, "yyyyMMdd'T'HHmmss'Z'") + "\r\nEND:VEVENT\r\n"
                + "BEGIN:VTODO\r\nSUMMARY:Paid bill\r\nDUE:" + tomorrow + "\r\nSTATUS:COMPLETED\r\nEND:VTODO\r\n"
                + "BEGIN:VEVENT\r\nSUMMARY:Meeting\r\nDTSTART:" + day(today + 2 * DAY + 9 * 3600 * 1000, "yyyyMMdd'T'HHmmss'Z'")
                + "\r\nDTEND:" + day(today + 2 * DAY + 10 * 3600 * 1000, "yyyyMMdd'T'HHmmss'Z'")
                + "\r\nBEGIN:VALARM\r\nDESCRIPTION:Alarm\r\nEND:VALARM\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n")
                .getBytes(StandardCharsets.UTF_8));
        // Each row is title, text, modifier, created, date and tags. Starred titles are tasks, and
        // their tags hold the <P..P>, <C..C>, <D..D>, <A..A> and <E..E> markers. E is a due time
        // in milliseconds: "*Old" is due three days ago and "*Fix sink" today. "Done" marks a task
        // as done. Java's "\\n" puts a backslash and an n into the text, and the built pages use
        // the same pair.
        Phone.writeBase("tasks.wmb", new String[][] {
            {"MainMenu", "Home page", "duval", "202612011000", "202612011000", " "},
            {"Week", "Week plan", "duval", "202612021000", "202612021000", "Date"},
            {"Home", "Home things", "duval", "202612031000", "202612031000", "Context"},
            {"Jane", "Jane tasks", "duval", "202612041000", "202612041000", "Delegate"},
            {"*Fix sink", "Fix it", "duval", "202612051000", "202612051000",
                "x <PNoneP> <CHomeC> <DWeekD> <AJaneA> <E" + today + "E>"},
            {"*Old", "Old task", "duval", "202612061000", "202612061000",
                "<PNoneP> <CHomeC> <DNoneD> <ANoneA> <E" + (today - 3 * DAY) + "E>"},
            {"*Finished", "Done one", "duval", "202612071000", "202612071000", "Done <PNoneP> <CHomeC> <DNoneD> <ANoneA>"},
            {"Recipes", "Soup\\nsection two has carrots\\nend", "duval", "202612081000", "202612081000", "cooking"},
            {"Prices", "xx apple'; red'; \\n=pear'; green'; ", "duval", "202612091000", "202612091000", "base:name;color;]"},
            {"*Also done", "Done two", "duval", "202612101000", "202612101000", "Done <PNoneP> <CNoneC> <DNoneD> <ANoneA>"},
        });
        // Phone.open loads one base per run, so it is called here once.
        Phone.open("tasks.wmb");
        store = FileBrowser.knowledgeBase;
    }

    /**
     * Reads the text the store builds for the shown entry, so no paint is needed.
     */
    static String page() throws Exception {
        return store.buildDisplayText(Phone.articleId());
    }

    @Test
    public void job16CategoriesCycleFromDateManager() throws Exception {
        // Each '#' moves to the next task view: Date Manager, Context, Project, Delegate and then
        // back to MainMenu.
        Phone.key('#');
        Phone.waitForArticle("Tasks Date Manager");
        String heading = "[[" + day(today, "dd/MM/yyyy") + "]]";
        // The text is compared up to two characters before the heading for today plus three days,
        // which cuts off its "[[". The overdue "*Old" sits under "pending tasks", and "*Fix sink"
        // sits under today's heading.
        assertEquals("[[Week]](1/1)\\npending tasks\\n[[*Old]] \\n"
                + heading + "\\n[[*Fix sink]] \\n"
                + "[[" + day(today + DAY, "dd/MM/yyyy") + "]]\\nTodo:Buy milk\\n"
                + "[[" + day(today + 2 * DAY, "dd/MM/yyyy") + "]]\\nEvent:Meeting\\n", page().substring(0, page().indexOf(day(today + 3 * DAY, "dd/MM/yyyy")) - 2));
        // "Fair" starts at 20:00 on day two, yet the test expects it under day three's heading,
        // beside "Plant trees".
        assertTrue(page(), page().contains(day(today + 3 * DAY, "dd/MM/yyyy") + "]]\\nTodo:Plant trees\\nEvent:Fair\\n[["));
        Phone.key('#');
        Phone.waitForArticle("Tasks By Context");
        // Three tasks carry <CHomeC> ("*Fix sink", "*Old" and "*Finished"), and two of them are
        // not done, which gives 2/3.
        assertEquals(" [[Home]] (2/3)\\n", page());
        Phone.key('#');
        Phone.waitForArticle("Tasks By Project");
        Phone.key('#');
        Phone.waitForArticle("Tasks By Delegate");
        // Only "*Fix sink" carries <AJaneA>, and it is open, which gives 1/1.
        assertEquals(" [[Jane]] (1/1)\\n", page());
        Phone.key('#');
        Phone.waitForArticle("MainMenu");
    }

    @Test
    public void job17TaskPagesListOpenTasksAndContacts() throws Exception {
        Phone.midlet.showEntry(store.indexOfTitle("Home"));
        Phone.waitForArticle("Home");
        // Open tasks of this context appear first, each with its entry date (06/12/2026 comes from
        // 202612061000, not from the E due time), and the entry's own text follows. The done
        // "*Finished" is left out.
        assertEquals("[[*Old]] 06/12/2026\\n[[*Fix sink]] 05/12/2026\\nHome things", page());
        Phone.midlet.showEntry(store.indexOfTitle("Jane"));
        Phone.waitForArticle("Jane");
        // The "Jane" page begins with the fields of the contact whose name starts with Jane, as
        // the test expects them. Her tasks and then the entry text follow.
        assertEquals("Nom:Jane Doe\\nTel:+3312345678\\nEmail:jane@example.org\\nSite:[[lien|http:\\www.jane.example]]\\n"
                + "[img[lien|file:///c/jane.png]]\\nMet at work\\n[[*Fix sink]] 05/12/2026\\nJane tasks", page());
    }

    /**
     * Key '7' opens the search form titled "Knowledge Base".
     */
    static Form searchForm() throws Exception {
        Phone.key('7');
        return (Form) Phone.waitForTitle("Knowledge Base");
    }

    /**
     * Reads the text the article canvas keeps, which reflects where it stands after its paints.
     */
    static String shownText() throws Exception {
        return Phone.serially(new Phone.Step<String>() {
            public String run() throws Exception {
                Field f = ArticleCanvas.class.getDeclaredField("articleText");
                f.setAccessible(true);
                return (String) f.get(Phone.current());
            }
        });
    }

    @Test
    public void job18SearchListsContactsThenEntriesAndOpensAtHit() throws Exception {
        Form form = searchForm();
        TextField field = (TextField) form.get(0);
        field.setString("carrots");
        // setString alone tells no listener, so the state change is sent by hand. The form must
        // keep the field first and echo the typed word in its last StringItem.
        field.notifyStateChanged();
        assertEquals(field, form.get(0));
        assertEquals("carrots", ((StringItem) form.get(form.size() - 1)).getText());
        Phone.command("Search");
        final ArticleCanvas first = Phone.waitForArticle("Search Result for carrots");
        assertEquals(" [[Recipes]] 08/12/2026\\n", page());
        Phone.command("next");
        // "next" shows a new canvas with the same title, so the test first waits for a different
        // instance.
        Phone.waitFor(() -> Phone.current() != first);
        ArticleCanvas results = Phone.waitForArticle("Search Result for carrots");
        // Links are laid out by a paint, so FIRE only opens the hit once the page has been
        // painted.
        Phone.paint();
        Phone.gameKey(Canvas.FIRE);
        Phone.waitForArticle("Recipes");
        // The results canvas keeps the page start it had when the hit was opened.
        assertEquals(4, results.pageStarts[results.pageDepth]);
        Phone.command("previous");
        Phone.waitForArticle("Search Result for carrots");

        searchForm();
        ((TextField) ((Form) Phone.current()).get(0)).setString("Jane");
        Phone.command("Search");
        Phone.waitForArticle("Search Result for Jane");
        // A search for Jane lists the matching contact first, then her task and then the "Jane"
        // entry.
        assertTrue(page(), page().startsWith(" Nom:Jane Doe\\nTel:+3312345678\\n"));
        assertTrue(page(), page().endsWith("Met at work\\n[[*Fix sink]] 05/12/2026\\n[[Jane]] 04/12/2026\\n"));

        searchForm();
        ((TextField) ((Form) Phone.current()).get(0)).setString("pear");
        Phone.command("Search");
        Phone.waitForArticle("Search Result for pear");
        Phone.paint();
        Phone.gameKey(Canvas.FIRE);
        Phone.waitForArticle("Prices");
        // The two paints let the Prices view settle on the record that holds pear. The shown text
        // then names each field from the "base:" tags: name:pear and color:green.
        Phone.paint();
        Phone.paint();
        assertEquals("name:pear \\ncolor:green \\n", shownText());
    }

    @Test
    public void job19PurgeRemovesDoneTasks() throws Exception {
        searchForm();
        // Purge is run from the search form. The test takes index 0 to mean a title no longer in
        // the store, so both done tasks are gone while "*Old" stays.
        Phone.command("Purge");
        assertEquals(0, store.indexOfTitle("*Finished"));
        assertEquals(0, store.indexOfTitle("*Also done"));
        assertTrue(store.indexOfTitle("*Old") != 0);
    }
}
