/*
 * Hooks a YspLogReportFilter onto logback file appenders whose file path matches the configured
 * keywords, so lines written to those files reach YspLogReportService tagged with a LogFileEnum
 * type. Context refresh, application ready and manualAttach all run the same scan in
 * attachFilters, under the instance lock. The scan walks every logger's appenders. tryAttach
 * handles file appenders directly and unwraps AppenderAttachable wrappers recursively, and
 * extractLogType picks the type from the file name. Repeated scans are harmless because an
 * appender that already carries the filter is skipped.
 */
package cn.com.talrevex.ysp.log.appender;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.AppenderAttachable;

import cn.com.talrevex.ysp.log.config.LogFileEnum;
import cn.com.talrevex.ysp.log.config.YspLogProperties;
import cn.com.talrevex.ysp.log.filter.YspLogReportFilter;
import cn.com.talrevex.ysp.log.service.YspLogReportService;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.SmartApplicationListener;

/**
 * YSP 日志 Appender 挂载器
 * <p>
 * 设计要点：
 * 1. 不使用 logback 框架的 AppenderAttachableImpl.attachAppender() 方法
 * 2. 仅针对 FileAppender 挂载 YspLogReportFilter
 * </p>
 */
public class YspLogAppenderAttacher implements SmartApplicationListener {

    private static final Logger log = LoggerFactory.getLogger(YspLogAppenderAttacher.class);

    private final YspLogProperties properties;
    private final YspLogReportService reportService;

    public YspLogAppenderAttacher(YspLogProperties properties,
                                  YspLogReportService reportService) {
        this.properties = properties;
        this.reportService = reportService;
    }

    /**
     * Listening to both events means the scan runs at least twice in a normal startup, and refresh
     * events can repeat, so attaching has to be idempotent.
     */
    @Override
    public boolean supportsEventType(Class<? extends ApplicationEvent> eventType) {
        // 同时监听 ApplicationReadyEvent 和 ContextRefreshedEvent
        return ApplicationReadyEvent.class.isAssignableFrom(eventType)
                || ContextRefreshedEvent.class.isAssignableFrom(eventType);
    }

    @Override
    public boolean supportsSourceType(Class<?> sourceType) {
        return true;
    }

    /**
     * Lowest precedence places this listener after the others for the same event, so appenders
     * configured by earlier listeners already exist when the scan runs.
     */
    @Override
    public int getOrder() {
        // 设置最低优先级
        return Integer.MAX_VALUE;
    }

    /**
     * Synchronized so that a manual scan and an event-driven scan cannot both pass the
     * hasYspFilter check and add two filters to the same appender.
     */
    @Override
    public synchronized void onApplicationEvent(ApplicationEvent event) {
        // 检查总开关
        if (!properties.isEnabled()) {
            log.info("YSP log report is disabled, skip attaching filters");
            return;
        }
        // 尝试挂载 Filter 到所有匹配的 FileAppender
        attachFilters();
    }

    /**
     * 遍历所有 Logger 的 Appender，为匹配的 FileAppender 添加上报 Filter
     */
    @SuppressWarnings("unchecked")
    private void attachFilters() {
        try {
            // The cast assumes logback is the bound SLF4J implementation; if it is not, the
            // ClassCastException is caught below and only logged.
            LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
            // Names are tracked only within one scan, so an appender referenced by several loggers
            // is inspected once per scan. Appenders with an empty name are never deduplicated and
            // always reach tryAttach.
            Set<String> processedAppenders = new HashSet<>();
            int attachedCount = 0;

            List<ch.qos.logback.classic.Logger> loggerList = loggerContext.getLoggerList();
            if (log.isDebugEnabled()) {
                log.debug("[ysp-log] 开始扫描 Appender，共 {} 个 Logger", loggerList.size());
            }

            // 遍历所有 Logger 的 Appender
            for (ch.qos.logback.classic.Logger logger : loggerList) {
                Iterator<Appender<ILoggingEvent>> it = logger.iteratorForAppenders();
                while (it.hasNext()) {
                    Appender<ILoggingEvent> appender = it.next();

                    if (log.isDebugEnabled()) {
                        log.debug("[ysp-log] 发现 Logger={}, Appender={}, type={}",
                                logger.getName(), appender.getName(), appender.getClass().getSimpleName());
                    }

                    // 跳过已处理的同名 Appender
                    String appenderName = appender.getName();
                    if (StringUtils.isNotEmpty(appenderName) && processedAppenders.contains(appenderName)) {
                        continue;
                    }
                    if (StringUtils.isNotEmpty(appenderName)) {
                        processedAppenders.add(appenderName);
                    }

                    // 尝试挂载
                    attachedCount += tryAttach(appender);
                }
            }

            if (attachedCount > 0) {
                log.info("[ysp-log] Appender 扫描完成，本次新挂载 {} 个 Filter", attachedCount);
            } else if (log.isDebugEnabled()) {
                log.debug("[ysp-log] Appender 扫描完成，无新挂载（已全部挂载过）");
            }

        } catch (Exception e) {
            // The failure is logged rather than propagated, so a problem in the scan does not
            // break event dispatch or startup.
            log.error("Failed to attach YSP log filters", e);
        }
    }

