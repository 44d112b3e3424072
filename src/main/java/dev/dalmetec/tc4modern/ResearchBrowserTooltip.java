/*
 * Draws the hover tooltip for a research node and registers the client tooltip component for a
 * Study. render picks one of two layouts: when requisites are met it shows the description, an
 * optional forbidden-level line, and either a note hint from noteHint or an aspect-cost row with a
 * purchase line; otherwise it shows a missing-requisites message. Titles of research that is
 * neither completed nor studiable use the alt font, after galactic spells their Cyrillic letters
 * in Latin. The cost row here and in the Study component both read the client's aspect points
 * through known and enough, and dim or pulse each icon by them.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Set;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientTooltipComponentFactoriesEvent;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.research.ResearchItem;
import thaumcraft.common.lib.research.ResearchNoteData;

/**
 * The research tooltip on the Thaumonomicon tree, and the tooltip component that
 * shows a study's aspect costs with a hint line under them.
 */
@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
final class ResearchBrowserTooltip
{
    /** Lower-case Cyrillic alphabet, indexed alongside {@link #LATIN}. */
    private static final String CYRILLIC = "\u0430\u0431\u0432\u0433\u0434\u0435\u0451\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f";

    /**
     * Tooltip data pairing a research, whose tags become the cost row, with the hint drawn beneath
     * it; the factory registered below turns it into a client component.
     */
    record Study(ResearchItem research, Component hint) implements TooltipComponent
    {}

    @SubscribeEvent
    static void register(RegisterClientTooltipComponentFactoriesEvent event)
    {
        // Each Study becomes an anonymous component whose size and drawing both come from the
        // study's tags and hint.
        event.register(Study.class, study -> new ClientTooltipComponent()
        {
            // 28 covers the 16-pixel icon row plus the hint line drawn at y + 19.
            @Override
            public int getHeight()
            {
                /* An aspect row, then one line of hint. */
                return 28;
            }

            @Override
            public int getWidth(Font font)
            {
                // Each aspect takes an 18-pixel slot, the same stride renderImage uses; three tags
                // give 54 pixels unless the hint text is wider.
                return Math.max(study.research.tags.size() * 18, font.width(study.hint));
            }

            @Override
            public void renderImage(Font font, int x, int y, GuiGraphics gui)
            {
                /* The aspect-cost column: how much is asked, what is met. */
                int slot = 0;
                // slot advances for every aspect, known or not, so an undiscovered aspect still
                // holds its place in the row.
                for (Aspect aspect : study.research.tags.getAspectsSortedAmount())
                {
                    if (known(aspect))
                    {
                        int need = study.research.tags.getAmount(aspect);
                        // The icon pulses while the client holds fewer points than the cost, e.g.
                        // 2 held against 5 needed; at 5 or more it is drawn with 1.0 instead.
                        RecipeBookBridge.drawTag(gui, aspect, need, x + slot
                            * 18, y, ClientKnowledge.knowledge
                            .getInt(aspect.getTag()) < need ? ThaumonomiconScreen
                            .pulse() : 1.0F);
                    }
                    else
                    {
                        // An undiscovered aspect is drawn as a dimmed placeholder, so neither its
                        // icon nor its amount is revealed.
                        RenderSystem.setShaderColor(0.5F, 0.5F, 0.5F, 0.5F);
                        gui.blit(ResourceLocation.fromNamespaceAndPath("tc4modern",
                            "textures/aspects/_unknown.png"), x + slot
                            * 18, y, 0.0F, 0.0F,
                            16, 16,
                            16, 16);
                        // Resets the shader colour; without this every later draw in the frame
                        // would stay dimmed.
                        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
                    }
                    slot++ ;
                }

                // The hint sits 19 pixels down, below the 16-pixel icon row.
                gui.drawString(font, study.hint, x, y + 19, 16777215, false);
            }
        });
    }

    /** Whether <em>aspect</em> is discovered, by the knowledge the client holds. */
    static boolean known(Aspect aspect)
    {
        // Wraps the client's knowledge under the same key the player's persistent data uses, so
        // ResearchKnowledge.load reads it the way it reads server data. A new wrapper and load
        // happen on every call.
        CompoundTag wrapper = new CompoundTag();
        wrapper.put("tc4modern_knowledge", ClientKnowledge.knowledge);
        return ResearchKnowledge.load(wrapper).hasDiscoveredAspect("current", aspect);
    }

