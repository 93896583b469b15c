/*
 * Builds the two block-note subcommands, Note with text and Clearnote, which edit the note on an
 * existing BlockMemoryData entry for the block that the player's hit result lands on. Both check
 * the blockmemory.notes permission in requires and BlockMemoryConfig.ENABLE_NOTES at run time.
 * Each then resolves the block from method_5745, loads the level's BlockMemoryData and looks up
 * the entry at that position. Entries are never changed in place: each command builds a new Entry
 * that copies every non-note field and stores it back with setEntry. Both return 1 on success and
 * 0 on every rejection, after sending a message.
 */
package net.zalmebex.blockmemory.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.zalmebex.blockmemory.config.BlockMemoryConfig;
import net.zalmebex.blockmemory.config.BlockMemoryPermissions;
import net.zalmebex.blockmemory.data.BlockMemoryData;

final class BlockNoteCommands {
    private BlockNoteCommands() {
    }

    /**
     * The greedy string argument takes the rest of the input, so a note may contain spaces; for
     * example, "Note needs new roof" yields the text "needs new roof".
     */
    static LiteralArgumentBuilder<net.minecraft.class_2168> note() {
        return net.minecraft.class_2170.method_9247("Note")
            .requires(src -> BlockMemoryPermissions.has(src, "blockmemory.notes"))
            .then(net.minecraft.class_2170.method_9244("text", com.mojang.brigadier.arguments.StringArgumentType.greedyString())
                .executes(context -> {
                    // The config flag is read on every run, so changing it takes effect without
                    // rebuilding the command tree, while requires still decides whether the source
                    // can use the node at all.
                    if (!BlockMemoryConfig.ENABLE_NOTES.get()) {
                        context.getSource().method_9213(net.minecraft.class_2561.method_43470("Block notes are disabled on this server."));
                        return 0;
                    }
                    net.minecraft.class_1657 player = context.getSource().method_9207();
                    net.minecraft.class_239 hit = player.method_5745(5.0, 0.0F, false);
                    // The hit counts only if it is a class_3965 and its type is field_1332; any
                    // other result ends the command before any data is loaded.
                    if (!(hit instanceof net.minecraft.class_3965 blockHit) || hit.method_17783() != net.minecraft.class_239.class_240.field_1332) {
                        player.method_43496(net.minecraft.class_2561.method_43470("Look at a block to attach a note."));
                        return 0;
                    }
                    net.minecraft.class_2338 pos = blockHit.method_17777();
                    // BlockMemoryData.get takes a class_3218, so the player's level is cast to
                    // that type, and the lookup below only sees records kept for that level.
                    net.minecraft.class_3218 level = (net.minecraft.class_3218) player.method_37908();
                    BlockMemoryData data = BlockMemoryData.get(level);
                    BlockMemoryData.Entry entry = data.get(pos);
                    // Notes attach only to blocks that already have a record; this command never
                    // creates an entry.
                    if (entry == null) {
                        player.method_43496(net.minecraft.class_2561.method_43470("No record exists for this block."));
                        return 0;
                    }
                    // Trimming happens before the empty check, so input made only of spaces is
                    // rejected and a stored note never has leading or trailing whitespace.
                    String text = StringArgumentType.getString(context, "text").trim();
                    if (text.isEmpty()) {
                        player.method_43496(net.minecraft.class_2561.method_43470("Note cannot be empty."));
                        return 0;
                    }
                    // Only the three note slots change: the text, the author from
                    // player.method_5667() and the save time in wall-clock milliseconds. Placement
                    // and removal fields are copied unchanged, so the argument order must match
                    // the Entry constructor exactly.
                    BlockMemoryData.Entry updated = new BlockMemoryData.Entry(
                        entry.uuid,
                        entry.day,
                        entry.mcTicks,
                        entry.method,
                        entry.batchSize,
                        entry.batchId,
                        entry.realMillis,
                        entry.placerZoneId,
                        text,
                        player.method_5667(),
                        System.currentTimeMillis(),
                        entry.removerUuid,
                        entry.removedRealMillis,
                        entry.removalMethod,
                        entry.placedBlockId,
                        entry.removedBlockId
                    );
                    // setEntry replaces the entry stored at pos with the rebuilt one.
                    data.setEntry(pos, updated);
                    player.method_43496(net.minecraft.class_2561.method_43470("Block note saved."));
                    return 1;
                }));
    }

    /**
     * Takes no argument and resets the note slots of the targeted block's record, even when no
     * note was set.
     */
    static LiteralArgumentBuilder<net.minecraft.class_2168> clearNote() {
        return net.minecraft.class_2170.method_9247("Clearnote")
            .requires(src -> BlockMemoryPermissions.has(src, "blockmemory.notes"))
            .executes(context -> {
                if (!BlockMemoryConfig.ENABLE_NOTES.get()) {
                    context.getSource().method_9213(net.minecraft.class_2561.method_43470("Block notes are disabled on this server."));
                    return 0;
                }
                net.minecraft.class_1657 player = context.getSource().method_9207();
                net.minecraft.class_239 hit = player.method_5745(5.0, 0.0F, false);
                if (!(hit instanceof net.minecraft.class_3965 blockHit) || hit.method_17783() != net.minecraft.class_239.class_240.field_1332) {
                    player.method_43496(net.minecraft.class_2561.method_43470("Look at a block to clear its note."));
                    return 0;
                }
                net.minecraft.class_2338 pos = blockHit.method_17777();
                net.minecraft.class_3218 level = (net.minecraft.class_3218) player.method_37908();
                BlockMemoryData data = BlockMemoryData.get(level);
                BlockMemoryData.Entry entry = data.get(pos);
                // As with Note, a block without a record is rejected rather than given a new
                // entry.
                if (entry == null) {
                    player.method_43496(net.minecraft.class_2561.method_43470("No record exists for this block."));
                    return 0;
                }
                // Clearing writes "" as the text, null as the author and 0L as the time into the
                // note slots while copying every other field, so the record itself survives.
                BlockMemoryData.Entry cleared = new BlockMemoryData.Entry(
                    entry.uuid,
                    entry.day,
                    entry.mcTicks,
                    entry.method,
                    entry.batchSize,
                    entry.batchId,
                    entry.realMillis,
                    entry.placerZoneId,
                    "",
                    null,
                    0L,
                    entry.removerUuid,
                    entry.removedRealMillis,
                    entry.removalMethod,
                    entry.placedBlockId,
                    entry.removedBlockId
                );
                data.setEntry(pos, cleared);
                player.method_43496(net.minecraft.class_2561.method_43470("Block note cleared."));
                return 1;
            });
    }
}
