/*
 * Keeps one saved store per class_3218 level, reached through get. It holds block placement and
 * removal entries keyed by class_2338 position, per-player presence stats, staff areas,
 * removal-burst alerts, TNT and suffocation death incidents with review metadata, a staff audit
 * log and known player names. Mutators change the in-memory collections and then call method_80,
 * inherited from class_18. Writing and reading go through BlockMemoryDataWriter and
 * BlockMemoryDataReader, while retention counting and pruning go through BlockMemoryDataRetention.
 * Archiving never edits a record; the record's id goes into a separate archive set that listing,
 * counting and deleting consult.
 */
package net.zalmebex.blockmemory.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_18;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_3218;
import net.zalmebex.blockmemory.service.AreaService;

public class BlockMemoryData extends class_18 {

    // Version
    static final String DATA_VERSION_TAG = "BlockMemoryDataVersion";

    public static final int CURRENT_DATA_VERSION = 3;

    /**
     * Package-private, so other classes in this package can assign it without a setter; a freshly
     * constructed instance reports CURRENT_DATA_VERSION, which is 3.
     */
    int loadedDataVersion = CURRENT_DATA_VERSION;

    public int getLoadedDataVersion() {
        return loadedDataVersion;
    }

    // Core data
    final Map<class_2338, Entry> data = new HashMap<>();

    /**
     * Last name seen for each UUID, stored trimmed by rememberPlayerName; lookups by name scan
     * every value.
     */
    public final Map<UUID, String> knownPlayerNames = new HashMap<>();

    /**
     * Next id handed out by addStaffArea. It only grows through this class's methods, so the id of
     * a removed area is not handed out again here.
     */
    public long nextStaffAreaId = 1L;
    public final Map<Long, StaffArea> staffAreas = new HashMap<>();

    /**
     * Next id consumed by addRemovalBurstAlert, one per alert; deleting an alert does not lower
     * it.
     */
    public long nextAlertId = 1L;
    public final List<AlertRecord> alertHistory = new ArrayList<>();

    /**
     * appendStaffAuditEntry resets this counter to 1 if it is found below 1 before taking an id.
     */
    long nextStaffAuditId = 1L;
    final List<StaffAuditEntry> staffAuditHistory = new ArrayList<>();

    /**
     * Archiving an area, alert or incident adds its id to one of these sets and leaves the record
     * in its map or list; listing methods split records into active and archived by membership in
     * these sets.
     */
    final Set<Long> archivedStaffAreaIds = new HashSet<>();
    final Set<Long> archivedAlertIds = new HashSet<>();
    final Set<Long> archivedIncidentIds = new HashSet<>();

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

    public enum StaffAuditTargetType {
        ALERT,
        INCIDENT,
        AREA,
        DATA
    }

