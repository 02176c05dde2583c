/*
 * Runs the client side of an STPV1 handshake over a raw stream pair and returns an encrypted
 * stream pair for the tunnel. make first exchanges hello messages, supplying the client parameters
 * through a HelloHandler, then checks that both sides chose the same key exchange and lets the
 * peer verifier inspect the server certificate and its alternative names. A shared key is derived
 * from the server certificate and key exchange, two block ciphers wrap the raw streams, and verify
 * and finish run over the encrypted streams before they are returned.
 */
package uz.yt.eimzo.tunnel.client.handshake;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.crypto.BufferedBlockCipher;

import uz.yt.cams.us.common.pki.provider.TrustedCertificateProvider;
import uz.yt.cipher.CipherUtil;
import uz.yt.cipher.DecoderCipherInputStream;
import uz.yt.cipher.EncoderCipherOutputStream;
import uz.yt.cipher.dto.CipherInfo;
import uz.yt.cipher.dto.StreamModeInfo;
import uz.yt.eimzo.tunnel.client.protocol.STPV1Client;
import uz.yt.eimzo.tunnel.common.Context;
import uz.yt.eimzo.tunnel.common.DummyInputOutputStreamInterceptor;
import uz.yt.eimzo.tunnel.common.InputOutputStream;
import uz.yt.eimzo.tunnel.common.InputOutputStreamInterceptor;
import uz.yt.eimzo.tunnel.common.PeerCertificateVerifier;
import uz.yt.eimzo.tunnel.common.dto.Agreement;
import uz.yt.eimzo.tunnel.common.dto.Hello;
import uz.yt.eimzo.tunnel.common.handshake.FinishMessageHandler;
import uz.yt.eimzo.tunnel.common.handshake.Handshake;
import uz.yt.eimzo.tunnel.common.handshake.HelloHandler;
import uz.yt.eimzo.tunnel.common.handshake.SharedKeyGenerator;
import uz.yt.eimzo.tunnel.common.protocol.STPV1Params;
import uz.yt.eimzo.tunnel.common.protocol.STPV1ParamsProvider;

public class STPV1ClientHandshake implements Handshake {

    private static final Logger LOG = Logger.getLogger(STPV1ClientHandshake.class.getName());

    /**
     * Sends and reads the protocol messages (hello, verify, finish); built in the constructor from
     * the provider, random source and trusted certificate source.
     */
    private final STPV1Client stpv1;
    private final SharedKeyGenerator sharedKeyGenerator;
    private final FinishMessageHandler finishMessageHandler;
    private final PeerCertificateVerifier peerCertificateVerifier;
    private final STPV1ParamsProvider paramsProvider;
    /**
     * Wraps the encrypted stream pair before verify and finish use it, so whatever it adds also
     * sees those final handshake messages and all later traffic on the returned streams.
     */
    private final InputOutputStreamInterceptor inputOutputStreamInterceptor;

    /**
     * Delegates to the full constructor with a DummyInputOutputStreamInterceptor as the stream
     * interceptor.
     */
    public STPV1ClientHandshake(Provider provider,
                                Random random,
                                TrustedCertificateProvider trustedCertificateProvider,
                                STPV1ParamsProvider paramsProvider,
                                SharedKeyGenerator sharedKeyGenerator,
                                FinishMessageHandler finishMessageHandler,
                                PeerCertificateVerifier peerCertificateVerifier)
            throws KeyStoreException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, IOException, CertificateException {
        this(provider, random, trustedCertificateProvider, paramsProvider, sharedKeyGenerator, finishMessageHandler, peerCertificateVerifier, new DummyInputOutputStreamInterceptor());
    }

