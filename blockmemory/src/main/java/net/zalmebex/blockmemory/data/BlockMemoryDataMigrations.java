/*
 * Upgrades freshly loaded BlockMemoryData from the version it was saved with to
 * BlockMemoryData.CURRENT_DATA_VERSION by running one step per version, in order.
 */
package net.zalmebex.blockmemory.data;

final class BlockMemoryDataMigrations {

    private BlockMemoryDataMigrations() {
    }

    /**
     * A negative saved version is treated as 0. Each pass runs exactly one step and advances by
     * one; for example, saved version 1 with a current version of 3 runs migrateV1ToV2, then
     * migrateV2ToV3.
     */
    static void migrateLoadedData(BlockMemoryData data, int savedVersion) {
        int version = Math.max(0, savedVersion);
        while (version < BlockMemoryData.CURRENT_DATA_VERSION) {
            switch (version) {
                case 0:
                    migrateV0ToV1(data);
                    version = 1;
                    break;
                case 1:
                    migrateV1ToV2(data);
                    version = 2;
                    break;
                case 2:
                    migrateV2ToV3(data);
                    version = 3;
                    break;
                // Reached when CURRENT_DATA_VERSION is above 3 and no step exists for the current
                // version; this aborts loading with the version in the message.
                default:
                    throw new IllegalStateException("No Block Memory data migration is registered from version "
                            + version);
            }
        }
        data.loadedDataVersion = version;
        // method_80 is called only when at least one step ran, or when a negative saved version
        // was clamped to 0.
        if (savedVersion != version) {
            data.method_80();
        }
    }

    static void migrateV0ToV1(BlockMemoryData data) {
    }

    static void migrateV1ToV2(BlockMemoryData data) {
    }

    static void migrateV2ToV3(BlockMemoryData data) {
    }
}
