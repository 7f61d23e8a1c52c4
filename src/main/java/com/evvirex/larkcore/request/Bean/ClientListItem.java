/*
 * Describes one client entry built from a JSON object and compared by value. fromJson reads
 * fifteen string keys and hands them to the constructor in a fixed order. equals and hashCode both
 * cover the same fifteen fields, so items can serve as set members or map keys. isEmpty treats an
 * entry without a client id as blank. The getters and setters mutate the public fields directly,
 * so the hash of an item changes if a field is set after the item is stored in a hashed
 * collection.
 */
package com.evvirex.larkcore.request.Bean;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 客户端列表项
 */
public class ClientListItem {
    /**
     * Log tag; it is static and non-final, so it is shared by all instances and can be reassigned.
     */
    public static String TAG = "ClientListItem";

    public String clientId;         //id
    public String clientIp;         //客户端ip
    public String clientName;       //客户端名
    public String clientMac;        //客户端mac
    public String status;           //在线状态
    public String groupId;          //组id
    public String onlineCnt;        //在线次数
    public String lastOnlineDate;   //最后在线时间
    public String usedSeconds;      //用时
    public String createDate;       //加入时间
    public String updateDate;       //更新时间
    public String taskId;           //任务ID
    public String serverIp;         //服务端ip
    public String preferPubOutIp;   //外网ip
    public String appliName;        //应用名称

    /**
     * Arguments are stored as given, including nulls, and their order must match the call in
     * fromJson.
     */
    public ClientListItem(String clientId, String clientIp, String clientName,
                          String clientMac, String status, String groupId,
                          String onlineCnt, String lastOnlineDate, String usedSeconds,
                          String createDate, String updateDate, String taskId,
                          String serverIp, String preferPubOutIp, String appliName) {
        this.clientId = clientId;
        this.clientIp = clientIp;
        this.clientName = clientName;
        this.clientMac = clientMac;
        this.status = status;
        this.groupId = groupId;
        this.onlineCnt = onlineCnt;
        this.lastOnlineDate = lastOnlineDate;
        this.usedSeconds = usedSeconds;
        this.createDate = createDate;
        this.updateDate = updateDate;
        this.taskId = taskId;
        this.serverIp = serverIp;
        this.preferPubOutIp = preferPubOutIp;
        this.appliName = appliName;
    }

    /**
     * optString yields an empty string for a missing key instead of throwing, so every field of
     * the result is non-null. For example, an object holding only "clientId":"7" gives clientId
     * "7" and "" for the other fourteen fields.
     */
    public static ClientListItem fromJson(JSONObject jsonObject) throws JSONException {
        String clientId = jsonObject.optString("clientId");
        String clientIp = jsonObject.optString("clientIp");
        String clientName = jsonObject.optString("clientName");
        String clientMac = jsonObject.optString("clientMac");
        String status = jsonObject.optString("status");
        String groupId = jsonObject.optString("groupId"); //String
        String onlineCnt = jsonObject.optString("onlineCnt"); //String
        String lastOnlineDate = jsonObject.optString("lastOnlineDate"); //String
        String usedSeconds = jsonObject.optString("usedSeconds");
        String createDate = jsonObject.optString("createDate");
        String updateDate = jsonObject.optString("updateDate");
        String taskId = jsonObject.optString("taskId");
        // Passing "" here has the same effect as the one-argument optString calls around it.
        String serverIp = jsonObject.optString("serverIp", "");
        String preferPubOutIp = jsonObject.optString("preferPubOutIp");
        String appliName = jsonObject.optString("appliName");

        return new ClientListItem(clientId, clientIp, clientName,
                clientMac, status, groupId,
                onlineCnt, lastOnlineDate, usedSeconds,
                createDate, updateDate, taskId,
                serverIp, preferPubOutIp, appliName);
    }

    /**
     * Returns true only when all fifteen fields match. Each comparison calls equals on this
     * object's field, so it relies on those fields being non-null, as they are when built by
     * fromJson.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        ClientListItem item = (ClientListItem) obj;
        return clientId.equals(item.clientId)
                && clientIp.equals(item.clientIp)
                && clientName.equals(item.clientName)
                && clientMac.equals(item.clientMac)
                && status.equals(item.status)
                && groupId.equals(item.groupId)
                && onlineCnt.equals(item.onlineCnt)
                && lastOnlineDate.equals(item.lastOnlineDate)
                && usedSeconds.equals(item.usedSeconds)
                && createDate.equals(item.createDate)
                && updateDate.equals(item.updateDate)
                && taskId.equals(item.taskId)
                && serverIp.equals(item.serverIp)
                && preferPubOutIp.equals(item.preferPubOutIp)
                && appliName.equals(item.appliName)
                ;
    }

    /**
     * True for a null or empty clientId, for example an item parsed from JSON that has no
     * "clientId" key; the other fields are ignored.
     */
    public boolean isEmpty() {
        return clientId == null || clientId.isEmpty();
    }

    /**
     * Uses the same fields as equals, which keeps equal items in the same hash bucket;
     * Objects.hash accepts nulls.
     */
    @Override
    public int hashCode() {
        return Objects.hash(clientId, clientIp, clientName, clientMac, status, groupId, onlineCnt, lastOnlineDate, usedSeconds, createDate, updateDate, taskId, serverIp, preferPubOutIp, appliName);
    }

    public String getAppliName() {
        return appliName;
    }

    public void setAppliName(String appliName) {
        this.appliName = appliName;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientIp() {
        return clientIp;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    public String getClientMac() {
        return clientMac;
    }

    public void setClientMac(String clientMac) {
        this.clientMac = clientMac;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getLastOnlineDate() {
        return lastOnlineDate;
    }

    public void setLastOnlineDate(String lastOnlineDate) {
        this.lastOnlineDate = lastOnlineDate;
    }

    public String getOnlineCnt() {
        return onlineCnt;
    }

    public void setOnlineCnt(String onlineCnt) {
        this.onlineCnt = onlineCnt;
    }

    public String getPreferPubOutIp() {
        return preferPubOutIp;
    }

    public void setPreferPubOutIp(String preferPubOutIp) {
        this.preferPubOutIp = preferPubOutIp;
    }

    public String getServerIp() {
        return serverIp;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(String updateDate) {
        this.updateDate = updateDate;
    }

    public String getUsedSeconds() {
        return usedSeconds;
    }

    public void setUsedSeconds(String usedSeconds) {
        this.usedSeconds = usedSeconds;
    }
}
