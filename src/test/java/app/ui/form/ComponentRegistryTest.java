/*
 * Checks the shared ComponentRegistry in two ways. Its selected component falls back to the
 * primary whenever nothing or null is selected. When several threads make the first getInstance
 * call at the same moment, the result is still one registry holding 11 components.
 */
package app.ui.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import app.ui.form.components.PrimaryStateComponent;
import app.ui.form.components.StateComponent;

import java.lang.reflect.Field;
import java.util.concurrent.CyclicBarrier;

import org.junit.jupiter.api.Test;

class ComponentRegistryTest {
    @Test
    void theSelectionOverridesThePrimaryUntilCleared() {
        ComponentRegistry registry = ComponentRegistry.getInstance();
        assertInstanceOf(PrimaryStateComponent.class, registry.getSelected());
        assertSame(registry.getPrimary(), registry.getSelected());

        // Any component other than the primary works here, and the third entry of the list is
        // used.
        StateComponent third = registry.components.get(2);
        registry.setSelected(third);
        assertSame(third, registry.getSelected());
        // getInstance hands back the same object, so the selection survives a second call.
        assertSame(registry, ComponentRegistry.getInstance());
        assertSame(third, registry.getSelected());

        registry.setSelected(null);
        assertSame(registry.getPrimary(), registry.getSelected());
    }

    @Test
    void firstCallsAtOnceRegisterEachComponentOnce() throws Exception {
        // The private static instance field is reset by reflection at the start of each round, so
        // each round's calls are first calls again.
        Field instance = ComponentRegistry.class.getDeclaredField("instance");
        instance.setAccessible(true);
        for (int round = 0; round < 500; round++) {
            instance.set(null, null);
            // The barrier has four parties, the three threads plus this one, and lets them all
            // call getInstance together.
            CyclicBarrier start = new CyclicBarrier(4);
            Thread[] others = new Thread[3];
            for (int i = 0; i < 3; i++) {
                others[i] = new Thread(() -> {
                    try {
                        start.await();
                    } catch (Exception e) {
                        return;
                    }
                    ComponentRegistry.getInstance();
                });
                others[i].start();
            }
            start.await();
            ComponentRegistry.getInstance();
            for (Thread other : others) {
                other.join();
            }
            // A component registered twice by calls that raced would make the count differ from 11
            // and fail the round.
            assertEquals(11, ComponentRegistry.getInstance().components.size());
        }
    }
}
