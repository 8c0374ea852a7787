/*
 * Stand-in for the phone's JSR-135 GUIControl, which MicroEmulator does not serve.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface GUIControl extends Control {

    int USE_GUI_PRIMITIVE = 0;

    /**
     * Returns the Item that shows the player's picture on a Form.
     */
    Object initDisplayMode(int mode, Object arg);
}
