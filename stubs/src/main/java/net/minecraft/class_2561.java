// Stand-in for Minecraft's Text (class_2561; not served by any registry): written from BlockMemory's callers.
package net.minecraft;

import com.mojang.brigadier.Message;

public interface class_2561 extends Message {
    /** A plain literal text. */
    static class_5250 method_43470(String content) {
        return new class_5250(content);
    }

    /** A mutable copy. */
    class_5250 method_27661();
}
