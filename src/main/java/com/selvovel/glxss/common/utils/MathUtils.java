/*
 * Stateless static helpers. Radix conversions all pass through an int, parsed with Integer.valueOf
 * and printed with the Integer.toXxxString methods. The rest convert hex text to and from byte
 * arrays, pack an int into four bytes in either byte order, and run a few small numeric checks.
 */
package com.selvovel.glxss.common.utils;

/**
 * 数学相关工具集
 */
public class MathUtils {

    /**
     * Ascii码
     */
    public static String asciiToString(int asciiCode){
        // The cast to char keeps only the low 16 bits; 65 gives "A".
        return Character.toString((char)asciiCode);
    }

    /**
     * 二进制转10进制
     */
    public static int binaryToDecimal(String binary){
        // Throws NumberFormatException for text outside int range or with non-binary digits; a
        // leading minus is allowed, so "-101" gives -5.
        return Integer.valueOf(binary,2);
    }

    /**
     * 二进制转16进制
     */
    public static String binaryToHexString(String binary){
        return decimalToHexString(binaryToDecimal(binary));
    }

    /**
     * 二进制转8进制
     */
    public static String binaryToOctalString(String binary){
        return decimalToOctalString(binaryToDecimal(binary));
    }

    /**
     * 字节转16进制
     */
    public static final StringBuilder byte2hex(byte[] buffer) {
        StringBuilder sb = new StringBuilder(buffer.length);

        for(byte c : buffer) {
            // %02X prints a negative byte as its unsigned value and trim drops the trailing space,
            // so bytes are joined with no separator: {0x0A, (byte)0xFF} gives "0AFF".
            sb.append(String.format("%02X ", c).trim());
        }

        return sb;
    }

    /**
     * 字节转32 bit int，左字节为高位
     */
    public static int bytesToIntHigh(byte[] src, int offset) {
        int value;
        // Big-endian read of src[offset] to src[offset+3]. The & 0xFF stops sign extension of
        // negative bytes, so {0x12,0x34,0x56,0x78} gives 0x12345678. Needs four bytes from offset.
        value = ( (src[offset] & 0xFF)<<24 )
                | ( (src[offset+1] & 0xFF)<<16 )
                | ( (src[offset+2] & 0xFF)<<8 )
                | (src[offset+3] & 0xFF);
        return value;
    }

    /**
     * 字节转32 bit int，左字节为低位
     */
    public static int bytesToIntLow(byte[] src, int offset) {
        int value;
        // Little-endian mirror: the same four bytes give 0x78563412.
        value = (src[offset] & 0xFF) |
                ((src[offset+1] & 0xFF)<<8) |
                ((src[offset+2] & 0xFF)<<16) |
                ((src[offset+3] & 0xFF)<<24);
        return value;
    }

    /**
     * 10进制转二进制
     */
    public static String decimalToBinaryString(int decimal){
        return Integer.toBinaryString(decimal);
    }

    /**
     * 10进制转16进制
     */
    public static String decimalToHexString(int decimal){
        // Negative input prints its two's complement, so -1 gives "ffffffff", which lies outside
        // int range for hexToDecimal.
        return Integer.toHexString(decimal);
    }

    /**
     * 10进制转8进制
     */
    public static String decimalToOctalString(int decimal){
        return Integer.toOctalString(decimal);
    }

    /**
     * 确保数字为偶数
     */
    public static int ensureNumberIsEven(int number) {
        // Odd values move up by one, negatives too: -3 % 2 is -1, so -3 gives -2.
        // Integer.MAX_VALUE wraps to Integer.MIN_VALUE.
        return number%2 != 0 ? number+1 : number;
    }

    /**
     * 返回两点间的直线距离
     */
    public static double getDistance(double x1, double y1, double x2, double y2){
        return Math.sqrt(Math.pow(x2-x1, 2) + Math.pow(y2-y1, 2));
    }

    /**
     * 16进制字串转字节数组
     */
    public static final byte[] hex2byte(String hex)  throws IllegalArgumentException {
        // Each byte needs two hex characters, so odd lengths are rejected; non-hex characters make
        // parseInt throw NumberFormatException.
        if(hex.length()%2 != 0) {
            throw new IllegalArgumentException();
        }
        char[] arr = hex.toCharArray();
        byte[] b = new byte[hex.length()/2];
        // i advances twice per pass, once inside swap and once in the loop header, while j
        // advances once; "0AFF" gives {0x0A, (byte)0xFF}.
        for(int i = 0, j = 0, l = hex.length(); i < l; i++, j++) {
            String swap = "" + arr[i++] + arr[i];
            int byteint = Integer.parseInt(swap, 16) & 0xFF;
            b[j] = new Integer(byteint).byteValue();
        }
        return b;
    }

    /**
     * 16进制转二进制
     */
    public static String hexToBinaryString(String hex){
        return decimalToBinaryString(hexToDecimal(hex));
    }

    /**
     * 16进制转10进制
     */
    public static int hexToDecimal(String hex){
        return Integer.valueOf(hex,16);
    }

    /**
     * 16进制转8进制
     */
    public static String hexToOctalString(String hex){
        return decimalToOctalString(hexToDecimal(hex));
    }

    /**
     * 8进制转二进制
     */
    public static String octalToBinaryString(String octal){
        return decimalToBinaryString(octalToDecimal(octal));
    }

    /**
     * 8进制转10进制
     */
    public static int octalToDecimal(String octal){
        return Integer.valueOf(octal,8);
    }

    /**
     * 8进制转16进制
     */
    public static String octalToHexString(String octal){
        return decimalToHexString(octalToDecimal(octal));
    }

    /**
     * 字符ASCII码
     */
    public static String stringToASCII(String value) {
        // Decimal codes are joined with no separator, so "AB" gives "6566".
        String sbu = "";
        // 循环遍历整个字符串
        for (int i = 0; i < value.length(); i++) {
            // 取出字符逐个做遍历
            sbu = sbu + (int) value.charAt(i);

        }
        return sbu;
    }

    /**
     * 判断当前值是否在某个区间范围内
     */
    public static boolean isBetween(int value, int start, int end){
        if(value >= start && value <= end){
            return true;
        }

        // The second check accepts a reversed range, so isBetween(5, 10, 1) is true; both ends are
        // inclusive.
        return value >= end && value <= start;
    }

    /**
     * 32 bit int 转字节，高位为左字节
     */
    public static byte[] intToBytesHigh(int value) {
        byte[] src = new byte[4];
        // Inverse of bytesToIntHigh: the most significant byte goes to index 0.
        src[0] = (byte) ((value >>24) & 0xFF);
        src[1] = (byte) ((value >>16) & 0xFF);
        src[2] = (byte) ((value >>8) & 0xFF);
        src[3] = (byte) (value & 0xFF);
        return src;
    }

    /**
     * 32 bit int 转字节，低位为左字节
     */
    public static byte[] intToBytesLow(int value) {
        byte[] src = new byte[4];
        // Inverse of bytesToIntLow: the least significant byte goes to index 0.
        src[3] = (byte) ((value>>24) & 0xFF);
        src[2] = (byte) ((value>>16) & 0xFF);
        src[1] = (byte) ((value>>8) & 0xFF);
        src[0] = (byte) (value & 0xFF);
        return src;
    }
}