    public STPV1ClientHandshake(Provider provider,
                                Random random,
                                TrustedCertificateProvider trustedCertificateProvider,
                                STPV1ParamsProvider paramsProvider,
                                SharedKeyGenerator sharedKeyGenerator,
                                FinishMessageHandler finishMessageHandler,
                                PeerCertificateVerifier peerCertificateVerifier,
                                InputOutputStreamInterceptor inputOutputStreamInterceptor)
            throws KeyStoreException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, IOException, CertificateException {
        this.stpv1 = new STPV1Client(provider, random, trustedCertificateProvider);
        this.sharedKeyGenerator = sharedKeyGenerator;
        this.finishMessageHandler = finishMessageHandler;
        this.peerCertificateVerifier = peerCertificateVerifier;
        this.paramsProvider = paramsProvider;
        this.inputOutputStreamInterceptor = inputOutputStreamInterceptor;
    }

    @Override
    public InputOutputStream make(Context context, InputOutputStream ios) throws Exception {
        // The handler builds the client hello from paramsProvider's parameters for this context;
        // when they carry no certificate, the one sharedKeyGenerator reports is filled in, so that
        // certificate is what gets offered.
        Agreement<STPV1Params> agreement = stpv1.hello(context, ios, new HelloHandler() {
            @Override
            public Hello handle(Context context, Hello clientHello) throws Exception {
                STPV1Params params = paramsProvider.get(context);
                if (params.getCertificate() == null) {
                    params.setCertificate(sharedKeyGenerator.getCertificate(context));
                }

                LOG.log(Level.FINE, "Client certificate: {0} - {1}",
                        new Object[]{params.getCertificate().getSerialNumber().toString(16),
                                params.getCertificate().getSubjectDN().getName()});
                return new Hello(params);
            }
        });

        X509Certificate serverCertificate = agreement.getServerHello().getParams().getCertificate();
        LOG.log(Level.FINE, "Server certificate: {0} - {1}",
                new Object[]{serverCertificate.getSerialNumber().toString(16),
                        serverCertificate.getSubjectDN().getName()});

        // Both hellos must name the same key exchange, otherwise the handshake stops with an
        // exception before the certificate check or any key derivation.
        if (agreement.getServerHello().getParams().getKeyExchange() !=
                agreement.getClientHello().getParams().getKeyExchange()) {
            throw new IllegalArgumentException("Client and Server KeyExchange did not match");
        }
        // check generalNames of certificate
        String[] generalNames = stpv1.fetchGeneralNames(serverCertificate.getSubjectAlternativeNames());
        // The verifier gets the server certificate together with the names taken from its subject
        // alternative names; if it throws, make stops here before a key is generated.
        peerCertificateVerifier.verify(context, serverCertificate, generalNames);

        // calculate shared key
        byte[] key = sharedKeyGenerator.generate(context, serverCertificate, agreement.getServerHello().getParams().getKeyExchange());

        // Incoming data is decrypted with the engine, mode and IV from the server hello and
        // outgoing data is encrypted with those from the client hello, so each direction uses its
        // sender's parameters while both share one key; the last argument picks decryption (false)
        // or encryption (true).
        BufferedBlockCipher bbcdec = CipherUtil.makeBlockCipher(new CipherInfo(
                agreement.getServerHello().getParams().getCipherEngine(),
                new StreamModeInfo(agreement.getServerHello().getParams().getMode(),
                        agreement.getServerHello().getParams().getIV())), key, false);
        BufferedBlockCipher bbcenc = CipherUtil.makeBlockCipher(new CipherInfo(
                        agreement.getClientHello().getParams().getCipherEngine(),
                        new StreamModeInfo(agreement.getClientHello().getParams().getMode(),
                                agreement.getClientHello().getParams().getIV())),
                key, true);
        // The cipher streams sit directly on the raw streams, so everything written through cos is
        // encrypted before it reaches the connection.
        EncoderCipherOutputStream cos =
                new EncoderCipherOutputStream(ios.getOutputStream(), bbcenc);
        DecoderCipherInputStream cis =
                new DecoderCipherInputStream(ios.getInputStream(), bbcdec);

        InputOutputStream cios = inputOutputStreamInterceptor.intercept(new InputOutputStream(cis, cos));
        // verify and finish run over the encrypted streams, and the same cios is returned so the
        // tunnel keeps the cipher state these messages advanced.
        stpv1.verify(context, cios, agreement);
        stpv1.finish(context, cios, agreement, finishMessageHandler);
        return cios;
    }


}
