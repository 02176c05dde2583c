/*
 * Checks a peer's certificate together with its names, and signals refusal by throwing
 * CertificateException.
 */
package uz.yt.eimzo.tunnel.common;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public interface PeerCertificateVerifier {

    void verify(Context context, X509Certificate peerCertificate, String[] generalNames) throws CertificateException;
}
