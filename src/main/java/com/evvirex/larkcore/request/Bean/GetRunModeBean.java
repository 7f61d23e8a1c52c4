/*
 * Wraps a run-mode reply as an int code, a message and a nested ResultBean that holds the run mode
 * and a primary client id, both as strings. toString prints the nested bean through its own
 * toString, and prints "null" when no result is set.
 */
package com.evvirex.larkcore.request.Bean;

public class GetRunModeBean {

    public int code;
    public String message;
    public ResultBean result;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public ResultBean getResult() {
        return result;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setResult(ResultBean result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return "GetRunModeBean{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", result=" + result +
                '}';
    }

    public static class ResultBean {

        public String primaryClientId;
        public String runMode;


        public String getPrimaryClientId() {
            return primaryClientId;
        }

        public String getRunMode() {
            return runMode;
        }

        public void setPrimaryClientId(String primaryClientId) {
            this.primaryClientId = primaryClientId;
        }

        public void setRunMode(String runMode) {
            this.runMode = runMode;
        }

        /**
         * Prints runMode before primaryClientId, which is the reverse of the field order.
         */
        @Override
        public String toString() {
            return "ResultBean{" +
                    "runMode='" + runMode + '\'' +
                    ", primaryClientId='" + primaryClientId + '\'' +
                    '}';
        }
    }
}
