package com.af.v4.system.common.redis.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记队列处理器（IQueueProcess 实现类）所消费的队列。
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface FastCacheQueue {

    /**
     * @return 队列名称
     */
    String[] value();
}
