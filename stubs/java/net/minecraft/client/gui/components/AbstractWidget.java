// Stand-in for Minecraft's widget: bounds, message, a plain button look, left clicks and drags.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    protected int x;
    protected int y;
    protected int width;
    protected int height;
    public boolean active = true;
    public boolean visible = true;
    private Component message;
    private Tooltip tooltip;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    public Tooltip getTooltip() {
        return tooltip;
    }

    public void setTooltip(Tooltip tooltip) {
        this.tooltip = tooltip;
    }

    public boolean isMouseOver(double mx, double my) {
        return visible && mx >= x && my >= y && mx < x + width && my < y + height;
    }

    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        if (!active || click.button() != 0 || !isMouseOver(click.x(), click.y())) {
            return false;
        }
        // No click sound plays in this stub; Minecraft plays the button press sound before
        // onClick.
        onClick(click, doubled);
        return true;
    }

    public boolean mouseDragged(MouseButtonEvent click, double dx, double dy) {
        if (!active || click.button() != 0) {
            return false;
        }
        onDrag(click, dx, dy);
        return true;
    }

    public void onClick(MouseButtonEvent click, boolean doubled) {
    }

    protected void onDrag(MouseButtonEvent click, double dx, double dy) {
    }

    public void onRelease(MouseButtonEvent click) {
    }

    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        if (!visible) {
            return;
        }
        boolean hovered = active && isMouseOver(mouseX, mouseY);
        g.fill(x, y, x + width, y + height, hovered ? 0xFFFFFFFF : 0xFF000000);
        g.fill(x + 1, y + 1, x + width - 1, y + height - 1, !active ? 0xFF2A2A2A : hovered ? 0xFF7A7A7A : 0xFF5A5A5A);
        extractContents(g);
        // Drawn inline right after this widget, so widgets drawn later cover it; Minecraft defers
        // tooltips until the whole screen is drawn.
        if (hovered && tooltip != null) {
            var font = Minecraft.getInstance().font;
            int w = font.width(tooltip.message());
            g.fill(mouseX + 8, mouseY - 12, mouseX + 14 + w, mouseY, 0xF0100010);
            g.text(font, tooltip.message(), mouseX + 11, mouseY - 10, 0xFFFFFFFF);
        }
    }

    protected void extractContents(GuiGraphicsExtractor g) {
        g.centeredText(Minecraft.getInstance().font, message, x + width / 2, y + (height - 8) / 2,
                active ? 0xFFFFFFFF : 0xFFA0A0A0);
    }
}
