/*
 * Builds the Visual command tree and hands its requests to VisualHistory. The tree is open only to
 * sources that hold both the visual view and the investigation view permissions. Start opens a
 * session with optional minutes and radius, and five literal controls each pass their own name to
 * VisualHistory.control.
 */
package net.zalmebex.blockmemory.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.zalmebex.blockmemory.config.BlockMemoryPermissions;
import net.zalmebex.blockmemory.history.VisualHistory;

public final class VisualCommands {
    private VisualCommands() {}

    public static LiteralArgumentBuilder<class_2168> build() {
        LiteralArgumentBuilder<class_2168> root = class_2170.method_9247("Visual")
                .requires(source -> BlockMemoryPermissions.has(source, "blockmemory.visual.view")
                        && BlockMemoryPermissions.has(source, "blockmemory.investigation.view"))
                .then(class_2170.method_9247("Start")
                        .executes(context -> VisualHistory.start(context.getSource(), 60, 16))
                        .then(class_2170.method_9244("minutes", IntegerArgumentType.integer(1, 10080))
                                .executes(context -> VisualHistory.start(
                                        context.getSource(),
                                        IntegerArgumentType.getInteger(context, "minutes"),
                                        16
                                ))
                                .then(class_2170.method_9244("radius", IntegerArgumentType.integer(1, 32))
                                        .executes(context -> VisualHistory.start(
                                                context.getSource(),
                                                IntegerArgumentType.getInteger(context, "minutes"),
                                                IntegerArgumentType.getInteger(context, "radius")
                                        )))));

        // Each loop iteration captures its own action value, so Next passes "Next", Stop passes
        // "Stop", and so on. The literal's text is exactly the string control receives, so
        // renaming a literal also changes the action name passed on.
        for (String action : new String[] {"Next", "Previous", "Play", "Pause", "Stop"}) {
            root.then(class_2170.method_9247(action)
                    .executes(context -> VisualHistory.control(context.getSource(), action)));
        }

        return root;
    }
}
