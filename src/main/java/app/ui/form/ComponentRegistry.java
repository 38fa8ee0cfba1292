package app.ui.form;

import app.ui.form.components.EighthStateComponent;
import app.ui.form.components.EleventhStateComponent;
import app.ui.form.components.FifthStateComponent;
import app.ui.form.components.FourthStateComponent;
import app.ui.form.components.NinthStateComponent;
import app.ui.form.components.PrimaryStateComponent;
import app.ui.form.components.SecondStateComponent;
import app.ui.form.components.SeventhStateComponent;
import app.ui.form.components.SixthStateComponent;
import app.ui.form.components.StateComponent;
import app.ui.form.components.TenthStateComponent;
import app.ui.form.components.ThirdStateComponent;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Registry of all available state components.
 *
 */
public class ComponentRegistry {
    /**
     * Holds the registered components in registration order, with the primary component always
     * first.
     */
    ArrayList<StateComponent> components = new ArrayList<>();

    private StateComponent primary = null;
    private StateComponent selected = null;

    private static volatile ComponentRegistry instance;

    /**
     * Set by the first init call only; every later call skips registration.
     */
    private AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     * The singleton access method
     *
     * @return The instance of ComponentRegistry
     */
    public static ComponentRegistry getInstance() {
        // init runs once, under the lock, before the instance is handed out.
        if (instance == null) {
            synchronized (ComponentRegistry.class) {
                if (instance == null) {
                    ComponentRegistry created = new ComponentRegistry();
                    created.init();
                    instance = created;
                }
            }
        }

        return instance;
    }

    private ComponentRegistry() {
        // Hide the constructor
    }

    /**
     * Clears the list and then fills it only on the first call.
     */
    private void init() {
        this.components.clear();

        // Components are only registered once, the list is cleared on every first access
        if (this.initialized.compareAndSet(false, true)) {
            // Primary is kept in its own field and as the first list entry, so both refer to the
            // same object.
            this.primary = new PrimaryStateComponent();
            this.components.add(this.primary);
            this.components.add(new SecondStateComponent());
            this.components.add(new ThirdStateComponent());
            this.components.add(new FourthStateComponent());
            this.components.add(new FifthStateComponent());
            this.components.add(new SixthStateComponent());
            this.components.add(new SeventhStateComponent());
            this.components.add(new EighthStateComponent());
            this.components.add(new NinthStateComponent());
            this.components.add(new TenthStateComponent());
            this.components.add(new EleventhStateComponent());
        }
    }

    /**
     * Get the primary component, that should be used as default component
     *
     * @return The primary components
     */
    public final StateComponent getPrimary() {
        return this.primary;
    }

    /**
     * Get the selected component.
     *
     * @return The selected component or primary if none is set
     */
    public final StateComponent getSelected() {
        // Returns null only when no selection is set and init has not run.
        if (this.selected != null) {
            return this.selected;
        }
        return this.primary;
    }

    /**
     * Set the selected component.
     *
     * @param selectedComponent Selected component
     */
    public final void setSelected(StateComponent selectedComponent) {
        // Passing null clears the selection, so getSelected falls back to primary.
        this.selected = selectedComponent;
    }


}
