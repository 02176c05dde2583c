/*
 * Holds the client's and the server's hello of one handshake; the server's verify step reads each
 * side's IV from it.
 */
package uz.yt.eimzo.tunnel.common.dto;

public class Agreement<T> {

    final Hello<T> clientHello;
    final Hello<T> serverHello;

    public Agreement(Hello<T> clientHello, Hello<T> serverHello) {
        this.clientHello = clientHello;
        this.serverHello = serverHello;
    }

    public Hello<T> getClientHello() {
        return clientHello;
    }

    public Hello<T> getServerHello() {
        return serverHello;
    }
}
