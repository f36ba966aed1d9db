/*
 * Reads the bundled fabric.mod.json, builds each listed entry point by reflection and runs the
 * client initializers, then drives the client from standard input one command per line. Each line
 * is split into at most four words and dispatched by run to world, tick, key, screen, mouse,
 * activity, export and web actions. A runtime error is printed and the loop goes on. Ticks keep a
 * fixed 50 ms schedule, and mouse actions remember the last pointer position so a drag can report
 * how far it moved. When the loop ends, the client stopping event fires before the process exits.
 */
package example;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.terraformersmc.modmenu.api.ModMenuApi;

import dev.beldavik.api.IslandActivity;
import dev.frameback.api.ExportClock;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;

import stubs.web.WebServices;

/**
 * The example host: does the game's and the loader's part over the stand-ins in stubs/. It reads
 * fabric.mod.json, starts the mod's entry points and then takes one host action per line on
 * standard input (type "help"). Usage: ExampleHost GAME_DIR. With -Dexample.web=DATA_DIR and
 * -Dexample.webKeys=KEY_DIR (example/run --web makes both) it also runs the web-service
 * replacement in stubs/ on 127.0.0.1:443.
 */
public final class ExampleHost {
    private static final long TICK_NANOS = 50_000_000L; // 20 ticks a second, as in the game

    private final Minecraft mc;
    private final List<ModMenuApi> modMenu = new ArrayList<>();
    /**
     * Pointer position from the previous mouse action, starting at 0,0, so that a drag can pass
     * the distance moved since then.
     */
    private double mouseX;
    private double mouseY;
    /**
     * The running web server, or null while it is off; web checks it so repeated on or off
     * commands do nothing twice.
     */
    private WebServices web;

    private ExampleHost(File gameDir) throws Exception {
        System.setProperty("fabric.gameDir", gameDir.getAbsolutePath());
        mc = new Minecraft(gameDir, 854, 480, 2);
        JsonObject entry;
        try (var in = ExampleHost.class.getResourceAsStream("/fabric.mod.json")) {
            entry = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("entrypoints");
        }
        // The "client" array must exist, because Gson's getAsJsonArray returns null for a missing
        // member. Initializers run in the listed order, and a class that is not a
        // ClientModInitializer stops startup with a ClassCastException.
        for (JsonElement name : entry.getAsJsonArray("client")) {
            ((ClientModInitializer) create(name.getAsString())).onInitializeClient();
        }
        // The modmenu entries are optional; the "modmenu" action only uses the first one.
        if (entry.has("modmenu")) {
            for (JsonElement name : entry.getAsJsonArray("modmenu")) {
                modMenu.add((ModMenuApi) create(name.getAsString()));
            }
        }
        // This does nothing unless example.web was given.
        web(true);
        say("loaded; key mappings: " + String.join(", ",
                KeyMappingHelper.REGISTERED.stream().map(KeyMapping::getName).toList()));
    }

