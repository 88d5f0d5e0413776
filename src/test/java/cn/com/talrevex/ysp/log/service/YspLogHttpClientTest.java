/*
 * Calls YspLogHttpClient.report against a MockWebServer and reads back request paths to see which
 * entries were sent and how each query was built. setUp provides a whitelist holding app1, an
 * exposure config that lists page, none and app_id, and an access config with a blank boss id.
 * Each test adds configs or processors before a single report call.
 */
package cn.com.talrevex.ysp.log.service;

import cn.com.talrevex.ysp.log.config.BossConfig;
import cn.com.talrevex.ysp.log.config.LogFileEnum;
import cn.com.talrevex.ysp.log.config.YspLogProperties;
import cn.com.talrevex.ysp.log.model.LogEntry;
import cn.com.talrevex.ysp.log.processor.LogProcessor;
import cn.com.talrevex.ysp.log.processor.impl.ActivityInnerLogProcessor;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class YspLogHttpClientTest {

    /**
     * Matches the trailing dt parameter: a date and time whose space is URL-encoded as + and
     * colons as %3A.
     */
    private static final String DT = "&dt=\\d{4}-\\d\\d-\\d\\d\\+\\d\\d%3A\\d\\d%3A\\d\\d";

    private final MockWebServer server = new MockWebServer();

    private YspLogProperties properties;

    @BeforeEach
    void setUp() throws Exception {
        QueueDispatcher dispatcher = new QueueDispatcher();
        // Fail-fast answers each request with an empty 200 when no response is queued, so
        // unexpected requests still complete and are counted instead of hanging.
        dispatcher.setFailFast(new MockResponse());
        server.setDispatcher(dispatcher);
        server.start();
        properties = new YspLogProperties();
        properties.setReportEnabled(true);
        properties.setReportUrl(server.url("/r").toString());
        properties.setAppIdWhitelist(Collections.singletonList("app1"));
        // Listed keys are sent in this order and skipped when absent from the message: none never
        // appears, and unlisted keys such as other are dropped.
        properties.getBossConfigs().put("exposure", new BossConfig("b1", "p1", Arrays.asList("page", "none", "app_id")));
        // A blank boss id makes this config unusable, so access entries are expected to send
        // nothing.
        properties.getBossConfigs().put("access", new BossConfig(" ", "p2", null));
    }

    @AfterEach
    void tearDown() throws Exception {
        server.shutdown();
    }

    private static LogEntry entry(LogFileEnum logType, String message) {
        return new LogEntry(logType, message, 0L, "INFO", "test");
    }

    private static LogProcessor processor(String configKey, UnaryOperator<JSONObject> body) {
        return new LogProcessor() {
            @Override
            public String supportedConfigKey() {
                return configKey;
            }

            @Override
            public JSONObject process(JSONObject rawJson) {
                return body.apply(rawJson);
            }
        };
    }

    /**
     * Checks that exactly one request arrived before taking it, so any extra send fails the test.
     */
    private String onlyRequestPath() throws InterruptedException {
        assertThat(server.getRequestCount()).isEqualTo(1);
        return server.takeRequest(1, TimeUnit.SECONDS).getPath();
    }

    @Test
    void sendsOnlyWhitelistedJsonWithValidBossConfig() throws Exception {
        // Only the last entry should be sent: the first lacks app_id, the second has app2, the
        // third is not JSON, access has a blank boss id and inner has no config.
        new YspLogHttpClient(properties).report(Arrays.asList(
                entry(LogFileEnum.EXPOSURE, "{\"page\":\"home\"}"),
                entry(LogFileEnum.EXPOSURE, "{\"app_id\":\"app2\"}"),
                entry(LogFileEnum.EXPOSURE, "not json"),
                entry(LogFileEnum.ACCESS, "{\"app_id\":\"app1\"}"),
                entry(LogFileEnum.INNER, "{\"app_id\":\"app1\"}"),
                entry(LogFileEnum.EXPOSURE, "{\"app_id\":\"app1\",\"other\":1,\"page\":\"a b\"}")));
        assertThat(onlyRequestPath()).matches("/r\\?BossId=b1&Pwd=p1&page=a\\+b&app_id=app1" + DT);

        // An empty whitelist blocks every entry, so the request count must stay at the one from
        // above.
        properties.setAppIdWhitelist(Collections.emptyList());
        new YspLogHttpClient(properties).report(Collections.singletonList(
                entry(LogFileEnum.EXPOSURE, "{\"app_id\":\"app1\"}")));
        assertThat(server.getRequestCount()).isEqualTo(1);
    }

    @Test
    void failingProcessorSendsOriginalAndEmptyResultSendsNothing() throws Exception {
        // Access now has a valid config, so only its processor decides whether it is sent.
        properties.getBossConfigs().put("access", new BossConfig("b2", "p2", null));
        // The throwing exposure processor leaves its entry to be sent as it was, while the empty
        // result from the access processor sends nothing.
        List<LogProcessor> processors = Arrays.asList(
                processor("exposure", json -> {
                    throw new IllegalStateException("broken");
                }),
                processor("access", json -> new JSONObject()));
        new YspLogHttpClient(properties, processors, "app").report(Arrays.asList(
                entry(LogFileEnum.ACCESS, "{\"app_id\":\"app1\"}"),
                entry(LogFileEnum.EXPOSURE, "{\"app_id\":\"app1\",\"page\":\"home\"}")));
        assertThat(onlyRequestPath()).matches("/r\\?BossId=b1&Pwd=p1&page=home&app_id=app1" + DT);
    }

    @Test
    void clickhouseRoutesByEventTypeElseDefaultConfig() throws Exception {
        // Both configs list only event_type and json, so any other field stays out of the query.
        List<String> keys = Arrays.asList("event_type", "json");
        properties.getBossConfigs().put("activity-inner", new BossConfig("b4", "p4", keys));
        properties.getBossConfigs().put("ch-default", new BossConfig("b5", "p5", keys));
        // activity_share routes to activity-inner; any other event type, page_view here, falls
        // back to ch-default.
        properties.getClickhouseEventRouting().put("activity_share", "activity-inner");
        properties.setClickhouseDefaultConfig("ch-default");
        List<LogProcessor> processors = Collections.singletonList(new ActivityInnerLogProcessor());
        new YspLogHttpClient(properties, processors, "app").report(Arrays.asList(
                entry(LogFileEnum.CLICKHOUSE, "{\"app_id\":\"app1\",\"event_type\":\"activity_share\",\"inviter_id\":7}"),
                entry(LogFileEnum.CLICKHOUSE, "{\"app_id\":\"app1\",\"event_type\":\"page_view\",\"custom_a\":1}")));
        // Requests are taken in entry order; the processor packs inviter_id into json, which
        // arrives encoded as %7B%22inviter_id%22%3A7%7D.
        assertThat(server.takeRequest(1, TimeUnit.SECONDS).getPath()).matches(
                "/r\\?BossId=b4&Pwd=p4&event_type=activity_share&json=%7B%22inviter_id%22%3A7%7D" + DT);
        // The page_view line carries no json parameter, and custom_a is left out because
        // ch-default does not list it.
        assertThat(server.takeRequest(1, TimeUnit.SECONDS).getPath()).matches(
                "/r\\?BossId=b5&Pwd=p5&event_type=page_view" + DT);
    }
}
