/*
 * Runs the diagnostic "doctor" command. It writes a report file, looks up the matching JSON report
 * path, builds a summary of counts, and prints them as labeled lines. Counts that signal a problem
 * (pending queue items, prune-eligible records, area overlaps, config and data warnings) use one
 * formatting when non-zero and another when zero. The two report lines pair a fixed display path
 * with a copy component built from the path actually returned. It returns 0 only when writing the
 * report fails, and prints nothing else in that case.
 */
package net.zalmebex.blockmemory.command;

import java.nio.file.Path;

import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2561;
import net.zalmebex.blockmemory.diagnostics.BlockMemoryDiagnostics;

public final class DoctorCommands {
    private DoctorCommands() {
    }

    public static int runDoctor(class_2168 source) {
        // The report is written before anything else, and a null path is the only failure signal
        // checked here.
        Path reportPath = BlockMemoryDiagnostics.writeDoctorReport(source.method_9211());
        if (reportPath == null) {
            source.method_9213(class_2561.method_43470("[BlockMemory] Failed to write doctor report.")
                    .method_27692(class_124.field_1061));
            return 0;
        }
        Path jsonPath = BlockMemoryDiagnostics.getLatestDoctorJsonPath(source.method_9211());

        BlockMemoryDiagnostics.DoctorCommandSummary summary = BlockMemoryDiagnostics.buildCommandSummary(source.method_9211());
        // Warning counts are styled one way when above zero and another when zero. These two
        // colors are computed up front because they are reused below.
        class_124 configColor = summary.configWarnings > 0 ? class_124.field_1054 : class_124.field_1060;
        class_124 dataColor = summary.dataWarnings > 0 ? class_124.field_1054 : class_124.field_1060;

        source.method_45068(class_2561.method_43470("[BlockMemory] Doctor Report")
                .method_27695(new class_124[]{class_124.field_1065, class_124.field_1067}));
        source.method_45068(class_2561.method_43470("  Tracked blocks: ").method_27692(class_124.field_1075)
                .method_10852(class_2561.method_43470(String.valueOf(summary.trackedBlockRecords)).method_27692(class_124.field_1068)));
        source.method_45068(class_2561.method_43470("  Saved alerts: ").method_27692(class_124.field_1075)
                .method_10852(class_2561.method_43470(String.valueOf(summary.savedAlerts)).method_27692(class_124.field_1068)));
        source.method_45068(class_2561.method_43470("  Incidents: ").method_27692(class_124.field_1075)
                .method_10852(class_2561.method_43470(String.valueOf(summary.incidents)).method_27692(class_124.field_1068)));
        source.method_45068(class_2561.method_43470("  Saved areas: ").method_27692(class_124.field_1075)
                .method_10852(class_2561.method_43470(String.valueOf(summary.savedAreas)).method_27692(class_124.field_1068)));
        // The " (current)" suffix is fixed text; no comparison is made against the schema version
        // here.
        source.method_45068(class_2561.method_43470("  Data schema: ").method_27692(class_124.field_1075)
                .method_10852(class_2561.method_43470("v" + summary.schemaVersion).method_27692(class_124.field_1075))
                .method_10852(class_2561.method_43470(" (current)").method_27692(class_124.field_1060)));
        // pendingQueueItems is compared as a long, while the other counts are compared as ints.
        source.method_45068(class_2561.method_43470("  Queue pending: ").method_27692(class_124.field_1075)
                .method_10852(class_2561.method_43470(String.valueOf(summary.pendingQueueItems))
                        .method_27692(summary.pendingQueueItems > 0L ? class_124.field_1054 : class_124.field_1060)));
        source.method_45068(class_2561.method_43470("  Prune eligible: ").method_27692(class_124.field_1075)
                .method_10852(class_2561.method_43470(String.valueOf(summary.eligibleForPrune))
                        .method_27692(summary.eligibleForPrune > 0 ? class_124.field_1054 : class_124.field_1060)));
        source.method_45068(class_2561.method_43470("  Area overlaps: ").method_27692(class_124.field_1075)
                .method_10852(class_2561.method_43470(String.valueOf(summary.areaOverlaps))
                        .method_27692(summary.areaOverlaps > 0 ? class_124.field_1054 : class_124.field_1060)));
        source.method_45068(class_2561.method_43470("  Config warnings: ").method_27692(class_124.field_1075)
                .method_10852(class_2561.method_43470(String.valueOf(summary.configWarnings))
                        .method_27692(configColor)));
        source.method_45068(class_2561.method_43470("  Data warnings: ").method_27692(class_124.field_1075)
                .method_10852(class_2561.method_43470(String.valueOf(summary.dataWarnings))
                        .method_27692(dataColor)));
        // An empty line separates the counts from the file paths.
        source.method_45068(class_2561.method_43470(""));
        // The shown path is literal text, while the copy component uses the path returned by
        // writeDoctorReport, so the two can differ.
        source.method_45068(class_2561.method_43470("  Report: ").method_27692(class_124.field_1075)
                                .method_10852(class_2561.method_43470("logs/blockmemory/blockmemory-doctor-latest.txt")
                                        .method_27692(class_124.field_1075))
                                .method_10852(class_2561.method_43470(" ")
                                        .method_10852(CommandSupport.copyPathComponent(reportPath.toString()))));
        // Same pattern for the JSON report, using the path from getLatestDoctorJsonPath for the
        // copy component.
        source.method_45068(class_2561.method_43470("  JSON: ").method_27692(class_124.field_1075)
                                .method_10852(class_2561.method_43470("logs/blockmemory/blockmemory-doctor-latest.json")
                                        .method_27692(class_124.field_1076))
                                .method_10852(class_2561.method_43470(" ")
                                        .method_10852(CommandSupport.copyPathComponent(jsonPath.toString()))));
        source.method_45068(class_2561.method_43470(
                        "Use these files when asking for support or checking server setup."
                ).method_27692(class_124.field_1080));
        return 1;
    }
}
