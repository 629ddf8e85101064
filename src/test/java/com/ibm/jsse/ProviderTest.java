/*
 * Checks how the provider registers itself. install puts "WrenTLS" first in the JVM's list and
 * adds no second entry however often it runs or through which class. IBMJSSEProvider and
 * JSSEProvider offer identical services, and the registered names lead to this provider's
 * SSLContext, key manager and trust manager factories. services flattens each provider into sorted
 * "type.algorithm=class" strings so that two providers compare as sets.
 */
package com.ibm.jsse;

import static org.junit.jupiter.api.Assertions.*;

import java.security.Provider;
import java.security.Security;
import java.util.Set;
import java.util.TreeSet;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;

class ProviderTest {

    private static Set<String> services(Provider p) {
        Set<String> s = new TreeSet<>();
        for (Provider.Service service : p.getServices())
            s.add(service.getType() + "." + service.getAlgorithm() + "=" + service.getClassName());
        return s;
    }

    @Test
    void installPutsTheProviderFirstOnceUnderEitherName() throws Exception {
        IBMJSSEProvider.install();
        int count = Security.getProviders().length;
        assertEquals("WrenTLS", Security.getProviders()[0].getName());
        // Installing again through either class must leave the provider count unchanged.
        IBMJSSEProvider.install();
        JSSEProvider.install();
        assertEquals(count, Security.getProviders().length);
        assertEquals(services(new IBMJSSEProvider()), services(new JSSEProvider()));
    }

    @Test
    void registeredNamesReachTheServices() throws Exception {
        IBMJSSEProvider.install();
        for (String protocol : new String[] {"TLS", "SSL", "TLSv1.2", "TLSv1.3"})
            assertEquals("WrenTLS", SSLContext.getInstance(protocol, "WrenTLS").getProvider().getName());
        assertEquals("com.ibm.jsse.IbmSSLContextSpi",
                Security.getProvider("WrenTLS").getService("SSLContext", "TLS").getClassName());
        assertEquals("WrenTLS", KeyManagerFactory.getInstance("WrenX509", "WrenTLS").getProvider().getName());
        // No provider is named here, so WrenTLS is found only because install put it first.
        assertEquals("WrenTLS", TrustManagerFactory.getInstance("WrenX509").getProvider().getName());
    }
}
