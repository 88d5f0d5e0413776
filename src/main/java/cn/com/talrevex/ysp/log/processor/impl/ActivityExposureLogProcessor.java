/*
 * Processor for config key "activity-exposure". It applies no changes: non-empty records pass
 * through doProcess, and empty ones are returned by the base class.
 */
package cn.com.talrevex.ysp.log.processor.impl;

import cn.com.talrevex.ysp.log.processor.AbstractLogProcessor;

import com.alibaba.fastjson.JSONObject;

/**
 * activity-exposure.log 处理器
 */
public class ActivityExposureLogProcessor extends AbstractLogProcessor {

    public static final String CONFIG_KEY = "activity-exposure";

    @Override
    public String supportedConfigKey() {
        return CONFIG_KEY;
    }

    @Override
    protected JSONObject doProcess(JSONObject json) {
        // 暂不处理，原样返回
        return json;
    }
}
