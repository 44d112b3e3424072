// Stand-in for net.minecraft.world.item.TooltipFlag (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.item;

/** Whether tooltips show advanced details (F3+H) and whether the creative screen shows them. */
public interface TooltipFlag {
    Default NORMAL = new Default(false, false);
    Default ADVANCED = new Default(true, false);

    boolean isAdvanced();

    boolean isCreative();

    class Default implements TooltipFlag {
        public final boolean advanced;
        public final boolean creative;

        public Default(boolean advanced, boolean creative) {
            this.advanced = advanced;
            this.creative = creative;
        }

        @Override
        public boolean isAdvanced() {
            return advanced;
        }

        @Override
        public boolean isCreative() {
            return creative;
        }

        public Default asCreative() {
            return new Default(advanced, true);
        }
    }
}
