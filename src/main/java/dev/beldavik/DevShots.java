package dev.beldavik;

import dev.beldavik.render.IslandRenderer;
import dev.beldavik.render.Theme;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;

/**
 * Development hook, inert unless launched with {@code -Dbeldavik.dev.shots=true}. Cycles the
 * renderer through the themes in both sizes, takes a screenshot of each, then quits. The lyrics
 * screens can be driven the same way with {@code beldavik.dev.placeLyrics} or
 * {@code beldavik.dev.lyricsSettings}.
 */
final class DevShots {
    private DevShots() {
    }

    static void register(IslandRenderer island) {
        // 200 ticks in, opens the lyrics placement screen, or the lyrics settings screen when
        // lyricsSettings is set. Every 80 ticks after that, the settings screen advances to its
        // next tab.
        if (Boolean.getBoolean("beldavik.dev.placeLyrics")
                || Boolean.getBoolean("beldavik.dev.lyricsSettings")) {
            int[] t = {0};
            ClientTickEvents.END_CLIENT_TICK.register(mc -> {
                if (mc.level == null || mc.player == null) {
                    return;
                }
                if (++t[0] == 200) {
                    mc.setScreenAndShow(Boolean.getBoolean("beldavik.dev.lyricsSettings")
                            ? new LyricsSettingsScreen(null)
                            : new LyricsPlacementScreen(null));
                }
                if (t[0] > 200 && (t[0] - 200) % 80 == 0 && mc.gui.screen() instanceof LyricsSettingsScreen s) {
                    s.devNextTab();
                }
            });
        }

        if (!Boolean.getBoolean("beldavik.dev.shots")) {
            return;
        }
        int[] t = {0};
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            if (mc.level == null || mc.player == null) {
                return;
            }
            IslandConfig cfg = BeldaVikClient.config();
            int n = ++t[0];
            if (n == 1) {
                cfg.multiplayerOnly = false;       // show without joining a server
                cfg.theme = Theme.DYNAMIC_ISLAND;
            }
            if (n == 200) shot(mc);                // compact, over the world
            if (n == 210) island.toggleExpanded(); // switch to the expanded size
            if (n == 240) shot(mc);
            if (n == 250) cfg.theme = Theme.LIQUID_GLASS;
            if (n == 270) shot(mc);
            if (n == 280) cfg.theme = Theme.TINTED_GLASS;
            if (n == 300) shot(mc);
            if (n == 310) cfg.theme = Theme.GRAPHITE;
            if (n == 330) shot(mc);
            if (n == 340) {
                island.toggleExpanded();           // back to compact
                cfg.theme = Theme.LIQUID_GLASS;
            }
            if (n == 380) shot(mc);
            if (n == 400) {
                mc.stop();
            }
        });
    }

    private static void shot(Minecraft mc) {
        Screenshot.grab(mc.gameDirectory, mc.gameRenderer.mainRenderTarget(), msg -> {
        });
    }
}
