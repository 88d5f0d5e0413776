/*
 * Adds ysp-log property files from the classpath to the Spring environment before the context
 * starts. For each non-empty active profile other than "defaults" (any case), in profile order, it
 * tries META-INF/ysp-log-<profile>.properties, and it always tries the defaults file last. Each
 * file that exists and yields properties becomes a MapPropertySource appended at the lowest
 * precedence, so earlier files beat later ones and all of them lose to sources already present.
 * Messages are buffered in a static DeferredLog, and a listener registered on the application
 * replays them once the context is refreshed.
 */
package cn.com.talrevex.ysp.log.env;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.boot.logging.DeferredLog;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.Ordered;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

/**
 * 根据当前激活的 SpringProfile 自动加载对应的 ysp-log 配置文件，按以下优先级顺序加载：
 * <ol>
 *   <li>激活的 SpringProfile 对应的配置文件</li>
 *   <li>fallback {@code defaults} 配置文件</li>
 * </ol>
 */
public class YspLogEnvironmentPostProcessor implements EnvironmentPostProcessor, Ordered {

    // DeferredLog：在 PostProcessor 阶段 logging 系统未初始化，所有 log 都先缓存，在上下文刷新后 replay
    private static final DeferredLog log = new DeferredLog();

    /**
     * The %s is filled with a profile name or "defaults"; for example, profile "dev" gives
     * META-INF/ysp-log-dev.properties.
     */
    private static final String RESOURCE_TEMPLATE = "META-INF/ysp-log-%s.properties";

    private static final String DEFAULTS_SUFFIX = "defaults";

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
        // 1. 按 activeProfiles 顺序尝试加载（先加载的优先级更高）
        // 2. 始终以 defaults 兜底

        String[] activeProfiles = environment.getActiveProfiles();
        // With no active profiles, this block is skipped and only the defaults file is attempted.
        if (ArrayUtils.isNotEmpty(activeProfiles)) {
            for (String profile : activeProfiles) {
                // defaults 文件始终以下面的 fallback 方式最后加载，不在此处提前加载（否则会破坏优先级：ysp-log-dev 应该覆盖 defaults）
                if (!StringUtils.isEmpty(profile) && !DEFAULTS_SUFFIX.equalsIgnoreCase(profile)) {
                    loadIfExists(environment, profile);
                }
            }
        }
        // This runs after the profile loop so that its addLast places defaults below every profile
        // file.
        loadIfExists(environment, DEFAULTS_SUFFIX);

        // PostProcessor 阶段应用 logging 系统尚未初始化，将 log 缓存在 DeferredLog，
        // 通过监听 ContextRefreshedEvent 在 logging 生效后回放
        application.addListeners(new DeferredLogReplayListener());
    }

    /**
     * 加载 {@code META-INF/ysp-log-{suffix}.properties} 到 environment，文件存在才加载
     * 找到多个文件时，先加载的优先（因为用了 addLast）
     */
    private void loadIfExists(ConfigurableEnvironment environment, String suffix) {
        String location = String.format(RESOURCE_TEMPLATE, suffix);
        // The source name is "yspLog-" plus the suffix, e.g. "yspLog-dev", so each loaded file is
        // its own named property source.
        String sourceName = "yspLog-" + suffix;
        Resource resource = new ClassPathResource(location);
        // A missing profile file is skipped silently; only a missing defaults file produces a
        // warning.
        if (!resource.exists()) {
            if (DEFAULTS_SUFFIX.equals(suffix)) {
                log.warn("[ysp-log-starter] 未找到默认配置 " + location);
            }
            return;
        }
        Map<String, Object> props = readProperties(resource);
        // An empty file, or a read failure (readProperties returns null), adds no property source.
        if (MapUtils.isEmpty(props)) {
            return;
        }
        // addLast：后加载的优先级更低，defaults 最后加载，实现 defaults < profile 的优先级
        environment.getPropertySources().addLast(new MapPropertySource(sourceName, props));
        log.info("[ysp-log-starter] 已加载配置 " + location);
    }

    /**
     * Returns null after logging the error if the stream cannot be read; otherwise it copies the
     * keys from stringPropertyNames with their string values into a new map.
     */
    private Map<String, Object> readProperties(Resource resource) {
        Properties properties = new Properties();
        try (InputStream is = resource.getInputStream()) {
            properties.load(is);
        } catch (IOException e) {
            log.error("[ysp-log-starter] 加载配置失败: " + resource, e);
            return null;
        }
        Map<String, Object> map = new HashMap<>(properties.size() * 2);
        for (String key : properties.stringPropertyNames()) {
            map.put(key, properties.getProperty(key));
        }
        return map;
    }

    @Override
    public int getOrder() {
        // This is Integer.MIN_VALUE + 19, so the processor runs early, after any processor with a
        // smaller order value.
        return Ordered.HIGHEST_PRECEDENCE + 19;
    }

    /**
     * 应用上下文刷新后 replay 所有在 PostProcessor 阶段缓存的 log。
     */
    private static class DeferredLogReplayListener implements ApplicationListener<ContextRefreshedEvent> {

        @Override
        public void onApplicationEvent(ContextRefreshedEvent event) {
            // The buffered messages go to the logger named after the outer class, once real
            // logging is configured.
            log.replayTo(YspLogEnvironmentPostProcessor.class);
        }
    }
}
