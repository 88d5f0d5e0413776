/*
 * For "inner" records, doProcess always replaces "uuid" with a new value from
 * UUIDUtils.createSecureUUID. Unlike the base class's putIfAbsent, this overwrites a
 * caller-supplied uuid. Empty records are returned by the base class without a uuid.
 */
package cn.com.talrevex.ysp.log.processor.impl;

import cn.com.talrevex.wolf.utils.UUIDUtils;
import cn.com.talrevex.ysp.log.processor.AbstractLogProcessor;

import com.alibaba.fastjson.JSONObject;

/**
 * inner.log 处理器
 * (1)、uuid：每条日志填充新生成的 uuid
 */
public class InnerLogProcessor extends AbstractLogProcessor {

    public static final String CONFIG_KEY = "inner";

    @Override
    public String supportedConfigKey() {
        return CONFIG_KEY;
    }

    @Override
    protected JSONObject doProcess(JSONObject json) {
        // 每条日志生成新的 uuid，覆盖原有值
        json.put("uuid", UUIDUtils.createSecureUUID());
        return json;
    }
}
