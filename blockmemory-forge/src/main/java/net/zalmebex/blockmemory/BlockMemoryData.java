/*
 * Keeps one level's moderation records in memory and writes them to and reads them from a
 * CompoundTag. The records are per-position placement and removal entries, staff-defined chunk
 * areas, removal-burst alerts, TNT and suffocation death incidents with review metadata,
 * per-player chunk presence counters and a UUID-to-name backup. Callers get the instance through
 * get(ServerLevel) and then use the helper methods, most of which change the maps and lists in
 * place and follow the change with the m_77762_ call. m_7176_ writes every persisted collection
 * into one tag under fixed keys. load rebuilds a fresh instance from such a tag, filling defaults
 * for missing fields and moving the alert and staff-area id counters past the largest loaded id.
 */
package net.zalmebex.blockmemory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * All collections are public or package-visible fields, so other code may read or change them
 * directly; the helper methods below pair their changes with the m_77762_ call, which direct field
 * edits do not do.
 */
public class BlockMemoryData extends SavedData {

    private static final String NAME = "blockmemory_data";

    /**
     * Maps a block position to its latest placement record; put and setEntry replace the value for
     * a position, and m_7176_ writes one "eN" tag per entry.
     */
    final Map<BlockPos, Entry> data = new HashMap<>();

    // ── 上次已知玩家名备份（uuid -> playerName）────────────────────
    public final Map<UUID, String> knownPlayerNames = new HashMap<>();

    // ── StaffArea 静态范围 ────────────────────
    public long nextStaffAreaId = 1L;
    /**
     * Areas are keyed by their own areaId, so lookup and removal by id are direct map operations;
     * iteration order is unspecified, which is why getStaffAreas sorts and findMatchingStaffArea
     * compares ids.
     */
    public final Map<Long, StaffArea> staffAreas = new HashMap<>();

    // ── 告警历史 ────────────────────
    public long nextAlertId = 1L;
    /**
     * Holds alerts in the order addRemovalBurstAlert or load appended them; lookups by id scan the
     * list, and getAlertHistory returns a time-sorted copy instead of this list.
     */
    public final List<AlertRecord> alertHistory = new ArrayList<>();

    /**
     * WATCHED is the fallback type when a null type is given or when a saved type name cannot be
     * parsed.
     */
    public static enum StaffAreaType { WATCHED, SUPPRESSED }

    /**
     * Describes a box of chunk columns in one dimension with an inclusive Y range; the constructor
     * normalizes every bound to min and max, so contains can compare directly.
     */
    public static class StaffArea {
        public final long areaId;
        public final String name;
        public final StaffAreaType type;
        public final String dimensionId;
        public final int minChunkX;
        public final int maxChunkX;
        public final int minChunkZ;
        public final int maxChunkZ;
        public final int minY;
        public final int maxY;
        public final java.util.UUID createdBy;
        public final long createdAtMillis;

        /**
         * Corners may arrive in any order: for chunkX1 5, chunkZ1 -3, chunkX2 2, chunkZ2 7 the box
         * becomes X 2..5 and Z -3..7. A null name becomes "", a null type becomes WATCHED and a
         * null dimension becomes "minecraft:overworld", while a null createdBy stays null.
         */
        public StaffArea(long areaId, String name, StaffAreaType type, String dimensionId, int chunkX1, int chunkZ1, int chunkX2, int chunkZ2, int minY, int maxY, java.util.UUID createdBy, long createdAtMillis) {
            this.areaId = areaId;
            this.name = name == null ? "" : name;
            this.type = type == null ? StaffAreaType.WATCHED : type;
            this.dimensionId = dimensionId == null ? "minecraft:overworld" : dimensionId;
            this.minChunkX = Math.min(chunkX1, chunkX2);
            this.maxChunkX = Math.max(chunkX1, chunkX2);
            this.minChunkZ = Math.min(chunkZ1, chunkZ2);
            this.maxChunkZ = Math.max(chunkZ1, chunkZ2);
            this.minY = Math.min(minY, maxY);
            this.maxY = Math.max(minY, maxY);
            this.createdBy = createdBy;
            this.createdAtMillis = createdAtMillis;
        }

        /**
         * All bounds are inclusive and the dimension must match by exact string equality; for the
         * X 2..5, Z -3..7 box, chunk (2, 7) matches while (6, 0) fails the X test. A null
         * dimensionId argument never matches, since the stored id is never null and equals returns
         * false.
         */
        public boolean contains(String dimensionId, int chunkX, int chunkZ, int y) {
            if (!this.dimensionId.equals(dimensionId)) return false;
            if (y < minY || y > maxY) return false;
            return chunkX >= minChunkX && chunkX <= maxChunkX && chunkZ >= minChunkZ && chunkZ <= maxChunkZ;
        }
    }

    /**
     * REMOVAL_BURST is the only alert kind, and load falls back to it when a stored type name is
     * unknown.
     */
    public static enum AlertType { REMOVAL_BURST }

    /**
     * Snapshot of one removal burst; every field except the two claim fields is final, so claiming
     * is the only in-place change.
     */
    public static class AlertRecord {
        public final long alertId;
        public final AlertType type;
        public final long timeMillis;
        public final String dimensionId;
        public final BlockPos triggerPos;
        public final int centerChunkX;
        public final int centerChunkZ;
        public final int radiusChunks;
        public final int windowSeconds;
        public final int totalRemovals;
        public final String topActorsSummary;
        public final String watchedAreaName;
        /**
         * An unclaimed alert has a null claimedBy and a claimedAtMillis of 0; m_7176_ writes null
         * as "", and load turns a blank value back into null.
         */
        public java.util.UUID claimedBy = null;
        public long claimedAtMillis = 0L;

        /**
         * A null type, dimension, triggerPos or text field is replaced with a default here, which
         * lets m_7176_ write every field without null checks.
         */
        public AlertRecord(long alertId, AlertType type, long timeMillis, String dimensionId, BlockPos triggerPos,
                           int centerChunkX, int centerChunkZ, int radiusChunks, int windowSeconds,
                           int totalRemovals, String topActorsSummary, String watchedAreaName) {
            this.alertId = alertId;
            this.type = type == null ? AlertType.REMOVAL_BURST : type;
            this.timeMillis = timeMillis;
            this.dimensionId = dimensionId == null ? "minecraft:overworld" : dimensionId;
            this.triggerPos = triggerPos == null ? BlockPos.f_121853_ : triggerPos;
            this.centerChunkX = centerChunkX;
            this.centerChunkZ = centerChunkZ;
            this.radiusChunks = radiusChunks;
            this.windowSeconds = windowSeconds;
            this.totalRemovals = totalRemovals;
            this.topActorsSummary = topActorsSummary == null ? "" : topActorsSummary;
            this.watchedAreaName = watchedAreaName == null ? "" : watchedAreaName;
        }
    }

