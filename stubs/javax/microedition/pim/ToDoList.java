/*
 * Stands in for the phone's JSR-75 to-do list (see PIM).
 */
package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Vector;

public class ToDoList extends PIMList {

    ToDoList(Vector items) {
        super(items, new int[] {ToDo.DUE, ToDo.COMPLETED, ToDo.SUMMARY, ToDo.NOTE});
    }

    /**
     * The to-dos whose date in field, such as DUE, lies from startDate to endDate.
     */
    public Enumeration items(int field, long startDate, long endDate) throws PIMException {
        return itemsDated(field, startDate, endDate).elements();
    }
}
