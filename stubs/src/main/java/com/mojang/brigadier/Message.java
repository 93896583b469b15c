// Stand-in for Brigadier's Message (not served by any registry): written from BlockMemory's callers.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
