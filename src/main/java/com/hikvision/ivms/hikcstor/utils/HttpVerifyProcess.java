/*
 * Builds the value of an Authorization header. getCreateBucketStrSign joins the method, an
 * optional body digest, content type, date, x-hcs- header values and path into newline-separated
 * lines, and getAuthorization signs that string with the secret key.
 */
package com.hikvision.ivms.hikcstor.utils;

import com.hikvision.ivms.hikcstor.service.PartInfo;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class HttpVerifyProcess {
	public static String getAuthorization(String acessKey, String secretKey, String method, Date date, String bucketName,
			String type, String uri, Map<String, String> map, byte[] bucketBody, List<PartInfo> partInfos,
			String xmlString) throws Exception {

		StringBuffer authorization = new StringBuffer("");
		authorization.append("hikcstor");
		authorization.append(" ");
		authorization.append(acessKey);
		authorization.append(":");
		// The result has the form "hikcstor <accessKey>:<signature>", where the signature is the
		// base64 of the BucketUtils.HmacSHA1Encrypt output for the string to sign.
		authorization.append(new String(BucketUtils.base64Encode(BucketUtils.HmacSHA1Encrypt(getCreateBucketStrSign(method,
				bucketName, date, type, uri, map, bucketBody, partInfos, xmlString), secretKey))));
		return authorization.toString();
	}

	public static String getCreateBucketStrSign(String method, String bucketName, Date date, String type, String uri,
			Map<String, String> map, byte[] bucketBody, List<PartInfo> partInfos, String xmlString) {
		StringBuffer stringToSign = new StringBuffer("");
		stringToSign.append(method);
		stringToSign.append("\n");
		if (type != null) {
			// Only these three types put a digest of xmlString on the second line; any other type,
			// or a null type, leaves that line empty.
			if (type.equals("manualRecord") || type.equals("manualAddRecord") || type.equals("sendTranscodeTask")) {
				stringToSign.append(new String(BucketUtils.base64Encode(BucketUtils.MD5(xmlString).getBytes())));
			}
		}
		stringToSign.append("\n");
		if (map != null && (map.get("Content-Type") != null || map.get("content-type") != null)) {
			// "Content-Type" wins when both spellings are present.
			String contentType = map.get("Content-Type") == null ? map.get("content-type") : map.get("Content-Type");
			stringToSign.append(contentType);
		}
		stringToSign.append("\n");
		if (date != null) {
			stringToSign.append(date.toGMTString());
		}
		stringToSign.append("\n");
		// Only the values of x-hcs- headers are added, not their names, in the map's iteration
		// order, so a different map order yields a different signature.
		if (map != null) {
			Set<Entry<String, String>> set = map.entrySet();
			int x_hcs_num = 0;
			if (set.size() > 0) {
				Iterator<Entry<String, String>> it = set.iterator();
				while (it.hasNext()) {
					Entry<String, String> entry = it.next();
					String key = entry.getKey();
					String value = entry.getValue();
					if (key.startsWith("x-hcs-")) {
						x_hcs_num++;
						stringToSign.append(value + "\n");
					}
				}
			}
			// With no x-hcs- headers an empty line keeps the line layout fixed; for example PUT,
			// no type, Content-Type text/xml, no date and uri "b/k" give
			// "PUT\n\ntext/xml\n\n\n/b/k".
			if (x_hcs_num == 0) {
				stringToSign.append("\n");
			}
		} else {
			stringToSign.append("\n");
		}
		if (uri != null) {
			stringToSign.append("/" + uri);
		} else {
			stringToSign.append("/");
		}

		return stringToSign.toString();
	}
}
