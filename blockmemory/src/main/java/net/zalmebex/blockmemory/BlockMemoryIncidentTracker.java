/*
 * Links entity deaths to recent player actions and alerts permitted staff. Two deques hold recent
 * activity in time order, and both are pruned by age: placements handed in through
 * recordRecentPlacement, and every use-block interaction as a possible TNT trigger. On a death in
 * a class_3218 world, damage matching class_8103.field_42249 becomes a TNT record naming the
 * class_1541 owner and up to two nearby recent triggerers. An "inWall" death becomes a suffocation
 * record built from the stored placer of the death block and adjacent standing placements. Each
 * record takes the next incident id and is saved; unless that incident is silenced, a clickable
 * chat alert goes out.
 */
package net.zalmebex.blockmemory;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.class_124;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1541;
import net.minecraft.class_1657;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3481;
import net.minecraft.class_5250;
import net.minecraft.class_8103;

public final class BlockMemoryIncidentTracker {

    private BlockMemoryIncidentTracker() {}

    /**
     * Snapshot of one placement; level is compared by reference so that only placements in the
     * dying entity's world are considered.
     */
    private static class RecentPlacement {
        final long timeMillis;
        final class_2338 pos;
        final UUID placer;
        final class_3218 level;

        RecentPlacement(long timeMillis, class_2338 pos, UUID placer, class_3218 level) {
            this.timeMillis = timeMillis;
            this.pos = pos;
            this.placer = placer;
            this.level = level;
        }
    }

    private static class TntTrigger {
        final long timeMillis;
        final class_2338 pos;
        final UUID player;
        final class_3218 level;

        TntTrigger(long timeMillis, class_2338 pos, UUID player, class_3218 level) {
            this.timeMillis = timeMillis;
            this.pos = pos;
            this.player = player;
            this.level = level;
        }
    }

    /**
     * Entries are appended with increasing currentTimeMillis stamps, so the oldest is at the head.
     * Front pruning and newest-first scans both depend on that order.
     */
    private static final Deque<RecentPlacement> RECENT_PLACEMENTS = new ArrayDeque<>();
    private static final Deque<TntTrigger> RECENT_TNT_TRIGGERS = new ArrayDeque<>();

    /**
     * Suffocation assists look back 9 s, but placements are kept for 30 s because the
     * falling-block search looks back that far.
     */
    private static final long ASSIST_WINDOW_MILLIS = 9000L;
    /**
     * Caps both assist scans at two names, which fills the assist1 and assist2 slots.
     */
    private static final int MAX_ASSISTERS = 2;
    private static final long TNT_ASSIST_WINDOW_MILLIS = 30000L;

    public static void register() {
        registerTntTriggerTracking();
        registerDeathTracking();
    }

    /**
     * Null arguments are dropped silently. Pruning before appending keeps the deque limited to the
     * last 30 s of placements.
     */
    public static void recordRecentPlacement(class_3218 level, class_2338 pos, UUID placer) {
        if (level == null || pos == null || placer == null) return;
        long now = System.currentTimeMillis();
        prune(now);
        RECENT_PLACEMENTS.addLast(new RecentPlacement(now, pos.method_10062(), placer, level));
    }

    private static void registerTntTriggerTracking() {
        // Every use-block interaction by a server player is logged, whatever the block or item.
        // The position stored is the clicked block itself, not the neighbouring one.
        UseBlockCallback.EVENT.register((player, world, hand, hitResult) -> {
            if (!(world instanceof class_3218 serverWorld)) return class_1269.field_5811;
            if (!(player instanceof class_3222 serverPlayer)) return class_1269.field_5811;

            BlockMemoryData data = BlockMemoryData.get(serverWorld);
            data.rememberPlayerName(serverPlayer.method_5667(), serverPlayer.method_5477().getString());

            long now = System.currentTimeMillis();
            pruneTntTriggers(now);
            RECENT_TNT_TRIGGERS.addLast(new TntTrigger(
                    now,
                    hitResult.method_17777().method_10062(),
                    serverPlayer.method_5667(),
                    serverWorld
            ));

            return class_1269.field_5811;
        });
    }

