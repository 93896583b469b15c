/*
 * Static Forge-bus listeners for block placement, explosions, deaths, right-clicks, player ticks
 * and logouts; most handlers just delegate to TntIncidentCapture, SuffocationIncidentCapture or
 * PresenceTracking. Placement is split in two. While BlockMemoryCommandTracker reports an active
 * command, placements go to that tracker. Other player placements write a BlockMemoryData entry
 * when the position is fresh and append to PlacementContext's recent-placement deque. The two
 * LivingDeathEvent handlers each receive every death.
 */
package net.zalmebex.blockmemory.event;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.zalmebex.blockmemory.config.BlockMemoryTimezones;
import net.zalmebex.blockmemory.data.BlockMemoryData;

@Mod.EventBusSubscriber
public class BlockMemoryBlockEvents {

  /**
   * Package-level entry point that Events calls after storing a removal; it forwards to
   * RemovalBurstAlerts.
   */
  static void recordRemovalForBurstAlerts(ServerLevel level, BlockPos pos, UUID removerUuid) {
    RemovalBurstAlerts.recordRemovalForBurstAlerts(level, pos, removerUuid);
  }

  private static void pruneOldPlacements(long now) { PlacementContext.pruneOldPlacements(now); }

  @SubscribeEvent
  public static void onBlockPlaced(BlockEvent.EntityPlaceEvent event) {
    // While a command is active, placements by any entity, not only players, go to the command
    // tracker. onNormalBlockPlaced skips that same case, so the position is not also recorded as a
    // player placement.
    if (!(event.getLevel() instanceof ServerLevel server)) return;

    if (net.zalmebex.blockmemory.event.BlockMemoryCommandTracker.isCommandActive()) {
      BlockPos pos = event.getPos();
      net.zalmebex.blockmemory.event.BlockMemoryCommandTracker.recordCommandBlock(server, pos);
      return;
    }
  }

  @SubscribeEvent
  public static void onNormalBlockPlaced(BlockEvent.EntityPlaceEvent event) {
    if (!(event.getLevel() instanceof ServerLevel server)) return;
    if (!(event.getEntity() instanceof Player player)) return;

    if (net.zalmebex.blockmemory.event.BlockMemoryCommandTracker.isCommandActive()) return;

    BlockPos pos = event.getPos();

    // Preserve actor history: do not overwrite an existing tracked entry on replacement placement.
    var data = BlockMemoryData.get(server);
    data.rememberPlayerName(player.m_20148_(), player.m_7755_().getString());

    BlockMemoryData.Entry existing = data.get(pos);
    // A placement counts as fresh when nothing is stored at the position, or the stored entry has
    // a removal time such as Events.onBlockBroken sets. Example: place, break (removedRealMillis
    // becomes nonzero), place again gives a fresh entry for the second placer, while placing over
    // a still-standing tracked entry keeps the original placer.
    boolean treatAsFreshPlacement = (existing == null) || (existing.removedRealMillis > 0);
    if (treatAsFreshPlacement) {
      // The fresh entry carries this placer's UUID and zone, the day, method PLAYER, batch size 1
      // and batch id 0. It has an empty note, no remover or removal time, the placed block's
      // registry id and an empty removed-block id.
      BlockMemoryData.Entry fresh = new BlockMemoryData.Entry(
        player.m_20148_(),
        server.m_46468_() / 24000L,
        server.m_46467_(),
        "PLAYER",
        1,
        0L,
        System.currentTimeMillis(),
        BlockMemoryTimezones.getZone(player.m_20148_()),
        "",
        null,
        0L,
        null,
        0L,
        null,
        BuiltInRegistries.f_256975_.m_7981_(event.getPlacedBlock().m_60734_()).toString(),
      "");
      data.setEntry(pos, fresh);
      data.m_77762_();
    }

    // Recent placements are recorded for every player placement, fresh or not. Pruning with the
    // same now value runs first, so the deque is trimmed before it grows.
    long now = System.currentTimeMillis();
    pruneOldPlacements(now);
    PlacementContext.RECENT_PLACEMENTS.addLast(new PlacementContext.RecentPlacement(now, pos.m_7949_(), player.m_20148_(), server));
  }

  @SubscribeEvent
  public static void onExplosionDetonate(ExplosionEvent.Detonate event) {
    TntIncidentCapture.onExplosionDetonate(event);
  }

  @SubscribeEvent
  public static void onTntDeath(LivingDeathEvent event) {
    TntIncidentCapture.onTntDeath(event);
  }

  @SubscribeEvent
  public static void onPlayerInteract(PlayerInteractEvent.RightClickBlock event) {
    TntIncidentCapture.onPlayerInteract(event);
  }

  @SubscribeEvent
  public static void onSuffocationDeath(LivingDeathEvent event) {
    SuffocationIncidentCapture.onSuffocationDeath(event);
  }

  @SubscribeEvent
  public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
    PresenceTracking.onPlayerTick(event);
  }

  @SubscribeEvent
  public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
    PresenceTracking.onPlayerLogout(event);
  }

}
