package cn.zenrorel.lib.call.api;

/**
 * Methods may run on a background thread, and msg may be empty or null.
 */
public interface Callback<T> {

    /**
     * 处理API成功回调事件。
     *
     * @param obj 返回结果
     */
    void onSuccess(T obj);

    /**
     * 处理API失败回调事件。
     */
    void onFailure(String msg);
}
