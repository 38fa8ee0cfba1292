package app.dialogs.presets;

/**
 * The options of a dialog that DialogManager shows.
 */
public final class DialogPresets {
    public String message = "";

    public static DialogPresets create(int preset) {
        return new DialogPresets();
    }
}
