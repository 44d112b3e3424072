// Stand-in for net.minecraft.world.damagesource.DamageSource (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.damagesource;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class DamageSource {
    public final Holder<DamageType> type;
    @Nullable
    public final Entity causingEntity;
    @Nullable
    public final Entity directEntity;
    @Nullable
    public final Vec3 damageSourcePosition;

    public DamageSource(Holder<DamageType> type, @Nullable Entity directEntity, @Nullable Entity causingEntity,
            @Nullable Vec3 damageSourcePosition) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
        this.damageSourcePosition = damageSourcePosition;
    }

    public DamageSource(Holder<DamageType> type, @Nullable Entity directEntity, @Nullable Entity causingEntity) {
        this(type, directEntity, causingEntity, null);
    }

    public DamageSource(Holder<DamageType> type, Vec3 damageSourcePosition) {
        this(type, null, null, damageSourcePosition);
    }

    public DamageSource(Holder<DamageType> type, @Nullable Entity entity) {
        this(type, entity, entity);
    }

    public DamageSource(Holder<DamageType> type) {
        this(type, null, null, null);
    }

    public boolean isDirect() {
        return causingEntity == directEntity;
    }

    @Nullable
    public Entity getDirectEntity() {
        return directEntity;
    }

    @Nullable
    public Entity getEntity() {
        return causingEntity;
    }

    @Nullable
    public Vec3 getSourcePosition() {
        if (damageSourcePosition != null) return damageSourcePosition;
        return directEntity != null ? directEntity.position() : null;
    }

    @Nullable
    public Vec3 sourcePositionRaw() {
        return damageSourcePosition;
    }

    public float getFoodExhaustion() {
        return type.value().exhaustion();
    }

    public String getMsgId() {
        return type.value().msgId();
    }

    public boolean isCreativePlayer() {
        return causingEntity instanceof Player player && player.getAbilities().instabuild;
    }

    /** Whether the damage grows with difficulty (per the type's scaling). */
    public boolean scalesWithDifficulty() {
        return switch (type.value().scaling()) {
            case "always" -> true;
            case "when_caused_by_living_non_player" -> causingEntity instanceof LivingEntity && !(causingEntity instanceof Player);
            default -> false;
        };
    }

    /**
     * Unlike the game, which uses the plain key with the attacker's name (or key.item when the
     * attacker holds a custom-named item) and reaches key.player only through the victim's kill
     * credit when no entity is set, this stub always uses key.player whenever either entity is set
     * and never consults kill credit.
     */
    public Component getLocalizedDeathMessage(LivingEntity killed) {
        String key = "death.attack." + getMsgId();
        if (causingEntity == null && directEntity == null) return Component.translatable(key, killed.getDisplayName());
        Entity by = causingEntity == null ? directEntity : causingEntity;
        return Component.translatable(key + ".player", killed.getDisplayName(), by.getDisplayName());
    }

    public boolean is(TagKey<DamageType> tag) {
        return type.is(tag);
    }

    public boolean is(ResourceKey<DamageType> key) {
        return type.is(key);
    }

    public DamageType type() {
        return type.value();
    }

    public Holder<DamageType> typeHolder() {
        return type;
    }

    @Override
    public String toString() {
        return "DamageSource (" + getMsgId() + ")";
    }
}
