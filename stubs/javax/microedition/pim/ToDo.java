/*
 * Stands in for the phone's JSR-75 to-do (see PIM), read from an iCalendar VTODO block.
 */
package javax.microedition.pim;

public class ToDo extends PIMItem {

    public static final int COMPLETED = 101;
    public static final int DUE = 103;
    public static final int NOTE = 104;
    public static final int SUMMARY = 107;

    ToDo() {
        // A to-do is open until its STATUS says it is completed.
        add(COMPLETED, Boolean.FALSE);
    }

    void read(String property, String value) {
        if (property.equals("SUMMARY")) {
            addText(SUMMARY, value);
        } else if (property.equals("DESCRIPTION")) {
            addText(NOTE, value);
        } else if (property.equals("DUE")) {
            addDate(DUE, value);
        } else if (property.equals("STATUS")) {
            set(COMPLETED, Boolean.valueOf(value.trim().equalsIgnoreCase("COMPLETED")));
        }
    }
}
