/*
 * Runs per-player visual replays of recent block events. start gathers journal entries near the
 * player and, with permission, placement and removal records. It keeps the newest events up to a
 * configured limit and stores them oldest first in a session. control steps or plays through that
 * session via its HistoryCursor, and tick drops stale sessions, advances playing ones and redraws
 * the current frame as particles. All of them share SESSIONS, keyed by player UUID, so a new start
 * replaces a player's earlier session.
 */
package net.zalmebex.blockmemory.history;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2338;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;
import net.zalmebex.blockmemory.config.BlockMemoryConfig;
import net.zalmebex.blockmemory.config.BlockMemoryPermissions;
import net.zalmebex.blockmemory.data.BlockMemoryData;

import org.joml.Vector3f;

public final class VisualHistory {

    /**
     * Holds one session per player UUID; start, control, tick and clear all touch this plain
     * HashMap without locking.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    private VisualHistory() {}

    /**
     * related is optional; when it is set, draw adds a particle trail from position toward it.
     */
    private record Frame(long time, class_2338 position, class_2338 related, String label, Vector3f color) {}

    private static final class Session {

        private final class_3218 level;
        private final List<Frame> frames;
        private final HistoryCursor cursor;
        /**
         * Wall-clock deadline that start and each control call set 180,000 ms ahead; tick removes
         * the session once it passes.
         */
        private long expires;

        private Session(class_3218 level, List<Frame> frames) {
            this.level = level;
            this.frames = List.copyOf(frames);
            this.cursor = new HistoryCursor(frames.size());
            this.expires = System.currentTimeMillis() + 180_000L;
        }
    }

    public static int start(class_2168 source, int minutes, int radius) throws CommandSyntaxException {
        class_3222 player = source.method_9207();
        class_2338 center = player.method_24515();
        // Because 60_000L is a long, the product is computed in long arithmetic, so large minute
        // counts don't overflow int before the subtraction.
        long cutoff = System.currentTimeMillis() - minutes * 60_000L;
        int limit = BlockMemoryConfig.HISTORY_VISUAL_LIMIT.get();
        // Min-heap on time: dropping the head keeps the newest frames
        PriorityQueue<Frame> frames = new PriorityQueue<>(Comparator.comparingLong(Frame::time));

        HistoryData.get(player.method_51469()).latest(
                null,
                entry -> entry.timeMillis() >= cutoff
                        && entry.position().method_10262(center) <= radius * radius,
                0,
                limit
        ).forEach(entry -> {
            // Setting changes take priority for color; otherwise any negative amount marks the
            // entry as a withdrawal, which shares its color with recorded removals.
            Vector3f color = !entry.settings().isEmpty()
                    ? new Vector3f(0.7F, 0.3F, 1.0F)
                    : entry.items().stream().anyMatch(item -> item.amount() < 0)
                    ? new Vector3f(1.0F, 0.3F, 0.2F)
                    : new Vector3f(0.2F, 0.8F, 1.0F);
            add(frames, new Frame(
                    entry.timeMillis(),
                    entry.position(),
                    entry.relatedPosition(),
                    "Journal #" + entry.id() + " | " + HistoryText.summary(entry),
                    color
            ), limit);
        });

        // Placement and removal records are added only for sources with blockmemory.history, and
        // one record can contribute both a placement frame and a removal frame if each falls
        // inside the window.
        if (BlockMemoryPermissions.has(source, "blockmemory.history")) {
            BlockMemoryData.get(player.method_51469()).entries().forEach((position, record) -> {
                // The same method_10262 against radius * radius test used for journal entries
                // filters these records.
                if (position.method_10262(center) > radius * radius) {
                    return;
                }

                if (record.realMillis >= cutoff) {
                    add(frames, new Frame(
                            record.realMillis,
                            position,
                            null,
                            "Recorded placement | method: " + record.method,
                            new Vector3f(0.3F, 1.0F, 0.3F)
                    ), limit);
                }

                if (record.removedRealMillis >= cutoff) {
                    add(frames, new Frame(
                            record.removedRealMillis,
                            position,
                            null,
                            "Recorded removal | method: " + record.removalMethod,
                            new Vector3f(1.0F, 0.3F, 0.2F)
                    ), limit);
                }
            });
        }

        if (frames.isEmpty()) {
            source.method_9213(class_2561.method_43470("[BlockMemory] No recorded events in this time and radius."));
            return 0;
        }

        // The heap iterates in no useful order, so the surviving frames are sorted ascending and
        // index 0 becomes the oldest kept event.
        List<Frame> ordered = new ArrayList<>(frames);
        ordered.sort(Comparator.comparingLong(Frame::time));
        Session session = new Session(player.method_51469(), ordered);
        SESSIONS.put(player.method_5667(), session);

        source.method_45068(class_2561.method_43470("[BlockMemory] Visual investigation: " + ordered.size()
                + " recent events. Markers follow recorded block events.").method_27692(class_124.field_1065));
        show(player, session);
        return 1;
    }

    /**
     * Adding and then polling the earliest time caps the heap at limit, e.g. limit 3 with times 1,
     * 2, 3, 4 keeps 2, 3, 4; a limit of 0 leaves it empty each time.
     */
    private static void add(PriorityQueue<Frame> frames, Frame frame, int limit) {
        frames.add(frame);
        if (frames.size() > limit) {
            frames.poll();
        }
    }

