/*
 * Paged shop data; Gson maps only totalCount and skips other fields.
 */
package com.evdazo.f3.android.corea.personalcentre.mc.bean;

/**
 * 会员卡店铺分页数据
 */
public class ShopBean {
    private int totalCount;

    public int getTotalCount() {
        return totalCount;
    }
}