    private static Object create(String className) throws Exception {
        // Needs an accessible no-argument constructor; any reflection failure propagates and
        // aborts startup.
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: ExampleHost GAME_DIR");
            System.exit(2);
        }
        ExampleHost host = new ExampleHost(new File(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        // The loop ends when quit makes isRunning false or when standard input reaches its end.
        while (host.mc.isRunning() && (line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            try {
                // With a limit of 4, the fourth word keeps the rest of the line. For example,
                // "activity success Saved world one" gives the detail "world one".
                host.run(line.split("\\s+", 4));
            } catch (RuntimeException e) {
                say("error: " + e);
            }
        }
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(host.mc);
        say("stopped");
        System.exit(0);
    }

    private void run(String[] w) {
        // Captured before the action, so close and mouse actions work on the screen that was open
        // at that moment.
        Screen screen = mc.gui.screen();
        switch (w[0]) {
            case "join" -> {
                // With no second word, or any word other than "singleplayer", the world is
                // multiplayer.
                mc.setWorld(w.length > 1 && w[1].equals("singleplayer"));
                say("joined a " + (mc.hasSingleplayerServer() ? "singleplayer" : "multiplayer") + " world");
            }
            case "leave" -> {
                mc.setWorld(null);
                say("left the world");
            }
            case "tick" -> ticks(w.length > 1 ? Integer.parseInt(w[1]) : 1);
            case "key" -> {
                // Accepts either the full mapping name or the short form under key.beldavik.; for
                // example "expand" matches key.beldavik.expand.
                KeyMapping key = KeyMappingHelper.REGISTERED.stream()
                        .filter(k -> k.getName().equals(w[1]) || k.getName().equals("key.beldavik." + w[1]))
                        .findFirst().orElseThrow(() -> new IllegalArgumentException("no key mapping " + w[1]));
                key.click();
                say("pressed " + key.getName());
            }
            case "modmenu" -> {
                // The current screen becomes the parent. With no modmenu entry, get(0) throws and
                // the loop reports the error.
                mc.setScreenAndShow(modMenu.get(0).getModConfigScreenFactory().create(screen));
                say("opened " + mc.gui.screen().getClass().getSimpleName());
            }
            case "click", "drag", "release", "scroll" -> mouse(w, screen);
            case "close" -> {
                if (screen != null) {
                    screen.onClose();
                }
                say("screen: " + (mc.gui.screen() == null ? "none" : mc.gui.screen().getClass().getSimpleName()));
            }
            case "widgets" -> {
                if (screen != null) {
                    screen.children().forEach(c -> say(c.getX() + "," + c.getY() + " " + c.getWidth() + "x"
                            + c.getHeight() + " " + c.getMessage().getString()));
                }
            }
            case "screenshot" -> Screenshot.grab(mc.gameDirectory, mc.gameRenderer.mainRenderTarget(),
                    msg -> say(msg.getString()));
            // what another mod does through the public API
            case "activity" -> {
                if (w[1].equals("clear")) {
                    IslandActivity.clear();
                } else {
                    // Title and detail default to empty strings when their words are left out.
                    IslandActivity.show(w[1], w.length > 2 ? w[2] : "", w.length > 3 ? w[3] : "");
                }
                say("activity " + w[1]);
            }
            // the optional Frameback mod's export clock
            case "export" -> {
                // Any word other than "on" turns exporting off; the same rule applies to "web".
                ExportClock.setExporting(w[1].equals("on"));
                say("export " + w[1]);
            }
            case "web" -> web(w[1].equals("on"));
            case "quit" -> mc.stop();
            case "help" -> say("join [multiplayer|singleplayer] | leave | tick N | key NAME | modmenu | "
                    + "click X Y | drag X Y | release X Y | scroll X Y AMOUNT | widgets | close | screenshot | "
                    + "activity KIND|clear [TITLE [DETAIL]] | export on|off | web on|off | quit");
            default -> say("unknown action " + w[0] + " (try help)");
        }
    }

    /** Runs ticks at the game's pace, each with a rendered frame; a stop ends them early. */
    private void ticks(int n) {
        // next is an absolute deadline that moves forward 50 ms per tick, so time spent ticking is
        // subtracted from the sleep. A 20 ms tick sleeps 30 ms, and an overrunning tick gets wait
        // <= 0 and the next one runs at once, without drift.
        long next = System.nanoTime();
        for (int i = 0; i < n && mc.isRunning(); i++) {
            mc.tick();
            // While exporting, each tick also advances the export clock by one frame.
            if (ExportClock.exporting()) {
                ExportClock.frame();
            }
            next += TICK_NANOS;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                try {
                    // Splits the wait into milliseconds and a nanosecond remainder below
                    // 1,000,000, as Thread.sleep requires. For example, 30,500,000 ns becomes 30
                    // ms and 500,000 ns.
                    Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and skips the "ticked" report.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
        // Reports the requested count even when a stop ended the loop early.
        say("ticked " + n);
    }

    /** Starts or stops the web-service replacement, when the run asked for one. */
    private void web(boolean on) {
        String data = System.getProperty("example.web");
        // Without example.web, both on and off return silently.
        if (data == null) {
            return;
        }
        try {
            if (on && web == null) {
                // If example.webKeys is unset, Path.of receives null and throws; that is wrapped
                // below like any start failure.
                web = WebServices.start(Path.of(data), new InetSocketAddress(InetAddress.getLoopbackAddress(), 443),
                        Path.of(System.getProperty("example.webKeys"), "server.p12"), "changeit".toCharArray());
            } else if (!on && web != null) {
                web.stop();
                web = null;
            }
        } catch (Exception e) {
            // Rethrown as a runtime exception so the command loop prints it. During construction,
            // it aborts startup instead.
            throw new IllegalStateException("web services: " + e, e);
        }
        say("web services " + (web == null ? "off" : "on, serving " + data));
    }

    private void mouse(String[] w, Screen screen) {
        if (screen == null) {
            say("no screen open");
            return;
        }
        double x = Double.parseDouble(w[1]);
        double y = Double.parseDouble(w[2]);
        // Always button 0.
        MouseButtonEvent event = new MouseButtonEvent(x, y, 0);
        boolean handled = switch (w[0]) {
            case "click" -> screen.mouseClicked(event, false);
            // The delta is taken from the previous mouse action. A click at 12,240 followed by a
            // drag to 400,40 passes 388,-200.
            case "drag" -> screen.mouseDragged(event, x - mouseX, y - mouseY);
            case "release" -> screen.mouseReleased(event);
            // Scroll needs the fourth word as the vertical amount; the horizontal amount is 0.
            default -> screen.mouseScrolled(x, y, 0, Double.parseDouble(w[3]));
        };
        // Stored after every action, whether it was handled or not.
        mouseX = x;
        mouseY = y;
        mc.setMouse(x, y);
        say(w[0] + " " + (handled ? "handled" : "not handled"));
    }

    private static void say(String text) {
        System.out.println("[host] " + text);
    }
}
