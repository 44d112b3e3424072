// Stand-in for mezz.jei.api.gui.builder.ITooltipBuilder (JEI): not the real class; only what tc4modern calls.
package mezz.jei.api.gui.builder;

import net.minecraft.network.chat.FormattedText;

import java.util.Collection;

/** Collects tooltip lines. */
public interface ITooltipBuilder {
    void add(FormattedText formattedText);

    void addAll(Collection<? extends FormattedText> components);
}
