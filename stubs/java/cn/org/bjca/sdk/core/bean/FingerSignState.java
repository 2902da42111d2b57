// Stand-in for the BJCA signing SDK (a signing and sign-in service; no network, no keys): whether signing by fingerprint is on.
package cn.org.bjca.sdk.core.bean;

public enum FingerSignState { ENABLED, DISABLED }
