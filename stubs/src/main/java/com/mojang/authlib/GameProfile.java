// Stand-in for com.mojang.authlib.GameProfile (authlib): not the real class; only what tc4modern calls.
package com.mojang.authlib;

import java.util.Objects;
import java.util.UUID;

/** A player's id and name. */
public class GameProfile {
    /**
     * Public and writable here; the real class keeps id and name private and final.
     */
    public UUID id;
    public String name;

    public GameProfile(UUID id, String name) {
        this.id = Objects.requireNonNull(id, "Profile ID must not be null");
        this.name = Objects.requireNonNull(name, "Profile name must not be null");
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof GameProfile p && id.equals(p.id) && name.equals(p.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }

    @Override
    public String toString() {
        return "GameProfile{id=" + id + ", name='" + name + "'}";
    }
}
