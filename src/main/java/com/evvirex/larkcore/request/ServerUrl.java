/*
 * Keeps the server address as a raw string and as a parsed HttpUrl, and tracks whether HTTPS is
 * used. An address that already contains a scheme decides the security flag itself. A bare
 * host:port is prefixed according to the flag. getBuilder starts each request URL from the scheme,
 * host and port only, and adds a language query parameter.
 */
package com.evvirex.larkcore.request;

import com.evvirex.larkcore.CloudlarkManager;

import okhttp3.HttpUrl;

public class ServerUrl {
    public static final String PARAM_ACCEPT_LANGUAGE = "language";
    public static final String LANGUAGE_CN = "zh-CN";
    public static final String LANGUAGE_EN = "en-US";

    public HttpUrl mUrl = null;
    public boolean mUseSecurityProtocol = false;
    public String mServerAddr;

    /**
     * Returns null until a valid address has been parsed. The language value is "en-US" when the
     * manager reports English and "zh-CN" otherwise.
     */
    public HttpUrl.Builder getBuilder() {
        if (mUrl == null) {
            return null;
        }

        boolean isEn = CloudlarkManager.get().isCurrentIsEn();
        String language = LANGUAGE_CN;
        if (isEn) {
            language = LANGUAGE_EN;
        }
        return new HttpUrl.Builder()
                .scheme(mUrl.scheme())
                .host(mUrl.host())
                .port(mUrl.port())
                .addQueryParameter(PARAM_ACCEPT_LANGUAGE, language);
    }

    public String getServerAddr() {
        return mServerAddr;
    }

    public HttpUrl getUrl() {
        return mUrl;
    }

    /**
     * With an address already set, this rebuilds it from host and port under the new scheme, and
     * any path is dropped.
     */
    public void setUseSecurityProtocol(boolean securityProtocol) {
        if (mUrl != null) {
            updateServerAddr(securityProtocol, mUrl.host() + ":" + mUrl.port());
        } else {
            mUseSecurityProtocol = securityProtocol;
        }
    }

    public void updateServerAddr(String addr) {
        updateServerAddr(false, addr);
    }


    public boolean useSecurityProtocol() {
        return mUseSecurityProtocol;
    }

    /**
     * The raw string is stored even when parsing fails, so getServerAddr can be non-null while
     * getUrl is null.
     */
    public void updateServerAddr(boolean securityProtocol, String serverAddr) {
        mUseSecurityProtocol = securityProtocol;
        mServerAddr = serverAddr;

        if (serverAddr == null) {
            mUrl = null;
            return;
        }

        if (serverAddr.isEmpty()) {
            mUrl = null;
        } else if (serverAddr.contains("http://") || serverAddr.contains("https://")) {
            mUrl = HttpUrl.parse(serverAddr);
            if (mUrl != null) {
                // An explicit scheme overrides the securityProtocol argument.
                mUseSecurityProtocol = mUrl.isHttps();
            }
        } else {
            mUrl = HttpUrl.parse((mUseSecurityProtocol ? "https://" : "http://") + serverAddr);
        }
    }
}
