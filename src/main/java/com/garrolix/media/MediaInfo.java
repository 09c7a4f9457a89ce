/*
 * Models the result of probing a media file: a path, a duration in seconds, and lists of video and
 * audio stream descriptions, each built from JSON by the nested classes. The JSON constructor
 * walks the "videos" and "audios" arrays and wraps each element. A missing or empty array leaves
 * the matching list empty rather than null. The no-argument constructor and setters let callers
 * assemble or replace the data by hand.
 */
package com.garrolix.media;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class MediaInfo {

	/**
	 * One video stream. Numeric fields fall back to 0 and the codec to null when their keys are
	 * absent.
	 */
	public static class VideoInfo {
		private String videoCodec = null;
		private int width = 0;
		private int height = 0;
		private int videoBitrate = 0;
		private double videoFramerate = 0;
		private int streamIndex = 0;

		public VideoInfo(JSONObject jsonObject) {
			this.videoCodec = jsonObject.getString("videoCodec");
			this.width = jsonObject.getIntValue("width");
			this.height = jsonObject.getIntValue("height");
			this.videoBitrate = jsonObject.getIntValue("videoBitrate");
			this.videoFramerate = jsonObject.getDoubleValue("videoFramerate");
			// streamIndex is required here: getInteger yields a boxed value, and unboxing it when
			// the key is absent throws NullPointerException, while the other keys fall back to
			// defaults.
			this.streamIndex = jsonObject.getInteger("streamIndex");
		}

		public int getVideoBitrate() {
			return videoBitrate;
		}

		public String getVideoCodec() {
			return videoCodec;
		}

		public double getVideoFramerate() {
			return videoFramerate;
		}

		public int getHeight() {
			return height;
		}

		public int getStreamIndex() {
			return streamIndex;
		}

		public int getWidth() {
			return width;
		}
	}

	/**
	 * One audio stream. The channel layout is kept both as a number and as a name, read from
	 * separate keys.
	 */
	public static class AudioInfo {
		private String audioCodec = null;
		private int bitDepth = 0;
		private int channelCount = 0;
		private int audioBitrate = 0;
		private int audioSamplerate = 0;
		private String channelLayoutName = null;
		private int channelLayout = 0;
		private int streamIndex = 0;

		public AudioInfo(JSONObject jsonObject) {
			this.audioCodec = jsonObject.getString("audioCodec");
			this.audioBitrate = jsonObject.getIntValue("audioBitrate");
			this.audioSamplerate = jsonObject.getIntValue("audioSamplerate");
			this.bitDepth = jsonObject.getIntValue("bitDepth");
			this.channelCount = jsonObject.getIntValue("channelCount");
			this.channelLayout = jsonObject.getIntValue("channelLayout");
			this.channelLayoutName = jsonObject.getString("channelLayoutName");
			// As with video, a missing streamIndex key throws on unboxing instead of defaulting to
			// 0.
			this.streamIndex = jsonObject.getInteger("streamIndex");
		}

		public int getAudioBitrate() {
			return audioBitrate;
		}

		public int getChannelLayout() {
			return channelLayout;
		}

		public String getChannelLayoutName() {
			return channelLayoutName;
		}

		public String getAudioCodec() {
			return audioCodec;
		}

		public int getChannelCount() {
			return channelCount;
		}

		public int getAudioSamplerate() {
			return audioSamplerate;
		}

		public int getStreamIndex() {
			return streamIndex;
		}

		public int getBitDepth() {
			return bitDepth;
		}
	}

	private String filePath = null;
	private double durationSecond = 0;
	/**
	 * Both lists start empty, so their getters return an empty list rather than null unless a
	 * setter stores null.
	 */
	private List<VideoInfo> videos = new ArrayList<>();
	private List<AudioInfo> audios = new ArrayList<>();

	public MediaInfo() {
	}

	public MediaInfo(JSONObject jsonObject) {
		this.filePath = jsonObject.getString("filePath");
		this.durationSecond = jsonObject.getDoubleValue("durationSecond");
		// getJSONArray returns null for a missing key, hence the null check before iterating.
		JSONArray vs = jsonObject.getJSONArray("videos");
		if (vs != null && vs.size() > 0) {
			for (int i = 0; i < vs.size(); i++) {
				// Each array element must be a JSON object; the list keeps the array's order.
				this.videos.add(new VideoInfo(vs.getJSONObject(i)));
			}
		}
		JSONArray as = jsonObject.getJSONArray("audios");
		if (as != null && as.size() > 0) {
			for (int i = 0; i < as.size(); i++) {
				this.audios.add(new AudioInfo(as.getJSONObject(i)));
			}
		}
	}

	/**
	 * Returns the stored list itself, so changes made by the caller alter this object.
	 */
	public List<AudioInfo> getAudios() {
		return audios;
	}

	public String getFilePath() {
		return filePath;
	}

	public double getDurationSecond() {
		return durationSecond;
	}

	public List<VideoInfo> getVideos() {
		return videos;
	}

	/**
	 * Stores the given reference as is; later changes to that list show through this object.
	 */
	public void setAudios(List<AudioInfo> audios) {
		this.audios = audios;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public void setDurationSecond(double durationSecond) {
		this.durationSecond = durationSecond;
	}

	public void setVideos(List<VideoInfo> videos) {
		this.videos = videos;
	}

}
