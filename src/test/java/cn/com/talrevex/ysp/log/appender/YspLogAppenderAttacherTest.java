/*
 * Checks which FileAppenders YspLogAppenderAttacher gives a YspLogReportFilter, including one
 * nested inside an AsyncAppender. The appenders are built by hand on the shared logback context
 * and hung on a throwaway logger. In finally, that logger detaches and stops them all, so nothing
 * leaks into other tests.
 */
package cn.com.talrevex.ysp.log.appender;

import ch.qos.logback.classic.AsyncAppender;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;

import cn.com.talrevex.ysp.log.config.YspLogProperties;
import cn.com.talrevex.ysp.log.filter.YspLogReportFilter;
import cn.com.talrevex.ysp.log.service.YspLogReportService;

import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.support.GenericApplicationContext;

import static org.assertj.core.api.Assertions.assertThat;

class YspLogAppenderAttacherTest {

    /**
     * Every appender below is attached to a logger of this same context, the one LoggerFactory
     * hands out.
     */
    private final LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();

    /**
     * The appender is never started, because only its file name and filter list matter here.
     */
    private FileAppender<ILoggingEvent> fileAppender(String file) {
        FileAppender<ILoggingEvent> appender = new FileAppender<>();
        appender.setContext(loggerContext);
        appender.setFile(file);
        return appender;
    }

    /**
     * Counts only YspLogReportFilter instances, so a second attachment to one appender would show
     * up as 2.
     */
    private static long yspFilters(FileAppender<ILoggingEvent> appender) {
        return appender.getCopyOfAttachedFiltersList().stream().filter(f -> f instanceof YspLogReportFilter).count();
    }

    @Test
    void attachesOneFilterToEachTargetFileAppender() {
        YspLogProperties properties = new YspLogProperties();
        properties.setTargetKeywords(Arrays.asList("clickhouse", "exposure"));
        // The report service gets a null client, since no event is logged and only filter
        // placement is checked.
        YspLogAppenderAttacher attacher = new YspLogAppenderAttacher(properties,
                new YspLogReportService(properties, null));

        FileAppender<ILoggingEvent> wrapped = fileAppender("target/attacher/clickhouse.log");
        AsyncAppender async = new AsyncAppender();
        async.setContext(loggerContext);
        async.addAppender(wrapped);
        FileAppender<ILoggingEvent> noKeyword = fileAppender("target/attacher/inner.log");
        FileAppender<ILoggingEvent> noLogType = fileAppender("target/attacher/exposure-old.log");
        Logger logger = loggerContext.getLogger("attacher-test");
        logger.addAppender(async);
        logger.addAppender(noKeyword);
        logger.addAppender(noLogType);
        try {
            // The event path stays idle while ysp.log.enabled is false.
            attacher.onApplicationEvent(new ContextRefreshedEvent(new GenericApplicationContext()));
            assertThat(yspFilters(wrapped)).isZero();

            // Two calls in a row must still leave exactly one filter on the wrapped appender, so
            // repeated attaching must not stack filters.
            attacher.manualAttach();
            attacher.manualAttach();
            assertThat(yspFilters(wrapped)).isEqualTo(1);
            // inner.log is not a target keyword, and exposure-old.log contains one, yet both must
            // stay without a filter.
            assertThat(yspFilters(noKeyword) + yspFilters(noLogType)).isZero();

            // An appender added after earlier passes must be picked up by the next manualAttach
            // call.
            FileAppender<ILoggingEvent> late = fileAppender("target/attacher/exposure.log");
            logger.addAppender(late);
            attacher.manualAttach();
            assertThat(yspFilters(late)).isEqualTo(1);
        } finally {
            logger.detachAndStopAllAppenders();
        }
    }
}
