// Stand-in for Minecraft's BlockPosArgumentType (class_2262; not served by any registry): "x y z", each a whole
// number or ~ / ~n relative to the source.
package net.minecraft;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

public class class_2262 implements ArgumentType<class_2267> {
    public static class_2262 method_9698() {
        return new class_2262();
    }

    @Override
    public class_2267 parse(StringReader reader) throws CommandSyntaxException {
        int[] values = new int[3];
        boolean[] relative = new boolean[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                if (!reader.canRead() || reader.peek() != ' ') {
                    throw new SimpleCommandExceptionType(class_2561.method_43470("Incomplete (expected 3 coordinates)"))
                            .createWithContext(reader);
                }
                reader.skip();
            }
            // No ^ local coordinates are read, though Minecraft accepts them, and a relative
            // offset must be a whole number here, where Minecraft allows fractions.
            relative[i] = reader.canRead() && reader.peek() == '~';
            if (relative[i]) {
                reader.skip();
            }
            values[i] = relative[i] && (!reader.canRead() || reader.peek() == ' ') ? 0 : reader.readInt();
        }
        return new class_2267(values[0], relative[0], values[1], relative[1], values[2], relative[2]);
    }

    public static class_2338 method_48299(CommandContext<class_2168> ctx, String name) {
        return ctx.getArgument(name, class_2267.class).toBlockPos(ctx.getSource());
    }

    public static class_2338 method_9696(CommandContext<class_2168> ctx, String name) throws CommandSyntaxException {
        class_2338 pos = method_48299(ctx, name);
        // Only loading is checked, whereas Minecraft also rejects a position beyond the world's
        // build height with its own error.
        if (!ctx.getSource().method_9225().method_22340(pos)) {
            throw new SimpleCommandExceptionType(class_2561.method_43470("That position is not loaded")).create();
        }
        return pos;
    }
}
