// Stand-in for the Minecraft client: world and connection flags the host sets, a window, the
// screen, the tick (which fires the end-of-tick event) and a frame painted into an image:
// a plain backdrop, the HUD elements while in a world, then the open screen.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.texture.TextureManager;

import org.lwjgl.glfw.GLFW;

public final class Minecraft {
    private static Minecraft instance;

    /** Non-null while in a world; the stand-in keeps no world data. */
    public Object level;
    public Object player;
    public final Gui gui = new Gui();
    public final Font font = new Font();
    public final File gameDirectory;
    public final GameRenderer gameRenderer = new GameRenderer();
    private final Window window;
    private final TextureManager textureManager = new TextureManager();
    private Object connection;
    private boolean singleplayerServer;
    private boolean running = true;
    private double mouseX;
    private double mouseY;

    public Minecraft(File gameDirectory, int width, int height, int guiScale) {
        this.gameDirectory = gameDirectory;
        this.window = new Window(width, height, guiScale);
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Object getConnection() {
        return connection;
    }

    public boolean hasSingleplayerServer() {
        return singleplayerServer;
    }

    public Window getWindow() {
        return window;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public void setScreenAndShow(Screen screen) {
        if (gui.screen != null) {
            gui.screen.removed();
        }
        gui.screen = screen;
        if (screen != null) {
            screen.added();
            screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    /** Host control: joins a world on a server (singleplayer = the integrated one), or leaves it (null). */
    public void setWorld(Boolean singleplayer) {
        level = player = connection = singleplayer == null ? null : new Object();
        singleplayerServer = Boolean.TRUE.equals(singleplayer);
    }

    /** Host control: where the mouse is, in GUI units. */
    public void setMouse(double x, double y) {
        mouseX = x;
        mouseY = y;
    }

    /** One client tick with its frame. */
    public void tick() {
        GLFW.glfwPollEvents();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
        render();
    }

    private void render() {
        GuiRenderState state = new GuiRenderState();
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(this, state);
        if (level != null) {
            for (HudElement element : HudElementRegistry.ELEMENTS.values()) {
                element.extractRenderState(graphics, DeltaTracker.ONE);
            }
        }
        Screen screen = gui.screen;
        if (screen != null) {
            screen.extractBackground(graphics, (int) mouseX, (int) mouseY, 1f);
            screen.extractRenderState(graphics, (int) mouseX, (int) mouseY, 1f);
        }
        BufferedImage frame = new BufferedImage(window.getWidth(), window.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = frame.createGraphics();
        // sky over grass in a world, the dark menu backdrop elsewhere
        g.setPaint(level != null
                ? new GradientPaint(0, 0, new Color(0x78A7FF), 0, frame.getHeight() * 0.7f, new Color(0xC3D6FF))
                : new GradientPaint(0, 0, new Color(0x202024), 0, frame.getHeight(), new Color(0x101012)));
        g.fillRect(0, 0, frame.getWidth(), frame.getHeight());
        if (level != null) {
            g.setColor(new Color(0x5B8C32));
            g.fillRect(0, (int) (frame.getHeight() * 0.7f), frame.getWidth(), frame.getHeight());
        }
        state.paint(g, (float) window.getGuiScale());
        g.dispose();
        gameRenderer.mainRenderTarget().image = frame;
    }
}
