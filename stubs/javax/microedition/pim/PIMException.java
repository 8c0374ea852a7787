/*
 * Stands in for the phone's JSR-75 PIM, which neither MicroEmulator nor a registry serves.
 */
package javax.microedition.pim;

public class PIMException extends Exception {

    public PIMException(String message) {
        super(message);
    }
}
