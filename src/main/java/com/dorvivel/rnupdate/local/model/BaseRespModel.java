/*
 * Gson fills code and msg by field name; only msg has a getter.
 */
package com.dorvivel.rnupdate.local.model;

/**
 * 接口返回的公共字段
 */
public class BaseRespModel {
    private int code;
    private String msg;

    public String getMsg() {
        return msg;
    }
}
