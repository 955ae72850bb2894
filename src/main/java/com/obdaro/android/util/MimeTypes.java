/*
 * MIME type strings kept as public constants for video, audio and HTML, including separate entries
 * for mp3 and mpeg3, and for 3gp and 3gpp.
 */
package com.obdaro.android.util;

/**
 * Mime type constants.
 */
public class MimeTypes {
    // Video
    public static final String VIDEO_MP4 = "video/mp4";
    public static final String VIDEO_M4V = "video/m4v";
    public static final String VIDEO_3GP = "video/3gp";
    public static final String VIDEO_3GPP = "video/3gpp";
    // Audio
    public static final String AUDIO_MPEG3 = "audio/mpeg3";
    public static final String AUDIO_MP3 = "audio/mp3";
    // Other
    public static final String TEXT_HTML = "text/html";
}
