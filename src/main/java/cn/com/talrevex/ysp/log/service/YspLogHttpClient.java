package cn.com.talrevex.ysp.log.service;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;

import cn.com.talrevex.wolf.utils.DateUtils;
import cn.com.talrevex.ysp.log.config.BossConfig;
import cn.com.talrevex.ysp.log.config.LogFileEnum;
import cn.com.talrevex.ysp.log.config.YspLogProperties;
import cn.com.talrevex.ysp.log.model.LogEntry;
import cn.com.talrevex.ysp.log.processor.LogProcessor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 日志 HTTP 上报客户端（OkHttp 实现）
 * <p>
 * <b>上报构建逻辑（重要）：</b>
 * <ol>
 *   <li>根据 {@link LogFileEnum} 解析出 configKey（直接映射 / ClickHouse event_type 路由）</li>
 *   <li>从 properties.bossConfigs 取出对应的 BossConfig（bossId, password, paramKeys）</li>
 *   <li>如果 configKey 在 processorRegistry 中注册了 {@link LogProcessor}，
 *       调用其 {@link LogProcessor#process(JSONObject)} 对报文加工</li>
 *   <li>根据 BossConfig 构建 URL，并发送</li>
 * </ol>
 * <p>
 * <b>reportEnabled = false 时的行为（重要）：</b>
 * <ul>
 *   <li>不构造 URL、不发网络请求</li>
 *   <li>通过专属 logback Logger（{@value #TEST_LOGGER_NAME}）写入 ${user.home}/logs/{appName}/ysp_test.log</li>
 *   <li>日志行内容 = JSON 字符串，结构 {@code {configKey, bossId, data}}，其中 data 为经过 Processor 加工后的 JSONObject</li>
 * </ul>
 *
 */
public class YspLogHttpClient {

    private static final Logger log = LoggerFactory.getLogger(YspLogHttpClient.class);

    private static final MediaType FORM_MEDIA_TYPE = MediaType.parse("application/x-www-form-urlencoded");

    /** 专属 Logger 名，避免与业务日志冲突 */
    private static final String TEST_LOGGER_NAME = "ysp-test-log";

    private final YspLogProperties properties;
    private final OkHttpClient httpClient;

    /** LogProcessor 注册表：configKey → processor */
    private final Map<String, LogProcessor> processorRegistry;

    /** reportEnabled=false 时使用的测试日志 Logger（reportEnabled=true 或初始化失败时为空） */
    private final ch.qos.logback.classic.Logger testLogger;

    /**
     * Convenience constructor: no processors, and the test log directory falls back to "app".
     */
    public YspLogHttpClient(YspLogProperties properties) {
        this(properties, Collections.emptyList(), "app");
    }

    public YspLogHttpClient(YspLogProperties properties, List<LogProcessor> processors, String appName) {
        this.properties = properties;
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(properties.getConnectTimeout(), TimeUnit.MILLISECONDS)
                .writeTimeout(properties.getWriteTimeout(), TimeUnit.MILLISECONDS)
                .readTimeout(properties.getReadTimeout(), TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)
                .build();
        // Processors are keyed by supportedConfigKey(). For ClickHouse log types this is the
        // routed config name, not the logType code.
        this.processorRegistry = buildRegistry(processors);
        // reportEnabled=false 时的测试日志：通过专属 Logback Logger 写入文件
        //   - 非清空写入：FileAppender.append=true 追加
        //   - 输出到 ${user.home}/logs/{appName}/ysp_test.log，不污染业务 logback 配置
        this.testLogger = properties.isReportEnabled() ? null : initTestLogger(appName);
    }

    /**
     * 用 supportedConfigKey() 将 Processor 列表构建为 Map 索引。
     * 同一个 configKey 出现多个 Processor 时后者覆盖前者（仅打印 info 日志，不报错）。
     */
    private Map<String, LogProcessor> buildRegistry(List<LogProcessor> processors) {
        if (CollectionUtils.isEmpty(processors)) {
            return Collections.emptyMap();
        }
        Map<String, LogProcessor> map = new HashMap<>(processors.size());
        for (LogProcessor p : processors) {
            String key = p.supportedConfigKey();
            if (StringUtils.isEmpty(key)) {
                log.warn("LogProcessor [{}] supportedConfigKey 为空，已忽略", p.getClass().getName());
                continue;
            }
            // put() returns the displaced processor, so when two share a key the later one in the
            // list wins.
            LogProcessor prev = map.put(key, p);
            if (prev != null) {
                log.info("LogProcessor for configKey [{}] 被替换: {} -> {}",
                        key, prev.getClass().getSimpleName(), p.getClass().getSimpleName());
            }
        }
        // Built once and read-only afterwards, so consumer threads can share it without locking.
        return Collections.unmodifiableMap(map);
    }

    /**
     * 创建 reportEnabled=false 时写测试日志的专属 Logback Logger。
     * <p>
     * 特点：
     * <ul>
     *   <li>独立 FileAppender，不污染业务 context</li>
     *   <li>路径：${user.home}/logs/{appName}/ysp_test.log</li>
     *   <li>{@code append=true} 追加模式，已有文件不清空</li>
     *   <li>{@code additive=false} 不走 root logger，只写自己文件</li>
     *   <li>初始化失败时不抛异常，退回到外层日志（{@code log.info}）</li>
     * </ul>
     */
    private ch.qos.logback.classic.Logger initTestLogger(String appName) {
        try {
            // This cast requires Logback to be the SLF4J binding. Otherwise the exception is
            // caught below, testLogger stays null, and doTestLog falls back to the class logger.
            LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();

            // 1) 构造 PatternLayoutEncoder，仅输出时间戳 + 消息体
            PatternLayoutEncoder encoder = new PatternLayoutEncoder();
            encoder.setContext(lc);
            encoder.setPattern("%d{yyyy-MM-dd HH:mm:ss} %msg%n");
            // Logback components stay inactive until start(), so the encoder is started before the
            // appender that uses it.
            encoder.start();

            // 2) 组装测试日志文件路径：${user.home}/logs/{appName}/ysp_test.log
            String home = System.getProperty("user.home");
            // A null or empty appName still yields a valid path, for example
            // ~/logs/app/ysp_test.log.
            String appDir = StringUtils.defaultIfEmpty(appName, "app");
            String filePath = home + "/logs/" + appDir + "/ysp_test.log";

            // 3) FileAppender：追加模式打开文件
            FileAppender<ILoggingEvent> appender = new FileAppender<>();
            appender.setContext(lc);
            appender.setName("yspTestFileAppender");
            appender.setFile(filePath);
            appender.setAppend(true);           // 追加，不清空
            appender.setEncoder(encoder);
            appender.start();

            // 4) 专属 logger：additive=false，独立文件输出
            ch.qos.logback.classic.Logger logger = lc.getLogger(TEST_LOGGER_NAME);
            // Without additive=false each test line would also reach the root logger's appenders
            // and mix into business logs.
            logger.setAdditive(false);
            logger.setLevel(Level.INFO);
            logger.addAppender(appender);

            log.info("[ysp-log-starter] 上报关闭时，测试日志文件: {}", filePath);
            return logger;
        } catch (Exception e) {
            log.error("[ysp-log-starter] 初始化测试日志文件失败，回退为控制台输出", e);
            return null;
        }
    }

    /**
     * 同步上报日志
     *
     * @param entries 日志条目列表
     */
    public void report(List<LogEntry> entries) {
        if (CollectionUtils.isEmpty(entries)) {
            return;
        }
        for (LogEntry entry : entries) {
            try {
                // Each entry has its own try, so one bad entry does not stop the rest of the
                // batch.
                sendEntry(entry);
            } catch (Exception e) {
                // 单条失败不影响其他条目
                log.error("发送日志到央视频失败, logType={}, error={}",
                        entry.getLogType() != null ? entry.getLogType().getCode() : null,
                        e.getMessage());
            }
        }
    }

    /**
     * 发送单条日志。整体流程：
     * <ol>
     *   <li>解析 JSON 报文，appId 白名单校验（{@code isAppIdAllowed}）</li>
     *   <li>resolveConfigKey 计算 configKey（URL / testLog 通用）</li>
     *   <li>取出 BossConfig 且 {@code isValid()} 通过的条目才继续</li>
     *   <li>applyProcessor 对 json 做加工（白名单关闭走不到这里，不调用无意义的 Processor）</li>
     *   <li>按 reportEnabled 分流：URL 拼接 + 网络发送 / 写入测试日志文件</li>
     * </ol>
     */
    private void sendEntry(LogEntry entry) {
        LogFileEnum logType = entry.getLogType();
        if (logType == null) {
            return;
        }
        // 1) 日志内容解析为 JSON
        JSONObject json;
        try {
            json = JSON.parseObject(entry.getMessage());
        } catch (Exception e) {
            log.warn("日志内容非 JSON 格式，跳过上报, logType={}", logType.getCode());
            return;
        }
        // Covers both a null parse result and "{}"; neither is reported.
        if (MapUtils.isEmpty(json)) {
            return;
        }

        // 2) app_id 白名单校验
        if (!isAppIdAllowed(json)) {
            // The guard keeps json.get from running when debug is off.
            if (log.isDebugEnabled()) {
                log.debug("app_id 不在白名单内，跳过上报, logType={}, app_id={}",
                        logType.getCode(), json.get("app_id"));
            }
            return;
        }

        // 3) 决策最终 configKey：非 clickhouse 直接用 logType code，clickhouse 走 event_type 路由表
        String configKey = resolveConfigKey(logType, json);

        // 4) 读取 BossConfig
        BossConfig config = MapUtils.getObject(properties.getBossConfigs(), configKey);
        // Entries whose configKey has no BossConfig, or an invalid one, are dropped before any
        // processor runs.
        if (config == null || !config.isValid()) {
            if (log.isDebugEnabled()) {
                log.debug("configKey [{}] 未配置有效 BossId，跳过上报 (logType={})", configKey, logType.getCode());
            }
            return;
        }

        // 5) 应用 LogProcessor 对报文加工（白名单已通过，这里才需要 Processor）
        JSONObject processed = applyProcessor(configKey, json);
        // A processor returning null or an empty object drops the entry. A processor that throws
        // keeps the original json (see applyProcessor).
        if (MapUtils.isEmpty(processed)) {
            if (log.isDebugEnabled()) {
                log.debug("LogProcessor [{}] 返回空，跳过上报", configKey);
            }
            return;
        }

        // 6) 按 reportEnabled 分流：
        //    - true ：构造 URL 真实上报到央视频
        //    - false：写入专属 testLog 文件，含 configKey + bossId + data（加工后报文）
        if (properties.isReportEnabled()) {
            // The URL is only built on the real-report path. The test path never calls buildUrl.
            String url = buildUrl(config, processed);
            doSend(url, configKey);
        } else {
            doTestLog(configKey, config, processed);
        }
    }

    /**
     * 应用 {@link LogProcessor} 对 json 加工。
     * <ul>
     *   <li>configKey 无对应 Processor 时直接返回原 json</li>
     *   <li>Processor 抛异常不向上抛出，只打 error 日志并返回原 json（不阻塞上报）</li>
     * </ul>
     */
    private JSONObject applyProcessor(String configKey, JSONObject json) {
        LogProcessor processor = processorRegistry.get(configKey);
        if (processor == null) {
            return json;
        }
        try {
            return processor.process(json);
        } catch (Exception e) {
            log.error("日志加工失败, configKey={}, processor={}, error={}",
                    configKey, processor.getClass().getSimpleName(), e.getMessage());
            // On failure the unprocessed json is sent, so a broken processor does not block
            // reporting.
            return json;
        }
    }

    /**
     * 解析最终使用的 configKey：
     * <ul>
     *   <li>非 ClickHouse：configKey = logType.getCode()</li>
     *   <li>ClickHouse：由报文的 event_type 通过 {@code clickhouseEventRouting} 映射到配置名，
     *       未命中则走 {@code clickhouseDefaultConfig}</li>
     * </ul>
     */
    private String resolveConfigKey(LogFileEnum logType, JSONObject json) {
        if (!logType.isClickhouse()) {
            return logType.getCode();
        }
        String eventType = json.getString("event_type");
        if (StringUtils.isNotEmpty(eventType)) {
            // A missing event_type, or one absent from the routing map, falls through to the
            // default config.
            String routed = MapUtils.getString(properties.getClickhouseEventRouting(), eventType);
            if (StringUtils.isNotEmpty(routed)) {
                return routed;
            }
        }
        // This default config name is returned whenever routing misses.
        return properties.getClickhouseDefaultConfig();
    }

    /**
     * 报文的 {@code app_id} 是否命中白名单：
     * <ul>
     *   <li>白名单为空：<b>不允许上报</b>（未显式配置等同于拒绝）</li>
     *   <li>报文缺 {@code app_id}：<b>不允许上报</b></li>
     *   <li>{@code app_id} 存在且精确命中白名单：允许</li>
     * </ul>
     */
    private boolean isAppIdAllowed(JSONObject json) {
        List<String> whitelist = properties.getAppIdWhitelist();
        // An empty or unset whitelist rejects every entry. Reporting is opt-in per app_id.
        if (CollectionUtils.isEmpty(whitelist)) {
            return false;
        }
        String appId = json.getString("app_id");
        if (StringUtils.isEmpty(appId)) {
            return false;
        }
        // Exact match, so "App1" and "app1" are different ids.
        return whitelist.contains(appId);
    }

    /**
     * 根据 BossConfig 构建请求 URL（仅在 reportEnabled=true 时调用）。
     * <p>URL 构成：
     * <pre>
     * {reportUrl}?BossId={bossId}&amp;Pwd={password}[&amp;{paramKey}={值}...|&amp;{key}={值}... (fallback)]&amp;dt={当前秒级时间（进入 encode）}
     * </pre>
     * <ul>
     *   <li>paramKeys 非空：按顺序从 json 取值，为 null 跳过</li>
     *   <li>paramKeys 未配置：将 json 全部字段作为 url 参数上报</li>
     *   <li>键和值一律 URL encode（防止特殊字符破坏 URL）</li>
     * </ul>
     */
    private String buildUrl(BossConfig config, JSONObject json) {
        // Example: paramKeys [a,b] with json {a:"x y",c:1} gives ...?BossId=..&Pwd=..&a=x+y&dt=...
        // Here b is skipped as null and c is not listed.
        StringBuilder sb = new StringBuilder(properties.getReportUrl());
        // 拼接 BossId 和 Pwd
        sb.append("?BossId=").append(encode(config.getBossId()));
        sb.append("&Pwd=").append(encode(config.getPassword()));
        // 拼接日志字段参数
        List<String> paramKeys = config.getParamKeys();
        if (CollectionUtils.isNotEmpty(paramKeys)) {
            // 按 paramKeys 顺序取值
            for (String key : paramKeys) {
                Object value = json.get(key);
                appendParam(sb, key, value);
            }
        } else {
            // 未配置 paramKeys：全量上报
            for (String key : json.keySet()) {
                Object value = json.get(key);
                appendParam(sb, key, value);
            }
        }
        // 拼接上报时间 dt（秒级）
        sb.append("&dt=").append(encode(formatDt(System.currentTimeMillis())));
        return sb.toString();
    }

    /**
     * 拼接一个 key=value 参数，key 和 value 统一 encode，value 为 null 则跳过整个参数。
     */
    private void appendParam(StringBuilder sb, String key, Object value) {
        // Only null values are dropped. An empty string still produces "key=".
        if (value == null) {
            return;
        }
        sb.append('&').append(encode(key)).append('=').append(encode(value.toString()));
    }

    /**
     * 发送 POST 请求
     */
    private void doSend(String url, String configKey) {
        // The body is empty; every field travels in the query string.
        RequestBody body = RequestBody.create(FORM_MEDIA_TYPE, "");
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .addHeader("Host", "btrace.report-host.example")
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .addHeader("User-Agent", "talrevex-ysp-log-starter/1.0")
                .build();

        // try-with-resources closes the response and returns the connection to the pool. The
        // success body is read only when debug is on.
        try (Response response = httpClient.newCall(request).execute()) {
            if (response.isSuccessful()) {
                if (log.isDebugEnabled()) {
                    ResponseBody respBody = response.body();
                    log.debug("央视频上报成功, logType={}, response={}",
                            configKey, respBody != null ? respBody.string() : "");
                }
            } else {
                ResponseBody respBody = response.body();
                log.warn("央视频上报失败, logType={}, code={}, response={}",
                        configKey, response.code(), respBody != null ? respBody.string() : "");
            }
        } catch (IOException e) {
            // Only IOException is handled here. Other runtime exceptions reach the per-entry catch
            // in report().
            log.error("央视频上报异常, logType={}, error={}", configKey, e.getMessage());
        }
    }

    /**
     * reportEnabled=false 时写入日志行，内容 = JSON 字符串：
     * <pre>
     * {"configKey":"tb_business","bossId":"xxxxx","data":{...完整上报数据...}}
     * </pre>
     * 通过专属 {@value #TEST_LOGGER_NAME} Logback Logger 写入 ${user.home}/logs/{appName}/ysp_test.log。
     * 初始化失败时退回到外层 logger.info 打印。
     */
    private void doTestLog(String configKey, BossConfig config, JSONObject json) {
        JSONObject wrapper = new JSONObject(true); // 保持插入顺序
        wrapper.put("configKey", configKey);
        wrapper.put("bossId", config.getBossId());
        wrapper.put("data", json);
        String line = wrapper.toJSONString();
        // testLogger is null when reporting is enabled or initialisation failed; the class logger
        // then receives the line.
        if (testLogger != null) {
            testLogger.info(line);
        } else {
            log.info("[ysp-test] {}", line);
        }
    }

    /**
     * 上报时间格式化（秒级），由 {@link DateUtils#getSecondStr(long)} 完成。
     */
    private String formatDt(long timestamp) {
        return DateUtils.getSecondStr(timestamp);
    }

    private static String encode(String value) {
        try {
            // UTF-8 is always available, so returning the raw value is only a formal fallback.
            return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * 关闭 OkHttp 资源
     */
    public void shutdown() {
        // Synchronous execute() does not use the dispatcher. evictAll() closes idle pooled
        // connections.
        httpClient.dispatcher().executorService().shutdown();
        httpClient.connectionPool().evictAll();
    }
}
