/*
 * Holds one uploaded part's number, size and ETag, as XmlParser.listUploadParts reads them from a
 * Part element.
 */
package com.hikvision.ivms.hikcstor.service;

/**
 * 段对象信息
 */
public class PartInfo {

	/**
	 * 段编号
	 */
	private int partNumber;

	/**
	 * 段大小
	 */
	private long partSize;

	/**
	 * 段内容的 MD5
	 */
	private String eTag;

	public int getPartNumber() {
		return partNumber;
	}

	public void setPartNumber(int partNumber) {
		this.partNumber = partNumber;
	}

	public long getPartSize() {
		return partSize;
	}

	public void setPartSize(long partSize) {
		this.partSize = partSize;
	}

	/**
	 * As MultipartAndStreamTest shows, a changed ETag here makes mergeMultiPartObject fail with
	 * InvalidPart.
	 */
	public String geteTag() {
		return eTag;
	}

	public void seteTag(String eTag) {
		this.eTag = eTag;
	}
}
