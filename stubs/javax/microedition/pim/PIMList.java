/*
 * Stands in for the phone's JSR-75 PIM list (see PIM): the items read from the phone's file.
 */
package javax.microedition.pim;

import java.util.Vector;

public abstract class PIMList {

    final Vector items;
    private final int[] supportedFields;

    PIMList(Vector items, int[] supportedFields) {
        this.items = items;
        this.supportedFields = supportedFields;
    }

    public boolean isSupportedField(int field) {
        for (int i = 0; i < supportedFields.length; i++) {
            if (supportedFields[i] == field) {
                return true;
            }
        }
        return false;
    }

    /**
     * The items were read when the list was opened, so there is nothing to release.
     */
    public void close() throws PIMException {
    }

    /**
     * The items whose date in field lies from start to end, both included.
     */
    Vector itemsDated(int field, long start, long end) {
        Vector found = new Vector();
        for (int i = 0; i < items.size(); i++) {
            PIMItem item = (PIMItem) items.elementAt(i);
            if (item.countValues(field) != 0) {
                long date = ((Long) item.value(field, 0)).longValue();
                if (date >= start && date <= end) {
                    found.addElement(item);
                }
            }
        }
        return found;
    }
}
