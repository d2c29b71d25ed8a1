/*
 * Wraps one RedisTemplate with string keys, so a queue name is the Redis key as written. Values go
 * in with leftPush and come out with a timed rightPop, so each list is first in, first out:
 * pushing A then B pops A first. A consumer loop can call blockingPopFromQueue repeatedly and get
 * null once a second while the list is empty.
 */
package com.af.v4.system.common.redis;

import java.time.Duration;

import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.stereotype.Service;

/**
 * Redis 操作服务：队列键为队列名原文，值以 Java 序列化保存。
 */
@Service
public class RedisService {

    /**
     * 阻塞出队的最长等待时间；超时返回 null，消费线程借此重新检查运行标志。
     */
    private static final Duration POP_TIMEOUT = Duration.ofSeconds(1);

    private final RedisTemplate<String, Object> redisTemplate = new RedisTemplate<>();

    public RedisService(RedisConnectionFactory connectionFactory) {
        // The template is built by hand here rather than as a Spring bean, so afterPropertiesSet
        // must be called below. It fills in the default value serializer and marks the template
        // ready; list operations on an uninitialised template fail.
        redisTemplate.setConnectionFactory(connectionFactory);
        redisTemplate.setKeySerializer(RedisSerializer.string());
        redisTemplate.afterPropertiesSet();
    }

    /**
     * 入队：放到队列左端。
     */
    public void pushToQueue(String queueName, Object value) {
        redisTemplate.opsForList().leftPush(queueName, value);
    }

    /**
     * 阻塞出队：从队列右端取出最早入队的值，超时返回 null。
     */
    public Object blockingPopFromQueue(String queueName) {
        // A null result means the timeout passed with the list empty, not that the value popped
        // was null.
        return redisTemplate.opsForList().rightPop(queueName, POP_TIMEOUT);
    }
}
