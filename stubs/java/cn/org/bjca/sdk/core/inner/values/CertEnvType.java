// Stand-in for the BJCA signing SDK (a signing and sign-in service; no network, no keys): the certificate environment; the project names no value.
package cn.org.bjca.sdk.core.inner.values;

public enum CertEnvType { }
