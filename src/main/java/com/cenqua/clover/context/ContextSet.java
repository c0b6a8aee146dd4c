package com.cenqua.clover.context;

import java.util.BitSet;

/**
 * A set of context indexes to leave out of a view. Bit i stands for the i-th context of the
 * database's ContextStore.
 */
public class ContextSet {

    /**
     * The empty set: a view of it leaves nothing out.
     */
    public static final ContextSet DEFAULT = new ContextSet(new BitSet());

    private final BitSet bits;

    public ContextSet(BitSet bits) {
        this.bits = (BitSet) bits.clone();
    }

    /**
     * Whether an element's bits hold any index of this set.
     */
    public boolean intersects(BitSet elementBits) {
        return bits.intersects(elementBits);
    }

    public boolean equals(Object other) {
        return other instanceof ContextSet && bits.equals(((ContextSet) other).bits);
    }

    public int hashCode() {
        return bits.hashCode();
    }
}
