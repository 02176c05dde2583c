/*
 * Starts a tunnel server on a loopback port that relays each tunnel to the host and port given in
 * args[0] and args[1], then opens a client tunnel to it over a plain socket and prints the local
 * proxy address. Both sides get certificates from one StubCertificateAuthority, which is also
 * their source of trusted certificates. The program then waits for the proxy result and both of
 * its threads, and prints the exceptions recorded.
 */
package uz.yt.eimzo.tunnel.client.example;

import java.net.Socket;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.Arrays;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import uz.yt.eimzo.tunnel.client.Client;
import uz.yt.eimzo.tunnel.client.ProxyResult;
import uz.yt.eimzo.tunnel.client.TunnelInfo;
import uz.yt.eimzo.tunnel.client.handshake.STPV1ClientHandshake;
import uz.yt.eimzo.tunnel.common.protocol.STPV1Params;
import uz.yt.eimzo.tunnel.stub.StubCertificateAuthority;
import uz.yt.eimzo.tunnel.stub.TunnelServerStub;

public class TunnelExample {

    /**
     * Needs two arguments: a missing one throws ArrayIndexOutOfBoundsException and a non-numeric
     * port throws NumberFormatException, before any socket is opened.
     */
    public static void main(String[] args) throws Exception {
        String host = "localhost";
        StubCertificateAuthority authority = new StubCertificateAuthority();
        // These server params carry no certificate or IV; the server's hello handler adds its
        // certificate, issued here for DNS name host, and hello draws a random IV when none is
        // set.
        TunnelServerStub server = new TunnelServerStub(new BouncyCastleProvider(), new SecureRandom(), authority,
                context -> new STPV1Params(null, 1, "AES", "CFB8", null), authority.issue("Tunnel server", host),
                args[0], Integer.parseInt(args[1]));
        server.start();

        Socket socket = new Socket(host, server.getPort());
        STPV1ClientHandshake handshake = new STPV1ClientHandshake(new BouncyCastleProvider(), new SecureRandom(), authority,
                context -> new STPV1Params(null, 1, "AES", "CFB8", null),
                authority.issue("Tunnel client", "client"),
                (context, ios, agreement) -> {
                },
                (context, certificate, generalNames) -> {
                    // Throws CertificateException unless host is among the names given for the
                    // server certificate.
                    if (!Arrays.asList(generalNames).contains(host)) {
                        throw new CertificateException("Server is not " + host + ": " + Arrays.toString(generalNames));
                    }
                });
        TunnelInfo tunnel = new Client().openTunnel(socket, handshake);
        System.out.println("Tunnel open at " + tunnel.getProxySocketAddress());

        ProxyResult result = tunnel.getProxyResultFuture().get();
        result.getClient2ServerThread().join();
        result.getServer2ClientThread().join();
        System.out.println("Tunnel closed; recorded: " + result.getExceptions());
        // Ends the JVM without waiting for any other thread still running.
        System.exit(0);
    }
}
