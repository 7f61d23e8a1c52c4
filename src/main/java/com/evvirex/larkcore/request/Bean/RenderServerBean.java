package com.evvirex.larkcore.request.Bean;

import java.util.List;

/**
 * The whole region list reply: code, message and one entry per region with its render server.
 */
public class RenderServerBean {
    public int code;
    public String message;
    /**
     * Filled through ToJavaBean, which picks ResultBean because its name holds the key "result".
     */
    public List<ResultBean> result;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public List<ResultBean> getResult() {
        return result;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setResult(List<ResultBean> result) {
        this.result = result;
    }

    /**
     * One region. serverIp can be passed to EnterAppliInfo.setTargetServerIp together with
     * regionId.
     */
    public static class ResultBean {
        public String regionId;
        public String regionName;
        public String serverIp;

        public String getRegionId() {
            return regionId;
        }

        public String getRegionName() {
            return regionName;
        }

        public String getServerIp() {
            return serverIp;
        }

        public void setRegionId(String regionId) {
            this.regionId = regionId;
        }

        public void setRegionName(String regionName) {
            this.regionName = regionName;
        }

        public void setServerIp(String serverIp) {
            this.serverIp = serverIp;
        }
    }
}