    private static void registerDeathTracking() {
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, damageSource) -> {
            if (!(entity.method_37908() instanceof class_3218 serverWorld)) return;
            if (BlockMemoryEntityFilter.shouldIgnore(entity)) return;

            // This check runs first, so a death matching the tag is never also treated as
            // suffocation; deaths matching neither case are ignored.
            if (damageSource.method_48789(class_8103.field_42249)) {
                recordTntDeath(serverWorld, entity, damageSource.method_5526());
                return;
            }

            if ("inWall".equals(damageSource.method_5525())) {
                recordSuffocationDeath(serverWorld, entity);
            }
        });
    }

    private static void recordTntDeath(class_3218 serverWorld, class_1309 entity, class_1297 directEntity) {
        class_2338 deathPos = entity.method_24515();
        long now = System.currentTimeMillis();

        // If the direct entity is not a class_1541, there is no owner and both positions fall back
        // to the death position.
        UUID owner = null;
        class_2338 sourcePos = deathPos;
        class_2338 explosionPos = deathPos;

        if (directEntity instanceof class_1541 tntEntity) {
            explosionPos = tntEntity.method_24515();
            sourcePos = tntEntity.method_24515();
            if (tntEntity.method_6970() != null) {
                owner = tntEntity.method_6970().method_5667();
            }
        }

        pruneTntTriggers(now);
        List<UUID> assistants = new ArrayList<>();

        // Most recent triggers first; only those within 6 blocks of the explosion source count
        java.util.Iterator<TntTrigger> iterator = RECENT_TNT_TRIGGERS.descendingIterator();
        // Scans newest to oldest until two assistants are found. Triggers in another world, by the
        // owner, already listed, or too far away are skipped. The 36.0 limit is the squared
        // distance for the 6 blocks in the comment, so a trigger 5 blocks away counts (25) and one
        // 7 blocks away does not (49).
        while (iterator.hasNext() && assistants.size() < MAX_ASSISTERS) {
            TntTrigger trigger = iterator.next();
            if (trigger.level != serverWorld) continue;
            if (now - trigger.timeMillis > TNT_ASSIST_WINDOW_MILLIS) break;
            if (owner != null && trigger.player.equals(owner)) continue;
            if (trigger.pos.method_10262(sourcePos) > 36.0) continue;
            if (assistants.contains(trigger.player)) continue;
            assistants.add(trigger.player);
        }

        UUID assist1 = assistants.size() > 0 ? assistants.get(0) : null;
        UUID assist2 = assistants.size() > 1 ? assistants.get(1) : null;

        BlockMemoryData data = BlockMemoryData.get(serverWorld);
        BlockMemoryData.TntDeathRecord record = new BlockMemoryData.TntDeathRecord(
                now,
                deathPos,
                entity.method_5667(),
                entity.method_5477().getString(),
                owner,
                assist1,
                assist2,
                explosionPos
        );
        // Takes the data's counter value and advances it. The record is saved before the silence
        // check, so silenced incidents are stored but never announced.
        record.incidentId = data.nextIncidentId++;
        data.tntDeaths.add(record);
        data.method_80();
        BlockMemoryData.IncidentMeta meta = data.getIncidentMeta(record.incidentId);
        if (meta.alertSilenced) return;

        notifyStaffTnt(serverWorld, record, assistants);
    }

    private static void recordSuffocationDeath(class_3218 serverWorld, class_1309 entity) {
        class_2338 deathPos = entity.method_24515();
        long now = System.currentTimeMillis();

        BlockMemoryData data = BlockMemoryData.get(serverWorld);
        // The direct culprit is whoever the stored entry at the death block names. A removal-only
        // entry carries a null uuid, which leaves direct null.
        BlockMemoryData.Entry directEntry = data.get(deathPos);
        UUID direct = directEntry != null ? directEntry.uuid : null;

        // Returns null at once when a direct placer exists, so the falling-block guess only fills
        // gaps.
        UUID probableDirect = findProbableFallingBlockPlacer(serverWorld, deathPos, now, direct);
        prune(now);
        List<UUID> assistants = new ArrayList<>();

        // Recent placements still standing right next to the death position
        java.util.Iterator<RecentPlacement> iterator = RECENT_PLACEMENTS.descendingIterator();
        while (iterator.hasNext() && assistants.size() < MAX_ASSISTERS) {
            RecentPlacement placement = iterator.next();
            if (placement.level != serverWorld) continue;
            if (now - placement.timeMillis > ASSIST_WINDOW_MILLIS) break;
            // A null direct never equals a placer, so with no direct culprit no placement is
            // excluded here.
            if (placement.placer.equals(direct)) continue;
            // Only placements still solid now, and within 1 of the death position by method_19455,
            // count as assists.
            if (serverWorld.method_22347(placement.pos)) continue;
            if (placement.pos.method_19455(deathPos) > 1) continue;
            if (assistants.contains(placement.placer)) continue;
            assistants.add(placement.placer);
        }

        UUID assist1 = assistants.size() > 0 ? assistants.get(0) : null;
        UUID assist2 = assistants.size() > 1 ? assistants.get(1) : null;

        BlockMemoryData.SuffocationDeathRecord record = new BlockMemoryData.SuffocationDeathRecord(
                now,
                deathPos,
                entity.method_5667(),
                entity.method_5477().getString(),
                direct,
                assist1,
                assist2,
                deathPos
        );
        record.incidentId = data.nextIncidentId++;
        data.suffocationDeaths.add(record);
        data.method_80();
        BlockMemoryData.IncidentMeta meta = data.getIncidentMeta(record.incidentId);
        if (meta.alertSilenced) return;

        // The record keeps only the stored direct placer; the falling-block guess appears only in
        // the alert.
        UUID directOrProbable = direct != null ? direct : probableDirect;
        notifyStaffSuffocation(serverWorld, deathPos, entity.method_5477().getString(), directOrProbable, assistants);
    }

    // Looks for a recently placed falling-type block up to 6 blocks directly above the victim
    private static UUID findProbableFallingBlockPlacer(class_3218 serverWorld, class_2338 victimPos, long now, UUID direct) {
        if (direct != null) return null;

        prune(now);
        for (RecentPlacement placement : RECENT_PLACEMENTS) {
            if (placement.level != serverWorld) continue;
            // Requires the same x and z as the victim and a y from 1 to 6 above. A victim at y 64
            // matches placements at y 65 through 70.
            if (placement.pos.method_10263() != victimPos.method_10263() || placement.pos.method_10260() != victimPos.method_10260()) continue;
            if (placement.pos.method_10264() <= victimPos.method_10264() || placement.pos.method_10264() > victimPos.method_10264() + 6) continue;
            // Iteration runs oldest first, so the earliest matching placement wins.
            if (now - placement.timeMillis > 30000L) continue;
            // A block that has fallen leaves air behind, so the victim's own position is checked instead.
            class_2338 checkPos = serverWorld.method_22347(placement.pos) ? victimPos : placement.pos;
            if (serverWorld.method_22347(checkPos)) continue;

            class_2680 state = serverWorld.method_8320(checkPos);
            // The block found must be in tag class_3481.field_15466 or be class_2246.field_10255;
            // otherwise the search moves on.
            if (state.method_26164(class_3481.field_15466) || state.method_27852(class_2246.field_10255)) {
                return placement.placer;
            }
        }
        return null;
    }

    private static void notifyStaffTnt(class_3218 serverWorld, BlockMemoryData.TntDeathRecord record, List<UUID> assistants) {
        // A null owner resolves to the text "UNKNOWN".
        String killerName = resolveName(serverWorld, record.owner);

        class_5250 message = class_2561.method_43470("[BlockMemory] ").method_27692(class_124.field_1061)
                .method_10852(class_2561.method_43470("TNT Kill: ").method_27692(class_124.field_1065))
                .method_10852(class_2561.method_43470(record.victimName).method_27692(class_124.field_1068))
                .method_10852(class_2561.method_43470(" killed by ").method_27692(class_124.field_1080))
                .method_10852(class_2561.method_43470(killerName).method_27692(class_124.field_1054));

        // Assistant names are joined with ", ", with no separator after the last one.
        if (!assistants.isEmpty()) {
            message = message.method_10852(class_2561.method_43470(" | Assisted by: ").method_27692(class_124.field_1080));
            for (int i = 0; i < assistants.size(); i++) {
                message = message.method_10852(class_2561.method_43470(resolveName(serverWorld, assistants.get(i))).method_27692(class_124.field_1065));
                if (i + 1 < assistants.size()) {
                    message = message.method_10852(class_2561.method_43470(", ").method_27692(class_124.field_1080));
                }
            }
        }

        message = message.method_10852(tpComponent(record.deathPos, "Teleport to TNT death location"));
        sendToIncidentStaff(serverWorld, message);
    }

    private static void notifyStaffSuffocation(class_3218 serverWorld,
                                               class_2338 deathPos,
                                               String victimName,
                                               UUID directOrProbable,
                                               List<UUID> assistants) {
        String directName = directOrProbable != null ? resolveName(serverWorld, directOrProbable) : "UNKNOWN";

        class_5250 message = class_2561.method_43470("[BlockMemory] ").method_27692(class_124.field_1075)
                .method_10852(class_2561.method_43470("Suffocation: ").method_27692(class_124.field_1080))
                .method_10852(class_2561.method_43470(victimName).method_27692(class_124.field_1061))
                .method_10852(class_2561.method_43470(" | Direct: ").method_27692(class_124.field_1080));

        // Only an unresolved culprit gets the hover text listing other possible causes.
        if ("UNKNOWN".equals(directName)) {
            class_5250 unknown = class_2561.method_43470("UNKNOWN").method_27694(style -> style
                    .method_10977(class_124.field_1054)
                    .method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470(
                            "No player-placed block detected.\n\nPossible causes:\nFalling blocks, pistons, block movement, or world-generated blocks."
                    ))));
            message = message.method_10852(unknown);
        } else {
            message = message.method_10852(class_2561.method_43470(directName).method_27692(class_124.field_1054));
        }

        if (!assistants.isEmpty()) {
            message = message.method_10852(class_2561.method_43470(" | Assisted by: ").method_27692(class_124.field_1080));
            for (int i = 0; i < assistants.size(); i++) {
                message = message.method_10852(class_2561.method_43470(resolveName(serverWorld, assistants.get(i))).method_27692(class_124.field_1065));
                if (i + 1 < assistants.size()) {
                    message = message.method_10852(class_2561.method_43470(", ").method_27692(class_124.field_1080));
                }
            }
        }

        message = message.method_10852(tpComponent(deathPos, "Teleport to death site"));
        sendToIncidentStaff(serverWorld, message);
    }

    /**
     * Builds a " [TP]" span whose click event carries the command "/tp x y z" with the block
     * coordinates, and whose hover shows the given text.
     */
    private static class_5250 tpComponent(class_2338 pos, String hoverText) {
        return class_2561.method_43470(" [TP]")
                .method_27694(style -> style
                        .method_10977(class_124.field_1060)
                        .method_10958(new class_2558(
                                class_2558.class_2559.field_11750,
                                "/tp " + pos.method_10263() + " " + pos.method_10264() + " " + pos.method_10260()
                        ))
                        .method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470(hoverText))));
    }

    /**
     * Recipients are limited to players in the same world as the death who hold
     * blockmemory.incidents.view.
     */
    private static void sendToIncidentStaff(class_3218 serverWorld, class_2561 message) {
        for (class_3222 player : serverWorld.method_18456()) {
            if (!BlockMemoryPermissions.has(player, "blockmemory.incidents.view")) continue;
            player.method_43496(message);
        }
    }

    /**
     * Lookup order is a player present in this world, then the stored known name if not blank,
     * then the raw UUID string.
     */
    private static String resolveName(class_3218 serverWorld, UUID uuid) {
        if (uuid == null) return "UNKNOWN";

        class_1657 online = serverWorld.method_18470(uuid);
        if (online != null) return online.method_5477().getString();

        String stored = BlockMemoryData.get(serverWorld).getKnownPlayerName(uuid);
        return stored != null && !stored.isBlank() ? stored : uuid.toString();
    }

    /**
     * Drops placements from the head while they are more than 30000 ms old. At now = 100000, an
     * entry at 70000 stays and one at 69999 goes.
     */
    private static void prune(long now) {
        while (!RECENT_PLACEMENTS.isEmpty()) {
            RecentPlacement oldest = RECENT_PLACEMENTS.peekFirst();
            if (oldest == null) break;
            if (now - oldest.timeMillis <= 30000L) break;
            RECENT_PLACEMENTS.removeFirst();
        }
    }

    /**
     * Same head pruning for triggers, using the 30 s TNT window, so assist scans only ever see
     * triggers from the last 30 s.
     */
    private static void pruneTntTriggers(long now) {
        while (!RECENT_TNT_TRIGGERS.isEmpty()) {
            TntTrigger oldest = RECENT_TNT_TRIGGERS.peekFirst();
            if (oldest == null) break;
            if (now - oldest.timeMillis <= TNT_ASSIST_WINDOW_MILLIS) break;
            RECENT_TNT_TRIGGERS.removeFirst();
        }
    }
}
