/*
 * An empty interface whose instances are passed as the first argument to each handshake step and
 * callback.
 */
package uz.yt.eimzo.tunnel.common;

public interface Context {
}
