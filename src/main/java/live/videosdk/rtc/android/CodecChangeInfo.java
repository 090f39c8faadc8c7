/*
 * Immutable record of one video codec change, filled once through the constructor and read back
 * through getters. unsupportedRemoteCodec, previousCodec and causedBy may be null, while
 * currentCodec and kind carry no @Nullable mark. Nothing here checks or copies the values.
 */
package live.videosdk.rtc.android;

import androidx.annotation.Nullable;

public class CodecChangeInfo {
	@Nullable
	private final VideoCodec unsupportedRemoteCodec;
	private final VideoCodec currentCodec;
	@Nullable
	private final VideoCodec previousCodec;
	private final String kind;
	@Nullable
	private final Participant causedBy;

	public CodecChangeInfo(
		@Nullable VideoCodec unsupportedRemoteCodec,
		VideoCodec currentCodec,
		@Nullable VideoCodec previousCodec,
		String kind,
		@Nullable Participant causedBy) {
		this.unsupportedRemoteCodec = unsupportedRemoteCodec;
		this.currentCodec = currentCodec;
		this.previousCodec = previousCodec;
		this.kind = kind;
		this.causedBy = causedBy;
	}

	@Nullable
	public VideoCodec getUnsupportedRemoteCodec() {
		return unsupportedRemoteCodec;
	}

	public VideoCodec getCurrentCodec() {
		return currentCodec;
	}

	@Nullable
	public VideoCodec getPreviousCodec() {
		return previousCodec;
	}

	public String getKind() {
		return kind;
	}

	@Nullable
	public Participant getCausedBy() {
		return causedBy;
	}

	@Override
	public String toString() {
		// Prints only the causing participant's id instead of the whole Participant, and prints
		// null when no participant is attached.
		return "CodecChangeInfo{" +
			"unsupportedRemoteCodec=" + unsupportedRemoteCodec +
			", currentCodec=" + currentCodec +
			", previousCodec=" + previousCodec +
			", kind=" + kind +
			", causedBy=" + (causedBy != null ? causedBy.getId() : null) +
			'}';
	}
}
