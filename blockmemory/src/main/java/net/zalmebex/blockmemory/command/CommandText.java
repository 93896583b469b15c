/*
 * Small builders for the styled chat text used across BlockMemory commands: a prefixed title,
 * label and value fields, muted lines, clickable buttons and help entries. The text builders
 * return class_5250 values that callers can append to. inDimension is a guard that checks whether
 * the source is in a record's dimension.
 */
package net.zalmebex.blockmemory.command;

public final class CommandText {
    private CommandText() {
    }

    public static net.minecraft.class_5250 title(String text) {
        return net.minecraft.class_2561.method_43470("[BlockMemory] " + text)
                .method_27695(net.minecraft.class_124.field_1065, net.minecraft.class_124.field_1067);
    }

    /**
     * String.valueOf makes a null value print as "null" instead of throwing.
     */
    public static net.minecraft.class_5250 field(String label, Object value) {
        return net.minecraft.class_2561.method_43470(label + ": ").method_27692(net.minecraft.class_124.field_1075)
                .method_10852(net.minecraft.class_2561.method_43470(String.valueOf(value)).method_27692(net.minecraft.class_124.field_1068));
    }

    public static net.minecraft.class_5250 muted(String text) {
        return net.minecraft.class_2561.method_43470(text).method_27692(net.minecraft.class_124.field_1080);
    }

    /**
     * The command string is used twice: as the click value under action field_11750 and as the
     * hover text.
     */
    public static net.minecraft.class_5250 button(String label, String command) {
        return net.minecraft.class_2561.method_43470("[" + label + "]")
                .method_27694(style -> style.method_10977(net.minecraft.class_124.field_1075)
                        .method_10958(new net.minecraft.class_2558(net.minecraft.class_2558.class_2559.field_11750, command))
                        .method_10949(new net.minecraft.class_2568(net.minecraft.class_2568.class_5247.field_24342,
                                net.minecraft.class_2561.method_43470(command))));
    }

    /**
     * The click value is the suggestion cut before its first '<' or '[', whichever comes earlier,
     * while the hover shows the whole suggestion. For example, "/bm Summary [time] <pos>" gives
     * "/bm Summary ", keeping the trailing space; a suggestion with neither character is used in
     * full.
     */
    public static net.minecraft.class_5250 help(String label, String suggestion, String description) {
        int cut = suggestion.length();
        for (char c : new char[] {'<', '['}) {
            int i = suggestion.indexOf(c);
            if (i >= 0) {
                cut = Math.min(cut, i);
            }
        }
        String text = suggestion.substring(0, cut);
        return net.minecraft.class_2561.method_43470(label).method_27692(net.minecraft.class_124.field_1075)
                .method_10852(net.minecraft.class_2561.method_43470(" - " + description).method_27692(net.minecraft.class_124.field_1068))
                .method_27694(style -> style
                        .method_10958(new net.minecraft.class_2558(net.minecraft.class_2558.class_2559.field_11745, text))
                        .method_10949(new net.minecraft.class_2568(net.minecraft.class_2568.class_5247.field_24342,
                                net.minecraft.class_2561.method_43470(suggestion))));
    }

    /**
     * Compares the identifier string of the source's level with the stored dimension text exactly.
     * On a mismatch it sends the error itself, so callers only need to return when it gives false.
     */
    public static boolean inDimension(net.minecraft.class_2168 source, String dimension) {
        if (source.method_9225().method_27983().method_29177().toString().equals(dimension)) {
            return true;
        }
        source.method_9213(net.minecraft.class_2561.method_43470("[BlockMemory] This record belongs to " + dimension + ". Return to that dimension or run a new investigation."));
        return false;
    }
}
