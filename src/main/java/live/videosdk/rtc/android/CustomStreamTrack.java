/*
 * Wraps a WebRTC MediaStreamTrack together with the settings it was created with: an encoder
 * profile key, optimization mode, PeerConnectionUtils, multiStream flag, video source, camera
 * facing and codec. The fields are set only by the package-private constructors and are exposed
 * read-only. getWidth and getHeight turn the encoder profile key into pixel dimensions by looking
 * it up in Config.getVideoProfiles.
 */
package live.videosdk.rtc.android;

import live.videosdk.rtc.android.lib.PeerConnectionUtils;

import org.json.JSONException;
import org.webrtc.MediaStreamTrack;
import org.webrtc.VideoSource;

public class CustomStreamTrack {

	public static enum VideoMode {
		TEXT,
		DETAIL,
		MOTION
	}

	private MediaStreamTrack track;
	private String encoderConfig;
	private VideoMode optimizationMode;
	private PeerConnectionUtils peerConnectionUtils;
	private boolean multiStream;
	private VideoSource videoSource;
	private String facingMode;
	private VideoCodec videoCodec;

	/**
	 * The shorter constructors default multiStream to true and facingMode to "front" and leave
	 * videoSource and videoCodec null. This one also leaves encoderConfig and peerConnectionUtils
	 * null.
	 */
	CustomStreamTrack(MediaStreamTrack track) {
		this.track = track;
		this.encoderConfig = null;
		this.optimizationMode = null;
		this.peerConnectionUtils = null;
		this.multiStream = true;
		this.facingMode = "front";
	}

	CustomStreamTrack(MediaStreamTrack track, String encoderConfig, PeerConnectionUtils peerConnectionUtils) {
		this.track = track;
		this.encoderConfig = encoderConfig;
		this.optimizationMode = null;
		this.peerConnectionUtils = peerConnectionUtils;
		this.multiStream = true;
		this.facingMode = "front";
	}

	CustomStreamTrack(MediaStreamTrack track, String encoderConfig, PeerConnectionUtils peerConnectionUtils, VideoMode optimizationMode, boolean multiStream, String facingMode) {
		this.track = track;
		this.encoderConfig = encoderConfig;
		this.optimizationMode = optimizationMode;
		this.peerConnectionUtils = peerConnectionUtils;
		this.multiStream = multiStream;
		this.facingMode = facingMode;
	}

	CustomStreamTrack(
            MediaStreamTrack track,
            String encoderConfig,
            PeerConnectionUtils peerConnectionUtils,
            VideoMode optimizationMode,
            boolean multiStream,
            VideoSource videoSource,
            String facingMode
    ) {
        this.track = track;
        this.encoderConfig = encoderConfig;
        this.optimizationMode = optimizationMode;
        this.peerConnectionUtils = peerConnectionUtils;
        this.multiStream = multiStream;
        this.videoSource = videoSource;
        this.facingMode = facingMode;
    }

	CustomStreamTrack(
            MediaStreamTrack track,
            String encoderConfig,
            PeerConnectionUtils peerConnectionUtils,
            VideoMode optimizationMode,
            boolean multiStream,
            VideoSource videoSource,
            String facingMode,
            VideoCodec videoCodec
    ) {
        this.track = track;
        this.encoderConfig = encoderConfig;
        this.optimizationMode = optimizationMode;
        this.peerConnectionUtils = peerConnectionUtils;
        this.multiStream = multiStream;
        this.videoSource = videoSource;
        this.facingMode = facingMode;
        this.videoCodec = videoCodec;
    }

	public MediaStreamTrack getTrack() {
		return track;
	}

	public String getEncoderConfig() {
		return encoderConfig;
	}

	public VideoMode getOptimizationMode() {
		return optimizationMode;
	}

	public PeerConnectionUtils getPeerConnectionUtils() {
		return peerConnectionUtils;
	}

	public boolean isMultiStream() {
		return multiStream;
	}

	public VideoSource getVideoSource() {
		return videoSource;
	}

	public String getFacingMode() {
		return facingMode;
	}

	public VideoCodec getVideoCodec() {
		return videoCodec;
	}

	/**
	 * Rebuilds the whole video profile table on each call and reads height from the profile named
	 * by encoderConfig, so h720p_w1280p gives 720. A key that is not a video profile, such as the
	 * screen-share key h720p_15fps, makes getJSONObject throw JSONException, which is printed and
	 * answered with 0. A profile without a height also yields 0 through optInt.
	 */
	public int getHeight() {
		try {
			return Config.getVideoProfiles().getJSONObject(encoderConfig).optInt("height");
		} catch (JSONException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Same lookup as getHeight but for width, so h720p_w1280p gives 1280 and unknown keys give 0.
	 */
	public int getWidth() {
		try {
			return Config.getVideoProfiles().getJSONObject(encoderConfig).optInt("width");
		} catch (JSONException e) {
			e.printStackTrace();
			return 0;
		}
	}

}
