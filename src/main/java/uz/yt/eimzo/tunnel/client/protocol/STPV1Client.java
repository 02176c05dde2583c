/*
 * Runs the client side of a tunnel handshake in three phases. hello sends the client parameters,
 * reads the server's parameters and checks the server certificate against trusted roots. verify
 * swaps nonce hashes to show that each side holds the other's IV. finish hands the stream to a
 * handler supplied by the caller. The Agreement returned by hello must be passed on to verify and
 * finish, because verify reads both IVs from it. The IV, nonce, hash and parameter helpers and the
 * digest are inherited from STPV1.
 */
package uz.yt.eimzo.tunnel.client.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Hex;

import uz.yt.cams.us.common.pki.provider.TrustedCertificateProvider;
import uz.yt.eimzo.tunnel.common.Context;
import uz.yt.eimzo.tunnel.common.InputOutputStream;
import uz.yt.eimzo.tunnel.common.dto.Agreement;
import uz.yt.eimzo.tunnel.common.dto.Hello;
import uz.yt.eimzo.tunnel.common.exception.PhaseFailException;
import uz.yt.eimzo.tunnel.common.handshake.FinishMessageHandler;
import uz.yt.eimzo.tunnel.common.handshake.HelloHandler;
import uz.yt.eimzo.tunnel.common.protocol.STPV1;
import uz.yt.eimzo.tunnel.common.protocol.STPV1Params;

public class STPV1Client extends STPV1 {

    private final static Logger LOG = Logger.getLogger(STPV1Client.class.getName());

    public STPV1Client(Provider provider, Random random, TrustedCertificateProvider trustedCertificateProvider) throws KeyStoreException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, CertificateEncodingException, IOException, CertificateException {
        super(provider, random, trustedCertificateProvider);
    }

    @Override
    public Agreement<STPV1Params> hello(Context context, InputOutputStream ios, HelloHandler handler) throws Exception {
        // The handler gets a null hello because the client speaks first and has no peer message
        // yet.
        Hello<STPV1Params> clientHello = handler.handle(context, null);

        DataOutputStream dos = new DataOutputStream(ios.getOutputStream());
        DataInputStream dis = new DataInputStream(ios.getInputStream());

        // send IV specification
        if (clientHello.getParams().getIV() == null) {
            // An IV is made only when the handler left none, so the server later hashes whichever
            // IV is sent here.
            clientHello.getParams().setIV(generateIV());
        }

        // The 0x01 lead byte comes before the serialized parameters.
        dos.writeByte(0x01);
        writeParams(dos, clientHello.getParams());
        dos.flush();

        LOG.log(Level.FINE, "Sent hello");

        byte code = dis.readByte();
        LOG.log(Level.FINE, "Received code: {0}", code);

        // Any status other than 0x00 ends the phase with the received code, and server parameters
        // are read only after success.
        if (code != 0x00) {
            throw new PhaseFailException(code);
        }

        // read server params
        STPV1Params serverParams = readParams(dis);

        X509Certificate serverCertificate = serverParams.getCertificate();

        // verify certificate
        List<X509Certificate> chain = new LinkedList<>();
        // The check uses no extra intermediates, the current time and an empty list that collects
        // the built path. The returned trusted root is used only for logging.
        X509Certificate trustedCA = verifyCertificateChainReturnTrust(serverCertificate, new ArrayList<>(), new Date(), chain);
        LOG.log(Level.FINE, "Server certificate verified with root: {0} - {1}",
                new Object[]{
                        trustedCA.getSerialNumber().toString(16),
                        trustedCA.getSubjectDN().getName()
                });

        // The server's parameters, including its IV and certificate, travel in this agreement to
        // the later phases.
        return new Agreement<>(new Hello<>(clientHello.getParams()), new Hello<>(serverParams));
    }

    @Override
    public void verify(Context context, InputOutputStream ios, Agreement<STPV1Params> agreement) throws IOException, PhaseFailException {
        DataOutputStream dos = new DataOutputStream(ios.getOutputStream());
        DataInputStream dis = new DataInputStream(ios.getInputStream());

        // generate nonce
        byte nonce[] = generateNonce();
        // Hashing the client nonce with the server's IV lets the server see that the client got
        // its hello.
        byte nonceServerIVhash[] = verifyMessageHash(nonce, agreement.getServerHello().getParams().getIV());
        dos.write(nonce);
        dos.write(nonceServerIVhash); // server.IV + nonce hash by digest
        dos.flush();

        LOG.log(Level.FINE, "Sent client nonce-hash: {0}-{1}", new Object[]{Hex.toHexString(nonce),
                Hex.toHexString(nonceServerIVhash)});

        byte code = dis.readByte();
        // This phase expects 0x80 as success, not 0x00 as in hello.
        if (code != (byte) 0x80) {
            throw new PhaseFailException(code);
        }

        // The server nonce is a fixed 32 bytes, while the hash length follows the digest size.
        // readFully blocks until every byte arrives.
        byte serverNonce[] = new byte[32];
        dis.readFully(serverNonce);
        byte serverNonceClientIVHash[] = new byte[digest.getDigestSize()];
        dis.readFully(serverNonceClientIVHash);
        LOG.log(Level.FINE, "Received server nonce-hash: {0}-{1}", new Object[]{Hex.toHexString(serverNonce),
                Hex.toHexString(serverNonceClientIVHash)});


        // The expected hash uses the client's own IV, which mirrors how the client hashed the
        // server IV.
        byte serverNonceClientIVHashVerify[] = verifyMessageHash(serverNonce, agreement.getClientHello().getParams().getIV());
        LOG.log(Level.FINE, "verify serverNonceClientIVHashVerify and serverNonceClientIVHash: {0}-{1}", new Object[]{Hex.toHexString(serverNonceClientIVHashVerify),
                Hex.toHexString(serverNonceClientIVHash)});

        if (!Arrays.areEqual(serverNonceClientIVHashVerify, serverNonceClientIVHash)) {
            // A mismatch throws IllegalArgumentException rather than PhaseFailException.
            throw new IllegalArgumentException("Phase2 verify fail");
        }
    }

    @Override
    public void finish(Context context, InputOutputStream ios, Agreement<STPV1Params> agreement, FinishMessageHandler finishMessageHandler) throws Exception {
        // All finish work, including any messages on the stream, is left to the handler.
        finishMessageHandler.handle(context, ios, agreement);
    }
}