    /** Whether every tag of <em>research</em> is both known and in sufficient amount. */
    static boolean enough(ResearchItem research)
    {
        // Fails at the first aspect that is undiscovered or short, e.g. a cost of 4 against 3
        // points; a research with no tags passes. Only called where tags is non-null and
        // non-empty.
        for (Aspect aspect : research.tags.getAspects())
            if (!known(aspect) || ClientKnowledge.knowledge
                .getInt(aspect.getTag()) < research.tags.getAmount(aspect))
                return false;

        return true;
    }

    /**
     * The hint for a research studied through a note: whether a note of it is
     * carried already, else whether there is paper and ink to write one.
     */
    static String noteHint(ResearchItem research, Inventory inventory)
    {
        // Paper and ink are tracked separately, so they may come from different slots.
        boolean paper = false, ink = false;

        for (int slot = 0; slot < inventory.getContainerSize(); slot++ )
        {
            ItemStack candidate = inventory.getItem(slot);
            ResearchNoteData note = NoteData.read(candidate);
            // A carried note for this research returns at once and wins over any paper and ink
            // found so far.
            if (note != null && note.key.equals(research.key))
                return "tc.research.hasnote";

            paper |= candidate.is(Items.PAPER);
            ink |= ScribingToolsItem.hasInk(candidate);
        }

        // Returns a translation key, not text; render turns it into a line and picks its colour
        // from the key.
        return paper && ink ? "tc.research.getprim" : "tc.research.shortprim";
    }

    /** Draws the research tooltip beside the mouse. */
    static void render(GuiGraphics gui, Font font, ResearchItem research, Set<String> completed,
        Inventory inventory, int mouseX, int mouseY)
    {
        String title = research.getName();
        // Places the box just right of and slightly above the cursor.
        int x = mouseX + 6, y = mouseY - 4;
        boolean known = completed.contains(research.key), studiable =
            ResearchProgress.requisites(completed, research);
        // Only research that is neither completed nor studiable gets the alt font.
        Style style = known || studiable ? Style.EMPTY
            : Style.EMPTY.withFont(ResourceLocation.withDefaultNamespace("alt"));
        // The title is respelled by galactic only when the alt font is in use; known or studiable
        // titles keep their text.
        MutableComponent igTitle = Component.literal(style.getFont().equals(Style.DEFAULT_FONT)
            ? title
            : galactic(title)).withStyle(style);

        gui.pose().pushPose();
        // Lifts the whole tooltip to z 400 so it draws over the research tree.
        gui.pose().translate(0.0F, 0.0F, 400.0F);

        if (studiable)
        {
            String wrapped = research.getText();
            // want marks research not yet completed, with a non-empty cost, that the configured
            // purchase mode lets the player buy with aspects at the current difficulty.
            boolean want = !known && research.tags != null && research.tags.size() > 0
                && ResearchConfig.purchaseMode(research, ClientKnowledge.researchDifficulty());

            /* Purchasable research shows its aspect costs, the rest asks for a note. */
            boolean hint = !want && !known;
            // The description is drawn at half scale, so its full-scale width is divided by 1.9,
            // just under 2, leaving a little margin.
            int width = (int) Math.max(font.width(igTitle), font.width(wrapped)
                / 1.9F);
            // height is the title's wrapped height plus 5; the lines below are placed from it.
            int height = font.wordWrapHeight(igTitle, width) + 5;
            int extra = 0;

            if (hint)
            {
                // Each extra half-scale line adds 9 pixels to the background and may widen it.
                extra += 9;
                width = (int) Math.max(width, font.width(Component.translatable(
                    "tc.research.shortprim")) / 1.9F);
            }
            if (want)
            {
                // 29 covers the 16-pixel cost row and the purchase line drawn at height + 27.
                extra += 29;
                width = (int) Math.max(width, font.width(Component.translatable(
                    "tc.research.short")) / 1.9F);
            }

            // Warp is capped at 5, so the level key used is at most tc.forbidden.level.5.
            int warp = Math.min(5, ResearchWarp.amount(research.key));
            String stability = Component.translatable("tc.forbidden").getString()
                .replace("%n", Component.translatable("tc.forbidden.level." + warp).getString());

            if (warp > 0)
            {
                extra += 9;
                width = (int) Math.max(width, font.width(stability) / 1.9F);
            }

            // The background spans the title, description and every extra counted above.
            gui.fillGradient(x - 3, y - 3, x + width + 3, y + height + 6 + extra, -1073741824,
                -1073741824);

            // The description sits just under the title.
            half(gui, font, wrapped, x, y + height - 1, -7302913);
            if (warp > 0)
            {
                half(gui, font, stability, x, y + height + 8, -1);
                // Growing height pushes the note hint or cost row below the forbidden line.
                height += 9;
            }

            if (hint)
            {
                // The colour is chosen by which key noteHint returned.
                String line = noteHint(research, inventory);
                half(gui, font, Component.translatable(line).getString(), x, y + height + 8,
                    line.equals("tc.research.hasnote") ? -23296 : line
                        .equals("tc.research.getprim")
                            ? -7876885 : -2354116);
            }
            else if (want)
            {
                // This row uses a 16-pixel stride, tighter than the 18 of the Study component.
                int slot = 0;
                for (Aspect aspect : research.tags.getAspectsSortedAmount())
                {
                    int need = research.tags.getAmount(aspect);
                    if (known(aspect))
                    {
                        RecipeBookBridge.drawTag(gui, aspect, need, x + slot
                            * 16, y + height + 8,
                            ClientKnowledge.knowledge.getInt(aspect.getTag()) < need
                                ? ThaumonomiconScreen.pulse() : 1.0F);
                    }
                    else
                    {
                        // Blending is enabled so the 0.5 alpha placeholder draws translucent.
                        RenderSystem.enableBlend();
                        RenderSystem.setShaderColor(0.5F, 0.5F, 0.5F, 0.5F);
                        gui.blit(ResourceLocation.fromNamespaceAndPath("tc4modern",
                            "textures/aspects/_unknown.png"), x + slot
                            * 16, y + height + 8, 0.0F, 0.0F,
                            16, 16,
                            16, 16);
                        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
                    }
                    slot++ ;
                }

                // The line below the row reads purchase only when every tag is known and covered.
                boolean afford = enough(research);
                String line = afford ? "tc.research.purchase" : "tc.research.short";
                half(gui, font, Component.translatable(line).getString(), x, y + height + 27,
                    afford ? -7876885 : -2354116);
            }
        }
        else
        {
            String hint = Component.translatable("tc.researchmissing").getString();
            int width = (int) Math.max(font.width(igTitle), font.width(hint)
                / 1.5F);
            // The hint is drawn at half scale, so it wraps at twice the box width in scaled space.
            int height = font.wordWrapHeight(hint, width * 2);

            gui.fillGradient(x - 3, y - 3, x + width + 3, y + height + 10, -1073741824,
                -1073741824);
            gui.pose().pushPose();
            // Moves 12 pixels down, under the title, before scaling to half size.
            gui.pose().translate(x, y + 12, 0.0F);
            gui.pose().scale(0.5F, 0.5F, 1.0F);
            gui.drawWordWrap(font, Component.literal(hint), 0, 0, width * 2, -9416624);
            gui.pose().popPose();
        }

        // Studiable research gets a brighter title than the rest, and special research its own
        // shade in each case.
        int titleColor = studiable
            ? research.isSpecial() ? -128 : -1
            : research.isSpecial() ? -8355776 : -8355712;

        gui.drawString(font, igTitle, x, y, titleColor, true);
        // Ends the z 400 lift started before the layout branches.
        gui.pose().popPose();
    }

