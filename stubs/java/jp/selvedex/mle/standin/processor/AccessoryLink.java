// Stand-in for the sound processor on the far side of the USB link (a device); not the real firmware.
package jp.selvedex.mle.standin.processor;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * The processor as an Android Open Accessory: the pair of streams the app gets from the
 * accessory's file descriptor. What the app writes to {@link #getOutputStream()} reaches the
 * processor's own thread, which gathers it into SysEx frames, hands each to the
 * {@link ProcessorCore} and writes the answers to the stream the app reads,
 * {@link #getInputStream()}. Status notices of device-side changes go the same way through
 * {@link #send(byte[])}.
 */
public final class AccessoryLink implements Closeable {

    private final ProcessorCore core;
    /** App to processor. */
    private final Pipe toDevice = new Pipe();
    /** Processor to app. */
    private final Pipe toApp = new Pipe();
    private final Thread thread;
    private volatile boolean running = true;

    public AccessoryLink(ProcessorCore core) {
        this.core = core;
        thread = new Thread(this::serve, "processor-standin");
        thread.setDaemon(true);
        thread.start();
    }

    public ProcessorCore getCore() {
        return core;
    }

    /** What the app reads: replies and status notices, as SysEx bytes. */
    public InputStream getInputStream() {
        return toApp.in;
    }

    /** Where the app writes its requests, as SysEx bytes. */
    public OutputStream getOutputStream() {
        return toDevice.out;
    }

    /** Sends a frame from the processor, such as a status notice from the core. */
    public synchronized void send(byte[] frame) throws IOException {
        toApp.out.write(frame);
    }

    private void serve() {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        boolean inFrame = false;
        try {
            int b;
            while (running && (b = toDevice.in.read()) >= 0) {
                if (b == 0xF0) {
                    frame.reset();
                    inFrame = true;
                }
                if (!inFrame) {
                    continue;
                }
                frame.write(b);
                if (b == 0xF7) {
                    inFrame = false;
                    for (byte[] answer : core.handle(frame.toByteArray())) {
                        send(answer);
                    }
                }
            }
        } catch (IOException e) {
            // The app closed its end: the link is gone.
        } finally {
            running = false;
            toApp.close();
        }
    }

    /** Unplugs the processor: the app's reads then end. */
    @Override
    public void close() throws IOException {
        running = false;
        toDevice.close();
        toApp.close();
    }

    /**
     * One direction of the link: writes never block, reads wait for bytes, and both ends may be
     * used from any thread (unlike java.io's piped streams, which fail once a writer thread ends).
     */
    private static final class Pipe {
        private byte[] buffer = new byte[4096];
        private int head = 0;
        private int tail = 0;
        private boolean closed = false;

        final InputStream in = new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return take(b, off, len);
            }

            @Override
            public int available() {
                return Pipe.this.available();
            }

            @Override
            public void close() {
                Pipe.this.close();
            }
        };

        final OutputStream out = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                put(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                put(b, off, len);
            }

            @Override
            public void close() {
                Pipe.this.close();
            }
        };

        synchronized void put(byte[] b, int off, int len) throws IOException {
            if (closed) {
                throw new IOException("link closed");
            }
            if (tail + len > buffer.length) {
                byte[] grown = new byte[Math.max(buffer.length * 2, tail - head + len)];
                System.arraycopy(buffer, head, grown, 0, tail - head);
                tail -= head;
                head = 0;
                buffer = grown;
            }
            System.arraycopy(b, off, buffer, tail, len);
            tail += len;
            notifyAll();
        }

        synchronized int take(byte[] b, int off, int len) throws IOException {
            while (head == tail && !closed) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
            if (head == tail) {
                return -1;
            }
            int n = Math.min(len, tail - head);
            System.arraycopy(buffer, head, b, off, n);
            head += n;
            return n;
        }

        synchronized int available() {
            return tail - head;
        }

        synchronized void close() {
            closed = true;
            notifyAll();
        }
    }
}
