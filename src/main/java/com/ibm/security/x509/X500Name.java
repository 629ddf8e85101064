package com.ibm.security.x509;

import java.io.IOException;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * An X.500 distinguished name, parsed from its string form.
 */
public class X500Name {
    private final LdapName name;

    public X500Name(String dn) throws IOException {
        try {
            name = new LdapName(dn);
        } catch (InvalidNameException e) {
            throw new IOException("bad distinguished name: " + dn, e);
        }
    }

    /**
     * The most specific common name (CN), or null.
     */
    public String getCommonName() {
        for (int i = name.size() - 1; i >= 0; i--) {
            Rdn rdn = name.getRdns().get(i);
            if (rdn.getType().equalsIgnoreCase("CN"))
                return rdn.getValue().toString();
        }
        return null;
    }
}
