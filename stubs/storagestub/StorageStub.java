// A stand-in for the storage server, for tests and the example: it answers the requests that
// JBucketService, JObjectService and StreamObject send, on a host port and a node port, with all
// state in memory. It checks no signature, transcodes nothing and never contacts a camera or a
// stream address.
package storagestub;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.eclipse.jetty.http.HttpField;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.Callback;

public class StorageStub {

    private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

    static class Obj {
        byte[] data = new byte[0];
        String contentType;
        Map<String, String> meta = new TreeMap<String, String>();
        String acl, expiration, storageClass;
        long lastModified = System.currentTimeMillis();
        int version = 1;
    }

    static class BucketData {
        String acl, location, cycle, size;
        TreeMap<String, Obj> objects = new TreeMap<String, Obj>();
    }

    static class Upload {
        String bucket, key;
        Map<String, String> meta;
        TreeMap<Integer, byte[]> parts = new TreeMap<Integer, byte[]>();
    }

    static class Stream {
        String object;
        long open, last;
        Long close;
    }

    /** One answer: status, headers and body. */
    static class Answer {
        int status = 200;
        Map<String, String> headers = new LinkedHashMap<String, String>();
        byte[] body = new byte[0];

        Answer xml(String text) {
            headers.put("Content-Type", "application/xml");
            body = (XML + text).getBytes(StandardCharsets.UTF_8);
            return this;
        }
    }

    static class Failure extends RuntimeException {
        final int status;
        final String code;

        Failure(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private final TreeMap<String, BucketData> buckets = new TreeMap<String, BucketData>();
    private final Map<String, Upload> uploads = new HashMap<String, Upload>();
    private final Map<String, Stream> streams = new LinkedHashMap<String, Stream>();
    /** Stream chunks per "bucket/object", in write order: time stamp and bytes. */
    private final Map<String, List<Object[]>> chunks = new HashMap<String, List<Object[]>>();
    /** Record tasks per "bucket/object": type, stream URL, status. */
    private final TreeMap<String, String[]> recordTasks = new TreeMap<String, String[]>();
    /** Transcode tasks per "bucket/object": output bucket and output key. */
    private final Map<String, List<String[]>> transcodeTasks = new HashMap<String, List<String[]>>();
    private int nextId = 1;

    private final Server server = new Server();
    private final ServerConnector hostConnector = new ServerConnector(server);
    private final ServerConnector nodeConnector = new ServerConnector(server);

    /** Starts the stand-in on the loopback address; port 0 takes a free port. */
    public static StorageStub start(int hostPort, int nodePort) throws Exception {
        StorageStub stub = new StorageStub();
        stub.hostConnector.setHost("127.0.0.1");
        stub.hostConnector.setPort(hostPort);
        stub.nodeConnector.setHost("127.0.0.1");
        stub.nodeConnector.setPort(nodePort);
        stub.server.addConnector(stub.hostConnector);
        stub.server.addConnector(stub.nodeConnector);
        stub.server.setHandler(new Handler.Abstract() {
            @Override
            public boolean handle(Request request, Response response, Callback callback) throws Exception {
                Answer answer;
                try {
                    synchronized (stub) {
                        answer = stub.answer(request);
                    }
                } catch (Failure f) {
                    answer = new Answer().xml("<Error><Code>" + f.code + "</Code><Message>" + esc(f.getMessage())
                            + "</Message></Error>");
                    answer.status = f.status;
                }
                response.setStatus(answer.status);
                answer.headers.forEach((name, value) -> response.getHeaders().put(name, value));
                response.write(true, ByteBuffer.wrap(answer.body), callback);
                return true;
            }
        });
        stub.server.start();
        return stub;
    }

    public String hostUrl() {
        return "http://127.0.0.1:" + hostConnector.getLocalPort();
    }

    public String nodeAddress() {
        return "127.0.0.1:" + nodeConnector.getLocalPort();
    }

    public void stop() throws Exception {
        server.stop();
    }

    /** Arguments: host port and node port, 8090 and 8091 when absent. */
    public static void main(String[] args) throws Exception {
        StorageStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090,
                args.length > 1 ? Integer.parseInt(args[1]) : 8091);
        System.out.println("storage stand-in: host " + stub.hostUrl() + ", node " + stub.nodeAddress());
        stub.server.join();
    }

