/*
 * Registers an eldritch eye item and three entity types through one RegisterEvent handler on the
 * mod bus. The holders are created from ids up front, so other classes can refer to them before
 * registration fills them. A second handler then supplies attribute sets for the guardian and the
 * mind spider. The orb, a MISC entity, gets none.
 */
package dev.dalmetec.tc4modern;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
public final class WarpEntities {
  private WarpEntities() {}

  /**
   * DeferredHolder.create only binds a registry key; get works once the register handler below has
   * registered that id.
   */
  public static final DeferredHolder<EntityType<?>, EntityType<MindSpider>> MIND_SPIDER =
      DeferredHolder.create(Registries.ENTITY_TYPE,
          ResourceLocation.fromNamespaceAndPath("tc4modern", "mind_spider"));
  public static final DeferredHolder<EntityType<?>, EntityType<EldritchOrb>> ELDRITCH_ORB =
      DeferredHolder.create(Registries.ENTITY_TYPE,
          ResourceLocation.fromNamespaceAndPath("tc4modern", "eldritch_orb"));
  /**
   * These two ids come from AlchemyContent.id, while the two above spell out the namespace.
   */
  public static final DeferredHolder<EntityType<?>, EntityType<EldritchGuardian>> ELDRITCH_GUARDIAN =
      DeferredHolder.create(Registries.ENTITY_TYPE, AlchemyContent.id("eldritch_guardian"));
  public static final DeferredHolder<Item, Item> ELDRITCH_EYE = DeferredHolder.create(
      Registries.ITEM, AlchemyContent.id("eldritch_eye"));

  @SubscribeEvent
  static void register(RegisterEvent event) {
    // Registered under the holder's own id so ELDRITCH_EYE resolves to this anonymous item, which
    // stacks to one at uncommon rarity.
    event.register(Registries.ITEM, helper -> helper.register(ELDRITCH_EYE.getId(), new Item(
        new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)) {
      @Override
      public void appendHoverText(ItemStack stack, Item.TooltipContext context,
          List<Component> tooltip, TooltipFlag flag) {
        // Adds one translated line in dark purple under the item name.
        tooltip.add(Component.translatable("item.ItemEldritchObject.text.1")
            .withStyle(ChatFormatting.DARK_PURPLE));
      }
    }));
    // Guardian is 0.8 × 2.25 with eyes at 2.1 and tracking range 8 chunks; spider is 0.3 square
    // with eyes at 0.7; the orb is 0.25 square, tracked within 4 chunks.
    event.register(Registries.ENTITY_TYPE, helper -> {
      helper.register(ELDRITCH_GUARDIAN.getId(), EntityType.Builder
          .of(EldritchGuardian::new, MobCategory.MONSTER).sized(0.8f, 2.25f).eyeHeight(2.1f)
          .clientTrackingRange(8).build(ELDRITCH_GUARDIAN.getId().toString()));
      helper.register(MIND_SPIDER.getId(), EntityType.Builder
          .of(MindSpider::new, MobCategory.MONSTER).sized(0.3f, 0.3f).eyeHeight(0.7f)
          .build(MIND_SPIDER.getId().toString()));
      helper.register(ELDRITCH_ORB.getId(), EntityType.Builder
          .of(EldritchOrb::new, MobCategory.MISC).sized(0.25f, 0.25f).clientTrackingRange(4)
          .updateInterval(1).build(ELDRITCH_ORB.getId().toString()));
    });
  }

  @SubscribeEvent
  static void attributes(EntityAttributeCreationEvent event) {
    // Attribute creation runs after registry registration, so get on these holders resolves here.
    event.put(ELDRITCH_GUARDIAN.get(), EldritchGuardian.attributes().build());
    event.put(MIND_SPIDER.get(), MindSpider.attributes().build());
  }
}
