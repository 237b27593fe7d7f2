/*
 * Holds the three canned access-control strings used as bucket or object permissions.
 */
package com.hikvision.ivms.hikcstor.utils;

public class Acl {
	//可读写Acl
	public static String ACL_READ_WRITE = "public-read-write";
	//公共读
	public static String ACL_PUBLIC_READ = "public-read";
	//私有Acl
	public static String ACL_PRIVATE = "private";
}
