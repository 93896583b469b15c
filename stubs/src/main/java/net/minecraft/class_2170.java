// Stand-in for Minecraft's CommandManager (class_2170; not served by any registry): the command tree with the
// vanilla /setblock and /fill, and Fabric's command registration when it is made.
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;

import org.slf4j.LoggerFactory;

public class class_2170 {
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();

    public class_2170() {
        // Only a block id is read, with no block state properties and none of the destroy, keep or
        // replace modes that Minecraft's /setblock takes.
        dispatcher.register(method_9247("setblock").requires(source -> source.hasPermissionLevel(2))
                .then(method_9244("pos", class_2262.method_9698())
                        .then(method_9244("block", StringArgumentType.greedyString())
                                .executes(ctx -> fill(ctx, "pos", "pos")))));
        // No volume limit is checked, whereas Minecraft's /fill refuses a box above its size
        // limit.
        dispatcher.register(method_9247("fill").requires(source -> source.hasPermissionLevel(2))
                .then(method_9244("from", class_2262.method_9698())
                        .then(method_9244("to", class_2262.method_9698())
                                .then(method_9244("block", StringArgumentType.greedyString())
                                        .executes(ctx -> fill(ctx, "from", "to"))))));
        // The environment is always DEDICATED here, whereas the game passes the one the server
        // actually runs in.
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, new class_7157(), class_5364.DEDICATED);
    }

    public static LiteralArgumentBuilder<class_2168> method_9247(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<class_2168, T> method_9244(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** Runs a parsed command; its errors go to the source, as the game reports them. */
    public int method_9249(ParseResults<class_2168> parse, String command) {
        class_2168 source = parse.getContext().getSource();
        try {
            return dispatcher.execute(parse);
        } catch (CommandSyntaxException e) {
            source.method_9213(class_2561.method_43470(e.getMessage()));
        } catch (RuntimeException e) {
            LoggerFactory.getLogger(class_2170.class).error("Command exception: /{}", command, e);
            source.method_9213(class_2561.method_43470("An unexpected error occurred trying to execute that command"));
        }
        return 0;
    }

    public int method_44252(class_2168 source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        return method_9249(dispatcher.parse(line, source), line);
    }

    /** Every block of the box from one corner to the other becomes the named block. */
    private static int fill(CommandContext<class_2168> ctx, String from, String to) throws CommandSyntaxException {
        class_2338 a = class_2262.method_9696(ctx, from);
        class_2338 b = class_2262.method_9696(ctx, to);
        String id = StringArgumentType.getString(ctx, "block");
        class_2960 blockId = class_2960.method_12829(id);
        if (blockId == null || !class_7923.field_41175.method_10235().contains(blockId)) {
            throw new SimpleCommandExceptionType(class_2561.method_43470("Unknown block type '" + id + "'")).create();
        }
        class_2680 state = class_7923.field_41175.method_10223(blockId).defaultState();
        class_3218 world = ctx.getSource().method_9225();
        int changed = 0;
        for (int x = Math.min(a.method_10263(), b.method_10263()); x <= Math.max(a.method_10263(), b.method_10263()); x++) {
            for (int y = Math.min(a.method_10264(), b.method_10264()); y <= Math.max(a.method_10264(), b.method_10264()); y++) {
                for (int z = Math.min(a.method_10260(), b.method_10260()); z <= Math.max(a.method_10260(), b.method_10260()); z++) {
                    if (world.method_30092(new class_2338(x, y, z), state, 2, 512)) {
                        changed++;
                    }
                }
            }
        }
        if (changed == 0) {
            throw new SimpleCommandExceptionType(class_2561.method_43470("No blocks were changed")).create();
        }
        // Both commands report this one message, whereas Minecraft's /setblock and /fill each word
        // their own.
        ctx.getSource().method_45068(class_2561.method_43470("Successfully changed " + changed + " block(s)"));
        return changed;
    }

    public enum class_5364 {
        DEDICATED
    }
}
