/*
 * Builds, without starting, a named thread that copies one stream into another in 8 KiB chunks
 * until end of input, records any failure in a shared list and finally runs a close callback.
 */
package uz.yt.eimzo.tunnel.common;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class IOUtil {

    public static Thread copyInputToOutput(InputStream in, OutputStream out, String name,
                                           Runnable onClose, Object lock, List<Throwable> exceptions) {
        return new Thread(() -> {
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    out.flush();
                }
            } catch (Throwable t) {
                synchronized (lock) {
                    exceptions.add(t);
                }
            } finally {
                // Runs after end of input and after a failure alike.
                onClose.run();
            }
        }, name);
    }
}
