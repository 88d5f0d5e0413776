package cn.com.talrevex.wolf.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the date helper of the company's own utility library (cn.com.talrevex.wolf), which
 * no registry serves. Only the member the starter calls is here.
 */
public final class DateUtils {

    private DateUtils() {
    }

    /**
     * 毫秒时间戳格式化为本地时间 yyyy-MM-dd HH:mm:ss
     */
    public static String getSecondStr(long timeMillis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(timeMillis));
    }
}
