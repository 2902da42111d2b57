// Stand-in for the BJCA signing SDK (a signing and sign-in service; no network, no keys): receives an operation's JSON result ({"status":"0","message":...}).
package cn.org.bjca.sdk.core.kit;

public interface YWXListener {
    void callback(String json);
}
