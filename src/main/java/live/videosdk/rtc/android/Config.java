/*
 * Builds fixed lookup tables of media settings as org.json objects: camera video profiles keyed by
 * names such as h720p_w1280p, screen-share profiles, and audio profiles. Each getter creates a new
 * JSONObject tree on every call, so callers may change what they receive without affecting later
 * calls, but each lookup pays for rebuilding the whole table. Values are stored through
 * JsonUtils.jsonPut, and readers such as CustomStreamTrack look a profile up by its key and then
 * read single fields like width or height. The three tables share no state and can be called in
 * any order.
 */
package live.videosdk.rtc.android;

import live.videosdk.rtc.android.lib.BitrateMode;
import live.videosdk.rtc.android.lib.JsonUtils;

import org.json.JSONObject;

public class Config {
	/**
	 * Each video profile holds width, height, frameRate, an aspectRatio label and a nested
	 * bitrates object with one entry per BitrateMode. That object is keyed by the enum constant's
	 * name(), so renaming a BitrateMode constant changes the keys every reader must use. In every
	 * profile the values rise from BANDWIDTH_OPTIMIZED to BALANCED to HIGH_QUALITY; for
	 * h144p_w176p that is 60000, 100000 and 150000.
	 */
	public static JSONObject getVideoProfiles() {
		JSONObject videoProfiles = new JSONObject();

		// The two smallest profiles run at frameRate 15, the two 640-wide ones at 25 and all
		// larger ones at 30.
		JSONObject h144p_w176p = new JSONObject();
		JsonUtils.jsonPut(h144p_w176p, "width", 176);
		JsonUtils.jsonPut(h144p_w176p, "height", 144);
		JsonUtils.jsonPut(h144p_w176p, "frameRate", 15);
		JsonUtils.jsonPut(h144p_w176p, "aspectRatio", "fourThree");
		JSONObject h144pw176pBitrates = new JSONObject();
		JsonUtils.jsonPut(h144pw176pBitrates, BitrateMode.BANDWIDTH_OPTIMIZED.name(), 60000);
		JsonUtils.jsonPut(h144pw176pBitrates, BitrateMode.BALANCED.name(), 100000);
		JsonUtils.jsonPut(h144pw176pBitrates, BitrateMode.HIGH_QUALITY.name(), 150000);
		JsonUtils.jsonPut(h144p_w176p, "bitrates", h144pw176pBitrates);
		JsonUtils.jsonPut(videoProfiles, "h144p_w176p", h144p_w176p);

		JSONObject h240p_w320p = new JSONObject();
		JsonUtils.jsonPut(h240p_w320p, "width", 320);
		JsonUtils.jsonPut(h240p_w320p, "height", 240);
		JsonUtils.jsonPut(h240p_w320p, "frameRate", 15);
		JsonUtils.jsonPut(h240p_w320p, "aspectRatio", "fourThree");
		JSONObject h240pw320pBitrates = new JSONObject();
		JsonUtils.jsonPut(h240pw320pBitrates, BitrateMode.BANDWIDTH_OPTIMIZED.name(), 80000);
		JsonUtils.jsonPut(h240pw320pBitrates, BitrateMode.BALANCED.name(), 150000);
		JsonUtils.jsonPut(h240pw320pBitrates, BitrateMode.HIGH_QUALITY.name(), 300000);
		JsonUtils.jsonPut(h240p_w320p, "bitrates", h240pw320pBitrates);
		JsonUtils.jsonPut(videoProfiles, "h240p_w320p", h240p_w320p);

		// h360p_w640p and h480p_w640p share width 640 and frameRate 25 but differ in height,
		// aspectRatio label and bitrates, so the key, not the width, picks between them.
		JSONObject h360p_w640p = new JSONObject();
		JsonUtils.jsonPut(h360p_w640p, "width", 640);
		JsonUtils.jsonPut(h360p_w640p, "height", 360);
		JsonUtils.jsonPut(h360p_w640p, "frameRate", 25);
		JsonUtils.jsonPut(h360p_w640p, "aspectRatio", "oneSixNine");
		JSONObject h360pw640pBitrates = new JSONObject();
		JsonUtils.jsonPut(h360pw640pBitrates,BitrateMode.BANDWIDTH_OPTIMIZED.name(), 200000);
		JsonUtils.jsonPut(h360pw640pBitrates,BitrateMode.BALANCED.name(), 400000);
		JsonUtils.jsonPut(h360pw640pBitrates,BitrateMode.HIGH_QUALITY.name(), 600000);
		JsonUtils.jsonPut(h360p_w640p, "bitrates", h360pw640pBitrates);
		JsonUtils.jsonPut(videoProfiles, "h360p_w640p", h360p_w640p);

		JSONObject h480p_w640p = new JSONObject();
		JsonUtils.jsonPut(h480p_w640p, "width", 640);
		JsonUtils.jsonPut(h480p_w640p, "height", 480);
		JsonUtils.jsonPut(h480p_w640p, "frameRate", 25);
		JsonUtils.jsonPut(h480p_w640p, "aspectRatio", "fourThree");
		JSONObject h480pw640pBitrates = new JSONObject();
		JsonUtils.jsonPut(h480pw640pBitrates,BitrateMode.BANDWIDTH_OPTIMIZED.name(), 300000);
		JsonUtils.jsonPut(h480pw640pBitrates,BitrateMode.BALANCED.name(), 500000);
		JsonUtils.jsonPut(h480pw640pBitrates,BitrateMode.HIGH_QUALITY.name(), 700000);
		JsonUtils.jsonPut(h480p_w640p, "bitrates", h480pw640pBitrates);
		JsonUtils.jsonPut(videoProfiles, "h480p_w640p", h480p_w640p);

		JSONObject h480p_w720p = new JSONObject();
		JsonUtils.jsonPut(h480p_w720p, "width", 720);
		JsonUtils.jsonPut(h480p_w720p, "height", 480);
		JsonUtils.jsonPut(h480p_w720p, "frameRate", 30);
		JsonUtils.jsonPut(h480p_w720p, "aspectRatio", "fourThree");
		JSONObject h480pw720pBitrates = new JSONObject();
		JsonUtils.jsonPut(h480pw720pBitrates,BitrateMode.BANDWIDTH_OPTIMIZED.name(), 400000);
		JsonUtils.jsonPut(h480pw720pBitrates,BitrateMode.BALANCED.name(), 600000);
		JsonUtils.jsonPut(h480pw720pBitrates,BitrateMode.HIGH_QUALITY.name(), 800000);
		JsonUtils.jsonPut(h480p_w720p, "bitrates", h480pw720pBitrates);
		JsonUtils.jsonPut(videoProfiles, "h480p_w720p", h480p_w720p);

		JSONObject h720p_w960p = new JSONObject();
		JsonUtils.jsonPut(h720p_w960p, "width", 960);
		JsonUtils.jsonPut(h720p_w960p, "height", 720);
		JsonUtils.jsonPut(h720p_w960p, "frameRate", 30);
		JsonUtils.jsonPut(h720p_w960p, "aspectRatio", "fourThree");
		JSONObject h720pw960pBitrates = new JSONObject();
		JsonUtils.jsonPut(h720pw960pBitrates,BitrateMode.BANDWIDTH_OPTIMIZED.name(), 800000);
		JsonUtils.jsonPut(h720pw960pBitrates,BitrateMode.BALANCED.name(), 1300000);
		JsonUtils.jsonPut(h720pw960pBitrates,BitrateMode.HIGH_QUALITY.name(), 1600000);
		JsonUtils.jsonPut(h720p_w960p, "bitrates", h720pw960pBitrates);
		JsonUtils.jsonPut(videoProfiles, "h720p_w960p", h720p_w960p);

		// The aspectRatio strings are labels stored as given, and nothing here derives them from
		// width and height, so editing the dimensions leaves the label unchanged.
		JSONObject h720p_w1280p = new JSONObject();
		JsonUtils.jsonPut(h720p_w1280p, "width", 1280);
		JsonUtils.jsonPut(h720p_w1280p, "height", 720);
		JsonUtils.jsonPut(h720p_w1280p, "frameRate", 30);
		JsonUtils.jsonPut(h720p_w1280p, "aspectRatio", "oneSixNine");
		JSONObject h720pw1280pBitrates = new JSONObject();
		JsonUtils.jsonPut(h720pw1280pBitrates,BitrateMode.BANDWIDTH_OPTIMIZED.name(), 1000000);
		JsonUtils.jsonPut(h720pw1280pBitrates,BitrateMode.BALANCED.name(), 1500000);
		JsonUtils.jsonPut(h720pw1280pBitrates,BitrateMode.HIGH_QUALITY.name(), 2000000);
		JsonUtils.jsonPut(h720p_w1280p, "bitrates", h720pw1280pBitrates);
		JsonUtils.jsonPut(videoProfiles, "h720p_w1280p", h720p_w1280p);

		// This is the largest camera profile, and its HIGH_QUALITY entry of 2700000 is the top
		// value in the video table.
		JSONObject h1080p_w1440p = new JSONObject();
		JsonUtils.jsonPut(h1080p_w1440p, "width", 1440);
		JsonUtils.jsonPut(h1080p_w1440p, "height", 1080);
		JsonUtils.jsonPut(h1080p_w1440p, "frameRate", 30);
		JsonUtils.jsonPut(h1080p_w1440p, "aspectRatio", "fourThree");
		JSONObject h1080pw1440pBitrates = new JSONObject();
		JsonUtils.jsonPut(h1080pw1440pBitrates,BitrateMode.BANDWIDTH_OPTIMIZED.name(), 1600000);
		JsonUtils.jsonPut(h1080pw1440pBitrates,BitrateMode.BALANCED.name(), 2200000);
		JsonUtils.jsonPut(h1080pw1440pBitrates,BitrateMode.HIGH_QUALITY.name(), 2700000);
		JsonUtils.jsonPut(h1080p_w1440p, "bitrates", h1080pw1440pBitrates);
		JsonUtils.jsonPut(videoProfiles, "h1080p_w1440p", h1080p_w1440p);

			// Returns the outer object, whose keys are the eight profile names added above.
			return videoProfiles;
	}

