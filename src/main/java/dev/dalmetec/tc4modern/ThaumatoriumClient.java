/*
 * Client-side presentation of the thaumatorium: a block-entity renderer and the recipe-selection
 * screen, both registered through mod-bus events. The renderer draws the OBJ model once from the
 * lower half, turned by facing, and floats the output of the selected recipes in front of the
 * machine, cycling through them. The screen reads recipe keys from the menu and the selection,
 * slot limit and stored essentia from menu.tile.state. Clicking the output icon only sends an
 * inventory button click whose id is the recipe index. The screen never edits the selection itself
 * and shows it again from the tile state.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class ThaumatoriumClient {
  /**
   * Loaded once and shared by every renderer instance.
   */
  static final ObjParts MODEL = new ObjParts(AlchemyContent.id("models/thaumatorium.obj"));

  @SubscribeEvent
  static void renderers(EntityRenderersEvent.RegisterRenderers event) {
    event.registerBlockEntityRenderer(Thaumatorium.ENTITY.get(), Renderer::new);
  }

  @SubscribeEvent
  static void screens(RegisterMenuScreensEvent event) {
    event.register(Thaumatorium.MENU.get(),
        (menu, inventory, title) -> new Screen(menu, inventory, title));
  }

  public static final class Renderer implements BlockEntityRenderer<ThaumatoriumEntity> {
    Renderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void render(ThaumatoriumEntity entity, float partial, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
      // Only the lower half draws, so the two-block model is not drawn twice.
      if (entity.getBlockState().getValue(Thaumatorium.TOP)) return;
      pose.pushPose();
      pose.translate(.5, 0, .5);
      // After standing the model upright, the Z turn per facing is none for west, 90 for south,
      // 180 for east and 270 degrees for north.
      pose.mulPose(Axis.XN.rotationDegrees(90));
      switch (entity.facing()) {
        case EAST -> pose.mulPose(Axis.ZP.rotationDegrees(180));
        case SOUTH -> pose.mulPose(Axis.ZP.rotationDegrees(90));
        case NORTH -> pose.mulPose(Axis.ZP.rotationDegrees(270));
        default -> { }
      }
      MODEL.renderAll(RenderType.entityCutout(AlchemyContent.id("textures/models/thaumatorium.png")),
          pose, buffers, light, overlay, 0xffffffff);
      pose.popPose();
      var keys = entity.state.selected;
      if (!keys.isEmpty()) {
        // Player tick count drives the cycle; without a player it stays on the first selected
        // recipe.
        int tick = Minecraft.getInstance().player == null ? 0 : Minecraft.getInstance().player.tickCount;
        var recipe = CrucibleRecipes.byKey()
            .get(keys.get((tick / 40) % keys.size()));
        // Null when a selected key has no crucible recipe, in which case nothing floats.
        if (recipe != null) {
          Direction facing = entity.facing();
          pose.pushPose();
          // Dividing by 1.99 puts the item just past the front face, for example
          // x=.5+1/1.99≈1.0025 when facing east, at height 1.325 in the top half.
          pose.translate(.5 + facing.getStepX() / 1.99, 1.325, .5 + facing.getStepZ() / 1.99);
          switch (facing) {
            case EAST -> pose.mulPose(Axis.YP.rotationDegrees(90));
            case NORTH -> pose.mulPose(Axis.YP.rotationDegrees(180));
            case WEST -> pose.mulPose(Axis.YP.rotationDegrees(270));
            default -> { }
          }
          // Item drawn at 3/8 scale.
          pose.scale(.375F, .375F, .375F);
          Minecraft.getInstance().getItemRenderer().renderStatic(recipe.getRecipeOutput(),
              ItemDisplayContext.FIXED, light, overlay, pose, buffers, entity.getLevel(), 0);
          pose.popPose();
        }
      }
    }

    @Override
    public AABB getRenderBoundingBox(ThaumatoriumEntity entity) {
      // Box grows one block on every side, then one more up, spanning y-1 to y+3 so the top half
      // and floating item stay visible.
      return new AABB(entity.getBlockPos()).inflate(1).expandTowards(0, 1, 0);
    }
  }

  public static final class Screen extends AbstractContainerScreen<ThaumatoriumMenu> {
    /**
     * Index of the recipe shown; start is the first visible aspect column; lastSize of -1 forces
     * the reset on the first frame.
     */
    int index;
    int start;
    int lastSize = -1;

    static final ResourceLocation TEX = AlchemyContent.id("textures/gui/gui_thaumatorium.png");

    public Screen(ThaumatoriumMenu menu, Inventory inventory, Component title) {
      super(menu, inventory, title);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int x, int y) {}

    @Override
    protected void renderBg(GuiGraphics graphics, float partial, int mouseX, int mouseY) {
      graphics.blit(TEX, leftPos, topPos, 0, 0, imageWidth, imageHeight);
      var all = menu.recipes();
      if (all.isEmpty()) return;
      // When the recipe list changes size, including the first frame, jump to the first selected
      // recipe and reset aspect scrolling; with none selected, index is kept.
      if (lastSize != all.size()) {
        lastSize = all.size();
        for (int i = 0; i < all.size(); i++) {
          if (menu.tile.state.selected.contains(all.get(i))) {
            index = i;
            break;
          }
        }
        start = 0;
      }
      // Keeps index valid after the list shrinks.
      index = Math.min(index, all.size() - 1);
      String key = all.get(index);
      var recipe = CrucibleRecipes.byKey().get(key);
      boolean selected = menu.tile.state.selected.contains(key);
      if (selected) graphics.blit(TEX, leftPos + 104, topPos + 8, 176, 96, 48, 48);
      if (!menu.tile.state.selected.isEmpty())
        graphics.blit(TEX, leftPos + 88, topPos + 16, 176, 56, 24, 24);
      graphics.renderItem(recipe.getRecipeOutput(), leftPos + 112, topPos + 16);
      graphics.renderItemDecorations(font, recipe.getRecipeOutput(), leftPos + 112, topPos + 16);
      if (all.size() > 1) {
        // Up and down arrows use texture column 192 when another recipe lies that way, 176
        // otherwise.
        graphics.blit(TEX, leftPos + 128, topPos + 16, index > 0 ? 192 : 176, 16, 16, 8);
        graphics.blit(TEX, leftPos + 128, topPos + 24, index + 1 < all.size() ? 192 : 176, 24, 16, 8);
      }
      var aspects = recipe.aspects.getAspectsSorted();
      // Six 16-pixel aspect columns fit, so shorter lists never scroll.
      if (aspects.length <= 6) start = 0;
      for (int i = start; i < Math.min(aspects.length, start + 6); i++) {
        var aspect = aspects[i];
        int x = leftPos + 40 + (i - start) * 16;
        RecipeBookBridge.drawTag(graphics, aspect, recipe.aspects.getAmount(aspect), x, topPos + 40);
        if (selected) {
          graphics.blit(TEX, x + 1, topPos + 57, 176, 8, 14, 6);
          // Bar width scales stored over required into 12 pixels: needing 8 with 3 stored gives
          // 3*12/8=4; surplus is capped at 12.
          int filled = Math.min(12, menu.tile.state.essentia.getAmount(aspect)
              * 12 / recipe.aspects.getAmount(aspect));
          graphics.fill(x + 2, topPos + 58, x + 2 + filled, topPos + 62, 0xff000000 | aspect.getColor());
        }
      }
      if (aspects.length > 6) {
        // Side arrows appear only when more than six aspects exist; each uses its lit texture
        // while scrolling that way is possible.
        graphics.blit(TEX, leftPos + 32, topPos + 40, start > 0 ? 192 : 176, 32, 8, 16);
        graphics.blit(TEX, leftPos + 136, topPos + 40, start < aspects.length - 1 ? 200 : 184, 32, 8, 16);
      }
      // The selected/max counter is drawn at half scale only when upgrades allow more than one
      // recipe.
      if (menu.tile.state.maxRecipes > 1) {
        graphics.pose().pushPose();
        graphics.pose().translate(leftPos + 136, topPos + 33, 0);
        graphics.pose().scale(.5F, .5F, 1);
        graphics.drawCenteredString(font, menu.tile.state.selected.size()
            + "/" + menu.tile.state.maxRecipes, 0, 0, 0xffffff);
        graphics.pose().popPose();
      }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
      super.render(graphics, mouseX, mouseY, partial);
      renderTooltip(graphics, mouseX, mouseY);
      var all = menu.recipes();
      // Tooltip hitbox matches the 16x16 output icon drawn at (112,16).
      if (!all.isEmpty() && mouseX >= leftPos + 112 && mouseX < leftPos + 128
          && mouseY >= topPos + 16 && mouseY < topPos + 32)
        graphics.renderTooltip(font, CrucibleRecipes.byKey()
            .get(all.get(Math.min(index, all.size() - 1))).getRecipeOutput(), mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(double px, double py, int button) {
      var all = menu.recipes();
      // Click coordinates relative to the GUI origin, as the hit boxes below expect.
      int x = (int) px - leftPos;
      int y = (int) py - topPos;
      if (all.isEmpty()) return super.mouseClicked(px, py, button);
      index = Math.min(index, all.size() - 1);
      if (x >= 112 && x < 128 && y >= 16 && y < 32) {
        // Sends the shown recipe's index as the button id; the selection is read back from
        // menu.tile.state.
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, index);
        return true;
      }
      if (x >= 128 && x < 144 && y >= 16 && y < 32) {
        // Upper 8 pixels of the arrow box move up, lower 8 move down, clamped to the list.
        index = Math.clamp(index + (y < 24 ? -1 : 1), 0, all.size() - 1);
        start = 0;
        return true;
      }
      if (y >= 40 && y < 56) {
        if (x >= 32 && x < 40) {
          start = Math.max(0, start - 1);
          return true;
        }
        if (x >= 136 && x < 144) {
          var aspects = CrucibleRecipes.byKey().get(all.get(index)).aspects;
          // Scrolling right stops at size-1, so at least one aspect column stays visible.
          start = Math.min(aspects.size() - 1, start + 1);
          return true;
        }
      }
      // Clicks outside the custom areas fall through to normal slot handling.
      return super.mouseClicked(px, py, button);
    }
  }
}
