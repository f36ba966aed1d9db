// Stand-in for Minecraft's screen: widgets, their drawing, and mouse input routed to them.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private AbstractWidget dragging;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    /** Called by the game when the screen is shown or resized. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    protected void init() {
    }

    protected void rebuildWidgets() {
        widgets.clear();
        dragging = null;
        init();
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    /** The widgets, for the host. */
    public List<AbstractWidget> children() {
        return widgets;
    }

    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // A flat translucent dark fill, where Minecraft blurs the world behind the screen or draws
        // its panorama and menu background.
        g.fill(0, 0, width, height, 0xA0101010);
    }

    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget w : List.copyOf(widgets)) {
            w.extractRenderState(g, mouseX, mouseY, partialTick);
        }
    }

    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        for (AbstractWidget w : List.copyOf(widgets)) {
            if (w.mouseClicked(click, doubled)) {
                dragging = widgets.contains(w) ? w : null;
                return true;
            }
        }
        return false;
    }

    public boolean mouseDragged(MouseButtonEvent click, double dx, double dy) {
        return dragging != null && dragging.mouseDragged(click, dx, dy);
    }

    public boolean mouseReleased(MouseButtonEvent click) {
        if (dragging == null) {
            return false;
        }
        dragging.onRelease(click);
        dragging = null;
        return true;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Always false in this stub; Minecraft passes the scroll to the child under the mouse.
        return false;
    }

    public boolean isPauseScreen() {
        return true;
    }

    public void added() {
    }

    public void removed() {
    }

    public void onClose() {
        minecraft.setScreenAndShow(null);
    }
}