    // ── Incident 相关记录 ────────────────────
    public final List<TntExplosionRecord> tntExplosions = new ArrayList<>();
    public final List<TntDeathRecord> tntDeaths = new ArrayList<>();
    public long nextIncidentId = 1;

    // ── Incident metadata (review/claim/note) ─────────────────────
    public Map<Long, IncidentMeta> incidentMeta = new HashMap<>();

    /**
     * Returns the stored metadata for an id, creating and storing a default UNREVIEWED instance on
     * the first lookup; that insert is not followed by the m_77762_ call, and deleteIncidentById
     * is what removes it again.
     */
    public IncidentMeta getIncidentMeta(long id) {
        return incidentMeta.computeIfAbsent(id, k -> new IncidentMeta());
    }

    /** 记录/刷新玩家名。 */
    public void rememberPlayerName(java.util.UUID uuid, String name) {
        // Null or blank input is ignored, and names are trimmed before storing, so " Builder " is
        // kept as "Builder".
        if (uuid == null || name == null) return;
        String n = name.trim();
        if (n.isEmpty()) return;

        // m_77762_ is called only when the trimmed name differs from the stored one, so storing
        // the same name again adds no extra call.
        String prev = knownPlayerNames.get(uuid);
        if (!n.equals(prev)) {
            knownPlayerNames.put(uuid, n);
            this.m_77762_();
        }
    }

    /** 获取备份的上次已知玩家名；如果没有则返回 null。 */
    public String getKnownPlayerName(java.util.UUID uuid) {
        return knownPlayerNames.get(uuid);
    }

    /**
     * 通过（上次已知玩家名）精确匹配，反查候选 UUID 列表。
     *
     * - 逐个备份的 UUID->Name 做不分大小写的精确匹配；
     * - 结果数量为 0：代表无法从过去记录中找到匹配；
     * - 结果数量为 1：可以直接把输入名映射到该 UUID；
     * - 结果数量 > 1：存在歧义，交由调用方处理。
     */
    public List<java.util.UUID> findKnownPlayerUuidsByNameExact(String name) {
        // A fresh list is returned in every case, including null or blank input, so callers can
        // check size() without handling null.
        List<java.util.UUID> matches = new ArrayList<>();
        if (name == null) return matches;
        String wanted = name.trim();
        if (wanted.isEmpty()) return matches;

        // The comparison ignores case and the input is trimmed, so " builder " matches a stored
        // "Builder"; when two UUIDs once used the same name, both come back, in map iteration
        // order.
        for (Map.Entry<java.util.UUID, String> e : knownPlayerNames.entrySet()) {
            String stored = e.getValue();
            if (stored == null) continue;
            if (stored.equalsIgnoreCase(wanted)) {
                matches.add(e.getKey());
            }
        }
        return matches;
    }

    public StaffArea addStaffArea(String name, StaffAreaType type, String dimensionId, int chunkX1, int chunkZ1, int chunkX2, int chunkZ2, int minY, int maxY, java.util.UUID createdBy, long createdAtMillis) {
        // The post-increment hands out the current counter: with nextStaffAreaId at 1 the area
        // gets id 1 and the counter becomes 2. load keeps the counter above every loaded id, so
        // ids from this path do not collide with stored areas.
        long areaId = nextStaffAreaId++;
        int finalMinChunkX = Math.min(chunkX1, chunkX2);
        int finalMaxChunkX = Math.max(chunkX1, chunkX2);
        int finalMinChunkZ = Math.min(chunkZ1, chunkZ2);
        int finalMaxChunkZ = Math.max(chunkZ1, chunkZ2);
        int finalMinY = Math.min(minY, maxY);
        int finalMaxY = Math.max(minY, maxY);

        // The normalized values go into the constructor's corner slots (x1, z1, x2, z2) as min X,
        // min Z, max X and max Z, which the constructor's own min/max leaves unchanged.
        StaffArea area = new StaffArea(areaId, name, type, dimensionId, finalMinChunkX, finalMinChunkZ, finalMaxChunkX, finalMaxChunkZ, finalMinY, finalMaxY, createdBy, createdAtMillis);
        staffAreas.put(areaId, area);
        this.m_77762_();
        return area;
    }

    public StaffArea getStaffArea(long areaId) {
        return staffAreas.get(areaId);
    }

    /**
     * A null type means no filter, so every area is returned.
     */
    public List<StaffArea> getStaffAreas(StaffAreaType type) {
        List<StaffArea> out = new ArrayList<>();
        for (StaffArea area : staffAreas.values()) {
            if (type != null && area.type != type) continue;
            out.add(area);
        }
        // Sorting by id gives an ascending-id listing whatever the HashMap iteration order is.
        out.sort((a, b) -> Long.compare(a.areaId, b.areaId));
        return out;
    }

    /**
     * Returns false both when the id is unknown and when expectedType is non-null and differs, and
     * leaves the area in place in both cases; only an actual removal calls m_77762_.
     */
    public boolean removeStaffArea(long areaId, StaffAreaType expectedType) {
        StaffArea existing = staffAreas.get(areaId);
        if (existing == null) {
            return false;
        }
        if (expectedType != null && existing.type != expectedType) {
            return false;
        }
        staffAreas.remove(areaId);
        this.m_77762_();
        return true;
    }

    /**
     * Scans every area, and among the areas that contain the point and pass the optional type
     * filter, the lowest id wins. If areas 3 and 5 both overlap the point, area 3 is returned;
     * null means no area matched.
     */
    public StaffArea findMatchingStaffArea(String dimensionId, int chunkX, int chunkZ, int y, StaffAreaType expectedType) {
        StaffArea best = null;
        for (StaffArea area : staffAreas.values()) {
            if (expectedType != null && area.type != expectedType) continue;
            if (!area.contains(dimensionId, chunkX, chunkZ, y)) continue;
            if (best == null || area.areaId < best.areaId) {
                best = area;
            }
        }
        return best;
    }

    /**
     * The type here is always REMOVAL_BURST; the id comes from the post-incremented nextAlertId,
     * and the record is appended to alertHistory before m_77762_ is called.
     */
    public AlertRecord addRemovalBurstAlert(long timeMillis, String dimensionId, BlockPos triggerPos,
                                            int centerChunkX, int centerChunkZ, int radiusChunks,
                                            int windowSeconds, int totalRemovals, String topActorsSummary,
                                            String watchedAreaName) {
        long alertId = nextAlertId++;
        // A null trigger is replaced by BlockPos.f_121853_ before the constructor is called, the
        // same value the constructor itself would substitute; a non-null trigger goes through
        // m_7949_.
        AlertRecord record = new AlertRecord(alertId, AlertType.REMOVAL_BURST, timeMillis, dimensionId,
                triggerPos == null ? BlockPos.f_121853_ : triggerPos.m_7949_(), centerChunkX, centerChunkZ,
                radiusChunks, windowSeconds, totalRemovals, topActorsSummary, watchedAreaName);
        alertHistory.add(record);
        this.m_77762_();
        return record;
    }

