/*
 * Runs one end-to-end pass against a live server given as host URL, access key and secret key.
 * Both services are built from the same three arguments; the program creates a fresh bucket,
 * uploads two small text objects, each with a content type and one user metadata header, then
 * lists the bucket, reads one object back in full and prints its metadata.
 */
import com.hikvision.ivms.hikcstor.service.JBucketService;
import com.hikvision.ivms.hikcstor.service.JObjectService;
import com.hikvision.ivms.hikcstor.service.ObjectInfo;
import com.hikvision.ivms.hikcstor.utils.Acl;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * Example: creates a bucket, uploads two objects with metadata, lists the bucket and downloads
 * one object back. Arguments: host URL, access key, secret key.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        String host = args[0], accessKey = args[1], secretKey = args[2];
        JBucketService buckets = new JBucketService(host, accessKey, secretKey);
        JObjectService objects = new JObjectService(host, accessKey, secretKey);

        // The millisecond suffix gives each run a new bucket name, because creating a name that
        // already exists fails with BucketAlreadyExists.
        String bucket = "example-" + System.currentTimeMillis();
        System.out.println("createBucket " + bucket + ": " + buckets.createBucket(bucket, 1024, "local", Acl.ACL_PRIVATE, 30));

        for (String name : new String[] {"notes/hello.txt", "notes/world.txt"}) {
            Map<String, String> meta = new HashMap<String, String>();
            meta.put("Content-Type", "text/plain");
            meta.put("x-hcs-meta-author", "example");
            byte[] text = ("text of " + name).getBytes("UTF-8");
            System.out.println("uploadObject " + name + ": " + objects.uploadObject(bucket, name, meta, text));
        }

        System.out.println("getObjectLists " + bucket + ":");
        // The four nulls leave marker, max-keys, prefix and delimiter unset, so every object is
        // listed.
        for (ObjectInfo info : objects.getObjectLists(bucket, null, null, null, null)) {
            System.out.println("  " + info.getObjectName() + "  " + info.getSize() + " bytes  " + info.getLastModified());
        }

        // Start 0 and end -1 read the whole object. The answer holds the body stream at index 0
        // and its connection at index 1, which is disconnected once the stream is closed.
        Object[] download = objects.downloadObject(bucket, "notes/hello.txt", 0, -1);
        try (InputStream in = (InputStream) download[0]) {
            System.out.println("downloadObject notes/hello.txt: " + new String(in.readAllBytes(), "UTF-8"));
        }
        ((HttpURLConnection) download[1]).disconnect();
        System.out.println("getObjectMetaData notes/hello.txt: "
                + objects.getObjectMetaData(bucket, "notes/hello.txt").getMetaParams());
    }
}
