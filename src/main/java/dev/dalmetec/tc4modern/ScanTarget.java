/*
 * Turns whatever a player scans into a record of three parts. The identity names the specific
 * thing, the knowledgeKey is what gets remembered as scanned, and the aspects map goes from tag to
 * amount. look picks the target: the nearest entity along a 10-block ray, otherwise a block within
 * 5 blocks, with aura nodes handled first. Entities get variant suffixes on their key, so
 * instances of the same kind share it while the identity stays per-instance.
 */
package dev.dalmetec.tc4modern;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.common.config.ConfigEntityAspects;

public record ScanTarget(String identity, String knowledgeKey, Map<String, Integer> aspects) {
    /** The research clue name for certain scanned entities, or null otherwise. */
    public String entityClue() {
        if (!knowledgeKey.startsWith("entity:")) return null;
        // substring(7) drops "entity:", and the regex strips any trailing run of suffixes; for
        // example, "entity:minecraft:endermanCHILDFLASHING" becomes "minecraft:enderman".
        String id = knowledgeKey.substring(7).replaceFirst("(?:CHILD|FLASHING)+$", "");
        // Baby and flashing variants share the clue of the base entity.
        return switch (id) {
            case "minecraft:enderman" -> "Enderman";
            case "tc4modern:firebat" -> "Thaumcraft.Firebat";
            case "tc4modern:brainy_zombie" -> "Thaumcraft.BrainyZombie";
            case "tc4modern:giant_brainy_zombie" -> "Thaumcraft.GiantBrainyZombie";
            case "tc4modern:primal_orb" -> "Thaumcraft.PrimalOrb";
            default -> null;
        };
    }

    /**
     * Reads the packed position between "block:" and the next colon, so
     * "block:123:minecraft:stone" yields the text "123". With no colon, the rest of the string is
     * used; non-block identities give null.
     */
    public static BlockPos blockPos(String identity) {
        if (!identity.startsWith("block:")) return null;
        int end = identity.indexOf(':', 6);
        return BlockPos.of(Long.parseLong(end < 0 ? identity.substring(6) : identity.substring(6, end)));
    }

    public static ScanTarget item(ItemStack stack, Level level) {
        String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        String key = StackAspectBridge.scanKey(stack, id);
        // For items the identity is the key with an "item:" prefix, so every stack with the same
        // scan key counts as the same target.
        return new ScanTarget("item:" + key, key, RecipeAspects.get(stack, level));
    }

    public static ScanTarget entity(Entity entity) {
        // Dropped items scan as their stack, not as an entity.
        if (entity instanceof ItemEntity i) return item(i.getItem(), entity.level());
        String id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString();
        // These remaps make the catalog lookup use the shared entry.
        if (entity instanceof ThaumcraftVillager) id = "minecraft:villager";
        if (entity instanceof Creeper c && c.isPowered()) id = "minecraft:charged_creeper";
        AspectList list = ModernAspectCatalog.entity(id);
        // Wisps with an aspect replace the catalog list with their aspect at 2, plus MAGIC 1 and
        // AIR 1.
        if (entity instanceof Wisp w && w.aspect() != null) list = new AspectList().add(w.aspect(), 2).add(Aspect.MAGIC, 1).add(Aspect.AIR, 1);
        // An orb's amount is floored at 1, so an orb with value 0 still yields one point of its
        // aspect.
        if (entity instanceof AspectOrb orb) list = new AspectList().add(orb.aspect(), Math.max(1, orb.value()));
        if (entity instanceof PechEntity p) {
            list = new AspectList().add(Aspect.MAN, 2).add(Aspect.MAGIC, 2).add(Aspect.EXCHANGE, 2);
            // Variant 2 adds MAGIC 2 to a list that already holds MAGIC; other variants add
            // nothing extra.
            switch (p.variant()) { case 0 -> list.add(Aspect.GREED, 2); case 1 -> list.add(Aspect.WEAPON, 2); case 2 -> list.add(Aspect.MAGIC, 2); default -> { } }
        }
        // Players override everything above, keyed by profile name, so the key becomes
        // "entity:player_<name>".
        if (entity instanceof Player player) {
            String name = player.getGameProfile().getName();
            id = "player_" + name;
            list = ConfigEntityAspects.player(name);
        }
        // Suffixes stack in this order; for example, a swelling charged creeper gives
        // "entity:minecraft:charged_creeperFLASHING".
        String key = id;
        if (entity instanceof PechEntity p) key += "PechType" + p.variant();
        if (entity instanceof Wisp w && w.aspect() != null) key += "Type" + w.aspect().getTag();
        if (entity instanceof LivingEntity l && l.isBaby()) key += "CHILD";
        if (entity instanceof Creeper c && c.getSwelling(1f) > 0f) key += "FLASHING";
        Map<String, Integer> entries = new LinkedHashMap<>();
        for (var aspect : list.getAspects()) entries.put(aspect.getTag(), list.getAmount(aspect));
        // The identity uses the runtime entity number, so each live entity is distinct while the
        // knowledge key is shared.
        return new ScanTarget("entity:" + entity.getId(), "entity:" + key, entries);
    }

    public static ScanTarget look(Player player) {
        Vec3 eye = player.getEyePosition(), end = eye.add(player.getLookAngle().scale(10d));
        BlockHitResult block = player.level().clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        // Distances are squared; on a miss, 100 is the square of the 10-block ray, so any entity
        // hit on the ray can win.
        double dist = block.getType() == HitResult.Type.MISS ? 100d : eye.distanceToSqr(block.getLocation());
        Entity hitEntity = null;
        // The search box is swept along the look direction and padded by 1, and each candidate box
        // is grown by .15 before clipping. The closest hit that is nearer than the block wins.
        for (Entity candidate : player.level().getEntities(player, player.getBoundingBox().expandTowards(player.getLookAngle().scale(10d)).inflate(1d), e -> e.isAlive() && !e.isSpectator())) {
            Optional<Vec3> hit = candidate.getBoundingBox().inflate(.15d).clip(eye, end);
            if (hit.isPresent() && eye.distanceToSqr(hit.get()) < dist) { dist = eye.distanceToSqr(hit.get()); hitEntity = candidate; }
        }
        if (hitEntity != null) return entity(hitEntity);
        // Reached only when no entity was hit; this shorter ray also stops on fluids, so fluid
        // surfaces can be scanned.
        block = player.level().clip(new ClipContext(eye, eye.add(player.getLookAngle().scale(5d)), ClipContext.Block.OUTLINE, ClipContext.Fluid.ANY, player));
        if (block.getType() != HitResult.Type.BLOCK) return null;
        if (player.level().getBlockEntity(block.getBlockPos()) instanceof AuraNodeEntity node) {
            Map<String, Integer> entries = new LinkedHashMap<>(); AspectList scan = node.reservoir.scanAspects(node.nodeType);
            for (var aspect : scan.getAspects()) entries.put(aspect.getTag(), scan.getAmount(aspect));
            // Nodes use their nodeId for both identity and key, and take their aspects from the
            // reservoir's scan for the node type.
            return new ScanTarget("node:" + node.nodeId, "node:" + node.nodeId, entries);
        }
        BlockState state = player.level().getBlockState(block.getBlockPos());
        String key = BlockAspectBridge.key(state);
        // The identity embeds the packed position before the key; blockPos parses it back out.
        return new ScanTarget("block:" + block.getBlockPos().asLong() + ":" + key, key, BlockAspectBridge.get(state, player.level()));
    }
}
