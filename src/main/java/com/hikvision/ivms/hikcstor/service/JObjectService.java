/*
 * Acts as the client for an object storage HTTP service. It covers object upload, append, copy,
 * ranged download, ACL, metadata, listing, multipart upload, and the recording, image and
 * transcoding tasks for stored objects. Each public method opens its own HttpURLConnection and
 * sets a Date header. It then signs the request into an Authorization header, writes any body, and
 * treats a status of 400 or more as an Exception whose message XmlParser reads from the XML error
 * body. Most signatures come from getAuthorization, which calls getCreateBucketStrSign, which may
 * call getCreateBucketBody; an integer type code picks the XML body template and what gets hashed.
 * Data-carrying calls first ask getBestNode for a node and send the bytes there over plain http,
 * while other calls go to host. A multipart upload runs initmultipartUpload, then uploadPartObject
 * per part, then mergeMultiPartObject or cancelMutipartUpload.
 */
package com.hikvision.ivms.hikcstor.service;

import com.hikvision.ivms.hikcstor.bean.StreamObject;
import com.hikvision.ivms.hikcstor.bean.TranscodeProgressRequest;
import com.hikvision.ivms.hikcstor.bean.TranscodeProgressResponse;
import com.hikvision.ivms.hikcstor.utils.BucketUtils;
import com.hikvision.ivms.hikcstor.utils.HttpVerifyProcess;
import com.hikvision.ivms.hikcstor.utils.XmlParser;
import com.hikvision.ivms.hikcstor.utils.XmlStrProcess;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 文件管理
 */
public class JObjectService {
    // 服务端地址
    private String host;

    /**
     * Written in clear text after the scheme word in every Authorization header that
     * getAuthorization builds, and also passed to HttpVerifyProcess for the image, recording and
     * transcoding calls.
     */
    private String acessKey;

    /**
     * Serves as the HMAC-SHA1 key in getAuthorization and is handed to HttpVerifyProcess for the
     * task calls; a change affects every request signed afterwards.
     */
    private String secretKey;
    
    public String getHost() {
		return host;
	}

	/**
	 * Later calls that address host directly use the new value at once; data uploads still go to
	 * whatever node getBestNode reports from the new host.
	 */
	public void setHost(String host) {
		this.host = host;
	}

	public JObjectService(String host, String acessKey, String secretKey) {
        this.host = host;
        this.acessKey = acessKey;
        this.secretKey = secretKey;
    }

    /**
     * 返回针对指定文件的流对象，用于文件读取
     * 
     * @param bucketName
     *            存储桶名称
     * @param objectName
     *            文件名称
     */
    public StreamObject getStreamObject(String bucketName, String objectName) {
        // Only links the stream object to this service so it can issue its requests through it; no
        // request is sent here.
        StreamObject streamObject = new StreamObject(bucketName, objectName);
        streamObject.setjObjectService(this);
        return streamObject;
    }

    /**
     * 上传文件
     * 
     * @param bucketName
     *            存储桶名称
     * @param objectName
     *            文件名称
     * @param metaParams
     *            用户自定义参数
     * @param in
     *            上传文件流
     */
    public int uploadObject(String bucketName, String objectName, Map metaParams, InputStream in) throws Exception {

        String bestNode = getBestNode(bucketName, objectName);
        String realHost = "http://" + bestNode;

        // The object name goes into the path exactly as given, with no URL encoding; a caller with
        // spaces or characters above 0xFF in a name must encode it first, for example with
        // encodeURL.
        URL url = new URL(realHost + "/" + bucketName + "/" + objectName);
        // One Date instance feeds both the Date header and the signed string, so the two always
        // agree to the second.
        Date date = new Date();

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // The stream is read to its end, as available() counts only the bytes that can be read
        // without blocking. Content-Length, the signed MD5 and the written bytes all use this one
        // buffer.
        byte[] buffer = in.readAllBytes();
        int size = buffer.length;
        conn.setRequestMethod("PUT");
        // With redirects off, a 3xx answer is not followed, and the check below treats only codes
        // of 400 and above as failure, so a 3xx still returns 1.
        conn.setInstanceFollowRedirects(false);
        conn.setRequestProperty("Content-Length", String.valueOf(size));
        conn.setRequestProperty("Date", date.toGMTString());
        
        // 定义新的MetaParams变量，用于计算认证值
        Map<String,String> params = new HashMap<String,String>();
        // The copy lets the loop below add a normalised "Content-Type" key for signing without
        // changing the caller's map. Non-x-hcs keys also land here but add nothing to the
        // signature, since the signer reads only Content-Type and x-hcs- keys.
        if (metaParams != null) {
            params.putAll(metaParams);
        }
        
        // x-hcs-请求头设置时value不支持中文，如需带中文，请将值进行URLEncode编码。
        if (metaParams != null) {
            // Only keys starting with "x-hcs-" become request headers, and the prefix test is
            // case-sensitive, so a key such as "X-HCS-a" is neither sent nor signed.
            Set set = metaParams.entrySet();
            Iterator i = set.iterator();
            while (i.hasNext()) {
                // Values must be Strings: any other value type fails with ClassCastException when
                // it is read into value, before any header is set.
                Map.Entry<String, String> entry1 = (Map.Entry<String, String>) i.next();
                String key = entry1.getKey();
                String value = entry1.getValue();
                if (key.startsWith("x-hcs-")) {
                    /**
                     * x-hcs-请求头设置时value不支持中文，如需带中文，请将值进行URLEncode编码。
                     */
                    conn.setRequestProperty(key, value);
                }
                
                // content-type同时写入连接头域和用于计算认证值的参数
                if(key.equals("content-type") || key.equals("Content-Type")){
                	// Both spellings are stored as "Content-Type" in params, which is the key
                	// getCreateBucketStrSign looks up first, so the signed type equals the header
                	// sent.
                	conn.setRequestProperty("Content-Type", value);
                	params.put("Content-Type", value);
                }
            }
        }

        // Type 3 makes the signer hash the buffer itself. The uri has no leading slash because the
        // signer adds one, so with no x-hcs headers the signed text is "PUT\n<md5>\n<content
        // type>\n<date>\n\n/bucket/object".
        conn.setRequestProperty("Authorization", getAuthorization("PUT", date, bucketName, 3,
                bucketName + "/" + objectName, params, buffer, null));

        // Output must be enabled before getOutputStream is called, or HttpURLConnection refuses to
        // give a stream for the body.
        conn.setDoInput(true);
        conn.setDoOutput(true);

        // Opening the output stream sends the request line and headers, so every header,
        // Authorization included, has to be set before this point.
        OutputStream outputStream = conn.getOutputStream();

        outputStream.write(buffer, 0, size);
        outputStream.flush();
        InputStream errorInputStream = null;
        try {
            // Reading the status completes the exchange. On 400 or more the XML error body is
            // turned into the exception message; every other status counts as success.
            if (conn.getResponseCode() >= 400) {
                errorInputStream = conn.getErrorStream();
                throw new Exception(XmlParser.getErrorMessage(errorInputStream));
            }

        } finally {
            if (errorInputStream != null) {
                errorInputStream.close();
            }
            // The caller's stream is closed here on both the success and the failure path, so this
            // method takes ownership of in.
            in.close();
            outputStream.close();
            conn.disconnect();
        }

        // Success is always reported as 1; every failure leaves by an exception instead of a
        // return value.
        return 1;
    }

    /**
     * 追加方式上传文件
     * 
     * @param bucketName
     *            存储桶名称
     * @param objectName
     *            文件名称
     * @param position
     *            文件位置
     * @param in
     *            上传文件流
     */
    public long append(String bucketName, String objectName, long position, InputStream in) throws Exception {
        // The whole stream is read into memory before the size check, so an oversized input is
        // fully consumed and buffered before it is rejected.
        byte[] buffer = in.readAllBytes();
        int size = buffer.length;
        // The limit is in binary megabytes: 16 * 1024 * 1024 = 16,777,216 bytes passes the check,
        // and 16,777,217 bytes gives 16.0000010 MB and is rejected.
        double sizeMb = size / 1024d / 1024d;
        if (sizeMb > 16) {
            throw new Exception("appendStreamTooLarge: please append lower than 16MB");
        }

        // Append data goes to the best node just as full uploads do, costing one extra ?bestnode
        // request per call.
        String bestNode = getBestNode(bucketName, objectName);
        String realHost = "http://" + bestNode;

        // The position sits in the query and, with the same text, in the signed uri, so a change
        // to one must be made to the other or the signature no longer matches.
        URL url = new URL(realHost + "/" + bucketName + "/" + objectName + "?append&position=" + position);
        Date date = new Date();

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // 定义HTTP请求信息
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Date", date.toGMTString());
        conn.setRequestProperty("Content-Length", String.valueOf(size));
        // Type 21 hashes the buffer. With a null map there is no content type and the x-hcs
        // section is a single blank line.
        conn.setRequestProperty("Authorization", getAuthorization("POST", date, bucketName, 21,
                bucketName + "/" + objectName + "?append&position=" + position, null, buffer, null));
        // 发送参数至服务端
        conn.setDoInput(true);
        conn.setDoOutput(true);
        OutputStream outputStream = conn.getOutputStream();
        outputStream.write(buffer, 0, size);
        outputStream.flush();
        // 获取头域信息
        String postion = conn.getHeaderField("x-hcs-next-append-positon");

        // 关闭资源
        in.close();
        outputStream.close();
        // Status handling is left to HttpCommonService.httpErrorProcess under the label
        // "appendInputStream"; its return value is not used.
        HttpCommonService.httpErrorProcess(conn, "appendInputStream");
        // If the response has no such header, postion is null and Long.valueOf throws
        // NumberFormatException.
        return Long.valueOf(postion);
    }

