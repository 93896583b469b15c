/*
 * Links TNT and suffocation deaths to players and alerts staff. Two in-memory queues, oldest
 * first, hold recent block placements (fed by recordRecentPlacement) and recent block interactions
 * (fed by the use-block callback). Both are pruned to 30 seconds whenever they are written or
 * read. When a non-ignored entity dies from damage matching the tested tag, or with message id
 * inWall, the queues are scanned newest first for up to two assisters. A death record with a new
 * incident id is then stored in BlockMemoryData, and unless that incident is silenced, players in
 * the same level holding blockmemory.incidents.view get a clickable message.
 */
package net.zalmebex.blockmemory.event;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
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
import net.zalmebex.blockmemory.config.BlockMemoryEntityFilter;
import net.zalmebex.blockmemory.config.BlockMemoryPermissions;
import net.zalmebex.blockmemory.data.BlockMemoryData;

public final class BlockMemoryIncidentTracker {
    private BlockMemoryIncidentTracker() {
    }

    /**
     * Suffocation assisters must have placed their block within 9 seconds. TNT triggers,
     * falling-block placers and pruning of both queues use the 30-second window.
     */
    private static final long ASSIST_WINDOW_MILLIS = 9_000;
    private static final long TNT_ASSIST_WINDOW_MILLIS = 30_000;
    /**
     * At most two assisters are named, matching the two assist slots in each death record.
     */
    private static final int MAX_ASSISTERS = 2;

    /**
     * Both deques keep insertion order, which is also time order. This lets pruning stop at the
     * first young entry and lets the scans stop at the first old one.
     */
    private static final Deque<RecentPlacement> RECENT_PLACEMENTS = new ArrayDeque<>();
    private static final Deque<TntTrigger> RECENT_TNT_TRIGGERS = new ArrayDeque<>();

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

    static void clear() {
        RECENT_PLACEMENTS.clear();
        RECENT_TNT_TRIGGERS.clear();
    }

    public static void register() {
        registerTntTriggerTracking();
        registerDeathTracking();
    }

    /**
     * Null arguments are ignored. The queue is pruned before appending, so entries more than 30
     * seconds older than the current write are gone.
     */
    public static void recordRecentPlacement(class_3218 level, class_2338 pos, UUID placer) {
        if (level == null || pos == null || placer == null) {
            return;
        }

        long now = System.currentTimeMillis();
        pruneOldPlacements(now);
        RECENT_PLACEMENTS.addLast(new RecentPlacement(now, pos.method_10062(), placer, level));
    }

    private static void registerTntTriggerTracking() {
        // Every block interaction is remembered as a possible TNT ignition; the event is never consumed.
        UseBlockCallback.EVENT.register((player, world, hand, hitResult) -> {
            if (!(world instanceof class_3218 level)) {
                return class_1269.field_5811;
            }
            if (!(player instanceof class_3222 serverPlayer)) {
                return class_1269.field_5811;
            }

            BlockMemoryData data = BlockMemoryData.get(level);
            // Each interaction also updates the stored name for the player's UUID, which
            // resolveName uses for players who are not online.
            data.rememberPlayerName(serverPlayer.method_5667(), serverPlayer.method_5477().getString());

            long now = System.currentTimeMillis();
            pruneOldTntTriggers(now);
            // The clicked position is stored as an immutable copy, so later changes to the hit
            // result's position cannot alter it.
            RECENT_TNT_TRIGGERS.addLast(
                    new TntTrigger(now, hitResult.method_17777().method_10062(), serverPlayer.method_5667(), level)
            );

            return class_1269.field_5811;
        });
    }

