/*
 * Registers the Blockmemory command root, whose canUseBlockMemory check gates every subcommand.
 * Subtrees built by other command classes are attached to it, next to the inline Queue, Doctor and
 * Scan nodes. The class also holds two package-level suggestion providers: time-zone ids, and a
 * list built from method_3858. It ends with thin pass-throughs to ScanCommands and QueueCommands.
 */
package net.zalmebex.blockmemory.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.logging.LogUtils;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_3222;
import net.zalmebex.blockmemory.config.BlockMemoryPermissions;
import net.zalmebex.blockmemory.scan.ScanCommands;
import net.zalmebex.blockmemory.search.SearchCommands;

import org.slf4j.Logger;

public class BlockMemoryCommand {
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Built once when the class loads. Sorting makes suggestions appear in alphabetical order.
     */
    private static final List<String> ZONES = buildZones();

    /**
     * getAvailableZoneIds returns a Set, so the ids are copied into a new ArrayList that can be
     * sorted in place.
     */
    private static List<String> buildZones() {
        List<String> list = new ArrayList<>(ZoneId.getAvailableZoneIds());
        Collections.sort(list);
        return list;
    }

    /**
     * Case-insensitive prefix match against the typed text. At most 80 suggestions are sent, so an
     * empty prefix does not send every zone id.
     */
    static final SuggestionProvider<class_2168> ZONE_SUGGESTIONS = (context, builder) -> {
        // Lower-casing both sides makes the match case-insensitive. For example, "america/n"
        // matches "America/New_York". An empty remainder matches every zone, which the cap below
        // limits.
        String remaining = builder.getRemaining().toLowerCase();
        int added = 0;
        for (String zone : ZONES) {
            if (!zone.toLowerCase().startsWith(remaining)) continue;
            builder.suggest(zone);
            // The counter goes up only when a suggestion is added. The 80th match is still
            // suggested, and the loop stops right after it. Zones that fail the prefix test never
            // count.
            if (++added >= 80) break;
        }
        return builder.buildFuture();
    };

    /**
     * Arrays.asList wraps the array from method_3858 as a fixed-size list view without copying it.
     * class_2172.method_9265 then takes that list together with the builder.
     */
    static final SuggestionProvider<class_2168> ONLINE_PLAYER_SUGGESTIONS =
        (context, builder) -> class_2172.method_9265(
            Arrays.asList(context.getSource().method_9211().method_3858()), builder);

	/**
	 * The root literal is matched case-sensitively by Brigadier. Its requires check gates every
	 * subcommand. Queue and Scan add their own permission, so they need both; Doctor needs only
	 * the root permission.
	 */
	public static void register(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("Blockmemory")
            .requires(BlockMemoryPermissions::canUseBlockMemory)

            .then(InvestigationCommandTree.buildInspect())

            .then(InvestigationCommandTree.buildInspectAdditional())

            .then(InvestigationCommandTree.buildHistory())

            .then(SearchCommands.build())

            .then(InvestigationCommandTree.buildPlayer())

            .then(class_2170.method_9247("Queue")
                .requires(s -> BlockMemoryPermissions.has(s, "blockmemory.queue"))
                .executes(ctx -> QueueCommands.showQueue(ctx.getSource())))

            .then(AuditCommands.build())

            .then(HistoryCommands.journal())

            .then(HistoryCommands.containers())

            .then(HistoryCommands.machines())

            .then(HistoryCommands.monitors())

            .then(VisualCommands.build())

            .then(DataCommands.build())

            .then(class_2170.method_9247("Doctor")
                .executes(ctx -> DoctorCommands.runDoctor(ctx.getSource())))

            .then(class_2170.method_9247("Scan")
                .requires(s -> BlockMemoryPermissions.has(s, "blockmemory.scan"))
                .executes(ctx -> scan(ctx.getSource(), 1))
                .then(class_2170.method_9244("radius", IntegerArgumentType.integer(1, 20))
                    .executes(ctx -> scan(ctx.getSource(),
                        IntegerArgumentType.getInteger(ctx, "radius")))))

            .then(AreaCommandTree.build())

            .then(BlockNoteCommands.note())

            .then(BlockNoteCommands.clearNote())

            .then(AlertCommands.build())

            .then(IncidentCommands.build())

            .then(TimezoneCommands.timezone())

            .then(TimezoneCommands.clearTimezone())

            .then(HelpCommands.build())
        );
	}

    /**
     * radius is already within 1..20 from the argument type, or 1 when omitted.
     */
    private static int scan(class_2168 source, int radius) throws CommandSyntaxException {
        // Does no clamping of its own and returns ScanCommands.scan's result as the command
        // result.
        return ScanCommands.scan(source, radius);
    }

    public static void sendQueueJoinNotice(class_3222 player) {
        // Public pass-through that adds no checks of its own.
        QueueCommands.sendQueueJoinNotice(player);
    }
}
