/*
 * Takes a stream pair and returns the pair to use in its place, which may be the same one.
 */
package uz.yt.eimzo.tunnel.common;

public interface InputOutputStreamInterceptor {

    InputOutputStream intercept(InputOutputStream ios);
}
