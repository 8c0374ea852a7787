/*
 * Keeps an in-memory wiki of titled text entries and a table of attached media files, and builds
 * generated pages from them and from the device's PIM lists. The constructor fills the entries by
 * scanning the storeArea div of a page text, decoding each field with decodeWikiText, which in
 * turn registers linked media through resolveImagePath. Entries occupy slots 1 to entryCount of
 * entries, and slot 0 is rewritten by buildDateReport and buildSearchReport. orderListe holds slot
 * numbers in created-stamp order, and the report and display walks read it from the top down.
 * loadImage and the two scalers turn registered file names into cached thumbnails whose longer
 * side is 80 pixels. removeEntry also renames entry numbers in the FileBrowser history it was
 * given.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.Event;
import javax.microedition.pim.EventList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.ToDo;
import javax.microedition.pim.ToDoList;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 *
 * Stores the entries of the wiki
 * and the files attached to them
 */
public final class WikiStore implements Runnable {

    /**
     * Its history array and historySize are read by removeEntry, which rewrites entry numbers
     * there when slots move.
     */
    private FileBrowser browser;
    /**
     * Slots 1..entryCount hold entries with no gaps; addEntry never fills slot 0, which holds the
     * page built by the last report call.
     */
    Entry entries[] = new Entry[400];
    /**
     * File table with 1-based slots up to fileCount; the names here are bare names, the part after
     * the last '/', and are the keys that resolveImagePath, findFileIndex and loadImage look up.
     */
    String fileNamesListe[] = new String[200];
    /**
     * Full path for the name in the same slot of fileNamesListe: baseFolder plus the name when
     * registered by resolveImagePath, the given string when registered by addImage.
     */
    String filePathListe[] = new String[200];
    /**
     * Scaled image cache using the same slots; loadImage drops entries when free memory runs low
     * and uses slot 0 for names that are not registered.
     */
    Image imagesListe[] = new Image[200];
    /**
     * Static, so shared by all instances; each constructor resets it to 0 before parsing.
     */
    static int entryCount;
    /**
     * Static like entryCount and reset to 0 by each constructor; getFileCount reads it without an
     * instance.
     */
    static int fileCount;
    /**
     * Positions 1..entryCount list slot numbers; addEntry keeps them ascending by created stamp,
     * updateEntry moves an updated slot to the last position, and readers walk from position
     * entryCount down.
     */
    int orderListe[] = new int[300];
    /**
     * Slot found by the last loadImage call, or 0 when the name is not registered.
     */
    int currentIndex = 0;

    /**
     * origin is either a keyword or the page text: "vide" leaves the store empty, "remplace"
     * deletes the record store and leaves it empty, and anything else is parsed. A failed delete
     * also just returns, so both keywords end with no entries.
     */
    public WikiStore(FileBrowser Ebrowser, String origin) {
        String TiddlerTitle = null;

        browser = Ebrowser;
        entryCount = 0;
        fileCount = 0;
        if (origin.equals("vide")) {
            return;
        }
        if (origin.equals("remplace")) {
            try {
                deleteStore();
            } catch (RecordStoreNotFoundException rsnfe) {
                return;
            } catch (RecordStoreException rse) {
                return;
            }
        } else {
            // If the storeArea marker is missing, indexOf returns -1, and the next indexOf call
            // treats a negative start as 0, so the scan then starts at the beginning of the text.
            int storeAreaPos = origin.indexOf("<div id=\"storeArea\">");
            System.out.println("store area");
            System.out.println(storeAreaPos);
            int iDivpos = origin.indexOf("<div tiddler=", storeAreaPos);
            int iEndPos;

            while (iDivpos != -1) {
                // The offsets below expect the attributes in the order title, modifier, modified,
                // created, tags, each written as name="value". The title starts two characters
                // after the first '=' and ends two characters before "modifier", which drops the
                // closing quote and the space.
                int iTitlePos = origin.indexOf("=", iDivpos);
                int iMakerPos = origin.indexOf("modifier", iTitlePos);
                TiddlerTitle = origin.substring(iTitlePos + 2, iMakerPos - 2);
                TiddlerTitle = decodeWikiText(TiddlerTitle);
                int iModifiedPos = origin.indexOf("modified", iMakerPos);
                // Offset 10 is the length of modifier plus the '=' and the opening quote; the
                // value ends two characters before "modified".
                String TiddlerCreator = origin.substring(iMakerPos + 10, iModifiedPos - 2);
                int iCreatedPos = origin.indexOf("created", iModifiedPos);
                // Exactly 12 characters are taken as a stamp. The value after modified=" is kept
                // as the created stamp, which addEntry sorts by and the duplicate test below
                // compares, while the value after created=" (offset 9) becomes the date.
                String TiddlerCreatedDate = origin.substring(iModifiedPos + 10, iModifiedPos + 22);
                int iTagsPos = origin.indexOf("tags", iCreatedPos);
                String TiddlerDate = origin.substring(iCreatedPos + 9, iCreatedPos + 21);
                int tiddlertextEnd = origin.indexOf(">", iTagsPos);
                // Tags run from after tags=" to the character before '>', which drops the closing
                // quote.
                String TiddlerTags = origin.substring(iTagsPos + 6, tiddlertextEnd - 1);
                TiddlerTags = decodeWikiText(TiddlerTags);
                iEndPos = origin.indexOf("<", tiddlertextEnd);
                String txtTiddler = null;
                // The body is the text between the element's '>' and the next '<'; an empty body
                // is stored as the word "vide".
                if (tiddlertextEnd + 1 < iEndPos) {
                    txtTiddler = origin.substring(tiddlertextEnd + 1, iEndPos);
                    txtTiddler = decodeWikiText(txtTiddler);
                } else {
                    txtTiddler = "vide";
                }
                int existingTiddlerId = indexOfTitle(TiddlerTitle);
                // An existing title (a nonzero slot) is refreshed only when its created stamp
                // differs, and then only text, created and modifier change; tags and date are left
                // as they were.
                if ((existingTiddlerId != 0)) {
                    if (!entries[existingTiddlerId].getCreated().equals(TiddlerCreatedDate)) {
                        entries[existingTiddlerId].setText(txtTiddler);
                        entries[existingTiddlerId].setCreated(TiddlerCreatedDate);
                        entries[existingTiddlerId].setModifier(TiddlerCreator);
                    }
                }

                // New entries are added through addEntry, which also places them in orderListe.
                if (existingTiddlerId == 0) {
                    addEntry(TiddlerTitle, TiddlerCreator, TiddlerCreatedDate, txtTiddler, TiddlerTags);
                    System.out.print("nombre enregistrement");
                    System.out.println(entryCount);
                    // addEntry has just incremented entryCount, so this slot is the new entry.
                    entries[entryCount].setDate(TiddlerDate);



                }
                // The next search restarts after this tiddler's body, at the next tiddler div.
                iDivpos = origin.indexOf("<div tiddler=", iEndPos);

            }
        }
    }
    /**
     * Plain holder of six strings, each null until its setter runs; addEntry sets all but date,
     * which the constructor and setDate fill separately.
     */
    static final class Entry {

        String title;
        String modifier;
        String created;
        String date;
        String tags;
        String text;

        public final String getTitle() {
            return title;
        }

        public final String getModifier() {
            return modifier;
        }

        public final String getCreated() {
            return created;
        }

        public final String getDate() {
            return date;
        }

        public final String getTags() {
            return tags;
        }

        public final String getText() {
            return text;
        }

        public final void setTitle(String aTitle) {
            title = aTitle;
        }

        public final void setModifier(String aModifier) {
            modifier = aModifier;
        }

        public final void setCreated(String aCreated) {
            created = aCreated;
        }

        public final void setDate(String aDate) {
            date = aDate;
        }

        public final void setTags(String aTags) {
            tags = aTags;
        }

        public final void setText(String aText) {
            text = aText;
        }
    }

