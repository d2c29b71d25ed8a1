/*
 * Immutable message built only through the nested Builder. The builder turns the JSON object into
 * text when data is set, build copies the three fields, and getData parses that text again. Each
 * call therefore returns a fresh JSONObject, and changing it never alters the stored message.
 */
package com.af.v4.system.common.redis.entity;

import com.af.v4.system.common.plugins.queue.abstracts.entity.CacheQueueEntity;

import org.json.JSONObject;

/**
 * Redis 队列消息。数据以 JSON 文本保存，以便随 Java 序列化写入 Redis。
 */
public class FastCacheQueueEntity extends CacheQueueEntity {
    private final String data;
    private final int currRetryTimes;
    /**
     * Left at 0 when the builder setter is not called; the tests push 0 and then expect the
     * processor's own limit to apply.
     */
    private final int maxRetryTimes;

    private FastCacheQueueEntity(Builder builder) {
        this.data = builder.data;
        this.currRetryTimes = builder.currRetryTimes;
        this.maxRetryTimes = builder.maxRetryTimes;
    }

    /**
     * Parses on every call, so repeated calls return separate objects.
     */
    public JSONObject getData() { return new JSONObject(data); }
    public int getCurrRetryTimes() { return currRetryTimes; }
    public int getMaxRetryTimes() { return maxRetryTimes; }

    public static class Builder {
        private String data;
        private int currRetryTimes;
        private int maxRetryTimes;

        public Builder data(JSONObject data) {
            // Captures the object's text now; later changes to the passed JSONObject do not reach
            // the message.
            this.data = data.toString();
            return this;
        }

        public Builder currRetryTimes(int currRetryTimes) {
            this.currRetryTimes = currRetryTimes;
            return this;
        }

        public Builder maxRetryTimes(int maxRetryTimes) {
            this.maxRetryTimes = maxRetryTimes;
            return this;
        }

        public FastCacheQueueEntity build() {
            return new FastCacheQueueEntity(this);
        }
    }
}
