/*
 * Holds a server address and the HttpUrl parsed from it, together with a flag for whether the
 * scheme is HTTPS. updateServerAddr is where the address, URL and flag all change;
 * setUseSecurityProtocol passes through it when a URL already exists. getBuilder then starts each
 * request URL from the stored scheme, host and port, and adds a language query parameter chosen
 * from CloudlarkManager.
 */
package com.evvirex.lib_sr.request;

import com.evvirex.lib_sr.CloudlarkManager;

import okhttp3.HttpUrl;

public class ServerUrl {

    public static final String LANGUAGE_CN = "zh-CN";
    public static final String LANGUAGE_EN = "en-US";
    private static final String PARAM_ACCEPT_LANGUAGE = "language";

    private boolean mUseSecurityProtocol = false;
    private String mServerAddr;
    private HttpUrl mUrl = null;

    public ServerUrl() {
    }

    public HttpUrl.Builder getBuilder() {
        if(mUrl == null) {
            // Stays null until an address has parsed, so callers must check before building.
            return null;
        }

        String language = CloudlarkManager.get().isCurrentIsEn() ? LANGUAGE_EN : LANGUAGE_CN;
        // Only scheme, host and port are copied, so any path or query in the stored address is not
        // carried into the builder.
        return new HttpUrl.Builder().scheme(mUrl.scheme())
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

    public boolean useSecurityProtocol() {
        return mUseSecurityProtocol;
    }

    public void setUseSecurityProtocol(boolean protocol) {
        if(mUrl != null) {
            // Rebuilds from host:port without a scheme so the new flag picks it; mServerAddr
            // becomes that host:port string.
            updateServerAddr(protocol, mUrl.host() + ":" + mUrl.port());
        } else {
            mUseSecurityProtocol = protocol;
        }
    }

    public void updateServerAddr(String address) {
        updateServerAddr(false, address);
    }

    public void updateServerAddr(boolean useSecurityProtocol, String address) {
        mUseSecurityProtocol = useSecurityProtocol;
        mServerAddr = address;
        if(address == null) {
            mUrl = null;
            return;
        }
        if(address.isEmpty()) {
            mUrl = null;
            return;
        }
        // An explicit scheme anywhere in the string overrides the passed flag; if parsing fails,
        // mUrl is null and the flag keeps the passed value.
        if(address.contains("http://") || address.contains("https://")) {
            mUrl = HttpUrl.parse(address);
            if(mUrl != null) {
                mUseSecurityProtocol = mUrl.isHttps();
            }
        } else {
            String webProtocol = "http://";
            if(mUseSecurityProtocol) {
                webProtocol = "https://";
            }
            String url = webProtocol + address;
            mUrl = HttpUrl.parse(url);
        }
    }
}
