/*
 * A Logback filter that hands the formatted message, level and logger name of each event it sees
 * to YspLogReportService, tagged with the LogFileEnum it was built for. It always returns NEUTRAL,
 * so it never accepts or drops an event itself; later filters and the appender decide. Reporting
 * happens only while the service reports itself running.
 */
package cn.com.talrevex.ysp.log.filter;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

import cn.com.talrevex.ysp.log.config.LogFileEnum;
import cn.com.talrevex.ysp.log.service.YspLogReportService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * yspLog 上报 Filter<br>
 * 职责最小化：捕获日志事件 → 投递到 {@link YspLogReportService} 异步上报
 */
public class YspLogReportFilter extends Filter<ILoggingEvent> {

    private static final Logger log = LoggerFactory.getLogger(YspLogReportFilter.class);

    private final YspLogReportService reportService;

    private final LogFileEnum logType;

    public YspLogReportFilter(YspLogReportService reportService, LogFileEnum logType) {
        this.reportService = reportService;
        this.logType = logType;
        // The name embeds the log type code, so logType must be non-null here.
        setName("yspLogReportFilter-" + logType.getCode());
    }

    @Override
    public FilterReply decide(ILoggingEvent event) {
        // debug 仅用于排查链路通断；@identityhash 可区分同一 logType 的多个 filter 实例
        if (log.isDebugEnabled()) {
            log.debug("[ysp-log-filter] triggered: filter={}@{}, logger={}", logType.getCode(),
                    Integer.toHexString(System.identityHashCode(this)), event.getLoggerName());
        }
        // 异常吞掉、NEUTRAL 返回，保证不影响正常日志输出
        if (reportService != null && reportService.isRunning()) {
            try {
                String message = event.getFormattedMessage();
                // An event without a level is reported with a null level rather than being
                // skipped.
                String level = event.getLevel() != null ? event.getLevel().toString() : null;
                String loggerName = event.getLoggerName();
                reportService.asyncReport(logType, message, level, loggerName);
            } catch (Exception ignored) {
                // 上报逻辑异常不影响主流程
            }
        }
        // NEUTRAL is returned on every path, including when reporting threw.
        return FilterReply.NEUTRAL;
    }

    public LogFileEnum getLogType() {
        return logType;
    }
}
