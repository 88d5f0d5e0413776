/*
 * Pins down LogFileEnum's lookups. fromFileName ignores case, needs a slash before the keyword and
 * prefers the earlier-declared constant when several appear; fromCode matches a whole code
 * ignoring case.
 */
package cn.com.talrevex.ysp.log.config;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class LogFileEnumTest {

    @Test
    void fromFileNameTakesFirstDeclaredKeywordWithLeadingSlash() {
        assertThat(LogFileEnum.fromFileName("/data/access.log/../inner.log")).isEqualTo(LogFileEnum.INNER);
        assertThat(LogFileEnum.fromFileName("/logs/ACCESS.log")).isEqualTo(LogFileEnum.ACCESS);
        assertThat(LogFileEnum.fromFileName("access.log")).isNull();
    }

    @Test
    void fromCodeIgnoresCase() {
        assertThat(LogFileEnum.fromCode("ClickHouse")).isEqualTo(LogFileEnum.CLICKHOUSE);
        assertThat(LogFileEnum.fromCode("clickhouse.log")).isNull();
    }
}
