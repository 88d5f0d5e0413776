/*
 * Calls two processors directly on parsed JSON. ActivityInnerLogProcessor should pack fields into
 * a json string that depends on event_type, and return the input unchanged when event_type is
 * absent. InnerLogProcessor should write a fresh uuid on every call.
 */
package cn.com.talrevex.ysp.log.processor;

import cn.com.talrevex.ysp.log.processor.impl.ActivityInnerLogProcessor;
import cn.com.talrevex.ysp.log.processor.impl.InnerLogProcessor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class LogProcessorsTest {

    @Test
    void activityInnerPacksEventTypeAndCustomFields() {
        ActivityInnerLogProcessor processor = new ActivityInnerLogProcessor();
        String fields = "\"inviter_id\":7,\"share_code\":\"s1\",\"custom_a\":\"x\"";

        // For activity_share, inviter_id and custom_a go into the json string while share_code
        // stays at the top level.
        JSONObject share = processor.process(JSON.parseObject("{\"event_type\":\"activity_share\"," + fields + "}"));
        assertThat(JSON.parseObject(share.getString("json")))
                .isEqualTo(JSON.parseObject("{\"inviter_id\":7,\"custom_a\":\"x\"}"));
        assertThat(share).containsEntry("share_code", "s1");

        // For an unlisted activity type only custom_a ends up in the json string.
        JSONObject unknown = processor.process(JSON.parseObject("{\"event_type\":\"activity_other\"," + fields + "}"));
        assertThat(JSON.parseObject(unknown.getString("json"))).isEqualTo(JSON.parseObject("{\"custom_a\":\"x\"}"));

        JSONObject noType = processor.process(JSON.parseObject("{" + fields + "}"));
        assertThat(noType).isEqualTo(JSON.parseObject("{" + fields + "}"));
    }

    @Test
    void innerSetsNewUuidEachTime() {
        InnerLogProcessor processor = new InnerLogProcessor();
        // A given uuid is overwritten, and a second call without one must still yield a different,
        // non-empty value.
        String first = processor.process(JSON.parseObject("{\"uuid\":\"given\",\"a\":1}")).getString("uuid");
        String second = processor.process(JSON.parseObject("{\"a\":1}")).getString("uuid");
        assertThat(first).isNotEqualTo("given");
        assertThat(second).isNotEmpty().isNotEqualTo(first);
    }
}