    /**
     * 上传文件
     * 
     * @param bucketName
     *            存储桶名称
     * @param objectName
     *            文件名称
     * @param metaParams
     *            用户自定义参数
     * @param bytes
     *            上传文件内容
     */
    public int uploadObject(String bucketName, String objectName, Map metaParams, byte[] bytes) throws Exception {
    	
    	// Unlike the stream overload, this one leaves redirect following at the connection
    	// default.
    	String bestNode = getBestNode(bucketName, objectName);
        String realHost = "http://" + bestNode;

        URL url = new URL(realHost + "/" + bucketName + "/" + objectName);
        Date date = new Date();

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // 定义HTTP请求信息
        conn.setRequestMethod("PUT");
        // A null array fails here with NullPointerException, after the ?bestnode request has
        // already been sent.
        conn.setRequestProperty("Content-Length", String.valueOf(bytes.length));
        conn.setRequestProperty("Date", date.toGMTString());
        
        // 定义新的MetaParams变量，用于计算认证值
        Map<String,String> params = new HashMap<String,String>();
        if (metaParams != null) {
            params.putAll(metaParams);
        }
        
        
        // x-hcs-请求头设置时value不支持中文，如需带中文，请将值进行URLEncode编码。
        if (metaParams != null) {
            Set set = metaParams.entrySet();
            Iterator i = set.iterator();
            while (i.hasNext()) {
                Map.Entry<String, String> entry1 = (Map.Entry<String, String>) i.next();
                String key = entry1.getKey();
                String value = entry1.getValue();
                if (key.startsWith("x-hcs-")) {
                    /**
                     * x-hcs-请求头设置时value不支持中文，如需带中文，请将值进行URLEncode编码。
                     */
                    conn.setRequestProperty(key, value);
                }
                
                // content-type同时写入连接头域和用于计算认证值的参数
                if(key.equals("content-type") || key.equals("Content-Type")){
                	conn.setRequestProperty("Content-Type", value);
                	params.put("Content-Type", value);
                }
            }
        }
        
        
        
        // 发送参数至服务端
        conn.setDoInput(true);
        conn.setDoOutput(true);
        
        // The signature takes the same form as in the stream overload: type 3 with the MD5 of the
        // exact array that is written below.
        conn.setRequestProperty("Authorization",
                getAuthorization("PUT", date, bucketName, 3, bucketName + "/" + objectName, params, bytes, null));

        OutputStream outputStream = conn.getOutputStream();

        outputStream.write(bytes);
        outputStream.flush();

        InputStream errorInputStream = null;
        try {
            if (conn.getResponseCode() >= 400) {
                errorInputStream = conn.getErrorStream();
                throw new Exception(XmlParser.getErrorMessage(errorInputStream));
            }
        } finally {
            // Only the request stream and the connection are released; the caller's array is left
            // as it was.
            if (errorInputStream != null) {
                errorInputStream.close();
            }
            outputStream.close();
            conn.disconnect();
        }

        return 1;
    }

    /**
     * 追加方式上传文件
     * 
     * @param bucketName
     *            存储桶名称
     * @param objectName
     *            文件名称
     * @param position
     *            文件位置
     * @param bytes
     *            上传文件内容
     */
    public long append(String bucketName, String objectName, long position, byte[] bytes) throws Exception {
        // The size check runs before any network call, so an over-limit array sends no request at
        // all.
        int len = bytes.length;
        double sizeMb = len / 1024d / 1024d;
        // Same limit as the stream overload: 16,777,216 bytes is the largest accepted length.
        if (sizeMb > 16) {
            throw new Exception("appendStreamTooLarge: please upload lower than 16MB");
        }

        
        String bestNode = getBestNode(bucketName, objectName);
        String realHost = "http://" + bestNode;

        URL url = new URL(realHost + "/" + bucketName + "/" + objectName + "?append&position=" + position);
        Date date = new Date();

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // 定义HTTP请求信息
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Date", date.toGMTString());
        conn.setRequestProperty("Content-Length", String.valueOf(len));
        // Type 22 falls in the same hashed group as 21, so the MD5 covers exactly the bytes
        // written below.
        conn.setRequestProperty("Authorization", getAuthorization("POST", date, bucketName, 22,
                bucketName + "/" + objectName + "?append&position=" + position, null, bytes, null));
        // 发送参数至服务端
        conn.setDoInput(true);
        conn.setDoOutput(true);
        OutputStream outputStream = conn.getOutputStream();

        outputStream.write(bytes, 0, len);
        outputStream.flush();

        // 获取头域信息
        String postion = conn.getHeaderField("x-hcs-next-append-positon");

        // 关闭资源
        outputStream.close();

        // The label "appendBytes" is what httpErrorProcess receives for this call.
        HttpCommonService.httpErrorProcess(conn, "appendBytes");
        return Long.valueOf(postion);
    }

    /**
     * 拷贝文件
     * 
     * @param destBucketName
     *            目标存储桶名称
     * @param destObjectName
     *            目标文件名称
     * @param sourceBucketName
     *            源存储桶名称
     * @param sourceObjectName
     *            源文件名称
     */
    public int copyObject(String destBucketName, String destObjectName, String sourceBucketName,
            String sourceObjectName, Map metaParams) throws Exception {
        // 设置URI和头域
        
        URL url = new URL(host + "/" + destBucketName + "/" + destObjectName);
        Date date = new Date();
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // setFollowRedirects is a static method of HttpURLConnection, so this call sets the
        // default for every connection created afterwards in the JVM, not only for conn.
        conn.setFollowRedirects(true);
        conn.setRequestMethod("PUT");
        if (metaParams != null) {
            Set set = metaParams.entrySet();
            Iterator i = set.iterator();
            while (i.hasNext()) {
                Map.Entry<String, String> entry1 = (Map.Entry<String, String>) i.next();
                String key = entry1.getKey();
                String value = entry1.getValue();
                // As with uploads, only x-hcs- keys of the caller's map become headers, and only
                // String values are accepted.
                if (key.startsWith("x-hcs-")) {
                    conn.setRequestProperty(key, value);
                }
            }
        }else{
        	// A fresh map is made when none is given, so the copy-source entry below always has a
        	// map to be signed from.
        	metaParams = new HashMap();
        }
        // When the caller passes a map, this entry is added to that same map. The signer appends
        // the values of all x-hcs- keys in the map's iteration order, so the source path becomes
        // part of the signed text.
        metaParams.put("x-hcs-copy-source", "/" + sourceBucketName + "/" + sourceObjectName);

        conn.setRequestProperty("Date", date.toGMTString());

        conn.setDoInput(true);

        // Type 4 is in the signer's no-hash list, so the MD5 line stays empty; the signed uri
        // names the destination, not the source.
        conn.setRequestProperty("Authorization", getAuthorization("PUT", date, destBucketName, 4,
                destBucketName + "/" + destObjectName, metaParams, null, null));

        // The header only has to be set before connect; its value must equal the map entry above,
        // since the server checks it against the signature.
        conn.setRequestProperty("x-hcs-copy-source", "/" + sourceBucketName + "/" + sourceObjectName);
        // No body is written, so connect sends the request right away.
        conn.connect();

        InputStream errorInputStream = null;
        try {
            if (conn.getResponseCode() >= 400) {
                errorInputStream = conn.getErrorStream();
                throw new Exception(XmlParser.getErrorMessage(errorInputStream));
            }

        } finally {
            if (errorInputStream != null) {
                errorInputStream.close();
            }
            conn.disconnect();
        }
        return 1;
    }

