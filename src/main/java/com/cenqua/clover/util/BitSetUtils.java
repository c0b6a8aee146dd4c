package com.cenqua.clover.util;

import java.util.BitSet;
import java.util.Map;

/**
 * Writes bitsets as text that sits inside the database's records, and moves their bits.
 */
public final class BitSetUtils {

    private BitSetUtils() {
    }

    /**
     * The set's 64-bit words in hex, lowest first, separated by ','; "0" for the empty set. The
     * text is never empty and holds none of '[', ']', ':' and '|', nor a line break.
     */
    public static String asString(BitSet bits) {
        long[] words = bits.toLongArray();
        if (words.length == 0) {
            return "0";
        }
        StringBuilder text = new StringBuilder();
        for (long word : words) {
            if (text.length() > 0) {
                text.append(',');
            }
            text.append(Long.toHexString(word));
        }
        return text.toString();
    }

    /**
     * The set that asString wrote; bad text throws NumberFormatException.
     */
    public static BitSet parse(String text) {
        String[] hexWords = text.split(",", -1);
        long[] words = new long[hexWords.length];
        for (int i = 0; i < words.length; i++) {
            words[i] = Long.parseUnsignedLong(hexWords[i], 16);
        }
        return BitSet.valueOf(words);
    }

    /**
     * A new set in which each set bit i is moved to the index that map holds for i; a bit that map
     * lacks stays where it is.
     */
    public static BitSet remap(BitSet bits, Map<Integer, Integer> map) {
        BitSet remapped = new BitSet();
        for (int i = bits.nextSetBit(0); i >= 0; i = bits.nextSetBit(i + 1)) {
            Integer to = map.get(i);
            remapped.set(to == null ? i : to);
        }
        return remapped;
    }
}
