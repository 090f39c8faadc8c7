/*
 * Meeting modes; RoomClient sends with SEND_AND_RECV or CONFERENCE and only receives with
 * RECV_ONLY.
 */
package live.videosdk.rtc.android.lib;

public enum MeetingMode {
    SEND_AND_RECV,
    SIGNALLING_ONLY,
    RECV_ONLY,
    CONFERENCE,
    VIEWER
}
