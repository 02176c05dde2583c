/*
 * Supplies the local certificate for the hello and derives shared key bytes from the peer's
 * certificate and the agreed key-exchange number, failing with GeneralSecurityException.
 */
package uz.yt.eimzo.tunnel.common.handshake;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import uz.yt.eimzo.tunnel.common.Context;

public interface SharedKeyGenerator {

    X509Certificate getCertificate(Context context);

    byte[] generate(Context context, X509Certificate peerCertificate, int keyExchange) throws GeneralSecurityException;
}
