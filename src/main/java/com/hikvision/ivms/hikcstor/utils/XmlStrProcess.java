/*
 * Builds request bodies as XML strings by plain concatenation: two stream-device plans that differ
 * only in their root element, and a transcode task with one parameter block per list entry. String
 * values from callers pass through escapeXml before they are inserted.
 */
package com.hikvision.ivms.hikcstor.utils;

import com.hikvision.ivms.hikcstor.bean.TranscodeProgressRequest;

import java.util.List;

public class XmlStrProcess {
	/**
	 * Root element RealTimePlan; otherwise the same layout as getManualAddRecordRequestXml.
	 */
	public static String getManualRecordRequestXml(String userName, String passWord, String streamURL) {
		StringBuffer manualRecordRequestXml = new StringBuffer("<?xml version='1.0' encoding='UTF-8'?>");
		manualRecordRequestXml.append("<RealTimePlan>");
		manualRecordRequestXml.append("<StreamDevInfo>");
		// Escaping keeps characters such as & or < in a value as text, so "a<b" is written as
		// "a&lt;b".
		manualRecordRequestXml.append("<UserName>" + escapeXml(userName) + "</UserName>");
		manualRecordRequestXml.append("<PassWord>" + escapeXml(passWord) + "</PassWord>");
		manualRecordRequestXml.append("<StreamURL>" + escapeXml(streamURL) + "</StreamURL>");
		manualRecordRequestXml.append("</StreamDevInfo>");
		manualRecordRequestXml.append("</RealTimePlan>");
		return manualRecordRequestXml.toString();
	}

	/**
	 * The root element HistoryPlan wraps a single StreamDevInfo holding the three escaped values.
	 */
	public static String getManualAddRecordRequestXml(String userName, String passWord, String streamURL) {
		StringBuffer requestXml = new StringBuffer("<?xml version='1.0' encoding='UTF-8'?>");
		requestXml.append("<HistoryPlan>");
		requestXml.append("<StreamDevInfo>");
		requestXml.append("<UserName>" + escapeXml(userName) + "</UserName>");
		requestXml.append("<PassWord>" + escapeXml(passWord) + "</PassWord>");
		requestXml.append("<StreamURL>" + escapeXml(streamURL) + "</StreamURL>");
		requestXml.append("</StreamDevInfo>");
		requestXml.append("</HistoryPlan>");
		return requestXml.toString();
	}

	public static String getSendTranscodeTaskRequestXml(List<TranscodeProgressRequest> transcodeProgresss) {
		StringBuffer transcodeProgressRequestXml = new StringBuffer("<?xml version='1.0' encoding='UTF-8'?>");
		transcodeProgressRequestXml.append("<TranscodeTask>");
		// An empty list yields just the opening and closing TranscodeTask tags; a null list throws
		// NullPointerException.
		for (TranscodeProgressRequest transcodeProgress : transcodeProgresss) {
			transcodeProgressRequestXml.append("<TranscodeParam>");
			transcodeProgressRequestXml
					.append("<OutputBucket>" + escapeXml(transcodeProgress.getOutputBucket()) + "</OutputBucket>");
			transcodeProgressRequestXml
					.append("<OutputKey>" + escapeXml(transcodeProgress.getOutputKey()) + "</OutputKey>");
			// The packet, codec and frame fields are inserted in their string form without
			// escaping, unlike the bucket and key.
			transcodeProgressRequestXml.append("<PacketType>" + transcodeProgress.getPacketType() + "</PacketType>");
			transcodeProgressRequestXml
					.append("<VideoEncodeFormat>" + transcodeProgress.getVideoEncodeFormat() + "</VideoEncodeFormat>");
			transcodeProgressRequestXml
					.append("<AudioEncodeFormat>" + transcodeProgress.getAudioEncodeFormat() + "</AudioEncodeFormat>");
			transcodeProgressRequestXml
					.append("<FrameWidth>" + transcodeProgress.getFrameWidth() + "</FrameWidth>");
			transcodeProgressRequestXml
					.append("<FrameHeight>" + transcodeProgress.getFrameHeight() + "</FrameHeight>");
			transcodeProgressRequestXml.append("</TranscodeParam>");
		}
		transcodeProgressRequestXml.append("</TranscodeTask>");
		return transcodeProgressRequestXml.toString();
	}

	// Escapes XML special characters so values cannot break or alter the element structure
	private static String escapeXml(String value) {
		// A null value comes back as null, which the callers' string concatenation writes as the
		// literal text "null" inside the element.
		if (value == null) {
			return null;
		}
		// "&" is replaced first so that entities produced by the later replacements are not
		// escaped again. For example, "<" becomes "&lt;", not "&amp;lt;".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}
}
