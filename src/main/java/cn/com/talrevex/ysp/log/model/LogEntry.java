package cn.com.talrevex.ysp.log.model;

import cn.com.talrevex.ysp.log.config.LogFileEnum;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 上报队列中的日志条目
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class LogEntry {

    /**
     * 日志类型
     */
    private LogFileEnum logType;

    /**
     * 日志原始内容
     */
    private String message;

    /**
     * 入队时间（毫秒）
     */
    private long timestamp;

    /**
     * 日志级别
     */
    private String level;

    /**
     * 日志来源 Logger 名
     */
    private String loggerName;
}
