/*
 * Round-trips certificate records through SessionCodec.serialize and loadRecords, and checks that
 * a loaded codec can still choose and verify chains. serializedKeys is a shared helper that
 * encodes the records the store lists for 4, each added with flag 4. Unreadable input must fail
 * with an SslAlertException whose reason is 2.
 */
package com.ibm.sslite;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import com.ibm.jsse.Pki;

public class SessionCodecTest {

    /** The bytes a SessionCodec writes for the key chains of the store. */
    public static byte[] serializedKeys(PasswordStore store) {
        SessionCodec codec = new SessionCodec();
        for (SslRecord r : store.listRecords(4))
            codec.addRecord(r, 4);
        return codec.serialize();
    }

    @Test
    void serializedSourceReadsBackWithTheSameChainsAndFlags() throws Exception {
        PasswordStore store = new PasswordStore();
        store.load(Files.readAllBytes(Pki.file("server.p12").toPath()), Pki.PASSWORD);
        PathReference roots = new PathReference(Pki.file("ca.pem").getPath());
        roots.open();
        SessionCodec codec = new SessionCodec();
        // Three records go in with flags 4, 1 and 0: the store's first listed record, the first
        // record of the opened PEM reference, and a certificate of other built with a null second
        // argument.
        codec.addRecord(store.listRecords(-1)[0], 4);
        codec.addRecord(roots.connections[0], 1);
        codec.addRecord(new SslRecord(Pki.cert("other").getEncoded(), null), 0);

        SessionCodec back = new SessionCodec();
        back.loadRecords(codec.serialize());
        assertEquals(3, back.connectionCount);
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(codec.connections[i].getBytes(), back.connections[i].getBytes());
            assertEquals(codec.connections[i].flags, back.connections[i].flags);
            // Every loaded record has state 1, whatever flags it was written with.
            assertEquals(1, back.connections[i].state);
        }
        assertNotNull(back.chooseChain(1, false, true));
        // The server chain with its intermediate verifies against the loaded records, while the
        // chain of other does not, even though its certificate is among them with flags 0.
        assertTrue(back.verifyChain(SslRecord.chain(Pki.chain("server", "inter"), null), true));
        assertFalse(back.verifyChain(SslRecord.chain(Pki.chain("other"), null), true));
    }

    @Test
    void emptySourceAndUnreadableBytes() throws Exception {
        SessionCodec back = new SessionCodec();
        back.loadRecords(new SessionCodec().serialize());
        // An empty codec serializes to bytes that load back as zero records.
        assertEquals(0, back.connectionCount);
        byte[] bytes = new SessionCodec().serialize();
        // Changing one byte of an otherwise valid empty encoding makes it unreadable, and
        // loadRecords reports the same reason 2 as for arbitrary text.
        bytes[bytes.length - 8] = 0;
        assertEquals(2, assertThrows(SslAlertException.class, () -> back.loadRecords(bytes)).reason);
        assertEquals(2, assertThrows(SslAlertException.class, () -> back.loadRecords("junk".getBytes())).reason);
    }
}
