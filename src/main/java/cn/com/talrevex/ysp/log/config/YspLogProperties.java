package cn.com.talrevex.ysp.log.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * YSP 日志上报配置
 */
@Data
@ConfigurationProperties(prefix = "ysp.log")
public class YspLogProperties {

    /**
     * 是否启用日志上报
     */
    private boolean enabled;

    /**
     * 是否启用HTTP上报
     */
    private boolean reportEnabled;

    /**
     * 上报服务URL
     */
    private String reportUrl;

    /**
     * BOSS配置
     */
    private Map<String, BossConfig> bossConfigs = new LinkedHashMap<>();

    /**
     * ClickHouse事件类型与日志类型映射
     */
    private Map<String, String> clickhouseEventRouting = new LinkedHashMap<>();

    /**
     * ClickHouse默认配置
     */
    private String clickhouseDefaultConfig;

    /**
     * 上报队列大小
     */
    private int queueSize = 10000;

    /**
     * 上报消费者线程数
     */
    private int reportThreads = 2;

    /**
     * 批量发送条数
     */
    private int batchSize = 100;

    /**
     * 批量发送超时（毫秒）
     */
    private long batchTimeout = 1000L;

    /**
     * HTTP连接超时（毫秒）
     */
    private int connectTimeout = 5000;

    /**
     * 写超时（毫秒）- 发送数据阶段
     */
    private int writeTimeout = 10000;

    /**
     * 读超时（毫秒）- 读取响应阶段
     */
    private int readTimeout = 10000;

    /**
     * 目标日志文件名关键词列表
     */
    private List<String> targetKeywords = new ArrayList<>();

    /**
     * 日志上报应用ID白名单
     */
    private List<String> appIdWhitelist = new ArrayList<>();
}
