// Stand-in for Minecraft's PosArgument (class_2267; not served by any registry): three typed coordinates,
// each absolute or relative (~) to where the command runs.
package net.minecraft;

public record class_2267(int x, boolean relativeX, int y, boolean relativeY, int z, boolean relativeZ) {
    public class_2338 toBlockPos(class_2168 source) {
        class_2338 at = class_2338.method_49638(source.method_9222());
        return new class_2338(relativeX ? at.method_10263() + x : x, relativeY ? at.method_10264() + y : y,
                relativeZ ? at.method_10260() + z : z);
    }
}
