/*
 * Wraps an already connected server socket, runs the given handshake over its streams, then
 * listens on a free loopback port and hands the resulting tunnel streams to a ProxyTask on its own
 * thread. The caller gets back the address to connect to and a future for that task.
 */
package uz.yt.eimzo.tunnel.client;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import uz.yt.eimzo.tunnel.common.DummyContext;
import uz.yt.eimzo.tunnel.common.InputOutputStream;
import uz.yt.eimzo.tunnel.common.handshake.Handshake;

public class Client {

    private static final Logger LOG = Logger.getLogger(Client.class.getName());

    public TunnelInfo openTunnel(Socket serverSocket,
                                 Handshake handshaker)
            throws Exception {

        LOG.log(Level.FINE, "Connected to {0}", serverSocket.getRemoteSocketAddress());

        InputOutputStream serverIO = new InputOutputStream(serverSocket.getInputStream(), serverSocket.getOutputStream());

        InputOutputStream tunnelIO = handshaker.make(new DummyContext(), serverIO);

        // Port 0 picks a free port, backlog 1 allows one pending connection, and binding to
        // loopback keeps the listener local.
        ServerSocket proxyServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        LOG.log(Level.FINE, "Listening on {0}", proxyServer.getLocalSocketAddress());
        ExecutorService executor = Executors.newFixedThreadPool(1);
        FutureTask<ProxyResult> futureTask = new FutureTask<>(new ProxyTask(proxyServer, tunnelIO, serverSocket));

        executor.execute(futureTask);
        // The submitted task still runs, but the pool takes no further work and its thread ends
        // after the task.
        executor.shutdown();
        return new TunnelInfo(proxyServer.getLocalSocketAddress(), futureTask);
    }


}
