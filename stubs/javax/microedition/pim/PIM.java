/*
 * Stands in for the phone's JSR-75 PIM, which neither MicroEmulator nor a registry serves.
 * The phone's data is read from the folder that the system property pim.dir names: contacts
 * from the vCard file contacts.vcf, to-dos and events from the iCalendar file calendar.ics.
 * No folder or no file gives an empty list.
 */
package javax.microedition.pim;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

public final class PIM {

    public static final int CONTACT_LIST = 1;
    public static final int EVENT_LIST = 2;
    public static final int TODO_LIST = 3;
    public static final int READ_WRITE = 3;

    private static final PIM instance = new PIM();

    private PIM() {
    }

    public static PIM getInstance() {
        return instance;
    }

    /**
     * The mode is not checked here, while the real PIM throws IllegalArgumentException for a mode
     * it does not know.
     */
    public PIMList openPIMList(int pimListType, int mode) throws PIMException {
        if (pimListType == CONTACT_LIST) {
            return new ContactList(read("contacts.vcf", "VCARD", pimListType));
        }
        if (pimListType == TODO_LIST) {
            return new ToDoList(read("calendar.ics", "VTODO", pimListType));
        }
        if (pimListType == EVENT_LIST) {
            return new EventList(read("calendar.ics", "VEVENT", pimListType));
        }
        // An unknown list type gives PIMException here, where the real PIM throws
        // IllegalArgumentException.
        throw new PIMException("no list of type " + pimListType);
    }

    /**
     * Reads each BEGIN:component ... END:component block of the file into one item; the
     * properties of blocks nested inside it, such as a VALARM, are passed over.
     */
    private static Vector read(String fileName, String component, int pimListType) throws PIMException {
        Vector items = new Vector();
        String folder = System.getProperty("pim.dir");
        if (folder == null || !new File(folder, fileName).isFile()) {
            return items;
        }
        List<String> lines;
        try {
            lines = Files.readAllLines(new File(folder, fileName).toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new PIMException(e.toString());
        }
        PIMItem item = null;
        int nested = 0;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            // A line that starts with a space or tab continues the one before it.
            while (i + 1 < lines.size() && lines.get(i + 1).length() > 0
                    && (lines.get(i + 1).charAt(0) == ' ' || lines.get(i + 1).charAt(0) == '\t')) {
                line = line + lines.get(++i).substring(1);
            }
            int colon = line.indexOf(':');
            if (colon == -1) {
                continue;
            }
            String name = line.substring(0, colon).toUpperCase();
            if (name.indexOf(';') != -1) {
                name = name.substring(0, name.indexOf(';'));
            }
            String value = line.substring(colon + 1);
            if (name.equals("BEGIN")) {
                if (item == null && value.trim().equalsIgnoreCase(component)) {
                    item = pimListType == CONTACT_LIST ? new Contact()
                            : pimListType == TODO_LIST ? (PIMItem) new ToDo() : new Event();
                } else if (item != null) {
                    nested++;
                }
            } else if (name.equals("END") && item != null) {
                if (nested > 0) {
                    nested--;
                } else {
                    items.addElement(item);
                    item = null;
                }
            } else if (item != null && nested == 0) {
                item.read(name, value);
            }
        }
        return items;
    }
}
