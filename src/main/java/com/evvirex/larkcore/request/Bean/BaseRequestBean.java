/*
 * Serializable base holding an int code, a text message and an int result.
 */
package com.evvirex.larkcore.request.Bean;

import java.io.Serializable;

/**
 * Des:请求基类Bean
 */

public class BaseRequestBean implements Serializable {
    public int code;
    public String message;
    public int result;




}
