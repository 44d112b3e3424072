// Stand-in for com.mojang.brigadier.context.CommandContext (brigadier): not the real class; only what tc4modern calls.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

import java.util.List;
import java.util.Map;

/** A parsed command line: its source, the argument values by name and the command to run. */
public class CommandContext<S> {
    public S source;
    public String input;
    /**
     * Raw values here, not brigadier's ParsedArgument wrappers.
     */
    public Map<String, Object> arguments;
    public Command<S> command;
    public CommandNode<S> rootNode;
    public List<ParsedCommandNode<S>> nodes;
    public StringRange range;

    public CommandContext(S source, String input, Map<String, Object> arguments, Command<S> command, CommandNode<S> rootNode,
                          List<ParsedCommandNode<S>> nodes, StringRange range) {
        this.source = source;
        this.input = input;
        this.arguments = arguments;
        this.command = command;
        this.rootNode = rootNode;
        this.nodes = nodes;
        this.range = range;
    }

    public CommandContext<S> copyFor(S source) {
        // Always makes a new context; brigadier returns this same context when the source is
        // unchanged.
        return new CommandContext<>(source, input, arguments, command, rootNode, nodes, range);
    }

    public S getSource() {
        return source;
    }

    /** The value of the named argument; throws IllegalArgumentException if it is absent or of another type. */
    @SuppressWarnings("unchecked")
    public <V> V getArgument(String name, Class<V> clazz) {
        Object value = arguments.get(name);
        if (value == null) {
            throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        }
        Class<?> boxed = clazz.isPrimitive() ? boxed(clazz) : clazz;
        if (!boxed.isInstance(value)) {
            throw new IllegalArgumentException("Argument '" + name + "' is defined as " + value.getClass().getSimpleName()
                    + ", not " + clazz);
        }
        return (V) value;
    }

    /**
     * Only five primitives are mapped; byte, short and char come back unboxed, unlike brigadier's
     * table of all eight.
     */
    public static Class<?> boxed(Class<?> primitive) {
        if (primitive == int.class) return Integer.class;
        if (primitive == double.class) return Double.class;
        if (primitive == float.class) return Float.class;
        if (primitive == long.class) return Long.class;
        if (primitive == boolean.class) return Boolean.class;
        return primitive;
    }

    public String getInput() {
        return input;
    }

    public Command<S> getCommand() {
        return command;
    }

    public CommandNode<S> getRootNode() {
        return rootNode;
    }

    public List<ParsedCommandNode<S>> getNodes() {
        return nodes;
    }

    public StringRange getRange() {
        return range;
    }

    public boolean hasNodes() {
        return !nodes.isEmpty();
    }
}
