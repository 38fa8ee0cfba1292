/*
 * An integration's fixed id and display name; only code in this package can create one.
 */
package app.integrations.common;

public final class Integration {
    private final String id;
    private final String name;

    Integration(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