    /**
     * Scans the list and returns the first record with the id, or null if none has it.
     */
    public AlertRecord getAlertRecord(long alertId) {
        for (AlertRecord record : alertHistory) {
            if (record.alertId == alertId) return record;
        }
        return null;
    }

    /**
     * Removes only the first record with the id, and calls m_77762_ only when something was
     * removed.
     */
    public boolean deleteAlertById(long alertId) {
        for (int i = 0; i < alertHistory.size(); i++) {
            if (alertHistory.get(i).alertId == alertId) {
                alertHistory.remove(i);
                this.m_77762_();
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a new list sorted by timeMillis, newest first, so reordering or clearing it leaves
     * alertHistory untouched; the AlertRecord objects are shared, though, so setting claimedBy on
     * one changes the stored record.
     */
    public List<AlertRecord> getAlertHistory() {
        List<AlertRecord> copy = new ArrayList<>(alertHistory);
        copy.sort((a, b) -> Long.compare(b.timeMillis, a.timeMillis));
        return copy;
    }

    /**
     * Replaces the placement fields for pos while carrying over the staff note fields and the
     * removal fields from any existing entry. For example, an entry with note "checked" and a
     * removerUuid keeps both after a new placement. With no prior entry, the note is "", notedBy,
     * removerUuid and removalMethod are null, and both times are 0.
     */
    public void put(BlockPos pos, UUID uuid, long day, long mcTicks, String method, int batchSize, long batchId, long realMillis, String placerZoneId) {
        // 保留原有备注：覆盖放置事件不应该丢掉人工写入的 note
        Entry existing = data.get(pos);
        String note = existing != null ? existing.note : "";
        UUID notedBy = existing != null ? existing.notedBy : null;
        long notedAt = existing != null ? existing.notedAt : 0L;
        Entry entry = new Entry(uuid, day, mcTicks, method, batchSize, batchId, realMillis, placerZoneId, note, notedBy, notedAt,
                existing != null ? existing.removerUuid : null,
                existing != null ? existing.removedRealMillis : 0L,
                existing != null ? existing.removalMethod : null);
        data.put(pos, entry);
        this.m_77762_();
    }

    /**
     * Returns null for a position that has no record.
     */
    public Entry get(BlockPos pos) {
        return data.get(pos);
    }

    /**
     * Stores the entry exactly as given, without the carry-over that put performs, so the note and
     * removal fields the caller passes replace the old ones.
     */
    public void setEntry(BlockPos pos, Entry entry) {
        data.put(pos, entry);
        this.m_77762_();
    }

    // ── 在线时间 / 访问记录（按区块）────────────────────────────
    private static final int PRESENCE_MAX_CHUNKS_PER_PLAYER = 200;

    /**
     * Mutable counters for one player in one chunk key; lastSeenMillis is the age that pruning
     * uses, and a new instance starts with every counter at zero.
     */
    public static class PresenceChunkData {
        public long timeMillis = 0L;
        public int visits = 0;
        public long lastSeenMillis = 0L;
    }

    /**
     * Maps a player UUID to chunk keys and then to counters; the chunk key format is chosen by
     * callers and is stored and reloaded as an opaque string.
     */
    public final Map<UUID, Map<String, PresenceChunkData>> presenceByPlayer = new HashMap<>();

    /**
     * Works as get-or-create at both levels, so a first visit to a chunk inserts the player map
     * and a zeroed record before the caller updates it.
     */
    private PresenceChunkData getPresenceChunk(UUID player, String key) {
        Map<String, PresenceChunkData> m = presenceByPlayer.computeIfAbsent(player, p -> new HashMap<>());
        return m.computeIfAbsent(key, k -> new PresenceChunkData());
    }

    /**
     * Counts one visit and refreshes lastSeenMillis before pruning, so the touched chunk normally
     * carries the newest timestamp and survives the prune.
     */
    public void presenceVisit(UUID player, String key, long nowMillis) {
        PresenceChunkData d = getPresenceChunk(player, key);
        d.visits++;
        d.lastSeenMillis = nowMillis;
        // 防止 presenceByPlayer 无限增长
        prunePresenceForPlayer(player);
        this.m_77762_();
    }

    /** 为玩家在该区块累加在线时间。 */
    public void presenceAddTime(UUID player, String key, long addMillis, long nowMillis) {
        // Follows the same order as presenceVisit: update the counter, refresh lastSeenMillis,
        // prune, then call m_77762_.
        PresenceChunkData d = getPresenceChunk(player, key);
        d.timeMillis += addMillis;
        d.lastSeenMillis = nowMillis;
        // 每个玩家都只保留“最新”的有限区块记录
        prunePresenceForPlayer(player);
        this.m_77762_();
    }

    /**
     * Evicts the least recently seen chunks until the player has at most the cap of 200. Each pass
     * scans the whole map for the smallest lastSeenMillis, so the cost is the number of removals
     * times the map size. Because each add prunes, a map usually exceeds the cap by just one.
     * Example: at 201 entries removeCount is 1 and the chunk with the oldest lastSeenMillis is
     * dropped; on equal timestamps, the first one met in iteration order goes.
     */
    private void prunePresenceForPlayer(UUID player) {
        Map<String, PresenceChunkData> m = presenceByPlayer.get(player);
        if (m == null) return;
        int size = m.size();
        if (size <= PRESENCE_MAX_CHUNKS_PER_PLAYER) return;

        int removeCount = size - PRESENCE_MAX_CHUNKS_PER_PLAYER;
        for (int i = 0; i < removeCount; i++) {
            String oldestKey = null;
            long oldestSeen = Long.MAX_VALUE;
            for (Map.Entry<String, PresenceChunkData> e : m.entrySet()) {
                PresenceChunkData d = e.getValue();
                // A null record counts as seen at time 0, so it is evicted before any real record.
                long seen = d != null ? d.lastSeenMillis : 0L;
                if (seen < oldestSeen) {
                    oldestSeen = seen;
                    oldestKey = e.getKey();
                }
            }
            // oldestKey stays null only when every entry has lastSeenMillis equal to
            // Long.MAX_VALUE, because the comparison is strict; the loop then stops instead of
            // running passes that remove nothing.
            if (oldestKey == null) break;
            m.remove(oldestKey);
        }
        if (m.isEmpty()) {
            presenceByPlayer.remove(player);
        }
    }

    /**
     * Suffocation incidents are identified by incidentId and are deleted together with their
     * metadata by deleteIncidentById.
     */
    public final List<SuffocationDeathRecord> suffocationDeaths = new ArrayList<>();

    /**
     * UNREVIEWED is the default for new metadata and the fallback when a stored state name is not
     * recognized.
     */
    public static enum ReviewState {
        UNREVIEWED,
        REVIEWED,
        FALSE_POSITIVE,
        ACTION_TAKEN
    }

    /**
     * Staff workflow fields for one incident, kept in incidentMeta under the incident id; every
     * field is public and mutable, and m_7176_ writes null UUIDs and a null note as "".
     */
    public static class IncidentMeta {
        public ReviewState state = ReviewState.UNREVIEWED;
        public UUID reviewedBy = null;
        public long reviewedAtMillis = 0L;

        public UUID claimedBy = null;
        public long claimedAtMillis = 0L;

        public String staffNote = "";

        // 告警静音标记
        public boolean alertSilenced = false;
    }

    /**
     * Placement record for one block position; the placement and note fields are final, so
     * changing them means building a new Entry through put or setEntry.
     */
    public static class Entry {
        public final UUID uuid;        // 放置者 UUID，可能为 null
        public final long day;          // 世界天数
        public final long mcTicks;      // Minecraft 游戏内 tick，注意：旧存档缺失时为 0L
        public final String method;     // 放置方式
        public final int batchSize;     // 批量操作的方块数量；旧存档=1
        public final long batchId;      // 批次 id；旧存档=0
        public final long realMillis;   // 真实世界时间，毫秒
        public final String placerZoneId; // 放置者所在时区 id（如 "Asia/Shanghai"）；未知时为 null
        public final String note;       // 工作人员备注
        public final UUID notedBy;      // 备注者 UUID
        public final long notedAt;      // 备注时间

        // ── 破坏事件元数据 ────────────────────────
        // 注意：旧存档没有这些字段，我们在 load 时为 null/0。
        public UUID removerUuid;        // 破坏者 UUID
        public long removedRealMillis;  // 破坏时间（real millis）；旧存档=0L
        public String removalMethod;    // 破坏方式；旧存档=null

        /**
         * Only note is normalized (null becomes ""); other null references, such as method or
         * placerZoneId, are stored as null.
         */
        public Entry(UUID uuid, long day, long mcTicks, String method, int batchSize, long batchId, long realMillis, String placerZoneId, String note, UUID notedBy, long notedAt,
                     UUID removerUuid, long removedRealMillis, String removalMethod) {
            this.uuid = uuid;
            this.day = day;
            this.mcTicks = mcTicks;
            this.method = method;
            this.batchSize = batchSize;
            this.batchId = batchId;
            this.realMillis = realMillis;
            this.placerZoneId = placerZoneId;
            this.note = note == null ? "" : note;
            this.notedBy = notedBy;
            this.notedAt = notedAt;

            // The removal fields are not final, so a removal can be recorded on an existing Entry
            // in place.
            this.removerUuid = removerUuid;
            this.removedRealMillis = removedRealMillis;
            this.removalMethod = removalMethod;
        }
    }

    /** 一次爆炸记录。 */
    public static class TntExplosionRecord {
        public final long timeMillis;
        public final BlockPos explosionPos;
        public final BlockPos sourcePos;
        public final UUID owner;
        public final boolean chain;

        public TntExplosionRecord(long timeMillis, BlockPos explosionPos, BlockPos sourcePos, UUID owner, boolean chain) {
            this.timeMillis = timeMillis;
            this.explosionPos = explosionPos;
            this.sourcePos = sourcePos;
            this.owner = owner;
            this.chain = chain;
        }
    }

    /**
     * Records a death tied to an explosion; incidentId is the only non-final field and is assigned
     * after construction, and load sets it from the saved value.
     */
    public static class TntDeathRecord {
        public long incidentId;
        public final long timeMillis;
        public final BlockPos deathPos;
        public final UUID victimUuid;
        public final String victimName;
        public final UUID owner;
        public final UUID assist1;
        public final UUID assist2;
        public final BlockPos explosionPos;

        /**
         * Short form of the constructor, with both assist slots null.
         */
        public TntDeathRecord(long timeMillis, BlockPos deathPos, UUID victimUuid, String victimName, UUID owner, BlockPos explosionPos) {
            this(timeMillis, deathPos, victimUuid, victimName, owner, null, null, explosionPos);
        }

        public TntDeathRecord(long timeMillis, BlockPos deathPos, UUID victimUuid, String victimName,
                              UUID owner, UUID assist1, UUID assist2, BlockPos explosionPos) {
            this.timeMillis = timeMillis;
            this.deathPos = deathPos;
            this.victimUuid = victimUuid;
            this.victimName = victimName;
            this.owner = owner;
            this.assist1 = assist1;
            this.assist2 = assist2;
            this.explosionPos = explosionPos;
        }
    }

    /**
     * Same shape as TntDeathRecord, with placer and the suffocating blockPos in place of owner and
     * explosionPos; incidentId is likewise set after construction.
     */
    public static class SuffocationDeathRecord {
        public long incidentId;
        public final long timeMillis;
        public final BlockPos deathPos;
        public final UUID victimUuid;
        public final String victimName;
        public final UUID placer;
        public final UUID assist1;
        public final UUID assist2;
        public final BlockPos blockPos;

        public SuffocationDeathRecord(long timeMillis, BlockPos deathPos, UUID victimUuid, String victimName,
                                      UUID placer, BlockPos blockPos) {
            this(timeMillis, deathPos, victimUuid, victimName, placer, null, null, blockPos);
        }

        public SuffocationDeathRecord(long timeMillis, BlockPos deathPos, UUID victimUuid, String victimName,
                                      UUID placer, UUID assist1, UUID assist2, BlockPos blockPos) {
            this.timeMillis = timeMillis;
            this.deathPos = deathPos;
            this.victimUuid = victimUuid;
            this.victimName = victimName;
            this.placer = placer;
            this.assist1 = assist1;
            this.assist2 = assist2;
            this.blockPos = blockPos;
        }
    }

    /**
     * Fetches this level's instance by passing the load and constructor references, together with
     * NAME, to m_164861_ on the level's m_8895_ result.
     */
    public static BlockMemoryData get(ServerLevel level) {
        return level.m_8895_().m_164861_(
                BlockMemoryData::load,
                BlockMemoryData::new,
                NAME
        );
    }

    /**
     * Writes every persisted collection into tag under fixed keys and returns that same tag.
     * Record lists and maps become sub-tags whose child names (e0, t0, s0, a0, or an id or UUID as
     * text) only need to be unique, because load iterates all child keys rather than counting up.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // The counter only keeps the eN keys unique; the number carries no meaning, and load does
        // not read it.
        int i = 0;
        for (Map.Entry<BlockPos, Entry> mapEntry : data.entrySet()) {
            CompoundTag e = new CompoundTag();
            Entry entryVal = mapEntry.getValue();

            // The position is stored as a single long and rebuilt with BlockPos.m_122022_ in load.
            e.m_128356_("pos", mapEntry.getKey().m_121878_());

            // A missing placer is written as an empty string under the same key; in load the uuid
            // read sits in a try block that falls back to null on any exception.
            if (entryVal.uuid != null) {
                e.m_128362_("uuid", entryVal.uuid);
            } else {
                e.m_128359_("uuid", "");
            }

            e.m_128356_("day", entryVal.day);
            e.m_128356_("mcTicks", entryVal.mcTicks);
            e.m_128359_("method", entryVal.method);

            e.m_128405_("batchSize", entryVal.batchSize);
            e.m_128356_("batchId", entryVal.batchId);
            e.m_128356_("realMillis", entryVal.realMillis);
            // Null strings are written as "", and load maps a blank placerZoneId back to null.
            e.m_128359_("placerZoneId", entryVal.placerZoneId == null ? "" : entryVal.placerZoneId);

            e.m_128359_("note", entryVal.note == null ? "" : entryVal.note);
            e.m_128359_("notedBy", entryVal.notedBy == null ? "" : entryVal.notedBy.toString());
            e.m_128356_("notedAt", entryVal.notedAt);

            // ── 破坏事件元数据 ──
            e.m_128359_("removerUuid", entryVal.removerUuid == null ? "" : entryVal.removerUuid.toString());
            e.m_128356_("removedRealMillis", entryVal.removedRealMillis);
            e.m_128359_("removalMethod", entryVal.removalMethod == null ? "" : entryVal.removalMethod);

            // Entries sit directly on the root tag rather than in a sub-tag, and load tells them
            // apart only by the "e" prefix; none of the other root keys written below begin with
            // "e", and any new root key must keep it that way.
            tag.m_128365_("e" + (i++), e);
        }

        tag.m_128356_("nextIncidentId", nextIncidentId);

        // 保存 Incident metadata（审核状态、认领、备注）
        CompoundTag incidentsTag = new CompoundTag();
        for (Map.Entry<Long, IncidentMeta> e : incidentMeta.entrySet()) {
            CompoundTag ce = new CompoundTag();
            IncidentMeta m = e.getValue();
            ce.m_128359_("state", m.state.name());
            ce.m_128359_("reviewedBy", m.reviewedBy == null ? "" : m.reviewedBy.toString());
            ce.m_128356_("reviewedAtMillis", m.reviewedAtMillis);
            ce.m_128359_("claimedBy", m.claimedBy == null ? "" : m.claimedBy.toString());
            ce.m_128356_("claimedAtMillis", m.claimedAtMillis);
            ce.m_128359_("staffNote", m.staffNote == null ? "" : m.staffNote);
            ce.m_128379_("alertSilenced", m.alertSilenced);
            // Incident ids become decimal string keys, which load parses back with Long.parseLong.
            incidentsTag.m_128365_(String.valueOf(e.getKey()), ce);
        }
        tag.m_128365_("incidentMeta", incidentsTag);

        // 保存 TNT 死亡记录
        CompoundTag tntTag = new CompoundTag();
        int t = 0;
        for (TntDeathRecord r : tntDeaths) {
            CompoundTag e = new CompoundTag();
            e.m_128356_("incidentId", r.incidentId);
            e.m_128356_("timeMillis", r.timeMillis);
            // deathPos and explosionPos are converted without a null check, so every stored TNT
            // death needs both positions set.
            e.m_128356_("deathPos", r.deathPos.m_121878_());
            e.m_128362_("victimUuid", r.victimUuid);
            e.m_128359_("victimName", r.victimName);
            // Optional UUIDs are left out when null rather than written as text; load checks for
            // each key and restores null when it is absent.
            if (r.owner != null) e.m_128362_("owner", r.owner);
            if (r.assist1 != null) e.m_128362_("assist1", r.assist1);
            if (r.assist2 != null) e.m_128362_("assist2", r.assist2);
            e.m_128356_("explosionPos", r.explosionPos.m_121878_());
            tntTag.m_128365_("t" + (t++), e);
        }
        tag.m_128365_("tntDeaths", tntTag);

        CompoundTag suffocationTag = new CompoundTag();
        int s = 0;
        for (SuffocationDeathRecord r : suffocationDeaths) {
            CompoundTag e = new CompoundTag();
            e.m_128356_("incidentId", r.incidentId);
            e.m_128356_("timeMillis", r.timeMillis);
            e.m_128356_("deathPos", r.deathPos.m_121878_());
            e.m_128362_("victimUuid", r.victimUuid);
            e.m_128359_("victimName", r.victimName);
            if (r.placer != null) e.m_128362_("placer", r.placer);
            if (r.assist1 != null) e.m_128362_("assist1", r.assist1);
            if (r.assist2 != null) e.m_128362_("assist2", r.assist2);
            e.m_128356_("blockPos", r.blockPos.m_121878_());
            suffocationTag.m_128365_("s" + (s++), e);
        }
        tag.m_128365_("suffocationDeaths", suffocationTag);

        // 保存 presenceByPlayer（玩家-区块在线时间/访问次数）
        CompoundTag presenceTag = new CompoundTag();
        // Nested as presence, then player UUID text, then chunk key, then counters; the chunk key
        // itself serves as the tag name.
        for (Map.Entry<UUID, Map<String, PresenceChunkData>> pe : presenceByPlayer.entrySet()) {
            CompoundTag playerTag = new CompoundTag();
            for (Map.Entry<String, PresenceChunkData> ce : pe.getValue().entrySet()) {
                PresenceChunkData d = ce.getValue();
                CompoundTag c = new CompoundTag();
                c.m_128356_("timeMillis", d.timeMillis);
                c.m_128405_("visits", d.visits);
                c.m_128356_("lastSeenMillis", d.lastSeenMillis);
                playerTag.m_128365_(ce.getKey(), c);
            }
            presenceTag.m_128365_(pe.getKey().toString(), playerTag);
        }
        tag.m_128365_("presence", presenceTag);

        // 保存 UUID->Name 备份
        CompoundTag knownPlayersTag = new CompoundTag();
        for (Map.Entry<UUID, String> e : knownPlayerNames.entrySet()) {
            // Null and blank names are not written, matching load, which also drops blank names.
            if (e.getKey() == null || e.getValue() == null) continue;
            if (e.getValue().isBlank()) continue;
            knownPlayersTag.m_128359_(e.getKey().toString(), e.getValue());
        }
        tag.m_128365_("knownPlayerNames", knownPlayersTag);

        // ── StaffArea 静态范围保存 ─────────────────────────────────
        tag.m_128356_("nextStaffAreaId", nextStaffAreaId);
        CompoundTag staffAreasTag = new CompoundTag();
        for (StaffArea area : staffAreas.values()) {
            CompoundTag areaTag = new CompoundTag();
            areaTag.m_128356_("areaId", area.areaId);
            areaTag.m_128359_("name", area.name);
            areaTag.m_128359_("type", area.type.name());
            areaTag.m_128359_("dimensionId", area.dimensionId);
            areaTag.m_128405_("minChunkX", area.minChunkX);
            areaTag.m_128405_("maxChunkX", area.maxChunkX);
            areaTag.m_128405_("minChunkZ", area.minChunkZ);
            areaTag.m_128405_("maxChunkZ", area.maxChunkZ);
            areaTag.m_128405_("minY", area.minY);
            areaTag.m_128405_("maxY", area.maxY);
            areaTag.m_128359_("createdBy", area.createdBy == null ? "" : area.createdBy.toString());
            areaTag.m_128356_("createdAtMillis", area.createdAtMillis);
            // Each area tag is named by its id; load prefers the inner areaId field and falls back
            // to this name.
            staffAreasTag.m_128365_(String.valueOf(area.areaId), areaTag);
        }
        tag.m_128365_("staffAreas", staffAreasTag);

        // ── 告警历史 ───────────────────────────────────
        tag.m_128356_("nextAlertId", nextAlertId);
        // Alerts are named a0, a1 and so on by list position; the real id is the inner alertId
        // field.
        CompoundTag alertHistoryTag = new CompoundTag();
        int a = 0;
        for (AlertRecord record : alertHistory) {
            CompoundTag alertTag = new CompoundTag();
            alertTag.m_128356_("alertId", record.alertId);
            alertTag.m_128359_("type", record.type.name());
            alertTag.m_128356_("timeMillis", record.timeMillis);
            alertTag.m_128359_("dimensionId", record.dimensionId);
            alertTag.m_128356_("triggerPos", record.triggerPos.m_121878_());
            alertTag.m_128405_("centerChunkX", record.centerChunkX);
            alertTag.m_128405_("centerChunkZ", record.centerChunkZ);
            alertTag.m_128405_("radiusChunks", record.radiusChunks);
            alertTag.m_128405_("windowSeconds", record.windowSeconds);
            alertTag.m_128405_("totalRemovals", record.totalRemovals);
            alertTag.m_128359_("topActorsSummary", record.topActorsSummary);
            alertTag.m_128359_("watchedAreaName", record.watchedAreaName);
            alertTag.m_128359_("claimedBy", record.claimedBy == null ? "" : record.claimedBy.toString());
            alertTag.m_128356_("claimedAtMillis", record.claimedAtMillis);
            alertHistoryTag.m_128365_("a" + (a++), alertTag);
        }
        tag.m_128365_("alertHistory", alertHistoryTag);

        return tag;
    }

    /**
     * Builds a new instance from a saved tag. Every section is optional, so a tag lacking a later
     * section loads with that collection empty, and within sections most missing fields get the
     * defaults shown inline.
     */
    public static BlockMemoryData load(CompoundTag tag) {
        BlockMemoryData data = new BlockMemoryData();

        // 常规 entries（e0, e1, ...）
        for (String key : tag.m_128431_()) {
            // Only root keys starting with "e" are placement entries; the other root sections are
            // read by name further down.
            if (!key.startsWith("e")) continue;

            CompoundTag e = tag.m_128469_(key);
            BlockPos pos = BlockPos.m_122022_(e.m_128454_("pos"));

            // Any failure while reading uuid leaves the placer null rather than aborting the load.
            UUID uuid = null;
            if (e.m_128441_("uuid")) {
                try {
                    uuid = e.m_128342_("uuid");
                } catch (Exception ignored) {
                    uuid = null;
                }
            }

            long day = e.m_128454_("day");

            // 兼容旧存档：旧字段名 time；新字段名 mcTicks
            long mcTicks = 0L;
            // Older entries stored the tick value as "time"; mcTicks takes priority when both
            // exist, and 0 is used when neither does.
            if (e.m_128441_("mcTicks")) {
                mcTicks = e.m_128454_("mcTicks");
            } else if (e.m_128441_("time")) {
                mcTicks = e.m_128454_("time");
            }

            // A missing method defaults to "PLAYER", a missing batchSize to 1, and missing batchId
            // and realMillis to 0.
            String method = e.m_128441_("method") ? e.m_128461_("method") : "PLAYER";

            int batchSize = 1;
            if (e.m_128441_("batchSize")) {
                batchSize = e.m_128451_("batchSize");
            }

            long batchId = 0L;
            if (e.m_128441_("batchId")) {
                batchId = e.m_128454_("batchId");
            }

            long realMillis = 0L;
            if (e.m_128441_("realMillis")) {
                realMillis = e.m_128454_("realMillis");
            }

            String placerZoneId = e.m_128441_("placerZoneId") ? e.m_128461_("placerZoneId") : "";
            // Blank zone ids, including the "" that m_7176_ writes for null, become null again.
            placerZoneId = (placerZoneId == null || placerZoneId.isBlank()) ? null : placerZoneId;

            String note = e.m_128441_("note") ? e.m_128461_("note") : "";
            String notedByStr = e.m_128441_("notedBy") ? e.m_128461_("notedBy") : "";
            long notedAt = e.m_128441_("notedAt") ? e.m_128454_("notedAt") : 0L;
            UUID notedBy = null;
            // notedBy, removerUuid and the claim UUIDs below all follow one pattern: blank or
            // unparsable text gives null.
            if (notedByStr != null && !notedByStr.isBlank()) {
                try {
                    notedBy = UUID.fromString(notedByStr);
                } catch (Exception ignored) {
                    notedBy = null;
                }
            }

            // ── 破坏事件元数据（旧存档兼容：缺失则默认 0/空/null）──
            String removerUuidStr = e.m_128441_("removerUuid") ? e.m_128461_("removerUuid") : "";
            UUID removerUuid = null;
            if (removerUuidStr != null && !removerUuidStr.isBlank()) {
                try {
                    removerUuid = UUID.fromString(removerUuidStr);
                } catch (Exception ignored) {
                    removerUuid = null;
                }
            }
            // Absent removal fields leave the entry looking as if it was never removed: time 0 and
            // method null.
            long removedRealMillis = e.m_128441_("removedRealMillis") ? e.m_128454_("removedRealMillis") : 0L;
            String removalMethod = e.m_128441_("removalMethod") ? e.m_128461_("removalMethod") : null;

            Entry entryVal = new Entry(uuid, day, mcTicks, method, batchSize, batchId, realMillis, placerZoneId, note, notedBy, notedAt,
                    removerUuid, removedRealMillis, removalMethod);

            data.data.put(pos, entryVal);
        }

        // ── 告警历史 ──────────────────────────────────
        if (tag.m_128441_("nextAlertId")) data.nextAlertId = tag.m_128454_("nextAlertId");
        // Tracks the largest loaded alert id so the counter can be corrected after the loop.
        long maxLoadedAlertId = 0L;
        if (tag.m_128441_("alertHistory")) {
            CompoundTag alertHistoryTag = tag.m_128469_("alertHistory");
            for (String key : alertHistoryTag.m_128431_()) {
                CompoundTag alertTag = alertHistoryTag.m_128469_(key);
                // A record without alertId loads with id 0 and does not raise maxLoadedAlertId.
                long alertId = alertTag.m_128441_("alertId") ? alertTag.m_128454_("alertId") : 0L;
                AlertType type;
                try {
                    // An unknown type name, or any failure while reading it, falls back to
                    // REMOVAL_BURST.
                    type = AlertType.valueOf(alertTag.m_128461_("type"));
                } catch (Exception ignored) {
                    type = AlertType.REMOVAL_BURST;
                }
                long timeMillis = alertTag.m_128454_("timeMillis");
                String dimensionId = alertTag.m_128441_("dimensionId") ? alertTag.m_128461_("dimensionId") : "minecraft:overworld";
                BlockPos triggerPos = alertTag.m_128441_("triggerPos") ? BlockPos.m_122022_(alertTag.m_128454_("triggerPos")) : BlockPos.f_121853_;
                int centerChunkX = alertTag.m_128451_("centerChunkX");
                int centerChunkZ = alertTag.m_128451_("centerChunkZ");
                int radiusChunks = alertTag.m_128451_("radiusChunks");
                int windowSeconds = alertTag.m_128451_("windowSeconds");
                int totalRemovals = alertTag.m_128451_("totalRemovals");
                String topActorsSummary = alertTag.m_128461_("topActorsSummary");
                String watchedAreaName = alertTag.m_128461_("watchedAreaName");
                AlertRecord record = new AlertRecord(alertId, type, timeMillis, dimensionId, triggerPos,
                        centerChunkX, centerChunkZ, radiusChunks, windowSeconds, totalRemovals,
                        topActorsSummary, watchedAreaName);
                String claimedByStr = alertTag.m_128441_("claimedBy") ? alertTag.m_128461_("claimedBy") : "";
                if (claimedByStr != null && !claimedByStr.isBlank()) {
                    try {
                        record.claimedBy = UUID.fromString(claimedByStr);
                    } catch (Exception ignored) {
                        record.claimedBy = null;
                    }
                }
                record.claimedAtMillis = alertTag.m_128441_("claimedAtMillis") ? alertTag.m_128454_("claimedAtMillis") : 0L;
                data.alertHistory.add(record);
                if (alertId > maxLoadedAlertId) {
                    maxLoadedAlertId = alertId;
                }
            }
        }
        // Keeps new ids above every loaded one even if the saved counter is missing or behind.
        // Example: a saved nextAlertId of 3 with loaded ids 1 and 4 becomes 5, while a saved 9
        // with the same ids stays 9.
        if (data.nextAlertId <= maxLoadedAlertId) {
            data.nextAlertId = maxLoadedAlertId + 1;
        }

        // ── Incident metadata ───────────────────────────────
        if (tag.m_128441_("nextIncidentId")) data.nextIncidentId = tag.m_128454_("nextIncidentId");
        // Each child is named by its incident id in decimal; a key that is not a valid long makes
        // Long.parseLong throw, and that whole child is skipped.
        if (tag.m_128441_("incidentMeta")) {
            CompoundTag incidentsTag = tag.m_128469_("incidentMeta");
            for (String key : incidentsTag.m_128431_()) {
                try {
                    long id = Long.parseLong(key);
                    CompoundTag ce = incidentsTag.m_128469_(key);
                    IncidentMeta m = new IncidentMeta();

                    // Without a state key the default UNREVIEWED stays, and an unrecognized name
                    // also resets to UNREVIEWED.
                    if (ce.m_128441_("state")) {
                        try {
                            m.state = ReviewState.valueOf(ce.m_128461_("state"));
                        } catch (IllegalArgumentException ignored) {
                            m.state = ReviewState.UNREVIEWED;
                        }
                    }

                    String reviewedByStr = ce.m_128461_("reviewedBy");
                    if (!reviewedByStr.isBlank()) {
                        try {
                            m.reviewedBy = UUID.fromString(reviewedByStr);
                        } catch (Exception ignored) {
                            m.reviewedBy = null;
                        }
                    }
                    m.reviewedAtMillis = ce.m_128454_("reviewedAtMillis");

                    String claimedByStr = ce.m_128461_("claimedBy");
                    if (!claimedByStr.isBlank()) {
                        try {
                            m.claimedBy = UUID.fromString(claimedByStr);
                        } catch (Exception ignored) {
                            m.claimedBy = null;
                        }
                    }
                    m.claimedAtMillis = ce.m_128454_("claimedAtMillis");
                    m.staffNote = ce.m_128461_("staffNote");
                    // alertSilenced keeps its false default unless the key exists.
                    if (ce.m_128441_("alertSilenced")) {
                        m.alertSilenced = ce.m_128471_("alertSilenced");
                    }

                    data.incidentMeta.put(id, m);
                } catch (NumberFormatException ignored) {
                    // 损坏的数据：忽略
                }
            }
        }

        // ── TNT 死亡记录（旧存档兼容：不存在则默认空）────────────────
        if (tag.m_128441_("tntDeaths")) {
            CompoundTag tntTag = tag.m_128469_("tntDeaths");
            for (String key : tntTag.m_128431_()) {
                CompoundTag e = tntTag.m_128469_(key);
                // These records are read without a try block; owner and the assists are read only
                // when their keys exist and are otherwise null, matching how m_7176_ omits null
                // ones.
                TntDeathRecord r = new TntDeathRecord(
                        e.m_128454_("timeMillis"),
                        BlockPos.m_122022_(e.m_128454_("deathPos")),
                        e.m_128342_("victimUuid"),
                        e.m_128461_("victimName"),
                        e.m_128441_("owner") ? e.m_128342_("owner") : null,
                        e.m_128441_("assist1") ? e.m_128342_("assist1") : null,
                        e.m_128441_("assist2") ? e.m_128342_("assist2") : null,
                        BlockPos.m_122022_(e.m_128454_("explosionPos"))
                );
                // incidentId is restored after construction because the constructors do not take
                // it.
                r.incidentId = e.m_128454_("incidentId");
                data.tntDeaths.add(r);
            }
        }

        if (tag.m_128441_("suffocationDeaths")) {
            CompoundTag suffocationTag = tag.m_128469_("suffocationDeaths");
            for (String key : suffocationTag.m_128431_()) {
                CompoundTag e = suffocationTag.m_128469_(key);
                SuffocationDeathRecord r = new SuffocationDeathRecord(
                        e.m_128454_("timeMillis"),
                        BlockPos.m_122022_(e.m_128454_("deathPos")),
                        e.m_128342_("victimUuid"),
                        e.m_128461_("victimName"),
                        e.m_128441_("placer") ? e.m_128342_("placer") : null,
                        e.m_128441_("assist1") ? e.m_128342_("assist1") : null,
                        e.m_128441_("assist2") ? e.m_128342_("assist2") : null,
                        BlockPos.m_122022_(e.m_128454_("blockPos"))
                );
                r.incidentId = e.m_128454_("incidentId");
                data.suffocationDeaths.add(r);
            }
        }

        // ── Presence（按区块在线时间）─────────────────────────
        if (tag.m_128441_("presence")) {
            CompoundTag presenceTag = tag.m_128469_("presence");
            // A player key that is not valid UUID text is skipped along with all its chunks. Chunk
            // keys are kept verbatim, and no pruning runs here, so a loaded map keeps whatever
            // size was saved.
            for (String playerKey : presenceTag.m_128431_()) {
                UUID uuid;
                try {
                    uuid = UUID.fromString(playerKey);
                } catch (Exception ex) {
                    continue;
                }
                CompoundTag playerTag = presenceTag.m_128469_(playerKey);
                Map<String, PresenceChunkData> m = new HashMap<>();
                for (String chunkKey : playerTag.m_128431_()) {
                    CompoundTag c = playerTag.m_128469_(chunkKey);
                    PresenceChunkData d = new PresenceChunkData();
                    d.timeMillis = c.m_128441_("timeMillis") ? c.m_128454_("timeMillis") : 0L;
                    d.visits = c.m_128441_("visits") ? c.m_128451_("visits") : 0;
                    d.lastSeenMillis = c.m_128441_("lastSeenMillis") ? c.m_128454_("lastSeenMillis") : 0L;
                    m.put(chunkKey, d);
                }
                data.presenceByPlayer.put(uuid, m);
            }
        }

        // ── UUID->Name 备份 ────────────────
        if (tag.m_128441_("knownPlayerNames")) {
            CompoundTag knownPlayersTag = tag.m_128469_("knownPlayerNames");
            for (String uuidKey : knownPlayersTag.m_128431_()) {
                try {
                    java.util.UUID u = java.util.UUID.fromString(uuidKey);
                    String name = knownPlayersTag.m_128461_(uuidKey);
                    // The catch skips bad UUID keys, and blank names are dropped; names are not
                    // trimmed here.
                    if (name != null && !name.isBlank()) {
                        data.knownPlayerNames.put(u, name);
                    }
                } catch (Exception ignored) {
                    // skip bad keys
                }
            }
        }

        // ── StaffArea 静态范围加载（旧存档兼容：字段缺失使用默认值）──
        if (tag.m_128441_("nextStaffAreaId")) data.nextStaffAreaId = tag.m_128454_("nextStaffAreaId");
        // Applies the same counter correction as for alerts, after all areas have been read.
        long maxLoadedAreaId = 0L;
        if (tag.m_128441_("staffAreas")) {
            CompoundTag staffAreasTag = tag.m_128469_("staffAreas");
            for (String key : staffAreasTag.m_128431_()) {
                CompoundTag areaTag = staffAreasTag.m_128469_(key);
                long areaId = areaTag.m_128441_("areaId") ? areaTag.m_128454_("areaId") : 0L;
                // A missing or non-positive inner id falls back to the child's name, which m_7176_
                // sets to the id; if that name is not a number, the area is skipped. Example: a
                // child named "7" with no areaId loads as area 7.
                if (areaId <= 0L) {
                    try {
                        areaId = Long.parseLong(key);
                    } catch (Exception ex) {
                        continue;
                    }
                }
                StaffAreaType type;
                try {
                    type = StaffAreaType.valueOf(areaTag.m_128461_("type"));
                } catch (Exception ex) {
                    type = StaffAreaType.WATCHED;
                }
                String name = areaTag.m_128461_("name");
                String dimensionId = areaTag.m_128441_("dimensionId") ? areaTag.m_128461_("dimensionId") : "minecraft:overworld";
                int minChunkX = areaTag.m_128451_("minChunkX");
                int maxChunkX = areaTag.m_128451_("maxChunkX");
                int minChunkZ = areaTag.m_128451_("minChunkZ");
                int maxChunkZ = areaTag.m_128451_("maxChunkZ");
                // Areas saved without Y bounds get the full int range, so they match at every
                // height.
                int minY = areaTag.m_128441_("minY") ? areaTag.m_128451_("minY") : Integer.MIN_VALUE;
                int maxY = areaTag.m_128441_("maxY") ? areaTag.m_128451_("maxY") : Integer.MAX_VALUE;
                String createdByStr = areaTag.m_128461_("createdBy");
                java.util.UUID createdBy = null;
                if (!createdByStr.isBlank()) {
                    try {
                        createdBy = java.util.UUID.fromString(createdByStr);
                    } catch (Exception ignored) {
                        createdBy = null;
                    }
                }
                long createdAtMillis = areaTag.m_128454_("createdAtMillis");
                // The saved min and max values are passed in the corner slots, and the
                // constructor's normalization leaves them unchanged.
                StaffArea area = new StaffArea(areaId, name, type, dimensionId, minChunkX, minChunkZ, maxChunkX, maxChunkZ, minY, maxY, createdBy, createdAtMillis);
                data.staffAreas.put(areaId, area);
                if (areaId > maxLoadedAreaId) {
                    maxLoadedAreaId = areaId;
                }
            }
        }
        // Example: a saved counter of 2 with loaded areas 1 and 6 becomes 7, so the next
        // addStaffArea call hands out id 7.
        if (data.nextStaffAreaId <= maxLoadedAreaId) {
            data.nextStaffAreaId = maxLoadedAreaId + 1;
        }

        // 旧存档默认从 1 开始
        data.nextIncidentId = tag.m_128441_("nextIncidentId") ? tag.m_128454_("nextIncidentId") : 1;

        return data;
    }

    /**
     * 删除指定 incidentId 的事件（仅删除 TNT/闷死 事件记录）。
     *
     * <ul>
     *   <li>TNT 事件：从 {@link #tntDeaths} 中移除</li>
     *   <li>闷死事件：从 {@link #suffocationDeaths} 中移除</li>
     *   <li>同时删除 incidentMeta 中的关联数据（状态、备注等）</li>
     * </ul>
     *
     * @param id 事件 ID
     * @return 是否成功删除
     */
    public boolean deleteIncidentById(long id) {
        // The TNT list is searched first, and the suffocation list only when no TNT record
        // matched; only the first match is removed, so an id present in both lists loses just its
        // TNT record.
        boolean removed = false;

        // 尝试从 TNT 死亡列表中移除
        for (int i = 0; i < tntDeaths.size(); i++) {
            if (tntDeaths.get(i).incidentId == id) {
                tntDeaths.remove(i);
                removed = true;
                break;
            }
        }

        // 尝试从闷死列表中移除
        if (!removed) {
            for (int i = 0; i < suffocationDeaths.size(); i++) {
                if (suffocationDeaths.get(i).incidentId == id) {
                    suffocationDeaths.remove(i);
                    removed = true;
                    break;
                }
            }
        }

        // Metadata and m_77762_ are touched only when a record was removed; for an id that has
        // metadata but no record, the method returns false and keeps the metadata.
        if (removed) {
            // 清除关联的元数据
            incidentMeta.remove(id);
            this.m_77762_();
        }

        return removed;
    }
}
