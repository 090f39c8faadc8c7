package live.videosdk.rtc.android.lib.e2ee;

public enum E2EEState {
    EncryptionSuccess,  // Data Encryption is successful
    DecryptionSuccess,  // Data Decryption is successful
    EncryptionFailed,   // Data Encryption was failed
    DecryptionFailed,   // Data Decryption was failed
    InternalError     // Internal Error
}
