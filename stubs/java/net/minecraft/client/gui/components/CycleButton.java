// Stand-in for Minecraft's cycle button: "label: value"; a left click steps to the next value.
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Function;

import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractWidget {
    private final Component label;
    private final List<T> values;
    private final Function<T, Component> names;
    private final Function<T, Tooltip> tooltips;
    private final OnValueChange<T> onValueChange;
    private int index;

    private CycleButton(int x, int y, int width, int height, Component label, Builder<T> b, OnValueChange<T> onChange) {
        super(x, y, width, height, label);
        this.label = label;
        this.values = b.values;
        this.names = b.names;
        this.tooltips = b.tooltips;
        this.onValueChange = onChange;
        this.index = Math.max(0, values.indexOf(b.initial));
        update();
    }

    public static <T> Builder<T> builder(Function<T, Component> names, T initial) {
        return new Builder<>(names, initial);
    }

    public static Builder<Boolean> onOffBuilder(boolean initial) {
        return builder((Boolean v) -> v ? CommonComponents.OPTION_ON : CommonComponents.OPTION_OFF, initial)
                .withValues(true, false);
    }

    public T getValue() {
        return values.get(index);
    }

    @Override
    public void onClick(MouseButtonEvent click, boolean doubled) {
        // Always steps forward, wrapping to the first value; Minecraft steps back when Shift is
        // held, and also cycles on mouse scroll.
        index = (index + 1) % values.size();
        update();
        onValueChange.onValueChange(this, getValue());
    }

    private void update() {
        setMessage(Component.empty().append(label).append(": ").append(names.apply(getValue())));
        setTooltip(tooltips == null ? null : tooltips.apply(getValue()));
    }

    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    public static final class Builder<T> {
        private final Function<T, Component> names;
        private final T initial;
        private List<T> values = List.of();
        private Function<T, Tooltip> tooltips;

        private Builder(Function<T, Component> names, T initial) {
            this.names = names;
            this.initial = initial;
        }

        @SafeVarargs
        public final Builder<T> withValues(T... values) {
            this.values = List.of(values);
            return this;
        }

        public Builder<T> withTooltip(Function<T, Tooltip> tooltips) {
            this.tooltips = tooltips;
            return this;
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component label, OnValueChange<T> onChange) {
            return new CycleButton<>(x, y, width, height, label, this, onChange);
        }
    }
}
