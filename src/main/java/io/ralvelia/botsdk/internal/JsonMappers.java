/*
 * Exposes one statically built ObjectMapper that every caller shares, so configure it only here,
 * before first use; changing it later would affect all of them.
 */
package io.ralvelia.botsdk.internal;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * 共享 ObjectMapper（线程安全）。平台返回的字段可能多于模型，未知字段不会让解析失败。
 */
public final class JsonMappers {
    private static final ObjectMapper SHARED = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private JsonMappers() {
    }

    /** The one mapper that the client and the bot use when their builder gets none. */
    public static ObjectMapper shared() {
        return SHARED;
    }
}
