/*
 * Turns JSON camera and screen-share profiles from Config into lists of sender encodings (rid,
 * scaleResolutionDownBy, maxBitrate, maxFramerate), and picks receive layers for a consumer from
 * its viewport size. setPresets must run first: it fills three static tables (16:9 video, 4:3
 * video and screen) and attaches an encoding object to each profile. computeVideoEncodings finds
 * the table preset nearest the capture size, builds a top layer at the exact size and puts lower
 * layers, chosen by fixed keys, before it. encodingsFromPresets then converts each layer,
 * adjusting its bitrate for the codec. getResolutionScaling and getAdaptivePreferredLayers read
 * encodings stored in a consumer's app data.
 */
package live.videosdk.rtc.android.lib;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import live.videosdk.rtc.android.Config;
import live.videosdk.rtc.android.VideoCodec;
import live.videosdk.rtc.android.VideoSDK;
import live.videosdk.rtc.android.lib.model.Consumers;
import live.videosdk.rtc.android.lib.tracing.ComponentCategory;
import live.videosdk.rtc.android.lib.tracing.SdkTracer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkCapabilities {

    private static final String TAG = "SDK Capabilities";

    /**
     * Shared by every call and replaced wholesale by setPresets; until it runs they are empty, so
     * preset lookups find nothing and simulcast encodings come back empty.
     */
    private static JSONObject videoPresets169 = new JSONObject();
    private static JSONObject videoPresets43 = new JSONObject();
    private static JSONObject screenPresets = new JSONObject();
    /**
     * Layer names by position: the first entry of a layer list gets "q", the second "h", the third
     * "f"; encodingsFromPresets ignores any entry past the third.
     */
    private static final String[] videoRids = new String[] {"q", "h", "f"};

    /**
     * The encoding objects it writes snapshot the global VideoSDK.bitrateMode and the profile
     * values at call time, so a later change is seen only after calling it again.
     */
    public static void setPresets() {

        // Fresh objects, so profiles dropped from Config since the last call do not linger in the
        // tables.
        videoPresets169 = new JSONObject();
        videoPresets43 = new JSONObject();
        screenPresets = new JSONObject();

        Iterator<String> profiles = Config.getVideoProfiles().keys();
        while (profiles.hasNext()) {
            String key = profiles.next();
            try {
                // The table stores this same object, not a copy, so the encoding added below is
                // also reachable through the table entry.
                final JSONObject presetToModify = Config.getVideoProfiles().getJSONObject(key);
                // A profile whose aspectRatio is neither value goes into no table but still gets
                // an encoding.
                if ("oneSixNine".equals(presetToModify.optString("aspectRatio"))) {
                    videoPresets169.put(key, presetToModify);
                } else if ("fourThree".equals(presetToModify.optString("aspectRatio"))) {
                    videoPresets43.put(key, presetToModify);
                }

                final JSONObject encodingJsonObject = new JSONObject();
                final JSONObject bitrates = presetToModify.getJSONObject("bitrates");
                // The bitrate is picked by the enum name of the global mode, so bitrates must hold
                // a key per mode name; a missing key throws, and the profile keeps no encoding
                // even though it was already added to a table above.
                encodingJsonObject.put("maxBitrate", bitrates.get(VideoSDK.bitrateMode.name()));
                encodingJsonObject.put("maxFramerate", presetToModify.get("frameRate"));
                presetToModify.put("encoding", encodingJsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Screen profiles all go into one table regardless of aspect ratio, and they use a single
        // bitrate field rather than a per-mode map.
        Iterator<String> profiles2 = Config.getScreenShareProfiles().keys();
        while (profiles2.hasNext()) {
            String key = profiles2.next();
            try {
                final JSONObject screenPreset = Config.getScreenShareProfiles().getJSONObject(key);
                screenPresets.put(key, screenPreset);

                final JSONObject encodingJsonObject = new JSONObject();
                encodingJsonObject.put("maxBitrate", screenPreset.get("bitrate"));
                encodingJsonObject.put("maxFramerate", screenPreset.get("frameRate"));
                screenPreset.put("encoding", encodingJsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Lower layers for 16:9 capture: h144p_w176p from the 4:3 table, then h360p_w640p from the
     * 16:9 table. A missing key throws after any earlier put, so the array can hold zero or one
     * entries.
     */
    private static JSONArray defaultSimulcastPresets169() {

        final JSONArray defaultSimulcastPresets169 = new JSONArray();
        try {
            defaultSimulcastPresets169.put(videoPresets43.get("h144p_w176p"));
            defaultSimulcastPresets169.put(videoPresets169.get("h360p_w640p"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return defaultSimulcastPresets169;
    }

    /**
     * Lower layers for 4:3 capture, chosen by the exact top size: 1440x1080 gets h240p_w320p and
     * h480p_w640p, 960x720 gets h144p_w176p and h480p_w640p, and any other size gets h144p_w176p
     * and h240p_w320p. The width and height were stored as boxed ints, so equals against int
     * literals compares values.
     */
    private static JSONArray defaultSimulcastPresets43(final JSONObject original) {
        final JSONArray defaultSimulcastPresets43 = new JSONArray();
        try {
            if (original.get("width").equals(1440) && original.get("height").equals(1080)) {
                defaultSimulcastPresets43.put(videoPresets43.get("h240p_w320p"));
                defaultSimulcastPresets43.put(videoPresets43.get("h480p_w640p"));
            } else if (original.get("width").equals(960) && original.get("height").equals(720)) {
                defaultSimulcastPresets43.put(videoPresets43.get("h144p_w176p"));
                defaultSimulcastPresets43.put(videoPresets43.get("h480p_w640p"));
            } else {
                defaultSimulcastPresets43.put(videoPresets43.get("h144p_w176p"));
                defaultSimulcastPresets43.put(videoPresets43.get("h240p_w320p"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return defaultSimulcastPresets43;
    }

    /**
     * Options may hold videoEncoding, screenShareEncoding and simulcast. Without simulcast, a
     * custom encoding is returned as the single entry unchanged, with no codec bitrate adjustment.
     * With simulcast, layers come from the presets; maxLayers caps the count and bitrateMode
     * selects the rate from each preset's bitrates map. An empty array is returned for no custom
     * encoding with simulcast off, a zero dimension, no matching preset, or a profile lacking
     * required keys.
     */
    public static JSONArray computeVideoEncodings(final boolean isScreenShare, final int width, final int height, final JSONObject options, int maxLayers, final BitrateMode bitrateMode, final VideoCodec videoCodec) {

        final JSONArray jsonArray = new JSONArray();
        JSONObject videoEncodingOptions = null;
        boolean useSimulcast = false;

        if (options.length() != 0) {
            if (options.has("videoEncoding")) {
                try {
                    videoEncodingOptions = options.getJSONObject("videoEncoding");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Read after videoEncoding, so for screen share it overrides that value.
            if (isScreenShare && options.has("screenShareEncoding")) {
                try {
                    videoEncodingOptions = options.getJSONObject("screenShareEncoding");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (options.has("simulcast")) {
                useSimulcast = options.optBoolean("simulcast");
            }
        }

        // && binds tighter than ||, so this reads as (no custom encoding and no simulcast) or any
        // zero dimension; the zero check also keeps presetsForResolution from dividing by zero
        // later.
        if (videoEncodingOptions == null && !useSimulcast || width == 0 || height == 0) {
            return jsonArray;
        }

        if (!useSimulcast) {
            if (videoEncodingOptions != null) {
                jsonArray.put(videoEncodingOptions);
            } else {
                final JSONObject preset = determineAppropriatePreset(isScreenShare, width, height);
                if (preset != null && preset.has("encoding")) {
                    final JSONObject encodingObj = preset.optJSONObject("encoding");
                    if (encodingObj != null && !isScreenShare && videoCodec != null) {
                        try {
                            int rawBitrate = encodingObj.optInt("maxBitrate");
                            int effectiveBitrate = VideoCodec.getEffectiveBitrate(videoCodec, rawBitrate);
                            SdkTracer.internal("computeVideoEncodings (non-simulcast): rawBitrate=" + rawBitrate + " effectiveBitrate=" + effectiveBitrate + " codec=" + videoCodec, ComponentCategory.MEDIA);
                            final JSONObject adjusted = new JSONObject(encodingObj.toString());
                            adjusted.put("maxBitrate", effectiveBitrate);
                            jsonArray.put(adjusted);
                        } catch (JSONException e) {
                            jsonArray.put(encodingObj);
                        }
                    } else {
                        jsonArray.put(encodingObj);
                    }
                }
            }

            return jsonArray;
        }

        // The matched preset supplies only the frame rate, aspect ratio and bitrates; the top
        // layer keeps the real capture size.
        final JSONObject videoPreset = determineAppropriatePreset(isScreenShare, width, height);

        if (videoPreset == null) {
            return jsonArray;
        }

        final JSONObject original = new JSONObject();
        try {
            original.put("width", width);
            original.put("height", height);
            original.put("frameRate", videoPreset.get("frameRate"));
            // The aspect ratio comes from the preset, not from width and height, and it decides
            // which lower-layer set defaultSimulcastLayers picks.
            original.put("aspectRatio", videoPreset.get("aspectRatio"));

            final JSONObject encodingJsonObject = new JSONObject();
            final JSONObject bitrates = videoPreset.getJSONObject("bitrates");
            // Uses the bitrateMode argument, not the global mode that setPresets used; a missing
            // entry throws and the method returns an empty array.
            int rawOrigBitrate = bitrates.getInt(bitrateMode.name());
            encodingJsonObject.put("maxBitrate", VideoCodec.getEffectiveBitrate(videoCodec, rawOrigBitrate));
            encodingJsonObject.put("maxFramerate", videoPreset.get("frameRate"));
            original.put("encoding", encodingJsonObject);
            // Kept so that encodingsFromPresets takes the raw rate from here rather than from the
            // maxBitrate above, which is already codec-adjusted and would otherwise be adjusted a
            // second time.
            original.put("bitrates", bitrates);
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONArray();
        }

        // Screen share gets no lower layers, so it falls through to a single top layer.
        final JSONArray presets = defaultSimulcastLayers(isScreenShare, original);
        try {
            final JSONObject lowPreset = presets.length() > 0 ? presets.getJSONObject(0) : null;
            final JSONObject midPreset = presets.length() > 1 ? presets.getJSONObject(1) : null;
            // The longer side, so portrait and landscape take the same path. Example: 1280x720 at
            // 16:9 with maxLayers 3 has 1280 >= 960, giving h144p_w176p, h360p_w640p and the top
            // layer as q, h and f.
            final int size = Math.max(width, height);
            final JSONArray presetsArray = new JSONArray();
            if (size >= 960 && midPreset != null && lowPreset != null) {
                presetsArray.put(lowPreset);
                presetsArray.put(midPreset);
                presetsArray.put(original);
                if (maxLayers >= 3) {
                    return encodingsFromPresets(height, presetsArray, bitrateMode, videoCodec);
                } else if (maxLayers == 2) {
                    // Drops the middle layer; the top layer then takes rid h, so with two layers h
                    // is the full size.
                    presetsArray.remove(1);
                    return encodingsFromPresets(height, presetsArray, bitrateMode, videoCodec);
                } else {
                    final JSONArray singleLayer = new JSONArray();
                    singleLayer.put(original);
                    return encodingsFromPresets(height, singleLayer, bitrateMode, videoCodec);
                }

            } else if (size >= 360 && lowPreset != null) {
                if (!lowPreset.optString("aspectRatio").equals("oneSixNine") && (maxLayers == 2 || maxLayers == 3)) {
                    presetsArray.put(lowPreset);
                }
            }

            // The top layer always goes last, so it carries the highest rid in use; below a size
            // of 360 it is the only layer.
            presetsArray.put(original);
            return encodingsFromPresets(height, presetsArray, bitrateMode, videoCodec);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonArray;
    }

    /**
     * For each of the first three presets, scaleResolutionDownBy is the capture height divided by
     * the preset height, e.g. 720 / 144 = 5.0 for the lowest layer and 1.0 for the top; width is
     * ignored. The raw bitrate comes from bitrates under the mode name when present, else from the
     * preset's stored maxBitrate, and then passes through VideoCodec.getEffectiveBitrate.
     */
    private static JSONArray encodingsFromPresets(final int height, final JSONArray presetsArray, final BitrateMode bitrateMode, final VideoCodec videoCodec) {
        final JSONArray encodings = new JSONArray();
        for (int i = 0; i < presetsArray.length(); i++) {
            if (i < videoRids.length) {
                try {
                    final JSONObject preset = presetsArray.getJSONObject(i);
                    final int presetHeight = preset.getInt("height");
                    final double scale = (double) height / presetHeight;
                    final String rid = videoRids[i];

                    final JSONObject encoding = new JSONObject();
                    JsonUtils.jsonPut(encoding, "rid", rid);
                    JsonUtils.jsonPut(encoding, "scaleResolutionDownBy", scale);

                    final JSONObject presetEncoding = preset.getJSONObject("encoding");
                    JSONObject presetBitrates = preset.optJSONObject("bitrates");
                    int rawBitrate;
                    if (presetBitrates != null && presetBitrates.has(bitrateMode.name())) {
                        rawBitrate = presetBitrates.getInt(bitrateMode.name());
                    } else {
                        rawBitrate = presetEncoding.getInt("maxBitrate");
                    }
                    int effectiveBitrate = VideoCodec.getEffectiveBitrate(videoCodec, rawBitrate);
                    JsonUtils.jsonPut(encoding, "maxBitrate", effectiveBitrate);
                    JsonUtils.jsonPut(encoding, "maxFramerate", presetEncoding.getString("maxFramerate"));
                    SdkTracer.internal("encodingsFromPresets: rid=" + rid + " rawBitrate=" + rawBitrate + " effectiveBitrate=" + effectiveBitrate + " codec=" + videoCodec, ComponentCategory.MEDIA);

                    encodings.put(encoding);
                } catch (JSONException e) {
                    try {
                        JSONObject preset = presetsArray.getJSONObject(i);
                        JSONObject encodingData = preset.optJSONObject("encoding");
                        if (encodingData != null) {
                            JsonUtils.jsonPut(encodingData, "rid", videoRids[i]);
                            encodings.put(encodingData);
                        }
                    } catch (JSONException ex) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return encodings;
    }


    /**
     * Returns the first preset, in presetsForResolution's order, whose width is at least the
     * longer side, which need not be the closest one. If none qualifies it returns the last, and
     * it returns null when the table is empty. Example: 1280x720 matches the first 16:9 preset
     * with a width of 1280 or more.
     */
    private static JSONObject determineAppropriatePreset(boolean isScreenShare, int width, int height) {
        JSONArray presets = presetsForResolution(isScreenShare, width, height);
        JSONObject matchedPreset = null;
        try {
            int size = Math.max(width, height);
            for (int i = 0; i < presets.length(); i++) {
                JSONObject preset = presets.getJSONObject(i);
                if (preset.getInt("width") >= size) {
                    matchedPreset = preset;
                    break;
                }
            }
            if (matchedPreset == null && presets.length() > 0) {
                matchedPreset = presets.getJSONObject(presets.length() - 1);
            }

            return matchedPreset;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return matchedPreset;
    }

    /**
     * Screen share lists every screen preset; otherwise the long-to-short ratio picks whichever of
     * the 16:9 and 4:3 tables is nearer. Example: 720x480 gives 1.5, which is 0.167 from 4:3 and
     * 0.278 from 16:9, so the 4:3 table is used.
     */
    private static JSONArray presetsForResolution(final boolean isScreenShare, final int width, final int height) {
        final JSONArray jsonArray = new JSONArray();
        if (isScreenShare) {
            try {
                final Iterator<?> presets = screenPresets.keys();
                while (presets.hasNext()) {
                    final String key = (String) presets.next();
                    jsonArray.put(screenPresets.get(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Dividing the longer side by the shorter keeps the ratio at 1 or more, so portrait
            // and landscape match the same table.
            double aspect = width > height ? (double) width / (double) height : (double) height / (double) width;

            if (Math.abs(aspect - (16.0 / 9.0)) < Math.abs(aspect - (4.0 / 3.0))) {
                final Iterator<?> presets = videoPresets169.keys();
                while (presets.hasNext()) {
                    final String key = (String) presets.next();
                    try {
                        jsonArray.put(videoPresets169.get(key));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                final Iterator<?> presets = videoPresets43.keys();
                while (presets.hasNext()) {
                    final String key = (String) presets.next();
                    try {
                        jsonArray.put(videoPresets43.get(key));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return jsonArray;
    }

    /**
     * Any aspect ratio other than oneSixNine, an empty one included, uses the 4:3 rules.
     */
    private static JSONArray defaultSimulcastLayers(boolean isScreenShare, JSONObject original) {
        if (isScreenShare) {
            return new JSONArray();
        }
        try {
            final String aspectRatio = original.optString("aspectRatio");
            if ("oneSixNine".equals(aspectRatio)) {
                return defaultSimulcastPresets169();
            } else {
                return defaultSimulcastPresets43(original);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new JSONArray();
    }

    /**
     * Gives one integer downscale divisor per layer, lowest layer first. A single encoding is
     * treated as three spatial layers with divisors 4, 2, 1. Otherwise each scaleResolutionDownBy
     * is truncated to an int and raised to at least 1, e.g. 5.0 gives 5 and 0.5 gives 1, and a
     * missing value counts as 1. Null input yields null and an empty array an empty list.
     */
    public static List<Integer> getResolutionScaling(JSONArray encodings) {
        List<Integer> resolutionScaling = new ArrayList<>();

        if (encodings == null) return null;
        if (encodings.length() == 1) {

            final int spatialLayers = 3;

            for (int i = 0; i < spatialLayers; i++) {
                resolutionScaling.add((int) Math.pow(2, spatialLayers - i - 1));
            }

            return resolutionScaling;
        }


        boolean scaleResolutionDownByDefined = false;

        for (int i = 0; i < encodings.length(); i++) {
            JSONObject encoding = encodings.optJSONObject(i);
            if (!encoding.isNull("scaleResolutionDownBy")) {
                scaleResolutionDownByDefined = true;
                resolutionScaling.add(Math.max(1, encoding.optInt("scaleResolutionDownBy")));
            } else {
                resolutionScaling.add(1);
            }
        }

        // When no encoding sets a scale, powers of two count down to 1 instead, e.g. three
        // encodings give 4, 2, 1 and two give 2, 1.
        if (!scaleResolutionDownByDefined) {
            for (int i = 0; i < encodings.length(); i++) {
                resolutionScaling.set(i, (int) Math.pow(2, encodings.length() - i - 1));
            }
        }

        return resolutionScaling;
    }

    /**
     * Reads width, height and encodings from the consumer's app data JSON and returns the consumer
     * id with a preferred spatial and temporal layer. Any missing key or parse error returns null,
     * as does a null consumer.
     */
    public static JSONObject getAdaptivePreferredLayers(Consumers.ConsumerWrapper consumer, int viewportWidth, int viewportHeight) {
        if (consumer == null) return null;
        
        JSONObject result = new JSONObject();

        String id = consumer.getConsumer().getId();

        JsonUtils.jsonPut(result, "consumerId", id);

        try {
            JSONObject consumerAppData = new JSONObject(consumer.getConsumer().getAppData());

            int width = consumerAppData.getInt("width");
            int height = consumerAppData.getInt("height");
            JSONArray encodings = consumerAppData.getJSONArray("encodings");

            List<Integer> resolutionScaling = getResolutionScaling(encodings);
            if (resolutionScaling == null) return null;

            double adaptiveScalingFactor = 0.75;

            int newPreferredSpatialLayer = 0;

            // Climbs layers while the viewport covers 75% of each layer's size and stops at the
            // first that does not fit; layer 0 is kept even when it does not fit. Example:
            // 1280x720 with divisors 4, 2, 1 and a 700x400 viewport: 240x135 and 480x270 fit,
            // 960x540 does not, so the result is layer 1.
            for (int i = 0; i < resolutionScaling.size(); i++) {
                double levelWidth = (adaptiveScalingFactor * width) / resolutionScaling.get(i);
                double levelHeight = (adaptiveScalingFactor * height) / resolutionScaling.get(i);

                if (viewportWidth >= levelWidth && viewportHeight >= levelHeight) {
                    newPreferredSpatialLayer = i;
                } else {
                    break;
                }

            }

            // One below the consumer's current temporal layer; a value of zero or less is treated
            // as 3, so it becomes 2.
            int newPreferredTemporalLayer = (consumer.getTemporalLayer() > 0 ? consumer.getTemporalLayer() : 3) - 1;

            // Only at the lowest spatial layer is the temporal layer cut further: once when the
            // viewport is below half of that layer's size in both dimensions and once more below a
            // quarter, never going under 0. Width and height are divided as ints, so 1279 / 4
            // gives 319. Example: 1280x720 at divisor 4 is 320x180; a 100x60 viewport is under
            // half (160x90) but not under a quarter (80x45), so it drops one step.
            if (newPreferredSpatialLayer == 0 && newPreferredTemporalLayer > 0) {
                double lowestLevelWidth = width / resolutionScaling.get(0);
                double lowestLevelHeight = height / resolutionScaling.get(0);

                if (viewportWidth < lowestLevelWidth * 0.5 && viewportHeight < lowestLevelHeight * 0.5) {
                    newPreferredTemporalLayer--;
                }


                if (newPreferredTemporalLayer > 0 && viewportWidth < lowestLevelWidth * 0.25 && viewportHeight < lowestLevelHeight * 0.25) {
                    newPreferredTemporalLayer--;
                }
            }

            JsonUtils.jsonPut(result, "newPreferredSpatialLayer", newPreferredSpatialLayer);
            JsonUtils.jsonPut(result, "newPreferredTemporalLayer", newPreferredTemporalLayer);

            return result;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
