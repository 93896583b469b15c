/*
 * Records deaths from suffocation inside blocks and alerts staff in the same level.
 * onSuffocationDeath takes a direct placer from the stored block record at the death position.
 * Failing that, it takes a probable placer from PlacementContext's recent placements in the column
 * above. It also picks up to two assisters from recent placements at or next to that position. It
 * saves a SuffocationDeathRecord with a new incident id into BlockMemoryData. Unless that
 * incident's meta is silenced, it passes the names to notifyStaffSuffocation, which sends one chat
 * line to each player in the level who passes the level-2 check.
 */
package net.zalmebex.blockmemory.event;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.zalmebex.blockmemory.config.BlockMemoryEntityFilter;
import net.zalmebex.blockmemory.data.BlockMemoryData;

final class SuffocationIncidentCapture {

    private SuffocationIncidentCapture() {
    }

    static void onSuffocationDeath(LivingDeathEvent event) {
        if (!(event.getEntity().m_9236_() instanceof ServerLevel serverLevel)) return;

        // Check if death cause is "inWall" suffocation
        if (!event.getSource().m_19385_().equals("inWall")) return;

        LivingEntity victim = event.getEntity();

        // Filtered entities are dropped before any lookup, so they produce neither a record nor an
        // alert.
        if (BlockMemoryEntityFilter.shouldIgnore(victim)) return;

        BlockPos deathPos = victim.m_20183_();
        // One timestamp serves pruning, the window checks and the saved record, so all of them
        // agree on the same moment.
        long now = System.currentTimeMillis();
        BlockMemoryData data = BlockMemoryData.get(serverLevel);

        // Tier 1: direct lookup at the victim's block position
        BlockMemoryData.Entry directEntry = data.get(deathPos);
        UUID tier1 = null;
        if (directEntry != null && directEntry.uuid != null) {
            tier1 = directEntry.uuid;
        }

        // Tier 2: scan RECENT_PLACEMENTS for a block ABOVE the victim in the same column
        UUID probablePlacer = null;
        // Tier 2 runs only when tier 1 found nothing. The queue is walked oldest first and the
        // first match wins. For a death at y=64, a qualifying block at y=66 in the same x/z is
        // taken, while blocks at y=64 or y=71 are skipped.
        if (tier1 == null) {
            PlacementContext.pruneOldPlacements(now);
            for (PlacementContext.RecentPlacement rp : PlacementContext.RECENT_PLACEMENTS) {
                if (rp.level != serverLevel) continue;
                // Same column (x,z) and directly above victim (y = deathY+1..deathY+6)
                if (rp.pos.m_123341_() != deathPos.m_123341_() || rp.pos.m_123343_() != deathPos.m_123343_()) continue;
                if (rp.pos.m_123342_() <= deathPos.m_123342_()) continue;
                if (rp.pos.m_123342_() > deathPos.m_123342_() + 6) continue;
                if (now - rp.timeMillis > 30_000L) continue;
                if (serverLevel.m_46859_(rp.pos)) continue;
                // Only blocks in the tag or of the specific block type count
                BlockState state = serverLevel.m_8055_(rp.pos);
                if (!state.m_204336_(BlockTags.f_13029_) && !state.m_60713_(Blocks.f_49994_)) continue;
                // Heuristic: mark as probable placer
                probablePlacer = rp.placer;
                break;
            }
        }

        // Build assist list from RECENT_PLACEMENTS (same level, within 9s window, not the direct placer, radius 1)
        PlacementContext.pruneOldPlacements(now);
        List<UUID> assistants = new ArrayList<>();
        // Walks newest first, so when more than two placers qualify, the two most recent are kept.
        // The loop ends as soon as the cap is reached.
        Iterator<PlacementContext.RecentPlacement> it = PlacementContext.RECENT_PLACEMENTS.descendingIterator();
        while (it.hasNext() && assistants.size() < PlacementContext.MAX_ASSISTERS) {
            PlacementContext.RecentPlacement rp = it.next();
            if (rp.level != serverLevel) continue;
            // This is a break rather than a continue because, with the queue in time order, every
            // entry after this one is at least as old and cannot fall inside the window.
            if (now - rp.timeMillis > PlacementContext.ASSIST_WINDOW_MILLIS) break;
            // The direct placer is tier1, or else the probable placer; when neither is set, equals is false, so nobody is excluded.
            if (rp.placer.equals(tier1 != null ? tier1 : probablePlacer)) continue;
            if (serverLevel.m_46859_(rp.pos)) continue;
            // Same block or directly adjacent (Manhattan distance of at most 1)
            if (rp.pos.m_123333_(deathPos) > 1) continue;
            // A placer who set several nearby blocks is counted once, so the two slots go to
            // distinct players.
            if (assistants.contains(rp.placer)) continue;
            assistants.add(rp.placer);
        }
        UUID assisted1 = assistants.size() > 0 ? assistants.get(0) : null;
        UUID assisted2 = assistants.size() > 1 ? assistants.get(1) : null;

        // The saved record holds only tier1 as the direct placer. A probable placer from tier 2 is
        // used for the alert below but is not stored.
        BlockMemoryData.SuffocationDeathRecord record = new BlockMemoryData.SuffocationDeathRecord(
            now, deathPos,
            victim.m_20148_(),
            victim.m_7755_().getString(),
            tier1, assisted1, assisted2,
            deathPos
        );
        // Post-increment gives the record the current counter value and then advances the counter,
        // so a counter of 7 yields id 7 and leaves 8.
        record.incidentId = data.nextIncidentId++;
        data.suffocationDeaths.add(record);
        data.m_77762_();

        data.m_77762_();
        // The meta is looked up after the record is added. When alertSilenced is set for this id,
        // the record is still saved but no staff message is sent.
        BlockMemoryData.IncidentMeta meta = data.getIncidentMeta(record.incidentId);
        UUID placerForAlert = tier1 != null ? tier1 : probablePlacer;
        if (!meta.alertSilenced) {
            notifyStaffSuffocation(serverLevel, deathPos, victim.m_7755_().getString(), placerForAlert, assistants);
        }
    }