    /**
     * Audit row whose fields are all final. The constructor passes each text field through
     * limitAuditText, so stored strings are trimmed, never null, and capped at 64 characters for
     * the name, 128 for the dimension and id, and 512 for the summary.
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

        public StaffAuditEntry(long auditId, long timeMillis, UUID staffUuid, String staffName, StaffAuditAction actionType,
                               StaffAuditTargetType targetType, String targetDimension, String targetId, String summary) {
            this.auditId = auditId;
            this.timeMillis = timeMillis;
            this.staffUuid = staffUuid;
            // A null or blank name becomes "CONSOLE" when there is no staff UUID and "Unknown"
            // otherwise; for example, the name "  " with a UUID stores "Unknown".
            this.staffName = limitAuditText(staffName, 64, staffUuid == null ? "CONSOLE" : "Unknown");
            this.actionType = actionType;
            this.targetType = targetType;
            this.targetDimension = limitAuditText(targetDimension, 128, "");
            // Unlike the dimension, a blank target id falls back to "unknown" rather than to the
            // empty string.
            this.targetId = limitAuditText(targetId, 128, "unknown");
            this.summary = limitAuditText(summary, 512, "");
        }
    }

    // Presence/visit stats
    public static class PresenceChunkData {
        /**
         * Mutable counters for one player and key, updated in place by presenceVisit and
         * presenceAddTime; lastSeenMillis decides eviction in prunePresenceForPlayer.
         */
        public long timeMillis = 0L;
        public int visits = 0;
        public long lastSeenMillis = 0L;
    }

    /**
     * Maps player UUID to a map from key string to stats. After every visit or time update, each
     * inner map is cut back to PRESENCE_MAX_CHUNKS_PER_PLAYER entries.
     */
    public final Map<UUID, Map<String, PresenceChunkData>> presenceByPlayer = new HashMap<>();

    public enum StaffAreaType {
        WATCHED,
        SUPPRESSED
    }

    /**
     * Box in chunk X/Z and block Y whose fields are all final. The edit methods get a replacement
     * object from AreaService and put it back into staffAreas under the same id.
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

        /**
         * Corners may come in any order because each axis is sorted into min and max; for example,
         * chunks (5,-3) and (1,4) give X 1..5 and Z -3..4. A null name becomes "", a null type
         * becomes WATCHED and a null dimension becomes "minecraft:overworld".
         */
        public StaffArea(long areaId, String name, StaffAreaType type, String dimensionId, int chunkX1, int chunkZ1, int chunkX2, int chunkZ2, int minY, int maxY, UUID createdBy, long createdAtMillis) {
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
         * All bounds are inclusive, and the dimension must match through equals, so a null
         * dimensionId never matches. For X 0..2, Z 0..0 and Y -10..64, chunk (2,0) at y 64 is
         * inside, while chunk (3,0) or y 65 is outside.
         */
        public boolean contains(String dimensionId, int chunkX, int chunkZ, int y) {
            if (!this.dimensionId.equals(dimensionId)) return false;
            if (y < minY || y > maxY) return false;
            return chunkX >= minChunkX && chunkX <= maxChunkX
                && chunkZ >= minChunkZ && chunkZ <= maxChunkZ;
        }
    }

    public enum AlertType {
        /**
         * This is the only type this class creates, both in addRemovalBurstAlert and as the
         * constructor's default for a null type.
         */
        REMOVAL_BURST
    }

    /**
     * Alert snapshot in which every detection field is final. The constructor defaults a null
     * type, dimension, trigger position and text fields, so readers of these fields need no null
     * checks.
     */
    public static class AlertRecord {
        public final long alertId;
        public final AlertType type;

        public final long timeMillis;
        public final String dimensionId;

        public final class_2338 triggerPos;

        public final int centerChunkX;
        public final int centerChunkZ;
        public final int radiusChunks;

        public final int windowSeconds;

        public final int totalRemovals;
        public final String topActorsSummary;

        public final String watchedAreaName;

        /**
         * The claim fields are the only mutable part. No method here sets them, and the listing
         * methods hand out the stored records themselves, so a change made through a listing
         * reaches the stored alert.
         */
        public UUID claimedBy = null;
        public long claimedAtMillis = 0L;

        public AlertRecord(long alertId, AlertType type,
                           long timeMillis, String dimensionId, class_2338 triggerPos,
                           int centerChunkX, int centerChunkZ, int radiusChunks,
                           int windowSeconds,
                           int totalRemovals, String topActorsSummary,
                           String watchedAreaName) {
            this.alertId = alertId;
            this.type = type == null ? AlertType.REMOVAL_BURST : type;

            this.timeMillis = timeMillis;
            this.dimensionId = dimensionId == null ? "minecraft:overworld" : dimensionId;
            this.triggerPos = triggerPos == null ? class_2338.field_10980 : triggerPos;

            this.centerChunkX = centerChunkX;
            this.centerChunkZ = centerChunkZ;
            this.radiusChunks = radiusChunks;

            this.windowSeconds = windowSeconds;

            this.totalRemovals = totalRemovals;
            this.topActorsSummary = topActorsSummary == null ? "" : topActorsSummary;

            this.watchedAreaName = watchedAreaName == null ? "" : watchedAreaName;
        }
    }

    // TNT context
    public static class TntExplosionRecord {
        /**
         * Fields are stored exactly as passed, with no null defaults, unlike AlertRecord. These
         * records are counted and pruned through BlockMemoryDataRetention.
         */
        public final long timeMillis;
        public final class_2338 explosionPos;
        public final class_2338 sourcePos;
        public final java.util.UUID owner;
        public final boolean chain;
        public TntExplosionRecord(long timeMillis, class_2338 explosionPos, class_2338 sourcePos, java.util.UUID owner, boolean chain) {
            this.timeMillis = timeMillis;
            this.explosionPos = explosionPos;
            this.sourcePos = sourcePos;
            this.owner = owner;
            this.chain = chain;
        }
    }
    public final List<TntExplosionRecord> tntExplosions = new ArrayList<>();

    // TNT incidents (deaths)
    public static class TntDeathRecord {
        /**
         * Not final, because the id is assigned after construction; a freshly built record holds 0
         * until it is set. Archive, restore and delete look incidents up by this field across both
         * death lists.
         */
        public long incidentId;
        public final long timeMillis;
        public final class_2338 deathPos;
        public final UUID victimUuid;
        public final String victimName;
        public final UUID owner;
        public final UUID assist1;
        public final UUID assist2;
        public final class_2338 explosionPos;

        public TntDeathRecord(long timeMillis, class_2338 deathPos, UUID victimUuid, String victimName, UUID owner, class_2338 explosionPos) {
            // Form for deaths without helpers, in which assist1 and assist2 stay null.
            this(timeMillis, deathPos, victimUuid, victimName, owner, null, null, explosionPos);
        }

        public TntDeathRecord(long timeMillis, class_2338 deathPos, UUID victimUuid, String victimName, UUID owner, UUID assist1, UUID assist2, class_2338 explosionPos) {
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

    public final List<TntDeathRecord> tntDeaths = new ArrayList<>();

    // Incident ID counter (starts at 1)
    public long nextIncidentId = 1L;

    // Suffocation incidents (deaths)
    public static class SuffocationDeathRecord {
        /**
         * deleteIncidentById stops at the first match and checks TNT deaths before these, so an id
         * present in both lists removes only the TNT record.
         */
        public long incidentId;
        public final long timeMillis;
        public final class_2338 deathPos;
        public final UUID victimUuid;
        public final String victimName;
        public final UUID placer;
        public final UUID assist1;
        public final UUID assist2;
        public final class_2338 blockPos;

        public SuffocationDeathRecord(long timeMillis, class_2338 deathPos, UUID victimUuid, String victimName, UUID placer, class_2338 blockPos) {
            // Form without helpers, in which both assist fields stay null.
            this(timeMillis, deathPos, victimUuid, victimName, placer, null, null, blockPos);
        }

        public SuffocationDeathRecord(long timeMillis, class_2338 deathPos, UUID victimUuid, String victimName, UUID placer, UUID assist1, UUID assist2, class_2338 blockPos) {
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

    public final List<SuffocationDeathRecord> suffocationDeaths = new ArrayList<>();

    /**
     * Passes the static load function, the no-argument constructor and the NAME key to
     * method_17924 on the level's method_17983 result, and returns the instance that call
     * provides.
     */
    public static BlockMemoryData get(class_3218 level) {
        return level.method_17983().method_17924(
            BlockMemoryData::load,
            BlockMemoryData::new,
            NAME
        );
    }
    /**
     * Most presence keys kept for one player; prunePresenceForPlayer evicts the least recently
     * seen keys beyond this limit.
     */
    private static final int PRESENCE_MAX_CHUNKS_PER_PLAYER = 200;

    /**
     * One journal record per position. removerUuid, removedRealMillis and removalMethod can be
     * changed on the existing object, but every other field is final. Changing any other field
     * therefore means building a new Entry and storing it with setEntry.
     */
    public static class Entry {
        public final UUID uuid;
        public final long day;
        public final long mcTicks;
        public final String method;
        public final int batchSize;
        public final long batchId;
        public final long realMillis;
        public final String placerZoneId;
        public final String note;
        public final UUID notedBy;
        public final long notedAt;

        // removal (set when the placed block disappears)
        public UUID removerUuid;           // may be null
        public long removedRealMillis;     // real time of removal (0 if not removed yet)
        public String removalMethod;       // null if not removed
        public final String placedBlockId;
        public final String removedBlockId;

        public Entry(UUID uuid, long day, long mcTicks, String method, int batchSize, long batchId, long realMillis, String placerZoneId, String note, UUID notedBy, long notedAt,
                     UUID removerUuid, long removedRealMillis, String removalMethod) {
            // Constructor without the block id arguments; both block ids default to the empty
            // string.
            this(uuid, day, mcTicks, method, batchSize, batchId, realMillis, placerZoneId, note, notedBy, notedAt, removerUuid, removedRealMillis, removalMethod, "", "");
        }

        public Entry(UUID uuid, long day, long mcTicks, String method, int batchSize, long batchId, long realMillis, String placerZoneId, String note, UUID notedBy, long notedAt,
                     UUID removerUuid, long removedRealMillis, String removalMethod, String placedBlockId, String removedBlockId) {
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
            this.removerUuid = removerUuid;
            this.removedRealMillis = removedRealMillis;
            this.removalMethod = removalMethod;
            this.placedBlockId = placedBlockId == null ? "" : placedBlockId;
            this.removedBlockId = removedBlockId == null ? "" : removedBlockId;
        }
    }
    
    // Incident meta (review/claim/note)
    public enum ReviewState { UNREVIEWED, REVIEWED, FALSE_POSITIVE, ACTION_TAKEN }

    /**
     * Mutable review state for one incident id, kept in incidentMeta apart from the death records.
     * Every field starts neutral: UNREVIEWED, no reviewer or claimer, an empty note and not
     * silenced.
     */
    public static class IncidentMeta {
        public ReviewState state = ReviewState.UNREVIEWED;

        // Review metadata
        public UUID reviewedBy = null;
        public long reviewedAtMillis = 0L;

        // Claim metadata
        public UUID claimedBy = null;
        public long claimedAtMillis = 0L;

        // Optional staff note
        public String staffNote = "";

        public boolean alertSilenced = false;
    }
    /**
     * Keyed by incident id; deleteIncidentById drops the entry, while archiving leaves it in
     * place.
     */
    public Map<Long, IncidentMeta> incidentMeta = new HashMap<>();

    public IncidentMeta getIncidentMeta(long id) {
        // Never returns null. A missing id gets a default IncidentMeta that is stored in the map,
        // even for an id with no death record, and method_80 is not called for that insertion.
        return incidentMeta.computeIfAbsent(id, k -> new IncidentMeta());
    }

    public StaffAuditEntry appendStaffAuditEntry(long timeMillis, UUID staffUuid, String staffName, StaffAuditAction actionType,
                                                 StaffAuditTargetType targetType, String targetDimension, String targetId,
                                                 String summary) {
        // The check runs before an id is taken, so a rejected call leaves the counter unchanged.
        // Ids follow call order: with the counter at 7, the entry gets 7 and the counter becomes
        // 8.
        if (actionType == null || targetType == null) {
            throw new IllegalArgumentException("Audit action and target type are required.");
        }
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
        this.method_80();
        return entry;
    }

    public List<StaffAuditEntry> getStaffAuditHistory() {
        // Returns a copy in append order. Changing the list does not touch the stored log, but the
        // entry objects are shared.
        return new ArrayList<>(staffAuditHistory);
    }

    private static String limitAuditText(String value, int maxLength, String fallback) {
        // Trims the value, substitutes the fallback for null or blank input, then cuts the result
        // to maxLength, and the fallback goes through the same cut. For example, a 600-character
        // summary with limit 512 keeps characters 0 to 511.
        String normalized = value == null ? "" : value.trim();
        if (normalized.isEmpty()) {
            normalized = fallback == null ? "" : fallback;
        }
        return normalized.length() <= maxLength ? normalized : normalized.substring(0, maxLength);
    }

    public void rememberPlayerName(UUID uuid, String name) {
        // Ignores a null UUID, a null name and a blank name. method_80 is called only when the
        // trimmed name differs from the stored one, so passing " Builder " after "Builder" changes
        // nothing.
        if (uuid == null || name == null) return;
        String trimmed = name.trim();
        if (trimmed.isEmpty()) return;

        String existing = knownPlayerNames.get(uuid);
        if (!trimmed.equals(existing)) {
            knownPlayerNames.put(uuid, trimmed);
            this.method_80();
        }
    }

    public String getKnownPlayerName(UUID uuid) {
        return knownPlayerNames.get(uuid);
    }

    /**
     * Matches the whole trimmed query against stored names while ignoring case. Several UUIDs can
     * share a name, so every match is returned in HashMap iteration order. Null or blank input
     * gives an empty list.
     */
    public List<UUID> findKnownPlayerUuidsByNameExact(String name) {
        List<UUID> matches = new ArrayList<>();
        if (name == null) return matches;
        String trimmed = name.trim();
        if (trimmed.isEmpty()) return matches;

        for (Map.Entry<UUID, String> e : knownPlayerNames.entrySet()) {
            String stored = e.getValue();
            if (stored != null && stored.equalsIgnoreCase(trimmed)) {
                matches.add(e.getKey());
            }
        }
        return matches;
    }

    public StaffArea addStaffArea(String name, StaffAreaType type, String dimensionId, int chunkX1, int chunkZ1, int chunkX2, int chunkZ2,
                                  int minY, int maxY, UUID createdBy, long createdAtMillis) {
        // Takes the next id, sorts the corners per axis and stores the area under that id. The
        // StaffArea constructor sorts again, so the result is the same for any corner order.
        long areaId = nextStaffAreaId++;
        int finalMinChunkX = Math.min(chunkX1, chunkX2);
        int finalMaxChunkX = Math.max(chunkX1, chunkX2);
        int finalMinChunkZ = Math.min(chunkZ1, chunkZ2);
        int finalMaxChunkZ = Math.max(chunkZ1, chunkZ2);
        int finalMinY = Math.min(minY, maxY);
        int finalMaxY = Math.max(minY, maxY);
        StaffArea area = new StaffArea(areaId, name, type, dimensionId,
            finalMinChunkX, finalMinChunkZ, finalMaxChunkX, finalMaxChunkZ,
            finalMinY, finalMaxY, createdBy, createdAtMillis);
        staffAreas.put(areaId, area);
        this.method_80();
        return area;
    }

    public StaffArea getStaffArea(long areaId) {
        return staffAreas.get(areaId);
    }

    /**
     * Leaves out archived areas, and a null type means every type. Results are sorted by ascending
     * id, which is creation order because ids only grow.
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
     * Mirror of getStaffAreas that keeps only archived areas, with the same null-type rule and the
     * same id order.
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

    public boolean isStaffAreaArchived(long areaId) {
        return archivedStaffAreaIds.contains(areaId);
    }

    public boolean archiveStaffArea(long areaId, StaffAreaType type) {
        // Returns false without calling method_80 when the id is unknown, when a non-null type
        // differs from the area's type, or when the area is already archived. Only a real change
        // reaches method_80.
        StaffArea area = staffAreas.get(areaId);
        if (area == null) return false;
        if (type != null && area.type != type) return false;
        if (archivedStaffAreaIds.contains(areaId)) return false;
        archivedStaffAreaIds.add(areaId);
        this.method_80();
        return true;
    }

    public boolean restoreStaffArea(long areaId, StaffAreaType type) {
        StaffArea area = staffAreas.get(areaId);
        if (area == null) return false;
        if (type != null && area.type != type) return false;
        // The result of Set.remove makes restoring an area that is not archived report false.
        if (!archivedStaffAreaIds.remove(areaId)) return false;
        this.method_80();
        return true;
    }

    public boolean removeStaffArea(long areaId, StaffAreaType type) {
        // Deletes the area whether or not it is archived, and also clears its archive flag, so
        // archivedStaffAreaIds keeps no id without an area.
        StaffArea existing = staffAreas.get(areaId);
        if (existing == null) return false;
        if (type != null && existing.type != type) return false;
        staffAreas.remove(areaId);
        archivedStaffAreaIds.remove(areaId);
        this.method_80();
        return true;
    }

    public StaffArea renameStaffArea(long areaId, String newName) {
        // AreaService builds the replacement object. A null result leaves staffAreas unchanged and
        // is passed back. Archived areas are not excluded here, and the three edit methods below
        // follow the same pattern.
        StaffArea updated = AreaService.rename(staffAreas.get(areaId), newName);
        if (updated == null) return null;
        staffAreas.put(areaId, updated);
        this.method_80();
        return updated;
    }

    public StaffArea resizeStaffAreaFromCorner(long areaId, boolean updateFirstCorner, int chunkX, int chunkZ, int y) {
        // The corner choice and the new chunk X/Z and y go straight to
        // AreaService.resizeFromCorner; the stored area is replaced only when that call returns
        // non-null.
        StaffArea updated = AreaService.resizeFromCorner(staffAreas.get(areaId), updateFirstCorner, chunkX, chunkZ, y);
        if (updated == null) return null;
        staffAreas.put(areaId, updated);
        this.method_80();
        return updated;
    }

    public StaffArea expandStaffArea(long areaId, int chunks) {
        // The stored object is swapped rather than edited because StaffArea fields are final; the
        // chunk count reaches AreaService unchanged.
        StaffArea updated = AreaService.expand(staffAreas.get(areaId), chunks);
        if (updated == null) return null;
        staffAreas.put(areaId, updated);
        this.method_80();
        return updated;
    }

    public StaffArea shrinkStaffArea(long areaId, int chunks) {
        // Same flow as expandStaffArea with AreaService.shrink; a null result stores nothing and
        // skips method_80.
        StaffArea updated = AreaService.shrink(staffAreas.get(areaId), chunks);
        if (updated == null) return null;
        staffAreas.put(areaId, updated);
        this.method_80();
        return updated;
    }

    public StaffArea findMatchingStaffArea(String dimensionId, int chunkX, int chunkZ, int y, StaffAreaType type) {
        // Among non-archived areas of the requested type (null means any) that contain the point,
        // the smallest id wins. For example, if areas 3 and 9 both contain a chunk, area 3 is
        // returned. Returns null when no area matches.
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

    public AlertRecord addRemovalBurstAlert(long timeMillis, String dimensionId, class_2338 triggerPos,
                                            int centerChunkX, int centerChunkZ, int radiusChunks,
                                            int windowSeconds,
                                            int totalRemovals, String topActorsSummary,
                                            String watchedAreaName) {
        // Takes the next alert id and appends the record, so alertHistory stays in insertion order
        // and the getters sort their copies by time. A null triggerPos becomes
        // class_2338.field_10980; otherwise the result of triggerPos.method_10062() is stored.
        long alertId = nextAlertId++;
        AlertRecord record = new AlertRecord(alertId, AlertType.REMOVAL_BURST, timeMillis, dimensionId,
            triggerPos == null ? class_2338.field_10980 : triggerPos.method_10062(), centerChunkX, centerChunkZ, radiusChunks, windowSeconds,
            totalRemovals, topActorsSummary, watchedAreaName);
        alertHistory.add(record);
        this.method_80();
        return record;
    }

    public AlertRecord getAlertRecord(long alertId) {
        // Linear scan that returns the first record with the id, or null.
        for (AlertRecord record : alertHistory) {
            if (record.alertId == alertId) return record;
        }
        return null;
    }

    public boolean isAlertArchived(long alertId) {
        return archivedAlertIds.contains(alertId);
    }

    public boolean archiveAlert(long alertId) {
        // Fails for an unknown id or one already archived, leaving the set untouched and method_80
        // uncalled.
        if (getAlertRecord(alertId) == null) return false;
        if (archivedAlertIds.contains(alertId)) return false;
        archivedAlertIds.add(alertId);
        this.method_80();
        return true;
    }

    public boolean restoreAlert(long alertId) {
        // The record must still exist, and the result of Set.remove reports whether it was
        // archived.
        if (getAlertRecord(alertId) == null) return false;
        if (!archivedAlertIds.remove(alertId)) return false;
        this.method_80();
        return true;
    }

    public boolean deleteAlertById(long alertId) {
        // Removes only the first record with the id, then drops that id's archive flag.
        for (int i = 0; i < alertHistory.size(); i++) {
            if (alertHistory.get(i).alertId == alertId) {
                alertHistory.remove(i);
                archivedAlertIds.remove(alertId);
                this.method_80();
                return true;
            }
        }
        return false;
    }

    public List<AlertRecord> getAlertHistory() {
        // Returns active alerts, newest first by timeMillis. List.sort is stable, so alerts with
        // equal times keep their insertion order. The list is a fresh copy, but the records are
        // shared.
        List<AlertRecord> copy = new ArrayList<>();
        for (AlertRecord record : alertHistory) {
            if (archivedAlertIds.contains(record.alertId)) continue;
            copy.add(record);
        }
        copy.sort((a, b) -> Long.compare(b.timeMillis, a.timeMillis));
        return copy;
    }

    public List<AlertRecord> getArchivedAlertHistory() {
        // Same ordering and sharing as getAlertHistory, but keeps only archived alerts.
        List<AlertRecord> copy = new ArrayList<>();
        for (AlertRecord record : alertHistory) {
            if (!archivedAlertIds.contains(record.alertId)) continue;
            copy.add(record);
        }
        copy.sort((a, b) -> Long.compare(b.timeMillis, a.timeMillis));
        return copy;
    }

    // Add or update a journal entry
    public void put(class_2338 pos, UUID uuid, long day, long mcTicks, String method, int batchSize, long batchId, long realMillis, String placerZoneId) {
        // Records the placement with an empty placed block id; note carry-over and the reset of
        // removal fields follow the longer overload.
        put(pos, uuid, day, mcTicks, method, batchSize, batchId, realMillis, placerZoneId, "");
    }

    /**
     * Re-recording a position replaces the placement fields. The staff note of the old entry
     * carries over. Removal fields start as "not removed", so a block placed again at a removed
     * position counts as live.
     */
    public void put(class_2338 pos, UUID uuid, long day, long mcTicks, String method, int batchSize, long batchId, long realMillis, String placerZoneId, String placedBlockId) {
        // The old entry is read before it is overwritten so its note, author and note time can be
        // copied; without this lookup, placing a block again would wipe the staff note.
        Entry existing = data.get(pos);
        String note = existing != null ? existing.note : "";
        UUID notedBy = existing != null ? existing.notedBy : null;
        long notedAt = existing != null ? existing.notedAt : 0L;

        // removedBlockId starts empty again along with the removal fields, and the Entry
        // constructor stores a null placedBlockId as "".
        Entry entry = new Entry(uuid, day, mcTicks, method, batchSize, batchId, realMillis, placerZoneId, note, notedBy, notedAt,
            null,
            0L,
            null,
            placedBlockId,
            "");

        data.put(pos, entry);
        this.method_80();
    }

    public Map<class_2338, Entry> entries() {
        // Read-only view over the live map, so later put or setEntry calls show through it. The
        // removal fields of an Entry reached through the view can still be changed.
        return Collections.unmodifiableMap(data);
    }

    public Entry get(class_2338 pos) {
        return data.get(pos);
    }

    public void setEntry(class_2338 pos, Entry entry) {
        // Stores the given Entry as is, without the note carry-over that put does; this is the way
        // to change an entry's final fields.
        data.put(pos, entry);
        this.method_80();
    }

    // Presence API

    private PresenceChunkData getPresenceChunk(UUID player, String key) {
        // Creates the player's inner map and the key's stats on first use, so callers always
        // receive a stored object to update in place.
        Map<String, PresenceChunkData> perPlayer = presenceByPlayer.computeIfAbsent(player, u -> new HashMap<>());
        return perPlayer.computeIfAbsent(key, k -> new PresenceChunkData());
    }

    public void presenceVisit(UUID player, String key, long nowMillis) {
        // Counts one visit and refreshes lastSeenMillis before pruning, so the visited key holds
        // nowMillis when the least recently seen keys are chosen for removal.
        PresenceChunkData d = getPresenceChunk(player, key);
        d.visits++;
        d.lastSeenMillis = nowMillis;
        prunePresenceForPlayer(player);
        this.method_80();
    }

    public void presenceAddTime(UUID player, String key, long addMillis, long nowMillis) {
        // Adds dwell time without counting a visit, then refreshes lastSeenMillis and prunes, as
        // presenceVisit does.
        PresenceChunkData d = getPresenceChunk(player, key);
        d.timeMillis += addMillis;
        d.lastSeenMillis = nowMillis;
        prunePresenceForPlayer(player);
        this.method_80();
    }

    private void prunePresenceForPlayer(UUID player) {
        // Evicts the keys with the smallest lastSeenMillis until at most 200 remain, rescanning
        // the map for each eviction. After a visit to a 201st key, removeCount is 1 and the key
        // seen longest ago goes; the new key holds nowMillis, so it goes only if every other key
        // is newer.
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
                // A null stats object counts as seen at time 0, so it is evicted before any key
                // with a real time.
                long seen = d != null ? d.lastSeenMillis : 0L;
                // The strict comparison means that among equally old keys, the first one in
                // HashMap iteration order is removed.
                if (seen < oldestSeen) {
                    oldestSeen = seen;
                    oldestKey = e.getKey();
                }
            }

            if (oldestKey == null) break;
            perPlayer.remove(oldestKey);
        }

        if (perPlayer.isEmpty()) {
            presenceByPlayer.remove(player);
        }
    }

    // Save / load
    @Override
    public class_2487 method_75(class_2487 tag) {
        // Writing is handed entirely to BlockMemoryDataWriter, which receives this instance and
        // the tag and supplies the returned tag.
        return BlockMemoryDataWriter.save(this, tag);
    }

    public static BlockMemoryData load(class_2487 tag) {
        // Reading is handed to BlockMemoryDataReader; get passes this method as the loader.
        return BlockMemoryDataReader.load(tag);
    }

    /**
     * Key passed to method_17924 in get.
     */
    private static final String NAME = "blockmemory_data";

    // Incident archive / delete

    public boolean isIncidentArchived(long id) {
        return archivedIncidentIds.contains(id);
    }

    public boolean archiveIncident(long id) {
        // Requires a TNT or suffocation death with this id; an unknown or already archived id
        // returns false.
        if (!incidentRecordExists(id)) return false;
        if (archivedIncidentIds.contains(id)) return false;
        archivedIncidentIds.add(id);
        this.method_80();
        return true;
    }

    public boolean restoreIncident(long id) {
        // The record must still exist, and the result of Set.remove reports whether the incident
        // was archived.
        if (!incidentRecordExists(id)) return false;
        if (!archivedIncidentIds.remove(id)) return false;
        this.method_80();
        return true;
    }

    private boolean incidentRecordExists(long id) {
        // Linear scan of both death lists, matching on incidentId.
        for (TntDeathRecord record : tntDeaths) {
            if (record.incidentId == id) return true;
        }
        for (SuffocationDeathRecord record : suffocationDeaths) {
            if (record.incidentId == id) return true;
        }
        return false;
    }

    public boolean deleteIncidentById(long id) {
        // Removes the first matching record, checking TNT deaths first and suffocation deaths only
        // if none matched. On success, the incident's IncidentMeta and archive flag are removed
        // too. An unknown id changes nothing and skips method_80.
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
            this.method_80();
        }
        return removed;
    }

    public int getBlockRecordCount() {
        return data.size();
    }

    public int getPresenceChunkRecordCount() {
        // Sums the inner map sizes across players, skipping any null inner map.
        int total = 0;
        for (Map<String, PresenceChunkData> perPlayer : presenceByPlayer.values()) {
            if (perPlayer != null) {
                total += perPlayer.size();
            }
        }
        return total;
    }

    public int getAlertRecordCount() {
        return alertHistory.size();
    }

    public int getArchivedAlertCount() {
        // Counts alerts still in alertHistory whose id is archived, so the total matches the
        // archived listing rather than the raw size of archivedAlertIds.
        int total = 0;
        for (AlertRecord record : alertHistory) {
            if (record != null && archivedAlertIds.contains(record.alertId)) total++;
        }
        return total;
    }

    public int getIncidentRecordCount() {
        // Total of both death lists, archived or not.
        return tntDeaths.size() + suffocationDeaths.size();
    }

    public int getArchivedIncidentCount() {
        // Counts only archived ids that still belong to a TNT or suffocation record, skipping null
        // records.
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

    public int countEligibleCompletedBlockRecords(long cutoffMillis) {
        // Each count method and each prune method passes this instance and the cutoff to
        // BlockMemoryDataRetention, and pruning also passes maxToRemove. The selection rules live
        // there, and each int result is returned unchanged.
        return BlockMemoryDataRetention.countEligibleCompletedBlockRecords(this, cutoffMillis);
    }

    public int countEligiblePresenceRecords(long cutoffMillis) {
        return BlockMemoryDataRetention.countEligiblePresenceRecords(this, cutoffMillis);
    }

    public int countEligibleArchivedAlerts(long cutoffMillis) {
        return BlockMemoryDataRetention.countEligibleArchivedAlerts(this, cutoffMillis);
    }

    public int countEligibleArchivedIncidents(long cutoffMillis) {
        return BlockMemoryDataRetention.countEligibleArchivedIncidents(this, cutoffMillis);
    }

    public int countEligibleTntExplosionContext(long cutoffMillis) {
        return BlockMemoryDataRetention.countEligibleTntExplosionContext(this, cutoffMillis);
    }

    public int countEligibleAuditEntries(long cutoffMillis) {
        return BlockMemoryDataRetention.countEligibleAuditEntries(this, cutoffMillis);
    }

    public int pruneCompletedBlockRecords(long cutoffMillis, int maxToRemove) {
        return BlockMemoryDataRetention.pruneCompletedBlockRecords(this, cutoffMillis, maxToRemove);
    }

    public int prunePresenceRecords(long cutoffMillis, int maxToRemove) {
        return BlockMemoryDataRetention.prunePresenceRecords(this, cutoffMillis, maxToRemove);
    }

    public int pruneArchivedAlerts(long cutoffMillis, int maxToRemove) {
        return BlockMemoryDataRetention.pruneArchivedAlerts(this, cutoffMillis, maxToRemove);
    }

    public int pruneArchivedIncidents(long cutoffMillis, int maxToRemove) {
        return BlockMemoryDataRetention.pruneArchivedIncidents(this, cutoffMillis, maxToRemove);
    }

    public int pruneTntExplosionContext(long cutoffMillis, int maxToRemove) {
        return BlockMemoryDataRetention.pruneTntExplosionContext(this, cutoffMillis, maxToRemove);
    }

    public int pruneAuditEntries(long cutoffMillis, int maxToRemove) {
        return BlockMemoryDataRetention.pruneAuditEntries(this, cutoffMillis, maxToRemove);
    }
}
