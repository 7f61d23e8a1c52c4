/*
 * Holds one page of credential records together with its paging data. Page number, page count,
 * total and page size are stored as strings and are not parsed here, so callers must convert them
 * before doing arithmetic. Each record keeps two key and secret pairs, audit fields, and integer
 * flags and limits. The getters return the stored list references directly, so a change made
 * through a returned list is visible to every holder of this bean.
 */
package com.evvirex.larkcore.request.Bean;

import java.util.List;

public class CredentialBean {
    /**
     * Current page number as text; it is null until set.
     */
    public String current;

    public String pages;
    public String total;
    /**
     * Plain boolean that defaults to false when never set.
     */
    public boolean searchCount;
    public String size;
    /**
     * Null until set; it may also be empty for a page with no entries.
     */
    public List<RecordsBean> records;
    /**
     * Because of the wildcard type, elements come back as Object and only null can be added
     * through this reference.
     */
    public List<?> orders;

    public String getCurrent() {
        return current;
    }

    public List<?> getOrders() {
        return orders;
    }

    public String getPages() {
        return pages;
    }

    public List<RecordsBean> getRecords() {
        return records;
    }

    public String getSize() {
        return size;
    }

    public String getTotal() {
        return total;
    }

    public boolean isSearchCount() {
        return searchCount;
    }

    public void setCurrent(String current) {
        this.current = current;
    }

    public void setOrders(List<?> orders) {
        this.orders = orders;
    }

    public void setPages(String pages) {
        this.pages = pages;
    }

    public void setRecords(List<RecordsBean> records) {
        this.records = records;
    }

    public void setSearchCount(boolean searchCount) {
        this.searchCount = searchCount;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    /**
     * Static nested class, so records can be created without an enclosing CredentialBean.
     */
    public static class RecordsBean {
        /**
         * Application key and secret pair, kept apart from the admin pair below.
         */
        public String appKey;
        public String appSecret;
        public String id;

        public String adminKey;
        public String adminSecret;
        public String createDate;
        public String createUser;
        /**
         * The int flags and instanceMax default to 0 when not set; their meaning is not checked
         * here.
         */
        public int deleteFlag;
        public int instanceMax;
        public String name;
        public int onetimeFlag;
        public String updateDate;
        public String updateUser;

        public String getAdminKey() {
            return adminKey;
        }

        public String getAdminSecret() {
            return adminSecret;
        }

        public String getAppKey() {
            return appKey;
        }

        public String getAppSecret() {
            return appSecret;
        }

        public String getCreateDate() {
            return createDate;
        }

        public String getCreateUser() {
            return createUser;
        }

        public int getDeleteFlag() {
            return deleteFlag;
        }

        public String getId() {
            return id;
        }

        public int getInstanceMax() {
            return instanceMax;
        }

        public String getName() {
            return name;
        }

        public int getOnetimeFlag() {
            return onetimeFlag;
        }

        public String getUpdateDate() {
            return updateDate;
        }

        public String getUpdateUser() {
            return updateUser;
        }

        public void setAdminKey(String adminKey) {
            this.adminKey = adminKey;
        }

        public void setAdminSecret(String adminSecret) {
            this.adminSecret = adminSecret;
        }

        public void setAppKey(String appKey) {
            this.appKey = appKey;
        }

        public void setAppSecret(String appSecret) {
            this.appSecret = appSecret;
        }

        public void setCreateDate(String createDate) {
            this.createDate = createDate;
        }

        public void setCreateUser(String createUser) {
            this.createUser = createUser;
        }

        public void setDeleteFlag(int deleteFlag) {
            this.deleteFlag = deleteFlag;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setInstanceMax(int instanceMax) {
            this.instanceMax = instanceMax;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setOnetimeFlag(int onetimeFlag) {
            this.onetimeFlag = onetimeFlag;
        }

        public void setUpdateDate(String updateDate) {
            this.updateDate = updateDate;
        }

        public void setUpdateUser(String updateUser) {
            this.updateUser = updateUser;
        }
    }
}
