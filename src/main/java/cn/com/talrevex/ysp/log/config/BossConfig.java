/*
 * Holds one BOSS entry bound from configuration: an id, a password left out of the generated
 * toString, and parameter keys, with Lombok supplying the accessors and constructors.
 */
package cn.com.talrevex.ysp.log.config;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * BOSS配置信息类
 * 用于解析和存储配置文件中的BOSS相关参数
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BossConfig {

    /**
     * BOSS ID（bossId字段值）
     */
    private String bossId = "";

    /**
     * BOSS 密码
     */
    @ToString.Exclude
    private String password = "";

    /**
     * 参数Key列表
     */
    private List<String> paramKeys;

    /**
     * 判断BOSS配置是否有效
     *
     * @return true-有效（bossId非空），false-无效
     */
    public boolean isValid() {
        // Blank or whitespace-only ids are invalid; password and paramKeys are not checked.
        return StringUtils.isNotBlank(bossId);
    }
}
