// Stand-in for the maker's cipher library (uz.yt.cipher): which engine and stream mode to use.
package uz.yt.cipher.dto;

public class CipherInfo {

    final String cipherEngine;
    final StreamModeInfo streamModeInfo;

    public CipherInfo(String cipherEngine, StreamModeInfo streamModeInfo) {
        this.cipherEngine = cipherEngine;
        this.streamModeInfo = streamModeInfo;
    }

    public String getCipherEngine() {
        return cipherEngine;
    }

    public StreamModeInfo getStreamModeInfo() {
        return streamModeInfo;
    }
}
