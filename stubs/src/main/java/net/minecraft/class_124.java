// Stand-in for Minecraft's Formatting (class_124; not served by any registry): written from BlockMemory's callers.
package net.minecraft;

/** Only the constants BlockMemory uses; all are colors except field_1067 (BOLD) and field_1056 (ITALIC). */
public enum class_124 {
    /** YELLOW */ field_1054,
    /** ITALIC */ field_1056,
    /** GREEN */ field_1060,
    /** RED */ field_1061,
    /** DARK_AQUA */ field_1062,
    /** DARK_GRAY */ field_1063,
    /** GOLD */ field_1065,
    /** BOLD */ field_1067,
    /** WHITE */ field_1068,
    /** AQUA */ field_1075,
    /** LIGHT_PURPLE */ field_1076,
    /** BLUE */ field_1078,
    /** DARK_RED */ field_1079,
    /** GRAY */ field_1080
}
