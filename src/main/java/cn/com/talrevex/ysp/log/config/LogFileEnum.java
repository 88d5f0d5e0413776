/*
 * Maps log file paths and codes to a log type. Declaration order is the matching priority, so the
 * first constant whose keyword appears in the path wins.
 */
package cn.com.talrevex.ysp.log.config;

import org.apache.commons.lang3.StringUtils;

/**
 * 日志文件类型枚举
 * 按优先级定义：越靠前匹配优先级越高
 */
public enum LogFileEnum {

    /**
     * 曝光日志 (优先级1)
     */
    EXPOSURE("exposure", "/exposure.log"),

    /**
     * 内部日志 (优先级2)
     */
    INNER("inner", "/inner.log"),

    /**
     * 访问日志 (优先级3)
     */
    ACCESS("access", "/access.log"),


    /**
     * ClickHouse日志
     */
    CLICKHOUSE("clickhouse", "/clickhouse.log")
    ;

    private final String code;
    private final String fileKeyword;

    LogFileEnum(String code, String fileKeyword) {
        this.code = code;
        this.fileKeyword = fileKeyword;
    }

    public String getCode() {
        return code;
    }

    public String getFileKeyword() {
        return fileKeyword;
    }

    /**
     * 根据文件名匹配日志类型（按优先级顺序匹配）
     *
     * @param fileName 文件名
     * @return 匹配的日志类型，未匹配返回null
     */
    public static LogFileEnum fromFileName(String fileName) {
        if (StringUtils.isEmpty(fileName)) {
            return null;
        }
        for (LogFileEnum type : values()) {
            // Keywords carry a leading slash and are matched case-insensitively anywhere in the
            // path: /var/log/Inner.log.1 gives INNER, while /var/log/myinner.log matches nothing.
            if (StringUtils.containsIgnoreCase(fileName, type.fileKeyword)) {
                return type;
            }
        }
        return null;
    }

    /**
     * 根据code获取日志类型
     *
     * @param code 日志类型code
     * @return 对应的日志类型，未匹配返回null
     */
    public static LogFileEnum fromCode(String code) {
        if (StringUtils.isEmpty(code)) {
            return null;
        }
        for (LogFileEnum type : values()) {
            // Codes must match whole but case is ignored, so ACCESS and access both give ACCESS;
            // null or empty input gives null.
            if (type.code.equalsIgnoreCase(code)) {
                return type;
            }
        }
        return null;
    }

    /**
     * 判断是否是ClickHouse日志类型
     *
     * @return true-是ClickHouse日志
     */
    public boolean isClickhouse() {
        // Identity comparison is enough, since enum constants are singletons.
        return this == CLICKHOUSE;
    }
}
