// Stand-in for com.mojang.brigadier.context.ParsedCommandNode (brigadier): not the real class; only what tc4modern calls.
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

/** A node of the command tree together with the part of the line it matched. */
public record ParsedCommandNode<S>(CommandNode<S> node, StringRange range) {
    public CommandNode<S> getNode() {
        return node;
    }

    public StringRange getRange() {
        return range;
    }
}
