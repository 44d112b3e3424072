/*
 * Registers client-only hooks on the mod event bus: tint handlers for silverwood leaves, phials
 * and labels; the alchemical furnace screen; block entity renderers for machines, essentia
 * devices, tubes and infusion blocks; and custom item renderers. The item renderers draw machines,
 * the alembic and the matrix by calling their block entity renderers with a temporary entity at
 * the origin or a null entity. Jars are drawn as their block model plus contents read from the
 * stack's custom data. Each handler runs when NeoForge fires the matching registration event.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.client.model.data.ModelData;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;

/**
 * Limited to the client distribution, so a dedicated server never runs these handlers.
 */
@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class AlchemyClient {
    /**
     * Holds only static event handlers and is never instantiated.
     */
    private AlchemyClient() {
    }

    @SubscribeEvent
    static void blockColors(RegisterColorHandlersEvent.Block event) {
        // Tint index 0 gets the fixed leaf colour. Other layers multiply by white, leaving their
        // texture unchanged.
        event.register((state, level, pos, tint) -> tint == 0 ? 0x8899aa : 0xffffff,
                SilverwoodContent.LEAVES.get());
    }

    @SubscribeEvent
    static void itemColors(RegisterColorHandlersEvent.Item event) {
        // Item colours carry an alpha byte, hence the 0xff prefix that the block handler does not
        // need.
        event.register((stack, tint) -> tint == 0 ? 0xff8899aa : 0xffffffff, SilverwoodContent.LEAVES.get());
        // Phials and labels are tinted with the colour of their first aspect
        event.register((stack, tint) -> {
            // Layer 0 keeps its texture colour, and only the other layers are tinted.
            if (tint == 0) return 0xffffffff;
            AspectList aspects = EssentiaItems.getAspects(stack);
            // A stack with no aspects draws white. Otherwise the first aspect's RGB is made
            // opaque, so 0x3366cc becomes 0xff3366cc.
            return aspects == null ? 0xffffffff : 0xff000000 | aspects.getAspects()[0].getColor();
        }, EssentiaDevices.ESSENTIA_PHIAL.get(), EssentiaDevices.LABEL.get());
    }

    @SubscribeEvent
    static void screens(RegisterMenuScreensEvent event) {
        // Binds the furnace menu type to its screen, so the client opens this screen when that
        // menu is opened.
        event.register(EssentiaDevices.FURNACE_MENU.get(),
                (menu, inventory, title) -> new AlchemicalFurnaceScreen(menu, inventory, title));
    }

    @SubscribeEvent
    static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // The plain and variant tube entities share the same tube renderer.
        event.registerBlockEntityRenderer(AlchemyMachines.ENTITY.get(), AlchemyMachineRenderer::new);
        event.registerBlockEntityRenderer(EssentiaDevices.ALEMBIC_ENTITY.get(),
                EssentiaRenderers.AlembicRenderer::new);
        event.registerBlockEntityRenderer(EssentiaDevices.JAR_ENTITY.get(), EssentiaRenderers.JarRenderer::new);
        event.registerBlockEntityRenderer(EssentiaTubes.TUBE_ENTITY.get(), EssentiaRenderers.TubeRenderer::new);
        event.registerBlockEntityRenderer(EssentiaTubes.VARIANT_ENTITY.get(), EssentiaRenderers.TubeRenderer::new);
        event.registerBlockEntityRenderer(EssentiaTubes.BUFFER_ENTITY.get(), EssentiaRenderers.BufferRenderer::new);
        event.registerBlockEntityRenderer(InfusionContent.MATRIX_ENTITY.get(), InfusionRenderers.MatrixRenderer::new);
        event.registerBlockEntityRenderer(InfusionContent.PILLAR_ENTITY.get(), InfusionRenderers.PillarRenderer::new);
        event.registerBlockEntityRenderer(InfusionContent.PEDESTAL_ENTITY.get(),
                InfusionRenderers.PedestalRenderer::new);
    }

    @SubscribeEvent
    static void items(RegisterClientExtensionsEvent event) {
        event.registerItem(new IClientItemExtensions() {
            // Built once with a null context and shared by every render of both machine items.
            private final AlchemyMachineRenderer machineRenderer = new AlchemyMachineRenderer(null);
            private final BlockEntityWithoutLevelRenderer renderer = new BlockEntityWithoutLevelRenderer(
                    Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels()) {
                @Override
                public void renderByItem(ItemStack stack, ItemDisplayContext ctx, PoseStack pose,
                        MultiBufferSource buffers, int light, int overlay) {
                    // A new entity with the block's default state is made each call and is not
                    // added to any level, so the renderer sees only default data.
                    Block block = ((BlockItem) stack.getItem()).getBlock();
                    AlchemyMachineEntity entity = new AlchemyMachineEntity(BlockPos.ZERO, block.defaultBlockState());
                    // The partial tick is 0, so nothing is interpolated between ticks.
                    machineRenderer.render(entity, 0.0F, pose, buffers, light, overlay);
                }
            };

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return renderer;
            }
        }, AlchemyMachines.CENTRIFUGE.get().asItem(), AlchemyMachines.CRYSTALIZER.get().asItem());
        event.registerItem(new IClientItemExtensions() {
            private final BlockEntityWithoutLevelRenderer renderer = new BlockEntityWithoutLevelRenderer(
                    Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels()) {
                @Override
                public void renderByItem(ItemStack stack, ItemDisplayContext ctx, PoseStack pose,
                        MultiBufferSource buffers, int light, int overlay) {
                    pose.pushPose();
                    // Raises the model half a block. pushPose and popPose keep the offset from
                    // leaking into later item drawing.
                    pose.translate(0.0F, 0.5F, 0.0F);
                    // A null entity draws the alembic with no block entity data.
                    EssentiaRenderers.renderAlembic(null, pose, buffers, light, overlay);
                    pose.popPose();
                }
            };

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return renderer;
            }
        }, EssentiaDevices.ALEMBIC.get().asItem());
        event.registerItem(new IClientItemExtensions() {
            private final BlockEntityWithoutLevelRenderer renderer = new BlockEntityWithoutLevelRenderer(
                    Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels()) {
                // Created on the first render call instead of when the item renderer is built.
                private InfusionRenderers.MatrixRenderer matrix;

                @Override
                public void renderByItem(ItemStack stack, ItemDisplayContext ctx, PoseStack pose,
                        MultiBufferSource buffers, int light, int overlay) {
                    // Reused for later calls, while a fresh matrix entity is built each frame.
                    if (matrix == null) matrix = new InfusionRenderers.MatrixRenderer(null);
                    matrix.render(new InfusionContent.MatrixEntity(BlockPos.ZERO,
                            InfusionContent.MATRIX.get().defaultBlockState()), 0.0F, pose, buffers, light, overlay);
                }
            };

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return renderer;
            }
        }, InfusionContent.MATRIX.get().asItem());
        event.registerItem(new IClientItemExtensions() {
            private final BlockEntityWithoutLevelRenderer renderer = new BlockEntityWithoutLevelRenderer(
                    Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels()) {
                @Override
                public void renderByItem(ItemStack stack, ItemDisplayContext ctx, PoseStack pose,
                        MultiBufferSource buffers, int light, int overlay) {
                    // The jar block model is drawn first, and the contents are drawn over it.
                    Minecraft.getInstance().getBlockRenderer().renderSingleBlock(
                            ((BlockItem) stack.getItem()).getBlock().defaultBlockState(),
                            pose, buffers, light, overlay, ModelData.EMPTY,
                            null);
                    CustomData data = stack.get(DataComponents.CUSTOM_DATA);
                    // Stacks without custom data show only the empty jar.
                    if (data == null) return;
                    // Works on a copy, so reading the tag leaves the stack's data unchanged.
                    var tag = data.copyTag();
                    AspectList aspects = new AspectList();
                    aspects.readFromNBT(tag);
                    // Only the first aspect is shown, with amount 0 when the list is empty.
                    Aspect aspect = aspects.size() > 0 ? aspects.getAspects()[0] : null;
                    // The filter comes from the "AspectFilter" string and is null when that key is
                    // absent.
                    Aspect filter = tag.contains("AspectFilter") ? Aspect.getAspect(tag.getString("AspectFilter")) : null;
                    EssentiaRenderers.renderJarContents(aspect, aspect == null ? 0 : aspects.getAmount(aspect), 64,
                            filter, 2, 0, pose, buffers, light);
                }
            };

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return renderer;
            }
        }, EssentiaDevices.JAR.get().asItem(), AlchemyMachines.VOID_JAR.get().asItem());
    }
}
