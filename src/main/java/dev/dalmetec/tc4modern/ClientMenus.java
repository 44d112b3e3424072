/*
 * Registers client-side hooks on the mod event bus, only on the client dist. It adds a reload
 * listener that clears cached OBJ parts and book text, item extensions for armor models, dye
 * defaults and custom item renderers, and two core shaders whose loaded instances go into static
 * fields. It also binds entity renderers, block entity renderers and menu screens, and adds block
 * and item colour handlers. At client setup it fills static callback fields that common entity
 * classes call for particles and visibility. Several handlers walk the built-in block and item
 * registries and match entries by type or registry path, so they only see entries present when the
 * event fires.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.entity.ItemEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;

import thaumcraft.common.lib.research.ResearchNoteData;

/** Client-side registration: screens, renderers, shaders, colour handlers, item extensions and reload listeners. */
@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class ClientMenus {

    /** Drops cached OBJ parts and research book text so a resource reload picks up changes. */
    @SubscribeEvent
    public static void reloadObj(RegisterClientReloadListenersEvent event) {
        // The cast makes ResourceManagerReloadListener the lambda's target type, whose single
        // method receives the resource manager. The manager is ignored, and both caches are
        // cleared on each reload.
        event.registerReloadListener((ResourceManagerReloadListener) manager -> { ObjParts.invalidate(); ResearchBookText.invalidate(); });
    }

    /** Armor model and dye extensions for the void robe, the cultist sets and the traveler's robe. */
    @SubscribeEvent
    public static void armorExtensions(RegisterClientExtensionsEvent event) {
        // False selects the robe variant, matching the loop below, where false pairs with the
        // cultist_robe_ prefix. The void robe pieces reuse this model through the delegate.
        CultistArmorExtension robeModel = new CultistArmorExtension(false);
        // One anonymous extension serves all three void robe items. The armor model comes from
        // robeModel, and the default dye colour comes from the robe armor colour.
        event.registerItem(new IClientItemExtensions() {
            @Override
            public HumanoidModel<?> getHumanoidArmorModel(LivingEntity entity, ItemStack stack, EquipmentSlot slot, HumanoidModel<?> original) {
                return robeModel.getHumanoidArmorModel(entity, stack, slot, original);
            }
            @Override
            public int getDefaultDyeColor(ItemStack stack) {
                // ORing in 0xFF000000 forces full alpha onto the packed RGB value, so a colour of
                // 0x3F2A5C becomes 0xFF3F2A5C.
                return 0xFF000000 | thaumcraft.common.items.armor.ItemRobeArmor.color(stack);
            }
        }, VoidRobe.HELM.get(), VoidRobe.CHEST.get(), VoidRobe.LEGS.get());
        // cultist plate and robe items, found by their registry path
        for (boolean plate : new boolean[]{true, false}) {
            // One extension instance is built per pass: true for plate items and false for robe
            // items. It is shared by every item matched in that pass.
            CultistArmorExtension extension = new CultistArmorExtension(plate);
            // Walks every registered item and skips any item outside the tc4modern namespace or
            // without the prefix. For example, tc4modern:cultist_plate_chest would get the plate
            // extension and tc4modern:cultist_robe_legs the robe one.
            for (Item item : net.minecraft.core.registries.BuiltInRegistries.ITEM) {
                net.minecraft.resources.ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(item);
                if (id.getNamespace().equals("tc4modern")
                        && id.getPath().startsWith(plate ? "cultist_plate_" : "cultist_robe_"))
                    event.registerItem(extension, item);
            }
        }
        // traveler's robe
        event.registerItem(new RobeClientExtension(),
                TC4Modern.ROBE_CHEST.get(), TC4Modern.ROBE_LEGS.get(), TC4Modern.ROBE_BOOTS.get());
    }

    /** Custom item renderer for the bellows. */
    @SubscribeEvent
    public static void bellowsExtension(RegisterClientExtensionsEvent event) {
        // The renderer is built once with the extension and returned on every call, so all bellows
        // stacks share one instance.
        event.registerItem(new IClientItemExtensions() {
            private final BellowsItemRenderer renderer = new BellowsItemRenderer();
            @Override public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return renderer;
            }
        }, TC4Modern.BELLOWS_ITEM.get());
    }

    /** One shared item renderer for the node stabilizers and the node converter. */
    @SubscribeEvent
    public static void nodeDeviceItems(RegisterClientExtensionsEvent event) {
        // Three item types share this single renderer instance, created once when the extension is
        // constructed.
        event.registerItem(new IClientItemExtensions() {
            private final NodeDeviceItemRenderer renderer = new NodeDeviceItemRenderer();
            @Override
            public net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer getCustomRenderer() { return renderer; }
        }, TC4Modern.NODE_STABILIZER_ITEM.get(), TC4Modern.NODE_STABILIZER_ADV_ITEM.get(), TC4Modern.NODE_CONVERTER_ITEM.get());
    }

    /** Custom item renderer for the vis relay. */
    @SubscribeEvent
    public static void relayItem(RegisterClientExtensionsEvent event) {
        event.registerItem(new IClientItemExtensions() {
            private final VisRelayItemRenderer renderer = new VisRelayItemRenderer();

            @Override
            public net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // The same instance is returned on every call.
                return renderer;
            }
        }, TC4Modern.VIS_RELAY_ITEM.get());
    }

    /** Core shaders for aura nodes and essentia vent particles; each callback stores the loaded instance. */
    @SubscribeEvent
    public static void shaders(RegisterShadersEvent event) throws IOException {
        // Building a ShaderInstance reads the shader from the resource provider and can throw
        // IOException, which this method passes on. The callback stores the loaded instance, so
        // NodeRenderTypes.shader is set only once this event has run.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("tc4modern", "node"),
                DefaultVertexFormat.POSITION_TEX_COLOR), s -> NodeRenderTypes.shader = s);
        // The vent shader is loaded with the particle vertex format rather than
        // POSITION_TEX_COLOR, so vertices drawn with it must follow that layout.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("tc4modern", "vent"),
                DefaultVertexFormat.PARTICLE), s -> EssentiaVentParticle.shader = s);
    }

    /**
     * Each registration pairs an entity or block entity type with a constructor reference. The
     * game calls that reference with its context to build the renderer.
     */
    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(PechContent.PECH.get(), PechRenderer::new);
        // the blast is not drawn
        event.registerEntityRenderer(PechContent.BLAST.get(), net.minecraft.client.renderer.entity.NoopRenderer::new);
        event.registerBlockEntityRenderer(BasicsContent.MANA_POD_ENTITY.get(), ManaPodRenderer::new);
        event.registerBlockEntityRenderer(BasicsContent.NODE_JAR_ENTITY.get(), NodeJarRenderer::new);
        event.registerBlockEntityRenderer(TC4Modern.VIS_RELAY_ENTITY.get(), VisRelayRenderer::new);
        event.registerBlockEntityRenderer(TC4Modern.ARCANE_ENTITY.get(), ArcaneWorkbenchRenderer::new);
        event.registerBlockEntityRenderer(TC4Modern.NODE_STABILIZER_ENTITY.get(), NodeStabilizerRenderer::new);
        event.registerBlockEntityRenderer(TC4Modern.NODE_CONVERTER_ENTITY.get(), NodeConverterRenderer::new);
        event.registerBlockEntityRenderer(TC4Modern.ENERGIZED_NODE_ENTITY.get(), EnergizedNodeRenderer::new);
        event.registerBlockEntityRenderer(TC4Modern.AURA_NODE_ENTITY.get(), AuraNodeRenderer::new);
        event.registerBlockEntityRenderer(TC4Modern.CRUCIBLE_ENTITY.get(), CrucibleRenderer::new);
        event.registerBlockEntityRenderer(TC4Modern.BELLOWS_ENTITY.get(), BellowsRenderer::new);
        event.registerBlockEntityRenderer(TC4Modern.NITOR_ENTITY.get(), NitorRenderer::new);
        event.registerEntityRenderer(TC4Modern.THAUMIC_SLIME.get(), ThaumicSlimeRenderer::new);
        event.registerEntityRenderer(TC4Modern.TAINT_SPIDER.get(), TaintSpiderRenderer::new);
        // the spore and the swarmer share one renderer
        event.registerEntityRenderer(TC4Modern.TAINT_SPORE.get(), TaintSporeRenderer::new);
        event.registerEntityRenderer(TC4Modern.TAINT_SWARMER.get(), TaintSporeRenderer::new);
        event.registerEntityRenderer(TC4Modern.TAINT_SWARM.get(), TaintSwarmRenderer::new);
        event.registerEntityRenderer(TC4Modern.FALLING_TAINT.get(), TaintFallingRenderer::new);
        event.registerEntityRenderer(TC4Modern.ALUMENTUM_PROJECTILE.get(), AlumentumRenderer::new);
        // The special item entity is drawn with the vanilla item entity renderer.
        event.registerEntityRenderer(TC4Modern.SPECIAL_ITEM.get(), ItemEntityRenderer::new);
    }

    /**
     * Each menu type is bound to the screen constructor the client calls when that menu opens.
     */
    @SubscribeEvent
    public static void screens(RegisterMenuScreensEvent event) {
        event.register(PechRewards.POUCH_MENU.get(),
                (RewardScreens.Pouch::new));
        event.register(PechContent.MENU.get(), (PechScreen::new));
        event.register(BasicsContent.DECONSTRUCTOR_MENU.get(), (DeconstructorScreen::new));
        event.register(TC4Modern.ARCANE_MENU.get(), (ArcaneWorkbenchScreen::new));
        event.register(TC4Modern.RESEARCH_MENU.get(), (ResearchTableScreen::new));
        event.register(TC4Modern.BOOK_MENU.get(), (ThaumonomiconScreen::new));
    }

    @SubscribeEvent
    public static void blockColors(RegisterColorHandlersEvent.Block event) {
        // Every registered ThaumicCandleBlock gets its own handler capturing that block's colour
        // field. Tint index 0 uses that colour; any other index returns 0xFFFFFF (white), leaving
        // the texture as it is.
        for (net.minecraft.world.level.block.Block block : net.minecraft.core.registries.BuiltInRegistries.BLOCK) {
            if (block instanceof ThaumicCandleBlock candle)
                event.register((state, world, pos, tint) -> tint == 0 ? candle.color : 0xFFFFFF, block);
        }
        // Greatwood leaves take their layer 0 colour from the world and position at render time.
        event.register((state, world, pos, tint) -> tint == 0 ? GreatwoodColors.foliage(world, pos) : 0xFFFFFF,
                TC4Modern.GREATWOOD_LEAVES.get());
        // shard ores tint layer 0 with their variant's palette colour
        for (DeferredBlock<ShardOreBlock> ore : TC4Modern.SHARD_ORES)
            event.register((state, world, pos, tint) -> tint == 0
                            ? thaumcraft.common.lib.vis.ShardPalette.color(((ShardOreBlock) state.getBlock()).variant) : 0xFFFFFF,
                    ore.get());
        // The variant is read from the rendered block through state.getBlock(), so one lambda
        // shape serves every ore in both lists.
        for (DeferredBlock<ShardOreBlock> ore : TC4Modern.DEEPSLATE_SHARD_ORES)
            event.register((state, world, pos, tint) -> tint == 0
                            ? thaumcraft.common.lib.vis.ShardPalette.color(((ShardOreBlock) state.getBlock()).variant) : 0xFFFFFF,
                    ore.get());
        // only taint variant 1 gets the grass tint
        event.register((state, world, pos, tint) -> tint == 0 && state.getValue(TaintBlock.VARIANT) == 1
                        ? TaintColors.grass(world, pos) : 0xFFFFFF,
                TC4Modern.TAINT.get());
        // Unlike the taint block, taint fibres get the grass tint on layer 0 whatever their state.
        event.register((state, world, pos, tint) -> tint == 0 ? TaintColors.grass(world, pos) : 0xFFFFFF,
                TC4Modern.TAINT_FIBRES.get());
    }

    /** Candle items take the colour of the candle block they place. */
    @SubscribeEvent
    public static void candleColors(RegisterColorHandlersEvent.Item event) {
        // Only block items whose block is a ThaumicCandleBlock match. For item handlers, -1 is
        // 0xFFFFFFFF, opaque white, so layers other than 0 are left as they are.
        for (net.minecraft.world.item.Item item : net.minecraft.core.registries.BuiltInRegistries.ITEM) {
            if (item instanceof net.minecraft.world.item.BlockItem block
                    && block.getBlock() instanceof ThaumicCandleBlock candle)
                event.register((stack, tint) -> tint == 0 ? 0xFF000000 | candle.color : -1, item);
        }
    }

    /**
     * Both handlers ignore the tint index, so every layer of these items gets the colour.
     */
    @SubscribeEvent
    public static void manaColors(RegisterColorHandlersEvent.Item event) {
        // beans without an aspect cycle through all aspects every 0.5s
        event.register((stack, tint) -> {
            // The colour comes from the bean's own aspect when it has one.
            thaumcraft.api.aspects.Aspect a = ManaBeanItem.aspect(stack);
            if (a == null) {
                thaumcraft.api.aspects.Aspect[] all = thaumcraft.api.aspects.Aspect.aspects.values()
                        .toArray(new thaumcraft.api.aspects.Aspect[0]);
                // Dividing the time by 500 gives a step that advances every half second, and the
                // modulo wraps it into the array. For example, with 10 aspects at 12345 ms, 12345
                // / 500 is 24, and 24 % 10 picks index 4.
                a = all[(int) (System.currentTimeMillis() / 500L % all.length)];
            }
            // Full alpha is forced onto the aspect's RGB colour.
            return 0xFF000000 | a.getColor();
        }, BasicsContent.MANA_BEAN.get());
        // The wisp essence colour is returned as given, with no alpha forced in.
        event.register((stack, tint) -> WispEssenceItem.color(stack), BasicsContent.WISP_ESSENCE.get());
    }

    /** Robe dyes, shard and shard ore item colours, and the research notes' colour layer. */
    @SubscribeEvent
    public static void colors(RegisterColorHandlersEvent.Item event) {
        // Only layer 0 of the robe items takes the dye colour. Other layers return -1 and stay
        // white.
        event.register((stack, tint) -> tint == 0 ? 0xFF000000 | thaumcraft.common.items.armor.ItemRobeArmor.color(stack) : -1,
                TC4Modern.ROBE_CHEST.get(), TC4Modern.ROBE_LEGS.get(), TC4Modern.ROBE_BOOTS.get());
        event.register((stack, tint) -> tint == 0 ? 0xFF000000 | thaumcraft.common.items.armor.ItemRobeArmor.color(stack) : -1,
                VoidRobe.HELM.get(), VoidRobe.CHEST.get(), VoidRobe.LEGS.get());
        // SHARDS and SHARD_ORE_ITEMS are both read by index i, so SHARD_ORE_ITEMS needs at least
        // as many entries as SHARDS, and entry i of each must share a palette variant.
        for (int i = 0; i < TC4Modern.SHARDS.size(); i++) {
            // The loop counter changes between passes and cannot be captured, so each lambda
            // captures this per-pass copy instead.
            int variant = i;
            // the same palette entry colours the shard and its ore item
            event.register((stack, tint) -> 0xFF000000 | thaumcraft.common.lib.vis.ShardPalette.color(variant),
                    TC4Modern.SHARDS.get(i).get());
            // Unlike the shard, which is coloured on every layer, the ore item is coloured only on
            // layer 0.
            event.register((stack, tint) -> tint == 0 ? 0xFF000000 | thaumcraft.common.lib.vis.ShardPalette.color(variant) : -1,
                    TC4Modern.SHARD_ORE_ITEMS.get(i).get());
        }
        event.register((stack, tint) -> {
            // The note colour is applied only on layer 1 and only when the stack has note data.
            // Otherwise the handler returns -1.
            ResearchNoteData data = NoteData.read(stack);
            return tint == 1 && data != null ? 0xFF000000 | data.color : -1;
        }, TC4Modern.RESEARCH_NOTES.get());
    }

    /** Wires client-only particle and visibility hooks into common code and registers the research notes' "complete" item property. */
    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // enqueueWork runs the task on the main thread after the parallel setup phase. Because
        // this subscriber is limited to the client dist, these static fields are assigned only on
        // the client.
        event.enqueueWork(() -> {
            // Each line stores a client particle function in a static field that the common entity
            // class calls. Until this runs, the fields hold whatever they were initialised with.
            thaumcraft.common.entities.projectile.EntityAlumentum.clientTrail = AlumentumSmoke::trail;
            thaumcraft.common.entities.monster.EntityTaintSpore.swarmParticles = SporeSwarmParticle::update;
            thaumcraft.common.entities.monster.EntityTaintSpore.sploosh = SporeSplooshParticle::burst;
            thaumcraft.common.entities.monster.EntityTaintSwarm.particles = SporeSwarmParticle::updateSwarm;
            thaumcraft.common.entities.monster.EntityTaintSporeSwarmer.particles = SporeSwarmParticle::updateSwarmer;
            thaumcraft.common.entities.monster.EntityTaintSporeSwarmer.clearParticles = SporeSwarmParticle::clear;
            thaumcraft.common.entities.monster.EntityTaintSporeSwarmer.fragments = SporeSplooshParticle::burst;
            thaumcraft.common.entities.EntityFallingTaint.clientParticles = SporeSplooshParticle::land;
            VisRelayEntity.clientBeamTick = VisRelayBeamParticle::update;
            EssentiaTubeEntity.clientVent = EssentiaVentParticle::spawn;
            // The particle setting is read from the options each time the callback is called, so a
            // change in settings takes effect without re-registering.
            NitorEntity.particleSetting = () ->
                    net.minecraft.client.Minecraft.getInstance().options.particles().get().getId();
            NitorEntity.visible = pos -> {
                // within 50 blocks of the player, or 25 on fast graphics
                net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
                // The squared distance to the block centre is compared with a squared radius,
                // which avoids a square root. For example, a player 30 blocks away gives 900:
                // visible under 2500 on non-fast graphics, but not under 625 on fast. With no
                // player present the result is false.
                return mc.player != null && mc.player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5)
                        < (mc.options.graphicsMode().get() != net.minecraft.client.GraphicsStatus.FAST ? 50 * 50 : 25 * 25);
            };
        });
        // A second task registers the complete property on research notes. It returns 1.0 only for
        // notes whose data exists and is marked complete, and 0.0 otherwise, so model overrides
        // can switch on it.
        event.enqueueWork(() -> net.minecraft.client.renderer.item.ItemProperties.register(TC4Modern.RESEARCH_NOTES.get(),
                ResourceLocation.fromNamespaceAndPath("tc4modern", "complete"),
                (stack, level, entity, seed) -> {
                    ResearchNoteData data = NoteData.read(stack);
                    return data != null && data.complete ? 1.0f : 0.0f;
                }));
    }
}
