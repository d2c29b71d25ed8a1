/*
 * Integration tests for RedisCacheQueueManager against a live Redis. Each test clears its queues
 * and registers consumers, either from a JSON config naming annotated processor beans or in code
 * through ConsumerRegistration. It then pushes FastCacheQueueEntity messages through RedisService
 * and waits on blocking queues that the callbacks fill on consumer threads. Consumer threads are
 * found by name, the queue name plus '$' and a 1-based index, and shutdownAll runs after every
 * test. Timing matters: each wait lasts up to ten seconds, and the close test relies on the
 * one-second pop timeout.
 */
package com.af.v4.system.common.plugins.queue.redis;

import com.af.v4.system.common.plugins.queue.abstracts.ConsumerRegistration;
import com.af.v4.system.common.plugins.queue.abstracts.IQueueProcess;
import com.af.v4.system.common.redis.RedisService;
import com.af.v4.system.common.redis.annotation.BeforeRetry;
import com.af.v4.system.common.redis.annotation.FastCacheQueue;
import com.af.v4.system.common.redis.annotation.FilterCondition;
import com.af.v4.system.common.redis.annotation.MaxRetry;
import com.af.v4.system.common.redis.entity.FastCacheQueueEntity;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Import;
import org.springframework.data.redis.core.StringRedisTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs against the Redis on localhost:6379; each test has a queue of its own.
 */
@SpringBootTest(classes = RedisCacheQueueManagerTest.TestApp.class)
class RedisCacheQueueManagerTest {

    /**
     * Every queue a test pushes to belongs here; otherwise messages left by an earlier failed run
     * could be consumed first.
     */
    private static final List<String> QUEUES = List.of("test-config", "test-consume",
            "test-retry", "test-code", "test-stop-a", "test-stop-b", "test-own-max", "test-condition",
            "test-requeue", "test-foreign", "test-close");

    @SpringBootApplication(scanBasePackages = "com.af.v4.system.common")
    @Import({ConfigProcessor.class, ConsumeProcessor.class, RetryProcessor.class})
    static class TestApp {
    }

    @FastCacheQueue("test-config")
    static class ConfigProcessor implements IQueueProcess {
        /**
         * Filled on a consumer thread and drained by the test thread, hence a thread-safe queue.
         */
        final BlockingQueue<JSONObject> processed = new LinkedBlockingQueue<>();

        @Override
        public Object onProcess(JSONObject data) {
            processed.add(data);
            return null;
        }
    }

    @FastCacheQueue("test-consume")
    static class ConsumeProcessor implements IQueueProcess {
        final BlockingQueue<JSONObject> processed = new LinkedBlockingQueue<>();
        final BlockingQueue<Object[]> succeeded = new LinkedBlockingQueue<>();

        @Override
        public Object onProcess(JSONObject data) {
            processed.add(data);
            // The returned value reaches onSuccess as the result: n = 21 gives 42.
            return data.getInt("n") * 2;
        }

        @Override
        public void onSuccess(JSONObject data, Object result) {
            succeeded.add(new Object[]{data, result});
        }

        @FilterCondition
        public Boolean notDropped(JSONObject data) {
            // optBoolean gives false when the key is absent, so only messages with "drop": true
            // are discarded.
            return !data.optBoolean("drop");
        }
    }

    /**
     * Every attempt throws, so the test sees each retry and then one final failure.
     */
    @FastCacheQueue("test-retry")
    @MaxRetry(4)
    static class RetryProcessor implements IQueueProcess {
        final AtomicInteger attempts = new AtomicInteger();
        final BlockingQueue<JSONObject> retryContexts = new LinkedBlockingQueue<>();
        final BlockingQueue<Exception> failures = new LinkedBlockingQueue<>();

        @Override
        public Object onProcess(JSONObject data) {
            // Atomic because a consumer thread increments it while the test thread reads it.
            attempts.incrementAndGet();
            throw new IllegalStateException("boom");
        }

        @Override
        public void onFailure(JSONObject data, Exception ex) {
            failures.add(ex);
        }

        @BeforeRetry
        public void retrying(JSONObject data, JSONObject retryContext) {
            retryContexts.add(retryContext);
        }
    }

    @Autowired
    RedisCacheQueueManager manager;
    @Autowired
    RedisService redisService;
    @Autowired
    StringRedisTemplate redis;
    @Autowired
    ConfigProcessor configProcessor;
    @Autowired
    ConsumeProcessor consumeProcessor;
    @Autowired
    RetryProcessor retryProcessor;

    @BeforeEach
    void clearQueues() {
        // StringRedisTemplate also uses string keys, so these are the same keys RedisService
        // pushes to.
        redis.delete(QUEUES);
    }

    @AfterEach
    void stopQueues() {
        // Stops this test's consumers so the next test's registration starts without leftover
        // threads on the shared manager.
        manager.shutdownAll();
    }

