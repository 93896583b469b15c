/*
 * Implements a staff-only item that, when used on a block, reports how players have been present
 * in that block's chunk. It builds a dimension-and-chunk key and scans the per-player presence map
 * in BlockMemoryData for that key. It sums visits and time across players and keeps the latest
 * last-seen timestamp, then outputs a summary line to the using player. When the user is sneaking
 * it also lists up to five players, newest first, each with a clickable shortened UUID. The two
 * private formatters turn millisecond values into compact text for both views.
 */
package net.zalmebex.blockmemory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class PresenceWandItem extends Item {

    /**
     * Caps the sneak breakdown; with 7 matching players, 5 lines are listed and "(+2 more)"
     * follows.
     */
    private static final int MAX_LINES_SNEAK = 5;

    public PresenceWandItem(Properties properties) {
        super(properties);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // Adds one grey descriptive line ahead of the superclass's own tooltip entries.
        tooltip.add(
            Component.m_237113_("Shows contextual player presence in chunks")
                .m_130940_(ChatFormatting.GRAY)
        );
        super.m_7373_(stack, level, tooltip, flag);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        // When the level's f_46443_ flag is set the method returns SUCCESS at once, so the
        // ServerLevel cast and the data lookup below run only when that flag is clear.
        if (context.m_43725_().f_46443_) return InteractionResult.SUCCESS;

        Player player = context.m_43723_();
        if (player == null) return InteractionResult.SUCCESS;

        // Gate on the level-2 check; failing users get a dark red notice and FAIL, and no presence
        // data is read.
        if (!player.m_20310_(2)) {
            player.m_213846_(Component.m_237113_("Staff only.").m_130940_(ChatFormatting.DARK_RED));
            return InteractionResult.FAIL;
        }

        ServerLevel level = (ServerLevel) context.m_43725_();
        BlockPos pos = context.m_8083_();

        ChunkPos chunk = new ChunkPos(pos);
        String dim = level.m_46472_().m_135782_().toString();
        // The lookup key joins the dimension id and both chunk coordinates with "|", e.g. chunk
        // (3, -2) in dimension "d" gives "d|3|-2"; it must match the keys stored in the presence
        // maps or no rows will be found.
        String key = dim + "|" + chunk.f_45578_ + "|" + chunk.f_45579_;

        BlockMemoryData data = BlockMemoryData.get(level);

        boolean sneak = player.m_6144_();
        long now = System.currentTimeMillis();

        // Header
        player.m_213846_(Component.m_237113_("========== Presence ==========").m_130940_(ChatFormatting.GOLD));

        // Aggregate across players for this chunk
        long totalVisits = 0;
        // Totals clamp each negative stored value to zero; latestSeen starts at 0, which formatAgo
        // prints as UNKNOWN if no entry has a positive timestamp.
        long totalTimeMillis = 0;
        long latestSeen = 0;

        List<Row> rows = new ArrayList<>();

        for (Map.Entry<UUID, Map<String, BlockMemoryData.PresenceChunkData>> entry : data.presenceByPlayer.entrySet()) {
            UUID playerId = entry.getKey();
            Map<String, BlockMemoryData.PresenceChunkData> chunks = entry.getValue();
            // Players with a null chunk map or no entry for this key are skipped and add nothing
            // to the totals.
            if (chunks == null) continue;

            BlockMemoryData.PresenceChunkData d = chunks.get(key);
            if (d == null) continue;

            totalVisits += Math.max(0, d.visits);
            totalTimeMillis += Math.max(0, d.timeMillis);
            latestSeen = Math.max(latestSeen, d.lastSeenMillis);

            // Falls back to "UNKNOWN" when the level lookup by UUID yields null.
            String name = Optional.ofNullable(level.m_46003_(playerId))
                .map(p -> p.m_7755_().getString())
                .orElse("UNKNOWN");

            rows.add(new Row(playerId, name, d));
        }

        // With no matching entries, emit the empty-chunk line and the disclaimer and stop,
        // skipping the summary and breakdown.
        if (rows.isEmpty()) {
            player.m_213846_(Component.m_237113_("Chunk " + chunk.f_45578_ + ", " + chunk.f_45579_ + " | No recorded presence")
                .m_130940_(ChatFormatting.DARK_GRAY));
            player.m_213846_(Component.m_237113_("Presence ≠ intent. AFK counts. Context only.")
                .m_130940_(ChatFormatting.DARK_GRAY));
            return InteractionResult.CONSUME;
        }

        // One-line chunk summary
        Component summary = Component.m_237113_("Chunk " + chunk.f_45578_ + ", " + chunk.f_45579_)
            .m_130940_(ChatFormatting.GRAY)
            .m_7220_(Component.m_237113_(" | Visits: ").m_130940_(ChatFormatting.GRAY))
            .m_7220_(Component.m_237113_(String.valueOf(totalVisits)).m_130940_(ChatFormatting.AQUA))
            .m_7220_(Component.m_237113_(" | Time: ").m_130940_(ChatFormatting.GRAY))
            .m_7220_(Component.m_237113_(formatDuration(totalTimeMillis)).m_130940_(ChatFormatting.GREEN))
            .m_7220_(Component.m_237113_(" | Last seen: ").m_130940_(ChatFormatting.GRAY))
            .m_7220_(Component.m_237113_(formatAgo(now, latestSeen)).m_130940_(ChatFormatting.LIGHT_PURPLE));

        player.m_213846_(summary);

        if (sneak) {
            // Sort newest first
            rows.sort(Comparator.comparingLong((Row r) -> r.d.lastSeenMillis).reversed());

            player.m_213846_(Component.m_237113_("Top visitors:").m_130940_(ChatFormatting.DARK_GRAY));

            int lines = 0;
            for (Row r : rows) {
                if (lines >= MAX_LINES_SNEAK) break;

                MutableComponent nameComp = Component.m_237113_(r.name).m_130940_(ChatFormatting.YELLOW);

                String full = r.id.toString();
                // UUID text is 36 characters, so this keeps its first 8 plus an ellipsis, e.g.
                // "123e4567…"; the full string is what gets copied on click and shown on hover.
                String shortUuid = full.length() >= 8 ? full.substring(0, 8) + "…" : full + "…";
                MutableComponent idComp = Component.m_237113_(" [" + shortUuid + "]")
                    .m_130938_(style -> style
                        .m_131140_(ChatFormatting.DARK_GRAY)
                        .m_131142_(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, full))
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                            Component.m_237113_("UUID: " + full + "\nClick to copy"))));

                nameComp.m_7220_(idComp);

                Component line = nameComp
                    .m_7220_(Component.m_237113_(" | Visits: ").m_130940_(ChatFormatting.GRAY))
                    .m_7220_(Component.m_237113_(String.valueOf(r.d.visits)).m_130940_(ChatFormatting.AQUA))
                    .m_7220_(Component.m_237113_(" | Time: ").m_130940_(ChatFormatting.GRAY))
                    .m_7220_(Component.m_237113_(formatDuration(r.d.timeMillis)).m_130940_(ChatFormatting.GREEN))
                    .m_7220_(Component.m_237113_(" | Last seen: ").m_130940_(ChatFormatting.GRAY))
                    .m_7220_(Component.m_237113_(formatAgo(now, r.d.lastSeenMillis)).m_130940_(ChatFormatting.LIGHT_PURPLE));

                player.m_213846_(line);
                lines++;
            }

            if (rows.size() > MAX_LINES_SNEAK) {
                player.m_213846_(
                    Component.m_237113_("(+" + (rows.size() - MAX_LINES_SNEAK) + " more)")
                        .m_130940_(ChatFormatting.DARK_GRAY)
                );
            }
        } else {
            player.m_213846_(Component.m_237113_("(Sneak for player breakdown)").m_130940_(ChatFormatting.DARK_GRAY));
        }

        player.m_213846_(Component.m_237113_("Presence ≠ intent. AFK counts. Context only.")
            .m_130940_(ChatFormatting.DARK_GRAY));

        return InteractionResult.CONSUME;
    }

    /**
     * Whole minutes below a day, then days and hours from there on. E.g. 90,061,000 ms gives
     * s=90061, m=1501, h=25, d=1, then m=1 and h=1 after the modulo steps, so "1d 1h". Zero,
     * negative or sub-minute input yields "0m".
     */
    private static String formatDuration(long millis) {
        if (millis <= 0) return "0m";
        long s = millis / 1000L;
        long m = s / 60L;
        long h = m / 60L;
        long d = h / 24L;
        m %= 60L;
        h %= 24L;
        if (d > 0) return d + "d " + h + "h";
        if (h > 0) return h + "h " + m + "m";
        return m + "m";
    }

    /**
     * Non-positive timestamps print UNKNOWN, and a timestamp after now clamps to "0s ago". Units
     * truncate: a 3,700,000 ms gap gives s=3700, m=61, h=1, so "1h ago".
     */
    private static String formatAgo(long nowMillis, long lastSeenMillis) {
        if (lastSeenMillis <= 0) return "UNKNOWN";
        long diff = Math.max(0L, nowMillis - lastSeenMillis);
        long s = diff / 1000L;

        if (s < 60) return s + "s ago";
        long m = s / 60L;
        if (m < 60) return m + "m ago";
        long h = m / 60L;
        if (h < 24) return h + "h ago";
        long d = h / 24L;
        return d + "d ago";
    }

    /**
     * Pairs a player's UUID and resolved name with that player's entry for this chunk, so the
     * sneak list can sort and print them together.
     */
    private static class Row {
        final UUID id;
        final String name;
        final BlockMemoryData.PresenceChunkData d;

        Row(UUID id, String name, BlockMemoryData.PresenceChunkData d) {
            this.id = id;
            this.name = name;
            this.d = d;
        }
    }
}
