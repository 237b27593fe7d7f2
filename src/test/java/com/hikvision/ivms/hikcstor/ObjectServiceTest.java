package com.hikvision.ivms.hikcstor;

import com.hikvision.ivms.hikcstor.service.ObjectInfo;
import com.hikvision.ivms.hikcstor.utils.Acl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * Exercises JObjectService's single-object calls against the server behind the inherited services:
 * upload from bytes and streams, append, copy, ranged download, ACL and metadata, versions,
 * listing options, delete and URL encoding. Every test except the listing one uses bucket b, which
 * is made once before the class, and each test uses its own object names. Results are checked by
 * reading the bytes back with read and the metadata with getObjectMetaData.
 */
public class ObjectServiceTest extends StubTestBase {

    @BeforeClass
    public static void createBucket() throws Exception {
        buckets.createBucket("b", 1024, null, null, 0);
    }

    /**
     * Builds a map that mixes the Content-Type header with one x-hcs-meta- entry, the form
     * uploadObject takes as its metadata.
     */
    private static Map<String, String> meta(String contentType, String key, String value) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("Content-Type", contentType);
        map.put(key, value);
        return map;
    }

    /**
     * downloadObject answers with the body stream at index 0 and its HttpURLConnection at index 1.
     * The stream is closed by try-with-resources, and the connection is disconnected in finally
     * even when reading fails. Bytes are decoded with the platform charset, which is enough for
     * the ASCII test data.
     */
    static String read(String bucket, String object, long start, long end) throws Exception {
        Object[] answer = objects.downloadObject(bucket, object, start, end);
        try (InputStream in = (InputStream) answer[0]) {
            return new String(in.readAllBytes());
        } finally {
            ((HttpURLConnection) answer[1]).disconnect();
        }
    }

    private static String version(String object) throws Exception {
        // Keeps only the digits inside VersionId from the reply text; if the pattern does not
        // match, the reply comes back unchanged.
        return objects.getObjectVesion("b", object).replaceAll(".*<VersionId>(\\d+)</VersionId>.*", "$1");
    }

    @Test
    public void uploadFromBytesKeepsTypeAndMetadata() throws Exception {
        assertEquals(1, objects.uploadObject("b", "bytes", meta("text/plain", "x-hcs-meta-color", "red"), "hello".getBytes()));
        ObjectInfo info = objects.getObjectMetaData("b", "bytes");
        // Size comes back as the server's text, so five bytes read as 5.
        assertEquals("5", info.getSize());
        assertNotNull(info.getLastModified());
        assertEquals("red", info.getMetaParams().get("x-hcs-meta-color"));
        assertEquals("hello", read("b", "bytes", 0, -1));
    }

    @Test
    public void uploadFromStream() throws Exception {
        objects.uploadObject("b", "stream", meta("text/plain", "x-hcs-meta-k", "v"), chunks("str", "eamed"));
        assertEquals("streamed", read("b", "stream", 0, -1));
        assertEquals("v", objects.getObjectMetaData("b", "stream").getMetaParams().get("x-hcs-meta-k"));
    }

    @Test
    public void appendReturnsTheNextPosition() throws Exception {
        // append returns the position after the write: 0 plus 3 bytes gives 3, then 3 plus 2 gives
        // 5.
        assertEquals(3L, objects.append("b", "appended", 0, "abc".getBytes()));
        assertEquals(5L, objects.append("b", "appended", 3, chunks("d", "e")));
        assertEquals("abcde", read("b", "appended", 0, -1));
        // Position 2 is not the current length 5, so the server refuses with
        // PositionNotEqualToLength.
        assertFails("PositionNotEqualToLength: ", () -> objects.append("b", "appended", 2, "x".getBytes()));
    }

    @Test
    public void appendOver16MbIsRefusedBeforeAnyRequest() {
        // 16 * 1024 * 1024 + 1 = 16777217 bytes. The bucket does not exist, so an
        // appendStreamTooLarge failure shows the limit is checked before any request, for byte and
        // stream input alike.
        byte[] big = new byte[16 * 1024 * 1024 + 1];
        assertFails("appendStreamTooLarge", () -> objects.append("no-bucket", "o", 0, big));
        assertFails("appendStreamTooLarge", () -> objects.append("no-bucket", "o", 0, new ByteArrayInputStream(big)));
    }

    @Test
    public void copyHasTheSourcesBytesAndMetadata() throws Exception {
        objects.uploadObject("b", "source", meta("text/plain", "x-hcs-meta-a", "1"), "copied".getBytes());
        Map<String, String> added = new HashMap<String, String>();
        added.put("x-hcs-meta-b", "2");
        // The arguments are target bucket and key, then source bucket and key, then the added
        // metadata; the copy keeps the source's x-hcs-meta-a and adds x-hcs-meta-b.
        assertEquals(1, objects.copyObject("b", "copy", "b", "source", added));
        assertEquals("copied", read("b", "copy", 0, -1));
        Map<String, String> meta = objects.getObjectMetaData("b", "copy").getMetaParams();
        assertEquals("1", meta.get("x-hcs-meta-a"));
        assertEquals("2", meta.get("x-hcs-meta-b"));
    }

    @Test
    public void downloadReadsTheRangeAsked() throws Exception {
        objects.uploadObject("b", "range", null, "0123456789".getBytes());
        // Range ends are inclusive: 2 to 4 of 0123456789 gives 234, an end of -1 reads to the end,
        // and a start past the 10 bytes fails with InvalidRange.
        assertEquals("234", read("b", "range", 2, 4));
        assertEquals("789", read("b", "range", 7, -1));
        assertFails("InvalidRange: ", () -> read("b", "range", 20, -1));
    }

    @Test
    public void aclAndMetadataReachTheObject() throws Exception {
        objects.uploadObject("b", "meta", null, "m".getBytes());
        assertEquals(1, objects.setObjectAcl("b", "meta", Acl.ACL_PUBLIC_READ));
        Map<String, String> user = new HashMap<String, String>();
        user.put("owner", "me");
        // setObjectMetaData returns the XML body it sent. With null as the third argument, that
        // body still carries public-read, the ACL set just above. The plain user key owner is read
        // back under x-hcs-meta-owner.
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ObjectMetaData><Acl>public-read</Acl>"
                + "<Expiration>30</Expiration><StorageClass>cold</StorageClass><UserDefinedMetaData><KeyValuePair>"
                + "<Key>owner</Key><Value>me</Value></KeyValuePair></UserDefinedMetaData></ObjectMetaData>",
                objects.setObjectMetaData("b", "meta", null, 30, "cold", user));
        assertEquals("me", objects.getObjectMetaData("b", "meta").getMetaParams().get("x-hcs-meta-owner"));
    }

    @Test
    public void versionGrowsWithEachWrite() throws Exception {
        objects.uploadObject("b", "versioned", null, "1".getBytes());
        // Each write adds one version: the upload gives 1, the append 2, and the second upload 3.
        assertEquals("1", version("versioned"));
        objects.append("b", "versioned", 1, "2".getBytes());
        objects.uploadObject("b", "versioned", null, "3".getBytes());
        assertEquals("3", version("versioned"));
    }

    @Test
    public void listingsFollowMarkerMaxkeysPrefixAndDelimiter() throws Exception {
        buckets.createBucket("listed", 1, null, null, 0);
        for (String key : new String[] {"a1", "a2", "a3", "a/deep", "b1"}) {
            objects.uploadObject("listed", key, null, key.getBytes());
        }
        // Keys come back in byte order, so a/deep comes before a1 because / sorts before 1.
        assertEquals("[a/deep, a1, a2, a3, b1]", names(objects.getObjectLists("listed", null, null, null, null)));
        // With marker a1, max-keys 1, prefix a and delimiter /, only a2 and a3 follow a1 under the
        // prefix, and max-keys cuts that to a2.
        assertEquals("[a2]", names(objects.getObjectLists("listed", "a1", "1", "a", "/")));
        // With prefix a and delimiter /, a/deep falls under the delimiter and is not returned as
        // an object.
        assertEquals("[a1, a2, a3]", names(objects.getObjectLists("listed", null, null, "a", "/")));
    }

    private static String names(List<ObjectInfo> list) {
        List<String> names = new ArrayList<String>();
        for (ObjectInfo info : list) {
            names.add(info.getObjectName());
        }
        return names.toString();
    }

    @Test
    public void deleteRemovesAndMissingObjectsFailWithTheServersMessage() throws Exception {
        objects.uploadObject("b", "gone", null, "g".getBytes());
        assertEquals(1, objects.deleteObject("b", "gone"));
        // After the delete, both a second delete and a read of the removed key fail with
        // NoSuchKey.
        assertFails("NoSuchKey: ", () -> objects.deleteObject("b", "gone"));
        assertFails("NoSuchKey: ", () -> read("b", "gone", 0, -1));
    }

    @Test
    public void encodeUrlEncodesEveryRunAboveLatin1() throws Exception {
        // ASCII letters and / pass through unchanged, while each character above Latin-1 becomes
        // its UTF-8 bytes written as %XX escapes.
        assertEquals("a%E4%B8%AD%E6%96%87", objects.encodeURL("a中文", "UTF-8"));
        assertEquals("%E4%B8%AD/b", objects.encodeURL("中/b", "UTF-8"));
    }
}