    public final void run() {
    }

    /**
     * Appends to slot entryCount + 1 and inserts that slot into orderListe with one pass of
     * insertion sort on the created string, compared lexically; ties stay after earlier entries
     * because only a strictly greater stamp moves. Example: order [1,2] with stamps "A","C",
     * adding slot 3 with "B": orderListe[3] = 3, then slot 2's "C" is greater, so 2 moves to
     * position 3 and 3 to position 2, then "A" stops the walk, giving [1,3,2].
     */
    public final void addEntry(String aTitle, String aModifier, String aCreated, String aText, String aTags) {

        entryCount += 1;
        entries[entryCount] = new Entry();
        entries[entryCount].setTitle(aTitle);
        entries[entryCount].setModifier(aModifier);
        entries[entryCount].setCreated(aCreated);
        entries[entryCount].setText(aText);
        entries[entryCount].setTags(aTags);
        int i = entryCount - 1;
        orderListe[entryCount] = entryCount;
        while ((i > 0) && (entries[orderListe[i]].getCreated().compareTo(aCreated) > 0)) {
            orderListe[i + 1] = orderListe[i];
            orderListe[i] = entryCount;
            i -= 1;
        }

    }

    /**
     * An unknown title resolves to slot 0 through indexOfTitle, so the date lands on the report
     * slot.
     */
    public final void setDate(String aTitle, String aDate) {
        int iElement = indexOfTitle(aTitle);
        entries[iElement].setDate(aDate);
    }

    /**
     * Removes every task entry, meaning a title starting with '*', whose tags contain "Done"
     * anywhere as a substring.
     */
    public final void removeDoneTasks() {
        // removeEntry moves the last entry into the freed slot, so that slot is examined again.
        for (int eCount = 1; eCount <= entryCount; eCount++) {
            if ((entries[eCount].getTitle().startsWith("*")) && (entries[eCount].getTags().indexOf("Done") != -1)) {
                removeEntry(entries[eCount].getTitle());
                eCount--;
            }
        }
    }

    /**
     * Removal keeps the slots dense by copying the last entry into the removed slot. Because only
     * the fields are copied, the Entry object at iElement is kept.
     */
    public final void removeEntry(String aTitle) {
        int iElement;

        if ((iElement = indexOfTitle(aTitle)) > 0) {
            entries[iElement].setTitle(entries[entryCount].getTitle());
            entries[iElement].setModifier(entries[entryCount].getModifier());
            entries[iElement].setCreated(entries[entryCount].getCreated());
            entries[iElement].setText(entries[entryCount].getText());
            entries[iElement].setTags(entries[entryCount].getTags());
            entries[iElement].setDate(entries[entryCount].getDate());

            // Slot entryCount is about to disappear, so each occurrence of it in orderListe is
            // renamed to iElement. This first walk starts at position 0 and stops at the position
            // holding iElement, renaming on the way.
            int i = 0;
            while ((orderListe[i] != iElement) && (i < entryCount)) {
                if (orderListe[i] == entryCount) {
                    orderListe[i] = iElement;
                }
                i += 1;
            }

            // From that position on, later values shift down by one to drop iElement, renaming
            // entryCount as they move. Example with entryCount 4 and order [4,2,1,3], removing
            // slot 2: the walk renames position 1 to 2 and stops at position 2, the shift gives
            // [2,1,3], and slot 2 now holds what slot 4 held.
            if (i < entryCount) {
                while (i < entryCount) {
                    orderListe[i] = orderListe[i + 1];
                    if (orderListe[i] == entryCount) {
                        orderListe[i] = iElement;
                    }

                    i += 1;
                }
            }


            // The article indices in the browser history are renamed the same way.
            for (int h = 1; h < browser.historySize; h += 2) {
                if (browser.history[h] == entryCount) {
                    browser.history[h] = iElement;
                }
            }
            FileBrowser.modified = 1;

            // Lowered only now because every step above uses entryCount as the number of the slot
            // being moved.
            entryCount -= 1;



        }

    }

    /**
     * Edits the entry's text and deletes the stored file; an unknown title changes nothing. The
     * file to delete comes from aStorePath, not from aFileName.
     */
    public final void removeAttachment(String aTitle, String aFileName, String aStorePath) {
        int iElement = 0;

        if ((iElement = indexOfTitle(aTitle)) > 0) {
            // The file name and the one character after it, if any, are cut from the text, for
            // example a trailing separator. A name not in the text changes nothing.
            int posAttachment = entries[iElement].getText().indexOf(aFileName, 0);
            if (posAttachment == -1) {
                return;
            }
            // For text "a.jpg b" and name "a.jpg", the text before index 0 is kept plus the text
            // from min(6, 7), leaving "b"; Math.min keeps a name at the very end from reaching
            // past the text.
            entries[iElement].setText(entries[iElement].getText().substring(0, posAttachment) + entries[iElement].getText().substring(Math.min(posAttachment + 1 + aFileName.length(), entries[iElement].getText().length())));
            FileBrowser.modified = 1;

            // Any IOException is swallowed, so the text edit above stands whether or not the file
            // could be deleted.
            try {
                FileConnection fc = null;
                // resolveImagePath maps a media name to baseFolder/name, registering it in the
                // file table if needed; other strings are opened as given.
                fc = (FileConnection) Connector.open(resolveImagePath(aStorePath), Connector.READ_WRITE);
                if (fc.exists()) {
                    fc.delete();
                }
                fc.close();

            } catch (IOException ex) {
            }
        }
    }

    /**
     * Overwrites every field but date for an existing title, then moves its slot to the last
     * position of orderListe whatever aCreated is, so the top-down walks see it first. Unknown
     * titles change nothing.
     */
    public final void updateEntry(String aTitle, String aModifier, String aCreated, String aText, String aTags) {
        int iElement;
        int i;
        if ((iElement = indexOfTitle(aTitle)) > 0) {
            entries[iElement].setTitle(aTitle);
            entries[iElement].setModifier(aModifier);
            entries[iElement].setCreated(aCreated);
            entries[iElement].setText(aText);
            entries[iElement].setTags(aTags);
            i = 1;

            while (orderListe[i] != iElement) {
                i += 1;
            }
            // Shifting through position entryCount copies one value from past the end, and the
            // line after overwrites position entryCount. Example: order [3,1,2], updating slot 1,
            // gives [3,2,1].
            while (i <= entryCount) {
                orderListe[i] = orderListe[i + 1];
                i += 1;
            }
            orderListe[entryCount] = iElement;


        }
    }

    /**
     * Counts task entries ('*' titles) whose tags contain entryTitle, split by whether their tags
     * contain "Done", and returns "(open/total)"; two open and one done task give "(2/3)". Both
     * tests are substring tests, so a title also matches longer tags that contain it.
     */
    private String taskProgressLabel(String entryTitle) {
        int todoCount = 0;
        int doneCount = 0;

        for (int eCount = entryCount; eCount > 0; eCount--) {
            if ((entries[eCount].getTitle().startsWith("*")) && (entries[eCount].getTags().indexOf(entryTitle) != -1) && (entries[eCount].getTags().indexOf("Done") == -1)) {
                todoCount++;
            } else if ((entries[eCount].getTitle().startsWith("*")) && (entries[eCount].getTags().indexOf(entryTitle) != -1) && (entries[eCount].getTags().indexOf("Done") != -1)) {
                doneCount++;
            }
        }
        String newText = "(";
        newText += String.valueOf(todoCount);
        newText += "/";
        newText += String.valueOf(doneCount + todoCount);
        newText += ")";
        return newText;
    }

