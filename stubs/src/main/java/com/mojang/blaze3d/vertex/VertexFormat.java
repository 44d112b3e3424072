// Stand-in for com.mojang.blaze3d.vertex.VertexFormat (blaze3d): not the real class; only what tc4modern calls.
package com.mojang.blaze3d.vertex;

import java.util.List;

/** A vertex layout, known by name and the names of its elements. */
public class VertexFormat {
    public final String name;
    public final List<String> elements;

    public VertexFormat(String name, String... elements) {
        this.name = name;
        this.elements = List.of(elements);
    }

    public List<String> getElementAttributeNames() {
        return elements;
    }

    @Override
    public String toString() {
        return "VertexFormat" + elements;
    }

    public static enum Mode {
        LINES(4, 2, 2),
        LINE_STRIP(5, 2, 1),
        DEBUG_LINES(1, 2, 2),
        DEBUG_LINE_STRIP(3, 2, 1),
        TRIANGLES(4, 3, 3),
        TRIANGLE_STRIP(5, 3, 1),
        TRIANGLE_FAN(6, 3, 1),
        QUADS(4, 4, 4);

        public final int asGLMode;
        public final int primitiveLength;
        public final int primitiveStride;

        Mode(int asGLMode, int primitiveLength, int primitiveStride) {
            this.asGLMode = asGLMode;
            this.primitiveLength = primitiveLength;
            this.primitiveStride = primitiveStride;
        }
    }
}
