// Stand-in for com.mojang.blaze3d.platform.InputConstants (blaze3d): not the real class; only what tc4modern calls.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

/** Key codes (GLFW values) and the keys made from them. */
public class InputConstants {
    public static final int KEY_0 = 48;
    public static final int KEY_A = 65;
    public static final int KEY_B = 66;
    public static final int KEY_C = 67;
    public static final int KEY_E = 69;
    public static final int KEY_F = 70;
    public static final int KEY_G = 71;
    public static final int KEY_H = 72;
    public static final int KEY_R = 82;
    public static final int KEY_V = 86;
    public static final int KEY_Z = 90;
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_RETURN = 257;
    public static final int KEY_TAB = 258;
    public static final int KEY_BACKSPACE = 259;
    public static final int KEY_LSHIFT = 340;
    public static final int KEY_LCONTROL = 341;
    public static final int KEY_RSHIFT = 344;
    public static final int MOUSE_BUTTON_LEFT = 0;
    public static final int MOUSE_BUTTON_RIGHT = 1;
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    /** Keys pressed on the stand-in's keyboard; tests set them through {@link #setPressed}. */
    public static final java.util.Set<Integer> pressed = new java.util.HashSet<>();

    public static Key getKey(int keyCode, int scanCode) {
        return keyCode == -1 ? Type.SCANCODE.getOrCreate(scanCode) : Type.KEYSYM.getOrCreate(keyCode);
    }

    /** Reads names such as {@code key.keyboard.b} or {@code key.mouse.left}. */
    public static Key getKey(String name) {
        for (Type type : Type.values()) {
            for (Key key : type.keys.values()) {
                if (key.name.equals(name)) {
                    return key;
                }
            }
        }
        String prefix = "key.keyboard.";
        if (name.startsWith(prefix) && name.length() == prefix.length() + 1) {
            return Type.KEYSYM.getOrCreate(Character.toUpperCase(name.charAt(prefix.length())));
        }
        // Any other name gives UNKNOWN here, where the real method throws IllegalArgumentException
        // for a name it cannot read.
        return UNKNOWN;
    }

    /**
     * Ignores the window and reads the pressed set; the real method asks GLFW whether the key is
     * down in that window.
     */
    public static boolean isKeyDown(long window, int key) {
        return pressed.contains(key);
    }

    public static void setPressed(int key, boolean down) {
        if (down) {
            pressed.add(key);
        } else {
            pressed.remove(key);
        }
    }

    public static class Key {
        public final String name;
        public final Type type;
        public final int value;

        public Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        public net.minecraft.network.chat.Component getDisplayName() {
            return net.minecraft.network.chat.Component.literal(name);
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static enum Type {
        KEYSYM("key.keyboard"),
        SCANCODE("scancode"),
        MOUSE("key.mouse");

        public final String defaultPrefix;
        public final Map<Integer, Key> keys = new HashMap<>();

        Type(String defaultPrefix) {
            this.defaultPrefix = defaultPrefix;
        }

        public Key getOrCreate(int value) {
            return keys.computeIfAbsent(value, v -> new Key(defaultPrefix + "." + keyName(this, v), this, v));
        }

        private static String keyName(Type type, int value) {
            if (value == -1) {
                return "unknown";
            }
            if (type == MOUSE) {
                return value == 0 ? "left" : value == 1 ? "right" : value == 2 ? "middle" : String.valueOf(value + 1);
            }
            if (type == KEYSYM && (value >= 'A' && value <= 'Z' || value >= '0' && value <= '9')) {
                return String.valueOf((char) Character.toLowerCase(value));
            }
            // Keys other than letters and digits are named by number here, so escape becomes
            // key.keyboard.256, where the real class calls it key.keyboard.escape.
            return String.valueOf(value);
        }
    }
}
