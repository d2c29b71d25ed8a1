package com.af.v4.system.common.plugins.queue.abstracts;

/**
 * 抽象队列管理器基类。
 * <p>
 * 所有队列监听实现（如 Redis 队列、Kafka 队列、RabbitMQ 队列等）都应继承此类，
 * 统一队列的注册机制与消费行为调用方式。
 * </p>
 *
 * <p>子类需实现 register 方法，用于将队列与消费回调组装成后台线程等具体逻辑。</p>
 */
public abstract class QueueManager {

    /**
     * 注册队列实例和监听逻辑。子类需要实现：
     * - 消费队列中的数据
     * - 执行回调（onProcess、onSuccess、onFailure 等）
     *
     * @param queueName    队列名称
     * @param consumerId   当前线程 id，用于区分线程与队列 key
     * @param registration 消费注册对象，包含处理函数与行为设定
     */
    protected abstract void register(String queueName, int consumerId, ConsumerRegistration registration);

}
