// Stand-in for Minecraft's HoverEvent (class_2568; not served by any registry): written from BlockMemory's callers.
package net.minecraft;

public class class_2568 {
    private final class_5247<?> action;
    private final Object contents;

    public <T> class_2568(class_5247<T> action, T contents) {
        this.action = action;
        this.contents = contents;
    }

    /** HoverEvent.Action, typed by what it shows. */
    public static final class class_5247<T> {
        /** SHOW_TEXT */
        public static final class_5247<class_2561> field_24342 = new class_5247<>();
        /** SHOW_ITEM */
        public static final class_5247<class_5249> field_24343 = new class_5247<>();

        private class_5247() {
        }
    }

    /** HoverEvent.ItemStackContent: the stack shown. */
    public static class class_5249 {
        private final class_1799 stack;

        public class_5249(class_1799 stack) {
            this.stack = stack;
        }
    }
}
