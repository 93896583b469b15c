/*
 * Creates three items and one creative tab while the class initialises. Each item goes through the
 * private register helper under the blockmemory namespace, and the tab built with FabricItemGroup
 * lists the scanner and the wand and uses the icon item for its icon. The public no-argument
 * register() only logs, but calling it forces these static initialisers to run.
 */
package net.zalmebex.blockmemory.item;

import net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroup;
import net.minecraft.class_1761;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2378;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_7923;
import net.zalmebex.blockmemory.BlockMemoryFabric;

public class BlockMemoryItems {

    public static final class_1792 BLOCKMEMORY_ICON = register(
            "blockmemory_icon",
            new class_1792(new class_1792.class_1793().method_7889(1))
    );

    /**
     * Its id is blockmemory:memory_stick.
     */
    public static final class_1792 BLOCK_SCANNER = register(
            "memory_stick",
            new BlockScannerItem(new class_1792.class_1793().method_7889(1))
    );

    public static final class_1792 PRESENCE_WAND = register(
            "presence_wand",
            new PresenceWandItem(new class_1792.class_1793().method_7889(1))
    );

    /**
     * The icon supplier and the entries lambda read the item fields only when called, and all
     * three items are declared above, so they are set before this initialiser runs.
     */
    public static final class_1761 BLOCKMEMORY_TAB = class_2378.method_10230(
            class_7923.field_44687,
            new class_2960("blockmemory", "blockmemory"),
            FabricItemGroup.builder()
                    .method_47321(class_2561.method_43470("BlockMemory"))
                    .method_47320(() -> new class_1799(BLOCKMEMORY_ICON))
                    .method_47317((params, output) -> {
                        output.method_45421(BLOCK_SCANNER);
                        output.method_45421(PRESENCE_WAND);
                    })
                    .method_47324()
    );

    /**
     * Passes the item to class_2378.method_10230 with the id blockmemory:<name> and returns that
     * call's result, which is what each field ends up holding.
     */
    private static class_1792 register(String name, class_1792 item) {
        return class_2378.method_10230(
                class_7923.field_41178,
                new class_2960("blockmemory", name),
                item
        );
    }

    public static void register() {
        BlockMemoryFabric.LOGGER.info("Registered BlockMemory items");
    }
}
