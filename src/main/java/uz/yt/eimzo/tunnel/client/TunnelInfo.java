/*
 * Pairs the loopback address a local client should connect to with the future of the ProxyTask
 * serving it; the future completes once that client is accepted and both copy threads have
 * started.
 */
package uz.yt.eimzo.tunnel.client;

import java.net.SocketAddress;
import java.util.concurrent.Future;

public class TunnelInfo {

    final SocketAddress proxySocketAddress;
    final Future<ProxyResult> proxyResultFuture;

    public TunnelInfo(SocketAddress proxySocketAddress, Future<ProxyResult> proxyResultFuture) {
        this.proxySocketAddress = proxySocketAddress;
        this.proxyResultFuture = proxyResultFuture;
    }

    public SocketAddress getProxySocketAddress() {
        return proxySocketAddress;
    }

    public Future<ProxyResult> getProxyResultFuture() {
        return proxyResultFuture;
    }
}
