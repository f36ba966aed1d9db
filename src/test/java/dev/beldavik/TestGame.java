package dev.beldavik;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.awt.image.BufferedImage;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.resources.Identifier;

import stubs.web.WebServices;

/**
 * The host's part for the tests, as the example host does it: a fresh game directory (the build
 * passes it as fabric.gameDir), the web-service replacement on 127.0.0.1:443 serving a small data
 * folder, and the mod started from its fabric.mod.json entry points. Each test class runs in its
 * own JVM, so {@link #start()} loads the mod once per class.
 */
public final class TestGame {
    public static Minecraft mc;
    public static ModMenuApi modMenu;
    public static Path data;
    private static WebServices web;

    private TestGame() {
    }

    public static synchronized Minecraft start() throws Exception {
        if (mc != null) return mc;
        Path game = Path.of(System.getProperty("fabric.gameDir"));
        if (Files.exists(game)) {
            try (Stream<Path> files = Files.walk(game)) {
                for (Path p : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
            }
        }
        WebServices.makeKeys(Path.of(System.getProperty("javax.net.ssl.trustStore")).getParent(), "changeit");
        data = game.resolve("web");
        lrc("blinding.lrc", "Blinding Lights", "The Weeknd", "3:20");
        lrc("glass.lrc", "Glass Harbor", "Nova Tide", "2:30");
        lrc("paper.lrc", "Paper Moons", "Lumen Fields", "3:00");
        Files.createDirectories(data.resolve("covers"));
        BufferedImage cover = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 64 * 64; i++) cover.setRGB(i % 64, i / 64, 0xD03020);
        ImageIO.write(cover, "png", data.resolve("covers/Nova Tide Glass Harbor.png").toFile());
        web(true);

        mc = new Minecraft(game.toFile(), 854, 480, 2);
        JsonObject entry;
        try (var in = TestGame.class.getResourceAsStream("/fabric.mod.json")) {
            entry = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("entrypoints");
        }
        for (JsonElement name : entry.getAsJsonArray("client")) {
            ((ClientModInitializer) create(name.getAsString())).onInitializeClient();
        }
        modMenu = (ModMenuApi) create(entry.getAsJsonArray("modmenu").get(0).getAsString());
        return mc;
    }

    private static Object create(String className) throws Exception {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    /** A lyrics record: tags, then a line every five seconds, each holding the word "glow". */
    private static void lrc(String file, String title, String artist, String length) throws Exception {
        StringBuilder s = new StringBuilder("[ti:" + title + "]\n[ar:" + artist + "]\n[al:Test]\n[length:" + length + "]\n");
        for (int sec = 0; sec < 180; sec += 5) s.append(String.format("[%02d:%02d.00]glow line %d%n", sec / 60, sec % 60, sec));
        Files.createDirectories(data.resolve("lyrics"));
        Files.writeString(data.resolve("lyrics").resolve(file), s);
    }

    /** Starts or stops the web-service replacement. */
    public static void web(boolean on) throws Exception {
        if (on && web == null) {
            Path keys = Path.of(System.getProperty("javax.net.ssl.trustStore")).getParent();
            web = WebServices.start(data, new InetSocketAddress(InetAddress.getLoopbackAddress(), 443),
                    keys.resolve("server.p12"), "changeit".toCharArray());
        } else if (!on && web != null) {
            web.stop();
            web = null;
        }
    }

    /** Runs client ticks, each with its frame, a little apart so the animations move. */
    public static void ticks(int n) throws InterruptedException {
        for (int i = 0; i < n && mc.isRunning(); i++) {
            mc.tick();
            Thread.sleep(15);
        }
    }

    /** The strings one HUD element ("island" or "lyrics") draws in a frame. */
    public static List<String> hud(String element) {
        GuiRenderState state = new GuiRenderState();
        HudElementRegistry.ELEMENTS.get(Identifier.fromNamespaceAndPath("beldavik", element))
                .extractRenderState(new GuiGraphicsExtractor(mc, state), DeltaTracker.ONE);
        return state.texts;
    }

    /** The strings the open screen draws in a frame. */
    public static List<String> screenTexts() {
        GuiRenderState state = new GuiRenderState();
        mc.gui.screen().extractRenderState(new GuiGraphicsExtractor(mc, state), 0, 0, 1f);
        return state.texts;
    }

    /** Clicks the open screen's widget whose label starts with {@code label}, at a point of it that no
     *  earlier widget covers (at the 854x480 window some first-commit rows overlap). */
    public static void click(String label) {
        Screen screen = mc.gui.screen();
        List<AbstractWidget> all = screen.children();
        AbstractWidget w = all.stream().filter(c -> c.getMessage().getString().startsWith(label))
                .findFirst().orElseThrow(() -> new AssertionError("no widget " + label));
        double x = w.getX() + w.getWidth() / 2.0;
        int y = w.getY() + w.getHeight() - 1;
        while (y > w.getY() && covered(all.subList(0, all.indexOf(w)), x, y)) y--;
        screen.mouseClicked(new MouseButtonEvent(x, y, 0), false);
    }

    private static boolean covered(List<AbstractWidget> widgets, double x, double y) {
        return widgets.stream().anyMatch(o -> o.isMouseOver(x, y));
    }
}
