/*
 * Boots a minimal non-web Spring Boot application around the starter and checks its behaviour end
 * to end. Logging on the exposure or clickhouse logger should post to a MockWebServer. A disabled
 * starter should register none of its beans, and bundled settings should give way to a profile and
 * command-line args. With reporting off, entries should land in a test log under user.home. Each
 * test builds and closes its own context through start, so no state carries between tests.
 */
package cn.com.talrevex.ysp.log;

import cn.com.talrevex.ysp.log.appender.YspLogAppenderAttacher;
import cn.com.talrevex.ysp.log.processor.AbstractLogProcessor;
import cn.com.talrevex.ysp.log.processor.LogProcessor;
import cn.com.talrevex.ysp.log.service.YspLogHttpClient;
import cn.com.talrevex.ysp.log.service.YspLogReportService;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The starter as Spring Boot joins it: spring.factories, its beans and the FileAppenders of
 * logback-test.xml (exposure direct, clickhouse behind an AsyncAppender).
 */
class YspLogStarterTest {

    /**
     * Auto-configuration brings in the starter's beans; the one bean declared here adds an
     * application-side processor for the routed clickhouse test.
     */
    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class TestApp {

        /** An application's own processor for a configKey the starter does not know. */
        @Bean
        public LogProcessor markedLogProcessor() {
            // Only doProcess is supplied; the base class provides process, the LogProcessor method
            // the client calls, around it.
            return new AbstractLogProcessor() {
                @Override
                public String supportedConfigKey() {
                    return "marked";
                }

                @Override
                protected JSONObject doProcess(JSONObject json) {
                    // Mutates and returns the same object, and the added key later shows up in the
                    // request path as &marked=yes&.
                    json.put("marked", "yes");
                    return json;
                }
            };
        }
    }

    /** A null reportUrl starts the report-off mode; args override these settings. */
    private static ConfigurableApplicationContext start(String reportUrl, String... args) {
        // The exposure boss id b1 and password p1 set here are the BossId=b1&Pwd=p1 that the
        // expected query strings begin with.
        return new SpringApplicationBuilder(TestApp.class).web(WebApplicationType.NONE)
                .properties("ysp.log.enabled=true", "ysp.log.report-enabled=" + (reportUrl != null),
                        "ysp.log.report-url=" + reportUrl, "spring.application.name=ysp-test-app",
                        "ysp.log.app-id-whitelist=app1", "ysp.log.boss-configs.exposure.boss-id=b1",
                        "ysp.log.boss-configs.exposure.password=p1")
                .run(args);
    }

    @Test
    void exposureLineIsPostedToReportServer() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // An empty MockResponse answers 200; one is queued because exactly one report request
            // is expected.
            server.enqueue(new MockResponse());
            try (ConfigurableApplicationContext ignored = start(server.url("/report").toString())) {
                LoggerFactory.getLogger("exposure").info("{\"app_id\":\"app1\"}");
                // Reporting happens off the logging thread, so the test waits up to ten seconds,
                // and a null result means nothing was posted in time.
                RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
                assertThat(request).isNotNull();
                assertThat(request.getMethod()).isEqualTo("POST");
                // Expected order: boss id and password first, then app_id from the message, then
                // dt as a date and time whose space is encoded as + and colons as %3A.
                assertThat(request.getPath()).matches("/report\\?BossId=b1&Pwd=p1&app_id=app1&dt=\\d{4}-\\d\\d-\\d\\d\\+"
                        + "\\d\\d%3A\\d\\d%3A\\d\\d");
            }
        }
    }

    @Test
    void disabledStarterCreatesNoBeans() {
        // With enabled set to false none of these four types may exist as a bean, including the
        // auto-configuration class itself.
        try (ConfigurableApplicationContext context = start(null, "--ysp.log.enabled=false")) {
            for (Class<?> type : Arrays.asList(YspLogAutoConfiguration.class, YspLogHttpClient.class,
                    YspLogReportService.class, YspLogAppenderAttacher.class)) {
                assertThat(context.getBeanNamesForType(type)).isEmpty();
            }
        }
    }

    @Test
    void bundledSettingsYieldToProfileAndApplication() {
        // Without a profile, the bundled value of target-keywords names all four log types.
        try (ConfigurableApplicationContext context = start(null, "--ysp.log.enabled=false")) {
            assertThat(context.getEnvironment().getProperty("ysp.log.target-keywords"))
                    .isEqualTo("exposure,inner,access,clickhouse");
        }
        // Activating the ysptest profile narrows target-keywords to exposure, while a command-line
        // report-threads still wins over every bundled value.
        try (ConfigurableApplicationContext context = start(null, "--ysp.log.enabled=false",
                "--spring.profiles.active=ysptest", "--ysp.log.report-threads=4")) {
            Environment environment = context.getEnvironment();
            assertThat(environment.getProperty("ysp.log.target-keywords")).isEqualTo("exposure");
            assertThat(environment.getProperty("ysp.log.report-threads")).isEqualTo("4");
        }
    }

    @Test
    void applicationProcessorAppliesToRoutedClickhouseLine() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse());
            try (ConfigurableApplicationContext ignored = start(server.url("/report").toString(),
                    "--ysp.log.clickhouse-event-routing[my_event]=marked", "--ysp.log.boss-configs.marked.boss-id=b9")) {
                LoggerFactory.getLogger("clickhouse").info("{\"app_id\":\"app1\",\"event_type\":\"my_event\"}");
                RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
                assertThat(request).isNotNull();
                // The path must start with boss id b9 and carry marked=yes among the other
                // parameters, which shows the application's processor ran on the routed line.
                assertThat(request.getPath()).startsWith("/report?BossId=b9&").contains("&marked=yes&");
            }
        }
    }

    @Test
    void reportOffModeWritesTestLog(@TempDir Path home) throws Exception {
        // The test log is expected under user.home, so it is pointed at a temporary directory and
        // restored in finally for the rest of the JVM.
        String savedHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        try {
            try (ConfigurableApplicationContext ignored = start(null)) {
                LoggerFactory.getLogger("exposure").info("{\"app_id\":\"app1\"}");
            }
            // Closing the context drains the queue before it returns.
            Path testLog = home.resolve("logs/ysp-test-app/ysp_test.log");
            // The file lives under logs/<spring.application.name>/, and each entry is written as
            // JSON holding configKey, bossId and the parsed message as data.
            assertThat(new String(Files.readAllBytes(testLog), StandardCharsets.UTF_8))
                    .contains("{\"configKey\":\"exposure\",\"bossId\":\"b1\",\"data\":{\"app_id\":\"app1\"}}");
        } finally {
            System.setProperty("user.home", savedHome);
        }
    }
}
