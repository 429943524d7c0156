/*
 * Holds one hot-update result together with the app's current package details. Gson turns its
 * fields into the object handed to JS, so renaming a field changes the JS key. CRApiHelper reads
 * the udid, app version and current package fields to build the check URL.
 */
package com.dorvivel.rnupdate.local.modules;

/**
 * 热更新结果，经 Gson 按字段名转为 JS 对象
 */
public class CUpdateData {
    private int code = -1; // -1: 还没有结果
    private int successType;
    /**
     * newVer through patchFullMD5 describe the package the server offered. They have setters but
     * no getters and reach JS only through Gson.
     */
    private String newVer;
    private String newBundleMD5;
    private String newAssetMD5;
    private String resMD5;
    private String patchFullMD5;
    /**
     * udid through curAssetMD5 describe the installed app and package and are read back for the
     * check URL; each stays null until its setter runs.
     */
    private String udid;
    private String appVer;
    private String curVer;
    private String curBundleMD5;
    private String curAssetMD5;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setSuccessType(int successType) {
        this.successType = successType;
    }

    public void setNewVer(String newVer) {
        this.newVer = newVer;
    }

    public void setNewBundleMD5(String newBundleMD5) {
        this.newBundleMD5 = newBundleMD5;
    }

    public void setNewAssetMD5(String newAssetMD5) {
        this.newAssetMD5 = newAssetMD5;
    }

    public void setResMD5(String resMD5) {
        this.resMD5 = resMD5;
    }

    public void setPatchFullMD5(String patchFullMD5) {
        this.patchFullMD5 = patchFullMD5;
    }

    public String getUdid() {
        return udid;
    }

    public void setUdid(String udid) {
        this.udid = udid;
    }

    public String getAppVer() {
        return appVer;
    }

    public void setAppVer(String appVer) {
        this.appVer = appVer;
    }

    public String getCurVer() {
        return curVer;
    }

    public void setCurVer(String curVer) {
        this.curVer = curVer;
    }

    public String getCurBundleMD5() {
        return curBundleMD5;
    }

    public void setCurBundleMD5(String curBundleMD5) {
        this.curBundleMD5 = curBundleMD5;
    }

    public String getCurAssetMD5() {
        return curAssetMD5;
    }

    public void setCurAssetMD5(String curAssetMD5) {
        this.curAssetMD5 = curAssetMD5;
    }
}
