// Stand-in for Minecraft's ClickEvent (class_2558; not served by any registry): written from BlockMemory's callers.
package net.minecraft;

public class class_2558 {
    private final class_2559 action;
    private final String value;

    public class_2558(class_2559 action, String value) {
        this.action = action;
        this.value = value;
    }

    /** The command a click runs, or null for other actions. */
    String command() {
        return action == class_2559.field_11750 ? value : null;
    }

    /** ClickEvent.Action. */
    public enum class_2559 {
        /** RUN_COMMAND */ field_11750,
        /** SUGGEST_COMMAND */ field_11745,
        /** COPY_TO_CLIPBOARD */ field_21462
    }
}
