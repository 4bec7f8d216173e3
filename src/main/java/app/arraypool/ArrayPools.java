/*
 * Hands out shared zero-length arrays by component type from a fixed 73-slot table, where a type
 * landing on an occupied slot replaces the entry there. It also rounds sizes up to buckets of 2^n
 * − 12, for n from 4 to 31.
 */
package app.arraypool;

import java.lang.reflect.Array;

public abstract class ArrayPools {

    private static int POOL_SIZE = 73;
    private static Object[] EMPTY_ARRAY = new Object[0];
    private static Object[] POOL = new Object[POOL_SIZE];

    public static Object[] getArray(Class type) {
        if (type == Object.class) {
            return EMPTY_ARRAY;
        }
        int slot = (System.identityHashCode(type) / 8 & 0x7FFFFFFF) % POOL_SIZE;
        Object result = POOL[slot];
        if (result == null || result.getClass().getComponentType() != type) {
            result = Array.newInstance(type, 0);
            POOL[slot] = result;
        }
        return (Object[]) result;
    }

    public static int roundUpToBucket(int length) {
        for (int shift = 4; shift < 32; ++shift) {
            // For length 30 the loop tries 4, then 20, then returns 52. roundUpForInts(6) asks for
            // 24 bytes, gets 52 and returns 13.
            int bucket = (1 << shift) - 12;      // bucket sizes are powers of two less 12
            if (length <= bucket) {
                return bucket;
            }
        }
        return length;
    }

    public static int roundUpForChars(int length) {
        return roundUpToBucket(length * 2) / 2;  // 2 bytes in a char
    }

    public static int roundUpForInts(int length) {
        return roundUpToBucket(length * 4) / 4;  // 4 bytes in an int
    }
}
