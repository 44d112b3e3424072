// Stand-in for net.minecraft.world.item.ItemCooldowns (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.util.Mth;

/** Per-item cooldowns counted in this object's own ticks. */
public class ItemCooldowns {
    /**
     * Both this map and the tick counter are public here; in Minecraft they are private, so
     * outside code can only reach them through the methods.
     */
    public final Map<Item, CooldownInstance> cooldowns = new HashMap<>();
    public int tickCount;

    public boolean isOnCooldown(Item item) {
        return getCooldownPercent(item, 0.0F) > 0.0F;
    }

    public float getCooldownPercent(Item item, float partialTick) {
        CooldownInstance cooldown = cooldowns.get(item);
        if (cooldown == null) {
            return 0.0F;
        }
        float total = cooldown.endTime - cooldown.startTime;
        float left = cooldown.endTime - (tickCount + partialTick);
        return Mth.clamp(left / total, 0.0F, 1.0F);
    }

    public void tick() {
        tickCount++;
        Iterator<Map.Entry<Item, CooldownInstance>> it = cooldowns.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Item, CooldownInstance> e = it.next();
            if (e.getValue().endTime <= tickCount) {
                it.remove();
                onCooldownEnded(e.getKey());
            }
        }
    }

    public void addCooldown(Item item, int ticks) {
        cooldowns.put(item, new CooldownInstance(tickCount, tickCount + ticks));
        onCooldownStarted(item, ticks);
    }

    public void removeCooldown(Item item) {
        cooldowns.remove(item);
        onCooldownEnded(item);
    }

    protected void onCooldownStarted(Item item, int ticks) {
    }

    protected void onCooldownEnded(Item item) {
    }

    public static class CooldownInstance {
        public final int startTime;
        public final int endTime;

        public CooldownInstance(int startTime, int endTime) {
            this.startTime = startTime;
            this.endTime = endTime;
        }
    }
}
