/*
 * Declares the mod's three items in a deferred register under the blockmemory namespace; the
 * RegistryObject fields resolve only after register() has attached ITEMS to the mod event bus and
 * registration has run.
 */
package net.zalmebex.blockmemory;

import net.minecraft.world.item.Item;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Item registry for BlockMemory
 */
public class BlockMemoryItems {
    
    public static final DeferredRegister<Item> ITEMS = 
        DeferredRegister.create(ForgeRegistries.ITEMS, "blockmemory");
    
    /**
     * Icon item for the creative tab.
     */
    public static final RegistryObject<Item> BLOCKMEMORY_ICON = ITEMS.register("blockmemory_icon",
        () -> new Item(new Item.Properties().m_41487_(1)));

    /**
     * Memory Stick Inspector
     */
    public static final RegistryObject<Item> BLOCK_SCANNER = ITEMS.register("memory_stick",
        () -> new BlockScannerItem(new Item.Properties()));

    /**
     * The registry name strings, not the field names, are what saved worlds and the creative tab
     * refer to, so renaming a field is harmless but changing a string like memory_stick is not.
     */
    public static final RegistryObject<Item> PRESENCE_WAND = ITEMS.register("presence_wand",
        () -> new PresenceWandItem(new Item.Properties().m_41487_(1)));

    
    /**
     * Register the items
     */
    public static void register() {
        ITEMS.register(FMLJavaModLoadingContext.get().getModEventBus());
    }
}
