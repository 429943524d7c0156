/*
 * Holds the result of a hot-update check: whether an update exists, which resource version it is,
 * and the MD5 sums of the bundle and asset packages. For a patch update it carries the patch URL
 * and the MD5 of the full package after patching. For a full update it carries the package URL and
 * its MD5. A force flag is also kept. Every member is a plain getter or setter with no checks.
 */
package com.dorvivel.rnupdate.local.model;

/**
 * cr 检更model
 */
public class CRUpdateModel {
    private String patchPkg;
    private boolean canUpdate; // 是否有更新
    private String canUpdateResV; // 可更新版本
    private String bundleMD5; // bundle包MD5。
    private String assetMD5; // asset包MD5。

    /** 以下为增量更新时需要的参数 **/
    private String patchUrl; // 增量更新包链接。
    /**
     * MD5 of the complete package that results from applying the patch, as opposed to the MD5 of
     * the patch download itself.
     */
    private String patchFullMD5; // 增量更新后的原始包md5。

    /** 以下是全量更新时候需要的参数 **/
    private String resUrl; // 更新包下载地址
    private String resMD5; // 更新包 md5
    /**
     * Stored and returned as is; nothing in this class acts on it.
     */
    private boolean force;

    public String getPatchPkg() {
        return patchPkg;
    }

    public void setPatchPkg(String patchPkg) {
        this.patchPkg = patchPkg;
    }

    public boolean isCanUpdate() {
        return canUpdate;
    }

    public void setCanUpdate(boolean canUpdate) {
        this.canUpdate = canUpdate;
    }

    public String getCanUpdateResV() {
        return canUpdateResV;
    }

    public void setCanUpdateResV(String canUpdateResV) {
        this.canUpdateResV = canUpdateResV;
    }

    public String getBundleMD5() {
        return bundleMD5;
    }

    public void setBundleMD5(String bundleMD5) {
        this.bundleMD5 = bundleMD5;
    }

    public String getAssetMD5() {
        return assetMD5;
    }

    public void setAssetMD5(String assetMD5) {
        this.assetMD5 = assetMD5;
    }

    public String getPatchUrl() {
        return patchUrl;
    }

    public void setPatchUrl(String patchUrl) {
        this.patchUrl = patchUrl;
    }

    public String getPatchFullMD5() {
        return patchFullMD5;
    }

    public void setPatchFullMD5(String patchFullMD5) {
        this.patchFullMD5 = patchFullMD5;
    }

    public String getResUrl() {
        return resUrl;
    }

    public void setResUrl(String resUrl) {
        this.resUrl = resUrl;
    }

    public String getResMD5() {
        return resMD5;
    }

    public void setResMD5(String resMD5) {
        this.resMD5 = resMD5;
    }

    public boolean isForce() {
        return force;
    }

    public void setForce(boolean force) {
        this.force = force;
    }
}
