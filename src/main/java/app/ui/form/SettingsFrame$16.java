/*
 * Runnable whose only work is calling the frame's reload.
 */
package app.ui.form;

final class SettingsFrame$16 implements Runnable {
    private SettingsFrame frame;

    SettingsFrame$16(SettingsFrame frame){
        this.frame = frame;
    }

    @Override
    public final void run() {
        frame.reload();
    }
}
