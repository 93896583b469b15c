// Stand-in for Minecraft's MutableText (class_5250; not served by any registry): written from BlockMemory's callers.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;

/** A literal content, a style and siblings; getString is the content followed by each sibling's string. */
public class class_5250 implements class_2561 {
    private final String content;
    private class_2583 style = class_2583.field_24360;
    private final List<class_2561> siblings = new ArrayList<>();

    class_5250(String content) {
        this.content = Objects.requireNonNull(content, "content");
    }

    @Override
    public class_5250 method_27661() {
        class_5250 copy = new class_5250(content);
        copy.style = style;
        copy.siblings.addAll(siblings);
        return copy;
    }

    public class_5250 method_10852(class_2561 sibling) {
        siblings.add(Objects.requireNonNull(sibling, "sibling"));
        return this;
    }

    public class_5250 method_27692(class_124 formatting) {
        style = style.withFormatting(formatting);
        return this;
    }

    public class_5250 method_27695(class_124... formattings) {
        for (class_124 formatting : formattings) style = style.withFormatting(formatting);
        return this;
    }

    public class_5250 method_27694(UnaryOperator<class_2583> edit) {
        style = edit.apply(style);
        return this;
    }

    /** The text as a client shows it, each button followed by the command a click on it runs. */
    public String render() {
        StringBuilder sb = new StringBuilder(content);
        for (class_2561 sibling : siblings) sb.append(sibling instanceof class_5250 text ? text.render() : sibling.getString());
        String command = style.clickEvent() == null ? null : style.clickEvent().command();
        return command == null ? sb.toString() : sb.append('(').append(command).append(')').toString();
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(content);
        for (class_2561 sibling : siblings) sb.append(sibling.getString());
        return sb.toString();
    }
}
