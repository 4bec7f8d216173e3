/*
 * Builds a byte frame from a 16-byte header followed by the payload. The header holds 4 format
 * bytes, 4 length bytes from MathUtils.intToBytesLow, and 8 extended bytes, and the length counts
 * header plus payload.
 */
package com.selvovel.glass3.library.lcd;

import com.selvovel.glxss.common.utils.LogUtil;
import com.selvovel.glxss.common.utils.MathUtils;

import java.util.Arrays;

public class LCDProfileUtils {
    private static final String logTag = "LCDProfileUtils";

    /**
     * format = 1
     */
    private static final byte[] defaultFormat = new byte[]{1,0,0,0};
    private final static byte[] defaultExtended = new byte[]{0,0,0,0,0,0,0,0};
    /**
     * 生成lcd数据，需要格式化的数据，包括
     * format = 1
     * length = 16 + n
     * extended = 0
     *
     * 默认格式配置
     * @return 包含以上字段的完整LCD数据
     */
    public static byte[] createLCDData(int winServer, int utf8, byte[] data){
        // Uses format bytes {1,0,0,0} and eight zero extended bytes.
        return createLCDData(winServer, utf8, defaultFormat, defaultExtended, data);
    }

    /**
     * 生成lcd数据，需要格式化的数据，包括
     * format
     * length = 16 + n
     * extended
     *
     * 可以自定义format（4字节）和extended（8字节）
     *
     * @param lcdFormat 格式
     * @param extended 扩展
     * @return 包含以上字段的完整LCD数据
     */
    public static byte[] createLCDData(int winServer,int utf8, byte[] lcdFormat, byte[] extended, byte[] data){
        // A null payload returns null after a warning. The first 4 bytes of lcdFormat and the
        // first 8 of extended are copied, so a shorter array makes System.arraycopy throw.
        if (data == null){
            LogUtil.w(logTag, "create lcd data fail format = "+ Arrays.toString(lcdFormat)+" extended = "+Arrays.toString(extended)+ " data is null");
            return null;
        }
        LogUtil.i(logTag, "create lcd data format = "+ Arrays.toString(lcdFormat)+" extended = "+Arrays.toString(extended)+ " len = "+ data.length);
        final int dataLen = 4 + 4 + 8  ;//header length 16
        // Example: a 10-byte payload gives newLen 26. mData is then 26 bytes, with the payload at
        // offsets 16 to 25 and 26 written into the length field.
        int newLen = data.length + dataLen;
        byte[] mData = new byte[newLen];
        //push format
        System.arraycopy(lcdFormat, 0, mData, 0, 4);
        //push length
        System.arraycopy(MathUtils.intToBytesLow(newLen), 0, mData, 4, 4);
        //push extended
        System.arraycopy(extended, 0, mData, 8, 8);
        //push data
        System.arraycopy(data, 0, mData, dataLen, data.length);
        return mData;
    }
}
