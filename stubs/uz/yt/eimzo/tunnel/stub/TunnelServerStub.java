// Stand-in for the tunnel server: the server side of STPV1, relaying each tunnel to one target host and port.
package uz.yt.eimzo.tunnel.stub;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.Provider;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.util.Arrays;

import uz.yt.cams.us.common.pki.provider.TrustedCertificateProvider;
import uz.yt.cipher.CipherUtil;
import uz.yt.cipher.DecoderCipherInputStream;
import uz.yt.cipher.EncoderCipherOutputStream;
import uz.yt.cipher.dto.CipherInfo;
import uz.yt.cipher.dto.StreamModeInfo;
import uz.yt.eimzo.tunnel.common.Context;
import uz.yt.eimzo.tunnel.common.DummyContext;
import uz.yt.eimzo.tunnel.common.IOUtil;
import uz.yt.eimzo.tunnel.common.InputOutputStream;
import uz.yt.eimzo.tunnel.common.dto.Agreement;
import uz.yt.eimzo.tunnel.common.dto.Hello;
import uz.yt.eimzo.tunnel.common.exception.PhaseFailException;
import uz.yt.eimzo.tunnel.common.handshake.FinishMessageHandler;
import uz.yt.eimzo.tunnel.common.handshake.HelloHandler;
import uz.yt.eimzo.tunnel.common.handshake.SharedKeyGenerator;
import uz.yt.eimzo.tunnel.common.protocol.STPV1;
import uz.yt.eimzo.tunnel.common.protocol.STPV1Params;
import uz.yt.eimzo.tunnel.common.protocol.STPV1ParamsProvider;

public class TunnelServerStub extends STPV1 {

    private static final Logger LOG = Logger.getLogger(TunnelServerStub.class.getName());

    private final STPV1ParamsProvider paramsProvider;
    private final SharedKeyGenerator keyHolder;
    private final String targetHost;
    private final int targetPort;
    private final ServerSocket serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());

    public TunnelServerStub(Provider provider, Random random, TrustedCertificateProvider trustedCertificateProvider,
                            STPV1ParamsProvider paramsProvider, SharedKeyGenerator keyHolder,
                            String targetHost, int targetPort) throws Exception {
        super(provider, random, trustedCertificateProvider);
        this.paramsProvider = paramsProvider;
        this.keyHolder = keyHolder;
        this.targetHost = targetHost;
        this.targetPort = targetPort;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void start() {
        daemon(() -> {
            try {
                while (true) {
                    Socket socket = serverSocket.accept();
                    daemon(() -> serve(socket));
                }
            } catch (IOException e) {
                LOG.log(Level.FINE, "Stopped listening", e);
            }
        });
    }

    private static void daemon(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(Socket socket) {
        try {
            Context context = new DummyContext();
            Agreement<STPV1Params> agreement = hello(context, new InputOutputStream(socket.getInputStream(), socket.getOutputStream()),
                    (ctx, clientHello) -> {
                        STPV1Params params = paramsProvider.get(ctx);
                        params.setCertificate(keyHolder.getCertificate(ctx));
                        return new Hello<>(params);
                    });
            STPV1Params clientParams = agreement.getClientHello().getParams();
            STPV1Params serverParams = agreement.getServerHello().getParams();
            byte[] key = keyHolder.generate(context, clientParams.getCertificate(), serverParams.getKeyExchange());
            InputOutputStream cios = new InputOutputStream(
                    new DecoderCipherInputStream(socket.getInputStream(), CipherUtil.makeBlockCipher(cipherInfo(clientParams), key, false)),
                    new EncoderCipherOutputStream(socket.getOutputStream(), CipherUtil.makeBlockCipher(cipherInfo(serverParams), key, true)));
            verify(context, cios, agreement);
            finish(context, cios, agreement, null);

            Socket target = new Socket(targetHost, targetPort);
            Runnable onClose = () -> {
                close(socket);
                close(target);
            };
            List<Throwable> exceptions = new LinkedList<>();
            IOUtil.copyInputToOutput(cios.getInputStream(), target.getOutputStream(), "tunnel->target", onClose, exceptions, exceptions).start();
            IOUtil.copyInputToOutput(target.getInputStream(), cios.getOutputStream(), "target->tunnel", onClose, exceptions, exceptions).start();
        } catch (Exception e) {
            LOG.log(Level.INFO, "Tunnel refused", e);
            close(socket);
        }
    }

    private static CipherInfo cipherInfo(STPV1Params params) {
        return new CipherInfo(params.getCipherEngine(), new StreamModeInfo(params.getMode(), params.getIV()));
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (Exception ignored) {
        }
    }

    @Override
    public Agreement<STPV1Params> hello(Context context, InputOutputStream ios, HelloHandler handler) throws Exception {
        DataOutputStream dos = new DataOutputStream(ios.getOutputStream());
        DataInputStream dis = new DataInputStream(ios.getInputStream());
        byte code = dis.readByte();
        if (code != 0x01) {
            throw new PhaseFailException(code);
        }
        STPV1Params clientParams = readParams(dis);
        verifyCertificateChainReturnTrust(clientParams.getCertificate(), new ArrayList<>(), new Date(), new LinkedList<>());

        Hello<STPV1Params> serverHello = handler.handle(context, new Hello<>(clientParams));
        if (serverHello.getParams().getIV() == null) {
            serverHello.getParams().setIV(generateIV());
        }
        dos.writeByte(0x00);
        writeParams(dos, serverHello.getParams());
        dos.flush();
        return new Agreement<>(new Hello<>(clientParams), serverHello);
    }

    @Override
    public void verify(Context context, InputOutputStream ios, Agreement<STPV1Params> agreement) throws IOException, PhaseFailException {
        DataOutputStream dos = new DataOutputStream(ios.getOutputStream());
        DataInputStream dis = new DataInputStream(ios.getInputStream());
        byte[] clientNonce = new byte[32];
        dis.readFully(clientNonce);
        byte[] clientNonceServerIVHash = new byte[digest.getDigestSize()];
        dis.readFully(clientNonceServerIVHash);
        if (!Arrays.areEqual(clientNonceServerIVHash, verifyMessageHash(clientNonce, agreement.getServerHello().getParams().getIV()))) {
            dos.writeByte(0x81);
            dos.flush();
            throw new PhaseFailException((byte) 0x81);
        }
        byte[] nonce = generateNonce();
        dos.writeByte(0x80);
        dos.write(nonce);
        dos.write(verifyMessageHash(nonce, agreement.getClientHello().getParams().getIV()));
        dos.flush();
    }

    @Override
    public void finish(Context context, InputOutputStream ios, Agreement<STPV1Params> agreement, FinishMessageHandler finishMessageHandler) {
    }
}
