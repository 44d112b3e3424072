/*
 * Registers a single lookup with AspectContainers that wraps the mod's essentia-holding block
 * entities in Container adapters. The instanceof branches are tried in order, and the first match
 * returns an anonymous Base subclass that reads and writes that tile's own state directly; any
 * other tile yields null. Base supplies capacity and the extract and inject flags and refuses all
 * input by default, so extract-only adapters override only getAspects and take. Most adapters call
 * the tile's changed or sync method after a successful change.
 */
package dev.dalmetec.tc4modern;

import dev.dalmetec.tc4modern.api.AspectContainers;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.common.tiles.essentia.VoidJarState;

/**
 * Registers the mod's own essentia holders with {@link AspectContainers}.
 */
final class AspectContainerHosts {
    private AspectContainerHosts() {}

    static void register() {
        AspectContainers.register(tile -> {
            if (tile instanceof WardedJarEntity jar) {
                // Warded jars hold up to 64 and allow both extraction and injection.
                return new Base(64, true, true) {
                    @Override
                    public AspectList getAspects() {
                        AspectList l = new AspectList();
                        // An empty list is returned unless an aspect is set and the amount is
                        // positive.
                        if (jar.state.aspect != null && jar.state.amount > 0)
                            l.add(jar.state.aspect, jar.state.amount);
                        return l;
                    }

                    @Override
                    public boolean accepts(Aspect a) {
                        // A jar already holding essentia accepts only that same aspect; an empty
                        // jar defers to its state.
                        return jar.state.amount > 0 && jar.state.aspect != null
                                ? a == jar.state.aspect : jar.state.doesContainerAccept(a);
                    }

                    @Override
                    public boolean take(Aspect a, int n) {
                        if (!jar.state.takeFromContainer(a, n))
                            return false;
                        jar.changed();
                        return true;
                    }

                    @Override
                    public int add(Aspect a, int n) {
                        // The state's result goes straight back to the caller; changed() runs only
                        // when r differs from n, which is read as nothing being stored.
                        int r = jar.state.addToContainer(a, n);
                        if (r != n)
                            jar.changed();
                        return r;
                    }

                    @Override
                    public boolean voids() {
                        // Only void-jar states report voiding; all other adapters keep the
                        // interface default.
                        return jar.state instanceof VoidJarState;
                    }
                };
            }
            if (tile instanceof EssentiaReservoir.ReservoirEntity r) {
                // Reservoirs take any aspect up to 256 and delegate take and add directly;
                // getAspects hands out a copy so callers cannot alter the stored list.
                return new Base(256, true, true) {
                    @Override
                    public AspectList getAspects() {
                        return r.essentia.copy();
                    }

                    @Override
                    public boolean accepts(Aspect a) {
                        return true;
                    }

                    @Override
                    public boolean take(Aspect a, int n) {
                        return r.takeFromContainer(a, n);
                    }

                    @Override
                    public int add(Aspect a, int n) {
                        return r.addToContainer(a, n);
                    }
                };
            }
            if (tile instanceof AlembicEntity al) {
                // Alembics are extract-only with capacity 32 and report at most their one stored
                // aspect.
                return new Base(32, true, false) {
                    @Override
                    public AspectList getAspects() {
                        AspectList l = new AspectList();
                        if (al.state.aspect != null && al.state.amount > 0)
                            l.add(al.state.aspect, al.state.amount);
                        return l;
                    }

                    @Override
                    public boolean take(Aspect a, int n) {
                        if (!al.state.takeFromContainer(a, n))
                            return false;
                        al.changed();
                        return true;
                    }
                };
            }
            if (tile instanceof EssentiaBufferEntity b) {
                // Buffers are extract-only; take refuses a short request outright, so asking for 5
                // when 3 are held returns false and removes nothing.
                return new Base(8, true, false) {
                    @Override
                    public AspectList getAspects() {
                        return b.state.aspects.copy();
                    }

                    @Override
                    public boolean take(Aspect a, int n) {
                        if (b.state.aspects.getAmount(a) < n)
                            return false;
                        b.state.aspects.remove(a, n);
                        b.sync();
                        return true;
                    }
                };
            }
            // Crystalizer machines skip this branch; the others expose their pending output as one
            // unit of one aspect.
            if (tile instanceof AlchemyMachineEntity m && !m.state.crystalizer) {
                return new Base(0, true, false) {
                    @Override
                    public AspectList getAspects() {
                        AspectList l = new AspectList();
                        if (m.state.output != null)
                            l.add(m.state.output, 1);
                        return l;
                    }

                    @Override
                    public boolean take(Aspect a, int n) {
                        // Succeeds only for the current output aspect and a request of at most one
                        // unit, and clears the output entirely.
                        if (m.state.output != null && a == m.state.output && n <= 1) {
                            m.state.output = null;
                            m.changed();
                            return true;
                        }
                        return false;
                    }
                };
            }
            if (tile instanceof AdvancedFurnace.NozzleEntity nozzle) {
                return new Base(0, true, false) {
                    @Override
                    public AspectList getAspects() {
                        // Nozzles report the linked furnace core's aspects, or an empty list when
                        // no core is found.
                        AdvancedFurnace.CoreEntity f = nozzle.furnace();
                        return f == null ? new AspectList() : f.aspects.copy();
                    }

                    @Override
                    public boolean take(Aspect a, int n) {
                        return nozzle.take(a, n);
                    }
                };
            }
            // Null tells AspectContainers that this lookup does not handle the tile.
            return null;
        });
    }

    /** Convenience base: everything short of the contents themselves. */
    abstract static class Base implements AspectContainers.Container {
        final int capacity;
        final boolean extract;
        final boolean inject;

        Base(int capacity, boolean extract, boolean inject) {
            this.capacity = capacity;
            this.extract = extract;
            this.inject = inject;
        }

        public int capacity() {
            return capacity;
        }

        public boolean canExtract() {
            return extract;
        }

        public boolean canInject() {
            return inject;
        }

        /**
         * Refuses every aspect, which is the default for the extract-only adapters.
         */
        public boolean accepts(Aspect a) {
            return false;
        }

        /**
         * Returning n unchanged is the value the jar adapter treats as nothing stored, so
         * injection into these adapters is a no-op.
         */
        public int add(Aspect a, int n) {
            return n;
        }
    }
}
