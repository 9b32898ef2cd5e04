package com.rallavex.can.util;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.util.HexUtil;

import com.github.luben.zstd.Zstd;

import java.nio.charset.StandardCharsets;

/**
 * 压缩工具
 */
public class CompressUtils {

    private CompressUtils() {
    }

    /**
     * zstd压缩
     *
     * @param inputs 原字节数组
     * @return 压缩后字节数组
     */
    public static byte[] zstdCompress(final byte[] inputs) {
        return Zstd.compress(inputs);
    }

    /**
     * zstd压缩
     *
     * @param inputs 原字符串
     * @return 压缩后base64的16进制字符串
     */
    public static String zstdCompressBase64(final String inputs) {
        // Output is hex text of the Base64 text of the zstd bytes; zstdBase64Decompress reverses
        // the three steps in the opposite order.
        return HexUtil.encodeHexStr(Base64.encode(Zstd.compress(inputs.getBytes(StandardCharsets.UTF_8))));
    }


    /**
     * 解压zstd
     *
     * @param inputs 压缩后的字节数组
     * @return 解压后字节数组
     */
    public static byte[] decompress(final byte[] inputs) {
        // Relies on the content size stored in the zstd frame header; the long is cast to int, so
        // the size must fit in an int.
        final int size = (int) Zstd.decompressedSize(inputs);
        return Zstd.decompress(inputs, size);
    }

    /**
     * 解压zstd base64字符串
     *
     * @param base64HexStr 压缩后base64的16进制字符串
     * @return 解压后字符串
     */
    public static String zstdBase64Decompress(String base64HexStr) {
        // Hex decoding comes first, then Base64, matching the encoding order of
        // zstdCompressBase64.
        byte[] bytes = Base64.decode(HexUtil.decodeHex(base64HexStr));
        return new String(decompress(bytes), StandardCharsets.UTF_8);
    }
}
