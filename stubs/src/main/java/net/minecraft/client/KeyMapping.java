// Stand-in for net.minecraft.client.KeyMapping (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.network.chat.Component;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named key binding. Pressing its key (see {@link #click}, {@link #set}) counts clicks that {@link #consumeClick}
 * takes one at a time, and sets the down state; code may also set the down state itself.
 */
public class KeyMapping implements Comparable<KeyMapping> {
    public static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    public static final Map<String, Integer> CATEGORY_SORT_ORDER = new LinkedHashMap<>();
    public final String name;
    public final InputConstants.Key defaultKey;
    public final String category;
    public InputConstants.Key key;
    public boolean isDown;
    public int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.key = type.getOrCreate(keyCode);
        this.defaultKey = key;
        this.category = category;
        ALL.put(name, this);
        // Categories here rank in the order they first appear; Minecraft ranks its built-in
        // categories by a fixed table.
        CATEGORY_SORT_ORDER.putIfAbsent(category, CATEGORY_SORT_ORDER.size() + 1);
    }

    /** A key press: every mapping bound to the key counts one click. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping mapping : ALL.values()) {
            if (mapping.key.equals(key)) {
                mapping.clickCount++;
            }
        }
    }

    /** A key going down or up: every mapping bound to the key follows it. */
    public static void set(InputConstants.Key key, boolean held) {
        for (KeyMapping mapping : ALL.values()) {
            if (mapping.key.equals(key)) {
                mapping.setDown(held);
            }
        }
    }

    public static void releaseAll() {
        for (KeyMapping mapping : ALL.values()) {
            mapping.release();
        }
    }

    /**
     * Empty here; Minecraft's rebuilds its key-to-mapping lookup from ALL, which this stub has no
     * need of, since click and set scan ALL.
     */
    public static void resetMapping() {
    }

    /**
     * Empty here; Minecraft's releases its toggle-type mappings.
     */
    public static void resetToggleKeys() {
    }

    public boolean isDown() {
        return isDown;
    }

    public String getCategory() {
        return category;
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    public void release() {
        clickCount = 0;
        setDown(false);
    }

    public String getName() {
        return name;
    }

    public InputConstants.Key getDefaultKey() {
        return defaultKey;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    public boolean isDefault() {
        return key.equals(defaultKey);
    }

    public boolean isUnbound() {
        return key.equals(InputConstants.UNKNOWN);
    }

    public boolean matches(int keysym, int scancode) {
        return keysym == InputConstants.UNKNOWN.getValue()
                ? key.getType() == InputConstants.Type.SCANCODE && key.getValue() == scancode
                : key.getType() == InputConstants.Type.KEYSYM && key.getValue() == keysym;
    }

    public boolean matchesMouse(int button) {
        return key.getType() == InputConstants.Type.MOUSE && key.getValue() == button;
    }

    public Component getTranslatedKeyMessage() {
        return key.getDisplayName();
    }

    public String saveString() {
        return key.getName();
    }

    public void setDown(boolean down) {
        this.isDown = down;
    }

    @Override
    public int compareTo(KeyMapping other) {
        // Mappings in one category sort by raw name here; Minecraft compares their translated
        // names.
        return category.equals(other.category) ? name.compareTo(other.name)
                : CATEGORY_SORT_ORDER.getOrDefault(category, 0).compareTo(CATEGORY_SORT_ORDER.getOrDefault(other.category, 0));
    }

    @Override
    public String toString() {
        return name + "=" + key;
    }
}
