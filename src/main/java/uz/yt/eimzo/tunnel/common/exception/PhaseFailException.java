/*
 * Signals that a peer sent an unexpected status byte, shown in hex: (byte) 0x81 gives "Peer sent
 * code 0x81".
 */
package uz.yt.eimzo.tunnel.common.exception;

public class PhaseFailException extends Exception {

    public PhaseFailException(byte code) {
        super(String.format("Peer sent code 0x%02x", code));
    }
}
