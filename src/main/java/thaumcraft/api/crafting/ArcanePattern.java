/*
 * Matches a 3x3 grid of slots against a recipe shape made of per-slot predicates, gated by a
 * research key. The constructor fixes a shape of one to three columns and rows, and the chained
 * setters choose mirroring or shapeless mode before matching. In shaped mode, matches tries every
 * placement of the shape in the grid, plus the mirrored copy when allowed, through checkMatch.
 * Shapeless mode instead pairs each filled slot with the first unused predicate.
 */
package thaumcraft.api.crafting;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public final class ArcanePattern<T> {

    public final int width, height;
    public final String research;
    private final List<Predicate<T>> input;
    /**
     * Mirroring starts on and shapeless starts off.
     */
    private boolean mirrored = true, shapeless;

    public ArcanePattern(String research, int width, int height, List<Predicate<T>> input) {
        this.research = research;
        this.width = width;
        this.height = height;
        this.input = new ArrayList<>(input);
        // Example: a 2x2 shape needs exactly 4 entries, with null entries standing for empty
        // cells.
        if (width < 1 || width > 3 || height < 1 || height > 3 || input.size() != width * height) {
            throw new IllegalArgumentException("Invalid arcane shape");
        }
    }

    public ArcanePattern<T> setMirrored(boolean mirror) {
        mirrored = mirror;
        return this;
    }

    public ArcanePattern<T> setShapeless(boolean value) {
        shapeless = value;
        return this;
    }

    public boolean matches(List<T> grid, Predicate<String> completed) {
        // The grid is row-major, with cell (x, y) at index x + y * 3, and empty slots are null.
        if (grid.size() != 9) return false;
        // An empty research key skips the research check.
        if (!research.isEmpty() && !completed.test(research)) return false;

        if (shapeless) {
            var remaining = new ArrayList<Predicate<T>>();
            for (var predicate : input) {
                if (predicate != null) remaining.add(predicate);
            }

            // Matching is first-fit, so a broad predicate listed early can take a slot that a
            // later, narrower predicate needed, and the match then fails.
            for (T slot : grid) {
                if (slot == null) continue;
                int index = -1;
                for (int i = 0; i < remaining.size(); i++) {
                    if (remaining.get(i).test(slot)) {
                        index = i;
                        break;
                    }
                }
                if (index < 0) return false;
                remaining.remove(index);
            }
            // Predicates left over mean missing ingredients.
            return remaining.isEmpty();
        }

        // Offsets run from 0 to 3 - width, so a 2-wide shape is tried at columns 0 and 1.
        for (int x = 0; x <= 3 - width; x++) {
            for (int y = 0; y <= 3 - height; y++) {
                if (checkMatch(grid, x, y, false)) return true;
                if (mirrored && checkMatch(grid, x, y, true)) return true;
            }
        }
        return false;
    }

    private boolean checkMatch(List<T> grid, int startX, int startY, boolean mirror) {
        for (int x = 0; x < 3; x++) {
            for (int y = 0; y < 3; y++) {
                int subX = x - startX;
                int subY = y - startY;

                Predicate<T> target = null;
                if (subX >= 0 && subY >= 0 && subX < width && subY < height) {
                    // Mirroring flips the columns: with width 3, subX 0 reads column 2.
                    target = input.get((mirror ? width - subX - 1 : subX) + subY * width);
                }

                T slot = grid.get(x + y * 3);
                // Cells outside the shape, and null predicates inside it, must be empty slots.
                if (target != null) {
                    if (slot == null || !target.test(slot)) return false;
                } else if (slot != null) {
                    return false;
                }
            }
        }
        return true;
    }
}