    /**
     * 下载文件
     * 
     * @param bucketName
     *            存储桶名称
     * @param objectName
     *            文件名称
     * @return 文件流及其连接
     */
    public Object[] downloadObject(String bucketName, String objectName, long start, long end) throws Exception {

        // establish the url of the http request
        URL url = new URL(host + "/" + bucketName + "/" + objectName);

        Date date = new Date();
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Redirects are turned off on purpose: the first answer is expected to carry a Location
        // header naming the storage node that serves the data.
        conn.setInstanceFollowRedirects(false);

        // the request method is GET
        conn.setRequestMethod("GET");
        // A negative end means open-ended: start 100 with end -1 sends "bytes=100-", while start 0
        // with end 99 sends "bytes=0-99", the first 100 bytes.
        if (end >= 0) {
            conn.setRequestProperty("Range", "bytes=" + start + "-" + end);
        } else {
            conn.setRequestProperty("Range", "bytes=" + start + "-");
        }

        conn.setRequestProperty("Date", date.toGMTString());

        // 取出认证字符串
        conn.setRequestProperty("Authorization", getAuthorization("GET", date, bucketName, 5,
                bucketName + "/" + objectName, null, null, null));
        conn.connect();
        // Reading this header is what sends the first request.
        String redirectUrl = conn.getHeaderField("Location");
        // The first response goes through httpErrorProcess under the label "requestDownLoadString"
        // before the redirect is used.
        HttpCommonService.httpErrorProcess(conn, "requestDownLoadString");
        // Without a Location header the method returns null instead of a stream, so callers have
        // to check for null.
        if (redirectUrl != null) {
            int startdot = redirectUrl.indexOf("//");
            String redirectTmepHost = redirectUrl.substring(startdot + 2);
            int dot = redirectTmepHost.indexOf("/");
            String hostIp = redirectTmepHost.substring(0, dot);

            // The new URL always uses http and only bucket and object, so any path or query in
            // Location is dropped.
            url = new URL("http://" + hostIp + "/" + bucketName + "/" + objectName);
            HttpURLConnection redirectConn = (HttpURLConnection) url.openConnection();
            // the request method is GET
            redirectConn.setRequestMethod("GET");
            if (end >= 0) {
                redirectConn.setRequestProperty("Range", "bytes=" + start + "-" + end);
            } else {
                redirectConn.setRequestProperty("Range", "bytes=" + start + "-");
            }
            redirectConn.setRequestProperty("Date", date.toGMTString());
            // 取出认证字符串
            redirectConn.setRequestProperty("Authorization", getAuthorization("GET", date, bucketName,
                    5, bucketName + "/" + objectName, null, null, null));
            redirectConn.connect();

            String resultLen = redirectConn.getHeaderField("Content-Length");
            int sum = 0;

            if (resultLen != null) {
                // Content-Length is parsed as an int, so a body over 2,147,483,647 bytes makes
                // Integer.valueOf throw NumberFormatException.
                sum = Integer.valueOf(resultLen);
            }
            InputStream errorInputStream = null;
            // On failure the error body is read and closed, and the connection is disconnected
            // before the exception leaves.
            if (redirectConn.getResponseCode() >= 400) {
                try {
                    errorInputStream = redirectConn.getErrorStream();
                    throw new Exception(XmlParser.getErrorMessage(errorInputStream));
                } finally {
                    if (errorInputStream != null) {
                        errorInputStream.close();
                    }
                    redirectConn.disconnect();
                }
            }

            // On success both the open stream and its connection are returned, as elements 0 and
            // 1; closing the stream and disconnecting are left to the caller.
            InputStream inPutStream = redirectConn.getInputStream();
            Object[] oArray = new Object[2];
            oArray[0] = inPutStream;
            oArray[1] = redirectConn;
            return oArray;
        }
        return null;
    }

