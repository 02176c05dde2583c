// Stand-in for the certificate authority: a self-signed EC P-256 root that issues tunnel certificates.
package uz.yt.eimzo.tunnel.stub;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import uz.yt.cams.us.common.pki.provider.TrustedCertificateProvider;

public class StubCertificateAuthority implements TrustedCertificateProvider {

    private static final X500Name ROOT = new X500Name("CN=Stub Tunnel CA");

    private final KeyPair rootKeyPair;
    private final X509Certificate root;

    public StubCertificateAuthority() throws Exception {
        rootKeyPair = generateKeyPair();
        root = sign(builder(ROOT, rootKeyPair.getPublic()));
    }

    @Override
    public List<X509Certificate> getTrustedCertificates() {
        return Collections.singletonList(root);
    }

    public StubKeyHolder issue(String commonName, String dnsName) throws Exception {
        KeyPair keyPair = generateKeyPair();
        return new StubKeyHolder(sign(builder(new X500Name("CN=" + commonName), keyPair.getPublic())
                .addExtension(Extension.subjectAlternativeName, false,
                        new GeneralNames(new GeneralName(GeneralName.dNSName, dnsName)))), keyPair.getPrivate());
    }

    private static KeyPair generateKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    private static X509v3CertificateBuilder builder(X500Name subject, PublicKey publicKey) {
        long now = System.currentTimeMillis();
        return new JcaX509v3CertificateBuilder(ROOT, new BigInteger(64, new SecureRandom()),
                new Date(now - 3600_000L), new Date(now + 365 * 86400_000L), subject, publicKey);
    }

    private X509Certificate sign(X509v3CertificateBuilder builder) throws Exception {
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(rootKeyPair.getPrivate())));
    }
}
