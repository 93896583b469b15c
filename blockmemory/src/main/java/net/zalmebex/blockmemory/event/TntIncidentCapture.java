/*
 * Records TNT explosions and the deaths they cause into the per-level BlockMemoryData, and sends a
 * chat alert for each attributed death unless its incident is silenced. Each detonation of a
 * PrimedTnt appends a TntExplosionRecord. A qualifying death searches those records backwards for
 * a recent, nearby one and credits its owner as killer. Up to two assistants come from a static
 * in-memory deque of recent right-clicks that onPlayerInteract fills. Both handlers prune that
 * deque to a 30-second window before using it, so its entries stay oldest-first and bounded.
 */
package net.zalmebex.blockmemory.event;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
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
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.zalmebex.blockmemory.config.BlockMemoryEntityFilter;
import net.zalmebex.blockmemory.data.BlockMemoryData;

/**
 * Holds only static handlers and static state; the private constructor keeps it from being
 * instantiated.
 */
final class TntIncidentCapture {

    private TntIncidentCapture() {}

    static void onExplosionDetonate(ExplosionEvent.Detonate event) {
        // Client-side levels are ignored, because BlockMemoryData is fetched from a ServerLevel.
        if (!(event.getLevel() instanceof ServerLevel level)) return;

        // Explosions whose exploder is not a PrimedTnt are not recorded.
        if (!(event.getExplosion().getExploder() instanceof PrimedTnt tnt)) return;

        BlockPos explosionPos = BlockPos.m_274446_(event.getExplosion().getPosition());
        BlockPos sourcePos = tnt.m_20183_();

        long now = System.currentTimeMillis();
        // With no owner the record gets chain = true, and any death matched to it later shows
        // killer "UNKNOWN".
        UUID owner = tnt.m_19749_() != null ? tnt.m_19749_().m_20148_() : null;
        boolean chain = owner == null;

        BlockMemoryData data = BlockMemoryData.get(level);
        data.tntExplosions.add(new BlockMemoryData.TntExplosionRecord(now, explosionPos, sourcePos, owner, chain));

        data.m_77762_();
    }

