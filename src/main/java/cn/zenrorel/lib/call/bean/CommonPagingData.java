/*
 * Wraps one page of business API results; content holds that page's items.
 */
package cn.zenrorel.lib.call.bean;

import java.util.List;

/**
 * 业务API的分页数据
 */
public class CommonPagingData<T> {
    public List<T> content;
}
