/*
 * Holds one transcode task's output bucket, output key and progress, as
 * XmlParser.parserTranscodeProgressXml fills them from each Task element.
 */
package com.hikvision.ivms.hikcstor.bean;

/**
 * 转码任务进度
 */
public class TranscodeProgressResponse {

	/**
	 * 输出桶名
	 */
	private String outputBucket;

	/**
	 * 输出对象名
	 */
	private String outputKey;

	/**
	 * 进度
	 */
	private int progress;

	public String getOutputBucket() {
		return outputBucket;
	}

	public void setOutputBucket(String outputBucket) {
		this.outputBucket = outputBucket;
	}

	public String getOutputKey() {
		return outputKey;
	}

	public void setOutputKey(String outputKey) {
		this.outputKey = outputKey;
	}

	/**
	 * The value comes from Integer.parseInt, so a Task element without Progress fails parsing
	 * instead of reading 0.
	 */
	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}
}
