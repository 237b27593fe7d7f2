/*
 * Holds one bucket's name, ACL, location, lifecycle and size as XmlParser reads them from a Bucket
 * element, each as a plain get/set value.
 */
package com.hikvision.ivms.hikcstor.service;

/**
 * 桶信息
 */
public class Bucket {

	/**
	 * 桶名
	 */
	private String bucketName;

	/**
	 * 访问权限
	 */
	private String acl;

	/**
	 * 位置约束
	 */
	private String locationConstraint;

	/**
	 * 生命周期
	 */
	private int cycle;

	/**
	 * 桶的大小
	 */
	private long size;

	public String getBucketName() {
		return bucketName;
	}

	public void setBucketName(String bucketName) {
		this.bucketName = bucketName;
	}

	public String getAcl() {
		return acl;
	}

	public void setAcl(String acl) {
		this.acl = acl;
	}

	public String getLocationConstraint() {
		return locationConstraint;
	}

	public void setLocationConstraint(String locationConstraint) {
		this.locationConstraint = locationConstraint;
	}

	/**
	 * XmlParser sets cycle and size only when their elements are present, so an absent value reads
	 * as 0.
	 */
	public int getCycle() {
		return cycle;
	}

	public void setCycle(int cycle) {
		this.cycle = cycle;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}
}
