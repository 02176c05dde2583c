/*
 * Runs a handshake over a raw stream pair and returns the stream pair to use afterwards.
 */
package uz.yt.eimzo.tunnel.common.handshake;

import uz.yt.eimzo.tunnel.common.Context;
import uz.yt.eimzo.tunnel.common.InputOutputStream;

public interface Handshake {

    InputOutputStream make(Context context, InputOutputStream ios) throws Exception;
}
