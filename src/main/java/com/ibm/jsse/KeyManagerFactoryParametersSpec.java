package com.ibm.jsse;

import java.security.KeyStore;

import javax.net.ssl.ManagerFactoryParameters;

/**
 * Parameters for the key manager factory: the key store, its password and
 * the name of the JCE provider through which the keys are opened.
 */
public final class KeyManagerFactoryParametersSpec implements ManagerFactoryParameters {

    private final KeyStore keyStore;
    private final char[] password;
    private final String jceProvider;

    public KeyManagerFactoryParametersSpec(KeyStore keyStore, char[] password, String jceProvider) {
        this.keyStore = keyStore;
        this.password = password;
        this.jceProvider = jceProvider;
    }

    public KeyStore getKeyManagerKS() {
        return keyStore;
    }

    public char[] getKeyManagerPWD() {
        return password;
    }

    public String getKeyManagerJCEProvider() {
        return jceProvider;
    }
}
