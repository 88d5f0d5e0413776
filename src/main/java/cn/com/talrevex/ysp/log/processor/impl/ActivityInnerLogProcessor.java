/*
 * For activity-inner records, reads event_type and looks up the matching ActivityEventType by
 * exact code. It copies that type's listed fields with non-null values, plus every key starting
 * with custom_, into a new object. The new object's JSON text is then stored under "json" in the
 * input record. No original field is removed. An empty event_type leaves the record untouched, and
 * an unknown type still gets its custom_ fields packed.
 */
package cn.com.talrevex.ysp.log.processor.impl;

import cn.com.talrevex.ysp.log.processor.AbstractLogProcessor;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * activity-inner.log 处理器<br>
 * 按 event_type 收集该类型的独有字段与 custom_ 前缀字段，打包为 JSON 字符串写入 json 字段，其他字段原样透传
 */
public class ActivityInnerLogProcessor extends AbstractLogProcessor {

    public static final String CONFIG_KEY = "activity-inner";

    private static final String PACKED_JSON_FIELD = "json";

    private static final String CUSTOM_FIELD_PREFIX = "custom_";

    @Override
    public String supportedConfigKey() {
        return CONFIG_KEY;
    }

    @Override
    protected JSONObject doProcess(JSONObject json) {
        String eventType = json.getString("event_type");
        if (StringUtils.isEmpty(eventType)) {
            // event_type 缺失时原样透传
            return json;
        }
        JSONObject packed = collectPackedFields(json, eventType);
        // When nothing was collected, any existing "json" value is left as it was; otherwise it is
        // overwritten.
        if (!packed.isEmpty()) {
            json.put(PACKED_JSON_FIELD, packed.toJSONString());
        }
        return json;
    }

    /**
     * 收集需要打包的字段：custom_ 前缀字段(全部) + 该 event_type 的独有字段(仅本类型有)<br>
     * 其他字段不打包
     */
    private JSONObject collectPackedFields(JSONObject json, String eventType) {
        JSONObject packed = new JSONObject();
        // For example, a record with event_type "activity_share", inviter_id "u1", custom_a 1 and
        // uid "x" packs inviter_id and custom_a, but not uid.
        ActivityEventType type = ActivityEventType.fromCode(eventType);
        if (type != null) {
            // Listed fields that are absent or null are skipped, so a type's packed set can be
            // smaller than its list.
            for (String field : type.getSpecificFields()) {
                Object value = json.get(field);
                if (value != null) {
                    packed.put(field, value);
                }
            }
        }
        for (String key : json.keySet()) {
            // The prefix match is case-sensitive; a key like "Custom_x" is not packed.
            if (StringUtils.startsWith(key, CUSTOM_FIELD_PREFIX)) {
                packed.put(key, json.get(key));
            }
        }
        return packed;
    }

    /**
     * 活动内部埋点事件类型，枚举每个类型的"独有字段"<br>
     * custom_ 前缀字段不在此列
     */
    public enum ActivityEventType {

        /**
         * The first argument is the event_type code and the rest are that type's specific fields;
         * SEND_CODE lists none, so only its custom_ fields are packed.
         */
        ACCESS("activity_access", "is_from_share", "inviter_id"),
        JOIN("activity_join", "is_from_share", "share_code", "consume_ticket"),
        SHARE("activity_share", "inviter_id"),
        INVITE("activity_invite", "share_code"),
        HELP("activity_help", "share_code", "inviter_id", "assist_user_type"),
        SHARE_PAGE_ACCESS("activity_share_page_access", "share_code", "assist_user_type"),
        REMAIN_TIME("activity_remain_time", "remain_time"),
        AWARD_RECEIVE("activity_award_receive", "prize_record_id", "option_id", "draw_status", "award_type"),
        AWARD("activity_award", "prize_record_id", "option_id", "send_count", "award_type"),
        CONSUME_CREDITS("activity_consume_credits", "consume_credits"),
        USED_CREDITS("activity_used_credits", "consume_credits"),
        TASK_FINISH("activity_task_finish", "talrevex_task_code", "task_name", "task_type", "is_send_prize",
                "send_prize_type"),
        TASK_AWARD("activity_task_award", "talrevex_task_code", "task_name", "task_type", "send_prize_type",
                "prize_record_id", "option_id"),
        ANSWER("activity_answer", "question_size", "submit_size", "answer_right_num", "record_score"),
        SIGN("activity_sign", "sign_days", "is_send_prize", "send_prize_type"),
        SEND_CODE("activity_send_code"),
        BIND_PHONE("activity_bind_phone", "area_limit"),
        AWARD_CLICK("activity_award_click", "join_type", "consume_credits", "sp_id", "sp_quantity");

        /**
         * Static fields of an enum are initialized after its constants exist, so values() inside
         * buildCodeIndex already sees every constant.
         */
        private static final Map<String, ActivityEventType> CODE_INDEX = buildCodeIndex();

        private final String code;

        private final List<String> specificFields;

        ActivityEventType(String code, String... specificFields) {
            this.code = code;
            // Wraps the varargs array in a read-only list, so callers of getSpecificFields cannot
            // change it.
            this.specificFields = Collections.unmodifiableList(Arrays.asList(specificFields));
        }

        public String getCode() {
            return code;
        }

        /** 该 event_type 的独有字段(不含 custom_ 前缀字段) */
        public List<String> getSpecificFields() {
            return specificFields;
        }

        /**
         * Returns null for an empty code or for a code with no exact, case-sensitive match.
         */
        public static ActivityEventType fromCode(String code) {
            if (StringUtils.isEmpty(code)) {
                return null;
            }
            return CODE_INDEX.get(code);
        }

        private static Map<String, ActivityEventType> buildCodeIndex() {
            // Keys are the codes of all constants, and the map is made unmodifiable once built.
            Map<String, ActivityEventType> index = new HashMap<>(values().length * 2);
            for (ActivityEventType type : values()) {
                index.put(type.code, type);
            }
            return Collections.unmodifiableMap(index);
        }
    }
}
