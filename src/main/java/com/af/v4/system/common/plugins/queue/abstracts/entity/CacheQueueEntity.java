package com.af.v4.system.common.plugins.queue.abstracts.entity;

import java.io.Serializable;

/**
 * 队列对象抽象类
 */
public abstract class CacheQueueEntity implements Serializable {
}
