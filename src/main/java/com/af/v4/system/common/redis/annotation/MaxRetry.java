/*
 * Runtime annotation on a processor class giving its default retry limit; the test expects
 * @MaxRetry(4) to mean four onProcess attempts in all.
 */
package com.af.v4.system.common.redis.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 队列处理器的默认最大重试次数。
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface MaxRetry {

    int value();
}
