// Stand-in for Minecraft's text component. Translatable keys are resolved from the mod's
// en_us.json on the classpath; an unknown key reads as itself, as in the game.
package net.minecraft.network.chat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Component {
    private static final Map<String, String> LANG = new HashMap<>();

    static {
        try (InputStream in = Component.class.getResourceAsStream("/assets/beldavik/lang/en_us.json")) {
            if (in != null) {
                LANG.putAll(new Gson().<Map<String, String>>fromJson(
                        new InputStreamReader(in, StandardCharsets.UTF_8), new TypeToken<Map<String, String>>() {}.getType()));
            }
        } catch (Exception e) {
            throw new IllegalStateException("unreadable en_us.json", e);
        }
    }

    private final String key;
    private final String text;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    private Component(String key, String text) {
        this.key = key;
        this.text = text;
    }

    public static Component translatable(String key) {
        return new Component(key, null);
    }

    public static Component literal(String text) {
        return new Component(null, text);
    }

    public static Component empty() {
        return literal("");
    }

    public Component append(String more) {
        return append(literal(more));
    }

    public Component append(Component more) {
        siblings.add(more);
        return this;
    }

    public Component withStyle(Style value) {
        // This replaces the whole style, whereas Minecraft's withStyle merges the given style over
        // the current one.
        style = value;
        return this;
    }

    public Style getStyle() {
        return style;
    }

    public String getString() {
        StringBuilder out = new StringBuilder(key == null ? text : LANG.getOrDefault(key, key));
        for (Component c : siblings) {
            out.append(c.getString());
        }
        return out.toString();
    }

    @Override
    public String toString() {
        return getString();
    }
}