    @Test
    void registerFromConfigStartsConsumersAndSkipsQueuesWithoutProcessor() throws Exception {
        // Asks for two consumers on test-config and one on test-missing, which has no processor
        // bean.
        manager.registerFromConfig(new JSONObject("{\"queue\":[{\"name\":\"test-config\",\"consumers\":2},"
                + "{\"name\":\"test-missing\",\"consumers\":1}]}"), manager);

        assertTrue(alive("test-config$1") && alive("test-config$2"));
        // No third thread exists, and none is started for the queue without a processor.
        assertFalse(alive("test-config$3") || alive("test-missing$1"));
        push("test-config", "{\"n\":1}", 0);
        assertEquals(1, poll(configProcessor.processed).getInt("n"));
    }

    @Test
    void consumesMessagesAndDropsFilteredOnes() throws Exception {
        manager.registerFromConfig(config("test-consume"), manager);
        push("test-consume", "{\"n\":21}", 0);
        // The dropped message sits between two kept ones, so the ordering checks below also show
        // it was skipped.
        push("test-consume", "{\"n\":5,\"drop\":true}", 0);
        push("test-consume", "{\"n\":4}", 0);

        // With one consumer and a first-in, first-out list, callbacks arrive in push order: 21
        // then 4.
        for (int n : new int[]{21, 4}) {
            Object[] success = poll(consumeProcessor.succeeded);
            assertEquals(n, ((JSONObject) success[0]).getInt("n"));
            assertEquals(n * 2, success[1]);
            assertEquals(n, poll(consumeProcessor.processed).getInt("n"));
        }
        // The dropped message was popped before n = 4. Had it reached onProcess or onSuccess, it
        // would already be in these queues, so checking at once is enough.
        assertTrue(consumeProcessor.processed.isEmpty() && consumeProcessor.succeeded.isEmpty());
    }

    @Test
    void retriesUpToMaxRetryThenFailsOnce() throws Exception {
        manager.registerFromConfig(config("test-retry"), manager);
        // A per-message limit of 0 leaves the processor's @MaxRetry(4) in force.
        push("test-retry", "{\"n\":1}", 0);

        assertEquals("boom", poll(retryProcessor.failures).getMessage());
        // Four attempts: the first try plus three retries.
        assertEquals(4, retryProcessor.attempts.get());
        // Each retry is preceded by a context carrying the retry number 1 to 3, the limit 4 and
        // the exception message.
        for (int retry = 1; retry <= 3; retry++) {
            JSONObject context = retryProcessor.retryContexts.poll();
            assertNotNull(context);
            assertEquals(retry, context.getInt("retryCount"));
            assertEquals(4, context.getInt("maxRetry"));
            assertEquals("boom", context.getString("exception"));
        }
        assertNull(retryProcessor.retryContexts.poll());
        // Waits 1.5 seconds to show that the final failure is reported only once.
        assertNull(retryProcessor.failures.poll(1500, TimeUnit.MILLISECONDS));
    }

    @Test
    void registrationByCodeConsumes() throws Exception {
        BlockingQueue<Object> results = new LinkedBlockingQueue<>();
        // Registers two consumers in code, with a condition that always allows retry and
        // requeueing turned on.
        new ConsumerRegistration("test-code")
                .onProcess(data -> data.getInt("n") + 1)
                .onSuccess((data, result) -> results.add(result))
                .condition((data, e) -> true)
                .requeueOnFailure(true)
                .registerWith(manager, 2);

        assertTrue(alive("test-code$1") && alive("test-code$2"));
        push("test-code", "{\"n\":1}", 0);
        // The result is n + 1, so 1 gives 2.
        assertEquals(2, poll(results));
    }

