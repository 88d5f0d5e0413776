/*
 * Buffers log entries in a bounded queue and lets a fixed pool of daemon consumer threads send
 * them in batches through YspLogHttpClient.report. init must run before asyncReport accepts
 * anything. It creates the queue and executor only when the master switch is on, and then sets
 * running. destroy clears running so the consumers can empty the queue, waits up to 10 seconds for
 * them, and then shuts the HTTP client down. The drop and report counters are shared across
 * threads and exposed for monitoring.
 */
package cn.com.talrevex.ysp.log.service;

import cn.com.talrevex.ysp.log.config.LogFileEnum;
import cn.com.talrevex.ysp.log.config.YspLogProperties;
import cn.com.talrevex.ysp.log.model.LogEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 央视频日志上报服务
 * <p>
 * 使用阻塞队列 + 消费者线程池实现异步上报
 *
 */
public class YspLogReportService {

    private static final Logger log = LoggerFactory.getLogger(YspLogReportService.class);

    private final YspLogProperties properties;
    private final YspLogHttpClient httpClient;

    /**
     * The queue and executor stay null when the service is disabled, so asyncReport and
     * getQueueSize guard against that through running and a null check.
     */
    private BlockingQueue<LogEntry> queue;
    private ExecutorService executor;
    /**
     * The running flag gates producers in asyncReport and also drives the consumer loop condition.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final AtomicLong dropCount = new AtomicLong(0);
    private final AtomicLong reportCount = new AtomicLong(0);

    public YspLogReportService(YspLogProperties properties, YspLogHttpClient httpClient) {
        this.properties = properties;
        this.httpClient = httpClient;
    }

    @PostConstruct
    public void init() {
        // 总开关关闭：不启动队列和消费者线程
        // 日志写入入口（asyncReport）在 isEnabled 处早返回，不会往 queue 放条目
        if (!properties.isEnabled()) {
            log.info("YSP log report is disabled");
            return;
        }
        // 初始化阻塞队列
        this.queue = new LinkedBlockingQueue<>(properties.getQueueSize());

        // 初始化消费者线程池
        AtomicLong threadIndex = new AtomicLong(0);
        // The threads are daemons, so the pool does not keep the JVM alive if destroy never runs.
        // Thread names are numbered from 0.
        this.executor = Executors.newFixedThreadPool(
                properties.getReportThreads(),
                r -> {
                    Thread t = new Thread(r, "ysp-log-reporter-" + threadIndex.getAndIncrement());
                    t.setDaemon(true);
                    return t;
                }
        );

        // 启动消费者
        running.set(true);
        // Each submitted task is an endless consumer loop, so every pool thread runs exactly one
        // consumer.
        for (int i = 0; i < properties.getReportThreads(); i++) {
            executor.submit(this::consumeAndReport);
        }

        log.info("YSP log report service started, queueSize={}, threads={}, bossConfigs={}",
                properties.getQueueSize(), properties.getReportThreads(),
                properties.getBossConfigs());
    }

    /**
     * 提交日志到队列
     *
     * @param logType 日志类型
     * @param message 日志内容
     */
    public void asyncReport(LogFileEnum logType, String message) {
        asyncReport(logType, message, null, null);
    }

    /**
     * 提交日志到队列
     *
     * @param logType    日志类型
     * @param message    日志原始内容
     * @param level      日志级别（INFO/WARN/ERROR）
     * @param loggerName 日志来源类名
     */
    public void asyncReport(LogFileEnum logType, String message, String level, String loggerName) {
        // 总开关关闭或服务未运行时直接丢弃
        if (!properties.isEnabled() || !running.get()) {
            return;
        }
        if (logType == null || StringUtils.isEmpty(message)) {
            return;
        }
        LogEntry entry = new LogEntry(logType, message, System.currentTimeMillis(), level, loggerName);
        // offer does not block. When the queue already holds queueSize entries, the new entry is
        // dropped and counted instead of stalling the logging caller.
        boolean offered = queue.offer(entry);
        if (!offered) {
            long drops = dropCount.incrementAndGet();
            // Only every 1000th drop is logged, at 1000, 2000 and so on, so a full queue does not
            // flood the log.
            if (drops % 1000 == 0) {
                log.warn("YSP log queue is full, dropped {} logs so far", drops);
            }
        }
    }

    /**
     * 消费者线程：从队列消费日志并批量上报
     */
    private void consumeAndReport() {
        List<LogEntry> batch = new ArrayList<>(properties.getBatchSize());
        // The loop keeps running after running turns false until the queue is empty, so entries
        // queued before destroy are still sent.
        while (running.get() || !queue.isEmpty()) {
            try {
                // 阻塞等待第一条数据
                LogEntry entry = queue.poll(properties.getBatchTimeout(), TimeUnit.MILLISECONDS);
                // poll returns null after batchTimeout ms, which lets the loop recheck running.
                // Otherwise the polled entry plus up to batchSize-1 drained entries form one
                // batch, so a batchSize of 100 sends at most 100 entries per report call.
                if (entry != null) {
                    batch.add(entry);
                    // 尝试填充更多数据
                    queue.drainTo(batch, properties.getBatchSize() - 1);
                }

                if (CollectionUtils.isNotEmpty(batch)) {
                    try {
                        httpClient.report(batch);
                        // The count covers every entry handed to report, including entries the
                        // client skipped or failed on, because report catches per-entry errors
                        // itself.
                        reportCount.addAndGet(batch.size());
                    } catch (Exception e) {
                        log.error("YSP log report error", e);
                    }
                    // The batch is cleared even after a failure, so failed entries are not
                    // retried.
                    batch.clear();
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag, which shutdownNow sets, and leaves the loop.
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                log.error("YSP log consumer error", e);
            }
        }

        // 关闭前处理剩余数据
        if (CollectionUtils.isNotEmpty(batch)) {
            try {
                httpClient.report(batch);
            } catch (Exception e) {
                log.error("YSP log report error on shutdown", e);
            }
        }
    }

    @PreDestroy
    public void destroy() {
        log.info("YSP log report service shutting down...");
        running.set(false);
        if (executor != null) {
            executor.shutdown();
            try {
                // Gives the consumers 10 seconds to empty the queue before interrupting them.
                if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                    log.warn("YSP log report executor forced shutdown");
                }
            } catch (InterruptedException e) {
                executor.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
        if (httpClient != null) {
            // Runs after the executor has stopped or been forced down.
            httpClient.shutdown();
        }
        log.info("YSP log report service stopped, total reported={}, dropped={}",
                reportCount.get(), dropCount.get());
    }

    /**
     * 获取队列积压数量（监控用）
     *
     * @return 队列大小
     */
    public int getQueueSize() {
        // Returns 0 when init skipped creating the queue.
        return queue != null ? queue.size() : 0;
    }

    /**
     * 获取已上报数量
     *
     * @return 已上报数量
     */
    public long getReportCount() {
        return reportCount.get();
    }

    /**
     * 获取丢弃数量
     *
     * @return 丢弃数量
     */
    public long getDropCount() {
        return dropCount.get();
    }

    /**
     * 获取服务运行状态
     *
     * @return 是否运行中
     */
    public boolean isRunning() {
        return running.get();
    }
}