    /**
     * 尝试为 Appender 挂载 Filter
     * 支持直接的 FileAppender 和被包装的 Appender（如 AsyncAppender）
     *
     * @return 成功挂载的 Filter 数量
     */
    @SuppressWarnings("unchecked")
    private int tryAttach(Appender<ILoggingEvent> appender) {
        // 情况1：是 FileAppender，直接挂载
        if (appender instanceof FileAppender) {
            // FileAppender is tested first, so subclasses such as RollingFileAppender are handled
            // here. An appender that is both a file appender and a wrapper is never unwrapped.
            return attachToFileAppender((FileAppender<ILoggingEvent>) appender);
        }

        // 情况2：是被包装的 Appender（如 AsyncAppender），尝试解包
        if (appender instanceof AppenderAttachable) {
            return attachToWrappedAppender((AppenderAttachable<ILoggingEvent>) appender, appender.getName());
        }

        return 0;
    }

    /**
     * 为 FileAppender 挂载 Filter
     *
     * @return 1 表示成功挂载，0 表示跳过
     */
    @SuppressWarnings("unchecked")
    private int attachToFileAppender(FileAppender<ILoggingEvent> fileAppender) {
        // 从文件名判断日志类型
        String fileName = fileAppender.getFile();
        LogFileEnum logType = extractLogType(fileName);

        // Files outside the target keywords, or matching no LogFileEnum keyword, are left
        // untouched and count as zero.
        if (logType == null) {
            return 0;
        }

        // 检查是否已经挂载过 YspLogReportFilter
        if (hasYspFilter(fileAppender)) {
            return 0;
        }

        // 创建并启动 Filter
        YspLogReportFilter filter = new YspLogReportFilter(reportService, logType);
        // Starting the filter before adding it means it is already in its started state when the
        // appender can first consult it.
        filter.start();
        fileAppender.addFilter(filter);

        log.info("YSP log filter attached to FileAppender: {}@{}, file: {}, logType: {}",
                fileAppender.getName(),
                Integer.toHexString(System.identityHashCode(fileAppender)),
                fileName, logType.getCode());

        return 1;
    }

    /**
     * 解包被包装的 Appender，递归查找内部的 FileAppender
     *
     * @return 成功挂载的 Filter 数量
     */
    @SuppressWarnings("unchecked")
    private int attachToWrappedAppender(AppenderAttachable<ILoggingEvent> wrapper, String wrapperName) {
        int count = 0;
        Iterator<Appender<ILoggingEvent>> innerIt = wrapper.iteratorForAppenders();

        while (innerIt.hasNext()) {
            Appender<ILoggingEvent> inner = innerIt.next();

            if (log.isDebugEnabled()) {
                log.debug("[ysp-log] 解包 {} 内部发现: name={}, type={}, isFileAppender={}",
                        wrapperName, inner.getName(), inner.getClass().getSimpleName(),
                        inner instanceof FileAppender);
            }

            // Recursion handles nested wrappers, for example an async appender around another
            // wrapper around a rolling file appender; each level adds up the counts from below.
            if (inner instanceof FileAppender) {
                count += attachToFileAppender((FileAppender<ILoggingEvent>) inner);
            } else if (inner instanceof AppenderAttachable) {
                // 可能存在多层包装
                count += attachToWrappedAppender((AppenderAttachable<ILoggingEvent>) inner, inner.getName());
            }
        }

        if (count > 0 && log.isDebugEnabled()) {
            log.debug("[ysp-log] 通过包装 Appender {} 成功挂载 {} 个 Filter", wrapperName, count);
        }

        return count;
    }

    /**
     * 检查 FileAppender 是否已经挂载了 YspLogReportFilter
     */
    @SuppressWarnings("unchecked")
    private boolean hasYspFilter(FileAppender<ILoggingEvent> appender) {
        // Any YspLogReportFilter counts as already attached, whatever its log type.
        List<Filter<ILoggingEvent>> filters = appender.getCopyOfAttachedFiltersList();
        for (Filter<ILoggingEvent> filter : filters) {
            if (filter instanceof YspLogReportFilter) {
                return true;
            }
        }
        return false;
    }

    /**
     * 从文件名中提取日志类型
     */
    private LogFileEnum extractLogType(String fileName) {
        if (StringUtils.isEmpty(fileName)) {
            return null;
        }

        // 检查是否包含目标关键词
        List<String> keywords = properties.getTargetKeywords();
        // Keywords act only as a gate: the first case-insensitive hit hands the whole name to
        // LogFileEnum.fromFileName. With keyword logs, /data/logs/exposure.log yields EXPOSURE,
        // while /data/logs/app.log yields null. An empty keyword list attaches nothing.
        for (String keyword : keywords) {
            if (StringUtils.containsIgnoreCase(fileName, keyword)) {
                return LogFileEnum.fromFileName(fileName);
            }
        }

        return null;
    }

    /**
     * 手动触发 Appender 挂载
     */
    public synchronized void manualAttach() {
        // Lets callers rescan after adding appenders at runtime. Unlike the event path, it does
        // not check the enabled flag.
        attachFilters();
    }
}
