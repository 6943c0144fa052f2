package com.jacob.com;

/**
 * Stand-in for JACOB's Variant, used only by the tests and the example: a plain holder of one value,
 * with only the members that kassa.Fprn calls.
 */
public class Variant {
    private final Object value;

    public Variant(Object value) {
        this.value = value;
    }

    public Variant(boolean value) {
        this.value = value;
    }

    public Variant(int value) {
        this.value = value;
    }

    public Variant(double value) {
        this.value = value;
    }

    public int getInt() {
        return ((Number) value).intValue();
    }

    public double getDouble() {
        return ((Number) value).doubleValue();
    }

    public boolean getBoolean() {
        return (Boolean) value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
