/*
 * Client for a bucket storage HTTP service. Each public operation builds a URL from host, bucket
 * name and an optional query, stamps a Date header, signs the request and sends it through
 * HttpURLConnection. A status of 300 or above becomes an Exception, whose message usually comes
 * from XmlParser. Signing runs getAuthorization, then getCreateBucketStrSign, then
 * getCreateBucketBody; an int type code picks the body shape and whether the body's MD5 is signed.
 * The same Date instance must feed both the Date header and the signature so the two texts match;
 * the only other state is the host and keys set once in the constructor.
 */
package com.hikvision.ivms.hikcstor.service;

import com.hikvision.ivms.hikcstor.utils.BucketUtils;
import com.hikvision.ivms.hikcstor.utils.XmlParser;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.List;

public class JBucketService {
	/**
	 * 服务端地址
	 */
	private String host;
	/**
	 * 散列值名称
	 */
	private final static String MAC_NAME = "HmacSHA1";
	/**
	 * 加密编码
	 */
	private final static String ENCODING = "UTF-8";
	/**
	 * 访问键值
	 */
	private String acessKey;
	/**
	 * 密钥
	 */
	private String secretKey;
	
	public  JBucketService(String host,String acessKey,String secretKey){
		this.host=host;
		this.acessKey=acessKey;
		this.secretKey=secretKey;
	}
	/**
	 * 创建一个桶
	 * 
	 * @param bucketName 桶的名字
	 * @param size 桶的大小
	 * @param locationConstraint 位置约束
	 * @param Acl 权限
	 * @param cycle 生命周期
	 * @return 1：创建成功
	 * @throws Exception 
	 */
	public int createBucket(String bucketName,long size,String locationConstraint,String Acl,int cycle) throws Exception{
		URL url = new URL(host+"/"+bucketName);
		Date date=new Date();

		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// Type 0 with the same size, location, Acl and cycle arguments as the signature call
		// below, so the body sent and the body whose MD5 is signed are identical XML; any
		// difference changes the signed MD5 line.
		String body=getCreateBucketBody(size,locationConstraint,Acl,0,cycle);
		// The body is sent as UTF-8, as its declaration says, so its length is counted in UTF-8
		// bytes.
		conn.setRequestProperty("Content-Length",body.getBytes("UTF-8").length+"");
		conn.setRequestMethod("PUT");
		// The header text must equal the date line in the string to sign, so both come from
		// toGMTString on this one Date object.
		conn.setRequestProperty("Date",date.toGMTString());
		// uri is the bare bucket name, so the signed resource is "/"+bucketName, and type 0 makes
		// the body MD5 part of the signature.
		conn.setRequestProperty("Authorization",getAuthorization("PUT", date, bucketName,size, locationConstraint, Acl,0,bucketName,cycle));
		conn.setDoOutput(true);
		OutputStream outputStream = conn.getOutputStream();
		OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream, "UTF-8");
		
		outputStreamWriter.write(body);
		outputStreamWriter.flush();
		
		InputStream errorInputStream=null;
		try {
			// getResponseCode completes the request and reads the status; any code of 300 or more,
			// redirects included, is treated as failure.
			if(conn.getResponseCode()>=300){
				errorInputStream = conn.getErrorStream();
				
				throw new Exception(XmlParser.getErrorMessage(errorInputStream)); 
			}
		} finally{
			if(errorInputStream!=null)
			errorInputStream.close();
			outputStreamWriter.close();
			conn.disconnect();
		}
		
