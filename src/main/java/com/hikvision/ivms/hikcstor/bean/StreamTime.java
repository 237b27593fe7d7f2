/*
 * Holds one time span of a stream as start and end millisecond values, filled from StreamTime
 * elements by XmlParser.getStreamBeanByXml.
 */
package com.hikvision.ivms.hikcstor.bean;

/**
 * 流的时间段
 */
public class StreamTime {

	/**
	 * 开始时间，毫秒
	 */
	private long startTime;

	/**
	 * 结束时间，毫秒
	 */
	private long endTime;

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
}