    /**
     * Rebuilds slot 0 as a "Tasks Date Manager" page and always returns 0. Its parts come in this
     * order: links to entries tagged "Date" with their task counts, the "pending tasks" line,
     * overdue tasks, then seven day blocks. If either PIM list cannot be opened, it returns early
     * with slot 0 holding only the first part. Lines end with the two characters backslash and n,
     * the separator parseStyle also looks for.
     */
    public final int buildDateReport() {
        int entryCountTemp = entryCount;
        int dayCpt = 0;

        Date nowDate = new Date();
        Date dayEnd = new Date();
        Date dayStart = new Date();
        String todayStamp = "";
        String dayEndStamp;
        String nowStamp = FileBrowser.formatTimestamp(nowDate.toString());
        todayStamp = FileBrowser.formatTimestamp(dayEnd.toString());
        // formatTimestamp output is read as yyyyMMdd..., and this turns it into dd/MM/yyyy.
        String dayHeading = todayStamp.substring(6, 8) + "/" + todayStamp.substring(4, 6) + "/" + todayStamp.substring(0, 4);
        String reportTitle = "";
        // A new Entry on each call, so the previous report in slot 0 is discarded.
        entries[0] = new Entry();
        entries[0].setText("");
        // The "Date" links are collected from slot entryCount down to 1, in slot order rather than
        // orderListe order.
        while (entryCountTemp > 0) {
            if (entries[entryCountTemp].getTags().indexOf("Date") != -1) {
                entries[0].setText(entries[0].getText() + "[[" + entries[entryCountTemp].getTitle() + "]]" + taskProgressLabel(entries[entryCountTemp].getTitle()) + "\\n");
            }
            entryCountTemp -= 1;
        }
        reportTitle = "Tasks Date Manager";
        entries[0].setTitle(reportTitle);
        entries[0].setCreated(nowStamp);
        entries[0].setTags("");
        entries[0].setDate(nowStamp);
        ToDoList todoList = null;
        EventList eventList = null;

        try {
            todoList = (ToDoList) PIM.getInstance().openPIMList(PIM.TODO_LIST, PIM.READ_WRITE);
        } catch (PIMException e) {
            return 0;
        }
        try {
            eventList = (EventList) PIM.getInstance().openPIMList(PIM.EVENT_LIST, PIM.READ_WRITE);
        } catch (PIMException e) {
            return 0;
        }
        entries[0].setText(entries[0].getText() + "pending tasks" + "\\n");
////////////affichage des halls vieux dues/////////////
        int entryDuesCount = entryCount;
        while (entryDuesCount > 0) {
            String entryTags;
            // The due stamp is carried in the tags between "<E" and "E>" as epoch milliseconds;
            // tags "home <E1234E>" give 1234, and entries without "<E" are skipped.
            if (entries[orderListe[entryDuesCount]].getTags().indexOf("<E") != -1) {
                entryTags = entries[orderListe[entryDuesCount]].getTags().substring(entries[orderListe[entryDuesCount]].getTags().indexOf("<E") + 2, entries[orderListe[entryDuesCount]].getTags().indexOf("E>"));

            } else {
                entryTags = "";
            }
            // dayStart is still the current time here, so overdue means a due time at least 24
            // hours before now.
            if (((!entryTags.equals(""))) && (Long.parseLong(entryTags) <= (dayStart.getTime() - (24 * 3600 * 1000)))) {
                // Only open tasks are listed: '*' titles whose tags lack "Done".
                if ((entries[orderListe[entryDuesCount]].getTags().indexOf("Done") == -1) && (entries[orderListe[entryDuesCount]].getTitle().startsWith("*"))) {
                    entries[0].setText(entries[0].getText() + "[[" + entries[orderListe[entryDuesCount]].getTitle() + "]]" + " " + "\\n");
                }
            }
            entryDuesCount -= 1;
        }
        reportTitle = "";
        nowStamp = "";
        while (dayCpt < 7) {
            entries[0].setText(entries[0].getText() + "[[" + dayHeading + "]]" + "\\n");
            dayCpt += 1;
            // Integer division truncates to a whole-day boundary in epoch milliseconds, which is
            // UTC midnight, not local midnight. For example, 1000*86400+5000 becomes 1000*86400.
            // The window then covers that day up to just before the start of the next one.
            dayStart.setTime((dayEnd.getTime() / (24 * 3600 * 1000)) * (24 * 3600 * 1000));
            // dayEnd is left on the next boundary, so the next pass truncates it to itself and the
            // window moves forward exactly one day.
            dayEnd.setTime(dayStart.getTime() + 24 * 3600 * 1000);
            try {
                // The upper bound is one millisecond before dayEnd, the last instant of this
                // window.
                Enumeration tasksenum = todoList.items(ToDo.DUE, dayStart.getTime(), dayEnd.getTime() - 1);
                while (tasksenum.hasMoreElements()) // récupération de toutes les taches du jour dans la liste
                {
                    ToDo todo = (ToDo) tasksenum.nextElement();
                    String taskTitle = "";
                    boolean completed = false;
                    if (todoList.isSupportedField(ToDo.COMPLETED) && (todo.getBoolean(ToDo.COMPLETED, 0))) {
                        completed = true;
                    }
                    if (completed == false) {
                        if (todoList.isSupportedField(ToDo.SUMMARY) && (todo.countValues(ToDo.SUMMARY)) != 0) {
                            taskTitle = taskTitle + "Todo:" + todo.getString(ToDo.SUMMARY, 0) + "\\n";
                        }
                        if (todoList.isSupportedField(ToDo.NOTE) && (todo.countValues(ToDo.NOTE)) != 0) {
                            taskTitle = taskTitle + "Todo:" + todo.getString(ToDo.NOTE, 0) + "\\n";
                        }
                        entries[0].setText(entries[0].getText() + taskTitle);
                    }
                }
            } catch (PIMException e) {
            }
            try {
                // Events are selected by their end time within the same window.
                Enumeration eventenum = eventList.items(EventList.ENDING, dayStart.getTime(), dayEnd.getTime() - 1, true);

                while (eventenum.hasMoreElements()) // récupération de tous les evenements du jour dans la liste
                {
                    Event evenement = (Event) eventenum.nextElement();
                    String dateTitle = "";
                    if (eventList.isSupportedField(Event.SUMMARY) && (evenement.countValues(Event.SUMMARY)) != 0) {
                        dateTitle = dateTitle + "Event:" + evenement.getString(Event.SUMMARY, 0) + "\\n";
                    }
                    if (eventList.isSupportedField(Event.NOTE) && (evenement.countValues(Event.NOTE)) != 0) {
                        dateTitle = dateTitle + "Event:" + evenement.getString(Event.NOTE, 0) + "\\n";
                    }
                    entries[0].setText(entries[0].getText() + dateTitle);
                }
            } catch (PIMException e) {
            }
////////////affichage des halls du jour/////////////
            entryDuesCount = entryCount;
            while (entryDuesCount > 0) {
                String entryTags;
                if (entries[orderListe[entryDuesCount]].getTags().indexOf("<E") != -1) {
                    entryTags = entries[orderListe[entryDuesCount]].getTags().substring(entries[orderListe[entryDuesCount]].getTags().indexOf("<E") + 2, entries[orderListe[entryDuesCount]].getTags().indexOf("E>"));

                } else {
                    entryTags = "";
                }
                // This second due-stamp pass lists open tasks whose stamp is later than one day
                // before dayStart and no later than dayStart itself; with dayStart D that is the
                // interval (D - 86400000, D].
                if (((!entryTags.equals(""))) && ((Long.parseLong(entryTags) > (dayStart.getTime() - (24 * 3600 * 1000)))) && (Long.parseLong(entryTags) <= (dayStart.getTime()))) {
                    if ((entries[orderListe[entryDuesCount]].getTags().indexOf("Done") == -1) && (entries[orderListe[entryDuesCount]].getTitle().startsWith("*"))) {
                        entries[0].setText(entries[0].getText() + "[[" + entries[orderListe[entryDuesCount]].getTitle() + "]]" + " " + "\\n");
                    }
                }
                entryDuesCount -= 1;
            }

            System.out.println(dayEnd);
            dayEndStamp = FileBrowser.formatTimestamp(dayEnd.toString());
            System.out.println(dayEndStamp);

            // The heading printed on the next pass is the day after dayEnd. The first heading is
            // today.
            dayHeading = dayEndStamp.substring(6, 8) + "/" + dayEndStamp.substring(4, 6) + "/" + dayEndStamp.substring(0, 4);


        }
        // Failures to close are ignored, and the result is still 0.
        try {
            todoList.close();
            eventList.close();
        } catch (PIMException e) {
        }
        return 0;
    }

