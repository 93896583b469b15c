/*
 * Registers the mod's one creative inventory tab through a deferred register under the blockmemory
 * namespace; nothing is built until register() attaches TABS to the mod event bus and registration
 * runs.
 */
package net.zalmebex.blockmemory;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * Creative tab for BlockMemory
 */
public class BlockMemoryCreativeTab {
    
    public static final DeferredRegister<CreativeModeTab> TABS = 
        DeferredRegister.create(Registries.f_279569_, "blockmemory");
    
    /**
     * BlockMemory creative tab
     */
    public static final RegistryObject<CreativeModeTab> BLOCKMEMORY_TAB = TABS.register("blockmemory",
        () -> CreativeModeTab.builder()
            .m_257941_(Component.m_237113_("Block Memory"))
            .m_257737_(() -> new ItemStack(BlockMemoryItems.BLOCKMEMORY_ICON.get()))
            .m_257501_((parameters, output) -> {
                // Add the memory stick inspector and presence wand
                output.m_246326_(BlockMemoryItems.BLOCK_SCANNER.get());
                // Items are fetched with get() inside these lambdas, so BlockMemoryItems must be
                // registered on the same mod bus, which BlockMemoryMod's constructor does just
                // before this class.
                output.m_246326_(BlockMemoryItems.PRESENCE_WAND.get());
            })
            .m_257652_());
    
    /**
     * Register the creative tabs
     */
    public static void register() {
        TABS.register(FMLJavaModLoadingContext.get().getModEventBus());
    }
}
