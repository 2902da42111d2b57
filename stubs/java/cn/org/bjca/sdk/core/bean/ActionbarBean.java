// Stand-in for the BJCA signing SDK (a signing and sign-in service; no network, no keys): the look of the SDK's screens; the project sets nothing in it.
package cn.org.bjca.sdk.core.bean;

public class ActionbarBean {
}