    /**
     * Rebuilds slot 0 from a search and always returns 0. "Context", "Project" and "Delegate" are
     * keywords that give a "Tasks By" page with task counts. Any other text gives a search page
     * that first lists matching PIM contacts and then matching entries with their created day.
     * Matching against entries ignores case.
     */
    public final int buildSearchReport(String searchText) {
        int entryCountTemp = entryCount;
        Date nowDate = new Date();
        String lowerSearch;
        String nowStamp = FileBrowser.formatTimestamp(nowDate.toString());
        lowerSearch = searchText.toLowerCase();
        String reportTitle = "";
        if ((searchText.equals("Context")) || (searchText.equals("Project")) || (searchText.equals("Delegate"))) {
            reportTitle = "Tasks By " + searchText;
        } else {
            reportTitle = "Search Result for " + searchText;
        }
        entries[0] = new Entry();
        entries[0].setText(" ");
        entries[0].setTitle(reportTitle);
        entries[0].setCreated(nowStamp);
        entries[0].setTags("");
        entries[0].setDate(nowStamp);

        int iElementText = 0;
        int iElementTitle = 0;
        int iElementTags = 0;
        if ((!searchText.equals("Context")) && (!searchText.equals("Project")) && (!searchText.equals("Delegate"))) {
            ContactList contactList = null;
            try {
                // If the contact list cannot be opened, the method returns with slot 0 holding
                // only its title and a single space of text.
                contactList = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);
            } catch (PIMException e) {
                return 0;
            }
            try {
                // The contact list itself decides which contacts match searchText.
                Enumeration contactEnum = contactList.items(searchText);
                while (contactEnum.hasMoreElements()) {
                    Contact contact = (Contact) contactEnum.nextElement();
                    String contactInfo = "";
                    if (contactList.isSupportedField(Contact.FORMATTED_NAME) && (contact.countValues(Contact.FORMATTED_NAME)) != 0) {
                        contactInfo = contactInfo + "Nom:" + contact.getString(Contact.FORMATTED_NAME, 0) + "\\n";
                    }
                    if (contactList.isSupportedField(Contact.TEL) && (contact.countValues(Contact.TEL)) != 0) {
                        contactInfo = contactInfo + "Tel:" + contact.getString(Contact.TEL, 0) + "\\n";
                    }
                    if (contactList.isSupportedField(Contact.EMAIL) && (contact.countValues(Contact.EMAIL)) != 0) {
                        contactInfo = contactInfo + "Email:" + contact.getString(Contact.EMAIL, 0) + "\\n";
                    }
                    if (contactList.isSupportedField(Contact.URL) && (contact.countValues(Contact.URL)) != 0) {
                        contactInfo = contactInfo + "Site:[[lien|http:\\" + contact.getString(Contact.URL, 0) + "]]\\n";
                    }
                    if (contactList.isSupportedField(Contact.PHOTO_URL) && (contact.countValues(Contact.PHOTO_URL)) != 0) {
                        contactInfo = contactInfo + "[img[lien|" + contact.getString(Contact.PHOTO_URL, 0) + "]]\\n";
                    }
                    if (contactList.isSupportedField(Contact.NOTE) && (contact.countValues(Contact.NOTE)) != 0) {
                        contactInfo = contactInfo + contact.getString(Contact.NOTE, 0) + "\\n";
                    }
                    entries[0].setText(entries[0].getText() + contactInfo);
                }
            } catch (PIMException e) {
            }
        }


