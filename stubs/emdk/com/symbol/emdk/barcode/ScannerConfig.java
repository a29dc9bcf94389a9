/* Stand-in for Zebra's EMDK (com.symbol.emdk): see EMDKManager. */
package com.symbol.emdk.barcode;

/**
 * Only scanParams here; EMDK's ScannerConfig also carries decoderParams.
 */
public class ScannerConfig {
    public enum DecodeAudioFeedbackMode { LOCAL }
    public enum AudioStreamType { RINGER }

    public static class ScanParams {
        public DecodeAudioFeedbackMode decodeAudioFeedbackMode;
        public AudioStreamType audioStreamType;
        public String decodeAudioFeedbackUri;
        public boolean decodeHapticFeedback;
    }

    public final ScanParams scanParams = new ScanParams();
}
