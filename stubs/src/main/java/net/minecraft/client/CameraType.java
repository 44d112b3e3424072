// Stand-in for net.minecraft.client.CameraType (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client;

public enum CameraType {
    FIRST_PERSON(true, false),
    THIRD_PERSON_BACK(false, false),
    THIRD_PERSON_FRONT(false, true);

    public final boolean firstPerson;
    public final boolean mirrored;

    CameraType(boolean firstPerson, boolean mirrored) {
        this.firstPerson = firstPerson;
        this.mirrored = mirrored;
    }

    public boolean isFirstPerson() {
        return firstPerson;
    }

    public boolean isMirrored() {
        return mirrored;
    }

    public CameraType cycle() {
        return values()[(ordinal() + 1) % values().length];
    }
}
