/*
 * Runs Redis-backed queue consumers on plain threads, one thread per registered consumer id.
 * registerFromConfig matches each configured queue name to a Spring bean implementing
 * IQueueProcess whose FastCacheQueue annotation lists that name. It builds a ConsumerRegistration
 * from the bean's methods and annotations and hands it to register. Each thread loops: it pops an
 * entity, filters it, processes it, and then calls success, pushes a retry copy, or calls the
 * failure handler. The two concurrent maps share keys of the form queue$id; the flag map is what
 * ends a loop, and the thread map is what shutdown joins.
 */
package com.af.v4.system.common.plugins.queue.redis;

import com.af.v4.system.common.plugins.queue.abstracts.ConsumerRegistration;
import com.af.v4.system.common.plugins.queue.abstracts.IQueueProcess;
import com.af.v4.system.common.plugins.queue.abstracts.QueueManager;
import com.af.v4.system.common.redis.RedisService;
import com.af.v4.system.common.redis.annotation.BeforeRetry;
import com.af.v4.system.common.redis.annotation.FastCacheQueue;
import com.af.v4.system.common.redis.annotation.FilterCondition;
import com.af.v4.system.common.redis.annotation.MaxRetry;
import com.af.v4.system.common.redis.entity.FastCacheQueueEntity;

