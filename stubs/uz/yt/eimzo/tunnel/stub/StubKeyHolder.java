// Stand-in for the user's key and certificate: ECDH with the peer's certificate gives the shared key.
package uz.yt.eimzo.tunnel.stub;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.crypto.KeyAgreement;

import uz.yt.eimzo.tunnel.common.Context;
import uz.yt.eimzo.tunnel.common.handshake.SharedKeyGenerator;

public class StubKeyHolder implements SharedKeyGenerator {

    private final X509Certificate certificate;
    private final PrivateKey privateKey;

    public StubKeyHolder(X509Certificate certificate, PrivateKey privateKey) {
        this.certificate = certificate;
        this.privateKey = privateKey;
    }

    @Override
    public X509Certificate getCertificate(Context context) {
        return certificate;
    }

    @Override
    public byte[] generate(Context context, X509Certificate peerCertificate, int keyExchange) throws GeneralSecurityException {
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(privateKey);
        agreement.doPhase(peerCertificate.getPublicKey(), true);
        return MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret());
    }
}
