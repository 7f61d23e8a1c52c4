package com.evvirex.larkcore.request.Bean;

/**
 * The result of a login: the session token and the account it belongs to.
 */
public class LoginBean {
    public String token;
    public String loginId;
    public String userName;

    public String getToken() {
        return token;
    }

    public String getLoginId() {
        return loginId;
    }

    public String getUserName() {
        return userName;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
