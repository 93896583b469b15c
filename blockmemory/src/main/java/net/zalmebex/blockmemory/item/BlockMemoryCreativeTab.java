/*
 * Declares the mod's creative-mode tab in a Forge DeferredRegister for the "blockmemory"
 * namespace. The tab is titled "Block Memory", uses the icon item, and lists the block scanner and
 * presence wand. register() must run while the mod loads so the deferred entry reaches the mod
 * event bus.
 */
package net.zalmebex.blockmemory.item;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public class BlockMemoryCreativeTab {

    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.f_279569_, "blockmemory");

    public static final RegistryObject<CreativeModeTab> BLOCKMEMORY_TAB =
            TABS.register("blockmemory", () -> CreativeModeTab.builder()
                    .m_257941_(Component.m_237113_("Block Memory"))
                    .m_257737_(() -> new ItemStack((ItemLike) BlockMemoryItems.BLOCKMEMORY_ICON.get()))
                    .m_257501_((params, output) -> {
                        // The order of these accept calls sets the order the items appear in the
                        // tab.
                        output.m_246326_((ItemLike) BlockMemoryItems.BLOCK_SCANNER.get());
                        output.m_246326_((ItemLike) BlockMemoryItems.PRESENCE_WAND.get());
                    })
                    .m_257652_());

    public static void register() {
        TABS.register(FMLJavaModLoadingContext.get().getModEventBus());
    }
}
