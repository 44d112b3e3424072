// Stand-in for net.minecraft.data.PackOutput (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.data;

import java.nio.file.Path;

/** The root folder of generated pack files. */
public class PackOutput {
    public final Path outputFolder;

    public PackOutput(Path outputFolder) {
        this.outputFolder = outputFolder;
    }

    public Path getOutputFolder() {
        return outputFolder;
    }
}
