package app.core.model;

/**
 * A numbered choice with its display name, such as a fade curve.
 */
public final class CurveOption {
    private final int value;
    private final String name;

    public CurveOption(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
