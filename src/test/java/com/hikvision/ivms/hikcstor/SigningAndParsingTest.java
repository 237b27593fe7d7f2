package com.hikvision.ivms.hikcstor;

import com.hikvision.ivms.hikcstor.bean.StreamTime;
import com.hikvision.ivms.hikcstor.bean.TranscodeProgressResponse;
import com.hikvision.ivms.hikcstor.service.Bucket;
import com.hikvision.ivms.hikcstor.service.JBucketService;
import com.hikvision.ivms.hikcstor.service.JObjectService;
import com.hikvision.ivms.hikcstor.service.ObjectInfo;
import com.hikvision.ivms.hikcstor.service.PartInfo;
import com.hikvision.ivms.hikcstor.utils.BucketUtils;
import com.hikvision.ivms.hikcstor.utils.HttpVerifyProcess;
import com.hikvision.ivms.hikcstor.utils.XmlParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Checks the signing and parsing steps offline, with no server. BucketUtils is compared against
 * fixed digests; the string to sign and the Authorization value are checked for JBucketService,
 * JObjectService and HttpVerifyProcess; and XmlParser is run on hand-written reply bodies. A
 * string to sign puts the method, the body MD5, the content type, the date, the signed header
 * values and the resource each on its own line. The tests fix the date at the epoch so that layout
 * can be compared as literal text.
 */
public class SigningAndParsingTest {
    /**
     * Epoch zero, so the date line is the fixed GMT text below, with an unpadded day and no
     * weekday.
     */
    private static final Date DATE = new Date(0L);
    private static final String GMT = "1 Jan 1970 00:00:00 GMT";

    /**
     * Base64 of the hex MD5 text's bytes, not of the raw digest, is the form the MD5 line is
     * expected in; 32 hex characters give 44 Base64 characters.
     */
    private static String hash(String hex) {
        return new String(BucketUtils.base64Encode(hex.getBytes()));
    }

