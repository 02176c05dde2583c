/*
 * A Context with no state, created once per connection by the tunnel server and used directly in
 * the client test.
 */
package uz.yt.eimzo.tunnel.common;

public class DummyContext implements Context {
}
