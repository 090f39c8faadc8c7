/*
 * The older audio-device API, kept for apps written against it. Its AudioDevice maps to and from
 * lib.audio.AudioDevice by name; AudioManagerEvents reports device changes in its terms.
 */
package live.videosdk.rtc.android.lib;

import java.util.Set;

public class AppRTCAudioManager {

    public enum AudioDevice {
        SPEAKER_PHONE,
        WIRED_HEADSET,
        EARPIECE,
        BLUETOOTH,
        NONE;

        public static AudioDevice fromInternal(live.videosdk.rtc.android.lib.audio.AudioDevice device) {
            return valueOf(device.name());
        }

        /** The routing manager's device of the same name; NONE has none and gives null. */
        public live.videosdk.rtc.android.lib.audio.AudioDevice toInternal() {
            return this == NONE ? null : live.videosdk.rtc.android.lib.audio.AudioDevice.valueOf(name());
        }
    }

    public interface AudioManagerEvents {
        void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }
}
