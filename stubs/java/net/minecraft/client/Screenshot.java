// Stand-in for Minecraft's screenshot: writes the last frame as a PNG under screenshots/.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import net.minecraft.network.chat.Component;

public final class Screenshot {
    private Screenshot() {
    }

    public static void grab(File gameDirectory, RenderTarget target, Consumer<Component> callback) {
        File dir = new File(gameDirectory, "screenshots");
        String stamp = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss").format(new Date());
        File file = new File(dir, stamp + ".png");
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, stamp + "_" + i + ".png");
        }
        try {
            // Writes at once with a plain message; Minecraft writes on a background thread and
            // reports with translatable, clickable text.
            dir.mkdirs();
            ImageIO.write(target.image, "png", file);
            callback.accept(Component.literal("Saved screenshot as " + file.getName()));
        } catch (IOException | RuntimeException e) {
            callback.accept(Component.literal("Couldn't save screenshot: " + e));
        }
    }
}
