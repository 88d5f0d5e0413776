/*
 * Starts the Spring context, then reads standard input as UTF-8 and logs each line at INFO on the
 * logger named before its first space. At end of input it stops the clickhouse async appender and
 * then closes the context.
 */
package cn.com.talrevex.example;

import ch.qos.logback.classic.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * 示例应用：标准输入每行 "<logger 名> <消息>"，以 INFO 级别写入该 logger；输入结束后关闭上下文
 */
@SpringBootApplication
public class YspLogExampleApplication {

    public static void main(String[] args) throws IOException {
        ConfigurableApplicationContext context = SpringApplication.run(YspLogExampleApplication.class, args);
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            // The limit of 2 keeps later spaces in the message, so "exposure a b" logs "a b" on
            // logger exposure; a line without a space gives one part and is skipped.
            String[] parts = line.split(" ", 2);
            if (parts.length == 2) {
                LoggerFactory.getLogger(parts[0]).info(parts[1]);
            }
        }
        // 先停下 clickhouse 的 AsyncAppender：它把队列中的日志写完（经过上报 Filter）才返回
        ((Logger) LoggerFactory.getLogger("clickhouse")).getAppender("ASYNC_CLICKHOUSE").stop();
        // 关闭上下文：上报服务把队列中剩余的日志报完后退出
        context.close();
    }
}
