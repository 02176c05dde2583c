/*
 * Tests opening a tunnel through the client against a tunnel server on loopback: one relays two
 * messages to an echo server and back, and the others each expect the exception of one way the
 * handshake is refused. All servers but one get certificates from the shared authority, which both
 * sides trust, and the client's verifier accepts only peers whose names include localhost.
 */
package uz.yt.eimzo.tunnel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;

import uz.yt.eimzo.tunnel.client.handshake.STPV1ClientHandshake;
import uz.yt.eimzo.tunnel.common.DummyContext;
import uz.yt.eimzo.tunnel.common.IOUtil;
import uz.yt.eimzo.tunnel.common.InputOutputStream;
import uz.yt.eimzo.tunnel.common.exception.PhaseFailException;
import uz.yt.eimzo.tunnel.common.protocol.STPV1Params;
import uz.yt.eimzo.tunnel.stub.StubCertificateAuthority;
import uz.yt.eimzo.tunnel.stub.StubKeyHolder;
import uz.yt.eimzo.tunnel.stub.TunnelServerStub;

public class ClientTest {

    /**
     * JUnit makes a new instance, and so a new authority with fresh keys, for each test method.
     */
    private final StubCertificateAuthority authority = new StubCertificateAuthority();

    /**
     * Exists only to declare the exception the authority's constructor may throw.
     */
    public ClientTest() throws Exception {
    }

    /**
     * Client side offering key exchange 1 with AES in CFB8, its own certificate named client and a
     * finish handler that does nothing.
     */
    private STPV1ClientHandshake handshake() throws Exception {
        return new STPV1ClientHandshake(new BouncyCastleProvider(), new SecureRandom(), authority,
                context -> new STPV1Params(null, 1, "AES", "CFB8", null), authority.issue("client", "client"),
                (context, ios, agreement) -> {
                },
                (context, certificate, generalNames) -> {
                    // Refuses with CertificateException any server whose names lack localhost.
                    if (!Arrays.asList(generalNames).contains("localhost")) {
                        throw new CertificateException(Arrays.toString(generalNames));
                    }
                });
    }

    /**
     * The refusal tests pass target port 1, which the server never dials, because it connects to
     * its target only after verify and finish succeed.
     */
    private TunnelInfo open(StubKeyHolder serverKey, int keyExchange, int targetPort) throws Exception {
        TunnelServerStub server = new TunnelServerStub(new BouncyCastleProvider(), new SecureRandom(), authority,
                context -> new STPV1Params(null, keyExchange, "AES", "CFB8", null), serverKey, "localhost", targetPort);
        server.start();
        return new Client().openTunnel(new Socket("localhost", server.getPort()), handshake());
    }

    @Test
    public void tunnelRelaysToTheTargetAndBack() throws Exception {
        // Echo server on an ephemeral loopback port with a backlog of one, enough for the single
        // connection the tunnel makes.
        ServerSocket echo = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                Socket socket = echo.accept();
                // Calling run rather than start copies on this thread, writing every byte the
                // socket sends straight back; this in the lambda is the test instance, used only
                // as the lock.
                IOUtil.copyInputToOutput(socket.getInputStream(), socket.getOutputStream(), "echo", () -> {
                }, this, new ArrayList<>()).run();
            } catch (Exception ignored) {
            }
        }).start();
        // The target is the echo server, so whatever goes into the proxy should come back
        // unchanged.
        TunnelInfo tunnel = open(authority.issue("server", "localhost"), 1, echo.getLocalPort());
        try (Socket local = new Socket()) {
            local.connect(tunnel.getProxySocketAddress());
            DataInputStream in = new DataInputStream(local.getInputStream());
            // Two messages in turn show the tunnel carries more than one round trip; the strings
            // are ASCII, so length() equals the byte count readFully waits for.
            for (String message : new String[]{"first message", "second"}) {
                local.getOutputStream().write(message.getBytes());
                byte[] answer = new byte[message.length()];
                in.readFully(answer);
                assertEquals(message, new String(answer));
            }
        }
        // After the local socket closes, each thread named like those of an Executors default
        // thread factory, such as pool-1-thread-1, must end within one second.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("pool-")) {
                thread.join(1000);
                assertFalse(thread.isAlive());
            }
        }
    }

    @Test(expected = PhaseFailException.class)
    public void refusesNonZeroHelloCode() throws Exception {
        // The input holds a single byte 2 where the server's hello status 0x00 would be, and the
        // test expects PhaseFailException.
        handshake().make(new DummyContext(), new InputOutputStream(new ByteArrayInputStream(new byte[]{2}), new ByteArrayOutputStream()));
    }

    @Test(expected = CertPathBuilderException.class)
    public void refusesServerCertificateOfAnotherAuthority() throws Exception {
        // A second, untrusted authority signs the server certificate, so building its path to the
        // client's anchors fails.
        open(new StubCertificateAuthority().issue("server", "localhost"), 1, 1);
    }

    @Test(expected = CertificateException.class)
    public void refusesPeerNamesTheVerifierRefuses() throws Exception {
        // The certificate chains to the trusted authority but names elsewhere, so only the name
        // check fails.
        open(authority.issue("server", "elsewhere"), 1, 1);
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesDifferingKeyExchange() throws Exception {
        // The server answers with key exchange 2 while the client offered 1.
        open(authority.issue("server", "localhost"), 2, 1);
    }
}
