package com.ibm.jsse;

import java.util.Enumeration;
import java.util.Vector;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

import com.ibm.sslite.SSLiteSession;
import com.ibm.sslite.SslAlertException;

final class SessionCache implements SSLSessionContext {
    SslSession sessions;
    private int cacheSize;

    synchronized SslSession findSession(byte[] sessionID) {
        SslSession sslSession;
        for (sslSession = sessions; sslSession != null;
                sslSession = sslSession.next) {
            if (sslSession.id == null) {
                sslSession.id = sslSession.sslSession.getId();
            }
            int i;
            if ((i = sessionID.length) == sslSession.id.length) {
                while (--i >= 0
                        && sessionID[i] == sslSession.id[i])
                    ;
                if (i < 0)
                    break;
            }
        }
        return sslSession;
    }

    synchronized SslSession obtainSession(SSLiteSession session,
            JsseSslContext context) {
        SslSession sslSession, optional, prev;
        // invalid sessions are unlinked while searching
        for (optional = null, prev = null, sslSession = sessions;
                sslSession != null; sslSession = sslSession.next) {
            if (!sslSession.sslSession.isValid()) {
                if (prev == null)
                    sessions = sslSession.next;
                else
                    prev.next = sslSession.next;
            }
            else if (sslSession.sslSession == session) {
                sslSession.lastAccessed = java.lang.System.currentTimeMillis();
                return sslSession;
            }
            else
                prev = sslSession;
        }
        optional = new SslSession(session, this, context);
        optional.next = sessions;
        sessions = optional;
        return optional;
    }

    synchronized void removeSession(SslSession jsseSession) {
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
                // option 1 is the session timeout
                sslSession.context.setOption(1, seconds);
            } catch (SslAlertException ae) { }
        }
    }

    public int getSessionTimeout() {
        try {
            SslSession sslSession = sessions;
            if (sslSession == null)
                return 0;
            return sslSession.context.getOption(1);
        } catch (SslAlertException ae) {
            return 0;
        }
    }

    public void setSessionCacheSize(int size)
            throws IllegalArgumentException {
        if (size < 0)
            throw new IllegalArgumentException();
        try {
            SslSession sslSession = sessions;
            SSLiteSession.setCacheSize(getCacheSize(), size);
        } catch (SslAlertException ae) { }
    }

    public int getSessionCacheSize() {
        try {
            SslSession sslSession = sessions;
            return SSLiteSession.getCacheSize(getCacheSize());
        } catch (SslAlertException ae) {
            return 0;
        }
    }
}
