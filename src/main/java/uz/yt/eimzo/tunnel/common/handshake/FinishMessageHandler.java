/*
 * Callback for a handshake's finish step, given the context, the stream pair and both hellos; it
 * may throw any Exception.
 */
package uz.yt.eimzo.tunnel.common.handshake;

import uz.yt.eimzo.tunnel.common.Context;
import uz.yt.eimzo.tunnel.common.InputOutputStream;
import uz.yt.eimzo.tunnel.common.dto.Agreement;

public interface FinishMessageHandler {

    void handle(Context context, InputOutputStream ios, Agreement agreement) throws Exception;
}
