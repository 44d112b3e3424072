// Stand-in for mezz.jei.api.recipe.transfer.IRecipeTransferError (JEI): not the real class; only what tc4modern calls.
package mezz.jei.api.recipe.transfer;

/** Why a recipe cannot be moved into the open menu. */
public interface IRecipeTransferError {
    Type getType();

    default int getButtonHighlightColor() {
        return 0x80FFA500;
    }

    enum Type {
        INTERNAL,
        USER_FACING,
        COSMETIC
    }
}