	/**
	 * Screen-share profiles carry one flat value under the key bitrate instead of the per-mode
	 * bitrates object the camera profiles use, so code that reads one table's shape cannot read
	 * the other's. Their keys also differ from the camera keys, so a screen-share key such as
	 * h720p_15fps finds nothing in getVideoProfiles.
	 */
	public static JSONObject getScreenShareProfiles() {
		JSONObject screenShareProfiles = new JSONObject();

		JSONObject h360p_30fps = new JSONObject();
		JsonUtils.jsonPut(h360p_30fps, "width", 640);
		JsonUtils.jsonPut(h360p_30fps, "height", 360);
		JsonUtils.jsonPut(h360p_30fps, "bitrate", 200000);
		JsonUtils.jsonPut(h360p_30fps, "frameRate", 30);
		JsonUtils.jsonPut(screenShareProfiles, "h360p_30fps", h360p_30fps);

		// h720p_5fps and h720p_15fps share 1280 by 720 and bitrate 400000 and differ only in
		// frameRate.
		JSONObject h720p_5fps = new JSONObject();
		JsonUtils.jsonPut(h720p_5fps, "width", 1280);
		JsonUtils.jsonPut(h720p_5fps, "height", 720);
		JsonUtils.jsonPut(h720p_5fps, "bitrate", 400000);
		JsonUtils.jsonPut(h720p_5fps, "frameRate", 5);
		JsonUtils.jsonPut(screenShareProfiles, "h720p_5fps", h720p_5fps);

		JSONObject h720p_15fps = new JSONObject();
		JsonUtils.jsonPut(h720p_15fps, "width", 1280);
		JsonUtils.jsonPut(h720p_15fps, "height", 720);
		JsonUtils.jsonPut(h720p_15fps, "bitrate", 400000);
		JsonUtils.jsonPut(h720p_15fps, "frameRate", 15);
		JsonUtils.jsonPut(screenShareProfiles, "h720p_15fps", h720p_15fps);

		JSONObject h1080p_15fps = new JSONObject();
		JsonUtils.jsonPut(h1080p_15fps, "width", 1920);
		JsonUtils.jsonPut(h1080p_15fps, "height", 1080);
		JsonUtils.jsonPut(h1080p_15fps, "bitrate", 1500000);
		JsonUtils.jsonPut(h1080p_15fps, "frameRate", 15);
		JsonUtils.jsonPut(screenShareProfiles, "h1080p_15fps", h1080p_15fps);

		// Same size as h1080p_15fps: doubling frameRate from 15 to 30 raises bitrate from 1500000
		// to 2000000, not to double.
		JSONObject h1080p_30fps = new JSONObject();
		JsonUtils.jsonPut(h1080p_30fps, "width", 1920);
		JsonUtils.jsonPut(h1080p_30fps, "height", 1080);
		JsonUtils.jsonPut(h1080p_30fps, "bitrate", 2000000);
		JsonUtils.jsonPut(h1080p_30fps, "frameRate", 30);
		JsonUtils.jsonPut(screenShareProfiles, "h1080p_30fps", h1080p_30fps);

		return screenShareProfiles;
	}

