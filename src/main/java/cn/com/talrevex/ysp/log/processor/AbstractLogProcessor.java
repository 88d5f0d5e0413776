/*
 * Base class for LogProcessor implementations. process returns null or empty input unchanged and
 * otherwise calls doProcess, which by default returns its input as is. Subclasses override
 * doProcess and use the helpers, which fill, rename and read fields in place on the same
 * JSONObject.
 */
package cn.com.talrevex.ysp.log.processor;

import cn.com.talrevex.wolf.utils.DateUtils;

import com.alibaba.fastjson.JSONObject;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class AbstractLogProcessor implements LogProcessor {

    @Override
    public JSONObject process(JSONObject rawJson) {
        if (MapUtils.isEmpty(rawJson)) {
            return rawJson;
        }
        return doProcess(rawJson);
    }

    protected JSONObject doProcess(JSONObject json) {
        return json;
    }

    /**
     * A key counts as absent when its value is null or an empty string; e.g. an existing "" is
     * replaced, but an existing 0 or false is kept.
     */
    protected void putIfAbsent(JSONObject json, String key, Object value) {
        if (json == null || StringUtils.isEmpty(key) || value == null) {
            return;
        }
        Object existing = json.get(key);
        // 未填充(为空)时才填入，避免覆盖上报方已有数据
        if (existing == null || (existing instanceof String) && StringUtils.isEmpty((String) existing)) {
            json.put(key, value);
        }
    }

    /**
     * Any value already under targetKey is overwritten. A srcKey present with a null value moves
     * that null value to targetKey.
     */
    protected void rename(JSONObject json, String srcKey, String targetKey) {
        if (json == null || StringUtils.isAnyEmpty(srcKey, targetKey) || !json.containsKey(srcKey)) {
            return;
        }
        // remove 旧 key 后以新 key 放回原值
        json.put(targetKey, json.remove(srcKey));
    }

    /**
     * Writes the current time as formatted by DateUtils.getSecondStr, only when the key is still
     * empty.
     */
    protected void fillCurrentDt(JSONObject json, String key) {
        putIfAbsent(json, key, DateUtils.getSecondStr(System.currentTimeMillis()));
    }

    /**
     * Both a missing value and an empty string yield defaultValue.
     */
    protected String getString(JSONObject json, String key, String defaultValue) {
        if (json == null) {
            return defaultValue;
        }
        String value = json.getString(key);
        return StringUtils.defaultIfEmpty(value, defaultValue);
    }

}
