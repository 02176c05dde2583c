/*
 * Parameters one side announces in its hello: certificate, key-exchange number, cipher engine,
 * mode and IV. Certificate and IV can be set after construction; the tunnel server adds its
 * certificate in the hello handler and a random IV when none is set.
 */
package uz.yt.eimzo.tunnel.common.protocol;

import java.security.cert.X509Certificate;

public class STPV1Params {

    X509Certificate certificate;
    final int keyExchange;
    final String cipherEngine;
    final String mode;
    byte[] IV;

    public STPV1Params(X509Certificate certificate, int keyExchange, String cipherEngine, String mode, byte[] IV) {
        this.certificate = certificate;
        this.keyExchange = keyExchange;
        this.cipherEngine = cipherEngine;
        this.mode = mode;
        this.IV = IV;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public void setCertificate(X509Certificate certificate) {
        this.certificate = certificate;
    }

    public int getKeyExchange() {
        return keyExchange;
    }

    public String getCipherEngine() {
        return cipherEngine;
    }

    public String getMode() {
        return mode;
    }

    /**
     * Returns the stored array itself, so changing its bytes changes these params.
     */
    public byte[] getIV() {
        return IV;
    }

    public void setIV(byte[] IV) {
        this.IV = IV;
    }
}
