package uz.yt.eimzo.tunnel.common.protocol;

import uz.yt.eimzo.tunnel.common.Context;

public interface STVP1ParamsProvider {

    STPV1Params get(Context context);
}
