/*
 * Turns the server's XML reply bodies into the service's value objects. Every public method parses
 * its whole stream into a DOM through parse, so each stream is consumed once and cannot be read
 * again. The list readers collect elements by tag name anywhere in the document and fill one
 * object per element through childText; the single-value readers use an XPath text() query
 * instead. A missing child gives null: string fields keep it as null, numeric parsers reject it
 * with NumberFormatException, and bucket listings skip an absent Cycle or Size.
 */
package com.hikvision.ivms.hikcstor.utils;

import com.hikvision.ivms.hikcstor.bean.StreamTime;
import com.hikvision.ivms.hikcstor.bean.TranscodeProgressResponse;
import com.hikvision.ivms.hikcstor.service.Bucket;
import com.hikvision.ivms.hikcstor.service.ObjectInfo;
import com.hikvision.ivms.hikcstor.service.PartInfo;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 解析服务端返回的XML
 */
public class XmlParser {

	/**
	 * Returns "Code: Message" of an Error body. HEAD errors and some failures carry no body, so
	 * a null or unreadable stream gives a text that says so.
	 */
	public static String getErrorMessage(InputStream in) {
		// This check comes first so that parse is never handed null.
		if (in == null) {
			return "the server gave no error body";
		}
		// Any failure, including a non-XML body, falls to the catch. A root without Code or
		// Message still parses and prints null for that part, for example null: no object o.
		try {
			Element root = parse(in).getDocumentElement();
			return childText(root, "Code") + ": " + childText(root, "Message");
		} catch (Exception e) {
			return "the server gave no readable error body";
		}
	}

	/**
	 * The text of the first node that xpath selects, or null when it selects none.
	 */
	public static String getNodeValueByXpath(InputStream in, String xpath) throws Exception {
		// The query runs on the document node, so an absolute path such as //UploadId/text()
		// matches anywhere. For a text() path, an empty or absent element selects no node and so
		// gives null.
		Node node = (Node) XPathFactory.newInstance().newXPath().evaluate(xpath, parse(in), XPathConstants.NODE);
		return node == null ? null : node.getTextContent();
	}

	/**
	 * The first Bucket element, or null when there is none.
	 */
	public static Bucket parserBucketInforXml(InputStream in) throws Exception {
		List<Bucket> buckets = parserBucketListXml(in);
		// getElementsByTagName on the document includes the root itself, so a body whose root is
		// Bucket works as well as a list of Bucket elements.
		return buckets.isEmpty() ? null : buckets.get(0);
	}

	public static List<Bucket> parserBucketListXml(InputStream in) throws Exception {
		List<Bucket> buckets = new ArrayList<Bucket>();
		for (Element e : elements(in, "Bucket")) {
			Bucket bucket = new Bucket();
			bucket.setBucketName(childText(e, "Name"));
			bucket.setAcl(childText(e, "Acl"));
			bucket.setLocationConstraint(childText(e, "LocationConstraint"));
			// A Cycle or Size that is present but not numeric still throws NumberFormatException,
			// and the whole list is lost.
			if (childText(e, "Cycle") != null) {
				bucket.setCycle(Integer.parseInt(childText(e, "Cycle")));
			}
			if (childText(e, "Size") != null) {
				bucket.setSize(Long.parseLong(childText(e, "Size")));
			}
			buckets.add(bucket);
		}
		return buckets;
	}

	public static List<ObjectInfo> parserObjectListXml(InputStream in) throws Exception {
		List<ObjectInfo> objects = new ArrayList<ObjectInfo>();
		for (Element e : elements(in, "Contents")) {
			ObjectInfo objectInfo = new ObjectInfo();
			objectInfo.setObjectName(childText(e, "Key"));
			// Size and time stay as server text, and this reader does not fill metaParams.
			objectInfo.setSize(childText(e, "Size"));
			objectInfo.setLastModified(childText(e, "LastModified"));
			objects.add(objectInfo);
		}
		return objects;
	}

	public static String getUploadId(InputStream in) throws Exception {
		return getNodeValueByXpath(in, "//UploadId/text()");
	}

	public static List<PartInfo> listUploadParts(InputStream in) throws Exception {
		List<PartInfo> parts = new ArrayList<PartInfo>();
		for (Element e : elements(in, "Part")) {
			PartInfo partInfo = new PartInfo();
			// One bad Part throws, and no list is returned even if the other parts would parse.
			partInfo.setPartNumber(Integer.parseInt(childText(e, "PartNumber")));
			partInfo.setPartSize(Long.parseLong(childText(e, "PartSize")));
			partInfo.seteTag(childText(e, "ETag"));
			parts.add(partInfo);
		}
		return parts;
	}

	public static String getBestNode(InputStream in) throws Exception {
		return getNodeValueByXpath(in, "//BestNodeResult/Node/text()");
	}

	public static List<StreamTime> getStreamBeanByXml(InputStream in) throws Exception {
		List<StreamTime> times = new ArrayList<StreamTime>();
		for (Element e : elements(in, "StreamTime")) {
			StreamTime streamTime = new StreamTime();
			streamTime.setStartTime(Long.parseLong(childText(e, "StartTime")));
			streamTime.setEndTime(Long.parseLong(childText(e, "EndTime")));
			times.add(streamTime);
		}
		return times;
	}

	public static List<TranscodeProgressResponse> parserTranscodeProgressXml(InputStream in) throws Exception {
		List<TranscodeProgressResponse> tasks = new ArrayList<TranscodeProgressResponse>();
		for (Element e : elements(in, "Task")) {
			TranscodeProgressResponse response = new TranscodeProgressResponse();
			response.setOutputBucket(childText(e, "OutputBucket"));
			response.setOutputKey(childText(e, "OutputKey"));
			response.setProgress(Integer.parseInt(childText(e, "Progress")));
			tasks.add(response);
		}
		return tasks;
	}

	private static Document parse(InputStream in) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
	}

	private static List<Element> elements(InputStream in, String tagName) throws Exception {
		// The search covers the whole tree in document order, including the root, so nested
		// elements of the same name are returned too.
		NodeList nodes = parse(in).getElementsByTagName(tagName);
		List<Element> list = new ArrayList<Element>();
		for (int i = 0; i < nodes.getLength(); i++) {
			// The items are copied into a list so callers can use a for-each loop instead of
			// indexing the NodeList.
			list.add((Element) nodes.item(i));
		}
		return list;
	}

	// The text of the first element named tagName under e, or null when there is none
	private static String childText(Element e, String tagName) {
		// The search also goes below direct children, so the first match in document order wins,
		// even if it is a deeper element of the same name.
		NodeList nodes = e.getElementsByTagName(tagName);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
	}
}
