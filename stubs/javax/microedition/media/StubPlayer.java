/*
 * Stand-in for the phone's camera, microphone and media player (JSR-135), made by Manager.
 * A camera gives a VideoControl whose snapshots are pictures drawn here and encoded as asked;
 * a microphone gives a RecordControl that writes a silent WAV or AMR recording as long as the
 * time it ran; a stream player reads its data once started and then posts END_OF_MEDIA.
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;

final class StubPlayer implements Player, VideoControl, RecordControl {

    static final int CAMERA = 1;
    static final int MICROPHONE = 2;
    static final int STREAM = 3;

    private final int kind;
    private final String contentType;
    private final InputStream stream;
    private final Vector listeners = new Vector();
    private volatile int state = UNREALIZED;
    private OutputStream recordStream;
    private long recordStart;

    StubPlayer(int kind, String contentType, InputStream stream) {
        this.kind = kind;
        this.contentType = contentType;
        this.stream = stream;
    }

    public void realize() throws MediaException {
        checkOpen();
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public void start() throws MediaException {
        prefetch();
        if (state == STARTED) {
            return;
        }
        state = STARTED;
        post(PlayerListener.STARTED, new Long(0));
        if (kind == STREAM) {
            new Thread() {
                public void run() {
                    readStream();
                }
            }.start();
        }
    }

    /**
     * Reads the data in blocks of 4096 bytes, one block each 100 ms, while the player runs.
     */
    private void readStream() {
        byte[] block = new byte[4096];
        long read = 0;
        try {
            int n;
            while (state == STARTED && (n = stream.read(block)) != -1) {
                read += n;
                Thread.sleep(100);
            }
        } catch (Exception e) {
            if (state == STARTED) {
                state = PREFETCHED;
                post(PlayerListener.ERROR, e.toString());
            }
            return;
        }
        if (state == STARTED) {
            state = PREFETCHED;
            post(PlayerListener.END_OF_MEDIA, new Long(read));
        }
    }

    public void stop() throws MediaException {
        checkOpen();
        if (state == STARTED) {
            state = PREFETCHED;
            post(PlayerListener.STOPPED, new Long(0));
        }
    }

    public void deallocate() {
        checkOpenUnchecked();
        if (state == STARTED) {
            state = PREFETCHED;
        }
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public void close() {
        if (state != CLOSED) {
            state = CLOSED;
            post(PlayerListener.CLOSED, null);
        }
    }

    public int getState() {
        return state;
    }

    public String getContentType() {
        return contentType;
    }

    public void addPlayerListener(PlayerListener listener) {
        checkOpenUnchecked();
        if (listener != null) {
            listeners.addElement(listener);
        }
    }

    public void removePlayerListener(PlayerListener listener) {
        // JSR-135 throws IllegalStateException here once the player is closed; this stub checks
        // nothing.
        listeners.removeElement(listener);
    }

    private void post(String event, Object data) {
        Object[] copy = new Object[listeners.size()];
        listeners.copyInto(copy);
        for (int i = 0; i < copy.length; i++) {
            ((PlayerListener) copy[i]).playerUpdate(this, event, data);
        }
    }

    private void checkOpen() throws MediaException {
        if (state == CLOSED) {
            throw new MediaException("closed");
        }
    }

    private void checkOpenUnchecked() {
        if (state == CLOSED) {
            throw new IllegalStateException("closed");
        }
    }

    private boolean isVideo() {
        return kind == CAMERA || "video/3gpp".equals(contentType) || "video/mpeg".equals(contentType)
                || "image/gif".equals(contentType);
    }

    public Control getControl(String type) {
        checkOpenUnchecked();
        if (state == UNREALIZED) {
            throw new IllegalStateException("unrealized");
        }
        // A null type gives a NullPointerException in this stub, where JSR-135 throws
        // IllegalArgumentException.
        String name = type.substring(type.lastIndexOf('.') + 1);
        if ((name.equals("VideoControl") || name.equals("GUIControl")) && isVideo()) {
            return this;
        }
        if (name.equals("RecordControl") && kind == MICROPHONE) {
            return this;
        }
        return null;
    }

    public Control[] getControls() {
        checkOpenUnchecked();
        return new Control[] {this};
    }

    // Players that play at once and do not seek.
    public long setMediaTime(long now) throws MediaException {
        throw new MediaException("no seeking");
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    /**
     * This stub ignores the count; in JSR-135 it sets how many times playback runs.
     */
    public void setLoopCount(int count) {
    }

    // VideoControl and GUIControl

    public Object initDisplayMode(int mode, Object arg) {
        // This stub accepts only USE_GUI_PRIMITIVE, although JSR-135 also defines
        // USE_DIRECT_VIDEO. The item it returns is a StringItem label rather than one that shows
        // video.
        if (mode != USE_GUI_PRIMITIVE) {
            throw new IllegalArgumentException("mode " + mode);
        }
        return new StringItem(null, kind == CAMERA ? "camera" : contentType);
    }

    public byte[] getSnapshot(String imageType) throws MediaException {
        if (kind != CAMERA) {
            throw new MediaException("not a camera");
        }
        String format = parameter(imageType, "encoding", "png");
        int width = Integer.parseInt(parameter(imageType, "width", "160"));
        int height = Integer.parseInt(parameter(imageType, "height", "120"));
        if (format.equals("jpg")) {
            format = "jpeg";
        }
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        long now = System.currentTimeMillis();
        g.setColor(new Color((int) (now / 1000) & 0xffffff));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.WHITE);
        g.drawString(new Date(now).toString(), 4, height / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (!ImageIO.write(picture, format, out)) {
                throw new MediaException("unsupported encoding " + format);
            }
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
        return out.toByteArray();
    }

    /**
     * Reads name=value from a type such as "encoding=jpeg&width=480&height=640".
     */
    private static String parameter(String imageType, String name, String fallback) {
        if (imageType == null) {
            return fallback;
        }
        String[] pairs = imageType.split("&");
        for (int i = 0; i < pairs.length; i++) {
            if (pairs[i].startsWith(name + "=")) {
                return pairs[i].substring(name.length() + 1);
            }
        }
        return fallback;
    }

    // RecordControl

    public void setRecordStream(OutputStream stream) {
        recordStream = stream;
    }

    public void startRecord() {
        if (recordStream == null) {
            throw new IllegalStateException("no record stream");
        }
        recordStart = System.currentTimeMillis();
    }

    /**
     * Writes the silence recorded since startRecord: a WAV file (8 kHz, 16 bits, mono) when
     * audio.encodings lists audio/x-wav, as FileBrowser chose its extension, else an AMR file of
     * 20 ms no-data frames.
     */
    public void commit() throws IOException {
        long millis = Math.max(20, System.currentTimeMillis() - recordStart);
        String formats = System.getProperty("audio.encodings");
        DataOutputStream out = new DataOutputStream(recordStream);
        if (formats != null && formats.indexOf("audio/x-wav") != -1) {
            int dataSize = (int) (millis * 8) * 2;
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes(36 + dataSize));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(8000));
            out.writeInt(Integer.reverseBytes(16000));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(dataSize));
            out.write(new byte[dataSize]);
        } else {
            out.writeBytes("#!AMR\n");
            for (long t = 0; t < millis; t += 20) {
                out.write(0x7C);
            }
        }
        out.flush();
    }
}