	/**
	 * Each audio profile is a flat object of twelve keys. Note the spelling bitRate with a capital
	 * R, which differs from the video keys bitrates and bitrate. In all six profiles
	 * maxPlaybackRate equals sampleRate and fec is true.
	 */
	public static JSONObject getAudioProfiles() {
		JSONObject audioProfiles = new JSONObject();

		// The two speech profiles turn on dtx, autoGainControl, echoCancellation and
		// noiseSuppression, and every other profile turns all four off.
		JSONObject speech_low_quality = new JSONObject();
		JsonUtils.jsonPut(speech_low_quality, "sampleRate", 16000);
		JsonUtils.jsonPut(speech_low_quality, "bitRate", 24);
		JsonUtils.jsonPut(speech_low_quality, "sampleSize", 16);
		JsonUtils.jsonPut(speech_low_quality, "stereo", false);
		JsonUtils.jsonPut(speech_low_quality, "dtx", true);
		JsonUtils.jsonPut(speech_low_quality, "fec", true);
		JsonUtils.jsonPut(speech_low_quality, "maxPlaybackRate", 16000);
		JsonUtils.jsonPut(speech_low_quality, "packetTime", 20);
		JsonUtils.jsonPut(speech_low_quality, "autoGainControl", true);
		JsonUtils.jsonPut(speech_low_quality, "echoCancellation", true);
		JsonUtils.jsonPut(speech_low_quality, "noiseSuppression", true);
		JsonUtils.jsonPut(speech_low_quality, "channelCount", 1);
		JsonUtils.jsonPut(audioProfiles, "speech_low_quality", speech_low_quality);

		// Compared with speech_low_quality, sampleRate and maxPlaybackRate double from 16000 to
		// 32000 and packetTime rises from 20 to 30, while bitRate stays 24.
		JSONObject speech_standard = new JSONObject();
		JsonUtils.jsonPut(speech_standard, "sampleRate", 32000);
		JsonUtils.jsonPut(speech_standard, "bitRate", 24);
		JsonUtils.jsonPut(speech_standard, "sampleSize", 24);
		JsonUtils.jsonPut(speech_standard, "stereo", false);
		JsonUtils.jsonPut(speech_standard, "dtx", true);
		JsonUtils.jsonPut(speech_standard, "fec", true);
		JsonUtils.jsonPut(speech_standard, "maxPlaybackRate", 32000);
		JsonUtils.jsonPut(speech_standard, "packetTime", 30);
		JsonUtils.jsonPut(speech_standard, "autoGainControl", true);
		JsonUtils.jsonPut(speech_standard, "echoCancellation", true);
		JsonUtils.jsonPut(speech_standard, "noiseSuppression", true);
		JsonUtils.jsonPut(speech_standard, "channelCount", 1);
		JsonUtils.jsonPut(audioProfiles, "speech_standard", speech_standard);

		JSONObject music_standard = new JSONObject();
		JsonUtils.jsonPut(music_standard, "sampleRate", 48000);
		JsonUtils.jsonPut(music_standard, "bitRate", 40);
		JsonUtils.jsonPut(music_standard, "sampleSize", 32);
		JsonUtils.jsonPut(music_standard, "stereo", false);
		JsonUtils.jsonPut(music_standard, "dtx", false);
		JsonUtils.jsonPut(music_standard, "fec", true);
		JsonUtils.jsonPut(music_standard, "maxPlaybackRate", 48000);
		JsonUtils.jsonPut(music_standard, "packetTime", 40);
		JsonUtils.jsonPut(music_standard, "autoGainControl", false);
		JsonUtils.jsonPut(music_standard, "echoCancellation", false);
		JsonUtils.jsonPut(music_standard, "noiseSuppression", false);
		JsonUtils.jsonPut(music_standard, "channelCount", 1);
		JsonUtils.jsonPut(audioProfiles, "music_standard", music_standard);

		// The stereo flag and channelCount move together: only standard_stereo and
		// high_quality_stereo set stereo true, and those two are the only profiles with
		// channelCount 2.
		JSONObject standard_stereo = new JSONObject();
		JsonUtils.jsonPut(standard_stereo, "sampleRate", 48000);
		JsonUtils.jsonPut(standard_stereo, "bitRate", 32);
		JsonUtils.jsonPut(standard_stereo, "sampleSize", 64);
		JsonUtils.jsonPut(standard_stereo, "stereo", true);
		JsonUtils.jsonPut(standard_stereo, "dtx", false);
		JsonUtils.jsonPut(standard_stereo, "fec", true);
		JsonUtils.jsonPut(standard_stereo, "maxPlaybackRate", 48000);
		JsonUtils.jsonPut(standard_stereo, "packetTime", 40);
		JsonUtils.jsonPut(standard_stereo, "autoGainControl", false);
		JsonUtils.jsonPut(standard_stereo, "echoCancellation", false);
		JsonUtils.jsonPut(standard_stereo, "noiseSuppression", false);
		JsonUtils.jsonPut(standard_stereo, "channelCount", 2);
		JsonUtils.jsonPut(audioProfiles, "standard_stereo", standard_stereo);

		// packetTime here is 60, the largest value in the table, which it shares only with
		// high_quality_stereo.
		JSONObject high_quality = new JSONObject();
		JsonUtils.jsonPut(high_quality, "sampleRate", 48000);
		JsonUtils.jsonPut(high_quality, "bitRate", 32);
		JsonUtils.jsonPut(high_quality, "sampleSize", 128);
		JsonUtils.jsonPut(high_quality, "stereo", false);
		JsonUtils.jsonPut(high_quality, "dtx", false);
		JsonUtils.jsonPut(high_quality, "fec", true);
		JsonUtils.jsonPut(high_quality, "maxPlaybackRate", 48000);
		JsonUtils.jsonPut(high_quality, "packetTime", 60);
		JsonUtils.jsonPut(high_quality, "autoGainControl", false);
		JsonUtils.jsonPut(high_quality, "echoCancellation", false);
		JsonUtils.jsonPut(high_quality, "noiseSuppression", false);
		JsonUtils.jsonPut(high_quality, "channelCount", 1);
		JsonUtils.jsonPut(audioProfiles, "high_quality", high_quality);

		JSONObject high_quality_stereo = new JSONObject();
		JsonUtils.jsonPut(high_quality_stereo, "sampleRate", 48000);
		JsonUtils.jsonPut(high_quality_stereo, "bitRate", 32);
		JsonUtils.jsonPut(high_quality_stereo, "sampleSize", 192);
		JsonUtils.jsonPut(high_quality_stereo, "stereo", true);
		JsonUtils.jsonPut(high_quality_stereo, "dtx", false);
		JsonUtils.jsonPut(high_quality_stereo, "fec", true);
		JsonUtils.jsonPut(high_quality_stereo, "maxPlaybackRate", 48000);
		JsonUtils.jsonPut(high_quality_stereo, "packetTime", 60);
		JsonUtils.jsonPut(high_quality_stereo, "autoGainControl", false);
		JsonUtils.jsonPut(high_quality_stereo, "echoCancellation", false);
		JsonUtils.jsonPut(high_quality_stereo, "noiseSuppression", false);
		JsonUtils.jsonPut(high_quality_stereo, "channelCount", 2);
		JsonUtils.jsonPut(audioProfiles, "high_quality_stereo", high_quality_stereo);

		// Returns six profiles keyed speech_low_quality, speech_standard, music_standard,
		// standard_stereo, high_quality and high_quality_stereo.
		return audioProfiles;
	}
}
