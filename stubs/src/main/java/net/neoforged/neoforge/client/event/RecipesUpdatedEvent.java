// Stand-in for net.neoforged.neoforge.client.event.RecipesUpdatedEvent (NeoForge): not the real class; only what tc4modern calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.world.item.crafting.RecipeManager;
import net.neoforged.bus.api.Event;

/** The client has received the recipes. */
public class RecipesUpdatedEvent extends Event {
    public final RecipeManager recipeManager;

    public RecipesUpdatedEvent(RecipeManager recipeManager) {
        this.recipeManager = recipeManager;
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }
}
