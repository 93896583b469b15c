/*
 * Flattens an in-memory BlockMemoryData store into one tag in a single pass, reading its
 * package-visible fields directly and never changing them. Placed-block entries go straight into
 * the root tag. Incident metadata, TNT and suffocation deaths, presence, known names, staff areas,
 * alerts, the three archive id sets and the staff audit log each get their own nested tag under a
 * fixed key. Each id counter is written as a plain value next to the section it numbers. The
 * caller's tag is filled in place and handed back.
 */
package net.zalmebex.blockmemory.data;

import net.minecraft.class_2487;

final class BlockMemoryDataWriter {
    /**
     * Not instantiable; the class only carries the static save routine.
     */
    private BlockMemoryDataWriter() {}

    /**
     * Writes every section into the given tag and returns that same tag. List sections use
     * position keys such as e0, e1 and t0, which are renumbered on each save, so they are not
     * record ids.
     */
    static class_2487 save(BlockMemoryData store, class_2487 tag) {
        tag.method_10569("BlockMemoryDataVersion", BlockMemoryData.CURRENT_DATA_VERSION);
        // Restarts at zero on every save, so three entries become e0, e1 and e2 in whatever order
        // the map iterates, and a removed entry shifts the keys of those after it.
        int entryIndex = 0;
        for (var mapEntry : store.data.entrySet()) {
            class_2487 e = new class_2487();
            BlockMemoryData.Entry entry = mapEntry.getValue();
            // The map key, not the entry, holds the block position, so the position is taken from
            // the key and written in its encoded form under pos.
            e.method_10544("pos", mapEntry.getKey().method_10063());
            // A null uuid is still written under the uuid key, as empty text.
            if (entry.uuid != null) e.method_25927("uuid", entry.uuid); else e.method_10582("uuid", "");
            e.method_10544("day", entry.day);
            e.method_10544("mcTicks", entry.mcTicks);
            e.method_10582("method", entry.method);
            e.method_10569("batchSize", entry.batchSize);
            e.method_10544("batchId", entry.batchId);
            e.method_10544("realMillis", entry.realMillis);
            // Optional text fields are written as empty text rather than omitted, so a null and an
            // empty value produce the same output.
            e.method_10582("placerZoneId", entry.placerZoneId == null ? "" : entry.placerZoneId);
            e.method_10582("note", entry.note == null ? "" : entry.note);
            // notedBy and the other uuid fields below are stored as their text form, unlike the
            // entry uuid above, which uses the tag's own uuid writer.
            e.method_10582("notedBy", entry.notedBy == null ? "" : entry.notedBy.toString());
            e.method_10544("notedAt", entry.notedAt);
            e.method_10582("removerUuid", entry.removerUuid == null ? "" : entry.removerUuid.toString());
            e.method_10544("removedRealMillis", entry.removedRealMillis);
            e.method_10582("removalMethod", entry.removalMethod == null ? "" : entry.removalMethod);
            // Block ids are left out when empty, and they must never be null, because isEmpty is
            // called without a check.
            if (!entry.placedBlockId.isEmpty()) e.method_10582("placedBlockId", entry.placedBlockId);
            if (!entry.removedBlockId.isEmpty()) e.method_10582("removedBlockId", entry.removedBlockId);
            // Entries sit directly in the root tag, so their e-prefixed keys live beside the
            // section keys.
            tag.method_10566("e" + (entryIndex++), e);
        }
        // The incident counter is stored as a root value beside the entry keys, not inside the
        // incidentMeta tag that follows.
        tag.method_10544("nextIncidentId", store.nextIncidentId);
        // Unlike entries, incident metadata is nested, so its numeric keys cannot collide with
        // root keys.
        class_2487 incidentsTag = new class_2487();
        for (var e : store.incidentMeta.entrySet()) {
            class_2487 metaTag = new class_2487();
            BlockMemoryData.IncidentMeta meta = e.getValue();
            // state must be non-null. Incident metadata is keyed by the incident id as decimal
            // text.
            metaTag.method_10582("state", meta.state.name());
            metaTag.method_10582("reviewedBy", meta.reviewedBy == null ? "" : meta.reviewedBy.toString());
            metaTag.method_10544("reviewedAtMillis", meta.reviewedAtMillis);
            metaTag.method_10582("claimedBy", meta.claimedBy == null ? "" : meta.claimedBy.toString());
            metaTag.method_10544("claimedAtMillis", meta.claimedAtMillis);
            metaTag.method_10582("staffNote", meta.staffNote == null ? "" : meta.staffNote);
            // alertSilenced is the only boolean in the incident record; every other field is text
            // or a number.
            metaTag.method_10556("alertSilenced", meta.alertSilenced);
            incidentsTag.method_10566(String.valueOf(e.getKey()), metaTag);
        }
        tag.method_10566("incidentMeta", incidentsTag);
        class_2487 tntTag = new class_2487();
        int tntIndex = 0;
        // Records are written in the list's iteration order under t-prefixed position keys,
        // restarting at t0 on each save.
        for (BlockMemoryData.TntDeathRecord r : store.tntDeaths) {
            class_2487 e = new class_2487();
            e.method_10544("incidentId", r.incidentId);
            e.method_10544("timeMillis", r.timeMillis);
            // Both deathPos and explosionPos are stored in the encoded position form, just as the
            // entry pos is.
            e.method_10544("deathPos", r.deathPos.method_10063());
            // Victim, name and both positions are required and would throw if null. Owner and
            // assists are left out when null.
            e.method_25927("victimUuid", r.victimUuid);
            e.method_10582("victimName", r.victimName);
            if (r.owner != null) e.method_25927("owner", r.owner);
            if (r.assist1 != null) e.method_25927("assist1", r.assist1);
            if (r.assist2 != null) e.method_25927("assist2", r.assist2);
            e.method_10544("explosionPos", r.explosionPos.method_10063());
            tntTag.method_10566("t" + (tntIndex++), e);
        }
        tag.method_10566("tntDeaths", tntTag);
        class_2487 suffocationTag = new class_2487();
        int suffocationIndex = 0;
        // Suffocation records mirror the TNT layout, with placer in place of owner, blockPos in
        // place of explosionPos, and an s prefix.
        for (BlockMemoryData.SuffocationDeathRecord r : store.suffocationDeaths) {
            class_2487 e = new class_2487();
            e.method_10544("incidentId", r.incidentId);
            e.method_10544("timeMillis", r.timeMillis);
            e.method_10544("deathPos", r.deathPos.method_10063());
            // As with TNT records, victimUuid, victimName and both positions are required, while
            // placer and the assists are optional.
            e.method_25927("victimUuid", r.victimUuid);
            e.method_10582("victimName", r.victimName);
            if (r.placer != null) e.method_25927("placer", r.placer);
            if (r.assist1 != null) e.method_25927("assist1", r.assist1);
            if (r.assist2 != null) e.method_25927("assist2", r.assist2);
            e.method_10544("blockPos", r.blockPos.method_10063());
            suffocationTag.method_10566("s" + (suffocationIndex++), e);
        }
        tag.method_10566("suffocationDeaths", suffocationTag);
        // Presence nests two levels: player uuid text, then the chunk key, then one record. For
        // example, one player seen in two chunks gives one player tag holding two child tags.
        class_2487 presenceTag = new class_2487();
        for (var pe : store.presenceByPlayer.entrySet()) {
            class_2487 playerTag = new class_2487();
            // Every per-player map must be non-null here. Retention pruning removes null maps, but
            // nothing in this method skips them.
            for (var ce : pe.getValue().entrySet()) {
                BlockMemoryData.PresenceChunkData d = ce.getValue();
                class_2487 c = new class_2487();
                c.method_10544("timeMillis", d.timeMillis);
                c.method_10569("visits", d.visits);
                c.method_10544("lastSeenMillis", d.lastSeenMillis);
                // The chunk key string from the inner map is used as the tag key unchanged.
                playerTag.method_10566(ce.getKey(), c);
            }
            presenceTag.method_10566(pe.getKey().toString(), playerTag);
        }
        tag.method_10566("presence", presenceTag);
        class_2487 knownPlayersTag = new class_2487();
        // Only the names that pass the filter below reach the knownPlayerNames tag.
        for (var e : store.knownPlayerNames.entrySet()) {
            // Names with a null key or a blank value are dropped on save.
            if (e.getKey() == null || e.getValue() == null || e.getValue().isBlank()) continue;
            knownPlayersTag.method_10582(e.getKey().toString(), e.getValue());
        }
        tag.method_10566("knownPlayerNames", knownPlayersTag);
        // The staff area counter is written before the areas, following the same
        // counter-then-section order as incidents.
        tag.method_10544("nextStaffAreaId", store.nextStaffAreaId);
        class_2487 staffAreasTag = new class_2487();
        // Areas are iterated from the map's values, and each area's key is taken from its own
        // areaId field rather than from the map key.
        for (BlockMemoryData.StaffArea area : store.staffAreas.values()) {
            class_2487 areaTag = new class_2487();
            areaTag.method_10544("areaId", area.areaId);
            areaTag.method_10582("name", area.name);
            // The area type is stored by enum name, so type must be non-null.
            areaTag.method_10582("type", area.type.name());
            areaTag.method_10582("dimensionId", area.dimensionId);
            // The chunk and Y bounds are copied as they are, with no check that each minimum is at
            // most its maximum.
            areaTag.method_10569("minChunkX", area.minChunkX);
            areaTag.method_10569("maxChunkX", area.maxChunkX);
            areaTag.method_10569("minChunkZ", area.minChunkZ);
            areaTag.method_10569("maxChunkZ", area.maxChunkZ);
            areaTag.method_10569("minY", area.minY);
            areaTag.method_10569("maxY", area.maxY);
            areaTag.method_10582("createdBy", area.createdBy == null ? "" : area.createdBy.toString());
            areaTag.method_10544("createdAtMillis", area.createdAtMillis);
            // Areas are keyed by their own areaId rather than by position.
            staffAreasTag.method_10566(String.valueOf(area.areaId), areaTag);
        }
        tag.method_10566("staffAreas", staffAreasTag);
        // The alert counter precedes alert history, as with the other id counters.
        tag.method_10544("nextAlertId", store.nextAlertId);
        class_2487 alertHistoryTag = new class_2487();
        int alertIndex = 0;
        // Alert history keeps the list's order under a-prefixed position keys, which are
        // renumbered on each save.
        for (BlockMemoryData.AlertRecord record : store.alertHistory) {
            class_2487 alertTag = new class_2487();
            alertTag.method_10544("alertId", record.alertId);
            // type and the other enum fields are stored by name, so renaming a constant changes
            // what is written.
            alertTag.method_10582("type", record.type.name());
            alertTag.method_10544("timeMillis", record.timeMillis);
            alertTag.method_10582("dimensionId", record.dimensionId);
            // triggerPos is encoded like the other positions and must be non-null.
            alertTag.method_10544("triggerPos", record.triggerPos.method_10063());
            alertTag.method_10569("centerChunkX", record.centerChunkX);
            alertTag.method_10569("centerChunkZ", record.centerChunkZ);
            alertTag.method_10569("radiusChunks", record.radiusChunks);
            alertTag.method_10569("windowSeconds", record.windowSeconds);
            alertTag.method_10569("totalRemovals", record.totalRemovals);
            alertTag.method_10582("topActorsSummary", record.topActorsSummary);
            alertTag.method_10582("watchedAreaName", record.watchedAreaName);
            // claimedBy is the only alert field with an explicit null fallback; the other alert
            // text fields are written as they are.
            alertTag.method_10582("claimedBy", record.claimedBy == null ? "" : record.claimedBy.toString());
            alertTag.method_10544("claimedAtMillis", record.claimedAtMillis);
            alertHistoryTag.method_10566("a" + (alertIndex++), alertTag);
        }
        tag.method_10566("alertHistory", alertHistoryTag);
        class_2487 archivedAreasTag = new class_2487();
        // The three archive sets share the same layout, written as archivedStaffAreas,
        // archivedAlerts and archivedIncidents.
        for (Long id : store.archivedStaffAreaIds) {
            // Each archive set becomes a tag whose keys are the ids, each flagged true.
            archivedAreasTag.method_10556(String.valueOf(id), true);
        }
        tag.method_10566("archivedStaffAreas", archivedAreasTag);
        class_2487 archivedAlertsTag = new class_2487();
        // Alert ids 4 and 9, for example, become keys "4" and "9" in the archivedAlerts tag.
        for (Long id : store.archivedAlertIds) {
            archivedAlertsTag.method_10556(String.valueOf(id), true);
        }
        tag.method_10566("archivedAlerts", archivedAlertsTag);
        class_2487 archivedIncidentsTag = new class_2487();
        for (Long id : store.archivedIncidentIds) {
            archivedIncidentsTag.method_10556(String.valueOf(id), true);
        }
        tag.method_10566("archivedIncidents", archivedIncidentsTag);
        // The audit counter is the last of the root-level counters, written just before the audit
        // entries.
        tag.method_10544("nextStaffAuditId", store.nextStaffAuditId);
        class_2487 staffAuditTag = new class_2487();
        int auditIndex = 0;
        for (BlockMemoryData.StaffAuditEntry entry : store.staffAuditHistory) {
            class_2487 auditEntryTag = new class_2487();
            auditEntryTag.method_10544("auditId", entry.auditId);
            auditEntryTag.method_10544("timeMillis", entry.timeMillis);
            // A missing staff uuid becomes empty text, while staffName, targetDimension, targetId
            // and summary have no fallback.
            auditEntryTag.method_10582("staffUuid", entry.staffUuid == null ? "" : entry.staffUuid.toString());
            auditEntryTag.method_10582("staffName", entry.staffName);
            // actionType and targetType are both stored by enum name and must be non-null.
            auditEntryTag.method_10582("actionType", entry.actionType.name());
            auditEntryTag.method_10582("targetType", entry.targetType.name());
            auditEntryTag.method_10582("targetDimension", entry.targetDimension);
            auditEntryTag.method_10582("targetId", entry.targetId);
            auditEntryTag.method_10582("summary", entry.summary);
            // The a prefix is reused from alert history without clashing, because each list has
            // its own tag.
            staffAuditTag.method_10566("a" + (auditIndex++), auditEntryTag);
        }
        tag.method_10566("staffAuditHistory", staffAuditTag);
        // The tag passed in is returned itself, so callers can use either reference.
        return tag;
    }
}
