/*
 * Keeps one level's persistent moderation records and converts them to and from a single
 * CompoundTag. The records are per-position block placement history, death incidents with review
 * metadata, TNT explosion context, per-player chunk presence totals, staff-defined areas,
 * removal-burst alerts, a staff audit log and a UUID-to-name cache. Callers get the instance
 * through get and change it through the public methods, most of which call m_77762_ once something
 * has changed; several collections are also public fields that callers may touch directly. Alerts,
 * staff areas and incidents share an archive pattern: archived ids sit in separate sets, so
 * listing, counting, pruning and deleting must consult both the record and its set. load reads the
 * version tag first and refuses newer data, then rebuilds every section with defaults for absent
 * keys, moves the alert, audit and area counters past the highest loaded id, and runs the
 * migration chain last.
 */
package net.zalmebex.blockmemory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.zalmebex.blockmemory.service.AreaService;

public class BlockMemoryData extends SavedData {
    /**
     * Written into every save. load refuses any higher saved version, and migrateLoadedData steps
     * from the saved version up to this one, so raising it needs a matching case in that switch or
     * every older save hits the default branch and throws.
     */
    public static final int CURRENT_DATA_VERSION = 3;
    /**
     * Root key holding the version; a save without it is read as version 0 and runs the whole
     * migration chain.
     */
    private static final String DATA_VERSION_TAG = "BlockMemoryDataVersion";
    /**
     * Fresh instances start at the current version; load first stores the saved version here and
     * migrateLoadedData then overwrites it with the version it reached.
     */
    private int loadedDataVersion = CURRENT_DATA_VERSION;

    public int getLoadedDataVersion() {
        return loadedDataVersion;
    }
    /**
     * Storage name passed to m_164861_ in get, so the records are saved and found under this name.
     */
    private static final String NAME = "blockmemory_data";

    /**
     * One placement record per block position. Placement and note fields are final, so put
     * replaces the whole object, while the three removal fields stay mutable so a removal can be
     * written onto the existing record.
     */
    public static class Entry {
        public final UUID uuid;
        public final long day;
        public final long mcTicks;
        public final String method;
        public final int batchSize;
        public final long batchId;

        /** Real-world timestamp in millis. */
        public final long realMillis;

        /** Zone id string at place time (ex: "America/Chicago"). Optional. */
        public final String placerZoneId;

        /** Staff note */
        public final String note;
        /**
         * A non-null notedBy or a positive notedAt keeps a removed record out of retention
         * pruning, just as a non-blank note does.
         */
        public final UUID notedBy;
        public final long notedAt; // millis epoch (0 if never)

        /**
         * removedRealMillis above zero is what marks a record as removed for
         * isCompletedBlockRecordEligible; zero means no removal was recorded, whatever removerUuid
         * and removalMethod hold.
         */
        public UUID removerUuid;
        public long removedRealMillis;
        public String removalMethod;

        public Entry(UUID uuid, long day, long mcTicks, String method, int batchSize, long batchId, long realMillis, String placerZoneId,
                     String note, UUID notedBy, long notedAt,
                     UUID removerUuid, long removedRealMillis, String removalMethod) {
            this.uuid = uuid;
            this.day = day;
            this.mcTicks = mcTicks;
            this.method = method;
            this.batchSize = batchSize;
            this.batchId = batchId;

            this.realMillis = realMillis;
            this.placerZoneId = placerZoneId;

            // A null note is stored as "", so code reading it can call string methods without a
            // null check.
            this.note = (note == null) ? "" : note;
            this.notedBy = notedBy;
            this.notedAt = notedAt;

            this.removerUuid = removerUuid;
            this.removedRealMillis = removedRealMillis;
            this.removalMethod = removalMethod;
        }
    }

    /**
     * Package-private so code in the same package can reach it directly. Keyed by BlockPos value
     * equality, so each position holds at most one entry and a new placement replaces the earlier
     * one.
     */
    final Map<BlockPos, Entry> data = new HashMap<>();

    // Persisted UUID-to-name map for staff-facing player name display.
    public final Map<UUID, String> knownPlayerNames = new HashMap<>();


    // Staff area records are persisted so staff-curated chunk/area tracking survives restarts.
    public enum StaffAreaType {
        WATCHED,
        SUPPRESSED
    }