    private Answer answer(Request request) throws Exception {
        String method = request.getMethod();
        String path = request.getHttpURI().getDecodedPath().substring(1);
        Map<String, String> q = query(request.getHttpURI().getQuery());
        byte[] body = Request.asInputStream(request).readAllBytes();
        boolean onNode = request.getConnectionMetaData().getConnector() == nodeConnector;
        if (path.isEmpty()) {
            return listBuckets();
        }
        int slash = path.indexOf('/');
        String b = slash < 0 ? path : path.substring(0, slash);
        String o = slash < 0 ? "" : path.substring(slash + 1);
        if (o.isEmpty()) {
            return bucketRequest(method, b, q, new String(body, StandardCharsets.UTF_8));
        }
        BucketData bucket = bucket(b);
        String key = b + "/" + o;
        if (method.equals("GET") && (q.isEmpty() || q.containsKey("stream"))) {
            Obj obj = q.isEmpty() ? object(bucket, o) : null;
            if (!onNode) {
                Answer a = new Answer();
                a.status = 302;
                a.headers.put("Location", "http://" + Request.getServerName(request) + ":"
                        + nodeConnector.getLocalPort() + request.getHttpURI().getPathQuery());
                return a;
            }
            return obj != null ? download(obj, request.getHeaders().get("Range")) : streamBytes(key, q);
        }
        if (method.equals("GET") && q.containsKey("bestnode")) {
            return new Answer().xml("<BestNodeResult><Node>" + Request.getServerName(request) + ":"
                    + nodeConnector.getLocalPort() + "</Node></BestNodeResult>");
        }
        if (q.containsKey("stream") || q.containsKey("timesegment")) {
            return streamRequest(method, key, q, body);
        }
        if (q.containsKey("uploads") || q.containsKey("upload_id")) {
            return uploadRequest(method, b, o, q, request, body);
        }
        if (q.containsKey("realtime") || q.containsKey("history") || q.containsKey("record")
                || q.containsKey("recordstatus")) {
            return recordRequest(method, key, q, new String(body, StandardCharsets.UTF_8));
        }
        if (q.containsKey("transcode")) {
            return transcodeRequest(method, bucket, o, key, new String(body, StandardCharsets.UTF_8));
        }
        return objectRequest(method, bucket, o, q, request, body);
    }

    private Answer listBuckets() {
        StringBuilder sb = new StringBuilder("<ListAllMyBucketsResult><Buckets>");
        for (String name : buckets.keySet()) {
            sb.append(bucketXml(name));
        }
        return new Answer().xml(sb.append("</Buckets></ListAllMyBucketsResult>").toString());
    }

    private String bucketXml(String name) {
        BucketData d = buckets.get(name);
        return "<Bucket>" + element("Name", esc(name)) + element("Acl", d.acl)
                + element("LocationConstraint", d.location) + element("Cycle", d.cycle) + element("Size", d.size)
                + "</Bucket>";
    }

    private Answer bucketRequest(String method, String b, Map<String, String> q, String body) {
        if (method.equals("PUT") && q.isEmpty()) {
            if (buckets.containsKey(b)) {
                throw new Failure(409, "BucketAlreadyExists", "bucket " + b + " already exists");
            }
            BucketData d = new BucketData();
            d.acl = value(body, "Acl");
            d.location = value(body, "LocationConstraint");
            d.cycle = value(body, "Cycle");
            d.size = value(body, "Size");
            buckets.put(b, d);
            return new Answer();
        }
        BucketData d = bucket(b);
        if (method.equals("PUT") && q.containsKey("size")) {
            d.size = q.get("size");
        } else if (method.equals("PUT") && q.containsKey("acl")) {
            d.acl = value(body, "Acl");
        } else if (method.equals("PUT") && q.containsKey("lifecycle")) {
            d.cycle = q.get("lifecycle");
        } else if (method.equals("GET") && q.containsKey("property")) {
            return new Answer().xml(bucketXml(b));
        } else if (method.equals("GET") && q.containsKey("realtimelist")) {
            StringBuilder sb = new StringBuilder("<TaskList>");
            for (Map.Entry<String, String[]> e : recordTasks.subMap(b + "/", b + "0").entrySet()) {
                sb.append("<Task>").append(element("ObjectName", esc(e.getKey().substring(b.length() + 1))))
                        .append(element("Type", e.getValue()[0])).append(element("StreamURL", e.getValue()[1]))
                        .append(element("Status", e.getValue()[2])).append("</Task>");
            }
            return new Answer().xml(sb.append("</TaskList>").toString());
        } else if (method.equals("GET")) {
            return listObjects(b, d, q);
        } else if (method.equals("DELETE")) {
            if (!d.objects.isEmpty()) {
                throw new Failure(409, "BucketNotEmpty", "bucket " + b + " holds objects");
            }
            buckets.remove(b);
        } else {
            throw new Failure(400, "InvalidRequest", method + " is not served on a bucket");
        }
        return new Answer();
    }

