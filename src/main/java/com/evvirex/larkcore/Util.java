package com.evvirex.larkcore;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import okhttp3.HttpUrl;

/**
 * Request signing shared by the web API requests.
 */
public final class Util {
    private Util() {
    }

    /**
     * Adds the app key set in CloudlarkManager. When a secret is set too, the current time in
     * milliseconds and the signature over key, secret and that time follow it.
     */
    public static void useAppKey(HttpUrl.Builder builder) {
        CloudlarkManager manager = CloudlarkManager.get();
        useAppKey(builder, manager.getAppKey(), manager.getAppSecret());
    }

    /**
     * Nothing is added without a key. The secret itself is never sent.
     */
    public static void useAppKey(HttpUrl.Builder builder, String appKey, String appSecret) {
        if (appKey == null || appKey.isEmpty()) {
            return;
        }
        builder.addQueryParameter("appKey", appKey);
        if (appSecret != null && !appSecret.isEmpty()) {
            String timestamp = String.valueOf(System.currentTimeMillis());
            builder.addQueryParameter("timestamp", timestamp)
                    .addQueryParameter("signature", getSignature(appKey, appSecret, timestamp));
        }
    }

    /**
     * Lowercase hex SHA-256 of key + timestamp + secret (UTF-8).
     */
    public static String getSignature(String key, String secret, String timestamp) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest((key + timestamp + secret).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
