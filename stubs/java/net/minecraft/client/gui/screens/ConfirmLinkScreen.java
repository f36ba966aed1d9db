// Stand-in for Minecraft's link confirmation: shows the link; "Open" only logs it (no browser here).
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public final class ConfirmLinkScreen extends Screen {
    private final Screen parent;
    private final String url;

    private ConfirmLinkScreen(Screen parent, String url) {
        super(Component.literal("Open this link?"));
        this.parent = parent;
        this.url = url;
    }

    public static Button.OnPress confirmLink(Screen parent, String url) {
        return b -> parent.minecraft.setScreenAndShow(new ConfirmLinkScreen(parent, url));
    }

    @Override
    protected void init() {
        // Only Open and Cancel here; Minecraft's screen also has a button that copies the link.
        addRenderableWidget(Button.builder(Component.literal("Open"), b -> {
            System.out.println("[link] opening " + url);
            onClose();
        }).bounds(width / 2 - 104, height / 2 + 10, 100, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> onClose())
                .bounds(width / 2 + 4, height / 2 + 10, 100, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        g.centeredText(font, title, width / 2, height / 2 - 30, 0xFFFFFFFF);
        g.centeredText(font, Component.literal(url), width / 2, height / 2 - 14, 0xFFA0A0FF);
    }

    @Override
    public void onClose() {
        minecraft.setScreenAndShow(parent);
    }
}