    private Answer listObjects(String b, BucketData d, Map<String, String> q) {
        String marker = q.get("marker");
        String prefix = q.containsKey("prefix") ? q.get("prefix") : "";
        String delimiter = q.get("delimiter");
        int max = q.containsKey("maxkeys") ? Integer.parseInt(q.get("maxkeys")) : 1000;
        StringBuilder sb = new StringBuilder("<ListBucketResult>" + element("Name", esc(b)));
        int count = 0;
        for (Map.Entry<String, Obj> e : d.objects.entrySet()) {
            String k = e.getKey();
            if (count >= max) {
                break;
            }
            if (marker != null && k.compareTo(marker) <= 0 || !k.startsWith(prefix)
                    || delimiter != null && !delimiter.isEmpty() && k.indexOf(delimiter, prefix.length()) >= 0) {
                continue;
            }
            count++;
            sb.append("<Contents>").append(element("Key", esc(k))).append(element("Size", "" + e.getValue().data.length))
                    .append(element("LastModified", date(e.getValue().lastModified))).append("</Contents>");
        }
        return new Answer().xml(sb.append("</ListBucketResult>").toString());
    }

    private Answer objectRequest(String method, BucketData bucket, String o, Map<String, String> q, Request request,
            byte[] body) throws Exception {
        String text = new String(body, StandardCharsets.UTF_8);
        if (method.equals("PUT") && q.isEmpty()) {
            String source = request.getHeaders().get("x-hcs-copy-source");
            Obj obj = new Obj();
            if (source != null) {
                String s = source.startsWith("/") ? source.substring(1) : source;
                int slash = s.indexOf('/');
                Obj from = object(bucket(slash < 0 ? s : s.substring(0, slash)), slash < 0 ? "" : s.substring(slash + 1));
                obj.data = from.data;
                obj.contentType = from.contentType;
                obj.meta.putAll(from.meta);
            } else {
                obj.data = body;
                obj.contentType = request.getHeaders().get("Content-Type");
            }
            obj.meta.putAll(meta(request));
            store(bucket, o, obj);
        } else if (method.equals("POST") && q.containsKey("append")) {
            Obj obj = bucket.objects.get(o);
            long length = obj == null ? 0 : obj.data.length;
            if (Long.parseLong(q.get("position")) != length) {
                throw new Failure(409, "PositionNotEqualToLength", "the object's length is " + length);
            }
            Obj next = obj == null ? new Obj() : obj;
            next.data = concat(next.data, body);
            store(bucket, o, next);
            Answer a = new Answer();
            a.headers.put("x-hcs-next-append-positon", "" + next.data.length);
            return a;
        } else if (method.equals("PUT") && q.containsKey("acl")) {
            object(bucket, o).acl = value(text, "Acl");
        } else if (method.equals("PUT") && q.containsKey("metadata")) {
            Obj obj = object(bucket, o);
            obj.acl = value(text, "Acl", obj.acl);
            obj.expiration = value(text, "Expiration", obj.expiration);
            obj.storageClass = value(text, "StorageClass", obj.storageClass);
            List<String> pairs = values(text, "KeyValuePair");
            if (!pairs.isEmpty()) {
                obj.meta.clear();
                for (String pair : pairs) {
                    obj.meta.put("x-hcs-meta-" + value(pair, "Key"), value(pair, "Value"));
                }
            }
            StringBuilder sb = new StringBuilder("<ObjectMetaData>").append(element("Acl", obj.acl))
                    .append(element("Expiration", obj.expiration)).append(element("StorageClass", obj.storageClass))
                    .append("<UserDefinedMetaData>");
            for (Map.Entry<String, String> e : obj.meta.entrySet()) {
                sb.append("<KeyValuePair>").append(element("Key", e.getKey().substring("x-hcs-meta-".length())))
                        .append(element("Value", e.getValue())).append("</KeyValuePair>");
            }
            return new Answer().xml(sb.append("</UserDefinedMetaData></ObjectMetaData>").toString());
        } else if (method.equals("GET") && q.containsKey("versions")) {
            Obj obj = object(bucket, o);
            return new Answer().xml("<ListVersionsResult><Version>" + element("Key", esc(o))
                    + element("VersionId", "" + obj.version) + element("Size", "" + obj.data.length)
                    + element("LastModified", date(obj.lastModified)) + "</Version></ListVersionsResult>");
        } else if (method.equals("GET") && q.containsKey("image")) {
            return image(object(bucket, o), q);
        } else if (method.equals("HEAD")) {
            Obj obj = object(bucket, o);
            Answer a = new Answer();
            a.headers.put("Last-Modified", date(obj.lastModified));
            if (obj.contentType != null) {
                a.headers.put("Content-Type", obj.contentType);
            }
            a.headers.putAll(obj.meta);
            a.body = obj.data;
            return a;
        } else if (method.equals("DELETE") && q.isEmpty()) {
            object(bucket, o);
            bucket.objects.remove(o);
        } else {
            throw new Failure(400, "InvalidRequest", method + " " + q.keySet() + " is not served on an object");
        }
        return new Answer();
    }

