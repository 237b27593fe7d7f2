package com.hikvision.ivms.hikcstor;

import com.hikvision.ivms.hikcstor.bean.StreamObject;
import com.hikvision.ivms.hikcstor.bean.StreamTime;
import com.hikvision.ivms.hikcstor.service.PartInfo;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Exercises JObjectService's multipart upload (initiate, upload parts, list, merge, cancel), its
 * best-node lookup, and StreamObject's cycle of writing, listing by time and downloading. All
 * tests work in bucket m, which is made once before the class. upload builds a three-part upload
 * whose part texts are one-, two- and three, so the merged text shows which parts went in and in
 * what order.
 */
public class MultipartAndStreamTest extends StubTestBase {

    @BeforeClass
    public static void createBucket() throws Exception {
        buckets.createBucket("m", 1024, null, null, 0);
    }

    /**
     * Metadata given at initiate is expected to reappear on the merged object. Part 1 carries one-
     * built from two pieces.
     */
    private static String upload(String object) throws Exception {
        Map<String, String> meta = new HashMap<String, String>();
        meta.put("x-hcs-meta-origin", "parts");
        String uploadId = objects.initmultipartUpload("m", object, meta);
        objects.uploadPartObject("m", object, uploadId, "1", chunks("on", "e-"));
        objects.uploadPartObject("m", object, uploadId, "2", "two-".getBytes());
        objects.uploadPartObject("m", object, uploadId, "3", "three".getBytes());
        return uploadId;
    }

    /**
     * Concatenates the part numbers, so parts 1, 2 and 3 give 123.
     */
    private static String numbers(List<PartInfo> parts) {
        StringBuilder sb = new StringBuilder();
        for (PartInfo part : parts) {
            sb.append(part.getPartNumber());
        }
        return sb.toString();
    }

    @Test
    public void partsMergeInTheListedOrder() throws Exception {
        String uploadId = upload("merged");
        // With arguments 0 and 0 every part is listed; with 2 and 1 the listing holds parts 2 and
        // 3, as the next line asserts.
        List<PartInfo> parts = objects.getAlreadySucessPartInfo("m", "merged", uploadId, 0, 0);
        assertEquals("123", numbers(parts));
        assertEquals("23", numbers(objects.getAlreadySucessPartInfo("m", "merged", uploadId, 2, 1)));
        // The merge follows the list given, not the part numbers: parts 3 then 1 give threeone-,
        // and part 2, which is left out, does not appear in the object.
        assertEquals(1, objects.mergeMultiPartObject("m", "merged", uploadId, Arrays.asList(parts.get(2), parts.get(0))));
        assertEquals("threeone-", ObjectServiceTest.read("m", "merged", 0, -1));
        assertEquals("parts", objects.getObjectMetaData("m", "merged").getMetaParams().get("x-hcs-meta-origin"));
    }

    @Test
    public void mergeRefusesAPartWhoseETagDiffers() throws Exception {
        String uploadId = upload("mismatched");
        PartInfo part = objects.getAlreadySucessPartInfo("m", "mismatched", uploadId, 0, 0).get(0);
        // Any ETag other than the server's makes the merge fail with InvalidPart.
        part.seteTag("0123");
        assertFails("InvalidPart: ", () -> objects.mergeMultiPartObject("m", "mismatched", uploadId, Arrays.asList(part)));
    }

    @Test
    public void cancelEndsTheUpload() throws Exception {
        String uploadId = upload("cancelled");
        assertEquals(1, objects.cancelMutipartUpload("m", "cancelled", uploadId));
        // After cancel the upload id is unknown, so even listing its parts fails with
        // NoSuchUpload.
        assertFails("NoSuchUpload: ", () -> objects.getAlreadySucessPartInfo("m", "cancelled", uploadId, 0, 0));
    }

    @Test
    public void partsOver2MbAreRefusedBeforeAnyRequest() {
        // 2 * 1024 * 1024 + 1 = 2097153 bytes, one over the part limit. Bucket none and upload id
        // u do not exist, so a partStreamTooLarge failure shows the size is checked before
        // sending, for both the byte and the stream overload.
        byte[] big = new byte[2 * 1024 * 1024 + 1];
        assertFails("partStreamTooLarge", () -> objects.uploadPartObject("none", "o", "u", "1", big));
        assertFails("partStreamTooLarge", () -> objects.uploadPartObject("none", "o", "u", "1", new ByteArrayInputStream(big)));
    }

    @Test
    public void bestNodeIsTheStandInsNode() throws Exception {
        assertEquals(stub.nodeAddress(), objects.getBestNode("m", "any"));
    }

    @Test
    public void streamIsWrittenListedByTimeAndDownloaded() throws Exception {
        // before and after bracket every write, so the single segment must lie between them, and a
        // window starting a second after it holds nothing.
        long before = System.currentTimeMillis();
        StreamObject stream = objects.getStreamObject("m", "camera");
        assertTrue(stream.openStream());
        stream.writeStream("frame1".getBytes());
        stream.writeStream(chunks("fra", "me2"));
        assertTrue(stream.closeStream());
        long after = System.currentTimeMillis();
        List<StreamTime> segments = stream.getStreamListByTimeSegment(before, after);
        // Both writes between open and close form one segment.
        assertEquals(1, segments.size());
        assertTrue(segments.get(0).getStartTime() >= before && segments.get(0).getEndTime() <= after);
        assertEquals(0, stream.getStreamListByTimeSegment(after + 1000, after + 2000).size());
        // The download over the same window returns both writes in order; afterwards the stream
        // and then the connection are closed.
        InputStream in = stream.downLoadStream(before, after, 0);
        assertEquals("frame1frame2", new String(in.readAllBytes()));
        in.close();
        stream.closeHttpURLConnection();
    }

    @Test
    public void streamFailuresAreReported() throws Exception {
        // A StreamObject made by its constructor, unlike one from getStreamObject, has no service
        // set, so openStream fails with the quoted message.
        assertFails("请设置对象中JObjectService", () -> new StreamObject("m", "o").openStream());
        StreamObject stream = objects.getStreamObject("m", "closed");
        stream.openStream();
        // 16 * 1024 * 1024 + 1 = 16777217 bytes, one over the write limit.
        assertFails("streamTooLarge", () -> stream.writeStream(new byte[16 * 1024 * 1024 + 1]));
        stream.closeStream();
        // Once closed, the stream is no longer known to the server, so a later write fails with
        // NoSuchStream.
        assertFails("NoSuchStream: ", () -> stream.writeStream("late".getBytes()));
    }
}
