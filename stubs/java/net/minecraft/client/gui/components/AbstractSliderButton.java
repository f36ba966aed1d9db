// Stand-in for Minecraft's slider: clicks and drags set the value (0..1) from the mouse x.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    @Override
    public void onClick(MouseButtonEvent click, boolean doubled) {
        setValueFromMouse(click.x());
    }

    @Override
    protected void onDrag(MouseButtonEvent click, double dx, double dy) {
        setValueFromMouse(click.x());
    }

    private void setValueFromMouse(double mouseX) {
        double old = value;
        value = Math.max(0, Math.min(1, (mouseX - (x + 4)) / (width - 8)));
        if (old != value) {
            applyValue();
        }
        updateMessage();
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor g) {
        // The handle is a plain grey fill here, where Minecraft draws slider and handle sprites.
        int handle = x + (int) (value * (width - 8));
        g.fill(handle, y, handle + 8, y + height, 0xFFC0C0C0);
        super.extractContents(g);
    }
}