    private Answer download(Obj obj, String range) {
        Answer a = new Answer();
        if (obj.contentType != null) {
            a.headers.put("Content-Type", obj.contentType);
        }
        a.body = obj.data;
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range.trim());
        if (m != null && m.matches()) {
            int length = obj.data.length;
            long start = Long.parseLong(m.group(1));
            if (start >= length && length > 0) {
                throw new Failure(416, "InvalidRange", "the range starts past the end, at " + length);
            }
            long end = m.group(2).isEmpty() ? length - 1 : Math.min(Long.parseLong(m.group(2)), length - 1);
            a.status = 206;
            a.headers.put("Content-Range", "bytes " + start + "-" + end + "/" + length);
            a.body = Arrays.copyOfRange(obj.data, (int) Math.min(start, length), (int) Math.max(start, end + 1));
        }
        return a;
    }

    private Answer uploadRequest(String method, String b, String o, Map<String, String> q, Request request,
            byte[] body) throws Exception {
        if (method.equals("POST") && q.containsKey("uploads")) {
            Upload u = new Upload();
            u.bucket = b;
            u.key = o;
            u.meta = meta(request);
            String id = "upload" + nextId++;
            uploads.put(id, u);
            return new Answer().xml("<InitiateMultipartUploadResult>" + element("UploadId", id)
                    + "</InitiateMultipartUploadResult>");
        }
        String id = q.get("upload_id");
        Upload u = uploads.get(id);
        if (u == null || !u.bucket.equals(b) || !u.key.equals(o)) {
            throw new Failure(404, "NoSuchUpload", "no upload " + id + " for " + b + "/" + o);
        }
        if (method.equals("POST") && q.containsKey("part_number")) {
            u.parts.put(Integer.parseInt(q.get("part_number")), body);
        } else if (method.equals("GET")) {
            String max = request.getHeaders().get("max-parts");
            String marker = request.getHeaders().get("part-number-marker");
            StringBuilder sb = new StringBuilder("<ListPartsResult>" + element("UploadId", id));
            int count = 0;
            for (Map.Entry<Integer, byte[]> e : u.parts.tailMap(marker == null ? 0 : Integer.parseInt(marker), false)
                    .entrySet()) {
                if (max != null && count++ >= Integer.parseInt(max)) {
                    break;
                }
                sb.append("<Part>").append(element("PartNumber", "" + e.getKey()))
                        .append(element("PartSize", "" + e.getValue().length)).append(element("ETag", md5(e.getValue())))
                        .append("</Part>");
            }
            return new Answer().xml(sb.append("</ListPartsResult>").toString());
        } else if (method.equals("POST")) {
            byte[] data = new byte[0];
            for (String part : values(new String(body, StandardCharsets.UTF_8), "Part")) {
                String number = value(part, "PartNumber");
                byte[] bytes = u.parts.get(Integer.valueOf(number.trim()));
                String eTag = value(part, "ETag");
                if (bytes == null || !String.valueOf(bytes.length).equals(value(part, "PartSize"))
                        || eTag != null && !eTag.equals(md5(bytes))) {
                    throw new Failure(400, "InvalidPart", "part " + number + " was not uploaded as listed");
                }
                data = concat(data, bytes);
            }
            Obj obj = new Obj();
            obj.data = data;
            obj.meta.putAll(u.meta);
            store(bucket(b), o, obj);
            uploads.remove(id);
        } else if (method.equals("DELETE")) {
            uploads.remove(id);
        }
        return new Answer();
    }

