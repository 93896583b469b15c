/*
 * Defines the Tz and Tzclear command literals. Both are gated on the blockmemory.timezone
 * permission and store or clear a timezone for the executing player through
 * BlockMemoryTimezones.setZone.
 */
package net.zalmebex.blockmemory.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.time.ZoneId;

import net.minecraft.class_1657;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.zalmebex.blockmemory.config.BlockMemoryPermissions;
import net.zalmebex.blockmemory.config.BlockMemoryTimezones;

final class TimezoneCommands {
    private TimezoneCommands() {}

    static LiteralArgumentBuilder<class_2168> timezone() {
        // Tz takes one greedy argument, so a zone id containing spaces reaches the handler whole
        // and is then trimmed.
        return class_2170.method_9247("Tz")
                .requires(source -> BlockMemoryPermissions.has(source, "blockmemory.timezone"))
                .then(class_2170.method_9244("zoneId", StringArgumentType.greedyString())
                        .suggests(BlockMemoryCommand.ZONE_SUGGESTIONS)
                        .executes(ctx -> {
                            // Each command acts on the executing player taken from the source, and
                            // the zone is saved under that player's method_5667 value.
                            class_1657 player = ctx.getSource().method_9207();
                            String zoneId = StringArgumentType.getString(ctx, "zoneId").trim();

                            // ZoneId.of is used only to validate. Its result is discarded and the
                            // trimmed text is stored exactly as typed, so region ids and offset
                            // forms such as +02:00 are both accepted. Any parse failure sends the
                            // example message, returns 0 and stores nothing.
                            try {
                                ZoneId.of(zoneId);
                            } catch (Exception ex) {
                                player.method_43496(class_2561.method_43470("Invalid timezone. Example: Europe/London or America/New_York"));
                                return 0;
                            }

                            BlockMemoryTimezones.setZone(player.method_5667(), zoneId);
                            player.method_43496(class_2561.method_43470("BlockMemory timezone set to: " + zoneId));
                            return 1;
                        })
                );
    }

    static LiteralArgumentBuilder<class_2168> clearTimezone() {
        return class_2170.method_9247("Tzclear")
                .requires(source -> BlockMemoryPermissions.has(source, "blockmemory.timezone"))
                .executes(ctx -> {
                    class_1657 player = ctx.getSource().method_9207();
                    // Clearing writes an empty string for the player through the same setZone
                    // call, with no validation.
                    BlockMemoryTimezones.setZone(player.method_5667(), "");
                    player.method_43496(class_2561.method_43470("BlockMemory timezone cleared."));
                    return 1;
                });
    }
}
