package com.evvirex.lib_sr;

/**
 * Returns a new StringBuilder so callers can chain append() calls.
 */
public final class AiVoiceRecoderStrings {
    public static StringBuilder newStringBuilder(String str){
        return new StringBuilder(str);
    }
}