    public static int control(class_2168 source, String action) throws CommandSyntaxException {
        class_3222 player = source.method_9207();
        Session session = SESSIONS.get(player.method_5667());

        // A session from another level is discarded here, matching the level check in tick.
        if (session == null || session.level != player.method_51469()) {
            SESSIONS.remove(player.method_5667());
            source.method_9213(class_2561.method_43470("[BlockMemory] Start a visual investigation first."));
            return 0;
        }

        session.expires = System.currentTimeMillis() + 180_000L;

        switch (action) {
            case "Next" -> session.cursor.next();
            case "Previous" -> session.cursor.previous();
            case "Play" -> session.cursor.play();
            case "Pause" -> session.cursor.pause();
            case "Stop" -> {
                SESSIONS.remove(player.method_5667());
                source.method_45068(class_2561.method_43470("[BlockMemory] Visual investigation stopped."));
                return 1;
            }
            // An unknown action throws after the expiry has already been extended and before show
            // runs.
            default -> throw new IllegalArgumentException("Unknown visual action");
        }

        show(player, session);
        return 1;
    }

    public static void tick(MinecraftServer server) {
        Iterator<Map.Entry<UUID, Session>> iterator = SESSIONS.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<UUID, Session> entry = iterator.next();
            class_3222 player = server.method_3760().method_14602(entry.getKey());
            Session session = entry.getValue();

            // A session ends when its player is offline or in another level, when its deadline has
            // passed, or when either view permission is gone.
            if (player == null || session.level != player.method_51469()
                    || session.expires < System.currentTimeMillis()
                    || !BlockMemoryPermissions.has(player, "blockmemory.visual.view")
                    || !BlockMemoryPermissions.has(player, "blockmemory.investigation.view")) {
                iterator.remove();
                continue;
            }

            // A playing session advances and reprints when the tick count is a multiple of 20; at
            // other multiples of 10, and for paused sessions, only the particles are redrawn so
            // they stay visible.
            if (session.cursor.playing() && server.method_3780() % 20 == 0) {
                session.cursor.next();
                show(player, session);
            } else if (server.method_3780() % 10 == 0) {
                draw(player, session.frames.get(session.cursor.index()));
            }
        }
    }

    private static void show(class_3222 player, Session session) {
        // Prints a 1-based position, e.g. index 0 of 12 frames reads "Event 1/12", with the time
        // in the player's configured zone, then draws the frame.
        Frame frame = session.frames.get(session.cursor.index());
        player.method_43496(class_2561.method_43470("[BlockMemory] Event " + (session.cursor.index() + 1)
                + "/" + session.frames.size() + " | " + HistoryText.time(player, frame.time())
                + " | " + HistoryText.position(frame.position()) + " | " + frame.label())
                .method_27692(class_124.field_1075));
        draw(player, frame);
    }

    private static void draw(class_3222 player, Frame frame) {
        // Nothing is drawn if method_10262 from the player exceeds 4096 or the player's level
        // fails method_22340 for the frame position.
        if (player.method_24515().method_10262(frame.position()) > 4096
                || !player.method_51469().method_22340(frame.position())) {
            return;
        }

        class_2390 particle = new class_2390(frame.color(), 1.0F);
        class_2338 position = frame.position();

        // Outline the 12 edges of the block cube
        for (int edge = 0; edge < 12; edge++) {
            // Edges 0-3 run along component 0, 4-7 along component 1 and 8-11 along component 2,
            // while the two corner bits offset the other components, e.g. edge 5 gives axis 1 and
            // corner 1, so component 2 gets +1 and component 0 gets +0.
            int axis = edge / 4;
            int corner = edge % 4;

            // Five points per edge at quarter steps, from offset 0 to 1 inclusive.
            for (int step = 0; step <= 4; step++) {
                double[] point = new double[]{position.method_10263(), position.method_10264(), position.method_10260()};
                point[axis] += step / 4.0;
                point[(axis + 1) % 3] += corner & 1;
                point[(axis + 2) % 3] += (corner >> 1) & 1;
                player.method_51469().method_14166(player, particle, true,
                        point[0], point[1], point[2], 1, 0.0, 0.0, 0.0, 0.0);
            }
        }

        // The trail is skipped when the related position lies beyond the same 4096 threshold from
        // the frame position.
        if (frame.related() != null && position.method_10262(frame.related()) <= 4096) {
            // 17 points at sixteenths run from the centre of position (+0.5) to the centre of
            // related, both end points included.
            for (int step = 0; step <= 16; step++) {
                double fraction = step / 16.0;
                player.method_51469().method_14166(player, class_2398.field_11207, true,
                        position.method_10263() + 0.5 + (frame.related().method_10263() - position.method_10263()) * fraction,
                        position.method_10264() + 0.5 + (frame.related().method_10264() - position.method_10264()) * fraction,
                        position.method_10260() + 0.5 + (frame.related().method_10260() - position.method_10260()) * fraction,
                        1, 0.0, 0.0, 0.0, 0.0);
            }
        }
    }

    public static void clear() {
        // Drops every session at once without messaging players.
        SESSIONS.clear();
    }
}