    static void onTntDeath(LivingDeathEvent event) {
        if (!(event.getEntity().m_9236_() instanceof ServerLevel level)) return;

        // Only damage sources carrying the DamageTypeTags.f_268415_ tag can count as TNT deaths.
        if (!event.getSource().m_269533_(DamageTypeTags.f_268415_)) return;

        LivingEntity victim = event.getEntity();
        if (BlockMemoryEntityFilter.shouldIgnore(victim)) return;

        BlockPos deathPos = victim.m_20183_();
        long now = System.currentTimeMillis();

        BlockMemoryData data = BlockMemoryData.get(level);
        BlockMemoryData.TntExplosionRecord match = null;

        // Scans newest first, relying on records being appended in time order. The first record
        // older than 5000 ms ends the search, so with explosions at now-2000 and now-7000, only
        // the first is tested against the position.
        for (int i = data.tntExplosions.size() - 1; i >= 0; i--) {
            BlockMemoryData.TntExplosionRecord r = data.tntExplosions.get(i);

            if (now - r.timeMillis > 5000L) break;
            // The most recent record whose m_123331_ value from deathPos is at most 100.0 wins.
            if (r.explosionPos.m_123331_(deathPos) <= 100.0D) {
                match = r;
                break;
            }
        }

        // Deaths with no matching explosion leave no record and raise no alert.
        if (match == null) return;

        // collect up to two assistants from recent right-click interactions near the TNT source
        long nowAssist = System.currentTimeMillis();
        pruneOldTntTriggers(nowAssist);

        List<UUID> assistants = new ArrayList<>();
        // Iterates newest first, so the most recent clickers become assistants.
        Iterator<TntTrigger> it = RECENT_TNT_TRIGGERS.descendingIterator();
        while (it.hasNext() && assistants.size() < 2) {
            TntTrigger trig = it.next();
            // A click in another level is skipped but does not end the scan.
            if (trig.level != level) continue;

            // Entries are time-ordered, so the first one outside the window means all remaining
            // ones are too.
            if (nowAssist - trig.timeMillis > TNT_ASSIST_WINDOW_MILLIS) break;
            // The owner is never listed as their own assistant.
            if (match.owner != null && trig.player.equals(match.owner)) continue;
            // Distance is taken from the TNT's position at detonation (sourcePos), not from the
            // explosion point.
            if (trig.pos.m_123331_(match.sourcePos) > 36.0D) continue;
            // Repeat clicks count once, so clicks newest-first by A, A, B give assistants [A, B].
            if (assistants.contains(trig.player)) continue;
            assistants.add(trig.player);
        }

        UUID tntAssist1 = assistants.size() > 0 ? assistants.get(0) : null;
        UUID tntAssist2 = assistants.size() > 1 ? assistants.get(1) : null;

        BlockMemoryData.TntDeathRecord record = new BlockMemoryData.TntDeathRecord(
                now,
                deathPos,
                victim.m_20148_(),
                victim.m_7755_().getString(),
                match.owner,
                tntAssist1,
                tntAssist2,
                match.explosionPos);

        // Post-increment, so each death takes the current counter value and the next death gets
        // one more.
        record.incidentId = data.nextIncidentId++;

        data.tntDeaths.add(record);

        data.m_77762_();

        BlockMemoryData.IncidentMeta meta = data.getIncidentMeta(record.incidentId);

        // A silenced incident is still stored above; only the alert is suppressed.
        if (meta.alertSilenced) return;

        String killerName = "UNKNOWN";

        if (match.owner != null) {
            Player ownerPlayer = level.m_46003_(match.owner);
            // If the owner is not found in this level, the raw UUID string is shown instead of a
            // name.
            killerName = ownerPlayer != null ? ownerPlayer.m_7755_().getString() : match.owner.toString();
        }

        MutableComponent msg = Component.m_237113_("[BlockMemory] ").m_130940_(ChatFormatting.RED)
                .m_7220_(Component.m_237113_("TNT Kill: ").m_130940_(ChatFormatting.GOLD))
                .m_7220_(Component.m_237113_(victim.m_7755_().getString()).m_130940_(ChatFormatting.WHITE))
                .m_7220_(Component.m_237113_(" killed by ").m_130940_(ChatFormatting.GRAY))
                .m_7220_(Component.m_237113_(killerName).m_130940_(ChatFormatting.YELLOW));

        if (!assistants.isEmpty()) {
            msg = msg.m_7220_(Component.m_237113_(" | Assisted by: ").m_130940_(ChatFormatting.GRAY));
            for (int i = 0; i < assistants.size(); i++) {
                UUID u = assistants.get(i);
                String name = Optional.ofNullable(level.m_46003_(u))
                        .map(p -> p.m_7755_().getString())
                        .orElse(u.toString());
                msg = msg.m_7220_(Component.m_237113_(name).m_130940_(ChatFormatting.GOLD));
                if (i + 1 < assistants.size()) msg = msg.m_7220_(Component.m_237113_(", ").m_130940_(ChatFormatting.GRAY));
            }
        }

        // The clickable [TP] runs a /tp to the death block's integer coordinates.
        msg = msg.m_7220_(Component.m_237113_(" [TP]")
                .m_130938_(style -> style.m_131140_(ChatFormatting.AQUA)
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                "/tp " + deathPos.m_123341_() + " " + deathPos.m_123342_() + " " + deathPos.m_123343_()))
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                Component.m_237113_("Teleport to TNT death location")))));

        for (Player player : level.m_6907_()) {
            // Only players for whom m_20310_(2) is true receive the alert.
            if (player.m_20310_(2)) {
                player.m_213846_(msg);
            }
        }
    }

    static final long TNT_ASSIST_WINDOW_MILLIS = 30_000L;
    /**
     * The deque is static, so it is shared by all levels and lost on restart. Each entry keeps its
     * ServerLevel so the death scan can compare levels by identity.
     */
    static final Deque<TntTrigger> RECENT_TNT_TRIGGERS = new ArrayDeque<>();

    static class TntTrigger {
        final long timeMillis;
        final BlockPos pos;
        final UUID player;
        final ServerLevel level;

        TntTrigger(long timeMillis, BlockPos pos, UUID player, ServerLevel level) {
            this.timeMillis = timeMillis;
            this.pos = pos;
            this.player = player;
            this.level = level;
        }
    }

    /**
     * Drops entries from the head until one is within the window. With now = 100000, an entry at
     * 65000 (age 35000) is removed and one at 70000 (age exactly 30000) is kept.
     */
    static void pruneOldTntTriggers(long now) {
        while (!RECENT_TNT_TRIGGERS.isEmpty()) {
            TntTrigger oldest = RECENT_TNT_TRIGGERS.peekFirst();
            if (now - oldest.timeMillis <= TNT_ASSIST_WINDOW_MILLIS) break;
            RECENT_TNT_TRIGGERS.removeFirst();
        }
    }

    /**
     * Every block right-click is recorded, whatever the block or held item, and it also stores the
     * player's current name.
     */
    static void onPlayerInteract(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;

        Player player = event.getEntity();
        BlockMemoryData data = BlockMemoryData.get(level);
        data.rememberPlayerName(player.m_20148_(), player.m_7755_().getString());

        long now = System.currentTimeMillis();
        pruneOldTntTriggers(now);
        RECENT_TNT_TRIGGERS.addLast(new TntTrigger(now, event.getPos().m_7949_(), player.m_20148_(), level));
    }
}
