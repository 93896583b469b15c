/*
 * Instance listeners, registered by the mod constructor, that record player placements and
 * removals into BlockMemoryData and send a queue notice to permitted players on login. Placements
 * pass through a per-player same-tick counter that tags bursts as mass placements. Removals keep
 * the stored placement fields, add remover data, and then feed the burst-alert counter in
 * BlockMemoryBlockEvents. Right-clicks are delegated to InspectionInteractions.
 */
package net.zalmebex.blockmemory.event;

import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.zalmebex.blockmemory.command.BlockMemoryCommand;
import net.zalmebex.blockmemory.config.BlockMemoryPermissions;
import net.zalmebex.blockmemory.config.BlockMemoryTimezones;
import net.zalmebex.blockmemory.data.BlockMemoryData;

import org.slf4j.Logger;

public class Events {
  static final Logger LOGGER = LogUtils.getLogger();

  /**
   * Together with TICK_COUNT, keyed by player UUID: the last tick in which that player placed a
   * block, and how many placements fell in that tick. This class overwrites entries but never
   * removes them.
   */
  private static final Map<UUID, Long> LAST_TICK = new HashMap<>();
  private static final Map<UUID, Integer> TICK_COUNT = new HashMap<>();
  /**
   * From this placement count within one tick onward, placements are stored as MASS_PLACE.
   */
  private static final int MASS_THRESHOLD = 25;

  // Records block placements by player.
  @SubscribeEvent
  public void onBlockPlaced(BlockEvent.EntityPlaceEvent event) {
    if (event.getLevel().m_5776_()) return;
    if (!(event.getEntity() instanceof Player player)) return;

    ServerLevel level = (ServerLevel) event.getLevel();
    BlockPos pos = event.getPos();
    // day and mcTicks split the m_46468_ value into whole 24000-unit days and the remainder; for
    // example, 50000 gives day 2 and mcTicks 2000. tick holds m_46467_ separately.
    long day = level.m_46468_() / 24000L;
    long mcTicks = level.m_46468_() % 24000L;
    long tick = level.m_46467_();
    long realMillis = System.currentTimeMillis();
    UUID uuid = player.m_20148_();

    // Trace: a player's first placement in tick 100 gives count 1. The 25th in tick 100 reaches
    // MASS_THRESHOLD, so it and each later one that tick are stored as MASS_PLACE with batchSize
    // 25, 26 and so on. The first placement in tick 101 resets the count to 1, and the first 24
    // placements of a burst stay recorded as PLAYER.
    long lastTick = LAST_TICK.getOrDefault(uuid, -1L);
    int count;
    if (lastTick == tick) {
      count = TICK_COUNT.getOrDefault(uuid, 0) + 1;
    } else {
      count = 1;
      LAST_TICK.put(uuid, tick);
    }
    TICK_COUNT.put(uuid, count);

    boolean mass = (count >= MASS_THRESHOLD);
    String method = mass ? "MASS_PLACE" : "PLAYER";
    int batchSize = mass ? count : 1;

    BlockMemoryData data = BlockMemoryData.get(level);
    // Every player placement reaches data.put with the computed method and batch size; how an
    // existing entry at pos is treated is decided inside BlockMemoryData.
    data.put(pos, uuid, day, mcTicks, method, batchSize, tick, realMillis,
      BlockMemoryTimezones.getZone(uuid), BuiltInRegistries.f_256975_.m_7981_(event.getPlacedBlock().m_60734_()).toString());
  }

  @SubscribeEvent
  public void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
    if (!(event.getEntity() instanceof ServerPlayer player)) return;
    // Only players holding the QUEUE permission node get the queue notice; other players log in
    // with no message.
    if (!BlockMemoryPermissions.has(player, BlockMemoryPermissions.QUEUE)) return;
    BlockMemoryCommand.sendQueueJoinNotice(player);
  }

  // Records block breaking separately so removal history stays accurate without wiping placement history.
  @SubscribeEvent
  public void onBlockBroken(BlockEvent.BreakEvent event) {
    if (event.getLevel().m_5776_()) return;
    Player player = event.getPlayer();
    // Breaks with no player attached are not recorded at all.
    if (player == null) return;

    ServerLevel level = (ServerLevel) event.getLevel();
    BlockPos pos = event.getPos();
    BlockMemoryData data = BlockMemoryData.get(level);
    data.rememberPlayerName(player.m_20148_(), player.m_7755_().getString());

    BlockMemoryData.Entry existing = data.get(pos);
    // With no stored entry the placer is unknown, so a removal-only entry is built: null placer,
    // method UNKNOWN, zero times and counts, empty placed-block id, plus this player as remover,
    // the current time and the broken block's id. Its nonzero removal time makes a later placement
    // here count as fresh in onNormalBlockPlaced.
    if (existing == null) {
      BlockMemoryData.Entry removalOnly = new BlockMemoryData.Entry(
        null,
        0L,
        0L,
        "UNKNOWN",
        0,
        0L,
        0L,
        null,
        "",
        null,
        0L,
        player.m_20148_(),
        System.currentTimeMillis(),
        "PLAYER",
        "",
        BuiltInRegistries.f_256975_.m_7981_(event.getState().m_60734_()).toString()
      );
      data.setEntry(pos, removalOnly);
      BlockMemoryBlockEvents.recordRemovalForBurstAlerts(level, pos, player.m_20148_());
      return;
    }

    // Placement and note fields are copied unchanged while the removal fields are replaced, so a
    // second break at the same position overwrites the earlier remover and removal time.
    BlockMemoryData.Entry updated = new BlockMemoryData.Entry(
      existing.uuid,
      existing.day,
      existing.mcTicks,
      existing.method,
      existing.batchSize,
      existing.batchId,
      existing.realMillis,
      existing.placerZoneId,
      existing.note,
      existing.notedBy,
      existing.notedAt,
      player.m_20148_(),
      System.currentTimeMillis(),
      "PLAYER",
      existing.placedBlockId,
      BuiltInRegistries.f_256975_.m_7981_(event.getState().m_60734_()).toString()
    );
    data.setEntry(pos, updated);
    // On both paths the burst-alert counter is fed only after the entry has been stored.
    BlockMemoryBlockEvents.recordRemovalForBurstAlerts(level, pos, player.m_20148_());
  }

  @SubscribeEvent
  public void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
    InspectionInteractions.onRightClickBlock(event);
  }

  @SubscribeEvent
  public void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
    InspectionInteractions.onRightClickItem(event);
  }
}
