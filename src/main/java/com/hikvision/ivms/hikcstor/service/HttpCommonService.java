/*
 * Shared response handling for the HTTP client calls. A caller builds and sends a request, then
 * passes the connection here with a type string that chooses how a successful body is read. A
 * status of 400 or above becomes an Exception whose message XmlParser extracts from the error
 * body. Both processors close the streams and disconnect the connection in finally, so callers
 * must read any headers they need before calling them. inputStreamToString and stringToInputStream
 * convert bodies between streams and UTF-8 strings.
 */
package com.hikvision.ivms.hikcstor.service;

import com.hikvision.ivms.hikcstor.utils.XmlParser;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

/**
 * http请求公用方法
 */
public class HttpCommonService {

	/**
	 * 获取错误码
	 * @param conn
	 * @param type  发生错误的接口方法名
	 * @throws Exception
	 */
	public static String httpErrorProcess(HttpURLConnection conn, String type)
			throws Exception {
		InputStream inputStream = null;
		InputStream errorInputStream = null;

		try {
			if (conn.getResponseCode() >= 400) {
				errorInputStream = conn.getErrorStream();
				throw new Exception(XmlParser.getErrorMessage(errorInputStream));
			} else {
				inputStream = conn.getInputStream();

				// Types not matched below, such as "writeStream" or "closeStream", still get the
				// status check but return null.
				if (type.equals("openStream")) {
					String v = XmlParser.getNodeValueByXpath(inputStream,
							"//OpenStreamResult/StreamID/text()");
					// A success body without the StreamID node is treated as a communication
					// failure instead of returning null.
					if (v == null) {
						throw new Exception("java-api通讯内部异常");
					}

					return v;
				} else if (type.equals("getStreamListByTimeSegment") || type.equals("queryTaskList")) {
					return HttpCommonService.inputStreamToString(inputStream);
				} else if (type.equals("queryTaskStatus")) {
					String v = XmlParser.getNodeValueByXpath(inputStream,
							"//QueryTaskStatus/Status/text()");

					if (v == null) {
						throw new Exception("java-api通讯内部异常");
					}
					return v;
				} else
					return null;
			}

		} finally {
			// This runs on both success and exception, so the caller's connection is disconnected
			// in every case.
			if (inputStream != null) {
				inputStream.close();
			}

			if (errorInputStream != null) {
				errorInputStream.close();
			}

			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * 获取错误码
	 * @param conn
	 * @param type  发生错误的接口方法名
	 * @throws Exception
	 */
	public static Object getObjectHttpErrorProcess(HttpURLConnection conn, String type) throws Exception {

		InputStream inputStream = null;
		InputStream errorInputStream = null;

		try {
			if (conn.getResponseCode() >= 400) {
				errorInputStream = conn.getErrorStream();
				throw new Exception(XmlParser.getErrorMessage(errorInputStream));
			} else {
				inputStream = conn.getInputStream();
				
				if(type.equals("getImage")){
					//将inputstream转换为byte[]
					ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
					byte[] buffer = new byte[4194304];
					
					int size = 0;
					// The body is copied chunk by chunk until read returns -1, so the returned
					// byte array holds the whole response.
					while((size = inputStream.read(buffer)) != -1){
						byteArrayOutputStream.write(buffer, 0, size);
					}
					
					byteArrayOutputStream.flush();
					return byteArrayOutputStream.toByteArray();
				} else if(type.equals("queryTranscode")){
					return XmlParser.parserTranscodeProgressXml(inputStream);
				} else
					return null;
			}

		} finally {
			if (inputStream != null) {
				inputStream.close();
			}

			if (errorInputStream != null) {
				errorInputStream.close();
			}

			if (conn != null) {
				conn.disconnect();
			}
		}
	}
	
	/**
	 * <p>将输入流转为xml字符串</p>
	 * @param inputStream
	 * @return
	 * @throws Exception 
	 */
	public static String inputStreamToString(InputStream inputStream) throws Exception{
		StringBuffer xmlBuffer = new StringBuffer();
		BufferedReader in = new BufferedReader(new InputStreamReader(
				inputStream, "utf-8"));

		String inputLine = "";
		// readLine drops line terminators, so lines are joined with nothing between them: a body
		// with <a>, <b/> and </a> on three lines becomes <a><b/></a>.
		while ((inputLine = in.readLine()) != null) {
			xmlBuffer.append(inputLine);
		}
		in.close();

		inputStream.close();
		
		return xmlBuffer.toString();
	}
	
	/**
	 * <p>字符串转换为输入流</p>
	 * @param s
	 * @return
	 * @throws Exception 
	 */
	public static ByteArrayInputStream stringToInputStream(String s) throws Exception{
		// Encodes as UTF-8 to match the decoding in inputStreamToString, so a body survives the
		// round trip used by the time-segment listing.
		return new ByteArrayInputStream(s.getBytes("utf-8"));
	}
		
}
