// Stand-in for net.minecraft.network.chat.contents.TranslatableContents (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.network.chat.contents;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;

import java.util.Arrays;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A translation key with arguments. The text is the current {@link Language}'s string for the key (else the fallback,
 * else the key itself) with {@code %s} and {@code %1$s} replaced by the arguments; component arguments give their text.
 */
public class TranslatableContents implements ComponentContents {
    public static final Object[] NO_ARGS = new Object[0];
    public static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");

    public String key;
    public String fallback;
    public Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String getKey() {
        return key;
    }

    public String getFallback() {
        return fallback;
    }

    public Object[] getArgs() {
        return args;
    }

    @Override
    public String text() {
        Language language = Language.getInstance();
        String pattern = fallback != null ? language.getOrDefault(key, fallback) : language.getOrDefault(key);
        StringBuilder out = new StringBuilder();
        Matcher m = FORMAT.matcher(pattern);
        int next = 0;
        int end = 0;
        // Two cases differ from Minecraft's TranslatableContents. An argument index outside args
        // gives empty text here, and an unsupported specifier is copied as written. In Minecraft,
        // either case makes the whole looked-up string show unformatted.
        while (m.find()) {
            out.append(pattern, end, m.start());
            end = m.end();
            String type = m.group(2);
            if ("%".equals(type)) {
                out.append('%');
            } else if ("s".equals(type)) {
                int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                out.append(index >= 0 && index < args.length ? argText(args[index]) : "");
            } else {
                out.append(m.group());
            }
        }
        return out.append(pattern.substring(end)).toString();
    }

    public static String argText(Object arg) {
        return arg instanceof FormattedText t ? t.getString() : String.valueOf(arg);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof TranslatableContents t && key.equals(t.key) && Objects.equals(fallback, t.fallback)
                && Arrays.equals(args, t.args);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, fallback, Arrays.hashCode(args));
    }

    @Override
    public String toString() {
        return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
    }
}
