/*
 * Keeps JSSE session wrappers in a singly linked list headed by sessions and chained through each
 * wrapper's next field. obtainSession finds or prepends the wrapper for an underlying session, and
 * findSession looks one up by ID. obtainSession and getIds unlink wrappers whose underlying
 * session is no longer valid, and removeSession unlinks the one given. Timeouts are pushed to each
 * wrapper's context, and the cache size goes through static SSLiteSession calls.
 */
package com.ibm.jsse;

import java.util.Enumeration;
import java.util.Vector;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

import com.ibm.sslite.SSLiteSession;
import com.ibm.sslite.SslAlertException;
import com.ibm.sslite.SslConfig;

final class SessionCache implements SSLSessionContext {
    /**
     * Head of the list, or null when it is empty; new entries are inserted here.
     */
    SslSession sessions;
    private int cacheSize;

    synchronized SslSession findSession(byte[] sessionID) {
        SslSession sslSession;
        for (sslSession = sessions; sslSession != null;
                sslSession = sslSession.next) {
            // The ID is fetched from the underlying session on first use and kept in the wrapper.
            if (sslSession.id == null) {
                sslSession.id = sslSession.sslSession.getId();
            }
            int i;
            if ((i = sessionID.length) == sslSession.id.length) {
                // Compares bytes from the last toward the first; i ends below 0 only when every
                // byte matches, while two 32-byte IDs differing at byte 5 leave i at 5.
                while (--i >= 0
                        && sessionID[i] == sslSession.id[i])
                    ;
                if (i < 0)
                    break;
            }
        }
        // Returns null when nothing matches; invalid entries are not pruned here and can still be
        // found.
        return sslSession;
    }

    synchronized SslSession obtainSession(SSLiteSession session,
            JsseSslContext context) {
        SslSession sslSession, created, prev;
        // invalid sessions are unlinked while searching
        for (created = null, prev = null, sslSession = sessions;
                sslSession != null; sslSession = sslSession.next) {
            // prev is not moved onto an unlinked node, so it always names the last node kept.
            if (!sslSession.sslSession.isValid()) {
                if (prev == null)
                    sessions = sslSession.next;
                else
                    prev.next = sslSession.next;
            }
            else if (sslSession.sslSession == session) {
                sslSession.lastAccessed = System.currentTimeMillis();
                return sslSession;
            }
            else
                prev = sslSession;
        }
        // No valid wrapper exists for this session, so a new one becomes the head.
        created = new SslSession(session, this, context);
        created.next = sessions;
        sessions = created;
        return created;
    }

    synchronized void removeSession(SslSession jsseSession) {
        // The underlying session is invalidated even if the wrapper is no longer in the list.
        jsseSession.sslSession.invalidate();
        SslSession sslSession, prev;
        for (prev = null, sslSession = sessions; sslSession != null;
                sslSession = sslSession.next) {
            if (sslSession != jsseSession)
                prev = sslSession;
            else {
                if (prev == null)
                    sessions = sslSession.next;
                else
                    prev.next = sslSession.next;
                break;
            }
        }
    }

    /**
     * The stored value is passed to SSLiteSession's static size methods as their first argument.
     */
    void setCacheSize(int val) {
        cacheSize = val;
    }

    int getCacheSize() {
        return cacheSize;
    }

    public SSLSession getSession(byte[] sessionID) {
        return findSession(sessionID);
    }

    public synchronized Enumeration getIds() {
        Vector v = new Vector();
        SslSession sslSession, prev;
        for (prev = null, sslSession = sessions; sslSession != null;
                sslSession = sslSession.next) {
            if (!sslSession.sslSession.isValid()) {
                if (prev == null)
                    sessions = sslSession.next;
                else
                    prev.next = sslSession.next;
            }
            else {
                v.addElement(sslSession.getId());
                prev = sslSession;
            }
        }
        return v.elements();
    }

    public void setSessionTimeout(int seconds)
            throws IllegalArgumentException {
        if (seconds < 0)
            throw new IllegalArgumentException();
        for (SslSession sslSession = sessions; sslSession != null;
                sslSession = sslSession.next) {
            try {
                // Applied through each wrapper's context; a failure on one is ignored, and the
                // rest are still updated.
                sslSession.context.setOption(SslConfig.OPTION_SESSION_TIMEOUT, seconds);
            } catch (SslAlertException ae) { }
        }
    }

    public int getSessionTimeout() {
        try {
            SslSession sslSession = sessions;
            if (sslSession == null)
                return 0;
            // Only the head's context is read, so 0 can also mean an empty list or a failed read.
            return sslSession.context.getOption(SslConfig.OPTION_SESSION_TIMEOUT);
        } catch (SslAlertException ae) {
            return 0;
        }
    }

    public void setSessionCacheSize(int size)
            throws IllegalArgumentException {
        if (size < 0)
            throw new IllegalArgumentException();
        try {
            // A failure from the store call is dropped without any report.
            SSLiteSession.setCacheSize(getCacheSize(), size);
        } catch (SslAlertException ae) { }
    }

    public int getSessionCacheSize() {
        try {
            return SSLiteSession.getCacheSize(getCacheSize());
        } catch (SslAlertException ae) {
            return 0;
        }
    }
}