    /**
     * Builds one chat line: the victim, the direct placer, any assisters and a clickable [TP]. Ids
     * resolve to names only for players present in this level, and others show the raw UUID. A
     * null placer shows UNKNOWN, with a hover listing non-player causes.
     */
    static void notifyStaffSuffocation(ServerLevel level, BlockPos deathPos,
            String victimName, UUID tier1, List<UUID> assistants) {
        String tier1Name = tier1 != null
            ? Optional.ofNullable(level.m_46003_(tier1))
                .map(p -> p.m_7755_().getString()).orElse(tier1.toString())
            : "UNKNOWN";

        MutableComponent msg = Component.m_237113_("[BlockMemory] ")
            .m_130940_(ChatFormatting.AQUA)
            .m_7220_(Component.m_237113_("Suffocation: ").m_130940_(ChatFormatting.GRAY))
            .m_7220_(Component.m_237113_(victimName).m_130940_(ChatFormatting.RED))
            .m_7220_(Component.m_237113_(" | Direct: ").m_130940_(ChatFormatting.GRAY));

        if ("UNKNOWN".equals(tier1Name)) {
            msg = msg.m_7220_(Component.m_237113_("UNKNOWN")
                .m_130938_(style -> style
                    .m_131140_(ChatFormatting.YELLOW)
                    .m_131144_(new HoverEvent(
                        HoverEvent.Action.f_130831_,
                        Component.m_237113_("No player-placed block detected.\n\nPossible causes:\nFalling blocks (gravel, sand)\nPistons or block movement\nWorld-generated blocks")
                    ))
                )
            );
        } else {
            msg = msg.m_7220_(Component.m_237113_(tier1Name).m_130940_(ChatFormatting.YELLOW));
        }

        if (!assistants.isEmpty()) {
            msg = msg.m_7220_(Component.m_237113_(" | Assisted by: ").m_130940_(ChatFormatting.GRAY));
            for (int i = 0; i < assistants.size(); i++) {
                UUID u = assistants.get(i);
                String name = Optional.ofNullable(level.m_46003_(u))
                    .map(p -> p.m_7755_().getString()).orElse(u.toString());
                msg = msg.m_7220_(Component.m_237113_(name).m_130940_(ChatFormatting.GOLD));
                // Add separator if not the last item
                if (i + 1 < assistants.size()) {
                    msg = msg.m_7220_(Component.m_237113_(", ").m_130940_(ChatFormatting.GRAY));
                }
            }
        }
        // The teleport command uses the integer block coordinates of the death position and runs
        // as the staff member who clicks it.
        msg = msg.m_7220_(Component.m_237113_(" [TP]")
            .m_130938_(style -> style
                .m_131140_(ChatFormatting.GREEN)
                .m_131142_(new ClickEvent(
                    ClickEvent.Action.RUN_COMMAND,
                    "/tp " + deathPos.m_123341_() + " " + deathPos.m_123342_() + " " + deathPos.m_123343_()
                ))
                .m_131144_(new HoverEvent(
                    HoverEvent.Action.f_130831_,
                    Component.m_237113_("Teleport to death site")
                ))
            )
        );

        // Only players in this level who pass the level-2 check receive the alert, so staff in
        // other levels get nothing.
        for (Player player : level.m_6907_()) {
            if (player.m_20310_(2)) {
                player.m_213846_(msg);
            }
        }
    }

}