    private Answer streamRequest(String method, String key, Map<String, String> q, byte[] body) {
        long now = System.currentTimeMillis();
        if (method.equals("GET")) {
            long from = time(q, "starttime", Long.MIN_VALUE);
            long to = time(q, "endtime", Long.MAX_VALUE);
            StringBuilder sb = new StringBuilder("<StreamList>");
            for (Stream s : streams.values()) {
                long end = s.close != null ? s.close : s.last;
                if (s.object.equals(key) && s.open <= to && end >= from) {
                    sb.append("<StreamTime>").append(element("StartTime", "" + s.open))
                            .append(element("EndTime", "" + end)).append("</StreamTime>");
                }
            }
            return new Answer().xml(sb.append("</StreamList>").toString());
        }
        String id = q.get("streamid");
        if (id == null && method.equals("POST")) {
            Stream s = new Stream();
            s.object = key;
            s.open = now;
            s.last = now;
            id = "stream" + nextId++;
            streams.put(id, s);
            return new Answer().xml("<OpenStreamResult>" + element("StreamID", id) + "</OpenStreamResult>");
        }
        Stream s = streams.get(id);
        if (s == null || s.close != null || !s.object.equals(key)) {
            throw new Failure(404, "NoSuchStream", "no open stream " + id + " on " + key);
        }
        if (method.equals("POST")) {
            s.last = now;
            chunks.computeIfAbsent(key, k -> new ArrayList<Object[]>()).add(new Object[] {now, body});
        } else {
            s.close = now;
        }
        return new Answer();
    }

    private Answer streamBytes(String key, Map<String, String> q) {
        long from = time(q, "starttime", Long.MIN_VALUE);
        long to = time(q, "endtime", Long.MAX_VALUE);
        byte[] data = new byte[0];
        for (Object[] chunk : chunks.getOrDefault(key, new ArrayList<Object[]>())) {
            long time = (Long) chunk[0];
            if (time >= from && time <= to) {
                data = concat(data, (byte[]) chunk[1]);
            }
        }
        Answer a = new Answer();
        a.body = data;
        return a;
    }

    private Answer recordRequest(String method, String key, Map<String, String> q, String body) {
        if (method.equals("POST")) {
            recordTasks.put(key, new String[] {q.containsKey("realtime") ? "realtime" : "history",
                    value(body, "StreamURL"), "recording"});
            return new Answer();
        }
        String[] task = recordTasks.get(key);
        if (task == null) {
            throw new Failure(404, "NoSuchTask", "no record task for " + key);
        }
        if (method.equals("DELETE")) {
            task[2] = "stopped";
            return new Answer();
        }
        return new Answer().xml("<QueryTaskStatus>" + element("Status", task[2]) + "</QueryTaskStatus>");
    }

