package com.quabelix.antcommander.store;

/**
 * A named value shown in trees: the tree shows the name, the renderer reads the value.
 */
public final class NameValue {

    private final String name;
    private final String value;

    public NameValue(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name;
    }
}
