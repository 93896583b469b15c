/*
 * Builds the staff-audit command tree and prints the entries it looks up. The permission check
 * sits on the root, so every branch needs blockmemory.audit.view. The bare command, the Staff
 * branch and the three target branches each fetch a list from AuditService and pass it to show
 * with a label for the heading. show prints that heading, then one line per entry whose hover text
 * and copy component carry the same multi-line details.
 */
package net.zalmebex.blockmemory.command;

import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.zalmebex.blockmemory.config.BlockMemoryPermissions;
import net.zalmebex.blockmemory.data.BlockMemoryData;
import net.zalmebex.blockmemory.service.AuditService;

public final class AuditCommands {
    private AuditCommands() {
    }

    public static LiteralArgumentBuilder<class_2168> build() {
        return class_2170.method_9247("Audit")
                .requires(src -> BlockMemoryPermissions.has(src, "blockmemory.audit.view"))
                .executes(ctx -> show(ctx.getSource(),
                        AuditService.latest(ctx.getSource()), "recent staff actions"))
                .then(class_2170.method_9247("Staff")
                        .then(class_2170.method_9244("staff", StringArgumentType.word())
                                .executes(ctx -> {
                                    // The staff argument is a single word, so a name with spaces
                                    // cannot be queried; the raw text also forms the heading
                                    // label.
                                    String staff = StringArgumentType.getString(ctx, "staff");
                                    return show(ctx.getSource(),
                                            AuditService.latestForStaff(ctx.getSource(), staff),
                                            "staff " + staff);
                                })))
                .then(targetBranch("Area", BlockMemoryData.StaffAuditTargetType.AREA))
                .then(targetBranch("Alert", BlockMemoryData.StaffAuditTargetType.ALERT))
                .then(targetBranch("Incident", BlockMemoryData.StaffAuditTargetType.INCIDENT));
    }

    /**
     * Shared branch for the Area, Alert and Incident literals; the ID argument rejects values
     * below 1 before the handler runs.
     */
    private static LiteralArgumentBuilder<class_2168> targetBranch(String literal, BlockMemoryData.StaffAuditTargetType targetType) {
        return class_2170.method_9247(literal)
                .then(class_2170.method_9244("id", LongArgumentType.longArg(1L))
                        .executes(ctx -> {
                            long id = LongArgumentType.getLong(ctx, "id");
                            // The caller's dimension appears only in the heading label; it is not
                            // passed to latestForTarget here.
                            String dimension = ctx.getSource().method_9225().method_27983().method_29177().toString();
                            return show(ctx.getSource(),
                                    AuditService.latestForTarget(ctx.getSource(), targetType, id),
                                    targetType.name().toLowerCase() + " #" + id + " in " + dimension);
                        }));
    }

    private static int show(class_2168 source, List<BlockMemoryData.StaffAuditEntry> entries, String filterLabel) {
        source.method_45068(class_2561.method_43470("[BlockMemory] Staff audit - " + filterLabel + ":")
                .method_27695(class_124.field_1065, class_124.field_1067));
        // An empty result still returns 1, so a query with no matches counts as a successful
        // command.
        if (entries.isEmpty()) {
            source.method_45068(class_2561.method_43470("  No matching audit entries.")
                    .method_27692(class_124.field_1080));
            return 1;
        }

        for (BlockMemoryData.StaffAuditEntry entry : entries) {
            // targetDimension must not be null, since isBlank is called on it; a blank value drops
            // the ' @ ' suffix.
            String dimensionSuffix = entry.targetDimension.isBlank() ? "" : " @ " + entry.targetDimension;
            // The same three-line text of summary, target, and staff with action feeds both the
            // hover tooltip and the copy component.
            String details = entry.summary + "\n"
                    + entry.targetType.name() + " #" + entry.targetId + dimensionSuffix + "\n"
                    + entry.staffName + " | " + entry.actionType.name();
            // The hover style is applied to the line built so far, and the space and copy
            // component are appended after it.
            class_2561 line = class_2561.method_43470("#" + entry.auditId + " ")
                    .method_27692(class_124.field_1075)
                    .method_10852(class_2561.method_43470(entry.staffName)
                            .method_27692(class_124.field_1068))
                    .method_10852(class_2561.method_43470(" | " + entry.actionType.name())
                            .method_27692(class_124.field_1054))
                    .method_10852(class_2561.method_43470(" | " + entry.targetType.name() + " #" + entry.targetId)
                            .method_27692(class_124.field_1068))
                    .method_10852(class_2561.method_43470(" | " + CommandSupport.timeAgo(entry.timeMillis))
                            .method_27692(class_124.field_1080))
                    .method_27694(style -> style.method_10949(new class_2568(
                            class_2568.class_5247.field_24342,
                            class_2561.method_43470(details))))
                    .method_10852(class_2561.method_43470(" "))
                    .method_10852(CommandSupport.copySummaryComponent(details));
            source.method_45068(line);
        }
        return 1;
    }
}
