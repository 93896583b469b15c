/*
 * Rebuilds a BlockMemoryData from a saved class_2487 tag in one pass. It reads block entries
 * stored under root keys beginning with "e", then alerts, archived ids, staff audit entries,
 * incident review metadata, TNT and suffocation death records, chunk presence, known player names
 * and staff areas. Where the code guards a field, a missing key gets a default, and a malformed
 * UUID, enum name or numeric key is defaulted or its record skipped, rather than failing the whole
 * load. The alert, audit and area counters are raised above the highest id actually loaded.
 * BlockMemoryDataMigrations runs last, on the finished object.
 */
package net.zalmebex.blockmemory.data;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_2338;
import net.minecraft.class_2487;

final class BlockMemoryDataReader {
    private BlockMemoryDataReader() {}

    static BlockMemoryData load(class_2487 tag) {
        BlockMemoryData data = new BlockMemoryData();
        // A tag without BlockMemoryDataVersion is treated as version 0, so it goes through every
        // migration step.
        int savedDataVersion = tag.method_10545("BlockMemoryDataVersion")
                ? tag.method_10550("BlockMemoryDataVersion") : 0;
        // Saved data newer than this code supports is refused outright. There is no downward path,
        // and migrateLoadedData would otherwise leave such a version untouched.
        if (savedDataVersion > BlockMemoryData.CURRENT_DATA_VERSION) {
            throw new IllegalStateException("Block Memory saved data version "
                    + savedDataVersion + " is newer than supported version "
                    + BlockMemoryData.CURRENT_DATA_VERSION + ". Refusing to load it to avoid data loss.");
        }
        // Recorded before migration so the object reflects its saved version; migrateLoadedData
        // later overwrites it with the version reached.
        data.loadedDataVersion = savedDataVersion;

        // Block entries sit directly in the root tag. None of the other root keys read by this
        // method begins with "e", so the prefix test separates them. Each entry is keyed by its
        // decoded position.
        for (String key : tag.method_10541()) {
            if (!key.startsWith("e")) continue;
            class_2487 e = tag.method_10562(key);
            class_2338 pos = class_2338.method_10092(e.method_10537("pos"));
            java.util.UUID uuid = null;
            // A uuid that is present but unreadable leaves the entry with a null uuid instead of
            // dropping the entry.
            if (e.method_10545("uuid")) {
                try {
                    uuid = e.method_25926("uuid");
                } catch (Exception ignored) {
                    uuid = null;
                }
            }
            long day = e.method_10537("day");
            // Falls back to the "time" key when "mcTicks" is absent, then to 0.
            long mcTicks = e.method_10545("mcTicks") ? e.method_10537("mcTicks") :
                    (e.method_10545("time") ? e.method_10537("time") : 0L);
            // Absent fields get defaults: method "PLAYER", batchSize 1, batchId 0, realMillis 0.
            String method = e.method_10545("method") ? e.method_10558("method") : "PLAYER";
            int batchSize = e.method_10545("batchSize") ? e.method_10550("batchSize") : 1;
            long batchId = e.method_10545("batchId") ? e.method_10537("batchId") : 0L;
            long realMillis = e.method_10545("realMillis") ? e.method_10537("realMillis") : 0L;
            String placerZoneId = e.method_10545("placerZoneId") ? e.method_10558("placerZoneId") : "";
            // An absent or blank placerZoneId becomes null, so no entry carries an empty zone
            // string.
            placerZoneId = placerZoneId == null || placerZoneId.isBlank() ? null : placerZoneId;
            // Note fields
            String note = e.method_10545("note") ? e.method_10558("note") : "";
            String notedByStr = e.method_10545("notedBy") ? e.method_10558("notedBy") : "";
            long notedAt = e.method_10545("notedAt") ? e.method_10537("notedAt") : 0L;
            java.util.UUID notedBy = null;
            // notedBy stays null when the string is blank or not a UUID; the note text and notedAt
            // are kept either way.
            if (notedByStr != null && !notedByStr.isBlank()) {
                try { notedBy = java.util.UUID.fromString(notedByStr); } catch (Exception ignored) {}
            }
            // Removal metadata fields
            String removerUuidStr = e.method_10545("removerUuid") ? e.method_10558("removerUuid") : "";
            java.util.UUID removerUuid = null;
            // The same rule applies to the remover: a malformed removerUuid becomes null, while
            // removedRealMillis and removalMethod are still read. removalMethod stays null when
            // absent.
            if (!removerUuidStr.isBlank()) {
                try { removerUuid = java.util.UUID.fromString(removerUuidStr); } catch (Exception ignored) {}
            }
            long removedRealMillis = e.method_10545("removedRealMillis") ? e.method_10537("removedRealMillis") : 0L;
            String removalMethod = e.method_10545("removalMethod") ? e.method_10558("removalMethod") : null;
            BlockMemoryData.Entry entry = new BlockMemoryData.Entry(
                    uuid, day, mcTicks, method, batchSize, batchId, realMillis,
                    placerZoneId, note, notedBy, notedAt,
                    removerUuid, removedRealMillis, removalMethod,
                    e.method_10558("placedBlockId"), e.method_10558("removedBlockId"));
            entry.removerUuid = removerUuid;
            entry.removedRealMillis = removedRealMillis;
            entry.removalMethod = removalMethod;
            // A later entry that decodes to the same position replaces the earlier one.
            data.data.put(pos, entry);
        }

        // nextAlertId is taken as saved here and is only corrected upward after every alert is
        // read.
        if (tag.method_10545("nextAlertId")) data.nextAlertId = tag.method_10537("nextAlertId");
        long maxLoadedAlertId = 0L;
        if (tag.method_10545("alertHistory")) {
            class_2487 alertHistoryTag = tag.method_10562("alertHistory");
            for (String key : alertHistoryTag.method_10541()) {
                class_2487 alertTag = alertHistoryTag.method_10562(key);
                // An alert without alertId gets 0 and so never raises maxLoadedAlertId.
                long alertId = alertTag.method_10545("alertId") ? alertTag.method_10537("alertId") : 0L;
                BlockMemoryData.AlertType type;
                // Unknown or missing type names fall back to REMOVAL_BURST, so the alert is still
                // kept.
                try { type = BlockMemoryData.AlertType.valueOf(alertTag.method_10558("type")); }
                catch (Exception ignored) { type = BlockMemoryData.AlertType.REMOVAL_BURST; }
                long timeMillis = alertTag.method_10537("timeMillis");
                // Alerts saved without dimensionId are placed in minecraft:overworld, and those
                // without triggerPos at class_2338.field_10980.
                String dimensionId = alertTag.method_10545("dimensionId") ?
                        alertTag.method_10558("dimensionId") : "minecraft:overworld";
                class_2338 triggerPos = alertTag.method_10545("triggerPos") ?
                        class_2338.method_10092(alertTag.method_10537("triggerPos")) : class_2338.field_10980;
                int centerChunkX = alertTag.method_10550("centerChunkX");
                int centerChunkZ = alertTag.method_10550("centerChunkZ");
                int radiusChunks = alertTag.method_10550("radiusChunks");
                int windowSeconds = alertTag.method_10550("windowSeconds");
                int totalRemovals = alertTag.method_10550("totalRemovals");
                String topActorsSummary = alertTag.method_10558("topActorsSummary");
                String watchedAreaName = alertTag.method_10558("watchedAreaName");
                BlockMemoryData.AlertRecord record = new BlockMemoryData.AlertRecord(
                        alertId, type, timeMillis, dimensionId, triggerPos, centerChunkX, centerChunkZ,
                        radiusChunks, windowSeconds, totalRemovals, topActorsSummary, watchedAreaName);
                String claimedByStr = alertTag.method_10545("claimedBy") ? alertTag.method_10558("claimedBy") : "";
                // claimedBy is kept only when it parses, but claimedAtMillis is read regardless,
                // so an alert can hold a claim time with a null claimer.
                if (claimedByStr != null && !claimedByStr.isBlank()) {
                    try { record.claimedBy = java.util.UUID.fromString(claimedByStr); } catch (Exception ignored) {}
                }
                record.claimedAtMillis = alertTag.method_10545("claimedAtMillis") ? alertTag.method_10537("claimedAtMillis") : 0L;
                data.alertHistory.add(record);
                if (alertId > maxLoadedAlertId) maxLoadedAlertId = alertId;
            }
        }
        // Keeps new alert ids above every loaded one. For example, a saved nextAlertId of 5 with
        // loaded ids 3 and 9 becomes 10, while a saved 12 with the same ids stays 12.
        if (data.nextAlertId <= maxLoadedAlertId) data.nextAlertId = maxLoadedAlertId + 1L;
        // Archived ids are added to the sets the new data object already holds; see
        // loadArchivedIds for the expected key format.
        loadArchivedIds(tag, "archivedStaffAreas", data.archivedStaffAreaIds);
        loadArchivedIds(tag, "archivedAlerts", data.archivedAlertIds);
        loadArchivedIds(tag, "archivedIncidents", data.archivedIncidentIds);

        if (tag.method_10545("nextStaffAuditId")) {
            // A saved counter of 0 or below is raised to 1, so audit ids start at 1.
            data.nextStaffAuditId = Math.max(1L, tag.method_10537("nextStaffAuditId"));
        }
        long maxLoadedAuditId = 0L;
        if (tag.method_10545("staffAuditHistory")) {
            class_2487 staffAuditTag = tag.method_10562("staffAuditHistory");
            for (String key : staffAuditTag.method_10541()) {
                class_2487 auditEntryTag = staffAuditTag.method_10562(key);
                long auditId = auditEntryTag.method_10537("auditId");
                // Records whose auditId is 0 or negative are skipped entirely.
                if (auditId <= 0L) continue;
                java.util.UUID staffUuid = null;
                String staffUuidString = auditEntryTag.method_10558("staffUuid");
                // A blank or malformed staffUuid leaves staffUuid null but keeps the entry.
                if (!staffUuidString.isBlank()) {
                    try {
                        staffUuid = java.util.UUID.fromString(staffUuidString);
                    } catch (IllegalArgumentException ignored) {
                    }
                }
                BlockMemoryData.StaffAuditAction actionType;
                BlockMemoryData.StaffAuditTargetType targetType;
                // If either enum name is not a known constant, the whole record is skipped, unlike
                // alerts, which fall back to a default type.
                try {
                    actionType = BlockMemoryData.StaffAuditAction.valueOf(
                            auditEntryTag.method_10558("actionType"));
                    targetType = BlockMemoryData.StaffAuditTargetType.valueOf(
                            auditEntryTag.method_10558("targetType"));
                } catch (IllegalArgumentException ignored) {
                    continue;
                }
                BlockMemoryData.StaffAuditEntry entry = new BlockMemoryData.StaffAuditEntry(
                        auditId,
                        auditEntryTag.method_10537("timeMillis"),
                        staffUuid,
                        auditEntryTag.method_10558("staffName"),
                        actionType,
                        targetType,
                        auditEntryTag.method_10558("targetDimension"),
                        auditEntryTag.method_10558("targetId"),
                        auditEntryTag.method_10558("summary"));
                data.staffAuditHistory.add(entry);
                maxLoadedAuditId = Math.max(maxLoadedAuditId, auditId);
            }
        }
        // The tag's key order need not match id order, so the list is sorted ascending by auditId.
        data.staffAuditHistory.sort((left, right) -> Long.compare(left.auditId, right.auditId));
        // Same rule as for alerts: the next audit id ends up above the largest id loaded, e.g.
        // loaded ids 1 to 40 with a saved counter of 30 give 41.
        if (data.nextStaffAuditId <= maxLoadedAuditId) {
            data.nextStaffAuditId = maxLoadedAuditId + 1L;
        }

        // This value is replaced at the end of load, where a missing key gives 1.
        if (tag.method_10545("nextIncidentId")) data.nextIncidentId = tag.method_10537("nextIncidentId");
        if (tag.method_10545("incidentMeta")) {
            class_2487 incidentsTag = tag.method_10562("incidentMeta");
            // Keys are decimal incident ids; a key that fails Long.parseLong skips that incident's
            // metadata.
            for (String key : incidentsTag.method_10541()) {
                try {
                    long id = Long.parseLong(key);
                    class_2487 metaTag = incidentsTag.method_10562(key);
                    BlockMemoryData.IncidentMeta meta = new BlockMemoryData.IncidentMeta();
                    // A state name that is not a ReviewState becomes UNREVIEWED; a missing state
                    // leaves whatever the new IncidentMeta starts with.
                    if (metaTag.method_10545("state")) {
                        try { meta.state = BlockMemoryData.ReviewState.valueOf(
                                metaTag.method_10558("state")); }
                        catch (IllegalArgumentException ignored) {
                            meta.state = BlockMemoryData.ReviewState.UNREVIEWED;
                        }
                    }
                    String reviewer = metaTag.method_10558("reviewedBy");
                    // Reviewer and claimer UUIDs follow the same rule: blank or malformed strings
                    // leave the field null, while the matching timestamps are still read.
                    if (!reviewer.isBlank()) {
                        try { meta.reviewedBy = java.util.UUID.fromString(reviewer); }
                        catch (Exception ignored) {}
                    }
                    meta.reviewedAtMillis = metaTag.method_10537("reviewedAtMillis");
                    String claimer = metaTag.method_10558("claimedBy");
                    if (!claimer.isBlank()) {
                        try { meta.claimedBy = java.util.UUID.fromString(claimer); }
                        catch (Exception ignored) {}
                    }
                    meta.claimedAtMillis = metaTag.method_10537("claimedAtMillis");
                    meta.staffNote = metaTag.method_10558("staffNote");
                    // alertSilenced is only overwritten when it was saved; otherwise the
                    // IncidentMeta default is kept.
                    if (metaTag.method_10545("alertSilenced")) {
                        meta.alertSilenced = metaTag.method_10577("alertSilenced");
                    }
                    data.incidentMeta.put(id, meta);
                } catch (NumberFormatException ignored) {}
            }
        }

        // Only owner and the two assist UUIDs are optional here and become null when absent; the
        // other fields are read without a presence check.
        if (tag.method_10545("tntDeaths")) {
            class_2487 tntTag = tag.method_10562("tntDeaths");
            for (String key : tntTag.method_10541()) {
                class_2487 e = tntTag.method_10562(key);
                BlockMemoryData.TntDeathRecord r = new BlockMemoryData.TntDeathRecord(
                        e.method_10537("timeMillis"),
                        class_2338.method_10092(e.method_10537("deathPos")),
                        e.method_25926("victimUuid"),
                        e.method_10558("victimName"),
                        e.method_10545("owner") ? e.method_25926("owner") : null,
                        e.method_10545("assist1") ? e.method_25926("assist1") : null,
                        e.method_10545("assist2") ? e.method_25926("assist2") : null,
                        class_2338.method_10092(e.method_10537("explosionPos")));
                r.incidentId = e.method_10537("incidentId");
                data.tntDeaths.add(r);
            }
        }

        // Read the same way as TNT deaths, with placer in place of owner and blockPos in place of
        // explosionPos.
        if (tag.method_10545("suffocationDeaths")) {
            class_2487 suffocationTag = tag.method_10562("suffocationDeaths");
            for (String key : suffocationTag.method_10541()) {
                class_2487 e = suffocationTag.method_10562(key);
                BlockMemoryData.SuffocationDeathRecord r = new BlockMemoryData.SuffocationDeathRecord(
                        e.method_10537("timeMillis"),
                        class_2338.method_10092(e.method_10537("deathPos")),
                        e.method_25926("victimUuid"),
                        e.method_10558("victimName"),
                        e.method_10545("placer") ? e.method_25926("placer") : null,
                        e.method_10545("assist1") ? e.method_25926("assist1") : null,
                        e.method_10545("assist2") ? e.method_25926("assist2") : null,
                        class_2338.method_10092(e.method_10537("blockPos")));
                r.incidentId = e.method_10537("incidentId");
                data.suffocationDeaths.add(r);
            }
        }

        if (tag.method_10545("presence")) {
            class_2487 presenceTag = tag.method_10562("presence");
            // Each key under presence must be a player UUID string; any other key is skipped along
            // with all its chunks.
            for (String playerKey : presenceTag.method_10541()) {
                java.util.UUID playerId;
                try {
                    playerId = java.util.UUID.fromString(playerKey);
                } catch (Exception ignored) {
                    continue;
                }
                class_2487 playerTag = presenceTag.method_10562(playerKey);
                Map<String, BlockMemoryData.PresenceChunkData> perPlayer = new HashMap<>();
                // Chunk keys are stored as the raw strings found in the tag, not parsed. Missing
                // timeMillis, visits or lastSeenMillis read as 0.
                for (String chunkKey : playerTag.method_10541()) {
                    class_2487 c = playerTag.method_10562(chunkKey);
                    BlockMemoryData.PresenceChunkData d = new BlockMemoryData.PresenceChunkData();
                    d.timeMillis = c.method_10545("timeMillis") ? c.method_10537("timeMillis") : 0L;
                    d.visits = c.method_10545("visits") ? c.method_10550("visits") : 0;
                    d.lastSeenMillis = c.method_10545("lastSeenMillis") ? c.method_10537("lastSeenMillis") : 0L;
                    perPlayer.put(chunkKey, d);
                }
                // A player whose tag holds no chunks still gets an empty map.
                data.presenceByPlayer.put(playerId, perPlayer);
            }
        }

        if (tag.method_10545("knownPlayerNames")) {
            class_2487 knownPlayersTag = tag.method_10562("knownPlayerNames");
            for (String uuidKey : knownPlayersTag.method_10541()) {
                try {
                    java.util.UUID playerId = java.util.UUID.fromString(uuidKey);
                    String name = knownPlayersTag.method_10558(uuidKey);
                    // Entries with a bad UUID key or a blank name are dropped, so knownPlayerNames
                    // holds only non-blank names.
                    if (name != null && !name.isBlank()) {
                        data.knownPlayerNames.put(playerId, name);
                    }
                } catch (Exception ignored) {
                }
            }
        }

        if (tag.method_10545("nextStaffAreaId")) data.nextStaffAreaId = tag.method_10537("nextStaffAreaId");
        long maxLoadedAreaId = 0L;
        if (tag.method_10545("staffAreas")) {
            class_2487 staffAreasTag = tag.method_10562("staffAreas");
            for (String key : staffAreasTag.method_10541()) {
                class_2487 areaTag = staffAreasTag.method_10562(key);
                // The id comes from areaId when it is positive, and otherwise from the tag key
                // itself; for example, key "7" with no areaId gives area 7. A key that is not a
                // number skips the area.
                long areaId = areaTag.method_10545("areaId") ? areaTag.method_10537("areaId") : 0L;
                if (areaId <= 0L) {
                    try { areaId = Long.parseLong(key); }
                    catch (Exception ignored) { continue; }
                }

                BlockMemoryData.StaffAreaType type;
                // Unknown type names default to WATCHED, and a missing dimensionId defaults to
                // minecraft:overworld.
                try { type = BlockMemoryData.StaffAreaType.valueOf(areaTag.method_10558("type")); }
                catch (Exception ignored) { type = BlockMemoryData.StaffAreaType.WATCHED; }

                String name = areaTag.method_10558("name");
                String dimensionId = areaTag.method_10545("dimensionId") ?
                        areaTag.method_10558("dimensionId") : "minecraft:overworld";
                int minChunkX = areaTag.method_10550("minChunkX");
                int maxChunkX = areaTag.method_10550("maxChunkX");
                int minChunkZ = areaTag.method_10550("minChunkZ");
                int maxChunkZ = areaTag.method_10550("maxChunkZ");
                // Missing Y bounds become Integer.MIN_VALUE and Integer.MAX_VALUE, covering the
                // whole int range.
                int minY = areaTag.method_10545("minY") ? areaTag.method_10550("minY") : Integer.MIN_VALUE;
                int maxY = areaTag.method_10545("maxY") ? areaTag.method_10550("maxY") : Integer.MAX_VALUE;
                String createdByStr = areaTag.method_10558("createdBy");
                java.util.UUID createdBy = null;
                if (!createdByStr.isBlank()) {
                    try { createdBy = java.util.UUID.fromString(createdByStr); }
                    catch (Exception ignored) {}
                }
                long createdAtMillis = areaTag.method_10537("createdAtMillis");
                // The constructor takes both minimums (X then Z) before both maximums, which
                // differs from the order the fields are read in above.
                BlockMemoryData.StaffArea area = new BlockMemoryData.StaffArea(
                        areaId, name, type, dimensionId, minChunkX, minChunkZ, maxChunkX, maxChunkZ,
                        minY, maxY, createdBy, createdAtMillis);
                // Areas are keyed by id, so two records resolving to the same id leave only the
                // later one.
                data.staffAreas.put(areaId, area);
                if (areaId > maxLoadedAreaId) maxLoadedAreaId = areaId;
            }
        }
        // Raised past the largest loaded area id, as for alerts and audit entries.
        if (data.nextStaffAreaId <= maxLoadedAreaId) data.nextStaffAreaId = maxLoadedAreaId + 1L;

        // This assignment decides nextIncidentId and overrides the earlier read: it is the saved
        // value, or 1 when absent.
        data.nextIncidentId = tag.method_10545("nextIncidentId") ? tag.method_10537("nextIncidentId") : 1L;
        // Migration runs only after every section is loaded, so each step sees the complete data;
        // it sets loadedDataVersion and may call method_80.
        BlockMemoryDataMigrations.migrateLoadedData(data, savedDataVersion);
        return data;
    }

    /**
     * Reads a tag whose keys are decimal ids and whose values are flags. An id is added only when
     * it is positive and its flag is true, and non-numeric keys are ignored. destination is added
     * to and never cleared.
     */
    static void loadArchivedIds(
            class_2487 root, String tagName, java.util.Set<Long> destination) {
        if (!root.method_10545(tagName)) return;
        class_2487 archivedTag = root.method_10562(tagName);
        for (String key : archivedTag.method_10541()) {
            try {
                long id = Long.parseLong(key);
                if (id > 0L && archivedTag.method_10577(key)) destination.add(id);
            } catch (NumberFormatException ignored) {
            }
        }
    }
}
