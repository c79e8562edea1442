/*
 * Stand-in for the vendor framework's key generator: hands out increasing values for one generated
 * column, starting above the largest value the table holds.
 */
package com.adventnet.db.persistence;

import java.util.concurrent.atomic.AtomicLong;

public class SequenceGenerator
{
    private final String name;
    private final boolean integer;
    private final AtomicLong current;

    public SequenceGenerator(String name, long current, boolean integer)
    {
        this.name = name;
        this.current = new AtomicLong(current);
        this.integer = integer;
    }

    public String getName() { return name; }

    /** The next value, a Long, or an Integer for an INTEGER column. */
    public Object nextValue()
    {
        long v = current.incrementAndGet();
        return integer ? (Object) Integer.valueOf((int) v) : (Object) Long.valueOf(v);
    }

    public void setValue(Object value) { current.set(((Number) value).longValue()); }

    public long getValue() { return current.get(); }
}