import jakarta.annotation.PreDestroy;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class RedisCacheQueueManager extends QueueManager {

    private static final Logger log = LoggerFactory.getLogger(RedisCacheQueueManager.class);
    private final RedisService redisService;
    private final ApplicationContext context;
    /**
     * Entries are removed by shutdownQueue but are left in place by shutdownAll.
     */
    private final Map<String, Thread> consumerThreads = new ConcurrentHashMap<>();
    /**
     * A consumer loop runs while its key maps to true; the shutdown methods set it to false and
     * never interrupt the thread.
     */
    private final Map<String, Boolean> runningFlags = new ConcurrentHashMap<>();

    public RedisCacheQueueManager(RedisService redisService, ApplicationContext context) {
        this.redisService = redisService;
        this.context = context;
    }

    /**
     * 从 JSON 配置中批量注册队列消费者。
     *
     * @param config  JSON 配置文件内容
     * @param manager 队列管理器实例
     */
    public void registerFromConfig(JSONObject config, RedisCacheQueueManager manager) {
        // Expects an array of objects, each with a name and an optional consumers count that
        // defaults to 1; a missing or empty array registers nothing.
        JSONArray queueArr = config.optJSONArray("queue");
        if (queueArr == null || queueArr.isEmpty()) return;

        // 构建注解队列映射
        Map<String, IQueueProcess> processMap = new HashMap<>();
        for (IQueueProcess bean : context.getBeansOfType(IQueueProcess.class).values()) {
            FastCacheQueue anno = bean.getClass().getAnnotation(FastCacheQueue.class);
            if (anno == null) continue;
            for (String queue : anno.value()) {
                // If two beans claim the same queue name, whichever comes later in bean iteration
                // order wins.
                processMap.put(queue, bean);
            }
        }

        for (int i = 0; i < queueArr.length(); i++) {
            JSONObject item = queueArr.getJSONObject(i);
            String queueName = item.optString("name");
            int consumers = item.optInt("consumers", 1);

            IQueueProcess processor = processMap.get(queueName);
            if (processor == null) {
                log.warn(">>> 未找到处理器: {}，跳过队列注册", queueName);
                continue;
            }

            // 收集 onProcess / onSuccess / onFailure
            ConsumerRegistration reg = new ConsumerRegistration(queueName)
                    .onProcess(processor::onProcess)
                    .onSuccess(processor::onSuccess)
                    .onFailure(processor::onFailure);

            // 注册 filter 和 beforeRetry
            for (Method method : processor.getClass().getDeclaredMethods()) {
                // Only methods declared on the bean's own class are scanned, and a later annotated
                // method replaces an earlier one. The method is invoked with the message and its
                // result is cast to Boolean. Anything it throws is wrapped and reaches the
                // consumer thread's outer catch, and the already-popped message is then dropped.
                if (method.isAnnotationPresent(FilterCondition.class)) {
                    method.setAccessible(true);
                    reg.filter(data -> {
                        try {
                            return (Boolean) method.invoke(processor, data);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    });
                }
                // Invoked with the message and the retry context. An exception here reaches the
                // thread's outer catch before the retry copy is pushed, so that copy is not
                // queued.
                if (method.isAnnotationPresent(BeforeRetry.class)) {
                    method.setAccessible(true);
                    reg.beforeRetry((data,retryContext) -> {
                        try {
                            method.invoke(processor, data,retryContext);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    });
                }
            }

            // A class-level MaxRetry replaces the default of 3, but a positive max carried by the
            // message itself still takes priority.
            MaxRetry clsRetryAnn = processor.getClass().getAnnotation(MaxRetry.class);
            if (clsRetryAnn != null) {
                reg.maxRetries(clsRetryAnn.value());
            }

            // Threads are started on the manager that was passed in, which need not be this
            // instance.
            reg.registerWith(manager, consumers);
        }
    }

    @Override
    protected void register(String queueName, int threadNumber, ConsumerRegistration reg) {
        // For example, queue orders with thread 2 gives orders$2. Registering the same key twice
        // leaves two threads reading one flag, and only the later thread is kept for joining.
        String threadKey = queueName + "$" + threadNumber;
        // The flag is set before the thread starts, so its first loop check sees true.
        runningFlags.put(threadKey, true);

        Runnable task = () -> {
            log.info(">>> 启动消费线程 ▶️ {}", threadKey);
            // The flag is read only between messages, so a stop request takes effect once the
            // current pop and its processing have returned.
            while (Boolean.TRUE.equals(runningFlags.get(threadKey))) {
                try {
                    Object raw = redisService.blockingPopFromQueue(queueName);
                    if (reg.isVerbose()) {
                        log.info(">>> 队列 {} 返回数据：{}", queueName, raw);
                    }

                    // Anything else that is popped, including null, is skipped with an optional
                    // warning.
                    if (raw instanceof FastCacheQueueEntity entity) {
                        JSONObject data = entity.getData();
                        int retry = entity.getCurrRetryTimes();
                        int maxRetry = entity.getMaxRetryTimes() > 0 ? entity.getMaxRetryTimes() : reg.getDefaultMaxRetries();

                        if (reg.getFilter() != null && !reg.getFilter().test(data)) {
                            if (reg.isVerbose()) {
                                log.info(">>> 消息被拦截 ▶️ {}", threadKey);
                            }
                            // A filtered message is neither processed nor requeued.
                            continue;
                        }

                        try {
                            if (reg.isVerbose()) {
                                log.info("消费开始 ▶️ {}", threadKey);
                            }

                            // Without onProcess, onSuccess still runs, with a null result.
                            Object result = null;
                            if (reg.getOnProcess() != null) {
                                if (reg.isVerbose()) {
                                    log.info(">>> 消费开始 ▶️ {}", threadKey);
                                }
                                result = reg.getOnProcess().apply(data);
                            }

                            if (reg.getOnSuccess() != null) {
                                reg.getOnSuccess().accept(data, result);
                            }
                            if (reg.isVerbose()) {
                                log.info(">>> 消费成功 ▶️ {}", threadKey);
                            }
                        } catch (Exception e) {
                            // Worked example with max 3 and a message count of 0: the first
                            // failure gives 1, which is below 3, so a copy is requeued with count
                            // 1. The second failure gives 2 and requeues again. The third failure
                            // gives 3, which is not below 3, so the failure is final.
                            retry++;
                            boolean allowRetry = maxRetry > 0 && retry < maxRetry &&
                                    (reg.getCondition() == null || reg.getCondition().test(data, e));

                            if (allowRetry) {
                                FastCacheQueueEntity retryEntity = new FastCacheQueueEntity.Builder()
                                        .data(data).currRetryTimes(retry).maxRetryTimes(maxRetry).build();
                                if (reg.getBeforeRetry() != null) {
                                    JSONObject retryContext = new JSONObject()
                                            .put("retryCount", retry)
                                            .put("maxRetry", maxRetry)
                                            .put("exception", e.getMessage());

                                    // 用户自定义处理
                                    reg.getBeforeRetry().accept(data, retryContext);
                                }
                                // The retry copy carries the new count and the resolved max, so
                                // later attempts keep the same limit.
                                redisService.pushToQueue(queueName, retryEntity);
                            } else {
                                log.error("🛑 >>> 消费失败 ▶️ {}，异常：{}", threadKey, e.getMessage());
                                if (reg.getOnFailure() != null) {
                                    reg.getOnFailure().accept(data, e);
                                }
                                if (reg.isRequeueOnFailure()) {
                                    // The popped entity is pushed back unchanged. With max 3 it
                                    // returns carrying count 2, so each later failure is again
                                    // final and requeues it again.
                                    redisService.pushToQueue(queueName, entity);
                                }
                            }
                        }
                    } else {
                        if (reg.isVerbose()) {
                            log.warn(">>> 队列 {} 返回数据不是 FastCacheQueueEntity，跳过处理", queueName);
                        }
                    }
                } catch (Exception ex) {
                    // Errors from the pop, the filter, beforeRetry, the push or onFailure are
                    // logged here, and the loop goes on to the next pop.
                    log.error(">>> 线程异常 ▶️ {}，原因：{}", threadKey, ex.getMessage());
                }
            }
            log.info(">>> 消费线程退出 ▶️ {}", threadKey);
        };

        // The thread is named after its key, which makes consumers identifiable in thread dumps
        // and logs.
        Thread thread = new Thread(task, threadKey);
        thread.start();
        consumerThreads.put(threadKey, thread);
    }

    public void shutdownQueue(String queueName) {
        log.info(">>> 停止队列 ▶️ {}", queueName);
        // Keys are matched by the prefix queueName$, so stopping queue a leaves ab$1 running.
        // Threads are stopped and joined one after another, each for up to a second, and an
        // interrupted join is ignored after the entry has already been removed.
        consumerThreads.keySet().stream().filter(k -> k.startsWith(queueName + "$")).forEach(k -> {
            runningFlags.put(k, false);
            Thread t = consumerThreads.remove(k);
            if (t != null) {
                try {
                    t.join(1000);
                    log.info(">>> 已关闭线程 ▶️ {}", k);
                } catch (InterruptedException ignored) {
                }
            }
        });
    }

    // Also on ContextClosedEvent, which comes before the Redis connection factory stops: by
    // @PreDestroy alone the threads would spin on a stopped connection until their flags clear.
    @EventListener(ContextClosedEvent.class)
    @PreDestroy
    public void shutdownAll() {
        log.info(">>> 正在关闭所有队列线程...");
        // All flags are cleared first so every thread winds down in parallel. Each thread is then
        // joined for up to one second, and a thread still busy after that keeps running.
        runningFlags.keySet().forEach(k -> runningFlags.put(k, false));
        consumerThreads.values().forEach(t -> {
            try {
                t.join(1000);
            } catch (InterruptedException ignored) {
            }
        });
        log.info(">>> 所有线程已关闭");
    }
}
