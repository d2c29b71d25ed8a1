package com.af.v4.system.common.plugins.queue.abstracts;

import org.json.JSONObject;

/**
 * 通用队列处理器接口。
 * 所有基于队列的消费逻辑都应实现该接口，
 * 提供处理流程的四个核心回调点：业务处理、成功后、失败后、重试前。
 *
 * @see com.af.v4.system.common.redis.annotation.FastCacheQueue
 */
public interface IQueueProcess {

    /**
     * 队列消费主处理方法，必须实现。
     *
     * @param data 队列数据
     * @return 业务处理结果，可用于 onSuccess 回调
     */
    Object onProcess(JSONObject data);

    /**
     * 业务处理成功后的回调，可选实现。
     *
     * @param data   队列数据
     * @param result 业务处理返回结果
     */
    default void onSuccess(JSONObject data, Object result) {
        // 默认空实现
    }

    /**
     * 业务处理失败时的回调（最终失败，不再重试），可选实现。
     *
     * @param data 队列数据
     * @param ex   异常对象
     */
    default void onFailure(JSONObject data, Exception ex) {
        // 默认空实现
    }

    /**
     * 每次重试之前的回调，可用于自定义降级、告警、补偿等，可选实现。
     *
     * @param data         队列数据
     * @param retryContext 可包含如：当前重试次数、异常信息等上下文信息
     */
    default void beforeRetry(JSONObject data, JSONObject retryContext) {
        // 默认空实现
    }
}
