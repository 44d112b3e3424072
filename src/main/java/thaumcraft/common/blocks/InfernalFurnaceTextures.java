/*
 * Chooses a texture index for one face of an infernal furnace block. calculateLevel compares the
 * block with the cells above and below and returns 0, 9 or 18, and calculateTexture adds that as a
 * row offset to the side indices. An outlet on the queried side adds 3 more. Sides 0 and 1 map the
 * metadata through a three-column grid. Sides 2 to 5 use three metadata values each and fall back
 * to 6 or 7 for the rest.
 */
package thaumcraft.common.blocks;

public final class InfernalFurnaceTextures {

    public interface World {
        int metadata(int x, int y, int z);

        boolean furnace(int x, int y, int z);

        boolean outletOnSide(int x, int y, int z, int side);
    }

    public int calculateTexture(World world, int x, int y, int z, int side) {
        int meta = world.metadata(x, y, z);
        int i = calculateLevel(world, x, y, z);
        // f is the outlet offset: 3 when outletOnSide holds for this side, else 0.
        int f = 0;

        if (world.outletOnSide(x, y, z, side)) {
            f = 3;
        }

        switch (side) {
            case 0, 1 -> {

                // Only a top face at level 18 with metadata 2, 4, 6 or 8 gets one of these fixed
                // indices; other values fall through.
                if (side == 1 && i == 18) {

                    switch (meta) {
                        case 2 -> {
                            return 16;
                        }
                        case 4 -> {
                            return 17;
                        }
                        case 6 -> {
                            return 26;
                        }
                        case 8 -> {
                            return 25;
                        }
                    }

                }

                // With an outlet, break skips the grid and reaches the fallback after the switch,
                // which returns 6 because f is 3.
                if (f == 3) {
                    break;
                }

                if (meta == 5) {
                    return 10;
                }

                // Meta 1 gives 0, meta 6 gives 2 + 9 = 11 and meta 9 gives 20; meta 0 gives -1 +
                // 0, so zero or below returns -1.
                if ((meta - 1) % 3 + (meta - 1) / 3 * 9 < 0) {
                    return -1;
                } else {
                    return (meta - 1) % 3 + (meta - 1) / 3 * 9;
                }

            }
            case 2 -> {

                // Metas 1, 2 and 3 run in reverse column order, so meta 1 at level 9 with an
                // outlet gives 2 + 9 + 3 = 14. Any other meta gives 6 at level 9 and 7 otherwise,
                // with no outlet offset.
                switch (meta) {
                    case 1 -> {
                        return 2 + i + f;
                    }
                    case 2 -> {
                        return 1 + i + f;
                    }
                    case 3 -> {
                        return 0 + i + f;
                    }

                    default -> {

                        if (i == 9) {
                            return 6;
                        }

                        return 7;

                    }
                }

            }
            case 3 -> {

                // Metas 7, 8 and 9 take columns 0, 1 and 2 in order.
                switch (meta) {
                    case 7 -> {
                        return 0 + i + f;
                    }
                    case 8 -> {
                        return 1 + i + f;
                    }
                    case 9 -> {
                        return 2 + i + f;
                    }

                    default -> {

                        if (i == 9) {
                            return 6;
                        }

                        return 7;

                    }
                }

            }
            case 4 -> {

                // Metas 1, 4 and 7 take columns 0, 1 and 2.
                switch (meta) {
                    case 1 -> {
                        return 0 + i + f;
                    }
                    case 4 -> {
                        return 1 + i + f;
                    }
                    case 7 -> {
                        return 2 + i + f;
                    }

                    default -> {

                        if (i == 9) {
                            return 6;
                        }

                        return 7;

                    }
                }

            }
            case 5 -> {

                // Metas 3, 6 and 9 take the columns in reverse.
                switch (meta) {
                    case 3 -> {
                        return 2 + i + f;
                    }
                    case 6 -> {
                        return 1 + i + f;
                    }
                    case 9 -> {
                        return 0 + i + f;
                    }

                    default -> {

                        if (i == 9) {
                            return 6;
                        }

                        return 7;

                    }
                }

            }
        }

        // Reached from sides 0 and 1 through the outlet break, or from a side outside 0 to 5.
        if (f == 0) {
            return 7;
        }

        return 6;
    }

    /**
     * Returns 9 when the cells above and below both match and are furnaces, and 18 when only the
     * cell above does. A neighbour with metadata 0 or 10 counts as matching this block's own
     * value.
     */
    public int calculateLevel(World world, int x, int y, int z) {
        int meta = world.metadata(x, y, z);
        int intop = world.metadata(x, y + 1, z);
        if (intop == 10 || intop == 0) {
            intop = meta;
        }
        int inbot = world.metadata(x, y - 1, z);
        if (inbot == 10 || inbot == 0) {
            inbot = meta;
        }
        boolean isformedtop = world.furnace(x, y + 1, z);
        boolean isformedbot = world.furnace(x, y - 1, z);
        if (meta == intop && meta == inbot && isformedtop && isformedbot) {
            return 9;
        } else if (meta == intop && isformedtop && (meta != inbot || !isformedbot)) {
            return 18;
        } else {
            return 0;
        }
    }

}