		// Any status below 300 yields 1; failures reach the caller only as exceptions.
		return 1;
	}
	
	/**
	 * 设置和修改桶的大小
	 * 
	 * @param bucketName 桶的名字
	 * @param size 桶的大小
	 * @return 1：修改成功
	 * @throws Exception 
	 */
	public int setBucketSize(String bucketName,long size) throws Exception{
		// The size appears both in the query and in the signed uri; bucket "b" with size 1024
		// signs the resource "/b?size=1024".
		URL url = new URL(host+"/"+bucketName+"?size="+size);
		Date date=new Date();
		
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// No body is written here; type 1 is in the list that skips the MD5, so the signed string
		// keeps an empty MD5 line.
		conn.setRequestProperty("Content-Length","0");
		conn.setRequestMethod("PUT");
		conn.setRequestProperty("Date",date.toGMTString());
		conn.setRequestProperty("Authorization",this.getAuthorization("PUT", date, bucketName, size, null, null, 1,bucketName+"?size="+size,0));
		conn.connect();
		
		InputStream errorInputStream=null;
		try{
			if(conn.getResponseCode()>=300){
				errorInputStream = conn.getErrorStream();
				
				throw new Exception(XmlParser.getErrorMessage(errorInputStream)); 
			}
		}finally{
			if(errorInputStream!=null)
				errorInputStream.close();
			conn.disconnect();
		}
		
		return 1;
	}
	
	/**
	 * 修改桶Acl权限
	 * 
	 * @param bucketName 桶的名字
	 * @param Acl Acl权限
	 * @return 1：修改成功
	 * @throws Exception 
	 */
	public int setBucketAcl(String bucketName,String Acl) throws Exception{
		URL url = new URL(host+"/"+bucketName+"?acl");
		Date date=new Date();

		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// Type 2 builds an AclConfiguration holding only the Acl, so the size and lifecycle passed
		// are ignored.
		String body=getCreateBucketBody(0,null,Acl,2,0);
		conn.setRequestProperty("Content-Length",body.getBytes("UTF-8").length+"");
		conn.setRequestMethod("PUT");
		conn.setRequestProperty("Date",date.toGMTString());
		// Type 2 is not skipped by the MD5 check, so this body's MD5 is signed together with the
		// resource "/"+bucketName+"?acl".
		conn.setRequestProperty("Authorization",getAuthorization("PUT", date, bucketName,0, null, Acl,2,bucketName+"?acl",0));
		conn.setDoOutput(true);
		OutputStream outputStream = conn.getOutputStream();
		OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream, "UTF-8");
		
		outputStreamWriter.write(body);
		outputStreamWriter.flush();
		
		InputStream errorInputStream=null;
		try {
			if(conn.getResponseCode()>=300){
				errorInputStream = conn.getErrorStream();
				
				throw new Exception(XmlParser.getErrorMessage(errorInputStream)); 
			}
		} finally{
			if(errorInputStream!=null)
			errorInputStream.close();
			outputStreamWriter.close();
			conn.disconnect();
		}
		
		return 1;
	}
	
	/**
	 * 查看一个桶的信息
	 * 
	 * @param bucketName 桶的名字
	 * @return Bucket 桶的信息
	 * @throws Exception
	 */
	public Bucket getBucketInfo(String bucketName) throws Exception{
		// Type 3 read with no body; the "?property" query is part of the signed resource.
		URL url = new URL(host+"/"+bucketName+"?property");

		Date date=new Date();
		
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("GET");
		conn.setRequestProperty("Accept-Charset", "UTF-8");   
		conn.setRequestProperty("Date",date.toGMTString());
		conn.setDoInput(true);
		conn.setRequestProperty("Authorization",getAuthorization("GET", date, bucketName,0, null, null,3,bucketName+"?property",0));
		conn.connect();
		
		
		Bucket bucket=null;
		
		InputStream errorInputStream=null;
		InputStream inPutStream=null;
		BufferedReader in=null;
		try {
			if(conn.getResponseCode()>=300){
				errorInputStream = conn.getErrorStream();
				
				throw new Exception(XmlParser.getErrorMessage(errorInputStream)); 
			}

			inPutStream = conn.getInputStream();

			StringBuffer xmlBuffer = new StringBuffer();

			String tempStr; 

			in = new BufferedReader(new InputStreamReader(inPutStream,"utf-8")); 
			// readLine drops line terminators, so the XML handed to the parser is the response
			// joined without its line breaks.
			while ((tempStr = in.readLine()) != null) { 
				xmlBuffer.append(tempStr);  
			} 

			tempStr = xmlBuffer.toString();

			// The joined text is turned back into UTF-8 bytes because XmlParser reads from a
			// stream.
			InputStream myIn = new ByteArrayInputStream(tempStr.getBytes("utf-8"));  
			bucket=XmlParser.parserBucketInforXml(myIn);
			
		} finally{
			if(errorInputStream!=null)
			errorInputStream.close();
			if(inPutStream!=null)
			inPutStream.close();
			if(in!=null)
				in.close();
			conn.disconnect();
		}
		
		return bucket;
	}
	
	/**
	 * 查看一个用户下的所有桶信息
	 * 
	 * @return List<Bucket> 用户下的所有桶信息
	 * @throws Exception
	 */
	public List<Bucket> listBuckets() throws Exception{
		// The root path lists all buckets; uri null makes the signed resource "/" and type 4 skips
		// the MD5.
		URL url = new URL(host+"/");

		Date date=new Date();
		
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("GET");
		conn.setRequestProperty("Accept-Charset", "UTF-8");   
		conn.setRequestProperty("Date",date.toGMTString());
		conn.setRequestProperty("Authorization",getAuthorization("GET", date, null,0, null, null,4,null,0));
		conn.connect();
		
		// On this path the failure message carries only the status code; the error body is not
		// read.
		if(conn.getResponseCode()>=300){
			conn.disconnect();
			throw new Exception("HTTP Request is not success, Response code is " + conn.getResponseCode()); 
		}
		InputStream inPutStream = conn.getInputStream();

		StringBuffer xmlBuffer = new StringBuffer();

		String tempStr; 
		// The whole response body is read before the try block, so its parsing below works on the
		// in-memory copy.
		BufferedReader in = new BufferedReader(new InputStreamReader(inPutStream,"utf-8")); 
		
		while ((tempStr = in.readLine()) != null) { 
			xmlBuffer.append(tempStr);  
		} 

		tempStr = xmlBuffer.toString();
		
		InputStream myIn = new ByteArrayInputStream(tempStr.getBytes("utf-8")); 
		
		List<Bucket> results=null;
		InputStream errorInputStream=null;
		try {
			if(conn.getResponseCode()>=300){
				errorInputStream = conn.getErrorStream();
				throw new Exception(XmlParser.getErrorMessage(errorInputStream)); 
			}
			results= XmlParser.parserBucketListXml(myIn);
			
		} finally{
			if(errorInputStream!=null)
				errorInputStream.close();
			inPutStream.close();
			in.close();
			if(myIn!=null)
			myIn.close();
			in.close();
			conn.disconnect();
		}
		
		return results;
	}
	
	/**
	 * 删除一个桶
	 * 
	 * @param bucketName 桶的名字
	 * @return 1：删除成功
	 * @throws Exception 
	 */
	public int deleteBucket(String bucketName) throws Exception{
		// Type 5 skips the MD5 and signs the resource "/"+bucketName; no body is sent.
		URL url = new URL(host+"/"+bucketName);
		Date date=new Date();
		
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("DELETE");
		conn.setRequestProperty("Date",date.toGMTString());
		conn.setRequestProperty("Authorization",getAuthorization("DELETE", date, null,0, null, bucketName,5,bucketName,0));
		conn.connect();
		
		InputStream errorInputStream=null;
		try {
			if(conn.getResponseCode()>=300){
				errorInputStream = conn.getErrorStream();
				
				throw new Exception(XmlParser.getErrorMessage(errorInputStream)); 
			}
		} finally{
			if(errorInputStream!=null)
				errorInputStream.close();
			conn.disconnect();
		}
		
		return 1;
	}	
	
	/**
	 * 设置生命周期
	 * 
	 * @param bucketName 桶的名字
	 * @param lifecycle 生命周期
	 * @return 1：设置成功
	 * @throws Exception 
	 */
	public int setBucketLifecycle(String bucketName,int lifecycle) throws Exception{

		// The lifecycle value travels in the query, and type 7 keeps the MD5 line empty because no
		// body is written.
		URL url = new URL(host+"/"+bucketName+"?lifecycle="+lifecycle);
		Date date=new Date();

		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("PUT");
		conn.setRequestProperty("Date",date.toGMTString());
		conn.setRequestProperty("Authorization",getAuthorization("PUT", date, bucketName,0, null, null,7,bucketName+"?lifecycle="+lifecycle,lifecycle));
		conn.connect();
		
		
		InputStream errorInputStream=null;
		try{
			if(conn.getResponseCode()>=300){
				errorInputStream = conn.getErrorStream();
				
				throw new Exception(XmlParser.getErrorMessage(errorInputStream)); 
			}
		}finally{
			if(errorInputStream!=null)
				errorInputStream.close();
			conn.disconnect();
		}
		
		return 1;
	}
	
	/**
	 * 获取桶相关请求的Body
	 * 
	 * @param size 桶的大小
	 * @param locationConstraint 位置约束
	 * @param Acl 访问权限
	 * @param type 类型
	 * @param lifecycle 生命周期
	 * @return Body xml
	 */
	public String getCreateBucketBody(long size,String locationConstraint,String Acl,int type,int lifecycle){
		
		// type picks the root element: 0 for create, 1 for size, 2 for Acl, 7 for cycle; any other
		// value returns only the XML declaration. Every line ends in CRLF, which counts toward
		// Content-Length and the signed MD5.
		StringBuffer sb=new StringBuffer("");
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
		if(type==0){
			
			sb.append("<CreateBucketConfiguration>\r\n");
			// Acl and LocationConstraint are left out when null or blank, Cycle when negative,
			// while Size is always written; Acl "private", location null, cycle 30 and size 100
			// give Acl, Cycle 30 and Size 100 elements.
			if(Acl!=null&&Acl.trim().length()>0){
				sb.append("<Acl>");
				sb.append(Acl);
				sb.append("</Acl>\r\n");
			}
				
			if(locationConstraint!=null&&locationConstraint.trim().length()>0){
				sb.append("<LocationConstraint>");
				sb.append(locationConstraint);
				sb.append("</LocationConstraint>\r\n");
			}
			if(lifecycle>=0)
				sb.append("<Cycle>"+lifecycle+"</Cycle>\r\n");
			sb.append("<Size>");
			sb.append(size);
			sb.append("</Size>\r\n");
			sb.append("</CreateBucketConfiguration>\r\n");
		}else if(type==1){
			sb.append("<BucketConfiguration>\r\n");
			sb.append("<Size>");
			sb.append(size);
			sb.append("</Size>\r\n");
			sb.append("</BucketConfiguration>\r\n");
		}else if(type==2){
			sb.append("<AclConfiguration>\r\n");
			sb.append("<Acl>");
			// Appended without a check, so a null Acl is written by StringBuffer as the text
			// "null".
			sb.append(Acl);
			sb.append("</Acl>\r\n");
			sb.append("</AclConfiguration>\r\n");
		}else if(type==7){
			sb.append("<CycleConfiguration>\r\n");
			sb.append("<Cycle>");
			sb.append(lifecycle);
			sb.append("</Cycle>\r\n");
			sb.append("</CycleConfiguration>\r\n");
		}
		
		return sb.toString();
	}
	
	/**
	 * 格式转换，并获取带加密的字符串的值
	 * 
	 * @param method Http请求的方法
	 * @param bucketName 桶的名字
	 * @param date 时间
	 * @param size 桶的大小
	 * @param locationConstraint 位置约束
	 * @param Acl 访问权限
	 * @param type 类型
	 * @param uri 链接地址
	 * @param lifecycle 生命周期
	 * @return String加密之前的文本
	 */
	public String getCreateBucketStrSign(String method,String bucketName,Date date,long size,String locationConstraint,String Acl,int type,String uri,int lifecycle){
		// Lines are method, body MD5 or empty, empty, date, empty, resource; a property read of
		// bucket "b" signs "GET\n\n\n" + date + "\n\n/b?property".
		StringBuffer sb=new StringBuffer("");
		sb.append(method);
		sb.append('\n');

		// 只有带请求体的类型才对Body做MD5签名
		if(type!=3&&type!=4&&type!=5&&type!=1&&type!=7)
			sb.append(new String(BucketUtils.base64Encode((BucketUtils.MD5(getCreateBucketBody(size,locationConstraint,Acl,type,lifecycle))).getBytes())));
		sb.append('\n');
		sb.append('\n');
		sb.append(date.toGMTString());
		sb.append('\n');
		sb.append('\n');
		// A null uri, as in listBuckets, signs just the root "/".
		if(uri!=null)
			sb.append("/"+uri);
		else
			sb.append("/");
		
		return sb.toString();
	}
	
	/**
	 * 获取最终授权
	 * 
	 * @param method Http请求的方法
	 * @param bucketName 桶的名字
	 * @param date 时间
	 * @param size 桶的大小
	 * @param locationConstraint 位置约束
	 * @param Acl 访问权限
	 * @param type 类型
	 * @param uri 链接地址
	 * @param lifecycle 生命周期
	 * @return String 最终授权
	 * @throws Exception
	 */
	public String getAuthorization(String method,Date date,String bucketName,long size,String locationConstraint,String Acl,int type,String uri,int lifecycle) throws Exception{
		// The header value is "hikcstor " + accessKey + ":" + Base64 of
		// BucketUtils.HmacSHA1Encrypt over the string to sign, keyed with secretKey; the server
		// must rebuild the same string from the method, Date header and resource to match.
		StringBuffer sb=new StringBuffer("");
		sb.append("hikcstor");
		sb.append(" ");
		sb.append(acessKey);
		sb.append(":");
		
		sb.append(new String(BucketUtils.base64Encode(BucketUtils.HmacSHA1Encrypt(getCreateBucketStrSign(method,bucketName,date,size,locationConstraint,Acl,type,uri,lifecycle), secretKey))));

		return sb.toString();
	} 
}
