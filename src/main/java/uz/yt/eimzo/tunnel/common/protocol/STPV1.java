/*
 * Base for both ends of the STPV1 handshake, whose steps hello, verify and finish each subclass
 * implements; the tunnel server here runs them in that order and switches to cipher streams
 * between hello and verify. The constructor turns each certificate from the
 * TrustedCertificateProvider into a trust anchor, against which verifyCertificateChainReturnTrust
 * builds the peer's chain. writeParams and readParams fix the binary layout of hello parameters,
 * and verifyMessageHash hashes a nonce with an IV for the verify step to compare. One SHA-256
 * digest serves all hashing of an object, so that method is synchronized.
 */
package uz.yt.eimzo.tunnel.common.protocol;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;

import uz.yt.cams.us.common.pki.provider.TrustedCertificateProvider;
import uz.yt.eimzo.tunnel.common.Context;
import uz.yt.eimzo.tunnel.common.InputOutputStream;
import uz.yt.eimzo.tunnel.common.dto.Agreement;
import uz.yt.eimzo.tunnel.common.exception.PhaseFailException;
import uz.yt.eimzo.tunnel.common.handshake.FinishMessageHandler;
import uz.yt.eimzo.tunnel.common.handshake.HelloHandler;

public abstract class STPV1 {

    protected final Provider provider;
    protected final Random random;
    /**
     * Filled once by the constructor and read by every chain check; an empty provider list leaves
     * it empty, and PKIXBuilderParameters then throws InvalidAlgorithmParameterException.
     */
    protected final Set<TrustAnchor> trustAnchors = new HashSet<>();
    /**
     * SHA-256 keeps state between update and doFinal, so two threads hashing at once without the
     * lock in verifyMessageHash would mix their inputs.
     */
    protected final Digest digest = new SHA256Digest();

    public STPV1(Provider provider, Random random, TrustedCertificateProvider trustedCertificateProvider) {
        this.provider = provider;
        this.random = random;
        for (X509Certificate certificate : trustedCertificateProvider.getTrustedCertificates()) {
            // A null second argument sets no name constraints on the anchor.
            trustAnchors.add(new TrustAnchor(certificate, null));
        }
    }

    public abstract Agreement<STPV1Params> hello(Context context, InputOutputStream ios, HelloHandler handler) throws Exception;

    public abstract void verify(Context context, InputOutputStream ios, Agreement<STPV1Params> agreement) throws IOException, PhaseFailException;

    public abstract void finish(Context context, InputOutputStream ios, Agreement<STPV1Params> agreement, FinishMessageHandler finishMessageHandler) throws Exception;

    protected byte[] generateIV() {
        // 16 bytes is the AES block size, which AES in CFB mode requires as IV length.
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        return iv;
    }

    protected byte[] generateNonce() {
        // The server's verify reads exactly 32 nonce bytes, so this size is part of the protocol.
        byte[] nonce = new byte[32];
        random.nextBytes(nonce);
        return nonce;
    }

    /**
     * Returns SHA-256 of iv followed by message, always 32 bytes; doFinal also resets the digest,
     * so each call starts fresh.
     */
    protected synchronized byte[] verifyMessageHash(byte[] message, byte[] iv) {
        byte[] hash = new byte[digest.getDigestSize()];
        digest.update(iv, 0, iv.length);
        digest.update(message, 0, message.length);
        digest.doFinal(hash, 0);
        return hash;
    }

    /**
     * Wire layout, in order: engine and mode as writeUTF strings (2-byte length, then bytes), key
     * exchange as a 4-byte big-endian int, IV length as 2 bytes then the IV, DER certificate
     * length as 4 bytes then the DER. For AES, CFB8, 1 and a 16-byte IV that is 5 + 6 + 4 + 2 + 16
     * = 33 bytes before the certificate part. A null IV or certificate throws
     * NullPointerException.
     */
    protected void writeParams(DataOutputStream dos, STPV1Params params) throws IOException, CertificateEncodingException {
        dos.writeUTF(params.getCipherEngine());
        dos.writeUTF(params.getMode());
        dos.writeInt(params.getKeyExchange());
        dos.writeShort(params.getIV().length);
        dos.write(params.getIV());
        byte[] certificate = params.getCertificate().getEncoded();
        dos.writeInt(certificate.length);
        dos.write(certificate);
    }

    /**
     * Must read in exactly writeParams's order; a stream that ends early throws EOFException, and
     * a negative certificate length makes the array allocation throw NegativeArraySizeException.
     */
    protected STPV1Params readParams(DataInputStream dis) throws IOException, CertificateException {
        String cipherEngine = dis.readUTF();
        String mode = dis.readUTF();
        int keyExchange = dis.readInt();
        byte[] iv = new byte[dis.readUnsignedShort()];
        dis.readFully(iv);
        byte[] certificate = new byte[dis.readInt()];
        dis.readFully(certificate);
        // Bytes that are not a valid certificate give CertificateException from the provider's
        // factory.
        X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509", provider)
                .generateCertificate(new ByteArrayInputStream(certificate));
        // The constructor takes the certificate first, unlike the wire order.
        return new STPV1Params(x509, keyExchange, cipherEngine, mode, iv);
    }

    /**
     * Builds a PKIX path from certificate to one of trustAnchors, valid at date with no revocation
     * check, and throws CertPathBuilderException when no path exists. On success it appends to the
     * caller's chain list the built path, target first and anchor excluded, then the anchor's
     * certificate, and returns that anchor certificate.
     */
    @SuppressWarnings("unchecked")
    protected X509Certificate verifyCertificateChainReturnTrust(X509Certificate certificate, List<X509Certificate> intermediates,
                                                                Date date, List<X509Certificate> chain) throws GeneralSecurityException {
        // Copying leaves the caller's list untouched; the target is added because the builder
        // finds it, like any intermediate, only through the cert store.
        List<X509Certificate> certificates = new ArrayList<>(intermediates);
        certificates.add(certificate);
        X509CertSelector target = new X509CertSelector();
        target.setCertificate(certificate);
        // The selector pins the end of the path to exactly this certificate.
        PKIXBuilderParameters parameters = new PKIXBuilderParameters(trustAnchors, target);
        parameters.setRevocationEnabled(false);
        parameters.setDate(date);
        parameters.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(certificates), provider));
        PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult) CertPathBuilder.getInstance("PKIX", provider).build(parameters);
        X509Certificate trusted = result.getTrustAnchor().getTrustedCert();
        chain.addAll((List<X509Certificate>) result.getCertPath().getCertificates());
        chain.add(trusted);
        return trusted;
    }

    /**
     * Turns entries shaped like those of X509Certificate.getSubjectAlternativeNames, each a list
     * of type then value, into their values as strings; null, as returned when the extension is
     * absent, gives an empty array. A certificate with DNS name localhost gives {"localhost"}.
     */
    public String[] fetchGeneralNames(Collection<List<?>> generalNames) {
        if (generalNames == null) {
            return new String[0];
        }
        List<String> names = new ArrayList<>();
        for (List<?> generalName : generalNames) {
            names.add(String.valueOf(generalName.get(1)));
        }
        return names.toArray(new String[0]);
    }
}
