package cn.com.talrevex.ysp.log.processor;

import com.alibaba.fastjson.JSONObject;

/**
 * 日志处理器<br>
 * 职责单一：接收反序列化后的 JSON，按业务规则填充 / 改写字段，返回处理后的 JSON
 */
public interface LogProcessor {

    /**
     * 该处理器负责处理的日志类型 configKey
     */
    String supportedConfigKey();

    /**
     * 处理日志
     *
     * @param rawJson 原始日志 JSON
     * @return 处理后的 JSON
     */
    JSONObject process(JSONObject rawJson);

}
