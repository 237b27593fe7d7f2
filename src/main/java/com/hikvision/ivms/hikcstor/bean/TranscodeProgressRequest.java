/*
 * Mutable holder for a transcode job's settings: output bucket and key, packet type, video and
 * audio encode formats, and frame width and height. Each field has a plain getter and setter that
 * neither checks nor converts its value.
 */
package com.hikvision.ivms.hikcstor.bean;

/**
 * 转码任务参数
 */
public class TranscodeProgressRequest {

	/**
	 * 输出桶名
	 */
	private String outputBucket;

	/**
	 * 输出对象名
	 */
	private String outputKey;

	/**
	 * 封装格式
	 */
	private String packetType;

	/**
	 * 视频编码格式
	 */
	private String videoEncodeFormat;

	/**
	 * 音频编码格式
	 */
	private String audioEncodeFormat;

	/**
	 * 画面宽度
	 */
	private int frameWidth;

	/**
	 * 画面高度
	 */
	private int frameHeight;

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

	public String getPacketType() {
		return packetType;
	}

	public void setPacketType(String packetType) {
		this.packetType = packetType;
	}

	public String getVideoEncodeFormat() {
		return videoEncodeFormat;
	}

	public void setVideoEncodeFormat(String videoEncodeFormat) {
		this.videoEncodeFormat = videoEncodeFormat;
	}

	public String getAudioEncodeFormat() {
		return audioEncodeFormat;
	}

	public void setAudioEncodeFormat(String audioEncodeFormat) {
		this.audioEncodeFormat = audioEncodeFormat;
	}

	/**
	 * Width and height are primitives, so an unset size reads as 0, while an unset string field
	 * reads as null.
	 */
	public int getFrameWidth() {
		return frameWidth;
	}

	public void setFrameWidth(int frameWidth) {
		this.frameWidth = frameWidth;
	}

	public int getFrameHeight() {
		return frameHeight;
	}

	public void setFrameHeight(int frameHeight) {
		this.frameHeight = frameHeight;
	}
}
