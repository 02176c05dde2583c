/*
 * Holds what ProxyTask returns once it has accepted a local connection: the two started copy
 * threads, one per direction, and the list both of them share for collecting exceptions.
 */
package uz.yt.eimzo.tunnel.client;

import java.util.List;

public class ProxyResult {

    final Thread client2ServerThread;
    final Thread server2ClientThread;
    final List<Throwable> exceptions;

    public ProxyResult(Thread client2ServerThread, Thread server2ClientThread, List<Throwable> exceptions) {
        this.client2ServerThread = client2ServerThread;
        this.server2ClientThread = server2ClientThread;
        this.exceptions = exceptions;
    }


    public Thread getClient2ServerThread() {
        return client2ServerThread;
    }

    public Thread getServer2ClientThread() {
        return server2ClientThread;
    }

    public List<Throwable> getExceptions() {
        return exceptions;
    }
}