    /**
     * 设置文件acl
     * 
     * @param bucketName
     *            存储桶名称
     * @param objectName
     *            文件名称
     * @return 1代表acl设置成功
     */
    public int setObjectAcl(String bucketName, String objectName, String acl) throws Exception {
        // 设置URI、头域、body
        URL url = new URL(host + "/" + bucketName + "/" + objectName + "?acl");
        Date date = new Date();
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        String body;
        // A single map feeds both the body template and the signer. Type 6 is not in the no-hash
        // list, so the signer rebuilds this same body and signs its MD5.
        Map params = new HashMap();
        params.put("acl", acl);
        // For acl "private" the body is the XML declaration followed by
        // "<AclConfiguration>\r\n<Acl>private</Acl>\r\n</AclConfiguration>\r\n".
        body = getCreateBucketBody(6, params, null);
        // 设置HTTP请求信息
        conn.setRequestMethod("PUT");
        // Content-Length counts the UTF-8 bytes of the body, the charset the writer uses.
        conn.setRequestProperty("Content-Length", String.valueOf(body.getBytes("UTF-8").length));
        conn.setRequestProperty("Accept-Charset", "UTF-8");
        conn.setRequestProperty("Date", date.toGMTString());

        conn.setDoOutput(true);
        // 取出认证字符串
        conn.setRequestProperty("Authorization", getAuthorization("PUT", date, bucketName, 6,
                bucketName + "/" + objectName + "?acl", params, null, null));

        OutputStream outputStream = conn.getOutputStream();
        // The body is written through a UTF-8 writer, matching both the length header and the
        // bytes the signer hashed.
        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream, "UTF-8");
        outputStreamWriter.write(body);
        outputStreamWriter.flush();
        InputStream errorInputStream = null;
        try {
            if (conn.getResponseCode() >= 400) {
                errorInputStream = conn.getErrorStream();
                throw new Exception(XmlParser.getErrorMessage(errorInputStream));
            }
        } finally {
            if (errorInputStream != null) {
                errorInputStream.close();
            }

            // Closing the writer also closes the underlying output stream.
            outputStreamWriter.close();
            conn.disconnect();
        }
        return 1;
    }

    /**
     * 获取当前文件的版本信息
     * 
     * @param bucketName
     *            存储桶名称
     * @param objectName
     *            文件名称
     * @return 版本信息的String
     */
    public String getObjectVesion(String bucketName, String objectName) throws Exception {
        // 设置URI、头域
        URL url = new URL(host + "/" + bucketName + "/" + objectName + "?versions");
        Date date = new Date();

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // An empty map signs the same way as null: type 7 is not hashed and no x-hcs values exist,
        // so a single blank line stands in for them.
        Map map = new HashMap();

        // 设置HTTP请求信息
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Accept-Charset", "UTF-8");
        conn.setRequestProperty("Date", date.toGMTString());
        conn.setDoInput(true);
        conn.setRequestProperty("Authorization", getAuthorization("GET", date, bucketName, 7,
                bucketName + "/" + objectName + "?versions", map, null, null));
        conn.connect();

        InputStream errorInputStream = null;
        InputStream inPutStream = null;
        BufferedReader in = null;
        try {

            if (conn.getResponseCode() >= 400) {
                errorInputStream = conn.getErrorStream();
                throw new Exception(XmlParser.getErrorMessage(errorInputStream));
            }

            inPutStream = conn.getInputStream();

            StringBuffer xmlBuffer = new StringBuffer();
            in = new BufferedReader(new InputStreamReader(inPutStream));
            String inputLine = "";
            while ((inputLine = in.readLine()) != null) {
                xmlBuffer.append(inputLine);
            }
            // The finally block still runs before this value reaches the caller, closing the
            // reader, the stream and the connection.
            return xmlBuffer.toString();
        } finally {

            if (errorInputStream != null) {
                errorInputStream.close();
            }
            if (in != null) {
                in.close();
            }
            if (inPutStream != null) {
                inPutStream.close();
            }
            conn.disconnect();
        }
    }

    /**
     * 根据参数修改metadata
     * 
     * @param bucketName
     *            存储桶名称
     * @param objectName
     *            文件名称
     * @param acl
     *            acl参数
     * @param expiration
     *            文件过期时间
     * @param storageclass
     *            存储级别
     * @param userDefinedParam
     *            用户自定义参数
     */
    public String setObjectMetaData(String bucketName, String objectName, String acl, int expiration,
            String storageclass, Map userDefinedParam) throws Exception {
        // 设置URI和头域信息
        URL url = new URL(host + "/" + bucketName + "/" + objectName + "?metadata");
        Date date = new Date();
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        String body;
        // The keys are the ones getCreateBucketBody reads for type 8; null values are left out of
        // the body.
        Map map = new HashMap();
        map.put("acl", acl);
        // The int is autoboxed and so is never null: the body always contains an Expiration
        // element, for example "<Expiration>0</Expiration>" when 0 is passed.
        map.put("expiration", expiration);
        map.put("storageclass", storageclass);
        map.put("userinfo", userDefinedParam);
        // 根据map参数值创建请求的body,此处为工具类支持setMetaData
        body = getCreateBucketBody(8, map, null);
        // 设置请求头域
        conn.setRequestMethod("PUT");
        conn.setRequestProperty("Content-Length", String.valueOf(body.getBytes("UTF-8").length));
        conn.setRequestProperty("Accept-Charset", "UTF-8");
        conn.setRequestProperty("Date", date.toGMTString());

        conn.setDoInput(true);
        conn.setDoOutput(true);
        // 计算签名值
        conn.setRequestProperty("Authorization", getAuthorization("PUT", date, bucketName, 8,
                bucketName + "/" + objectName + "?metadata", map, null, null));

        // Connecting first is allowed here because the body is written before any response is
        // read.
        conn.connect();
        OutputStream outputStream = conn.getOutputStream();
        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream, "UTF-8");
        outputStreamWriter.write(body);
        outputStreamWriter.flush();
        outputStreamWriter.close();
        // Here any status of 300 or above fails with only the code in the message; the error body
        // is not parsed as in the other methods.
        if (conn.getResponseCode() >= 300) {
            throw new Exception("HTTP Request is not success, Response code is " + conn.getResponseCode());
        }

        if (conn.getResponseCode() >= 300) {
            throw new Exception("HTTP Request is not success, Response code is " + conn.getResponseCode());
        }

        // The success body is returned as text, lines joined without separators, and the
        // connection is closed in the finally block.
        InputStream inPutStream = conn.getInputStream();
        StringBuffer xmlBuffer = new StringBuffer();

        BufferedReader in = new BufferedReader(new InputStreamReader(inPutStream));

        String inputLine = "";
        try {
            while ((inputLine = in.readLine()) != null) {
                xmlBuffer.append(inputLine);
            }
        } finally {
            in.close();
            conn.disconnect();
        }
        return xmlBuffer.toString();
    }

    /**
     * 根据文件名获取元数据信息
     * 
     * @param bucketName
     *            存储桶名称
     * @param objectName
     *            文件名称
     */
    public ObjectInfo getObjectMetaData(String bucketName, String objectName) throws Exception {
        // The result is filled only from response headers, since a HEAD request has no body.
        ObjectInfo objectInfo = new ObjectInfo();
        // 发送RESTful请求；解析返回头
        URL url = new URL(host + "/" + bucketName + "/" + objectName);
        Date date = new Date();
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // 设置请求头域
        conn.setRequestMethod("HEAD");
        conn.setRequestProperty("Accept-Charset", "UTF-8");
        conn.setRequestProperty("Date", date.toGMTString());
        conn.setDoInput(true);
        // 计算认证信息
        conn.setRequestProperty("Authorization",
                getAuthorization("HEAD", date, bucketName, 9, bucketName + "/" + objectName, null, null, null));

        conn.connect();
        InputStream errorInputStream = null;
        // 异常处理
        if (conn.getResponseCode() >= 400) {
            try {
                errorInputStream = conn.getErrorStream();
                throw new Exception(XmlParser.getErrorMessage(errorInputStream));
            } finally {
                if (errorInputStream != null) {
                    errorInputStream.close();
                }
                conn.disconnect();
            }
        }

        // 解析返回头
        for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
            String key = header.getKey();
            String value = header.getValue().get(0);
            if (key != null && key.equals("Last-Modified")) {
                objectInfo.setLastModified(value);
            }
            if (key != null && key.equals("Content-Length")) {
                objectInfo.setSize(value);
            }
            // Only headers with the x-hcs-meta- prefix are copied into the metadata map; other
            // x-hcs- headers are ignored.
            if (key != null && key.startsWith("x-hcs-meta-")) {
                objectInfo.getMetaParams().put(key, value);
            }
        }
        // 返回对象
        conn.disconnect();
        return objectInfo;
    }

    /**
     * 查找存储桶中所有文件
     * 
     * @param bucketName
     *            存储桶名称
     * @param marker
     *            结果开始位置
     * @param maxkeys
     *            查找结果个数
     * @param prefix
     *            存储桶前缀
     * @param delimiter
     *            返回参数
     * @return 文件列表
     */

    public List<ObjectInfo> getObjectLists(String bucketName, String marker, String maxkeys, String prefix,
            String delimiter) throws Exception {
        // uri starts as "?", so a length above 1 means at least one parameter was added, and that
        // decides whether the next one needs "&".
        String uri = "?";
        if (marker != null) {

            // With marker "a" and maxkeys "10" the query becomes "?marker=a&maxkeys=10". Values
            // are appended raw, without URL encoding.
            if (uri.length() > 1) {
                uri += ("&marker=" + marker);
            } else {
                uri += ("marker=" + marker);
            }

        }
        if (maxkeys != null) {

            if (uri.length() > 1) {
                uri += ("&maxkeys=" + maxkeys);
            } else {
                uri += ("maxkeys=" + maxkeys);
            }

        }
        if (prefix != null) {
            if (uri.length() > 1) {
                uri += ("&prefix=" + prefix);
            } else {
                uri += ("prefix=" + prefix);
            }

        }
        if (delimiter != null) {

            if (uri.length() > 1) {
                uri += ("&delimiter=" + delimiter);
            } else {
                uri += ("delimiter=" + delimiter);
            }

        }

        // The query is attached only when it holds a parameter, so with none the URL is just
        // host/bucket.
        URL url = new URL(host + "/" + bucketName);
        if (uri.length() > 1) {
            url = new URL(host + "/" + bucketName + uri);
        }
        Date date = new Date();

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Accept-Charset", "UTF-8");
        conn.setRequestProperty("Date", date.toGMTString());
        conn.setDoInput(true);
        // The signed uri has to match the query exactly. With parameters it is bucket + query, for
        // example "/b?marker=a"; without them it is "/b".
        if (uri.length() > 1) {
            conn.setRequestProperty("Authorization",
                    getAuthorization("GET", date, bucketName, 10, bucketName + uri, null, null, null));
        } else {
            conn.setRequestProperty("Authorization",
                    getAuthorization("GET", date, bucketName, 10, bucketName, null, null, null));
        }
        conn.connect();
        List list = null;
        InputStream errorInputStream = null;
        try {

            if (conn.getResponseCode() >= 400) {
                errorInputStream = conn.getErrorStream();
                throw new Exception(XmlParser.getErrorMessage(errorInputStream));
            }

            // The body is read fully into a String and then handed to the parser as a new stream.
            String s = HttpCommonService.inputStreamToString(conn.getInputStream());
            list = XmlParser.parserObjectListXml(HttpCommonService.stringToInputStream(s));
        } finally {

            if (errorInputStream != null) {
                errorInputStream.close();
            }
            conn.disconnect();
        }
        return list;
    }

    /**
     * 删除文件
     * 
     * @param bucketName
     *            存储桶名称
     * @param objectName
     *            文件名称
     * @return 文件删除状态
     */
    public int deleteObject(String bucketName, String objectName) throws Exception {
        // The uri keeps its leading slash because it is appended straight to the bucket name,
        // giving "b/o" in the signed uri and "/b/o" after the signer adds its slash.
        String uri = "/" + objectName;

        URL url = new URL(host + "/" + bucketName + uri);
        Date date = new Date();

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        Map map = new HashMap();
        getCreateBucketBody(11, map, null);
        conn.setRequestMethod("DELETE");
        conn.setRequestProperty("Date", date.toGMTString());
        conn.setDoInput(true);
        // Type 11 is not hashed and the empty map has no x-hcs keys, so the signature covers only
        // method, date and path.
        conn.setRequestProperty("Authorization",
                getAuthorization("DELETE", date, bucketName, 11, bucketName + uri, map, null, null));
        conn.connect();

        InputStream errorInputStream = null;
        try {
            if (conn.getResponseCode() >= 400) {
                errorInputStream = conn.getErrorStream();
                throw new Exception(XmlParser.getErrorMessage(errorInputStream));
            }

        } finally {

            if (errorInputStream != null) {
                errorInputStream.close();
            }
            conn.disconnect();
        }

        return 1;
    }

    /**
     * 初始化分片上传
     * 
     * @param bucketName
     *            存储桶名称
     * @param objectName
     *            文件名称
     * @param params
     *            文件元数据信息
     * @return 上传ID
     */
    public String initmultipartUpload(String bucketName, String objectName, Map params) throws Exception {

        // The empty string is returned only if the parser yields it; every failure leaves by an
        // exception.
        String result = "";
        URL url = new URL(host + "/" + bucketName + "/" + objectName + "?uploads");
        Date date = new Date();
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // 定义HTTP请求信息
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Date", date.toGMTString());
        // As elsewhere, x-hcs- keys become headers. The same map, not a copy, goes to the signer,
        // which signs every x-hcs value and any Content-Type entry.
        if (params != null) {
            Set set = params.entrySet();
            Iterator i = set.iterator();
            while (i.hasNext()) {
                Map.Entry<String, String> entry1 = (Map.Entry<String, String>) i.next();
                String key = entry1.getKey();
                String value = entry1.getValue();
                if (key.startsWith("x-hcs-")) {
                    conn.setRequestProperty(key, value);
                }
            }
        }

        conn.setDoInput(true);

        // Type 14 is in the no-hash list, so the POST has no body and no MD5 line.
        conn.setRequestProperty("Authorization", getAuthorization("POST", date, bucketName, 14,
                bucketName + "/" + objectName + "?uploads", params, null, null));
        conn.connect();
        InputStream errorInputStream = null;
        // 异常处理
        try {
            if (conn.getResponseCode() >= 400) {
                errorInputStream = conn.getErrorStream();
                throw new Exception(XmlParser.getErrorMessage(errorInputStream));
            }

            String s = HttpCommonService.inputStreamToString(conn.getInputStream());
            // The upload id read from the XML answer is what uploadPartObject,
            // mergeMultiPartObject, cancelMutipartUpload and getAlreadySucessPartInfo take as
            // uploadId.
            result = XmlParser.getUploadId(HttpCommonService.stringToInputStream(s));
        } finally {

            if (errorInputStream != null) {
                errorInputStream.close();
            }

            conn.disconnect();
        }
        return result;
    }

    /**
     * 根据uploadId上传段对象
     * 
     * @param bucketName
     *            存储桶名称
     * @param objectName
     *            文件名称
     * @param uploadId
     *            上传Id
     * @param partNumber
     *            段编号
     */

    public int uploadPartObject(String bucketName, String objectName, String uploadId, String partNumber,
            InputStream in) throws Exception {

        // 设置URI、头域、自定义参数

        byte[] buffer = in.readAllBytes();
        // The part is fully read before the check, and the limit is 2 binary megabytes: 2,097,152
        // bytes is accepted and one more byte is rejected.
        int size = buffer.length;
        float sizeMb = size / 1024f / 1024f;
        if (sizeMb > 2) {
            throw new Exception("partStreamTooLarge: please upload lower than 2MB");
        }
        // Every part asks for a best node again, so a 10-part upload also makes 10 ?bestnode
        // requests to host.
        String bestNode = getBestNode(bucketName, objectName);
        String realHost = "http://" + bestNode;

        // uploadId and partNumber go into the query as given, and the same text is signed; neither
        // is URL-encoded.
        URL url = new URL(
                realHost + "/" + bucketName + "/" + objectName + "?upload_id=" + uploadId + "&part_number=" + partNumber);

        Date date = new Date();

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // 定义HTTP请求信息
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Length", String.valueOf(size));
        conn.setRequestProperty("Date", date.toGMTString());
        conn.setDoInput(true);
        conn.setDoOutput(true);
        // The signed MD5, Content-Length and body all use the buffer read above.
        conn.setRequestProperty("Authorization",
                getAuthorization("POST", date, bucketName, 15,
                        bucketName + "/" + objectName + "?upload_id=" + uploadId + "&part_number=" + partNumber, null, buffer, null));

        OutputStream outputStream = conn.getOutputStream();
        outputStream.write(buffer);
        outputStream.flush();

        InputStream errorInputStream = null;
        try {
            if (conn.getResponseCode() >= 400) {
                errorInputStream = conn.getErrorStream();
                throw new Exception(XmlParser.getErrorMessage(errorInputStream));
            }

        } finally {
            if (errorInputStream != null) {
                errorInputStream.close();
            }
            // The caller's stream is closed in the finally block, so this overload takes ownership
            // of in.
            in.close();
            outputStream.close();
            conn.disconnect();
        }
        return 1;
    }

    /**
     * Mirrors the stream overload for a byte array the caller already holds: same 2 MB limit, same
     * type-15 signature over the array, same best-node routing.
     */
    public int uploadPartObject(String bucketName, String objectName, String uploadId, String partNumber,
            byte[] buffer) throws Exception {

        // 设置URI、头域、自定义参数
        int size = buffer.length;
        // The check runs before any request, so an oversized array causes no network traffic.
        float sizeMb = size / 1024f / 1024f;
        if (sizeMb > 2) {
            throw new Exception("partStreamTooLarge: please upload lower than 2MB");
        }
        String bestNode = getBestNode(bucketName, objectName);
        String realHost = "http://" + bestNode;

        URL url = new URL(
                realHost + "/" + bucketName + "/" + objectName + "?upload_id=" + uploadId + "&part_number=" + partNumber);

        Date date = new Date();
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // 定义HTTP请求信息
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Length", String.valueOf(size));
        conn.setRequestProperty("Date", date.toGMTString());
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setRequestProperty("Authorization",
                getAuthorization("POST", date, bucketName, 15,
                        bucketName + "/" + objectName + "?upload_id=" + uploadId + "&part_number=" + partNumber, null, buffer, null));
        OutputStream outputStream = conn.getOutputStream();
        outputStream.write(buffer);
        outputStream.flush();

        InputStream errorInputStream = null;
        try {
            if (conn.getResponseCode() >= 400) {
                errorInputStream = conn.getErrorStream();
                throw new Exception(XmlParser.getErrorMessage(errorInputStream));
            }

        } finally {
            if (errorInputStream != null) {
                errorInputStream.close();
            }

            outputStream.close();
            conn.disconnect();
        }
        return 1;
    }

    /**
     * 取消分片上传
     * 
     * @param bucketName
     *            存储桶名称
     * @param objectName
     *            文件名称
     * @param uploadId
     *            上传Id
     */
    public int cancelMutipartUpload(String bucketName, String objectName, String uploadId) throws Exception {
        // 设置URI和头域
        URL url = new URL(host + "/" + bucketName + "/" + objectName + "?upload_id=" + uploadId);
        Date date = new Date();
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        Map map = new HashMap();
        getCreateBucketBody(11, map, null);

        conn.setRequestMethod("DELETE");

        conn.setRequestProperty("Date", date.toGMTString());
        conn.setDoInput(true);
        // 取出认证字符串
        conn.setRequestProperty("Authorization", getAuthorization("DELETE", date, bucketName, 16,
                bucketName + "/" + objectName + "?upload_id=" + uploadId, null, null, null));
        conn.connect();
        // Status handling goes to httpErrorProcess under the label "cancelMutipartUpload"; success
        // always returns 1.
        HttpCommonService.httpErrorProcess(conn, "cancelMutipartUpload");
        return 1;
    }

    /**
     * 上传好分片后，合并段对象
     * 
     * @param bucketName
     *            存储桶名称
     * @param objectName
     *            文件名称
     * @param uploadId
     *            段对象ID
     */
    public int mergeMultiPartObject(String bucketName, String objectName, String uploadId, List<PartInfo> list)
            throws Exception {

        URL url = new URL(host + "/" + bucketName + "/" + objectName + "?upload_id=" + uploadId);

        Date date = new Date();

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        Map userDefinedMap = new HashMap();
        // 定义HTTP请求信息
        String body = "";

        // The type-17 body lists the parts in the given order. With parts 1 and 2 it holds
        // "<TotalPartNum>2</TotalPartNum>" and one Part element each with PartNumber, PartSize
        // and, when it is not null or empty, ETag. A null list throws NullPointerException here.
        body = getCreateBucketBody(17, userDefinedMap, list);
        conn.setRequestMethod("POST");
        // The length counts the UTF-8 bytes that the writer sends.
        conn.setRequestProperty("Content-Length", String.valueOf(body.getBytes("UTF-8").length));
        conn.setRequestProperty("Accept-Charset", "UTF-8");
        conn.setRequestProperty("Date", date.toGMTString());
        // 发送参数至服务端
        conn.setDoInput(true);
        conn.setDoOutput(true);

        // The signer gets a null map but the same list; the type-17 template reads only the list,
        // so it rebuilds the same body that is written below and the MD5 matches.
        conn.setRequestProperty("Authorization",
                getAuthorization("POST", date, bucketName, 17, bucketName + "/" + objectName + "?upload_id=" + uploadId, null, null, list));

        OutputStream outputStream = conn.getOutputStream();
        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream, "UTF-8");
        outputStreamWriter.write(body);
        outputStreamWriter.flush();
        InputStream errorInputStream = null;
        try {
            if (conn.getResponseCode() >= 400) {
                errorInputStream = conn.getErrorStream();
                throw new Exception(XmlParser.getErrorMessage(errorInputStream));
            }

        } finally {
            if (errorInputStream != null) {
                errorInputStream.close();
            }
            outputStream.close();
            outputStreamWriter.close();
            conn.disconnect();
        }
        return 1;
    }

    public List<PartInfo> getAlreadySucessPartInfo(String bucketName, String objectName, String uploadId, int maxParts,
            int startPart) throws Exception {

        URL url = new URL(host + "/" + bucketName + "/" + objectName + "?upload_id=" + uploadId);

        Date date = new Date();

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // 定义HTTP请求信息
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Accept-Charset", "UTF-8");
        // max-parts and part-number-marker travel as request headers, not query parameters, and
        // are left out when the value is 0 or less. They are not part of the signature.
        if (maxParts > 0) {
            conn.setRequestProperty("max-parts", String.valueOf(maxParts));
        }
        if (startPart > 0) {
            conn.setRequestProperty("part-number-marker", String.valueOf(startPart));
        }
        conn.setRequestProperty("Date", date.toGMTString());
        // 发送参数至服务端
        conn.setDoInput(true);

        // 计算认证字符串
        conn.setRequestProperty("Authorization",
                getAuthorization("GET", date, bucketName, 18, bucketName + "/" + objectName + "?upload_id=" + uploadId, null, null, null));
        conn.connect();
        List<PartInfo> list = null;
        InputStream errorInputStream = null;
        try {
            if (conn.getResponseCode() >= 400) {
                errorInputStream = conn.getErrorStream();
                throw new Exception(XmlParser.getErrorMessage(errorInputStream));
            }
            // The list is parsed from the body after it is read fully into a String.
            String s = HttpCommonService.inputStreamToString(conn.getInputStream());
            InputStream myIn = HttpCommonService.stringToInputStream(s);
            list = XmlParser.listUploadParts(myIn);
        } finally {
            conn.disconnect();
        }
        return list;
    }

    /**
     * 获取最优节点
     * 
     * @throws Exception
     */

    public String getBestNode(String bucketName, String objectName) throws Exception {

        // The lookup always goes to host, with ?bestnode added to the object path; the upload,
        // append and part methods call this before each transfer.
        URL url = new URL(host + "/" + bucketName + "/" + objectName + "?bestnode");

        Date date = new Date();
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // 定义HTTP请求信息
        conn.setRequestMethod("GET");

        conn.setRequestProperty("Accept-Charset", "UTF-8");
        conn.setRequestProperty("Date", date.toGMTString());

        // Type 20 is not hashed and carries no map, so the signature covers method, date and the
        // ?bestnode uri.
        conn.setRequestProperty("Authorization",
                getAuthorization("GET", date, bucketName, 20, bucketName + "/" + objectName + "?bestnode", null, null, null));
        conn.connect();
        String bestNode = null;
        InputStream myIn = null;
        InputStream errorInputStream = null;
        InputStream inPutStream = null;
        BufferedReader in = null;
        try {
            if (conn.getResponseCode() >= 400) {
                errorInputStream = conn.getErrorStream();
                throw new Exception(XmlParser.getErrorMessage(errorInputStream));
            }
            inPutStream = conn.getInputStream();

            StringBuffer xmlBuffer = new StringBuffer();

            in = new BufferedReader(new InputStreamReader(inPutStream, "utf-8"));
            String inputLine = "";
            while ((inputLine = in.readLine()) != null) {
                xmlBuffer.append(inputLine);
            }
            conn.disconnect();
            String tempStr = xmlBuffer.toString();
            myIn = new ByteArrayInputStream(tempStr.getBytes("utf-8"));
            bestNode = XmlParser.getBestNode(myIn);
        } finally {
            if (errorInputStream != null) {
                errorInputStream.close();
            }
            conn.disconnect();
            if (myIn != null) {
                myIn.close();
            }
            if (inPutStream != null) {
                inPutStream.close();
            }
            if (in != null) {
                in.close();
            }
        }

        return bestNode;
    }

    public byte[] getImage(String bucketName, String objectName, String width, String height, String picFormat)
            throws Exception {

        Date date = new Date();
        // The same string is both the URL path after host and the value given to the signer, so
        // both stay consistent.
        String requestStr = bucketName + "/" + objectName + "?image";

        // Empty or null width and height are left out. With width "100", height "" and no format,
        // the string is "b/o?image&w=100&format=0".
        if (width != null && !width.equals("")) {
            requestStr = requestStr + "&w=" + width;
        }
        if (height != null && !height.equals("")) {
            requestStr = requestStr + "&h=" + height;
        }

        if (picFormat != null && !picFormat.equals("")) {
            requestStr = requestStr + "&format=" + picFormat;
        } else {
            // The format parameter is always present: "0" is sent when none is given.
            requestStr = requestStr + "&format=0";
        }

        // 设置URI、头域、自定义参数
        URL url = new URL(host + "/" + requestStr);

        String method = "GET";
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod(method);
        conn.setRequestProperty("Date", date.toGMTString());
        conn.setDoInput(true);
        // This call signs through HttpVerifyProcess with the operation name "getImage" and no
        // body, not through this class's getAuthorization.
        conn.setRequestProperty("Authorization",
                HttpVerifyProcess.getAuthorization(acessKey, secretKey, method, date, bucketName, "getImage", requestStr, null, null, null, null));
        // Status handling and reading the response are done by getObjectHttpErrorProcess; its
        // result is cast to byte[] for the image data.
        return (byte[]) HttpCommonService.getObjectHttpErrorProcess(conn, "getImage");

    }

    public void manualRecord(String bucketName, String objectName, String userName, String pwd, String streamUrl)
            throws Exception {

        Date date = new Date();
        String requestStr = bucketName + "/" + objectName + "?realtime";
        URL url = new URL(host + "/" + requestStr);
        String method = "POST";
        // The same XML string is passed to the signer as the body argument and written as the
        // request body, so the signed content and the bytes sent agree.
        String requestXml = XmlStrProcess.getManualRecordRequestXml(userName, pwd, streamUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod(method);
        conn.setRequestProperty("Date", date.toGMTString());
        // 发送参数至服务端
        conn.setDoInput(true);
        conn.setDoOutput(true);
        // Signed under the operation name "manualRecord" with the request XML as body.
        conn.setRequestProperty("Authorization",
                HttpVerifyProcess.getAuthorization(acessKey, secretKey, method, date, bucketName, "manualRecord", requestStr, null, null, null, requestXml));
        OutputStream outputStream = null;
        try {
            outputStream = conn.getOutputStream();
            // The body is sent as UTF-8, the charset its declaration names and the signature hashes.
            outputStream.write(requestXml.getBytes("UTF-8"));
            outputStream.flush();

        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            if (outputStream != null) {
                outputStream.close();
            }
        }
        // The status is checked only after the body stream is closed; httpErrorProcess receives
        // the label "manualRecord".
        HttpCommonService.httpErrorProcess(conn, "manualRecord");
    }

    public void manualAddRecord(String bucketName, String objectName, String userName, String pwd, String streamUrl)
            throws Exception {
        Date date = new Date();
        // Follows the same steps as manualRecord, but against the ?history sub-resource and with
        // the XML built by getManualAddRecordRequestXml.
        String requestStr = bucketName + "/" + objectName + "?history";

        URL url = new URL(host + "/" + requestStr);

        String method = "POST";
        String requestXml = XmlStrProcess.getManualAddRecordRequestXml(userName, pwd, streamUrl);

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // 定义HTTP请求信息
        conn.setRequestMethod(method);
        conn.setRequestProperty("Date", date.toGMTString());

        // 发送参数至服务端
        conn.setDoInput(true);
        conn.setDoOutput(true);
        // Signed under the operation name "manualAddRecord", again with the exact XML that is
        // sent.
        conn.setRequestProperty("Authorization", HttpVerifyProcess.getAuthorization(acessKey, secretKey, method, date,
                bucketName, "manualAddRecord", requestStr, null, null, null, requestXml));
        OutputStream outputStream = null;
        try {
            outputStream = conn.getOutputStream();
            outputStream.write(requestXml.getBytes("UTF-8"));
            outputStream.flush();

        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            if (outputStream != null) {
                outputStream.close();
            }
        }

        HttpCommonService.httpErrorProcess(conn, "manualAddRecord");
    }

    public void stopManualRecord(String bucketName, String objectName) throws Exception {

        Date date = new Date();
        // A DELETE on ?record with no body; the signature has no XML argument.
        String requestStr = bucketName + "/" + objectName + "?record";

        URL url = new URL(host + "/" + requestStr);

        String method = "DELETE";

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // 定义HTTP请求信息
        conn.setRequestMethod(method);
        conn.setRequestProperty("Date", date.toGMTString());

        // 发送参数至服务端
        conn.setDoInput(true);

        conn.setRequestProperty("Authorization", HttpVerifyProcess.getAuthorization(acessKey, secretKey, method, date,
                bucketName, "stopManualRecord", requestStr, null, null, null, null));

        // There is no explicit connect: HttpURLConnection connects on its own when the response is
        // first read.
        HttpCommonService.httpErrorProcess(conn, "stopManualRecord");
    }

    public String queryTaskStatus(String bucketName, String objectName) throws Exception {

        Date date = new Date();
        String requestStr = bucketName + "/" + objectName + "?recordstatus";
        URL url = new URL(host + "/" + requestStr);
        String method = "GET";
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // 定义HTTP请求信息
        conn.setRequestMethod(method);
        conn.setRequestProperty("Date", date.toGMTString());

        // 发送参数至服务端
        conn.setDoInput(true);
        // A zero Content-Length is set explicitly even though the GET has no body.
        conn.setRequestProperty("Content-Length", "0");
        conn.setRequestProperty("Authorization", HttpVerifyProcess.getAuthorization(acessKey, secretKey, method, date,
                bucketName, "queryTaskStatus", requestStr, null, null, null, null));

        // The String that httpErrorProcess returns for this connection is passed back unchanged as
        // the status answer.
        return HttpCommonService.httpErrorProcess(conn, "queryTaskStatus");
    }

    public String queryTaskList(String bucketName) throws Exception {

        Date date = new Date();
        // This request is bucket-level: the string has no object part, so the path is
        // "bucket?realtimelist".
        String requestStr = bucketName + "?realtimelist";

        URL url = new URL(host + "/" + requestStr);
        String method = "GET";

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        // 定义HTTP请求信息
        conn.setRequestMethod(method);
        conn.setRequestProperty("Date", date.toGMTString());

        // 发送参数至服务端
        conn.setDoInput(true);

        conn.setRequestProperty("Authorization", HttpVerifyProcess.getAuthorization(acessKey, secretKey, method, date,
                bucketName, "queryTaskList", requestStr, null, null, null, null));

        return HttpCommonService.httpErrorProcess(conn, "queryTaskList");
    }

    public Object[] getVideoByTime(String bucketName, String objectName, String startTime, String endTime,
            String outputformat) throws Exception {

        Date date = new Date();
        String requestStr = bucketName + "/" + objectName + "?stream";
        // Empty or null times are left out. Start "s", end "e" and format "f" give
        // "b/o?stream&starttime=s&endtime=e&outputformat=f".
        if (startTime != null && !startTime.equals("")) {
            requestStr = requestStr + "&starttime=" + startTime;
        }
        if (endTime != null && !endTime.equals("")) {
            requestStr = requestStr + "&endtime=" + endTime;
        }
        // outputformat is always appended; a null value becomes the text "null" through string
        // concatenation.
        requestStr = requestStr + "&outputformat=" + outputformat;
        URL url = new URL(host + "/" + requestStr);

        String method = "GET";

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // 定义HTTP请求信息
        conn.setRequestMethod(method);
        conn.setRequestProperty("Date", date.toGMTString());
        conn.setDoInput(true);

        // Signed under the operation name "queryVideoByTime", which is the label used for this
        // method.
        conn.setRequestProperty("Authorization", HttpVerifyProcess.getAuthorization(acessKey, secretKey, method, date,
                bucketName, "queryVideoByTime", requestStr, null, null, null, null));
        InputStream errorInputStream = null;
        // Reading the status sends the request. On failure the error body and connection are
        // closed before the exception leaves.
        if (conn.getResponseCode() >= 400) {
            try {
                errorInputStream = conn.getErrorStream();
                throw new Exception(XmlParser.getErrorMessage(errorInputStream));

            } finally {
                if (errorInputStream != null) {
                    errorInputStream.close();
                }

                conn.disconnect();
            }
        }

        // As in downloadObject, the open stream and its connection are returned as elements 0 and
        // 1, and the caller has to close both.
        InputStream inPutStream = conn.getInputStream();

        Object[] oArray = new Object[2];
        oArray[0] = inPutStream;
        oArray[1] = conn;
        return oArray;

    }

    public void sendTranscodeTask(String bucketName, String objectName,
            List<TranscodeProgressRequest> transcodeProgressRequestList) throws Exception {

        Date date = new Date();
        String requestStr = bucketName + "/" + objectName + "?transcode";

        URL url = new URL(host + "/" + requestStr);

        String method = "POST";

        // The task list is serialised to XML once; that one string is both signed and written, as
        // UTF-8.
        String requestXml = XmlStrProcess.getSendTranscodeTaskRequestXml(transcodeProgressRequestList);

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // 定义HTTP请求信息
        conn.setRequestMethod(method);
        conn.setRequestProperty("Date", date.toGMTString());

        // 发送参数至服务端
        conn.setDoInput(true);

        conn.setDoOutput(true);

        // Signed under "sendTranscodeTask" with the request XML as body.
        conn.setRequestProperty("Authorization", HttpVerifyProcess.getAuthorization(acessKey, secretKey, method, date,
                bucketName, "sendTranscodeTask", requestStr, null, null, null, requestXml));
        OutputStream outputStream = null;
        try {
            outputStream = conn.getOutputStream();
            outputStream.write(requestXml.getBytes("UTF-8"));
            outputStream.flush();

        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            if (outputStream != null) {
                outputStream.close();
            }
        }
        HttpCommonService.httpErrorProcess(conn, "sendTranscodeTask");
    }

    public void deleteTranscodeTask(String bucketName, String objectName) throws Exception {

        Date date = new Date();
        // Uses the same ?transcode sub-resource as sendTranscodeTask and queryTranscode; the HTTP
        // method alone selects the deletion.
        String requestStr = bucketName + "/" + objectName + "?transcode";

        URL url = new URL(host + "/" + requestStr);

        String method = "DELETE";

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // 定义HTTP请求信息
        conn.setRequestMethod(method);
        conn.setRequestProperty("Date", date.toGMTString());

        // 发送参数至服务端
        conn.setDoInput(true);

        conn.setRequestProperty("Authorization", HttpVerifyProcess.getAuthorization(acessKey, secretKey, method, date,
                bucketName, "deleteTranscodeTask", requestStr, null, null, null, null));

        HttpCommonService.httpErrorProcess(conn, "deleteTranscodeTask");
    }

    public List<TranscodeProgressResponse> queryTranscode(String bucketName, String objectName) throws Exception {

        Date date = new Date();
        String requestStr = bucketName + "/" + objectName + "?transcode";
        URL url = new URL(host + "/" + requestStr);
        String method = "GET";
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // 定义HTTP请求信息
        conn.setRequestMethod(method);
        conn.setRequestProperty("Date", date.toGMTString());

        // 发送参数至服务端
        conn.setDoInput(true);
        // As in queryTaskStatus, a GET is sent with an explicit zero Content-Length.
        conn.setRequestProperty("Content-Length", "0");
        conn.setRequestProperty("Authorization", HttpVerifyProcess.getAuthorization(acessKey, secretKey, method, date,
                bucketName, "queryTranscode", requestStr, null, null, null, null));

        // getObjectHttpErrorProcess produces the parsed result, cast here to a list of progress
        // responses.
        return (List<TranscodeProgressResponse>) HttpCommonService.getObjectHttpErrorProcess(conn, "queryTranscode");
    }

    public String getSecretKey() {
        return secretKey;
    }

    /**
     * Later signatures use the new secret; one already placed in a connection's header is not
     * changed.
     */
    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getAcessKey() {
        return acessKey;
    }

    public void setAcessKey(String acessKey) {
        this.acessKey = acessKey;
    }

    /**
     * Builds the XML request body for a type code: 0 create, 4 copy, 5 read parameters, 6 ACL, 8
     * metadata change, 9 version, 17 multipart completion. Any other code gives only the XML
     * declaration line. Values are inserted as given, without escaping. The signer calls this too,
     * so the body sent and the body hashed stay the same only while both are built from the same
     * map and list.
     */
    public String getCreateBucketBody(int type, Map params, List list) {
        StringBuffer sb = new StringBuffer("");
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");

        if (type == 0) {
            sb.append("<CreateObjectConfiguration>\r\n");
            if (params.get("acl") != null) {
                sb.append("<Acl>");
                sb.append(params.get("acl"));
                sb.append("</Acl>\r\n");

            }
            if (params.get("storageclass") != null) {
                sb.append("<StorageClass>");
                sb.append(params.get("storageclass"));
                sb.append("</StorageClass>\r\n");
            }
            if (params.get("userinfo") != null) {
                Map userinfoMap = (Map) params.get("userinfo");
                // The count element equals the map's entry count. The pairs follow in the map's
                // iteration order, with each value written through its toString.
                sb.append("<KeyValueCount>" + userinfoMap.size() + "</KeyValueCount>\r\n");
                sb.append("<UserDefinedMetaData>\r\n");

                Set set = userinfoMap.entrySet();
                Iterator i = set.iterator();
                while (i.hasNext()) {
                    Map.Entry<String, String> entry1 = (Map.Entry<String, String>) i.next();
                    sb.append("<KeyValuePair>\r\n");
                    sb.append("<Key>" + entry1.getKey() + "</Key>\r\n");
                    sb.append("<Value>" + entry1.getValue() + "</Value>\r\n");
                    sb.append("</KeyValuePair>\r\n");

                }

                sb.append("</UserDefinedMetaData>\r\n");
            }

            sb.append("</CreateObjectConfiguration>\r\n");
        } else if (type == 4) {
            sb.append("<CopyObjectConfiguration>\r\n");
            if (params.get("sourcebucket") != null) {
                sb.append("<CopySource>");
                // Copy source is written as "/bucket/object" from the sourcebucket and
                // sourceobject keys, and only when sourcebucket is set.
                sb.append("/" + params.get("sourcebucket") + "/" + params.get("sourceobject"));
                sb.append("</CopySource>\r\n");
            }

            if (params.get("userinfo") != null) {
                Map userinfoMap = (Map) params.get("userinfo");
                sb.append("<KeyValueCount>" + userinfoMap.size() + "</KeyValueCount>\r\n");
                sb.append("<UserDefinedMetaData>\r\n");

                Set set = userinfoMap.entrySet();
                Iterator i = set.iterator();
                while (i.hasNext()) {
                    Map.Entry<String, String> entry1 = (Map.Entry<String, String>) i.next();
                    sb.append("<KeyValuePair>\r\n");
                    sb.append("<Key>" + entry1.getKey() + "</Key>\r\n");
                    sb.append("<Value>" + entry1.getValue() + "</Value>\r\n");
                    sb.append("</KeyValuePair>\r\n");

                }

                sb.append("</UserDefinedMetaData>\r\n");
            }
            sb.append("</CopyObjectConfiguration>\r\n");
        } else if (type == 5) {
            sb.append("<GetObjectParam>\r\n");
            if (params.get("startpos") != null) {
                sb.append("<StartPos>" + params.get("startpos") + "</StartPos>\r\n");

            }
            if (params.get("length") != null) {
                sb.append("<Length>" + params.get("length") + "</Length>\r\n");
            }
            if (params.get("version") != null) {
                sb.append("<VersionId>" + params.get("version") + "</VersionId>\r\n");
            }

            sb.append("</GetObjectParam>\r\n");

        } else if (type == 6) {
            sb.append("<AclConfiguration>\r\n");
            // The acl element is written whether or not the key is present; a missing acl yields
            // "<Acl>null</Acl>".
            sb.append("<Acl>" + params.get("acl") + "</Acl>\r\n");
            sb.append("</AclConfiguration>\r\n");
        } else if (type == 8) {
            sb.append("<ModifyObjectConfiguration>\r\n");
            if (params.get("acl") != null) {
                sb.append("<Acl>" + params.get("acl") + "</Acl>\r\n");
            }
            if (params.get("expiration") != null) {
                sb.append("<Expiration>" + params.get("expiration") + "</Expiration>\r\n");
            }
            if (params.get("storageclass") != null) {
                sb.append("<StorageClass>" + params.get("storageclass") + "</StorageClass>\r\n");
            }
            if (params.get("userinfo") != null) {
                Map userinfoMap = (Map) params.get("userinfo");
                sb.append("<KeyValueCount>" + userinfoMap.size() + "</KeyValueCount>\r\n");
                sb.append("<UserDefinedMetaData>\r\n");
                Set set = userinfoMap.entrySet();
                Iterator i = set.iterator();
                while (i.hasNext()) {
                    Map.Entry<String, String> entry1 = (Map.Entry<String, String>) i.next();
                    sb.append("<KeyValuePair>\r\n");
                    sb.append("<Key>" + entry1.getKey() + "</Key>\r\n");
                    sb.append("<Value>" + entry1.getValue() + "</Value>\r\n");
                    sb.append("</KeyValuePair>\r\n");

                }
                sb.append("</UserDefinedMetaData>\r\n");

            }
            sb.append("</ModifyObjectConfiguration>\r\n");
        } else if (type == 9) {
            // Type 9 has no wrapper element, so without a version the body is only the declaration
            // line.
            if (params.get("version") != null) {
                sb.append("<Version>\r\n");
                sb.append("<VersionID>" + params.get("version") + "</VersionID>\r\n");
                sb.append("</Version>\r\n");

            }

        } else if (type == 17) {
            sb.append("<CompleteMultipartUpload>\r\n");
            // The total is the list size, not the highest part number, so parts 1, 2 and 5 give a
            // total of 3.
            sb.append("<TotalPartNum>" + list.size() + "</TotalPartNum>\r\n");

            for (int i = 0; i < list.size(); i++) {
                PartInfo pi = (PartInfo) list.get(i);
                sb.append("<Part>\r\n");
                sb.append("<PartNumber>" + pi.getPartNumber() + "</PartNumber>\r\n");
                sb.append("<PartSize>" + pi.getPartSize() + "</PartSize>\r\n");
                if (pi.geteTag() != null && !pi.geteTag().equals("")) {
                    sb.append("<ETag>" + pi.geteTag() + "</ETag>\r\n");
                }
                sb.append("</Part>\r\n");
            }
            sb.append("</CompleteMultipartUpload>\r\n");

        }
        return sb.toString();
    }

    /**
     * Assembles the text to be signed, one field per line: method, base64 MD5 or empty, content
     * type or empty, GMT date or empty, the value of each x-hcs- entry or a single blank line,
     * then "/" + uri. For a PUT with no headers on "b/o" this is "PUT\n<md5>\n\n<date>\n\n/b/o".
     */
    public String getCreateBucketStrSign(String method, String bucketName, Date date, int type, String uri, Map map,
            byte[] buffer, List list) {
        StringBuffer sb = new StringBuffer("");
        sb.append(method);
        sb.append("\n");
        // 数据上传类请求对数据内容取MD5，其余部分请求类型对生成的请求body取MD5
        if (type == 3 || type == 15 || type == 21
                || type == 22 || type == 24) {

            sb.append(new String(BucketUtils.base64Encode(BucketUtils.MD5(buffer).getBytes())));
        } else if (type != 1 && type != 2 && type != 7
                && type != 4 && type != 5 && type != 9
                && type != 10 && type != 14
                && type != 16 && type != 11
                && type != 18 && type != 20
                && type != 23 && type != 25 && type != 26
                && type != 27 && type != 28
                && type != 29) {
            sb.append(new String(BucketUtils.base64Encode(BucketUtils.MD5(getCreateBucketBody(type, map, list)).getBytes())));
        }

        sb.append("\n");
        String contentType = "";
        if (map != null) {
            // "Content-Type" wins over "content-type" when both are present, matching the
            // normalised key that the upload methods add.
            if ((map.get("Content-Type") != null || map.get("content-type") != null)) {
                contentType = (String) (map.get("Content-Type") == null ? map.get("content-type") : map.get("Content-Type"));
                sb.append(contentType);
            }
        }
        sb.append("\n");
        if (date != null) {
            sb.append(date.toGMTString());
        }

        sb.append("\n");
        // Only values are signed, not key names, in the map's iteration order; for a HashMap that
        // order can differ from the order in which headers were set.
        if (map != null) {
            Set set = map.entrySet();
            int num = 0;
            if (set.size() > 0) {
                Iterator i = set.iterator();
                while (i.hasNext()) {
                    Map.Entry<String, String> entry1 = (Map.Entry<String, String>) i.next();
                    String key = entry1.getKey();
                    Object value = entry1.getValue();
                    if (key.startsWith("x-hcs-")) {
                        num++;
                        sb.append(value + "\n");
                    }
                }
            }
            // With no x-hcs- entries, or an empty or null map, a single blank line takes the place
            // of the header values, so the line count stays fixed.
            if (num == 0) {
                sb.append("\n");
            }
        } else {
            sb.append("\n");
        }
        // A null uri signs as "/"; otherwise the uri is given without its leading slash and gets
        // one here.
        if (uri != null) {
            sb.append("/" + uri);
        } else {
            sb.append("/");
        }
        return sb.toString();
    }

    /**
     * The header value has the form "hikcstor <access key>:<signature>", where the signature is
     * the base64 of HMAC-SHA1 over getCreateBucketStrSign's text, keyed with the secret.
     */
    public String getAuthorization(String method, Date date, String bucketName, int type, String uri, Map map,
            byte[] buffer, List<PartInfo> list) throws Exception {
        StringBuffer sb = new StringBuffer("");
        sb.append("hikcstor");
        sb.append(" ");
        sb.append(acessKey);
        sb.append(":");
        sb.append(new String(BucketUtils
                .base64Encode(
                        BucketUtils.HmacSHA1Encrypt(getCreateBucketStrSign(method, bucketName, date, type, uri, map, buffer, list), secretKey))));
        return sb.toString();
    }
    
    
    /**
     * Encodes only runs of characters above 0xFF, which URLEncoder converts with the given
     * charset; everything at or below 0xFF, including spaces, '/' and Latin-1 letters, is copied
     * unchanged. With "UTF-8", the input "a" + U+4E2D + "b" becomes "a%E4%B8%ADb".
     */
    public  String encodeURL(String url, String encode) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();

        StringBuilder noAsciiPart = new StringBuilder();
        for (int i = 0; i < url.length(); ++i) {
            char c = url.charAt(i);

            // Characters above 0xFF are collected so that a run is encoded in one call; surrogate
            // pairs stay together because both halves are above 0xFF.
            if (c > 0xFF) {
                noAsciiPart.append(c);
            } else {
                // A pending run is flushed by the next character at or below 0xFF, or after the loop.
                if (noAsciiPart.length() != 0) {
                    sb.append(URLEncoder.encode(noAsciiPart.toString(), encode));
                    noAsciiPart.delete(0, noAsciiPart.length());
                }
                sb.append(c);
            }
        }
        // A run that reaches the end of the input has no following character to trigger the
        // encoding, so it is encoded here.
        if (noAsciiPart.length() != 0) {
            sb.append(URLEncoder.encode(noAsciiPart.toString(), encode));
        }

        return sb.toString();
    }
}
