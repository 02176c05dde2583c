/*
 * Turns a received client hello into the server hello to send back.
 */
package uz.yt.eimzo.tunnel.common.handshake;

import uz.yt.eimzo.tunnel.common.Context;
import uz.yt.eimzo.tunnel.common.dto.Hello;

public interface HelloHandler {

    Hello handle(Context context, Hello clientHello) throws Exception;
}
