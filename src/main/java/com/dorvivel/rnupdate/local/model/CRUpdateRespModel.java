/*
 * Response wrapper that adds the update-check payload to the base response fields. The payload
 * field is named respData but is read and written through getData and setData.
 */
package com.dorvivel.rnupdate.local.model;

/**
 * cr 检更response model
 */
public class CRUpdateRespModel extends BaseRespModel {

    private CRUpdateModel respData;

    public CRUpdateModel getData() {
        return respData;
    }

    public void setData(CRUpdateModel crUpdateModel) {
        this.respData = crUpdateModel;
    }
}