    /**
     * Each parser call consumes its stream, so every check builds a fresh one.
     */
    private static InputStream in(String xml) {
        return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void bucketUtilsMatchPublishedVectors() throws Exception {
        // Fixed MD5 values, including the one for empty input, confirm lowercase 32-digit hex
        // output.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", BucketUtils.MD5("abc"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", BucketUtils.MD5(new byte[0]));
        // RFC 2202, test case 2
        assertEquals("7/zfauXrL6LSdBbV8YTfnCWafHk=", new String(BucketUtils.base64Encode(
                BucketUtils.HmacSHA1Encrypt("what do ya want for nothing?", "Jefe"))));
    }

    @Test
    public void bucketStringToSignHashesOnlyBodyTypes() throws Exception {
        JBucketService service = new JBucketService("http://h", "ak", "sk");
        // The body is built from the same values as the signed request, so its MD5 matches the one
        // the signer computes.
        String body = service.getCreateBucketBody(10, "loc", "private", 0, 30);
        // The seventh argument picks the request kind. With 0 the create body is hashed into the
        // MD5 line; with 1 and 4 that line stays empty.
        String create = service.getCreateBucketStrSign("PUT", "b", DATE, 10, "loc", "private", 0, "b", 30);
        // The content type and header lines are empty here, and the resource is / plus the path
        // argument, in this case b.
        assertEquals("PUT\n" + hash(BucketUtils.MD5(body)) + "\n\n" + GMT + "\n\n/b", create);
        assertEquals("PUT\n\n\n" + GMT + "\n\n/b?size=10",
                service.getCreateBucketStrSign("PUT", "b", DATE, 10, null, null, 1, "b?size=10", 0));
        // A null path gives the resource / alone, and a query in the path stays in the resource.
        assertEquals("GET\n\n\n" + GMT + "\n\n/", service.getCreateBucketStrSign("GET", null, DATE, 0, null, null, 4, null, 0));
        // Authorization is a fixed scheme word, the access key and a colon, followed by Base64 of
        // HMAC-SHA1 over the string to sign, keyed by the secret key.
        assertEquals("hikcstor ak:" + new String(BucketUtils.base64Encode(BucketUtils.HmacSHA1Encrypt(create, "sk"))),
                service.getAuthorization("PUT", DATE, "b", 10, "loc", "private", 0, "b", 30));
    }

    @Test
    public void objectStringToSignCarriesPayloadContentTypeAndHeaderValues() throws Exception {
        JObjectService service = new JObjectService("http://h", "ak", "sk");
        Map<String, String> map = new HashMap<String, String>();
        map.put("Content-Type", "text/plain");
        map.put("x-hcs-meta-a", "1");
        byte[] data = "data".getBytes();
        // Kind 3 with a payload hashes the payload bytes; Content-Type fills the content type line
        // and the x-hcs-meta-a value 1 fills the header line.
        String upload = service.getCreateBucketStrSign("PUT", "b", DATE, 3, "b/o", map, data, null);
        assertEquals("PUT\n" + hash(BucketUtils.MD5(data)) + "\ntext/plain\n" + GMT + "\n1\n/b/o", upload);
        // Kind 10, a listing with a marker query, has neither a body hash nor header values.
        assertEquals("GET\n\n\n" + GMT + "\n\n/b?marker=a",
                service.getCreateBucketStrSign("GET", "b", DATE, 10, "b?marker=a", null, null, null));
        assertEquals("hikcstor ak:" + new String(BucketUtils.base64Encode(BucketUtils.HmacSHA1Encrypt(upload, "sk"))),
                service.getAuthorization("PUT", DATE, "b", 3, "b/o", map, data, null));
    }

    @Test
    public void objectStringToSignTakesNonStringValuesOfTheMetadataMap() {
        JObjectService service = new JObjectService("http://h", "ak", "sk");
        // A Map of String to Object holding an Integer and a nested map shows the signer accepts
        // non-string values; kind 8 hashes the body built from that same map.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("acl", "private");
        map.put("expiration", 7);
        map.put("userinfo", new HashMap<String, String>());
        String body = service.getCreateBucketBody(8, map, null);
        // None of the map's keys is Content-Type or an x-hcs- header, so both of those lines are
        // empty.
        assertEquals("PUT\n" + hash(BucketUtils.MD5(body)) + "\n\n" + GMT + "\n\n/b/o?metadata",
                service.getCreateBucketStrSign("PUT", "b", DATE, 8, "b/o?metadata", map, null, null));
    }

    @Test
    public void verifyProcessHashesTheBodyOfRecordAndTranscodeTypesOnly() throws Exception {
        // LinkedHashMap fixes the header order, so x-hcs-a's value comes before x-hcs-b's in the
        // signed text; a lowercase content-type key still fills the content type line.
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("content-type", "text/xml");
        map.put("x-hcs-a", "1");
        map.put("x-hcs-b", "2");
        // manualRecord hashes the body text <x/> into the MD5 line.
        String record = HttpVerifyProcess.getCreateBucketStrSign("POST", "b", DATE, "manualRecord", "b/o?realtime",
                map, null, null, "<x/>");
        assertEquals("POST\n" + hash(BucketUtils.MD5("<x/>")) + "\ntext/xml\n" + GMT + "\n1\n2\n/b/o?realtime", record);
        // getImage leaves the MD5 line empty even though it is given the same body.
        assertEquals("GET\n\n\n" + GMT + "\n\n/b/o?image",
                HttpVerifyProcess.getCreateBucketStrSign("GET", "b", DATE, "getImage", "b/o?image", null, null, null, "<x/>"));
        assertEquals("hikcstor ak:" + new String(BucketUtils.base64Encode(BucketUtils.HmacSHA1Encrypt(record, "sk"))),
                HttpVerifyProcess.getAuthorization("ak", "sk", "POST", DATE, "b", "manualRecord", "b/o?realtime", map,
                        null, null, "<x/>"));
    }

    @Test
    public void xmlParserReadsTheProtocolBodies() throws Exception {
        String head = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        List<Bucket> list = XmlParser.parserBucketListXml(in(head + "<ListAllMyBucketsResult><Buckets>"
                + "<Bucket><Name>a</Name><Acl>private</Acl><LocationConstraint>x</LocationConstraint><Cycle>30</Cycle>"
                + "<Size>1024</Size></Bucket><Bucket><Name>b</Name></Bucket></Buckets></ListAllMyBucketsResult>"));
        // The second Bucket carries only Name, so its ACL is null and its cycle and size stay 0.
        assertEquals(2, list.size());
        Bucket a = list.get(0);
        assertEquals("a private x 30 1024", a.getBucketName() + " " + a.getAcl() + " " + a.getLocationConstraint() + " "
                + a.getCycle() + " " + a.getSize());
        assertNull(list.get(1).getAcl());
        // A root Bucket element is found too, since the document-wide tag search includes the
        // root.
        assertEquals("b", XmlParser.parserBucketInforXml(in("<Bucket><Name>b</Name></Bucket>")).getBucketName());
        ObjectInfo o = XmlParser.parserObjectListXml(in("<ListBucketResult><Name>b</Name><Contents><Key>k</Key>"
                + "<Size>5</Size><LastModified>d</LastModified></Contents></ListBucketResult>")).get(0);
        assertEquals("k 5 d", o.getObjectName() + " " + o.getSize() + " " + o.getLastModified());
        assertEquals("u1", XmlParser.getUploadId(in("<InitiateMultipartUploadResult><UploadId>u1</UploadId>"
                + "</InitiateMultipartUploadResult>")));
        PartInfo p = XmlParser.listUploadParts(in("<ListPartsResult><UploadId>u</UploadId><Part><PartNumber>2"
                + "</PartNumber><PartSize>3</PartSize><ETag>e</ETag></Part></ListPartsResult>")).get(0);
        assertEquals("2 3 e", p.getPartNumber() + " " + p.getPartSize() + " " + p.geteTag());
        assertEquals("127.0.0.1:8091", XmlParser.getBestNode(in("<BestNodeResult><Node>127.0.0.1:8091</Node>"
                + "</BestNodeResult>")));
        StreamTime t = XmlParser.getStreamBeanByXml(in("<StreamList><StreamTime><StartTime>1</StartTime>"
                + "<EndTime>2</EndTime></StreamTime></StreamList>")).get(0);
        assertEquals(1L, t.getStartTime());
        assertEquals(2L, t.getEndTime());
        TranscodeProgressResponse r = XmlParser.parserTranscodeProgressXml(in("<TranscodeProgress><Task>"
                + "<OutputBucket>ob</OutputBucket><OutputKey>ok</OutputKey><Progress>100</Progress></Task>"
                + "</TranscodeProgress>")).get(0);
        assertEquals("ob ok 100", r.getOutputBucket() + " " + r.getOutputKey() + " " + r.getProgress());
        // StreamID is absent, so the XPath selects nothing and the result is null instead of an
        // exception.
        assertNull(XmlParser.getNodeValueByXpath(in("<OpenStreamResult/>"), "//OpenStreamResult/StreamID/text()"));
    }

    @Test
    public void errorMessageIsCodeAndMessageOrSaysThereIsNoBody() {
        // A well-formed Error gives Code and Message joined by a colon and space; null input and
        // non-XML input each give their own fixed text.
        assertEquals("NoSuchKey: no object o", XmlParser.getErrorMessage(in("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<Error><Code>NoSuchKey</Code><Message>no object o</Message></Error>")));
        assertEquals("the server gave no error body", XmlParser.getErrorMessage(null));
        assertEquals("the server gave no readable error body", XmlParser.getErrorMessage(in("not xml")));
    }
}
