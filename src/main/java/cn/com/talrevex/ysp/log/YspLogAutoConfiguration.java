/*
 * Wires the YSP log reporting pipeline into a Spring Boot application when logback is on the
 * classpath and ysp.log.enabled is true or absent. Six log processor beans are registered, and
 * each one backs off if the application already defines a bean of that type. The HTTP client then
 * receives every LogProcessor bean in the context, together with the properties and the
 * application name. The report service wraps that client, and the appender attacher is built last
 * from the report service; it is what later hooks filters into logback file appenders so that
 * written log lines flow into reporting.
 */
package cn.com.talrevex.ysp.log;

import ch.qos.logback.classic.LoggerContext;

import cn.com.talrevex.ysp.log.appender.YspLogAppenderAttacher;
import cn.com.talrevex.ysp.log.config.YspLogProperties;
import cn.com.talrevex.ysp.log.processor.LogProcessor;
import cn.com.talrevex.ysp.log.processor.impl.AccessLogProcessor;
import cn.com.talrevex.ysp.log.processor.impl.ActivityAccessLogProcessor;
import cn.com.talrevex.ysp.log.processor.impl.ActivityExposureLogProcessor;
import cn.com.talrevex.ysp.log.processor.impl.ActivityInnerLogProcessor;
import cn.com.talrevex.ysp.log.processor.impl.ExposureLogProcessor;
import cn.com.talrevex.ysp.log.processor.impl.InnerLogProcessor;
import cn.com.talrevex.ysp.log.service.YspLogHttpClient;
import cn.com.talrevex.ysp.log.service.YspLogReportService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * YSP 日志上报自动配置
 */
@Configuration
@ConditionalOnClass(LoggerContext.class)
@ConditionalOnProperty(prefix = "ysp.log", name = "enabled", havingValue = "true", matchIfMissing = true)
@EnableConfigurationProperties(YspLogProperties.class)
public class YspLogAutoConfiguration {

    private static final Logger log = LoggerFactory.getLogger(YspLogAutoConfiguration.class);

    /**
     * Each processor bean below follows the same pattern: the type-level condition lets an
     * application replace any single processor with its own bean of that class without losing the
     * other five.
     */
    @Bean
    @ConditionalOnMissingBean(ExposureLogProcessor.class)
    public ExposureLogProcessor exposureLogProcessor() {
        return new ExposureLogProcessor();
    }

    @Bean
    @ConditionalOnMissingBean(AccessLogProcessor.class)
    public AccessLogProcessor accessLogProcessor() {
        return new AccessLogProcessor();
    }

    @Bean
    @ConditionalOnMissingBean(InnerLogProcessor.class)
    public InnerLogProcessor innerLogProcessor() {
        return new InnerLogProcessor();
    }

    @Bean
    @ConditionalOnMissingBean(ActivityExposureLogProcessor.class)
    public ActivityExposureLogProcessor activityExposureLogProcessor() {
        return new ActivityExposureLogProcessor();
    }

    @Bean
    @ConditionalOnMissingBean(ActivityAccessLogProcessor.class)
    public ActivityAccessLogProcessor activityAccessLogProcessor() {
        return new ActivityAccessLogProcessor();
    }

    @Bean
    @ConditionalOnMissingBean(ActivityInnerLogProcessor.class)
    public ActivityInnerLogProcessor activityInnerLogProcessor() {
        return new ActivityInnerLogProcessor();
    }

    /**
     * Spring fills the processors list with every bean assignable to LogProcessor, including any
     * the application adds. appName falls back to app when spring.application.name is unset.
     */
    @Bean
    @ConditionalOnMissingBean
    public YspLogHttpClient yspLogHttpClient(YspLogProperties properties,
                                             List<LogProcessor> processors,
                                             @Value("${spring.application.name:app}") String appName) {
        return new YspLogHttpClient(properties, processors, appName);
    }

    @Bean
    @ConditionalOnMissingBean
    public YspLogReportService yspLogReportService(YspLogProperties properties,
                                                   YspLogHttpClient httpClient) {
        return new YspLogReportService(properties, httpClient);
    }

    @Bean
    @ConditionalOnMissingBean
    public YspLogAppenderAttacher yspLogAppenderAttacher(YspLogProperties properties,
                                                         YspLogReportService reportService) {
        // Logs the effective report URL, target keywords and BOSS configs once, at bean creation,
        // which shows what the properties bound to. The BossConfig toString leaves the password
        // out.
        log.info("YSP log auto configuration initialized, reportUrl={}, targetKeywords={}, bossConfigs={}",
                properties.getReportUrl(),
                properties.getTargetKeywords(),
                properties.getBossConfigs());
        return new YspLogAppenderAttacher(properties, reportService);
    }
}
