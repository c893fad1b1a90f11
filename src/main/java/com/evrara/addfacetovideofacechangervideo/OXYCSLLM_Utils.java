package com.evrara.addfacetovideofacechangervideo;

/**
 * Paths handed between the screens and the async tasks: the video being worked on (then the
 * finished one) and the sound cut from it.
 */
public class OXYCSLLM_Utils {

    public static String video_path;
    public static String music_path;
}
