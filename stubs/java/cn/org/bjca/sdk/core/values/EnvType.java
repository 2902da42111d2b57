// Stand-in for the BJCA signing SDK (a signing and sign-in service; no network, no keys): the service environment.
package cn.org.bjca.sdk.core.values;

public enum EnvType { INTEGRATE, PUBLIC }
