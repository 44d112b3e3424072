// Stand-in for mezz.jei.api.helpers.IJeiHelpers (JEI): not the real class; only what tc4modern calls.
package mezz.jei.api.helpers;

import mezz.jei.api.recipe.IFocusFactory;

public interface IJeiHelpers {
    IGuiHelper getGuiHelper();

    IFocusFactory getFocusFactory();
}