        // Entries are visited from orderListe position entryCount down.
        while (entryCountTemp > 0) {
            iElementText = entries[orderListe[entryCountTemp]].getText().toLowerCase().indexOf(lowerSearch);
            iElementTitle = entries[orderListe[entryCountTemp]].getTitle().toLowerCase().indexOf(lowerSearch);
            iElementTags = entries[orderListe[entryCountTemp]].getTags().toLowerCase().indexOf(lowerSearch);
            // With Java precedence this reads (text or title match, and the search is neither
            // "Context" nor "Project") or a tags match. So Context and Project pages list only tag
            // matches, while "Delegate" and free searches also accept text or title matches.
            if (((iElementText != -1) || (iElementTitle != -1)) && ((!searchText.equals("Context")) && (!searchText.equals("Project"))) || (iElementTags != -1)) {
                String entryDate = entries[orderListe[entryCountTemp]].getCreated();
                // The start of the created stamp is read as year, month, day and shown as
                // day/month/year; a stamp beginning "12345678" shows as "78/56/1234".
                String createdDay = entryDate.substring(6, 8) + "/" + entryDate.substring(4, 6) + "/" + entryDate.substring(0, 4);
                if ((!searchText.equals("Context")) && (!searchText.equals("Project")) && (!searchText.equals("Delegate"))) {
                    entries[0].setText(entries[0].getText() + "[[" + entries[orderListe[entryCountTemp]].getTitle() + "]]" + " " + createdDay + "\\n");
                } else {
                    entries[0].setText(entries[0].getText() + "[[" + entries[orderListe[entryCountTemp]].getTitle() + "]]" + " " + taskProgressLabel(entries[orderListe[entryCountTemp]].getTitle()) + "\\n");
                }
            }
            entryCountTemp -= 1;
        }
        return 0;
    }

    /**
     * Deletes the record store named "conformite"; the constructor's "remplace" path catches its
     * exceptions and returns.
     */
    private void deleteStore() throws RecordStoreNotFoundException, RecordStoreException, RecordStoreFullException {
        RecordStore.deleteRecordStore("conformite");
    }

    /**
     * Media names are mapped to a file under FileBrowser.baseFolder and registered in the file
     * table on first use. Because of operator grouping, the file/http exclusion applies only to
     * "amr". The other extensions match any path. Anything else is returned unchanged.
     */
    public final String resolveImagePath(String imagePath) {
        int fileNumber = 0;
        int j = 1;
        if (((!imagePath.startsWith("file")) && (!imagePath.startsWith("http")) && (imagePath.endsWith("amr"))) || (imagePath.endsWith("jpg")) || (imagePath.endsWith("JPG")) || (imagePath.endsWith("3gp")) || (imagePath.endsWith("png")) || (imagePath.endsWith("mp3")) || (imagePath.endsWith("wav")) || (imagePath.endsWith("gif")) || (imagePath.endsWith("mpg"))) {

            // A match sets j to fileCount + 2, so after j++ the loop ends with j past fileCount +
            // 1; only when no name matched does j end at exactly fileCount + 1, which triggers
            // registration below.
            while (j <= fileCount) {

                // Registration below stores only the part after the last '/', so that is the part
                // compared.
                if (fileNamesListe[j].equals(imagePath.substring(imagePath.lastIndexOf('/') + 1))) {
                    fileNumber = j;
                    j = fileCount + 2;
                }
                j++;
            }
            if (j == fileCount + 1) {
                // Example: "pics/cat.jpg" with two files registered and no match becomes slot 3,
                // with name "cat.jpg" and path baseFolder + "/cat.jpg", and that path is returned.
                fileNamesListe[j] = imagePath.substring(imagePath.lastIndexOf('/') + 1, imagePath.length());
                filePathListe[j] = FileBrowser.baseFolder + "/" + imagePath.substring(imagePath.lastIndexOf('/') + 1, imagePath.length());

                fileCount++;
                fileNumber = fileCount;

            }

            return filePathListe[fileNumber];
        }
        return imagePath;
    }

    /**
     * Registers ImageName in the next file slot, the part after the last '/' as name and the whole
     * string as path, without checking whether the name is already present.
     */
    public final void addImage(byte[] image, String ImageName, int imageIndice) {
        Image tempImage = null;
        fileCount++;
        fileNamesListe[fileCount] = ImageName.substring(ImageName.lastIndexOf('/') + 1, ImageName.length());
        filePathListe[fileCount] = ImageName;
        if (imageIndice == 1) {
            tempImage = Image.createImage(image, 0, image.length);
            int width = tempImage.getWidth();
            int height = tempImage.getHeight();
        }




    }

    /**
     * Returns the slot whose name equals the part of imagePath after its last '/', as the names
     * are registered, or 0.
     */
    public final int findFileIndex(String imagePath) {
        int j = 1;
        int fileIndex = 0;

        while (j <= fileCount) {
            if (fileNamesListe[j].equals(imagePath.substring(imagePath.lastIndexOf('/') + 1))) {
                fileIndex = j;
                // The first matching slot wins: j is pushed to fileCount + 1 and then incremented
                // past the loop bound.
                j = fileCount + 1;
            }
            j++;
        }
        return fileIndex;
    }

    /**
     * Returns the cached image for a registered name, loading and scaling it on first use. Mode 10
     * loads the full image without caching, and leaves the cache as it is. Paths starting with
     * "file" are always reloaded. An unregistered name is loaded into slot 0 each time. Failures
     * return the scaled bundled icon.
     */
    public final Image loadImage(String imagePath, int mode) {
        Image finalBtImg = null;
        FileConnection fc = null;
        InputStream is = null;
        int fileLength;
        int j = 1;
        currentIndex = 0;
        //recherche de l'image uservisible
        while (j <= fileCount) {
            if (fileNamesListe[j].equals(imagePath)) {
                currentIndex = j;
            }
            j++;
        }
        //gestion de la memoire
        if ((imagesListe[currentIndex] == null) || (currentIndex == 0) || (mode == 10) || (imagePath.startsWith("file"))) {
            long memAfter = Runtime.getRuntime().freeMemory();
            // While free memory stays under 400000 bytes, cached images in other slots are dropped
            // in slot order, with a collection after each, until enough is free or the table runs
            // out.
            for (int n = 1; (n <= fileCount) && (memAfter < 400000); n++) {
                if (n != currentIndex) {
                    imagesListe[n] = null;
                    System.gc();
                    memAfter = Runtime.getRuntime().freeMemory();

                }
            }
            try {
                if (imagePath.startsWith("file")) {
                    fc = (FileConnection) Connector.open(imagePath, Connector.READ);
                } else {
                    // Names go through resolveImagePath, which yields baseFolder/name for media
                    // extensions and may register the name.
                    fc = (FileConnection) Connector.open(resolveImagePath(imagePath), Connector.READ);
                }
                if (fc.exists()) {

                    System.out.println("on est connecté a la bonne image");
                    fileLength = (int) fc.fileSize();
                    is = fc.openInputStream();
                    System.gc();
                    memAfter = Runtime.getRuntime().freeMemory();
                    try {
                        if (mode != 10) {
                            // Outside mode 10 the full-size image goes into the cache slot first
                            // and is replaced by its scaled copy below.
                            imagesListe[currentIndex] = Image.createImage(is);
                        } else {
                            finalBtImg = Image.createImage(is);
                        }
                    } catch (OutOfMemoryError oome) {
                        System.out.println("memory out");
                        try {
                            is.close();
                            is = null;
                            fc.close();
                            fc = null;
                            System.gc();
                            // On running out of memory, the stream and connection are closed and
                            // the bundled icon scaled to 60 by 60 is returned without touching the
                            // cache.
                            return resizeImage(Image.createImage("/icons/wikimobile.PNG"), 60, 60);
                        } catch (IOException ioe) {
                            System.out.println("ca marche pas 1");
                        }
                    } catch (Exception e) {
                        System.out.println("ca marche pas 2");

                        System.out.println(e.toString());
                        try {
                            is.close();
                            is = null;
                            fc.close();
                            fc = null;
                            System.gc();
                            return resizeImage(Image.createImage("/icons/wikimobile.PNG"), 60, 60);
                        } catch (IOException ioe) {
                            System.out.println("ca marche pas 3");
                        }
                    }

                    System.out.println("on est après creation image");
                    is.close();
                    fc.close();
                    is = null;
                    fc = null;
                    System.gc();

                    if (mode != 10) {
                        int height = imagesListe[currentIndex].getHeight();
                        int width = imagesListe[currentIndex].getWidth();

                        int finalWidth;
                        int finalHeight;
                        // The longer side becomes 80 and the other is scaled in proportion,
                        // rounded down to a multiple of 5, which makes width / 5 and height / 5
                        // exact in the scalers. A 200 by 300 picture gives height 80 and width
                        // (200*80)/(5*300) = 10, times 5, so 50; a square gives 80 by 80.
                        if (height > width) {
                            finalHeight = 80;
                            finalWidth = (width * 80) / (5 * height);
                            finalWidth = finalWidth * 5;
                        } else {
                            finalWidth = 80;
                            finalHeight = (height * 80) / (width * 5);
                            finalHeight = finalHeight * 5;
                        }
                        if (mode != Sprite.TRANS_ROT270) {
                            imagesListe[currentIndex] = resizeImage(imagesListe[currentIndex], finalWidth, finalHeight);
                        } else {

                            // Sprite.TRANS_ROT270 uses resampleImage, which returns the picture
                            // turned a quarter turn.
                            imagesListe[currentIndex] = resampleImage(imagesListe[currentIndex], finalWidth, finalHeight);
                        }
                    }


                } else {
                    // A missing file is a failure too, answered below with the bundled icon.
                    throw new IOException("missing " + imagePath);
                }
            } catch (Exception ex) {
                System.out.println("il y a eu une exception le fichier n est pas la");
                try {
                    System.gc();
                    if (fc != null) {
                        fc.close();
                    }
                    // A missing file or any other exception returns the bundled icon at 80 by 60,
                    // uncached; the inner out-of-memory branch uses 60 by 60 and the outer one 60
                    // by 80.
                    return resizeImage(Image.createImage("/icons/wikimobile.PNG"), 80, 60);
                } catch (IOException ioe) {
                    System.out.println("ca marche pas");
                }
            } catch (OutOfMemoryError oome) {
                try {
                    // The stream and connection may already be closed and cleared.
                    if (is != null) {
                        is.close();
                    }
                    if (fc != null) {
                        fc.close();
                    }
                    System.gc();
                    return resizeImage(Image.createImage("/icons/wikimobile.PNG"), 60, 80);
                } catch (IOException ioe) {
                    System.out.println("ca marche pas");
                }
            }
        }


        System.gc();
        // In mode 10 the unscaled image is returned; otherwise the cache slot is returned, which
        // for an unregistered name is slot 0 and is replaced by the next such load.
        if (mode != 10) {
            return imagesListe[currentIndex];
        }
        return finalBtImg;
    }

    /**
     * Scales like resizeImage but writes each pixel transposed, with x reversed, into a buffer
     * whose image is created height wide and width tall. A destination pixel at column xDest and
     * row r is stored at index (width - xDest - 1) * height + r, so it becomes row width - xDest -
     * 1, column r, of the output.
     */
    private static Image resampleImage(Image imageToResize, int width, int height) {
        int bandingHeight = 5;
        int bandingWidth = 5;
        // Source and target are each cut into a 5 by 5 grid of bands; stepX and stepY are the
        // source band sizes and the targetStep values the target band sizes, all by integer
        // division, so a remainder of up to four source columns or rows is never read.
        int stepY = imageToResize.getHeight() / bandingHeight;
        int stepX = imageToResize.getWidth() / bandingWidth;
        int targetStepX = width / bandingWidth;
        int targetStepY = height / bandingHeight;
        int[] rgbData = new int[imageToResize.getWidth() * imageToResize.getHeight() / (bandingWidth * bandingHeight)];
        int[] rgbImage = new int[width * height + 1];

        for (int bx = 0; bx < bandingWidth; bx++) {
            int xStart = bx * stepX;
            for (int by = 0; by < bandingHeight; by++) {
                int ySource = by * stepY;
                int bandingWidth1 = imageToResize.getWidth() / bandingWidth;

                int bandingHeight1 = imageToResize.getHeight() / bandingHeight;

                // getRGB copies one source band into rgbData with stepX as the scanline, so
                // ySourceRef * stepX + xSourceRef addresses a pixel inside that band.
                imageToResize.getRGB(rgbData, 0, bandingWidth1, xStart, ySource, bandingWidth1, bandingHeight1);
                System.gc();
                for (int y = 0; y < (height / bandingHeight); y++) {
                    int yDest = by * targetStepY;
                    int ySourceRef = (y * stepY) / targetStepY;
                    int ySource1 = ySourceRef * stepX;
                    for (int x = 0; x < (width / bandingWidth); x++) {
                        int xDest = x + (bx * targetStepX);
                        // Each target pixel takes the nearest source pixel by the band ratio: with
                        // stepX 40 and targetStepX 10, x = 5 reads band column 20.
                        int xSourceRef = (x * stepX) / targetStepX;
                        int pixelXDest = (width - xDest - 1) * height;
                        int pixelYDest = y + yDest;

                        rgbImage[pixelXDest + pixelYDest] = rgbData[ySource1 + xSourceRef];
                    }
                }
            }
        }

        System.gc();
        Image resizedImage = Image.createRGBImage(rgbImage, height, width, true);
        System.gc();

        return resizedImage;
    }

    /**
     * Nearest-neighbour scaling to width by height in 5 by 5 bands, reading one band at a time so
     * only a twenty-fifth of the source is held as ARGB ints; createRGBImage is told the data has
     * alpha.
     */
    private static Image resizeImage(Image imageToResize, int width, int height) {
        int bandingHeight = 5;
        int bandingWidth = 5;
        int stepY = imageToResize.getHeight() / bandingHeight;
        int stepX = imageToResize.getWidth() / bandingWidth;
        int targetStepX = width / bandingWidth;
        int targetStepY = height / bandingHeight;
        int[] rgbData = new int[imageToResize.getWidth() * imageToResize.getHeight() / (bandingWidth * bandingHeight)];
        int[] rgbImage = new int[width * height];

        for (int bx = 0; bx < bandingWidth; bx++) {
            int xStart = bx * stepX;
            for (int by = 0; by < bandingHeight; by++) {
                int ySource = by * stepY;
                int bandingWidth1 = imageToResize.getWidth() / bandingWidth;

                int bandingHeight1 = imageToResize.getHeight() / bandingHeight;

                imageToResize.getRGB(rgbData, 0, bandingWidth1, xStart, ySource, bandingWidth1, bandingHeight1);
                System.gc();
                for (int y = 0; y < (height / bandingHeight); y++) {
                    // For target sizes that are multiples of 5, as loadImage passes, by * height /
                    // 5 equals by * targetStepY and bx * width / 5 equals bx * targetStepX.
                    int yDest = by * height / bandingHeight;
                    // Trace: scaling 200 by 300 to 50 by 80 gives stepX 40, stepY 60, targetStepX
                    // 10 and targetStepY 16, so the target pixel x = 5, y = 8 in a band reads band
                    // column 20, row 30.
                    int ySourceRef = (y * stepY) / targetStepY;
                    int ySource1 = ySourceRef * stepX;
                    for (int x = 0; x < (width / bandingWidth); x++) {
                        int xDest = x + (bx * width / bandingWidth);
                        int xSourceRef = (x * stepX) / targetStepX;
                        int pixelXDest = width * yDest;
                        // Row-major write: target row yDest + y, column xDest.
                        rgbImage[xDest + pixelXDest + width * y] = rgbData[ySource1 + xSourceRef];
                    }
                }
            }
        }

        System.gc();
        Image resizedImage = Image.createRGBImage(rgbImage, width, height, true);
        System.gc();

        return resizedImage;
    }

    /**
     * Returns the first entry in 1..entryCount whose text or title contains aFragment, or 0. The last
     * entry is tested on its text only, and an empty store reads slot 0.
     */
    public final int findEntryContaining(String aFragment) {
        int i = 1;
        System.out.println(entryCount);
        while ((i < entryCount) && (entries[i].getText().indexOf(aFragment) == -1) && (entries[i].getTitle().indexOf(aFragment) == -1))
        {
            i++;
        }
        if (i == entryCount && entries[i].getText().indexOf(aFragment) == -1) //not found
        {
            i = 0;
        }
        System.out.println("resultat recherche");
        System.out.println(entryCount);
        System.out.println(i);
        System.out.println(aFragment);
        return (i);
    }

    /**
     * Builds "name:value" lines from a style declared in the entry's tags. When the tags contain
     * "base", the names are the ';'-terminated pieces after the first ':' that follows it, up to
     * the first ']' in the tags, and the values are read from the text starting three characters
     * after ipose, each up to the next single quote. Without "base" the text is returned
     * unchanged.
     */
    public final String parseStyle(int iElementNumber, int ipose) {
        ipose = ipose + 3;


        int iStyleParse = entries[iElementNumber].getTags().indexOf("base");
        int iStylepos = entries[iElementNumber].getTags().indexOf("]");
        int iStyleEnd = 0;
        int ienddecoup = 0;
        if (iStyleParse != -1) {
            String entryStyle = "";

            // Tags "base:w;h;]" yield names "w" and "h": the first piece runs from after ':' to
            // the ';' at index 6, the next from 7 to the ';' at 8, and the search from 9 finds no
            // ';', which ends the loop.
            int firstParsePose = entries[iElementNumber].getTags().indexOf(":", iStyleParse) + 1;
            int secondParsePose = entries[iElementNumber].getTags().indexOf(";", firstParsePose);
            int firstApos = entries[iElementNumber].getText().indexOf("'", ipose);

            // If the tags hold no ']', iStylepos is -1 and the loop never runs, so an empty string
            // is returned.
            while ((secondParsePose < iStylepos) && (secondParsePose != -1)) {
                System.out.println(secondParsePose);
                System.out.println(ipose);
                System.out.println(firstApos);


                System.out.println(entryStyle);
                entryStyle = entryStyle + entries[iElementNumber].getTags().substring(firstParsePose, secondParsePose) + ":" + entries[iElementNumber].getText().substring(ipose, firstApos) + " \\n";
                // The next value starts two characters after the ';' that follows the quote just
                // used.
                ipose = entries[iElementNumber].getText().indexOf(';', firstApos) + 2;
                firstApos = entries[iElementNumber].getText().indexOf("'", ipose + 1);

                // A value also ends at the next literal "\\n", if there is one, when that comes
                // before the next quote.
                if ((entries[iElementNumber].getText().indexOf("\\n", ipose + 1) != -1) && (firstApos > entries[iElementNumber].getText().indexOf("\\n", ipose + 1))) {
                    firstApos = entries[iElementNumber].getText().indexOf("\\n", ipose + 1);
                }
                firstParsePose = secondParsePose + 1;
                secondParsePose = entries[iElementNumber].getTags().indexOf(";", firstParsePose);
            }
            System.out.println("chaine renvoyée " + entryStyle);
            return entryStyle;
        } else {
            System.out.println("on passe dans return");
            return entries[iElementNumber].getText();
        }
    }

    /**
     * Builds the text shown for an entry. Entries tagged "Delegate" start with details of the PIM
     * contacts that the contact list matches against the title. Entries tagged "Context",
     * "Project", "Date" or "Delegate" then list open tasks whose tags contain the title, with
     * their created day, before the entry's own text. Other entries show their text alone, and if
     * the contact list cannot be opened, "" is returned.
     */
    public final String buildDisplayText(int iElement) {
        String FinalTxt = "";
        if (entries[iElement].getTags().indexOf("Delegate") != -1) {
            ContactList contactList = null;
            try {
                contactList = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);
            } catch (PIMException e) {
                return "";
            }
            try {
                Enumeration contactEnum = contactList.items(entries[iElement].getTitle());
                while (contactEnum.hasMoreElements()) {
                    Contact contact = (Contact) contactEnum.nextElement();
                    String contactInfo = "";
                    if (contactList.isSupportedField(Contact.FORMATTED_NAME) && (contact.countValues(Contact.FORMATTED_NAME)) != 0) {
                        contactInfo = contactInfo + "Nom:" + contact.getString(Contact.FORMATTED_NAME, 0) + "\\n";
                    }
                    if (contactList.isSupportedField(Contact.TEL) && (contact.countValues(Contact.TEL)) != 0) {
                        contactInfo = contactInfo + "Tel:" + contact.getString(Contact.TEL, 0) + "\\n";
                    }
                    if (contactList.isSupportedField(Contact.EMAIL) && (contact.countValues(Contact.EMAIL)) != 0) {
                        contactInfo = contactInfo + "Email:" + contact.getString(Contact.EMAIL, 0) + "\\n";
                    }
                    if (contactList.isSupportedField(Contact.URL) && (contact.countValues(Contact.URL)) != 0) {
                        contactInfo = contactInfo + "Site:[[lien|http:\\" + contact.getString(Contact.URL, 0) + "]]\\n";
                    }
                    if (contactList.isSupportedField(Contact.PHOTO_URL) && (contact.countValues(Contact.PHOTO_URL)) != 0) {
                        contactInfo = contactInfo + "[img[lien|" + contact.getString(Contact.PHOTO_URL, 0) + "]]\\n";
                    }
                    if (contactList.isSupportedField(Contact.NOTE) && (contact.countValues(Contact.NOTE)) != 0) {
                        contactInfo = contactInfo + contact.getString(Contact.NOTE, 0) + "\\n";
                    }
                    FinalTxt += contactInfo;
                }
            } catch (PIMException e) {
            }
        }
        if ((entries[iElement].getTags().indexOf("Context") != -1) || (entries[iElement].getTags().indexOf("Project") != -1) || (entries[iElement].getTags().indexOf("Date") != -1) || (entries[iElement].getTags().indexOf("Delegate") != -1)) {
            int iElementtags = 0;
            int entryCountTemp = entryCount;
            while (entryCountTemp > 0) {
                // Tasks are taken in reverse orderListe order, and the tag test is a substring
                // test on the title.
                iElementtags = entries[orderListe[entryCountTemp]].getTags().indexOf(entries[iElement].getTitle());
                if (iElementtags != -1) {
                    String entryDate = entries[orderListe[entryCountTemp]].getCreated();
                    String createdDay = entryDate.substring(6, 8) + "/" + entryDate.substring(4, 6) + "/" + entryDate.substring(0, 4);
                    if ((entries[orderListe[entryCountTemp]].getTitle().startsWith("*")) && (entries[orderListe[entryCountTemp]].getTags().indexOf("Done") == -1)) {
                        FinalTxt = FinalTxt + "[[" + entries[orderListe[entryCountTemp]].getTitle() + "]]" + " " + createdDay + "\\n";
                    }
                }
                entryCountTemp -= 1;
            }
            FinalTxt = FinalTxt + entries[iElement].getText();
        } else {
            FinalTxt = entries[iElement].getText();
        }
        return FinalTxt;
    }

    public final String getText(int iElement) {
        return (entries[iElement].getText());
    }

    public final String getTitle(int iElement) {
        return (entries[iElement].getTitle());
    }

    public final String getModifier(int iElement) {
        return (entries[iElement].getModifier());
    }

    public final String getCreated(int iElement) {
        return (entries[iElement].getCreated());
    }

    public final String getDate(int iElement) {
        return (entries[iElement].getDate());
    }

    public final String getTags(int iElement) {
        return (entries[iElement].getTags());
    }

    public final String getFileName(int iElement) {
        return (fileNamesListe[iElement]);
    }

    public final String getFilePath(int iElement) {
        return (filePathListe[iElement]);
    }

    /**
     * Static, so it can be read without an instance; the count is shared by all instances.
     */
    public static int getFileCount() {
        return (fileCount);
    }

    /**
     * Unlike indexOfTitle, an unknown title falls back to slot 1, not 0.
     */
    public final String getTextByTitle(String atitle) {
        int i = 1;
        int iElement = 1;
        while (i <= entryCount) {
            if (entries[i].getTitle().equals(atitle)) {
                iElement = i;
                i = entryCount + 1;
            }
            i++;
        }
        return (entries[iElement].getText());
    }

    /**
     * Linear search over slots 1..entryCount for an exact title, where the first match wins; 0
     * means not found, which callers test with > 0 or != 0, and slot 0 itself is never searched.
     */
    public final int indexOfTitle(String aTitle) {
        int i = 1;
        int iElement = 0;
        while (i <= entryCount) {
            if (entries[i].getTitle().equals(aTitle)) {
                iElement = i;
                i = entryCount + 1;
            }
            i++;
        }
        return (iElement);
    }

    /**
     * Splits atxt into display items, turning each occurrence of an entry title that has a space
     * after it, and a space or the start of the text before it, into a hyperlink item labelled
     * with the title. Slot 0 of the returned array stays null, and slots 1..999 start as empty
     * items, with all of atxt in slot 1. The titles of entries 1 through entryCount - 1 are tried.
     */
    public final StringItem[] buildStringItems(String atxt) {
        StringItem[] StringItemArray;
        StringItemArray = new StringItem[1000];
        int StrLength = 0;

        for (int i = 1; i < 1000; i++) {
            StringItemArray[i] = new StringItem(null, "");
        }
        StringItemArray[1] = new StringItem(null, atxt);
        int EntryIndex = 1;
        int TextIndex = 1;
        for (int j = 1; j < entryCount; j++) {
            String Title = entries[j].getTitle();
            StrLength = Title.length();
            TextIndex = 1;

            // EntryIndex is the last item in use; each pass scans items 1..EntryIndex for the
            // current title.
            while (TextIndex <= EntryIndex) {
                String Texte = StringItemArray[TextIndex].getText();
                int position = Texte.indexOf(Title);
                //chercher position du titre
                if (position != -1) {
                    // A title at position 0 needs no space before it.
                    if ((position == 0) || Texte.substring(position - 1, position).equals(" ")) {
                        // A split writes the text before the title to TextIndex, a hyperlink item
                        // to TextIndex + 1 and the rest, still starting with the space, to
                        // TextIndex + 2, then advances so the scan resumes in that rest. For "see
                        // Home now" and title "Home", the items become "see ", a link labelled
                        // "Home", and " now".
                        if (Texte.substring(position + StrLength, position + StrLength + 1).equals(" ")) {//si trouvevé, decoupage de l'entrée
                            StringItemArray[TextIndex] = new StringItem(null, Texte.substring(0, position));
                            StringItemArray[TextIndex + 2] = new StringItem(null, Texte.substring(position + StrLength, Texte.length()));
                            StringItemArray[TextIndex + 1] = new StringItem(Title, " ", StringItem.HYPERLINK);
                            EntryIndex = EntryIndex + 2;
                            TextIndex = TextIndex + 1;
                        }
                    }
                }
                TextIndex = TextIndex + 1;
            }
        }
        return (StringItemArray);
    }


    /**
     * Decodes a raw field in four passes run in order: link targets, '&' entities, backslash
     * pairs, then "&#" codes. Each pass copies the text between matches into its own buffer and
     * appends the unmatched tail at the end. As a side effect, the first pass registers linked
     * media names in the file table through resolveImagePath.
     */
    private String decodeWikiText(String stringToDecode) {
        int entry_size;
        System.out.println("chaine 8" + stringToDecode);
        int j = 0;
        int i = 0;
        int oldi = 0;
        int oldj = 0;
        entry_size = stringToDecode.length();
        StringBuffer chaine = new StringBuffer(10000);
        StringBuffer wikiChaine = new StringBuffer(10000);
        StringBuffer endChaine = new StringBuffer(10000);
        StringBuffer endLienChaine = new StringBuffer(10000);

        i = stringToDecode.indexOf('[', oldi);
        j = stringToDecode.indexOf("|", oldi);
        int k = stringToDecode.indexOf("]", oldi);
        String prechaine;
        // Each '[' ... '|' ... ']' group with the '|' inside keeps everything up to the '|' and
        // replaces the target by its resolved form, cut to the part after the last '/' unless it
        // starts with "http". "[img[x|pics/a.jpg]]" becomes "[img[x|a.jpg]]" and registers
        // "a.jpg". Groups whose '|' lies elsewhere are skipped by moving two past their ']'.
        while ((i != -1) && (i < entry_size) && (j != -1) && (k != -1)) {
            oldi = k + 2;
            if ((j > i) && (j < k)) {
                j = stringToDecode.indexOf('|', i);
                prechaine = stringToDecode.substring(oldj, j + 1);

                System.out.println("prechaine =" + prechaine);
                endLienChaine.append(prechaine);
                // oldj is left on the ']' so that character is copied with the next piece or the
                // tail.
                oldj = stringToDecode.indexOf("]", j);
                String delchaine = stringToDecode.substring(j + 1, oldj);
                System.out.println(" lien trouve " + delchaine);
                delchaine = resolveImagePath(delchaine);
                if (!delchaine.startsWith("http")) {
                    delchaine = delchaine.substring(delchaine.lastIndexOf('/') + 1, delchaine.length());
                }
                System.out.println("delchaine =" + delchaine);

                oldi = oldj + 2;
                endLienChaine.append(delchaine);

            }
            i = stringToDecode.indexOf('[', oldi);
            j = stringToDecode.indexOf("|", oldi);
            k = stringToDecode.indexOf("]", oldi);

        }
        // Since oldj starts at 0, input with no matched group is copied whole here.
        stringToDecode = "" + endLienChaine.append(stringToDecode.substring(oldj, entry_size));
        oldi = 0;
        int chainelength = stringToDecode.length();
        i = stringToDecode.indexOf('&', oldi);
        while ((i != -1) && (i < chainelength)) {
            // Each '&' entity is read up to its ';', which is skipped. "&quot" becomes a single
            // quote, "&lt", "&gt" and "&amp" their characters, and other names are kept without
            // their ';'. An '&' with no ';' after it is kept as it is.
            int entityEnd = stringToDecode.indexOf(';', i);
            String delchaine = stringToDecode.substring(i, (entityEnd != -1) ? entityEnd : i + 1);

            if (i > 0) {
                prechaine = stringToDecode.substring(oldi, i);
            } else {
                prechaine = "";
            }
            oldi = (entityEnd != -1) ? entityEnd + 1 : i + 1;
            endChaine.append(prechaine);
            if (delchaine.compareTo("&quot") == 0) {
                delchaine = "'";
            }
            if (delchaine.compareTo("&lt") == 0) {
                delchaine = "<";
            }
            if (delchaine.compareTo("&gt") == 0) {
                delchaine = ">";
            }
            if (delchaine.compareTo("&amp") == 0) {
                delchaine = "&";
            }
            endChaine.append(delchaine);
            i = stringToDecode.indexOf('&', oldi);
        }
        stringToDecode = "" + endChaine.append(stringToDecode.substring(oldi, chainelength));
        oldi = 0;
        chainelength = stringToDecode.length();
        i = stringToDecode.indexOf('\\', oldi);
        // Every backslash is taken together with the character after it: backslash s becomes a
        // single backslash, and any other pair, such as backslash n, is kept as it is.
        while ((i != -1) && (i < chainelength)) {
            String delchaine = stringToDecode.substring(i, i + 2);
            System.out.println("delchaine  plus  " + delchaine);

            if (i > 0) {
                prechaine = stringToDecode.substring(oldi, i);
            } else {
                prechaine = "";
            }
            oldi = i + 2;
            wikiChaine.append(prechaine);
            if (delchaine.compareTo("\\s") == 0) {
                delchaine = "\\";
            }
            wikiChaine.append(delchaine);
            i = stringToDecode.indexOf('\\', oldi);
        }
        stringToDecode = "" + wikiChaine.append(stringToDecode.substring(oldi, chainelength));
        oldj = 0;
        int entrysize = stringToDecode.length();
        j = stringToDecode.indexOf('#', oldj);
        while ((j != -1) && (j < entrysize)) {
            // Only "&#" followed by at least three characters starts an entity; any other '#'
            // stays in the text.
            if ((j == 0) || (stringToDecode.charAt(j - 1) != '&') || (j + 4 > entrysize)) {
                j = stringToDecode.indexOf('#', j + 1);
                continue;
            }
            System.out.println(j);
            // The '&' before the '#' is dropped, and the four characters ('#' plus three) are
            // replaced by the mapped character, or by nothing when the code is not in the table
            // below. The entity pass has already removed the ';' after such a code, because
            // unknown entity names lose their ';', so "&#233;" becomes "&#233" there and "é" here.
            String delchaine = stringToDecode.substring(j, j + 4);
            System.out.println("delchaine" + delchaine);
            if (j > 0) {
                prechaine = stringToDecode.substring(oldj, j - 1);
            } else {
                prechaine = "";
            }
            System.out.println(prechaine);
            oldj = j + 4;
            chaine.append(prechaine);
            if (delchaine.compareTo("#233") == 0) {
                chaine.append("é");
            }
            if (delchaine.compareTo("#232") == 0) {
                chaine.append("è");
            }
            if (delchaine.compareTo("#231") == 0) {
                chaine.append("ç");
            }
            if (delchaine.compareTo("#235") == 0) {
                chaine.append("ë");
            }
            if (delchaine.compareTo("#234") == 0) {
                chaine.append("ê");
            }
            if (delchaine.compareTo("#238") == 0) {
                chaine.append("î");
            }
            if (delchaine.compareTo("#239") == 0) {
                chaine.append("ï");
            }
            if (delchaine.compareTo("#212") == 0) {
                chaine.append("O");
            }
            if (delchaine.compareTo("#176") == 0) {
                chaine.append("°");
            }
            if ((delchaine.compareTo("#200") == 0) || (delchaine.compareTo("#202") == 0) || (delchaine.compareTo("#201") == 0)) {
                chaine.append("E");
            }
            if (delchaine.compareTo("#244") == 0) {
                chaine.append("o");
            }
            if (delchaine.compareTo("#224") == 0) {
                chaine.append("à");
            }
            if (delchaine.compareTo("#249") == 0) {
                chaine.append("ù");
            }
            if (delchaine.compareTo("#226") == 0) {
                chaine.append("â");
            }
            if (delchaine.compareTo("#251") == 0) {
                chaine.append("û");
            }

            if (delchaine.compareTo("#821") == 0) {
                chaine.append("'");
                // For this code one more character after the four is skipped as well.
                oldj = j + 5;
            }
            j = stringToDecode.indexOf('#', j + 4);
        }
        System.out.println(oldj);
        System.out.println(entrysize);
        prechaine = new String(chaine.append(stringToDecode.substring(oldj, entrysize)));
        System.out.println("cest la fin" + prechaine);
        return "" + prechaine;
    }
}
