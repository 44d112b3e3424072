// Stand-in for net.minecraft.world.damagesource.DamageType (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.damagesource;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFileCodec;

/** A damage type as the datapack's {@code damage_type/<id>.json} describes it. */
public class DamageType {
    /**
     * Scaling, effects and death_message_type decode here as any string; the game reads them as
     * fixed enum names and fails on an unknown one.
     */
    public static final Codec<DamageType> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("message_id").forGetter(DamageType::msgId),
            Codec.STRING.fieldOf("scaling").forGetter(DamageType::scaling),
            Codec.FLOAT.fieldOf("exhaustion").forGetter(DamageType::exhaustion),
            Codec.STRING.optionalFieldOf("effects", "hurt").forGetter(DamageType::effects),
            Codec.STRING.optionalFieldOf("death_message_type", "default").forGetter(DamageType::deathMessageType)
    ).apply(i, DamageType::new));
    public static final Codec<Holder<DamageType>> CODEC = RegistryFileCodec.create(Registries.DAMAGE_TYPE, DIRECT_CODEC);
    public final String msgId;
    /** "never", "when_caused_by_living_non_player" or "always". */
    public final String scaling;
    public final float exhaustion;
    /** "hurt", "thorns", "drowning", "burning", "poking" or "freezing". */
    public final String effects;
    /** "default", "fall_variants" or "intentional_game_design". */
    public final String deathMessageType;

    public DamageType(String msgId, String scaling, float exhaustion, String effects, String deathMessageType) {
        this.msgId = msgId;
        this.scaling = scaling;
        this.exhaustion = exhaustion;
        this.effects = effects;
        this.deathMessageType = deathMessageType;
    }

    public DamageType(String msgId, String scaling, float exhaustion) {
        this(msgId, scaling, exhaustion, "hurt", "default");
    }

    public DamageType(String msgId, float exhaustion) {
        this(msgId, "when_caused_by_living_non_player", exhaustion);
    }

    public String msgId() {
        return msgId;
    }

    public String scaling() {
        return scaling;
    }

    public float exhaustion() {
        return exhaustion;
    }

    public String effects() {
        return effects;
    }

    public String deathMessageType() {
        return deathMessageType;
    }
}
