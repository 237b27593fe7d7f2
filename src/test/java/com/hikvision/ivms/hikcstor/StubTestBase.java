package com.hikvision.ivms.hikcstor;

import com.hikvision.ivms.hikcstor.service.JBucketService;
import com.hikvision.ivms.hikcstor.service.JObjectService;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.function.ThrowingRunnable;

import storagestub.StorageStub;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** Starts the stand-in storage server of stubs/ for the test classes that extend it. */
public abstract class StubTestBase {
    protected static StorageStub stub;
    protected static JBucketService buckets;
    protected static JObjectService objects;

    @BeforeClass
    public static void startStub() throws Exception {
        // Port 0 for both connectors lets the stub take free ports, so test runs on one machine
        // need no fixed port.
        stub = StorageStub.start(0, 0);
        // The stub checks no signature, so any key pair is accepted here.
        buckets = new JBucketService(stub.hostUrl(), "ak", "sk");
        objects = new JObjectService(stub.hostUrl(), "ak", "sk");
    }

    @AfterClass
    public static void stopStub() throws Exception {
        stub.stop();
    }

    /** The text of a, then of b, as a stream whose available() counts only a, as a network stream's may. */
    protected static InputStream chunks(String a, String b) {
        return new SequenceInputStream(new ByteArrayInputStream(a.getBytes()), new ByteArrayInputStream(b.getBytes()));
    }

    /** Asserts that call throws an exception whose message starts with prefix. */
    protected static void assertFails(String prefix, ThrowingRunnable call) {
        // Any Exception subtype passes. The message is also the assertion text, so a mismatch
        // prints it.
        String message = assertThrows(Exception.class, call).getMessage();
        assertTrue(message, message.startsWith(prefix));
    }
}
