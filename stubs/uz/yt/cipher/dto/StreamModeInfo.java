// Stand-in for the maker's cipher library (uz.yt.cipher): a stream mode and its IV.
package uz.yt.cipher.dto;

public class StreamModeInfo {

    final String mode;
    final byte[] iv;

    public StreamModeInfo(String mode, byte[] iv) {
        this.mode = mode;
        this.iv = iv;
    }

    public String getMode() {
        return mode;
    }

    public byte[] getIv() {
        return iv;
    }
}
