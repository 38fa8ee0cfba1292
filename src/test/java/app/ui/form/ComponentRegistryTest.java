package app.ui.form;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import app.ui.form.components.PrimaryStateComponent;
import app.ui.form.components.StateComponent;

import org.junit.jupiter.api.Test;

class ComponentRegistryTest {
    @Test
    void theSelectionOverridesThePrimaryUntilCleared() {
        ComponentRegistry registry = ComponentRegistry.getInstance();
        assertInstanceOf(PrimaryStateComponent.class, registry.getSelected());
        assertSame(registry.getPrimary(), registry.getSelected());

        StateComponent third = registry.components.get(2);
        registry.setSelected(third);
        assertSame(third, registry.getSelected());
        assertSame(registry, ComponentRegistry.getInstance());
        assertSame(third, registry.getSelected());

        registry.setSelected(null);
        assertSame(registry.getPrimary(), registry.getSelected());
    }
}
