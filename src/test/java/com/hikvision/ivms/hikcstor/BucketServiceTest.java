package com.hikvision.ivms.hikcstor;

import com.hikvision.ivms.hikcstor.service.Bucket;
import com.hikvision.ivms.hikcstor.utils.Acl;

import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Runs JBucketService through create, change, list and delete against the server behind the
 * inherited buckets and objects fields, reading each result back with getBucketInfo. The tests
 * share that server's state, so each one uses its own bucket names.
 */
public class BucketServiceTest extends StubTestBase {

    /**
     * Joins name, ACL, location, cycle and size with spaces so one assertion covers every field; a
     * null location prints as null.
     */
    private static String describe(Bucket b) {
        return b.getBucketName() + " " + b.getAcl() + " " + b.getLocationConstraint() + " " + b.getCycle() + " "
                + b.getSize();
    }

    @Test
    public void createBucketKeepsEveryValue() throws Exception {
        // createBucket returns 1 on success, and the readback shows size 1024 and lifecycle 30
        // landing in the fields they were given for.
        assertEquals(1, buckets.createBucket("created", 1024, "east", Acl.ACL_PRIVATE, 30));
        assertEquals("created private east 30 1024", describe(buckets.getBucketInfo("created")));
    }

    @Test
    public void sizeAclAndLifecycleChange() throws Exception {
        buckets.createBucket("changed", 10, null, Acl.ACL_PRIVATE, 1);
        assertEquals(1, buckets.setBucketSize("changed", 20));
        assertEquals(1, buckets.setBucketAcl("changed", Acl.ACL_PUBLIC_READ));
        assertEquals(1, buckets.setBucketLifecycle("changed", 7));
        assertEquals("changed public-read null 7 20", describe(buckets.getBucketInfo("changed")));
    }

    @Test
    public void listBucketsIsSortedByName() throws Exception {
        // The buckets are created in reverse order, so the check shows the listing sorts by name
        // instead of keeping creation order. list-b must sit right after list-a, for example at
        // indices 3 and 4.
        buckets.createBucket("list-b", 1, null, null, 0);
        buckets.createBucket("list-a", 1, null, null, 0);
        List<Bucket> list = buckets.listBuckets();
        int a = -1, b = -1;
        for (int i = 0; i < list.size(); i++) {
            a = list.get(i).getBucketName().equals("list-a") ? i : a;
            b = list.get(i).getBucketName().equals("list-b") ? i : b;
        }
        assertEquals(a + 1, b);
    }

    @Test
    public void deleteBucketRemovesIt() throws Exception {
        buckets.createBucket("deleted", 1, null, null, 0);
        assertEquals(1, buckets.deleteBucket("deleted"));
        // The expected text is the Code part of the Code: Message form that
        // XmlParser.getErrorMessage builds.
        assertFails("NoSuchBucket: ", () -> buckets.getBucketInfo("deleted"));
    }

    @Test
    public void failuresCarryTheServersMessage() throws Exception {
        buckets.createBucket("busy", 1, null, null, 0);
        assertFails("BucketAlreadyExists: ", () -> buckets.createBucket("busy", 1, null, null, 0));
        // An object makes the bucket non-empty, so deleteBucket refuses it.
        objects.uploadObject("busy", "o", null, new byte[] {1});
        assertFails("BucketNotEmpty: ", () -> buckets.deleteBucket("busy"));
        assertFails("NoSuchBucket: ", () -> buckets.getBucketInfo("missing"));
    }
}
