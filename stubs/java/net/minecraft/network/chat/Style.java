// Stand-in for Minecraft's text style: only boldness and font are kept.
package net.minecraft.network.chat;

public record Style(boolean bold, FontDescription font) {
    public static final Style EMPTY = new Style(false, FontDescription.DEFAULT);

    public Style withBold(boolean value) {
        return new Style(value, font);
    }

    public Style withFont(FontDescription value) {
        return new Style(bold, value);
    }
}
