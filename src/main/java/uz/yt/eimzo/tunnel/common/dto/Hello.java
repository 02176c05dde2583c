/*
 * Wraps the parameters one side sends in its hello; in this protocol T is STPV1Params.
 */
package uz.yt.eimzo.tunnel.common.dto;

public class Hello<T> {

    final T params;

    public Hello(T params) {
        this.params = params;
    }

    public T getParams() {
        return params;
    }
}
