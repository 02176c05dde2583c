/*
 * Serves a single local connection: it waits for one client on the proxy listener, closes the
 * listener, then starts two threads that copy bytes between that client and the tunnel streams,
 * one per direction. Both threads share one close action, one lock object and one exception list.
 * call returns as soon as both threads are started, so its result does not mean copying has
 * finished.
 */
package uz.yt.eimzo.tunnel.client;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import uz.yt.eimzo.tunnel.common.IOUtil;
import uz.yt.eimzo.tunnel.common.InputOutputStream;

public class ProxyTask implements Callable<ProxyResult> {

    private static final Logger LOG = Logger.getLogger(ProxyTask.class.getName());

    final ServerSocket proxyServer;
    final InputOutputStream tunnelIO;
    final Socket serverSocket;

    public ProxyTask(ServerSocket proxyServer, InputOutputStream tunnelIO, Socket serverSocket) {
        this.proxyServer = proxyServer;
        this.tunnelIO = tunnelIO;
        this.serverSocket = serverSocket;
    }


    @Override
    public ProxyResult call() throws Exception {
        Socket clientSocket = proxyServer.accept();
        // Closing right after the first accept means no second client can reach the tunnel.
        proxyServer.close();
        LOG.log(Level.FINE, "accepted from {0}", clientSocket.getLocalSocketAddress());
        InputStream clientInputStream = clientSocket.getInputStream();
        OutputStream clientOutputStream = clientSocket.getOutputStream();
        // Closes the server connection, the accepted client and the listener, each in its own try
        // so a failure on one still lets the others close; the same action is given to both copy
        // threads.
        Runnable onClose = new Runnable() {
            @Override
            public void run() {
                try {
                    serverSocket.close();
                } catch (Throwable ignored) {
                }
                try {
                    clientSocket.close();
                } catch (Throwable ignored) {
                }
                try {
                    proxyServer.close();
                } catch (Throwable ignored) {
                }
            }
        };

        // Created once and passed to both copy threads, so the list and lock are shared between
        // the two directions.
        List<Throwable> exceptions = new LinkedList<>();
        Object lock = new Object();

        Thread client2ServerThread = IOUtil.copyInputToOutput(
                clientInputStream,
                tunnelIO.getOutputStream(),
                clientSocket.getLocalSocketAddress() + "->" + serverSocket.getRemoteSocketAddress(),
                onClose,
                lock,
                exceptions);

        client2ServerThread.start();
        LOG.log(Level.FINE, "started io: {0}->{1}",
                new Object[]{clientSocket.getLocalSocketAddress(),
                        serverSocket.getRemoteSocketAddress()});

        Thread server2ClientThread = IOUtil.copyInputToOutput(
                tunnelIO.getInputStream(),
                clientOutputStream,
                serverSocket.getRemoteSocketAddress() + "->" + clientSocket.getLocalSocketAddress(),
                onClose,
                lock,
                exceptions);

        server2ClientThread.start();
        LOG.log(Level.FINE, "started io: {0}->{1}",
                new Object[]{serverSocket.getRemoteSocketAddress(),
                        clientSocket.getLocalSocketAddress()});

        return new ProxyResult(client2ServerThread, server2ClientThread, exceptions);
    }
}