    /** Latin letters in alphabetical order of the Cyrillic they stand for. */
    private static final String[] LATIN = { "a", "b", "v", "g", "d", "e", "e", "zh", "z",
        "i", "y", "k", "l", "m", "n", "o", "p", "r", "s", "t", "u", "f", "h", "ts", "ch",
        "sh", "sch", "", "y", "", "e", "yu", "ya" };

    /** Spells Cyrillic letters in Latin ones, keeping capitals, so the alt font can draw them. */
    static String galactic(String name)
    {
        StringBuilder out = new StringBuilder();
        for (char c : name.toCharArray())
        {
            // Looks up the lower-case form so capitals find the same index; characters not in
            // CYRILLIC are kept unchanged.
            int index = CYRILLIC.indexOf(Character.toLowerCase(c));
            if (index < 0)
                out.append(c);
            else
            {
                String latin = LATIN[index];
                // A capital only upper-cases the first Latin letter, so an entry such as "sch"
                // becomes "Sch"; empty entries drop the letter entirely.
                out.append(Character.isUpperCase(c) && !latin.isEmpty()
                    ? Character.toUpperCase(latin.charAt(0)) + latin.substring(1) : latin);
            }
        }
        return out.toString();
    }

    /** Draw at half scale, the way stock TC reads the bulk of its tooltip. */
    private static void half(GuiGraphics gui, Font font, String text, int x, int y, int color)
    {
        // Translating to x, y before scaling keeps the text at the given position instead of
        // halving it.
        gui.pose().pushPose();
        gui.pose().translate(x, y, 0.0F);
        gui.pose().scale(0.5F, 0.5F, 1.0F);
        gui.drawString(font, text, 0, 0, color, true);
        gui.pose().popPose();
    }
}
