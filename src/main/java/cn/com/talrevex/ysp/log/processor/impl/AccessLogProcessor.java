/*
 * Processor for config key "access". Its doProcess returns the JSON unchanged, so every record
 * passes through as it arrived.
 */
package cn.com.talrevex.ysp.log.processor.impl;

import cn.com.talrevex.ysp.log.processor.AbstractLogProcessor;

import com.alibaba.fastjson.JSONObject;

/**
 * access.log 处理器
 */
public class AccessLogProcessor extends AbstractLogProcessor {

    public static final String CONFIG_KEY = "access";

    @Override
    public String supportedConfigKey() {
        return CONFIG_KEY;
    }

    @Override
    protected JSONObject doProcess(JSONObject json) {
        return json;
    }
}
