// Stand-in for Minecraft's font: measures and draws with a Java2D face about the size of the
// game's 8 px glyphs. A font named by a style must have its definition under assets/<ns>/font/;
// "reference" providers lead to the default face. A missing font draws empty boxes, as the game does.
package net.minecraft.client.gui;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.awt.font.FontRenderContext;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.Style;

public final class Font {
    public final int lineHeight = 9;
    static final FontRenderContext FRC = new FontRenderContext(null, false, false);
    private static final java.awt.Font PLAIN = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 9);

    public int width(String text) {
        return width(Component.literal(text));
    }

    public int width(Component text) {
        java.awt.Font face = face(text.getStyle());
        String s = text.getString();
        return face == null ? s.length() * 6 : (int) Math.ceil(face.getStringBounds(s, FRC).getWidth());
    }

    /** The face for a style, or null when its font has no definition. */
    java.awt.Font face(Style style) {
        if (!exists(style.font())) {
            return null;
        }
        return style.bold() ? PLAIN.deriveFont(java.awt.Font.BOLD) : PLAIN;
    }

    private static boolean exists(FontDescription font) {
        if (font == FontDescription.DEFAULT || !(font instanceof FontDescription.Resource r)) {
            return true;
        }
        String path = "/assets/" + r.id().namespace() + "/font/" + r.id().path() + ".json";
        try (InputStream in = Font.class.getResourceAsStream(path)) {
            if (in == null) {
                return false;
            }
            for (JsonElement p : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("providers")) {
                if (!"reference".equals(p.getAsJsonObject().get("type").getAsString())) {
                    return false; // this stand-in draws no bitmap or TrueType providers
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
