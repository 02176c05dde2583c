package uz.yt.eimzo.tunnel.common.exception;

public class PhaseFaiException extends Exception {

    public PhaseFaiException(byte code) {
        super(String.format("Peer sent code 0x%02x", code));
    }
}
