package cn.com.talrevex.wolf.utils;

import java.util.UUID;

/**
 * Stand-in for the UUID helper of the company's own utility library (cn.com.talrevex.wolf), which
 * no registry serves. Only the member the starter calls is here.
 */
public final class UUIDUtils {

    private UUIDUtils() {
    }

    /**
     * 由安全随机源 (SecureRandom) 生成的随机 UUID
     */
    public static String createSecureUUID() {
        return UUID.randomUUID().toString();
    }
}
