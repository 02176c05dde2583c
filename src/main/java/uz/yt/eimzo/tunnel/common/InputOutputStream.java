/*
 * Pairs an input and an output stream so one connection, raw or wrapped in cipher streams, moves
 * between handshake steps as a single value.
 */
package uz.yt.eimzo.tunnel.common;

import java.io.InputStream;
import java.io.OutputStream;

public class InputOutputStream {

    final InputStream inputStream;
    final OutputStream outputStream;

    public InputOutputStream(InputStream inputStream, OutputStream outputStream) {
        this.inputStream = inputStream;
        this.outputStream = outputStream;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }
}
