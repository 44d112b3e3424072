package thaumcraft.common.tiles.essentia;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.api.crafting.CrucibleRecipe;

/**
 * The thaumatorium's crafting: an automated crucible. Players select up to maxRecipes crucible
 * recipes (one, plus two per mnemonic matrix). While heated from below and unpowered, the machine
 * takes the selected recipes in turn whose catalyst is in its slot, asks for the recipe's aspects
 * one after another (suction 128 for that aspect), and once it holds them all crafts the recipe,
 * using one catalyst, in the name of the player who selected it.
 */
public final class ThaumatoriumState {
    /** Recipe slots; the entity keeps it at 1 plus 2 per matrix facing the machine. */
    public int maxRecipes = 1;
    /** Selected recipe keys, in selection order. */
    public final List<String> selected = new ArrayList<>();
    /** Name of the player who selected each recipe, parallel to selected. */
    public final List<String> players = new ArrayList<>();
    /** Essentia gathered for the current recipe. */
    public AspectList essentia = new AspectList();
    /** Index in selected of the recipe being made, -1 when none is chosen. */
    public int currentCraft = -1;
    public CrucibleRecipe currentRecipe;
    /** The aspect the machine asks for now, or null. */
    public Aspect suction;
    /** Index of the recipe made last, so the next choice starts after it. */
    private int lastCraft = -1;

    /** What the machine needs from its block entity and the world. */
    public interface Host {
        /** Whether a heat source sits under the crucible. */
        boolean heated();

        /** Whether a redstone signal reaches the machine. */
        boolean power();

        /** Recipe slots its matrices give. */
        int upgrades();

        /** The catalyst slot. */
        ItemStack input();

        CrucibleRecipe recipe(String key);

        /** Whether the output would fit into the inventory in front (or can drop). */
        boolean outputFits(ItemStack output);

        /** Draws one point of the aspect from a neighbour, adding it through add. */
        void pull(Aspect aspect);

        /** Uses one catalyst and hands the output out, crediting the player. */
        void complete(ItemStack output, String player);

        void changed();
    }

    /**
     * One server tick: follows the recipe slots the matrices give, then, heated and unpowered,
     * chooses a recipe, asks for and draws the first aspect still missing, or crafts when nothing
     * is missing. Cold or powered, it stops asking.
     */
    public void tick(Host host) {
        followUpgrades(Math.max(1, host.upgrades()), host);
        if (!host.heated() || host.power()) {
            ask(null, host);
            return;
        }
        ItemStack catalyst = host.input();
        if (currentRecipe == null || currentCraft < 0 || currentCraft >= selected.size()
                || !currentRecipe.catalystMatches(catalyst)) {
            choose(host, catalyst);
            if (currentRecipe == null) {
                ask(null, host);
                return;
            }
        }
        Aspect missing = firstMissing();
        if (missing != null) {
            ask(missing, host);
            host.pull(missing);
            return;
        }
        ItemStack output = currentRecipe.getRecipeOutput().copy();
        if (!host.outputFits(output)) return;
        for (Aspect aspect : currentRecipe.aspects.getAspects()) {
            essentia.remove(aspect, currentRecipe.aspects.getAmount(aspect));
        }
        String player = players.get(currentCraft);
        lastCraft = currentCraft;
        currentCraft = -1;
        currentRecipe = null;
        suction = null;
        host.complete(output, player);
        host.changed();
    }

    /**
     * Takes essentia for the current recipe, only of an aspect it needs and only as much as is
     * still missing; returns the part not taken (all of it when no recipe is chosen).
     */
    public int add(Aspect aspect, int amount) {
        if (aspect == null || amount <= 0 || currentRecipe == null) return Math.max(0, amount);
        int room = currentRecipe.aspects.getAmount(aspect) - essentia.getAmount(aspect);
        int taken = Math.clamp(room, 0, amount);
        if (taken > 0) essentia.add(aspect, taken);
        return amount - taken;
    }

    /** Sets the slot count, dropping the newest selections that no longer fit. */
    private void followUpgrades(int upgrades, Host host) {
        if (upgrades == maxRecipes) return;
        maxRecipes = upgrades;
        while (selected.size() > maxRecipes) {
            selected.remove(selected.size() - 1);
            players.remove(players.size() - 1);
        }
        currentCraft = -1;
        currentRecipe = null;
        host.changed();
    }

    /**
     * Chooses the next selected recipe after the last one made whose catalyst is in the slot and
     * whose output fits; clears the choice when none qualifies.
     */
    private void choose(Host host, ItemStack catalyst) {
        currentCraft = -1;
        currentRecipe = null;
        int count = selected.size();
        for (int i = 1; i <= count; i++) {
            int index = Math.floorMod(lastCraft + i, count);
            CrucibleRecipe recipe = host.recipe(selected.get(index));
            if (recipe == null || !recipe.catalystMatches(catalyst)
                    || !host.outputFits(recipe.getRecipeOutput().copy())) continue;
            currentCraft = index;
            currentRecipe = recipe;
            return;
        }
    }

    /** The first aspect of the current recipe the machine holds too little of, or null. */
    private Aspect firstMissing() {
        for (Aspect aspect : currentRecipe.aspects.getAspects()) {
            if (essentia.getAmount(aspect) < currentRecipe.aspects.getAmount(aspect)) return aspect;
        }
        return null;
    }

    /** Changes the aspect asked for, telling the host when it changed. */
    private void ask(Aspect aspect, Host host) {
        if (suction == aspect) return;
        suction = aspect;
        host.changed();
    }
}
