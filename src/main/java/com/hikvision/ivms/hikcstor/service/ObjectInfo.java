/*
 * Holds an object's key, size, last-modified time and user metadata. Size and time are kept as the
 * server's text rather than converted.
 */
package com.hikvision.ivms.hikcstor.service;

import java.util.HashMap;
import java.util.Map;

/**
 * 文件信息
 */
public class ObjectInfo {

	/**
	 * 文件名称
	 */
	private String objectName;

	/**
	 * 文件大小，服务端给出的文本
	 */
	private String size;

	/**
	 * 最后修改时间，服务端给出的文本
	 */
	private String lastModified;

	/**
	 * x-hcs-meta- 用户自定义参数
	 */
	private Map<String, String> metaParams = new HashMap<String, String>();

	public String getObjectName() {
		return objectName;
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getLastModified() {
		return lastModified;
	}

	public void setLastModified(String lastModified) {
		this.lastModified = lastModified;
	}

	/**
	 * Returns the held map itself, which is never null and has no setter, so metadata is added by
	 * putting entries into it. An ObjectInfo from parserObjectListXml keeps this map empty.
	 */
	public Map<String, String> getMetaParams() {
		return metaParams;
	}
}