    private Answer transcodeRequest(String method, BucketData bucket, String o, String key, String body) {
        if (method.equals("POST")) {
            Obj source = object(bucket, o);
            for (String param : values(body, "TranscodeParam")) {
                String outBucket = value(param, "OutputBucket");
                String outKey = value(param, "OutputKey");
                Obj out = new Obj();
                out.data = source.data;
                out.contentType = source.contentType;
                store(bucket(unesc(outBucket)), unesc(outKey), out);
                transcodeTasks.computeIfAbsent(key, k -> new ArrayList<String[]>()).add(new String[] {outBucket, outKey});
            }
            return new Answer();
        }
        List<String[]> tasks = transcodeTasks.get(key);
        if (tasks == null) {
            throw new Failure(404, "NoSuchTask", "no transcode task for " + key);
        }
        if (method.equals("DELETE")) {
            transcodeTasks.remove(key);
            return new Answer();
        }
        StringBuilder sb = new StringBuilder("<TranscodeProgress>");
        for (String[] task : tasks) {
            sb.append("<Task>").append(element("OutputBucket", task[0])).append(element("OutputKey", task[1]))
                    .append(element("Progress", "100")).append("</Task>");
        }
        return new Answer().xml(sb.append("</TranscodeProgress>").toString());
    }

    private Answer image(Obj obj, Map<String, String> q) throws Exception {
        Answer a = new Answer();
        a.body = obj.data;
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(obj.data));
        if (q.get("w") != null && q.get("h") != null && image != null) {
            int w = Integer.parseInt(q.get("w"));
            int h = Integer.parseInt(q.get("h"));
            BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            scaled.getGraphics().drawImage(image.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(scaled, "png", out);
            a.headers.put("Content-Type", "image/png");
            a.body = out.toByteArray();
        }
        return a;
    }

    private BucketData bucket(String b) {
        BucketData d = buckets.get(b);
        if (d == null) {
            throw new Failure(404, "NoSuchBucket", "no bucket " + b);
        }
        return d;
    }

    private static Obj object(BucketData bucket, String o) {
        Obj obj = bucket.objects.get(o);
        if (obj == null) {
            throw new Failure(404, "NoSuchKey", "no object " + o);
        }
        return obj;
    }

    /** Stores obj under o: version 1 when new, one more than the old version on a later write. */
    private static void store(BucketData bucket, String o, Obj obj) {
        Obj old = bucket.objects.get(o);
        obj.version = old == null ? 1 : old.version + 1;
        obj.lastModified = System.currentTimeMillis();
        bucket.objects.put(o, obj);
    }

    private static Map<String, String> meta(Request request) {
        Map<String, String> meta = new TreeMap<String, String>();
        for (HttpField field : request.getHeaders()) {
            if (field.getName().toLowerCase().startsWith("x-hcs-meta-")) {
                meta.put(field.getName().toLowerCase(), field.getValue());
            }
        }
        return meta;
    }

    private static Map<String, String> query(String query) {
        Map<String, String> q = new LinkedHashMap<String, String>();
        if (query != null && !query.isEmpty()) {
            for (String part : query.split("&")) {
                int eq = part.indexOf('=');
                q.put(eq < 0 ? part : part.substring(0, eq),
                        eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    /** The text of every <tag>…</tag> in a body, as it came. */
    private static List<String> values(String body, String tag) {
        List<String> list = new ArrayList<String>();
        Matcher m = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">", Pattern.DOTALL).matcher(body);
        while (m.find()) {
            list.add(m.group(1).trim());
        }
        return list;
    }

    /** A time bound of the query, or the open bound when it is absent. */
    private static long time(Map<String, String> q, String name, long open) {
        return q.containsKey(name) ? Long.parseLong(q.get(name)) : open;
    }

    private static String value(String body, String tag) {
        return value(body, tag, null);
    }

    /** The first <tag> of a body, or absent when it has none. */
    private static String value(String body, String tag, String absent) {
        List<String> list = values(body, tag);
        return list.isEmpty() ? absent : list.get(0);
    }

    /** An element, left out when its value was never given. */
    private static String element(String tag, String value) {
        return value == null ? "" : "<" + tag + ">" + value + "</" + tag + ">";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** The text of an element as it came, with the five XML entities read back. */
    private static String unesc(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    private static String date(long millis) {
        return DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC));
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", x));
        }
        return hex.toString();
    }
}
