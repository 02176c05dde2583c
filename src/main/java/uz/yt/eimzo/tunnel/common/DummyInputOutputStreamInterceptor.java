/*
 * An interceptor that hands back the very stream pair it receives.
 */
package uz.yt.eimzo.tunnel.common;

public class DummyInputOutputStreamInterceptor implements InputOutputStreamInterceptor {

    @Override
    public InputOutputStream intercept(InputOutputStream ios) {
        return ios;
    }
}
