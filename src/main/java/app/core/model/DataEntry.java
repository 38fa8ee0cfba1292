/*
 * Pairs a key with a value; toString joins them, so key mode and value fast give "mode: fast".
 */
package app.core.model;

/**
 * One line of the data about this installation.
 */
public final class DataEntry {
    private final String key;
    private final String value;

    public DataEntry(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return key + ": " + value;
    }
}
