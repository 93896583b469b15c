// Stand-in for Minecraft's Style (class_2583; not served by any registry): written from BlockMemory's callers.
package net.minecraft;

/** Immutable; each with-method returns a new style. */
public final class class_2583 {
    /** The empty style. */
    public static final class_2583 field_24360 = new class_2583(null, null, null, null, null);

    private final class_124 color;
    private final Boolean bold;
    private final Boolean italic;
    private final class_2558 clickEvent;
    private final class_2568 hoverEvent;

    private class_2583(class_124 color, Boolean bold, Boolean italic, class_2558 clickEvent, class_2568 hoverEvent) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    public class_2583 method_10977(class_124 color) {
        return new class_2583(color, bold, italic, clickEvent, hoverEvent);
    }

    public class_2583 method_10982(Boolean bold) {
        return new class_2583(color, bold, italic, clickEvent, hoverEvent);
    }

    public class_2583 method_10958(class_2558 clickEvent) {
        return new class_2583(color, bold, italic, clickEvent, hoverEvent);
    }

    public class_2583 method_10949(class_2568 hoverEvent) {
        return new class_2583(color, bold, italic, clickEvent, hoverEvent);
    }

    class_2558 clickEvent() {
        return clickEvent;
    }

    /** BOLD and ITALIC set their flag; every other formatting is a color. */
    class_2583 withFormatting(class_124 formatting) {
        return switch (formatting) {
            case field_1067 -> method_10982(true);
            case field_1056 -> new class_2583(color, bold, true, clickEvent, hoverEvent);
            default -> method_10977(formatting);
        };
    }
}
