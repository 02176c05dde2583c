/*
 * Gives the hello parameters for a context; the tunnel server calls it once per connection and
 * then changes the result, so each call here returns a new object.
 */
package uz.yt.eimzo.tunnel.common.protocol;

import uz.yt.eimzo.tunnel.common.Context;

public interface STPV1ParamsProvider {

    STPV1Params get(Context context);
}
