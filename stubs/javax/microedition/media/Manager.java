/*
 * Stand-in for the phone's JSR-135 Manager. It shadows MicroEmulator's, which refuses
 * capture:// locators: capture://image and capture://video give a camera, capture://audio a
 * microphone, and any other locator or stream a player that reads its data (StubPlayer).
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;

public final class Manager {

    private Manager() {
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        // A null locator throws NullPointerException here, unlike JSR-135, which specifies
        // IllegalArgumentException.
        if (locator.equals("capture://image") || locator.equals("capture://video")) {
            return new StubPlayer(StubPlayer.CAMERA, "image/png", null);
        }
        if (locator.equals("capture://audio")) {
            return new StubPlayer(StubPlayer.MICROPHONE, "audio/x-wav", null);
        }
        if (locator.startsWith("capture://")) {
            throw new MediaException("no such device: " + locator);
        }
        InputConnection connection = (InputConnection) Connector.open(locator, Connector.READ);
        return new StubPlayer(StubPlayer.STREAM, null, connection.openInputStream());
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (stream == null) {
            throw new IllegalArgumentException("no stream");
        }
        return new StubPlayer(StubPlayer.STREAM, type, stream);
    }
}
