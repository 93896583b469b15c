/*
 * Parses a "block|label|path" line into a setting profile and tests block ids against it, where a
 * block ending in ":*" matches a whole namespace.
 */
package net.zalmebex.blockmemory.history;

import java.util.Optional;

public record SettingProfile(String block, String label, String path) {

    public static Optional<SettingProfile> parse(String text) {
        if (text == null) {
            return Optional.empty();
        }

        // The -1 limit keeps trailing empty fields, so "a:b|x|" yields three parts and is then
        // rejected for its empty path.
        String[] parts = text.split("\\|", -1);

        if (parts.length != 3) {
            return Optional.empty();
        }

        String block = parts[0].trim();
        String label = parts[1].trim();
        String path = parts[2].trim();

        if (!block.matches("[a-z0-9_.-]+:([a-z0-9_./-]+|\\*)") || label.isEmpty() || label.length() > 64
                || path.isEmpty() || path.length() > 256) {
            return Optional.empty();
        }

        // A leading, trailing or doubled "/" creates an empty key, e.g. "a//b", and the line is
        // rejected.
        for (String key : path.split("/", -1)) {
            if (key.isEmpty()) {
                return Optional.empty();
            }
        }

        return Optional.of(new SettingProfile(block, label, path));
    }

    public boolean matches(String blockId) {
        // "minecraft:*" keeps "minecraft:" as a prefix, so it matches "minecraft:hopper" but not
        // "other:hopper".
        return block.endsWith(":*") ? blockId.startsWith(block.substring(0, block.length() - 1)) : block.equals(blockId);
    }
}
