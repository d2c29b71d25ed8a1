package example;

import com.af.v4.system.common.plugins.queue.abstracts.IQueueProcess;
import com.af.v4.system.common.plugins.queue.redis.RedisCacheQueueManager;
import com.af.v4.system.common.redis.RedisService;
import com.af.v4.system.common.redis.annotation.BeforeRetry;
import com.af.v4.system.common.redis.annotation.FastCacheQueue;
import com.af.v4.system.common.redis.annotation.FilterCondition;
import com.af.v4.system.common.redis.annotation.MaxRetry;
import com.af.v4.system.common.redis.entity.FastCacheQueueEntity;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Does the host back end's part: starts Spring, registers the queues of example/queue.json and
 * pushes each argument (a JSON object) onto the "example-orders" queue. Runs until Ctrl-C.
 */
@SpringBootApplication(scanBasePackages = "com.af.v4.system.common", proxyBeanMethods = false)
public class QueueExample {

    public static void main(String[] args) throws Exception {
        ConfigurableApplicationContext context = SpringApplication.run(QueueExample.class);
        RedisCacheQueueManager manager = context.getBean(RedisCacheQueueManager.class);
        // The path is resolved against the working directory, so the example must start from the
        // project root. A missing file throws here, before any order is pushed.
        manager.registerFromConfig(new JSONObject(Files.readString(Path.of("example/queue.json"))), manager);

        RedisService redisService = context.getBean(RedisService.class);
        for (String arg : args) {
            // Each argument must be JSON object text. A malformed one throws and skips the rest.
            // maxRetryTimes stays 0, so the @MaxRetry(3) on OrderProcessor sets the retry limit.
            redisService.pushToQueue("example-orders",
                    new FastCacheQueueEntity.Builder().data(new JSONObject(arg)).build());
        }
        // The consumer threads keep the process alive; Ctrl-C closes the context, and shutdownAll
        // stops them.
    }

    /**
     * Totals an order: qty * price. An order with "fail": true throws; one with qty 0 or less is
     * dropped by the filter.
     */
    @Component
    @FastCacheQueue("example-orders")
    @MaxRetry(3)
    static class OrderProcessor implements IQueueProcess {

        @Override
        public Object onProcess(JSONObject data) {
            if (data.optBoolean("fail")) {
                throw new IllegalStateException("order " + data.optString("item") + " failed");
            }
            // The filter has already dropped orders whose qty is missing or not positive. A
            // missing or non-numeric price still throws and is retried. Example: qty 2, price 4.5
            // gives 9.0.
            return data.getInt("qty") * data.getDouble("price");
        }

        @Override
        public void onSuccess(JSONObject data, Object result) {
            System.out.println("onSuccess: " + data + " -> total " + result);
        }

        @Override
        public void onFailure(JSONObject data, Exception ex) {
            System.out.println("onFailure: " + data + " -> " + ex);
        }

        @FilterCondition
        public Boolean hasQuantity(JSONObject data) {
            // optInt yields 0 when qty is absent or not a number, so such orders are dropped
            // instead of failing.
            return data.optInt("qty") > 0;
        }

        @BeforeRetry
        public void retrying(JSONObject data, JSONObject retryContext) {
            System.out.println("beforeRetry: " + data + " context " + retryContext);
        }
    }
}
