/*
 * Holds the handlers and retry settings for one queue, filled in through chained setters that each
 * return this same instance. A queue manager reads them back through the getters for every message
 * it consumes. registerWith hands this one object to the manager once for each consumer thread, so
 * all threads of a queue share the same handlers and settings.
 */
package com.af.v4.system.common.plugins.queue.abstracts;

import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;

import org.json.JSONObject;

/**
 * 队列消费者注册对象，封装消费处理流程。
 */
public class ConsumerRegistration {
    private final String queueName;
    private Function<JSONObject, Object> onProcess;
    private BiConsumer<JSONObject, Object> onSuccess;
    private BiConsumer<JSONObject, Exception> onFailure;
    private BiConsumer<JSONObject,JSONObject> beforeRetry;

    /**
     * Read only after a message's final failure: when true, the manager pushes the message back
     * onto its queue after onFailure has run.
     */
    private boolean requeueOnFailure = false;

    private Predicate<JSONObject> filter;
    /**
     * Extra gate on retrying: given the message and its exception, false sends the message
     * straight to final failure even when retries remain.
     */
    private BiPredicate<JSONObject, Exception> condition;

    /**
     * Used only when a message carries no positive max retry count of its own. A failure is
     * retried while the incremented attempt count stays below this value, so 3 allows at most
     * three attempts in total.
     */
    private int defaultMaxRetries = 3;
    private boolean verbose = true;

    public ConsumerRegistration(String queueName) {
        this.queueName = queueName;
    }

    public ConsumerRegistration filter(Predicate<JSONObject> predicate) {
        this.filter = predicate;
        return this;
    }

    public ConsumerRegistration condition(BiPredicate<JSONObject, Exception> predicate) {
        this.condition = predicate;
        return this;
    }

    public ConsumerRegistration onProcess(Function<JSONObject, Object> handler) {
        this.onProcess = handler;
        return this;
    }

    public ConsumerRegistration onSuccess(BiConsumer<JSONObject, Object> handler) {
        this.onSuccess = handler;
        return this;
    }

    public ConsumerRegistration onFailure(BiConsumer<JSONObject, Exception> handler) {
        this.onFailure = handler;
        return this;
    }

    public ConsumerRegistration beforeRetry(BiConsumer<JSONObject, JSONObject> handler) {
        this.beforeRetry = handler;
        return this;
    }

    public ConsumerRegistration requeueOnFailure(boolean enable) {
        this.requeueOnFailure = enable;
        return this;
    }

    public ConsumerRegistration maxRetries(int max) {
        this.defaultMaxRetries = max;
        return this;
    }

    public ConsumerRegistration verbose(boolean enable) {
        this.verbose = enable;
        return this;
    }

    /**
     * Consumer ids run from 1 to threads, so threads 2 registers ids 1 and 2, and zero or a
     * negative count registers nothing.
     */
    public void registerWith(QueueManager manager, int threads) {
        for (int i = 1; i <= threads; i++) {
            manager.register(queueName, i, this);
        }
    }

    public String getQueueName() { return queueName; }
    public Function<JSONObject, Object> getOnProcess() { return onProcess; }
    public BiConsumer<JSONObject, Object> getOnSuccess() { return onSuccess; }
    public BiConsumer<JSONObject, Exception> getOnFailure() { return onFailure; }
    public BiConsumer<JSONObject,JSONObject> getBeforeRetry() { return beforeRetry; }
    public boolean isRequeueOnFailure() { return requeueOnFailure; }
    public Predicate<JSONObject> getFilter() { return filter; }
    public BiPredicate<JSONObject, Exception> getCondition() { return condition; }
    public int getDefaultMaxRetries() { return defaultMaxRetries; }
    public boolean isVerbose() { return verbose; }
}