    /**
     * Immutable once built; rename, resize, expand and shrink produce a replacement through
     * AreaService that is stored under the same id. The constructor orders each corner pair, so
     * corners (5,-2) and (1,3) give X 1..5 and Z -2..3 whichever is passed first, and minY/maxY
     * are swapped the same way.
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
        public final UUID createdBy;
        public final long createdAtMillis;

        public StaffArea(long areaId, String name, StaffAreaType type, String dimensionId,
                         int chunkX1, int chunkZ1, int chunkX2, int chunkZ2,
                         int minY, int maxY, UUID createdBy, long createdAtMillis) {
            this.areaId = areaId;
            this.name = (name == null) ? "" : name;
            // Null type and dimension fall back to WATCHED and the overworld id, so contains and
            // the save code never see null here.
            this.type = (type == null) ? StaffAreaType.WATCHED : type;
            this.dimensionId = (dimensionId == null) ? "minecraft:overworld" : dimensionId;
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
         * All bounds are inclusive. With X 1..5, Z -2..3 and Y 0..64, chunk (5,3) at y 64 matches
         * while chunk (6,3) does not. The dimension is compared as an exact string, so a null
         * dimensionId argument never matches.
         */
        public boolean contains(String dimensionId, int chunkX, int chunkZ, int y) {
            if (!this.dimensionId.equals(dimensionId)) return false;
            if (y < minY || y > maxY) return false;
            return chunkX >= minChunkX && chunkX <= maxChunkX
                    && chunkZ >= minChunkZ && chunkZ <= maxChunkZ;
        }
    }

    /**
     * Handed out by addStaffArea with post-increment. It is saved, and load raises it above the
     * highest loaded area id, so new areas do not take an id that is already in the map.
     */
    public long nextStaffAreaId = 1L;
    /**
     * Keyed by areaId. Archived areas stay in this map; their archived state is held only in
     * archivedStaffAreaIds.
     */
    public final Map<Long, StaffArea> staffAreas = new HashMap<>();

    // Persisted alert records for moderator review.
    public enum AlertType {
        REMOVAL_BURST
    }

    /**
     * Snapshot of one detected removal burst. Only the claim fields can change after creation;
     * null text fields become "", and the type, dimension and trigger position get defaults.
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
        /** Claimed-by staff (null = unclaimed) */
        public UUID claimedBy = null;
        /** Claimed-at millis epoch (0 = unclaimed) */
        public long claimedAtMillis = 0L;

        public AlertRecord(long alertId, AlertType type, long timeMillis, String dimensionId,
                           BlockPos triggerPos, int centerChunkX, int centerChunkZ,
                           int radiusChunks, int windowSeconds, int totalRemovals,
                           String topActorsSummary, String watchedAreaName) {
            this.alertId = alertId;
            this.type = (type == null) ? AlertType.REMOVAL_BURST : type;
            this.timeMillis = timeMillis;
            this.dimensionId = (dimensionId == null) ? "minecraft:overworld" : dimensionId;
            // A null position becomes BlockPos.f_121853_, which lets the save code call m_121878_
            // on triggerPos without a null check.
            this.triggerPos = (triggerPos == null) ? BlockPos.f_121853_ : triggerPos;
            this.centerChunkX = centerChunkX;
            this.centerChunkZ = centerChunkZ;
            this.radiusChunks = radiusChunks;
            this.windowSeconds = windowSeconds;
            this.totalRemovals = totalRemovals;
            this.topActorsSummary = (topActorsSummary == null) ? "" : topActorsSummary;
            this.watchedAreaName = (watchedAreaName == null) ? "" : watchedAreaName;
        }
    }

    /**
     * Post-incremented by addRemovalBurstAlert; load moves it past the highest loaded alertId.
     */
    public long nextAlertId = 1L;
    /**
     * Kept in insertion order and searched linearly by id. Archived alerts stay in this list and
     * are told apart only by archivedAlertIds.
     */
    public final List<AlertRecord> alertHistory = new ArrayList<>();

    /**
     * Saved by constant name. Renaming or removing a constant makes load skip every saved audit
     * entry that used the old name, because valueOf throws and the entry is dropped.
     */
    public enum StaffAuditAction {
        ALERT_CLAIM,
        ALERT_UNCLAIM,
        ALERT_ARCHIVE,
        ALERT_RESTORE,
        ALERT_DELETE,
        INCIDENT_CLAIM,
        INCIDENT_UNCLAIM,
        INCIDENT_REVIEW,
        INCIDENT_NOTE,
        INCIDENT_NOTE_CLEAR,
        INCIDENT_ARCHIVE,
        INCIDENT_RESTORE,
        INCIDENT_DELETE,
        AREA_ADD,
        AREA_RENAME,
        AREA_RESIZE,
        AREA_EXPAND,
        AREA_SHRINK,
        AREA_ARCHIVE,
        AREA_RESTORE,
        AREA_DELETE,
        AREA_REMOVE,
        DATA_PRUNE
    }

    /**
     * Saved by name with the same rule as StaffAuditAction: an unknown name on load drops the
     * whole audit entry.
     */
    public enum StaffAuditTargetType {
        ALERT,
        INCIDENT,
        AREA,
        DATA
    }

    /**
     * Every text field goes through limitAuditText, which trims it, swaps a blank value for a
     * fallback and cuts it to a length cap. The same rules run again when entries are rebuilt on
     * load.
     */
    public static class StaffAuditEntry {
        public final long auditId;
        public final long timeMillis;
        public final UUID staffUuid;
        public final String staffName;
        public final StaffAuditAction actionType;
        public final StaffAuditTargetType targetType;
        public final String targetDimension;
        public final String targetId;
        public final String summary;

        public StaffAuditEntry(long auditId, long timeMillis, UUID staffUuid, String staffName,
                               StaffAuditAction actionType, StaffAuditTargetType targetType,
                               String targetDimension, String targetId, String summary) {
            this.auditId = auditId;
            this.timeMillis = timeMillis;
            this.staffUuid = staffUuid;
            // A blank name falls back to CONSOLE when there is no staff UUID and to Unknown
            // otherwise; a 70-character name is cut to its first 64 characters.
            this.staffName = limitAuditText(staffName, 64, staffUuid == null ? "CONSOLE" : "Unknown");
            this.actionType = actionType;
            this.targetType = targetType;
            this.targetDimension = limitAuditText(targetDimension, 128, "");
            this.targetId = limitAuditText(targetId, 128, "unknown");
            this.summary = limitAuditText(summary, 512, "");
        }
    }

    // Persisted staff audit history for moderation/admin accountability.
    private long nextStaffAuditId = 1L;
    /**
     * Private, so reads go through getStaffAuditHistory, which returns a copy. It holds append
     * order while running and is sorted by auditId after load.
     */
    private final List<StaffAuditEntry> staffAuditHistory = new ArrayList<>();
    /**
     * These sets hold ids only. Archiving hides a record from the active listings while leaving it
     * stored, and the retention prunes remove only archived alerts and incidents. Incident ids
     * here refer to incidentId on the TNT and suffocation death records.
     */
    private final Set<Long> archivedStaffAreaIds = new HashSet<>();
    private final Set<Long> archivedAlertIds = new HashSet<>();
    private final Set<Long> archivedIncidentIds = new HashSet<>();

    // Presence = visit + stayed in chunk (aggregate only)
    // Key = playerUUID -> chunkKey -> aggregate stats
    public static class PresenceChunkData {
        /**
         * lastSeenMillis drives both the per-player cap eviction and retention pruning. An entry
         * left at 0 is never pruned by retention, but it is the first choice when the cap evicts.
         */
        public long timeMillis = 0L;
        public int visits = 0;
        public long lastSeenMillis = 0L;
    }
    /**
     * Player UUID maps to chunk key maps to totals. The chunk key string comes from callers and is
     * used directly as a tag key on save, so it must be usable as a compound key.
     */
    public final Map<UUID, Map<String, PresenceChunkData>> presenceByPlayer = new HashMap<>();

    // Incident state
    public enum ReviewState {
        UNREVIEWED,
        REVIEWED,
        FALSE_POSITIVE,
        ACTION_TAKEN
    }

    /**
     * Mutable review state for one incident, created lazily by getIncidentMeta. A non-blank
     * staffNote keeps an archived incident out of retention pruning.
     */
    public static class IncidentMeta {
        public ReviewState state = ReviewState.UNREVIEWED;
        public UUID reviewedBy = null;
        public long reviewedAtMillis = 0L;

        /** Claimed-by staff (null = unclaimed) */
        public UUID claimedBy = null;
        /** Claimed-at millis epoch (0 = unclaimed) */
        public long claimedAtMillis = 0L;

        /** Staff-only incident note (empty = none) */
        public String staffNote = "";
        /**
         * Saved with the rest; load sets it only when the key is present, so older saves read as
         * false.
         */
        public boolean alertSilenced = false;
    }

    /**
     * Positions and owner may be null. Save leaves out the null ones and load turns missing keys
     * back into null, so the null state survives a round trip.
     */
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
     * incidentId is not final because it is set after construction; load assigns it from the tag.
     * This id links the record to incidentMeta and archivedIncidentIds.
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

        public TntDeathRecord(long timeMillis, BlockPos deathPos, UUID victimUuid, String victimName, UUID owner, BlockPos explosionPos) {
            // Shorter form for deaths without assists; both assist fields are left null.
            this(timeMillis, deathPos, victimUuid, victimName, owner, null, null, explosionPos);
        }

        public TntDeathRecord(long timeMillis, BlockPos deathPos, UUID victimUuid, String victimName, UUID owner,
                              UUID assist1, UUID assist2, BlockPos explosionPos) {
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
     * TNT context records; retention removes them by age alone, with no archive or note check.
     */
    public final List<TntExplosionRecord> tntExplosions = new ArrayList<>();
    public final List<TntDeathRecord> tntDeaths = new ArrayList<>();
    /**
     * Saved counter for incident ids; load restores the saved value, or 1 when the key is absent.
     */
    public long nextIncidentId = 1L;
    /**
     * Public and mutable. Entries can exist for ids that have no death record, because
     * getIncidentMeta creates one for any id; deleting or pruning an incident removes its entry.
     */
    public Map<Long, IncidentMeta> incidentMeta = new HashMap<>();

    // Cap stored presence entries per player.
    private static final int PRESENCE_MAX_CHUNKS_PER_PLAYER = 200;

    /**
     * Fetches this data through the level's m_8895_ storage with m_164861_, passing load for saved
     * data, the no-argument constructor for a fresh instance, and NAME as the key.
     */
    public static BlockMemoryData get(ServerLevel level) {
        return level.m_8895_().m_164861_(BlockMemoryData::load, BlockMemoryData::new, NAME);
    }

    /**
     * Creates and stores a default meta (UNREVIEWED, unclaimed, empty note, not silenced) on first
     * access without calling m_77762_. Changes made through the returned object do not call it
     * either, so callers have to call m_77762_ for those changes to count as a modification.
     */
    public BlockMemoryData.IncidentMeta getIncidentMeta(long id) {
        return incidentMeta.computeIfAbsent(id, k -> new BlockMemoryData.IncidentMeta());
    }

    /**
     * Rejects a missing action or target type before touching any state, so a failed call uses no
     * id. Text arguments are trimmed and capped by the entry constructor.
     */
    public StaffAuditEntry appendStaffAuditEntry(long timeMillis, UUID staffUuid, String staffName,
                                                 StaffAuditAction actionType, StaffAuditTargetType targetType,
                                                 String targetDimension, String targetId, String summary) {
        if (actionType == null || targetType == null) {
            throw new IllegalArgumentException("Audit action and target type are required.");
        }

        // Keeps ids positive; load skips audit entries whose id is zero or less, so a non-positive
        // id would vanish on the next reload.
        if (nextStaffAuditId < 1L) nextStaffAuditId = 1L;
        StaffAuditEntry entry = new StaffAuditEntry(
                nextStaffAuditId++,
                timeMillis,
                staffUuid,
                staffName,
                actionType,
                targetType,
                targetDimension,
                targetId,
                summary
        );
        staffAuditHistory.add(entry);
        m_77762_();
        return entry;
    }

    /**
     * The copy lets callers sort or filter freely, but the entry objects are shared; they are
     * immutable, so this is harmless.
     */
    public List<StaffAuditEntry> getStaffAuditHistory() {
        return new ArrayList<>(staffAuditHistory);
    }

    /**
     * Example: value " abcdef " with maxLength 4 trims to "abcdef" and returns "abcd"; null or
     * all-space input returns the fallback, and a null fallback gives "". The fallback is also
     * subject to the cap.
     */
    private static String limitAuditText(String value, int maxLength, String fallback) {
        String normalized = (value == null) ? "" : value.trim();
        if (normalized.isEmpty()) normalized = (fallback == null) ? "" : fallback;
        if (normalized.length() <= maxLength) return normalized;
        return normalized.substring(0, maxLength);
    }

    /**
     * Ignores a null UUID or a null or blank name. The trimmed name is stored, and m_77762_ is
     * called only when the value actually changes, so repeated logins under the same name trigger
     * no save.
     */
    public void rememberPlayerName(UUID uuid, String name) {
        if (uuid == null || name == null) return;
        String trimmed = name.trim();
        if (trimmed.isEmpty()) return;

        String existing = knownPlayerNames.get(uuid);
        if (existing == null || !trimmed.equals(existing)) {
            knownPlayerNames.put(uuid, trimmed);
            m_77762_();
        }
    }

    public String getKnownPlayerName(UUID uuid) {
        return knownPlayerNames.get(uuid);
    }

    /**
     * Trims the query and compares without regard to case against every cached name, so "Steve"
     * matches a stored "steve". Several UUIDs can share a name and all are returned in HashMap
     * order; an empty list means no match or a blank query.
     */
    public List<UUID> findKnownPlayerUuidsByNameExact(String name) {
        List<UUID> out = new ArrayList<>();
        if (name == null) return out;
        String trimmed = name.trim();
        if (trimmed.isEmpty()) return out;

        for (Map.Entry<UUID, String> e : knownPlayerNames.entrySet()) {
            String stored = e.getValue();
            if (stored != null && stored.equalsIgnoreCase(trimmed)) {
                out.add(e.getKey());
            }
        }
        return out;
    }

    /**
     * The id is taken before anything else and nothing is validated, so every call creates a new
     * area. The corners are ordered here and passed in min-then-max order, so the constructor's
     * own ordering leaves them as they are.
     */
    public StaffArea addStaffArea(String name, StaffAreaType type, String dimensionId,
                                  int chunkX1, int chunkZ1, int chunkX2, int chunkZ2,
                                  int minY, int maxY, UUID createdBy, long createdAtMillis) {
        long areaId = nextStaffAreaId++;
        int finalMinChunkX = Math.min(chunkX1, chunkX2);
        int finalMaxChunkX = Math.max(chunkX1, chunkX2);
        int finalMinChunkZ = Math.min(chunkZ1, chunkZ2);
        int finalMaxChunkZ = Math.max(chunkZ1, chunkZ2);
        int finalMinY = Math.min(minY, maxY);
        int finalMaxY = Math.max(minY, maxY);
        StaffArea area = new StaffArea(areaId, name, type, dimensionId,
                finalMinChunkX, finalMinChunkZ, finalMaxChunkX, finalMaxChunkZ, finalMinY, finalMaxY,
                createdBy, createdAtMillis);
        staffAreas.put(areaId, area);
        m_77762_();
        return area;
    }

    public StaffArea getStaffArea(long areaId) {
        return staffAreas.get(areaId);
    }

    /**
     * Lists non-archived areas of the given type, or of every type when type is null, sorted by
     * ascending id because the map's iteration order is not defined.
     */
    public List<StaffArea> getStaffAreas(StaffAreaType type) {
        List<StaffArea> result = new ArrayList<>();
        for (StaffArea area : staffAreas.values()) {
            if (archivedStaffAreaIds.contains(area.areaId)) continue;
            if (type != null && area.type != type) continue;
            result.add(area);
        }
        result.sort((a, b) -> Long.compare(a.areaId, b.areaId));
        return result;
    }

    /**
     * Mirror of getStaffAreas that keeps only archived areas, with the same type filter and id
     * order.
     */
    public List<StaffArea> getArchivedStaffAreas(StaffAreaType type) {
        List<StaffArea> result = new ArrayList<>();
        for (StaffArea area : staffAreas.values()) {
            if (!archivedStaffAreaIds.contains(area.areaId)) continue;
            if (type != null && area.type != type) continue;
            result.add(area);
        }
        result.sort((a, b) -> Long.compare(a.areaId, b.areaId));
        return result;
    }

    /**
     * Checks only the archive set, so it also returns false for an id that no area has.
     */
    public boolean isStaffAreaArchived(long areaId) {
        return archivedStaffAreaIds.contains(areaId);
    }

    /**
     * Returns false and changes nothing when the area is missing, when a non-null type differs
     * from the area's type, or when the area is already archived. m_77762_ is called only on
     * success.
     */
    public boolean archiveStaffArea(long areaId, StaffAreaType type) {
        StaffArea area = staffAreas.get(areaId);
        if (area == null) return false;
        if (type != null && area.type != type) return false;
        if (archivedStaffAreaIds.contains(areaId)) return false;
        archivedStaffAreaIds.add(areaId);
        m_77762_();
        return true;
    }

    /**
     * The removal from the set doubles as the already-active check: restoring an area that is not
     * archived returns false.
     */
    public boolean restoreStaffArea(long areaId, StaffAreaType type) {
        StaffArea area = staffAreas.get(areaId);
        if (area == null) return false;
        if (type != null && area.type != type) return false;
        if (!archivedStaffAreaIds.remove(areaId)) return false;
        m_77762_();
        return true;
    }

    /**
     * Deletes the area whether or not it is archived and also drops its archive flag, so the set
     * keeps no ids for areas that are gone. The type argument works as a guard in the same way as
     * in archiveStaffArea.
     */
    public boolean removeStaffArea(long areaId, StaffAreaType type) {
        StaffArea existing = staffAreas.get(areaId);
        if (existing == null) return false;
        if (type != null && existing.type != type) return false;
        staffAreas.remove(areaId);
        archivedStaffAreaIds.remove(areaId);
        m_77762_();
        return true;
    }

    /**
     * Passes whatever the map holds to AreaService.rename, which is null for an unknown id. A null
     * result leaves the map untouched and is returned as is; otherwise the replacement goes in
     * under the same id, so the archive state, which is keyed by id, carries over.
     */
    public StaffArea renameStaffArea(long areaId, String newName) {
        StaffArea updated = AreaService.rename(staffAreas.get(areaId), newName);
        if (updated == null) return null;
        staffAreas.put(areaId, updated);
        m_77762_();
        return updated;
    }

    /**
     * Forwards the corner choice and the new chunk and y position to AreaService.resizeFromCorner,
     * then stores the result under the same id using the null rule of renameStaffArea.
     */
    public StaffArea resizeStaffAreaFromCorner(long areaId, boolean updateFirstCorner, int chunkX, int chunkZ, int y) {
        StaffArea updated = AreaService.resizeFromCorner(staffAreas.get(areaId), updateFirstCorner, chunkX, chunkZ, y);
        if (updated == null) return null;
        staffAreas.put(areaId, updated);
        m_77762_();
        return updated;
    }

    /**
     * The chunk count goes to AreaService.expand as given; only a non-null result replaces the
     * stored area and calls m_77762_.
     */
    public StaffArea expandStaffArea(long areaId, int chunks) {
        StaffArea updated = AreaService.expand(staffAreas.get(areaId), chunks);
        if (updated == null) return null;
        staffAreas.put(areaId, updated);
        m_77762_();
        return updated;
    }

    /**
     * Same flow as expandStaffArea, but through AreaService.shrink.
     */
    public StaffArea shrinkStaffArea(long areaId, int chunks) {
        StaffArea updated = AreaService.shrink(staffAreas.get(areaId), chunks);
        if (updated == null) return null;
        staffAreas.put(areaId, updated);
        m_77762_();
        return updated;
    }

    /**
     * Among non-archived areas of the given type (any type when null) that contain the point, the
     * lowest id wins, so overlaps resolve the same way whatever the HashMap order. If areas 3 and
     * 7 both contain the point, area 3 is returned; with no match the result is null.
     */
    public StaffArea findMatchingStaffArea(String dimensionId, int chunkX, int chunkZ, int y, StaffAreaType type) {
        StaffArea best = null;
        for (StaffArea area : staffAreas.values()) {
            if (archivedStaffAreaIds.contains(area.areaId)) continue;
            if (type != null && area.type != type) continue;
            if (!area.contains(dimensionId, chunkX, chunkZ, y)) continue;
            if (best == null || area.areaId < best.areaId) {
                best = area;
            }
        }
        return best;
    }

    /**
     * Always records a REMOVAL_BURST. A non-null trigger position is passed through m_7949_ before
     * it is stored, and a null one becomes BlockPos.f_121853_. Text arguments are normalised by
     * the AlertRecord constructor.
     */
    public AlertRecord addRemovalBurstAlert(long timeMillis, String dimensionId,
                                            BlockPos triggerPos,
                                            int centerChunkX, int centerChunkZ,
                                            int radiusChunks, int windowSeconds,
                                            int totalRemovals, String topActorsSummary,
                                            String watchedAreaName) {
        long alertId = nextAlertId++;
        AlertRecord record = new AlertRecord(
                alertId,
                AlertType.REMOVAL_BURST,
                timeMillis,
                dimensionId,
                triggerPos == null ? BlockPos.f_121853_ : triggerPos.m_7949_(),
                centerChunkX,
                centerChunkZ,
                radiusChunks,
                windowSeconds,
                totalRemovals,
                topActorsSummary,
                watchedAreaName
        );
        alertHistory.add(record);
        m_77762_();
        return record;
    }

    /**
     * Linear scan that returns the first record with the id, archived or not, or null when none
     * matches.
     */
    public AlertRecord getAlertRecord(long alertId) {
        for (AlertRecord record : alertHistory) {
            if (record.alertId == alertId) return record;
        }
        return null;
    }

    public boolean isAlertArchived(long alertId) {
        return archivedAlertIds.contains(alertId);
    }

    /**
     * Fails for an unknown alert id, and the boolean from Set.add turns a repeat archive into
     * false with no m_77762_ call.
     */
    public boolean archiveAlert(long alertId) {
        if (getAlertRecord(alertId) == null) return false;
        if (!archivedAlertIds.add(alertId)) return false;
        m_77762_();
        return true;
    }

    /**
     * Fails for an unknown alert or one that is not archived; only an actual removal from the set
     * calls m_77762_.
     */
    public boolean restoreAlert(long alertId) {
        if (getAlertRecord(alertId) == null) return false;
        if (!archivedAlertIds.remove(alertId)) return false;
        m_77762_();
        return true;
    }

    /**
     * Removes at most one record, the first with this id, and clears its archive flag in the same
     * step so no orphan id stays in archivedAlertIds.
     */
    public boolean deleteAlertById(long alertId) {
        for (int i = 0; i < alertHistory.size(); i++) {
            if (alertHistory.get(i).alertId == alertId) {
                alertHistory.remove(i);
                archivedAlertIds.remove(alertId);
                m_77762_();
                return true;
            }
        }
        return false;
    }

    /**
     * Active alerts, newest first by timeMillis. List.sort is stable, so alerts with equal times
     * keep their insertion order; the returned list is a new one that callers may change.
     */
    public List<AlertRecord> getAlertHistory() {
        List<AlertRecord> copy = new ArrayList<>();
        for (AlertRecord record : alertHistory) {
            if (archivedAlertIds.contains(record.alertId)) continue;
            copy.add(record);
        }
        copy.sort((a, b) -> Long.compare(b.timeMillis, a.timeMillis));
        return copy;
    }

    /**
     * Same ordering and copying as getAlertHistory, but only archived alerts.
     */
    public List<AlertRecord> getArchivedAlertHistory() {
        List<AlertRecord> copy = new ArrayList<>();
        for (AlertRecord record : alertHistory) {
            if (!archivedAlertIds.contains(record.alertId)) continue;
            copy.add(record);
        }
        copy.sort((a, b) -> Long.compare(b.timeMillis, a.timeMillis));
        return copy;
    }

    //  ENTRY WRITE + PRESENCE TRACKING

    public void put(BlockPos pos, UUID uuid, long day, long mcTicks, String method, int batchSize, long batchId,
                    long realMillis, String placerZoneId) {
        // Preserve existing note metadata for the same position so notes persist
        Entry existing = data.get(pos);
        // Only note fields carry over from an entry already at this position. Removal fields start
        // clear, so an entry placed again at a removed position counts as live.
        String note = (existing != null) ? existing.note : "";
        UUID notedBy = (existing != null) ? existing.notedBy : null;
        long notedAt = (existing != null) ? existing.notedAt : 0L;
        // Building a new Entry is required because the placement and note fields are final, so a
        // later placement at the same position cannot edit the old record.
        Entry entry = new Entry(uuid, day, mcTicks, method, batchSize, batchId, realMillis, placerZoneId, note, notedBy, notedAt,
                null,
                0L,
                null);
        // Replaces any entry at this position; only the note fields copied above carry over.
        data.put(pos, entry);
        m_77762_();
    }

    /**
     * Returns the stored object. Writing its mutable removal fields does not call m_77762_;
     * setEntry does.
     */
    public Entry get(BlockPos pos) {
        return data.get(pos);
    }

    /**
     * Stores the given entry exactly as it is, with none of the note carry-over that put does.
     */
    public void setEntry(BlockPos pos, Entry entry) {
        data.put(pos, entry);
        m_77762_();
    }

    /**
     * Creates the player's map and the chunk record on first touch, so the callers below can
     * always add to the result.
     */
    private PresenceChunkData getPresenceChunk(UUID player, String key) {
        Map<String, PresenceChunkData> perPlayer = presenceByPlayer.computeIfAbsent(player, u -> new HashMap<>());
        return perPlayer.computeIfAbsent(key, k -> new PresenceChunkData());
    }

    /**
     * Counts a visit and stamps lastSeenMillis before pruning. With nowMillis later than every
     * other stamp, the new entry is the newest, so a player at 200 chunks who enters a 201st loses
     * the chunk seen longest ago, not the new one.
     */
    public void presenceVisit(UUID player, String key, long nowMillis) {
        PresenceChunkData d = getPresenceChunk(player, key);
        d.visits++;
        d.lastSeenMillis = nowMillis;
        prunePresenceForPlayer(player);
        m_77762_();
    }

    /**
     * Adds stay time without counting a visit. addMillis is not checked, so a negative value
     * lowers the total. Pruning follows the same cap rule as presenceVisit.
     */
    public void presenceAddTime(UUID player, String key, long addMillis, long nowMillis) {
        PresenceChunkData d = getPresenceChunk(player, key);
        d.timeMillis += addMillis;
        d.lastSeenMillis = nowMillis;
        prunePresenceForPlayer(player);
        m_77762_();
    }

    /**
     * Trims a player's map back to the cap by removing the entry with the smallest lastSeenMillis,
     * one full scan per removal. Ties go to whichever entry iteration meets first, since the
     * comparison is strict.
     */
    private void prunePresenceForPlayer(UUID player) {
        Map<String, PresenceChunkData> perPlayer = presenceByPlayer.get(player);
        if (perPlayer == null) return;

        int size = perPlayer.size();
        if (size <= PRESENCE_MAX_CHUNKS_PER_PLAYER) return;

        int removeCount = size - PRESENCE_MAX_CHUNKS_PER_PLAYER;
        for (int i = 0; i < removeCount; i++) {
            String oldestKey = null;
            long oldestSeen = Long.MAX_VALUE;
            for (Map.Entry<String, PresenceChunkData> e : perPlayer.entrySet()) {
                PresenceChunkData d = e.getValue();
                long seen = (d != null) ? d.lastSeenMillis : 0L;
                if (seen < oldestSeen) {
                    oldestSeen = seen;
                    oldestKey = e.getKey();
                }
            }
            // An entry stamped Long.MAX_VALUE can never win the strict comparison; if every entry
            // has that stamp no key is found and the loop stops instead of spinning.
            if (oldestKey != null) perPlayer.remove(oldestKey);
            else break;
        }

        if (perPlayer.isEmpty()) {
            presenceByPlayer.remove(player);
        }
    }

    /**
     * Saves by writing the version tag and then every section into the given tag. Block entries
     * are written straight into the root under keys e0, e1 and so on, while the other collections
     * each go in a nested compound. Index numbers are handed out again on every save in iteration
     * order, so they are not stable ids. Most null strings and UUIDs are written as "".
     */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Block history entries
        tag.m_128405_(DATA_VERSION_TAG, CURRENT_DATA_VERSION);
        // load picks block entries by the prefix "e" on root keys, so any root key added later
        // must not begin with a lowercase e or it will be read as a block entry.
        int i = 0;
        for (Map.Entry<BlockPos, Entry> mapEntry : data.entrySet()) {
            CompoundTag e = new CompoundTag();
            Entry entry = mapEntry.getValue();
            e.m_128356_("pos", mapEntry.getKey().m_121878_());
            // A missing UUID is written as an empty string; load reads uuid inside a try and falls
            // back to null if that read fails.
            if (entry.uuid != null) {
                e.m_128362_("uuid", entry.uuid);
            } else {
                e.m_128359_("uuid", "");
            }
            e.m_128356_("day", entry.day);
            e.m_128356_("mcTicks", entry.mcTicks);
            e.m_128359_("method", entry.method);
            e.m_128405_("batchSize", entry.batchSize);
            e.m_128356_("batchId", entry.batchId);
            e.m_128356_("realMillis", entry.realMillis);
            e.m_128359_("placerZoneId", (entry.placerZoneId == null) ? "" : entry.placerZoneId);
            e.m_128359_("note", (entry.note == null) ? "" : entry.note);
            e.m_128359_("notedBy", (entry.notedBy == null) ? "" : entry.notedBy.toString());
            e.m_128356_("notedAt", entry.notedAt);
            e.m_128359_("removerUuid", (entry.removerUuid == null) ? "" : entry.removerUuid.toString());
            e.m_128356_("removedRealMillis", entry.removedRealMillis);
            // A null removal method is written as "", so after a reload the field holds "" rather
            // than null; removal detection relies only on removedRealMillis.
            e.m_128359_("removalMethod", (entry.removalMethod == null) ? "" : entry.removalMethod);
            tag.m_128365_("e" + (i++), e);
        }

        // Incident IDs + metadata
        tag.m_128356_("nextIncidentId", nextIncidentId);

        CompoundTag incidentsTag = new CompoundTag();
        // Keys are decimal incident ids; load parses them with Long.parseLong and skips any key
        // that fails.
        for (Map.Entry<Long, IncidentMeta> e : incidentMeta.entrySet()) {
            CompoundTag m = new CompoundTag();
            IncidentMeta meta = e.getValue();
            // The state is written by enum name, which ties saved data to the ReviewState constant
            // names.
            m.m_128359_("state", meta.state.name());
            m.m_128359_("reviewedBy", (meta.reviewedBy == null) ? "" : meta.reviewedBy.toString());
            m.m_128356_("reviewedAtMillis", meta.reviewedAtMillis);

            m.m_128359_("claimedBy", (meta.claimedBy == null) ? "" : meta.claimedBy.toString());
            m.m_128356_("claimedAtMillis", meta.claimedAtMillis);

            m.m_128359_("staffNote", (meta.staffNote == null) ? "" : meta.staffNote);
            m.m_128379_("alertSilenced", meta.alertSilenced);
            incidentsTag.m_128365_(String.valueOf(e.getKey()), m);
        }
        tag.m_128365_("incidentMeta", incidentsTag);

        // TNT deaths
        CompoundTag tntTag = new CompoundTag();
        int t = 0;
        // Death records go under keys t0, t1 and so on. Optional owner and assist UUIDs are left
        // out when null, and load tests for their keys before reading.
        for (TntDeathRecord r : tntDeaths) {
            CompoundTag e = new CompoundTag();
            e.m_128356_("incidentId", r.incidentId);
            e.m_128356_("timeMillis", r.timeMillis);
            e.m_128356_("deathPos", r.deathPos.m_121878_());
            e.m_128362_("victimUuid", r.victimUuid);
            e.m_128359_("victimName", r.victimName);
            if (r.owner != null) e.m_128362_("owner", r.owner);
            if (r.assist1 != null) e.m_128362_("assist1", r.assist1);
            if (r.assist2 != null) e.m_128362_("assist2", r.assist2);
            e.m_128356_("explosionPos", r.explosionPos.m_121878_());
            tntTag.m_128365_("t" + (t++), e);
        }
        tag.m_128365_("tntDeaths", tntTag);

        // TNT explosions
        CompoundTag explosionsTag = new CompoundTag();
        int x = 0;
        // Null list elements are skipped, so they do not survive a save; each position and the
        // owner are written only when present.
        for (TntExplosionRecord r : tntExplosions) {
            if (r == null) continue;
            CompoundTag e = new CompoundTag();
            e.m_128356_("timeMillis", r.timeMillis);
            if (r.explosionPos != null) e.m_128356_("explosionPos", r.explosionPos.m_121878_());
            if (r.sourcePos != null) e.m_128356_("sourcePos", r.sourcePos.m_121878_());
            if (r.owner != null) e.m_128362_("owner", r.owner);
            e.m_128379_("chain", r.chain);
            explosionsTag.m_128365_("x" + (x++), e);
        }
        tag.m_128365_("tntExplosions", explosionsTag);

        // Suffocation deaths
        CompoundTag suffocationTag = new CompoundTag();
        int s = 0;
        // Same layout as the TNT deaths, with placer in place of owner and the suffocating block's
        // position under blockPos.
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

        // Presence
        CompoundTag presenceTag = new CompoundTag();
        // Two levels: the player UUID string, then the caller-supplied chunk key, each mapping to
        // that chunk's three totals.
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


        // Known player names (for staff-facing UUID->name fallback rendering)
        CompoundTag knownPlayersTag = new CompoundTag();
        // Null keys and null or blank names are dropped so that load, which also ignores blank
        // names, sees the same set of entries.
        for (Map.Entry<UUID, String> e : knownPlayerNames.entrySet()) {
            if (e.getKey() == null || e.getValue() == null || e.getValue().isBlank()) continue;
            knownPlayersTag.m_128359_(e.getKey().toString(), e.getValue());
        }
        tag.m_128365_("knownPlayerNames", knownPlayersTag);

        // Staff areas
        tag.m_128356_("nextStaffAreaId", nextStaffAreaId);
        // Areas are keyed by id string, and the id is also stored inside the area tag; load
        // prefers the inner id and falls back to the key.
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
            areaTag.m_128359_("createdBy", (area.createdBy == null) ? "" : area.createdBy.toString());
            areaTag.m_128356_("createdAtMillis", area.createdAtMillis);
            staffAreasTag.m_128365_(String.valueOf(area.areaId), areaTag);
        }
        tag.m_128365_("staffAreas", staffAreasTag);

        // Alert records
        tag.m_128356_("nextAlertId", nextAlertId);
        // Alerts go under keys a0, a1 and so on with their id inside. The claim fields are written
        // as well, so a claim survives restarts.
        CompoundTag alertHistoryTag = new CompoundTag();
        int alertIndex = 0;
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
            alertTag.m_128359_("claimedBy", (record.claimedBy == null) ? "" : record.claimedBy.toString());
            alertTag.m_128356_("claimedAtMillis", record.claimedAtMillis);
            alertHistoryTag.m_128365_("a" + (alertIndex++), alertTag);
        }
        tag.m_128365_("alertHistory", alertHistoryTag);

        // Each archive set becomes a compound of id to true; load keeps only ids whose flag reads
        // true and that are above zero.
        CompoundTag archivedAreasTag = new CompoundTag();
        for (Long id : archivedStaffAreaIds) {
            archivedAreasTag.m_128379_(String.valueOf(id), true);
        }
        tag.m_128365_("archivedStaffAreas", archivedAreasTag);

        CompoundTag archivedAlertsTag = new CompoundTag();
        for (Long id : archivedAlertIds) {
            archivedAlertsTag.m_128379_(String.valueOf(id), true);
        }
        tag.m_128365_("archivedAlerts", archivedAlertsTag);

        CompoundTag archivedIncidentsTag = new CompoundTag();
        for (Long id : archivedIncidentIds) {
            archivedIncidentsTag.m_128379_(String.valueOf(id), true);
        }
        tag.m_128365_("archivedIncidents", archivedIncidentsTag);

        // Staff audit history
        tag.m_128356_("nextStaffAuditId", nextStaffAuditId);
        // Audit entries use indexed keys and store both enums by name; load sorts by auditId, so
        // the key order here does not matter.
        CompoundTag staffAuditTag = new CompoundTag();
        int auditIndex = 0;
        for (StaffAuditEntry entry : staffAuditHistory) {
            CompoundTag auditEntryTag = new CompoundTag();
            auditEntryTag.m_128356_("auditId", entry.auditId);
            auditEntryTag.m_128356_("timeMillis", entry.timeMillis);
            auditEntryTag.m_128359_("staffUuid", (entry.staffUuid == null) ? "" : entry.staffUuid.toString());
            auditEntryTag.m_128359_("staffName", entry.staffName);
            auditEntryTag.m_128359_("actionType", entry.actionType.name());
            auditEntryTag.m_128359_("targetType", entry.targetType.name());
            auditEntryTag.m_128359_("targetDimension", entry.targetDimension);
            auditEntryTag.m_128359_("targetId", entry.targetId);
            auditEntryTag.m_128359_("summary", entry.summary);
            staffAuditTag.m_128365_("a" + (auditIndex++), auditEntryTag);
        }
        tag.m_128365_("staffAuditHistory", staffAuditTag);

        return tag;
    }

    /**
     * Builds a new instance from a saved tag. Sections are read one by one with defaults for
     * missing keys, so older or partial saves still load; the counters are repaired and migration
     * runs at the end.
     */
    public static BlockMemoryData load(CompoundTag tag) {
        BlockMemoryData data = new BlockMemoryData();
        // A missing version tag is read as 0, which makes migrateLoadedData run every step.
        int savedDataVersion = tag.m_128441_(DATA_VERSION_TAG) ? tag.m_128451_(DATA_VERSION_TAG) : 0;
        // Throws instead of loading. save writes back only the fields this class knows, so loading
        // newer data and then saving it would discard whatever the newer format added.
        if (savedDataVersion > CURRENT_DATA_VERSION) {
            throw new IllegalStateException(
                    "Block Memory saved data version " + savedDataVersion
                            + " is newer than supported version " + CURRENT_DATA_VERSION
                            + ". Refusing to load it to avoid data loss.");
        }
        data.loadedDataVersion = savedDataVersion;
        // Block history entries
        for (String key : tag.m_128431_()) {
            if (!key.startsWith("e")) continue;

            CompoundTag e = tag.m_128469_(key);
            // The position comes back through BlockPos.m_122022_ from the long that save produced
            // with m_121878_.
            BlockPos pos = BlockPos.m_122022_(e.m_128454_("pos"));

            UUID uuid = null;
            if (e.m_128441_("uuid")) {
                try {
                    uuid = e.m_128342_("uuid");
                } catch (Exception ignored) {
                    uuid = null;
                }
            }

            long day = e.m_128454_("day");

            // Back-compat: old saves used "time" for mcTicks
            long mcTicks = e.m_128441_("mcTicks") ? e.m_128454_("mcTicks") : (e.m_128441_("time") ? e.m_128454_("time") : 0L);

            // Entries from older saves default to method PLAYER, a batch of one and batch id 0.
            String method = e.m_128441_("method") ? e.m_128461_("method") : "PLAYER";
            int batchSize = e.m_128441_("batchSize") ? e.m_128451_("batchSize") : 1;
            long batchId = e.m_128441_("batchId") ? e.m_128454_("batchId") : 0L;

            long realMillis = e.m_128441_("realMillis") ? e.m_128454_("realMillis") : 0L;
            String placerZoneId = e.m_128441_("placerZoneId") ? e.m_128461_("placerZoneId") : "";
            // A blank zone id becomes null, so an unknown zone is held as null while running; save
            // writes it back as "", which keeps the round trip stable.
            if (placerZoneId != null && placerZoneId.isBlank()) placerZoneId = null;

            String note = e.m_128441_("note") ? e.m_128461_("note") : "";
            String notedByStr = e.m_128441_("notedBy") ? e.m_128461_("notedBy") : "";
            long notedAt = e.m_128441_("notedAt") ? e.m_128454_("notedAt") : 0L;

            UUID notedBy = null;
            // A blank or malformed notedBy string leaves notedBy null instead of failing the
            // entire load.
            if (notedByStr != null && !notedByStr.isBlank()) {
                try {
                    notedBy = UUID.fromString(notedByStr);
                } catch (Exception ignored) {
                    notedBy = null;
                }
            }

            String removerUuidStr = e.m_128441_("removerUuid") ? e.m_128461_("removerUuid") : "";
            UUID removerUuid = null;
            // The remover is parsed the same way, and a blank or malformed value becomes null. The
            // removal time defaults to 0, which keeps the entry marked as not removed.
            if (!removerUuidStr.isBlank()) {
                try {
                    removerUuid = UUID.fromString(removerUuidStr);
                } catch (Exception ignored) {
                    removerUuid = null;
                }
            }
            long removedRealMillis = e.m_128441_("removedRealMillis") ? e.m_128454_("removedRealMillis") : 0L;
            String removalMethod = e.m_128441_("removalMethod") ? e.m_128461_("removalMethod") : null;

            Entry entry = new Entry(uuid, day, mcTicks, method, batchSize, batchId, realMillis, placerZoneId,
                    note, notedBy, notedAt, removerUuid, removedRealMillis, removalMethod);
            entry.removerUuid = removerUuid;
            entry.removedRealMillis = removedRealMillis;
            entry.removalMethod = removalMethod;
            data.data.put(pos, entry);
        }

        // Uses the saved counter, or 1 when it is absent; the check after the loop can raise it.
        data.nextAlertId = tag.m_128441_("nextAlertId") ? tag.m_128454_("nextAlertId") : 1L;
        long maxLoadedAlertId = 0L;
        if (tag.m_128441_("alertHistory")) {
            CompoundTag alertHistoryTag = tag.m_128469_("alertHistory");
            for (String key : alertHistoryTag.m_128431_()) {
                CompoundTag alertTag = alertHistoryTag.m_128469_(key);
                // An alert without an id loads with id 0. It is still kept, but it cannot raise
                // the counter.
                long alertId = alertTag.m_128441_("alertId") ? alertTag.m_128454_("alertId") : 0L;
                AlertType type;
                try {
                    // An unknown or missing type name falls back to REMOVAL_BURST, unlike audit
                    // entries, which are dropped when their names fail to parse.
                    type = AlertType.valueOf(alertTag.m_128461_("type"));
                } catch (Exception ignored) {
                    type = AlertType.REMOVAL_BURST;
                }
                long timeMillis = alertTag.m_128454_("timeMillis");
                String dimensionId = alertTag.m_128441_("dimensionId") ? alertTag.m_128461_("dimensionId") : "minecraft:overworld";
                // A missing trigger position becomes BlockPos.f_121853_ so the later save can
                // write it without a null check.
                BlockPos triggerPos = alertTag.m_128441_("triggerPos") ? BlockPos.m_122022_(alertTag.m_128454_("triggerPos")) : BlockPos.f_121853_;
                int centerChunkX = alertTag.m_128451_("centerChunkX");
                int centerChunkZ = alertTag.m_128451_("centerChunkZ");
                int radiusChunks = alertTag.m_128451_("radiusChunks");
                int windowSeconds = alertTag.m_128451_("windowSeconds");
                int totalRemovals = alertTag.m_128451_("totalRemovals");
                String topActorsSummary = alertTag.m_128461_("topActorsSummary");
                String watchedAreaName = alertTag.m_128461_("watchedAreaName");

                AlertRecord record = new AlertRecord(
                        alertId,
                        type,
                        timeMillis,
                        dimensionId,
                        triggerPos,
                        centerChunkX,
                        centerChunkZ,
                        radiusChunks,
                        windowSeconds,
                        totalRemovals,
                        topActorsSummary,
                        watchedAreaName
                );

                // A blank or unparsable claimer leaves the alert unclaimed; the claim time is read
                // separately and defaults to 0.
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
                if (alertId > maxLoadedAlertId) maxLoadedAlertId = alertId;
            }
        }
        // Example: a saved nextAlertId of 4 with a loaded alert id of 9 becomes 10, so the next
        // new alert cannot share an id with an existing one.
        if (data.nextAlertId <= maxLoadedAlertId) {
            data.nextAlertId = maxLoadedAlertId + 1L;
        }

        // Archive flags load after the alert records, but each set is filled from its own tag
        // alone, with no check against the records.
        loadArchivedIds(tag, "archivedStaffAreas", data.archivedStaffAreaIds);
        loadArchivedIds(tag, "archivedAlerts", data.archivedAlertIds);
        loadArchivedIds(tag, "archivedIncidents", data.archivedIncidentIds);

        // Staff audit history
        data.nextStaffAuditId = tag.m_128441_("nextStaffAuditId") ? Math.max(1L, tag.m_128454_("nextStaffAuditId")) : 1L;
        // Tracks the highest id actually loaded so the counter can be moved past it below.
        long maxLoadedAuditId = 0L;
        if (tag.m_128441_("staffAuditHistory")) {
            CompoundTag staffAuditTag = tag.m_128469_("staffAuditHistory");
            for (String key : staffAuditTag.m_128431_()) {
                CompoundTag auditEntryTag = staffAuditTag.m_128469_(key);
                // Entries with an id of zero or less are skipped, which is why
                // appendStaffAuditEntry keeps the counter at 1 or above.
                long auditId = auditEntryTag.m_128454_("auditId");
                if (auditId <= 0L) continue;

                UUID staffUuid = null;
                String staffUuidString = auditEntryTag.m_128461_("staffUuid");
                // A blank UUID string means the action came without a staff UUID, so if the name
                // is also blank the constructor falls back to CONSOLE.
                if (!staffUuidString.isBlank()) {
                    try {
                        staffUuid = UUID.fromString(staffUuidString);
                    } catch (IllegalArgumentException ignored) {
                        staffUuid = null;
                    }
                }

                StaffAuditAction actionType;
                StaffAuditTargetType targetType;
                // Both enum names must parse; if either fails the whole entry is skipped rather
                // than given a default.
                try {
                    actionType = StaffAuditAction.valueOf(auditEntryTag.m_128461_("actionType"));
                    targetType = StaffAuditTargetType.valueOf(auditEntryTag.m_128461_("targetType"));
                } catch (IllegalArgumentException ignored) {
                    continue;
                }

                // Rebuilding through the constructor applies the trim, fallback and length rules
                // again to the saved text.
                StaffAuditEntry entry = new StaffAuditEntry(
                        auditId,
                        auditEntryTag.m_128454_("timeMillis"),
                        staffUuid,
                        auditEntryTag.m_128461_("staffName"),
                        actionType,
                        targetType,
                        auditEntryTag.m_128461_("targetDimension"),
                        auditEntryTag.m_128461_("targetId"),
                        auditEntryTag.m_128461_("summary")
                );
                data.staffAuditHistory.add(entry);
                maxLoadedAuditId = Math.max(maxLoadedAuditId, auditId);
            }
        }
        // The tag's key order is not relied on; sorting restores the id order that appends produce
        // while running.
        data.staffAuditHistory.sort((left, right) -> Long.compare(left.auditId, right.auditId));
        // Same repair as for alerts: the next audit id is moved past the highest loaded one.
        if (data.nextStaffAuditId <= maxLoadedAuditId) {
            data.nextStaffAuditId = maxLoadedAuditId + 1L;
        }

        // Incident IDs + metadata
        data.nextIncidentId = tag.m_128441_("nextIncidentId") ? tag.m_128454_("nextIncidentId") : 1L;

        // Each incident's review state is rebuilt on top of a default IncidentMeta, so any missing
        // key keeps its default value.
        if (tag.m_128441_("incidentMeta")) {
            CompoundTag incidentsTag = tag.m_128469_("incidentMeta");
            for (String key : incidentsTag.m_128431_()) {
                try {
                    // A key that is not a decimal number throws here and the outer catch skips
                    // that incident.
                    long id = Long.parseLong(key);
                    CompoundTag m = incidentsTag.m_128469_(key);
                    IncidentMeta meta = new IncidentMeta();

                    // An absent state keeps UNREVIEWED; an unknown name is reset to UNREVIEWED
                    // explicitly.
                    if (m.m_128441_("state")) {
                        try {
                            meta.state = ReviewState.valueOf(m.m_128461_("state"));
                        } catch (IllegalArgumentException ex) {
                            meta.state = ReviewState.UNREVIEWED;
                        }
                    }

                    String reviewer = m.m_128461_("reviewedBy");
                    if (!reviewer.isBlank()) {
                        // A malformed reviewer UUID is swallowed and leaves reviewedBy null.
                        try { meta.reviewedBy = UUID.fromString(reviewer); } catch (Exception ignored) {}
                    }
                    meta.reviewedAtMillis = m.m_128454_("reviewedAtMillis");

                    String claimer = m.m_128461_("claimedBy");
                    if (!claimer.isBlank()) {
                        try { meta.claimedBy = UUID.fromString(claimer); } catch (Exception ignored) {}
                    }
                    meta.claimedAtMillis = m.m_128454_("claimedAtMillis");

                    meta.staffNote = m.m_128461_("staffNote");
                    // Read only when present so that saves written before this flag existed load
                    // as not silenced.
                    if (m.m_128441_("alertSilenced")) {
                        meta.alertSilenced = m.m_128471_("alertSilenced");
                    }

                    data.incidentMeta.put(id, meta);
                } catch (NumberFormatException ignored) {}
            }
        }

        // TNT deaths
        if (tag.m_128441_("tntDeaths")) {
            CompoundTag tntTag = tag.m_128469_("tntDeaths");
            for (String key : tntTag.m_128431_()) {
                CompoundTag e = tntTag.m_128469_(key);
                // Uses the full constructor; the owner and each assist are read only when their
                // keys are present and otherwise stay null.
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
                // The incident id is set after construction because it is not a constructor
                // parameter.
                r.incidentId = e.m_128454_("incidentId");
                data.tntDeaths.add(r);
            }
        }

        // TNT explosions
        if (tag.m_128441_("tntExplosions")) {
            CompoundTag explosionsTag = tag.m_128469_("tntExplosions");
            for (String key : explosionsTag.m_128431_()) {
                CompoundTag e = explosionsTag.m_128469_(key);
                // Positions and owner are read only when present, matching the way save leaves out
                // null values.
                data.tntExplosions.add(new TntExplosionRecord(
                        e.m_128454_("timeMillis"),
                        e.m_128441_("explosionPos") ? BlockPos.m_122022_(e.m_128454_("explosionPos")) : null,
                        e.m_128441_("sourcePos") ? BlockPos.m_122022_(e.m_128454_("sourcePos")) : null,
                        e.m_128441_("owner") ? e.m_128342_("owner") : null,
                        e.m_128471_("chain")
                ));
            }
        }

        // Suffocation deaths
        if (tag.m_128441_("suffocationDeaths")) {
            CompoundTag suffocationTag = tag.m_128469_("suffocationDeaths");
            for (String key : suffocationTag.m_128431_()) {
                CompoundTag e = suffocationTag.m_128469_(key);
                // Mirrors the TNT death loading, with placer in place of owner and blockPos in
                // place of explosionPos.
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

        // Presence
        if (tag.m_128441_("presence")) {
            CompoundTag presenceTag = tag.m_128469_("presence");
            for (String playerKey : presenceTag.m_128431_()) {
                UUID playerId;
                // A player key that is not a valid UUID is skipped along with all its chunk
                // records.
                try { playerId = UUID.fromString(playerKey); } catch (Exception ignored) { continue; }

                CompoundTag playerTag = presenceTag.m_128469_(playerKey);
                Map<String, PresenceChunkData> perPlayer = new HashMap<>();

                for (String chunkKey : playerTag.m_128431_()) {
                    CompoundTag c = playerTag.m_128469_(chunkKey);
                    PresenceChunkData d = new PresenceChunkData();
                    // Missing totals default to zero. load does not apply the 200-chunk cap, so a
                    // larger saved map is trimmed only on that player's next visit or time update.
                    d.timeMillis = c.m_128441_("timeMillis") ? c.m_128454_("timeMillis") : 0L;
                    d.visits = c.m_128441_("visits") ? c.m_128451_("visits") : 0;
                    d.lastSeenMillis = c.m_128441_("lastSeenMillis") ? c.m_128454_("lastSeenMillis") : 0L;
                    perPlayer.put(chunkKey, d);
                }

                data.presenceByPlayer.put(playerId, perPlayer);
            }
        }


        // Known player names
        if (tag.m_128441_("knownPlayerNames")) {
            CompoundTag knownPlayersTag = tag.m_128469_("knownPlayerNames");
            for (String uuidKey : knownPlayersTag.m_128431_()) {
                try {
                    // Invalid UUID keys and blank names are skipped, matching what save writes.
                    UUID playerId = UUID.fromString(uuidKey);
                    String name = knownPlayersTag.m_128461_(uuidKey);
                    if (name != null && !name.isBlank()) {
                        data.knownPlayerNames.put(playerId, name);
                    }
                } catch (Exception ignored) {}
            }
        }

        // Staff areas
        data.nextStaffAreaId = tag.m_128441_("nextStaffAreaId") ? tag.m_128454_("nextStaffAreaId") : 1L;
        // Tracks the highest loaded area id for the counter repair after the loop.
        long maxLoadedAreaId = 0L;
        if (tag.m_128441_("staffAreas")) {
            CompoundTag staffAreasTag = tag.m_128469_("staffAreas");
            for (String key : staffAreasTag.m_128431_()) {
                CompoundTag areaTag = staffAreasTag.m_128469_(key);
                long areaId = areaTag.m_128441_("areaId") ? areaTag.m_128454_("areaId") : 0L;
                // A missing or non-positive inner id falls back to parsing the compound key; an
                // area with neither is skipped.
                if (areaId <= 0L) {
                    try {
                        areaId = Long.parseLong(key);
                    } catch (Exception ignored) {
                        continue;
                    }
                }
                StaffAreaType type;
                try {
                    // An unknown or missing type becomes WATCHED.
                    type = StaffAreaType.valueOf(areaTag.m_128461_("type"));
                } catch (Exception ignored) {
                    type = StaffAreaType.WATCHED;
                }

                String name = areaTag.m_128461_("name");
                String dimensionId = areaTag.m_128441_("dimensionId") ? areaTag.m_128461_("dimensionId") : "minecraft:overworld";
                int minChunkX = areaTag.m_128451_("minChunkX");
                int maxChunkX = areaTag.m_128451_("maxChunkX");
                int minChunkZ = areaTag.m_128451_("minChunkZ");
                int maxChunkZ = areaTag.m_128451_("maxChunkZ");
                // Areas saved without Y bounds get the full int range, so contains then accepts
                // any height.
                int minY = areaTag.m_128441_("minY") ? areaTag.m_128451_("minY") : Integer.MIN_VALUE;
                int maxY = areaTag.m_128441_("maxY") ? areaTag.m_128451_("maxY") : Integer.MAX_VALUE;

                String createdByStr = areaTag.m_128461_("createdBy");
                UUID createdBy = null;
                if (!createdByStr.isBlank()) {
                    try {
                        createdBy = UUID.fromString(createdByStr);
                    } catch (Exception ignored) {}
                }

                long createdAtMillis = areaTag.m_128454_("createdAtMillis");
                // Min values are passed as the first corner and max values as the second; the
                // constructor orders them again, which also fixes swapped bounds in the save.
                StaffArea area = new StaffArea(areaId, name, type, dimensionId, minChunkX, minChunkZ, maxChunkX, maxChunkZ,
                        minY, maxY, createdBy, createdAtMillis);
                data.staffAreas.put(areaId, area);
                if (areaId > maxLoadedAreaId) maxLoadedAreaId = areaId;
            }
        }

        // Example: nextStaffAreaId saved as 2 while area 5 loaded gives 6.
        if (data.nextStaffAreaId <= maxLoadedAreaId) {
            data.nextStaffAreaId = maxLoadedAreaId + 1L;
        }

        // Ensure nextIncidentId is always sane
        data.nextIncidentId = tag.m_128441_("nextIncidentId") ? tag.m_128454_("nextIncidentId") : 1L;
        // Migration runs after every section has loaded, so a step can read and rewrite any loaded
        // collection.
        migrateLoadedData(data, savedDataVersion);

        return data;
    }


    /**
     * Incidents come from both this list and tntDeaths; the archive, delete, count and prune
     * methods treat the two lists as one pool of incident ids.
     */
    public final List<SuffocationDeathRecord> suffocationDeaths = new ArrayList<>();

    /**
     * A death caused by a placed block; placer is the player linked to blockPos, and assists are
     * optional.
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

        public SuffocationDeathRecord(long timeMillis, BlockPos deathPos, UUID victimUuid, String victimName, UUID placer, BlockPos blockPos) {
            // Shorter form without assists; both assist fields are left null.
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
     * Checks only the archive set, not whether a record with this id exists.
     */
    public boolean isIncidentArchived(long id) {
        return archivedIncidentIds.contains(id);
    }

    /**
     * Only an id found in either death list can be archived; a repeat archive returns false
     * without calling m_77762_.
     */
    public boolean archiveIncident(long id) {
        if (!incidentRecordExists(id)) return false;
        if (!archivedIncidentIds.add(id)) return false;
        m_77762_();
        return true;
    }

    public boolean restoreIncident(long id) {
        // Same existence check as archiveIncident; returns false when the incident is not
        // archived.
        if (!incidentRecordExists(id)) return false;
        if (!archivedIncidentIds.remove(id)) return false;
        m_77762_();
        return true;
    }

    /**
     * Linear scan of the TNT list first, then the suffocation list.
     */
    private boolean incidentRecordExists(long id) {
        for (TntDeathRecord record : tntDeaths) {
            if (record.incidentId == id) return true;
        }
        for (SuffocationDeathRecord record : suffocationDeaths) {
            if (record.incidentId == id) return true;
        }
        return false;
    }

    /**
     * Removes at most one record, checking the TNT list first and the suffocation list only if no
     * TNT record matched. The meta and archive flag are cleared only when a record was removed.
     */
    public boolean deleteIncidentById(long id) {
        boolean removed = false;
        for (int i = 0; i < tntDeaths.size(); i++) {
            if (tntDeaths.get(i).incidentId == id) {
                tntDeaths.remove(i);
                removed = true;
                break;
            }
        }
        if (!removed) {
            for (int i = 0; i < suffocationDeaths.size(); i++) {
                if (suffocationDeaths.get(i).incidentId == id) {
                    suffocationDeaths.remove(i);
                    removed = true;
                    break;
                }
            }
        }

        if (removed) {
            incidentMeta.remove(id);
            archivedIncidentIds.remove(id);
            m_77762_();
        }
        return removed;
    }


    /**
     * Counts block positions with a record, whether removed or not.
     */
    public int getBlockRecordCount() {
        return data.size();
    }

    /**
     * Sums chunk entries across all players; skipping null maps matches the prune method's
     * handling.
     */
    public int getPresenceChunkRecordCount() {
        int total = 0;
        for (Map<String, PresenceChunkData> perPlayer : presenceByPlayer.values()) {
            if (perPlayer != null) total += perPlayer.size();
        }
        return total;
    }

    public int getAlertRecordCount() {
        return alertHistory.size();
    }

    /**
     * Counts archived ids that still have a record, so ids with no record are not counted.
     */
    public int getArchivedAlertCount() {
        int total = 0;
        for (AlertRecord record : alertHistory) {
            if (record != null && archivedAlertIds.contains(record.alertId)) total++;
        }
        return total;
    }

    /**
     * Active and archived incidents together, summed over both death lists.
     */
    public int getIncidentRecordCount() {
        return tntDeaths.size() + suffocationDeaths.size();
    }

    /**
     * Same rule as getArchivedAlertCount, applied across both death lists.
     */
    public int getArchivedIncidentCount() {
        int total = 0;
        for (TntDeathRecord record : tntDeaths) {
            if (record != null && archivedIncidentIds.contains(record.incidentId)) total++;
        }
        for (SuffocationDeathRecord record : suffocationDeaths) {
            if (record != null && archivedIncidentIds.contains(record.incidentId)) total++;
        }
        return total;
    }

    public int getTntExplosionContextCount() {
        return tntExplosions.size();
    }

    public int getStaffAuditCount() {
        return staffAuditHistory.size();
    }

    // Retention pruning only touches records older than the cutoff. Block records with staff
    // notes and archived incidents with staff notes are kept.
    public int countEligibleCompletedBlockRecords(long cutoffMillis) {
        // A cutoff of zero or less turns retention off and returns 0. Each count method uses the
        // same test as its prune method, so it previews what that prune would remove if
        // maxToRemove were unlimited.
        if (cutoffMillis <= 0L) return 0;
        int total = 0;
        for (Entry entry : data.values()) {
            if (isCompletedBlockRecordEligible(entry, cutoffMillis)) total++;
        }
        return total;
    }

    /**
     * Only entries whose lastSeenMillis lies strictly between 0 and the cutoff count, matching
     * prunePresenceRecords.
     */
    public int countEligiblePresenceRecords(long cutoffMillis) {
        if (cutoffMillis <= 0L) return 0;
        int total = 0;
        for (Map<String, PresenceChunkData> perPlayer : presenceByPlayer.values()) {
            if (perPlayer == null) continue;
            for (PresenceChunkData presence : perPlayer.values()) {
                if (presence != null && presence.lastSeenMillis > 0L && presence.lastSeenMillis < cutoffMillis) total++;
            }
        }
        return total;
    }

    /**
     * An alert counts only when archived and stamped with a positive time before the cutoff.
     */
    public int countEligibleArchivedAlerts(long cutoffMillis) {
        if (cutoffMillis <= 0L) return 0;
        int total = 0;
        for (AlertRecord record : alertHistory) {
            if (record == null || !archivedAlertIds.contains(record.alertId)) continue;
            if (record.timeMillis > 0L && record.timeMillis < cutoffMillis) total++;
        }
        return total;
    }

    /**
     * Uses isArchivedIncidentEligible for both lists, so archive state, age and staff note are all
     * checked.
     */
    public int countEligibleArchivedIncidents(long cutoffMillis) {
        if (cutoffMillis <= 0L) return 0;
        int total = 0;
        for (TntDeathRecord record : tntDeaths) {
            if (isArchivedIncidentEligible(record.incidentId, record.timeMillis, cutoffMillis)) total++;
        }
        for (SuffocationDeathRecord record : suffocationDeaths) {
            if (isArchivedIncidentEligible(record.incidentId, record.timeMillis, cutoffMillis)) total++;
        }
        return total;
    }

    /**
     * Explosion context needs only a positive time before the cutoff; it has no archive or note
     * protection.
     */
    public int countEligibleTntExplosionContext(long cutoffMillis) {
        if (cutoffMillis <= 0L) return 0;
        int total = 0;
        for (TntExplosionRecord record : tntExplosions) {
            if (record != null && record.timeMillis > 0L && record.timeMillis < cutoffMillis) total++;
        }
        return total;
    }

    /**
     * Audit entries are judged by age alone with the same positive-time rule.
     */
    public int countEligibleAuditEntries(long cutoffMillis) {
        if (cutoffMillis <= 0L) return 0;
        int total = 0;
        for (StaffAuditEntry entry : staffAuditHistory) {
            if (entry != null && entry.timeMillis > 0L && entry.timeMillis < cutoffMillis) total++;
        }
        return total;
    }

    /**
     * maxToRemove caps the work per call. Example: with 10 eligible records and a cap of 4, this
     * returns 4 and a later call removes more. The records removed first follow HashMap order, and
     * removing through the iterator avoids a ConcurrentModificationException.
     */
    public int pruneCompletedBlockRecords(long cutoffMillis, int maxToRemove) {
        if (cutoffMillis <= 0L || maxToRemove <= 0) return 0;
        int removed = 0;
        Iterator<Map.Entry<BlockPos, Entry>> iterator = data.entrySet().iterator();
        while (iterator.hasNext() && removed < maxToRemove) {
            Entry entry = iterator.next().getValue();
            if (!isCompletedBlockRecordEligible(entry, cutoffMillis)) continue;
            iterator.remove();
            removed++;
        }
        if (removed > 0) m_77762_();
        return removed;
    }

    /**
     * The cap can stop partway through a player's map. A player map that is null or ends up empty
     * is removed so no empty maps remain.
     */
    public int prunePresenceRecords(long cutoffMillis, int maxToRemove) {
        if (cutoffMillis <= 0L || maxToRemove <= 0) return 0;
        int removed = 0;
        Iterator<Map.Entry<UUID, Map<String, PresenceChunkData>>> playerIterator = presenceByPlayer.entrySet().iterator();
        while (playerIterator.hasNext() && removed < maxToRemove) {
            Map<String, PresenceChunkData> perPlayer = playerIterator.next().getValue();
            if (perPlayer == null) {
                playerIterator.remove();
                continue;
            }

            Iterator<Map.Entry<String, PresenceChunkData>> chunkIterator = perPlayer.entrySet().iterator();
            while (chunkIterator.hasNext() && removed < maxToRemove) {
                PresenceChunkData presence = chunkIterator.next().getValue();
                if (presence == null || presence.lastSeenMillis <= 0L || presence.lastSeenMillis >= cutoffMillis) continue;
                chunkIterator.remove();
                removed++;
            }
            if (perPlayer.isEmpty()) playerIterator.remove();
        }
        if (removed > 0) m_77762_();
        return removed;
    }

    /**
     * Removing a pruned alert's archive flag in the same step keeps the set free of ids with no
     * record.
     */
    public int pruneArchivedAlerts(long cutoffMillis, int maxToRemove) {
        if (cutoffMillis <= 0L || maxToRemove <= 0) return 0;
        int removed = 0;
        Iterator<AlertRecord> iterator = alertHistory.iterator();
        while (iterator.hasNext() && removed < maxToRemove) {
            AlertRecord record = iterator.next();
            if (record == null || !archivedAlertIds.contains(record.alertId)) continue;
            if (record.timeMillis <= 0L || record.timeMillis >= cutoffMillis) continue;
            iterator.remove();
            archivedAlertIds.remove(record.alertId);
            removed++;
        }
        if (removed > 0) m_77762_();
        return removed;
    }

    /**
     * The TNT list is processed first and the suffocation list gets whatever budget is left.
     * Example: with a cap of 5 and 3 eligible TNT records, at most 2 suffocation records are
     * removed. Each removal also clears the meta and archive flag for that incident.
     */
    public int pruneArchivedIncidents(long cutoffMillis, int maxToRemove) {
        if (cutoffMillis <= 0L || maxToRemove <= 0) return 0;
        int removed = 0;
        Iterator<TntDeathRecord> tntIterator = tntDeaths.iterator();
        while (tntIterator.hasNext() && removed < maxToRemove) {
            TntDeathRecord record = tntIterator.next();
            if (!isArchivedIncidentEligible(record.incidentId, record.timeMillis, cutoffMillis)) continue;
            tntIterator.remove();
            incidentMeta.remove(record.incidentId);
            archivedIncidentIds.remove(record.incidentId);
            removed++;
        }

        Iterator<SuffocationDeathRecord> suffocationIterator = suffocationDeaths.iterator();
        while (suffocationIterator.hasNext() && removed < maxToRemove) {
            SuffocationDeathRecord record = suffocationIterator.next();
            if (!isArchivedIncidentEligible(record.incidentId, record.timeMillis, cutoffMillis)) continue;
            suffocationIterator.remove();
            incidentMeta.remove(record.incidentId);
            archivedIncidentIds.remove(record.incidentId);
            removed++;
        }

        if (removed > 0) m_77762_();
        return removed;
    }

    /**
     * Removes explosion records by age alone, up to the cap, skipping nulls and records with no
     * timestamp.
     */
    public int pruneTntExplosionContext(long cutoffMillis, int maxToRemove) {
        if (cutoffMillis <= 0L || maxToRemove <= 0) return 0;
        int removed = 0;
        Iterator<TntExplosionRecord> iterator = tntExplosions.iterator();
        while (iterator.hasNext() && removed < maxToRemove) {
            TntExplosionRecord record = iterator.next();
            if (record == null || record.timeMillis <= 0L || record.timeMillis >= cutoffMillis) continue;
            iterator.remove();
            removed++;
        }
        if (removed > 0) m_77762_();
        return removed;
    }

    /**
     * Audit entries are removed by age alone, which is the only way this class removes them.
     */
    public int pruneAuditEntries(long cutoffMillis, int maxToRemove) {
        if (cutoffMillis <= 0L || maxToRemove <= 0) return 0;
        int removed = 0;
        Iterator<StaffAuditEntry> iterator = staffAuditHistory.iterator();
        while (iterator.hasNext() && removed < maxToRemove) {
            StaffAuditEntry entry = iterator.next();
            if (entry == null || entry.timeMillis <= 0L || entry.timeMillis >= cutoffMillis) continue;
            iterator.remove();
            removed++;
        }
        if (removed > 0) m_77762_();
        return removed;
    }

    /**
     * A record qualifies only if it was removed, has no staff note metadata, and both its times
     * are before the cutoff. Example: placed at 1000 and removed at 5000 qualifies with cutoff
     * 6000 but not with cutoff 4000, because the newer time is used.
     */
    private boolean isCompletedBlockRecordEligible(Entry entry, long cutoffMillis) {
        if (entry == null) return false;
        if (entry.removedRealMillis <= 0L) return false;
        if (entry.note != null && !entry.note.isBlank()) return false;
        if (entry.notedBy != null || entry.notedAt > 0L) return false;
        long newestKnownTime = Math.max(entry.realMillis, entry.removedRealMillis);
        return newestKnownTime > 0L && newestKnownTime < cutoffMillis;
    }

    /**
     * Requires the archive flag and a positive time before the cutoff. An incident with no meta,
     * or with a null or blank staff note, is eligible; a non-blank note keeps it.
     */
    private boolean isArchivedIncidentEligible(long incidentId, long timeMillis, long cutoffMillis) {
        if (!archivedIncidentIds.contains(incidentId)) return false;
        if (timeMillis <= 0L || timeMillis >= cutoffMillis) return false;
        BlockMemoryData.IncidentMeta meta = incidentMeta.get(incidentId);
        return meta == null || meta.staffNote == null || meta.staffNote.isBlank();
    }

    // Keep retention archive loading tolerant of legacy or partial saves.
    private static void loadArchivedIds(CompoundTag root, String tagName, Set<Long> destination) {
        // A missing tag leaves the set as it is. Non-numeric keys, ids of zero or less, and false
        // flags are skipped one by one instead of failing the load.
        if (!root.m_128441_(tagName)) return;
        CompoundTag archivedTag = root.m_128469_(tagName);
        for (String key : archivedTag.m_128431_()) {
            try {
                long id = Long.parseLong(key);
                if (id > 0L && archivedTag.m_128471_(key)) {
                    destination.add(id);
                }
            } catch (NumberFormatException ignored) {}
        }
    }

    // Apply an explicit, one-step migration path on every load.
    private static void migrateLoadedData(BlockMemoryData data, int savedVersion) {
        // Negative saved versions are treated as 0. Each pass runs one step and moves up one
        // version. Example: saved version 1 runs migrateV1ToV2, then migrateV2ToV3, and ends at 3.
        int version = Math.max(0, savedVersion);
        while (version < CURRENT_DATA_VERSION) {
            switch (version) {
                case 0 -> {
                    migrateV0ToV1(data);
                    version = 1;
                }
                case 1 -> {
                    migrateV1ToV2(data);
                    version = 2;
                }
                case 2 -> {
                    migrateV2ToV3(data);
                    version = 3;
                }
                // Reached only when CURRENT_DATA_VERSION is above the last handled case, so each
                // raise of the constant needs a new case here.
                default -> throw new IllegalStateException(
                        "No Block Memory data migration is registered from version " + version
                );
            }
        }

        data.loadedDataVersion = version;
        // A save from an older version is passed to m_77762_ so the upgraded form gets written
        // back; data already at the current version is left alone.
        if (savedVersion != version) {
            data.m_77762_();
        }
    }

    /**
     * Each step receives the fully loaded instance and may rewrite it in place; the three steps
     * here change nothing, so only the version number advances.
     */
    private static void migrateV0ToV1(BlockMemoryData data) {
    }

    private static void migrateV1ToV2(BlockMemoryData data) {
    }

    private static void migrateV2ToV3(BlockMemoryData data) {
    }
}