    private static void registerDeathTracking() {
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            // Deaths outside a class_3218 level, and entities the filter ignores, produce no
            // incident at all.
            if (!(entity.method_37908() instanceof class_3218 level)) {
                return;
            }

            if (BlockMemoryEntityFilter.shouldIgnore(entity)) {
                return;
            }

            // The tag check runs first, so a death that matches it is never also recorded as a
            // suffocation.
            if (source.method_48789(class_8103.field_42249)) {
                recordTntDeath(level, entity, source.method_5526());
                return;
            }

            String msgId = source.method_5525();
            if ("inWall".equals(msgId)) {
                recordSuffocationDeath(level, entity);
            }
        });
    }

    /**
     * A class_1541 direct entity supplies both the explosion and source positions, and its owner
     * when method_6970 is non-null. Otherwise the death position is used for both and the owner
     * stays null.
     */
    private static void recordTntDeath(class_3218 level, class_1309 victim, class_1297 directEntity) {
        class_2338 deathPos = victim.method_24515();
        long now = System.currentTimeMillis();

        UUID owner = null;
        class_2338 explosionPos = deathPos;
        class_2338 sourcePos = deathPos;

        if (directEntity instanceof class_1541 tnt) {
            explosionPos = tnt.method_24515();
            sourcePos = tnt.method_24515();
            if (tnt.method_6970() != null) {
                owner = tnt.method_6970().method_5667();
            }
        }

        pruneOldTntTriggers(now);

        List<UUID> assistants = new ArrayList<>();
        // Newest triggers are visited first. Triggers in another level are skipped, the owner is
        // never counted as an assister, and each player counts once. Example: triggers from A at 5
        // blocks and B at 7 blocks give A only, since 7 squared is 49, which is over 36.
        Iterator<TntTrigger> iterator = RECENT_TNT_TRIGGERS.descendingIterator();
        while (iterator.hasNext() && assistants.size() < MAX_ASSISTERS) {
            TntTrigger trigger = iterator.next();
            if (trigger.level != level) {
                continue;
            }
            if (now - trigger.timeMillis > TNT_ASSIST_WINDOW_MILLIS) {
                // Entries further back are older still, so the scan ends here instead of skipping.
                break;
            }
            if (owner != null && trigger.player.equals(owner)) {
                continue;
            }
            // Squared distance: within 6 blocks of the explosion source.
            if (trigger.pos.method_10262(sourcePos) > 36.0) {
                continue;
            }
            if (assistants.contains(trigger.player)) {
                continue;
            }
            assistants.add(trigger.player);
        }

        UUID assist1 = assistants.size() > 0 ? assistants.get(0) : null;
        UUID assist2 = assistants.size() > 1 ? assistants.get(1) : null;

        BlockMemoryData data = BlockMemoryData.get(level);
        BlockMemoryData.TntDeathRecord record = new BlockMemoryData.TntDeathRecord(
                now, deathPos, victim.method_5667(), victim.method_5477().getString(),
                owner, assist1, assist2, explosionPos
        );
        // The record takes the current nextIncidentId and advances the counter before it is added.
        // method_80 is then called on the data.
        record.incidentId = data.nextIncidentId++;
        data.tntDeaths.add(record);
        data.method_80();

        // Silencing only suppresses the message; the record has already been stored.
        BlockMemoryData.IncidentMeta meta = data.getIncidentMeta(record.incidentId);
        if (meta.alertSilenced) {
            return;
        }
        notifyStaffTnt(level, record, assistants);
    }

    private static void recordSuffocationDeath(class_3218 level, class_1309 victim) {
        class_2338 deathPos = victim.method_24515();
        long now = System.currentTimeMillis();

        BlockMemoryData data = BlockMemoryData.get(level);

        // With no entry, or one whose block was removed, directPlacer is null.
        BlockMemoryData.Entry entry = data.get(deathPos);
        UUID directPlacer = entry != null && entry.removedRealMillis <= 0L ? entry.uuid : null;

        // Only computed when there is no direct placer; the helper returns null otherwise.
        UUID probablePlacer = findProbableFallingBlockPlacer(level, deathPos, now, directPlacer);

        pruneOldPlacements(now);
        List<UUID> assistants = new ArrayList<>();

        // Newest placements are scanned first, using the same per-level and once-per-player rules
        // as the TNT assisters but the 9-second window.
        Iterator<RecentPlacement> iterator = RECENT_PLACEMENTS.descendingIterator();
        while (iterator.hasNext() && assistants.size() < MAX_ASSISTERS) {
            RecentPlacement placement = iterator.next();

            if (placement.level != level) {
                continue;
            }
            if (now - placement.timeMillis > ASSIST_WINDOW_MILLIS) {
                break;
            }
            // The placer named as direct, stored or probable, is not an assister too. With neither,
            // equals is false and no one is excluded.
            if (placement.placer.equals(directPlacer != null ? directPlacer : probablePlacer)) {
                continue;
            }
            // Placements whose block is now gone are skipped, and so are those where method_19455
            // gives more than 1 from the death position.
            if (level.method_22347(placement.pos)) {
                continue;
            }
            if (placement.pos.method_19455(deathPos) > 1) {
                continue;
            }
            if (assistants.contains(placement.placer)) {
                continue;
            }
            assistants.add(placement.placer);
        }

        UUID assist1 = assistants.size() > 0 ? assistants.get(0) : null;
        UUID assist2 = assistants.size() > 1 ? assistants.get(1) : null;

        // Only directPlacer goes into the record, never probablePlacer, and deathPos fills the
        // final position slot as well.
        BlockMemoryData.SuffocationDeathRecord record = new BlockMemoryData.SuffocationDeathRecord(
                now, deathPos, victim.method_5667(), victim.method_5477().getString(),
                directPlacer, assist1, assist2, deathPos
        );
        record.incidentId = data.nextIncidentId++;
        data.suffocationDeaths.add(record);
        data.method_80();

        BlockMemoryData.IncidentMeta meta = data.getIncidentMeta(record.incidentId);
        if (meta.alertSilenced) {
            return;
        }

        // The alert falls back to the probable falling-block placer, so staff may see a name that
        // the stored record leaves null.
        UUID alertPlacer = directPlacer != null ? directPlacer : probablePlacer;
        notifyStaffSuffocation(level, deathPos, victim.method_5477().getString(), alertPlacer, assistants);
    }

    // Looks for a recently placed falling block directly above the death position.
    private static UUID findProbableFallingBlockPlacer(class_3218 level, class_2338 deathPos, long now, UUID directPlacer) {
        if (directPlacer != null) {
            return null;
        }

        pruneOldPlacements(now);

        // Oldest placements come first, so the earliest match is returned.
        for (RecentPlacement placement : RECENT_PLACEMENTS) {
            if (placement.level != level) {
                continue;
            }
            if (placement.pos.method_10263() != deathPos.method_10263() || placement.pos.method_10260() != deathPos.method_10260()) {
                continue;
            }
            // The placement must be 1 to 6 blocks above: for a death at y 64, only y 65 through 70
            // qualify.
            if (placement.pos.method_10264() <= deathPos.method_10264() || placement.pos.method_10264() > deathPos.method_10264() + 6) {
                continue;
            }
            if (now - placement.timeMillis > TNT_ASSIST_WINDOW_MILLIS) {
                continue;
            }
            // A block that has fallen leaves air behind, so the death position is checked instead.
            class_2338 checkPos = level.method_22347(placement.pos) ? deathPos : placement.pos;
            if (level.method_22347(checkPos)) {
                continue;
            }

            class_2680 state = level.method_8320(checkPos);
            // A placer is returned only when the checked state has the class_3481 tag or is the
            // class_2246 block tested here.
            if (state.method_26164(class_3481.field_15466) || state.method_27852(class_2246.field_10255)) {
                return placement.placer;
            }
        }

        return null;
    }

    private static void notifyStaffTnt(class_3218 level, BlockMemoryData.TntDeathRecord record, List<UUID> assistants) {
        // A null owner resolves to UNKNOWN, so the message always names someone.
        String killerName = resolveName(level, record.owner);

        class_5250 message = class_2561.method_43470("[BlockMemory] ").method_27692(class_124.field_1061)
                .method_10852(class_2561.method_43470("TNT Kill: ").method_27692(class_124.field_1065))
                .method_10852(class_2561.method_43470(record.victimName).method_27692(class_124.field_1068))
                .method_10852(class_2561.method_43470(" killed by ").method_27692(class_124.field_1080))
                .method_10852(class_2561.method_43470(killerName).method_27692(class_124.field_1054));

        // Assister names are joined with commas. When there are none, the Assisted by segment is
        // left out.
        if (!assistants.isEmpty()) {
            message = message.method_10852(class_2561.method_43470(" | Assisted by: ").method_27692(class_124.field_1080));
            for (int i = 0; i < assistants.size(); i++) {
                String name = resolveName(level, assistants.get(i));
                message = message.method_10852(class_2561.method_43470(name).method_27692(class_124.field_1065));
                if (i + 1 < assistants.size()) {
                    message = message.method_10852(class_2561.method_43470(", ").method_27692(class_124.field_1080));
                }
            }
        }

        // The TP target is the victim's death position, not explosionPos.
        message = message.method_10852(tpComponent(record.deathPos, "Teleport to TNT death location"));

        sendToIncidentStaff(level, message);
    }

    private static void notifyStaffSuffocation(class_3218 level, class_2338 deathPos, String victimName,
                                               UUID directOrProbable, List<UUID> assistants) {
        String directName = directOrProbable != null ? resolveName(level, directOrProbable) : "UNKNOWN";

        class_5250 message = class_2561.method_43470("[BlockMemory] ").method_27692(class_124.field_1075)
                .method_10852(class_2561.method_43470("Suffocation: ").method_27692(class_124.field_1080))
                .method_10852(class_2561.method_43470(victimName).method_27692(class_124.field_1061))
                .method_10852(class_2561.method_43470(" | Direct: ").method_27692(class_124.field_1080));

        // Any resolved name equal to UNKNOWN, including one from a null placer, gets the hover
        // text that lists possible causes.
        if ("UNKNOWN".equals(directName)) {
            message = message.method_10852(class_2561.method_43470("UNKNOWN")
                    .method_27694(s -> s.method_10977(class_124.field_1054)
                            .method_10949(new class_2568(class_2568.class_5247.field_24342,
                                    class_2561.method_43470("No player-placed block detected.\n\n" +
                                            "Possible causes:\n" +
                                            "Falling blocks, pistons, block movement, or world-generated blocks.")))));
        } else {
            message = message.method_10852(class_2561.method_43470(directName).method_27692(class_124.field_1054));
        }

        if (!assistants.isEmpty()) {
            message = message.method_10852(class_2561.method_43470(" | Assisted by: ").method_27692(class_124.field_1080));
            for (int i = 0; i < assistants.size(); i++) {
                String name = resolveName(level, assistants.get(i));
                message = message.method_10852(class_2561.method_43470(name).method_27692(class_124.field_1065));
                if (i + 1 < assistants.size()) {
                    message = message.method_10852(class_2561.method_43470(", ").method_27692(class_124.field_1080));
                }
            }
        }

        message = message.method_10852(tpComponent(deathPos, "Teleport to death site"));

        sendToIncidentStaff(level, message);
    }

    /**
     * Builds a " [TP]" fragment whose click event carries /tp with the block coordinates, for
     * example /tp 10 64 -3, and whose hover shows hoverText.
     */
    private static class_5250 tpComponent(class_2338 pos, String hoverText) {
        return class_2561.method_43470(" [TP]")
                .method_27694(s -> s.method_10977(class_124.field_1060)
                        .method_10958(new class_2558(class_2558.class_2559.field_11750,
                                "/tp " + pos.method_10263() + " " + pos.method_10264() + " " + pos.method_10260()))
                        .method_10949(new class_2568(class_2568.class_5247.field_24342,
                                class_2561.method_43470(hoverText))));
    }

    /**
     * Only players returned by this level are checked, so staff in other levels never receive the
     * alert.
     */
    private static void sendToIncidentStaff(class_3218 level, class_2561 message) {
        for (class_3222 player : level.method_18456()) {
            if (BlockMemoryPermissions.has(player, "blockmemory.incidents.view")) {
                player.method_43496(message);
            }
        }
    }

    /**
     * Lookup order is an online player in this level, then the stored name if it is not blank,
     * then the UUID string.
     */
    private static String resolveName(class_3218 level, UUID uuid) {
        if (uuid == null) {
            return "UNKNOWN";
        }
        class_1657 online = level.method_18470(uuid);
        if (online != null) {
            return online.method_5477().getString();
        }
        BlockMemoryData data = BlockMemoryData.get(level);
        String stored = data.getKnownPlayerName(uuid);
        if (stored != null && !stored.isBlank()) {
            return stored;
        }
        return uuid.toString();
    }

    /**
     * Entries older than 30 seconds are dropped from the front. With now at 40,000 ms, an entry at
     * 9,000 ms (age 31,000) is removed, while one at 10,000 ms (age exactly 30,000) is kept.
     */
    private static void pruneOldPlacements(long now) {
        while (!RECENT_PLACEMENTS.isEmpty()) {
            RecentPlacement oldest = RECENT_PLACEMENTS.peekFirst();
            if (oldest == null || now - oldest.timeMillis <= TNT_ASSIST_WINDOW_MILLIS) {
                break;
            }
            RECENT_PLACEMENTS.removeFirst();
        }
    }

    /**
     * The same 30-second rule, applied to interaction triggers.
     */
    private static void pruneOldTntTriggers(long now) {
        while (!RECENT_TNT_TRIGGERS.isEmpty()) {
            TntTrigger oldest = RECENT_TNT_TRIGGERS.peekFirst();
            if (oldest == null || now - oldest.timeMillis <= TNT_ASSIST_WINDOW_MILLIS) {
                break;
            }
            RECENT_TNT_TRIGGERS.removeFirst();
        }
    }
}