    @Test
    void shutdownQueueStopsOnlyThatQueue() throws Exception {
        BlockingQueue<JSONObject> consumedB = new LinkedBlockingQueue<>();
        new ConsumerRegistration("test-stop-a").onProcess(data -> data).registerWith(manager, 1);
        // consumedB::add returns a boolean, which serves as the process result.
        new ConsumerRegistration("test-stop-b").onProcess(consumedB::add).registerWith(manager, 1);

        manager.shutdownQueue("test-stop-a");
        // A consumer may be inside a pop of up to one second, so the test polls for up to five
        // seconds for the thread to end.
        long deadline = System.currentTimeMillis() + 5000;
        while (alive("test-stop-a$1") && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertFalse(alive("test-stop-a$1"));
        push("test-stop-a", "{\"n\":1}", 0);
        push("test-stop-b", "{\"n\":2}", 0);
        assertEquals(2, poll(consumedB).getInt("n"));
        // No consumer remains on test-stop-a, so its message stays in the list while test-stop-b
        // still consumes.
        assertEquals(1, redis.opsForList().size("test-stop-a"));
    }

    @Test
    void messageMaxRetryWinsAndFalseConditionMakesFailureFinal() throws Exception {
        // The message's own limit of 2 beats the registration's 5, giving two attempts.
        assertEquals(2, attemptsUntilFinalFailure(new ConsumerRegistration("test-own-max").maxRetries(5), 2));
        // A condition returning false makes the first failure final, giving one attempt.
        assertEquals(1, attemptsUntilFinalFailure(
                new ConsumerRegistration("test-condition").condition((data, e) -> false), 0));
    }

    @Test
    void requeueOnFailurePutsMessageBack() throws Exception {
        AtomicInteger attempts = new AtomicInteger();
        BlockingQueue<Object> events = new LinkedBlockingQueue<>();
        // With a limit of 1, the first throw is final and onFailure fires. Requeueing then puts
        // the message back, and the second attempt returns 7. The events therefore arrive as
        // "first" and then 7.
        new ConsumerRegistration("test-requeue").maxRetries(1).requeueOnFailure(true)
                .onProcess(data -> {
                    if (attempts.incrementAndGet() == 1) throw new IllegalStateException("first");
                    return data.getInt("n");
                })
                .onFailure((data, e) -> events.add(e.getMessage()))
                .onSuccess((data, result) -> events.add(result))
                .registerWith(manager, 1);
        push("test-requeue", "{\"n\":7}", 0);

        assertEquals("first", poll(events));
        assertEquals(7, poll(events));
    }

    @Test
    void skipsValuesThatAreNotQueueEntities() throws Exception {
        BlockingQueue<JSONObject> consumed = new LinkedBlockingQueue<>();
        new ConsumerRegistration("test-foreign").onProcess(consumed::add).registerWith(manager, 1);
        // A plain String, not an entity, is pushed first, so it is popped before the real message.
        redisService.pushToQueue("test-foreign", "not an entity");
        push("test-foreign", "{\"n\":3}", 0);

        assertEquals(3, poll(consumed).getInt("n"));
        // The consumer thread survived the foreign value.
        assertTrue(alive("test-foreign$1"));
    }

    @Test
    @ExtendWith(OutputCaptureExtension.class)
    void closingTheContextStopsConsumersBeforeTheRedisConnection(CapturedOutput output) throws Exception {
        // A separate context, so closing it leaves the shared test context and its manager
        // running.
        ConfigurableApplicationContext context = SpringApplication.run(TestApp.class);
        RedisCacheQueueManager closing = context.getBean(RedisCacheQueueManager.class);
        BlockingQueue<JSONObject> consumed = new LinkedBlockingQueue<>();
        new ConsumerRegistration("test-close").onProcess(consumed::add).registerWith(closing, 1);
        push("test-close", "{}", 0);
        // Waiting for consumption puts the thread back into its next pop before the close.
        poll(consumed);
        // The thread is now in a one-second pop; closing a little into it lets the pop return
        // within shutdownAll's one-second join.
        Thread.sleep(300);
        context.close();

        assertFalse(alive("test-close$1"));
        // The captured output must not contain this text.
        assertFalse(output.getAll().contains("线程异常"));
    }

    /**
     * Registers one consumer whose every attempt throws, then pushes {} with the given per-message
     * limit. It waits for the final failure and returns how many attempts were made before it.
     */
    private int attemptsUntilFinalFailure(ConsumerRegistration reg, int messageMaxRetry) throws Exception {
        AtomicInteger attempts = new AtomicInteger();
        BlockingQueue<Exception> failures = new LinkedBlockingQueue<>();
        reg.onProcess(data -> { attempts.incrementAndGet(); throw new IllegalStateException("x"); })
                .onFailure((data, e) -> failures.add(e))
                .registerWith(manager, 1);
        // getQueueName returns the name the registration was created with, so the message goes to
        // that registration's queue.
        push(reg.getQueueName(), "{}", messageMaxRetry);
        poll(failures);
        return attempts.get();
    }

    private static JSONObject config(String queue) {
        // Builds {"queue":[{"name":queue,"consumers":1}]}, the shape registerFromConfig reads.
        return new JSONObject().put("queue", List.of(new JSONObject().put("name", queue).put("consumers", 1)));
    }

    private void push(String queue, String json, int maxRetryTimes) {
        redisService.pushToQueue(queue, new FastCacheQueueEntity.Builder()
                .data(new JSONObject(json)).maxRetryTimes(maxRetryTimes).build());
    }

    private static <T> T poll(BlockingQueue<T> queue) throws InterruptedException {
        // Fails the test with a message instead of hanging when no callback fires within ten
        // seconds.
        T value = queue.poll(10, TimeUnit.SECONDS);
        assertNotNull(value, "nothing arrived within 10 seconds");
        return value;
    }

    private static boolean alive(String threadName) {
        // Matches the exact thread name among all live threads, so "q$1" does not match "q$10".
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.isAlive() && t.getName().equals(threadName));
    }
}
