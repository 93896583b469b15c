/*
 * Builds the paginated help listing for the "Help" subcommand and shows only the entries the
 * caller's permissions allow. build registers the literal with an optional page argument, and both
 * branches call show. show calls pages, which checks every entry's permissions and passes each
 * section to addPages. addPages drops unavailable entries and cuts each section into pages of at
 * most ten. show then prints one page with back and next buttons that re-run the help command for
 * the neighbouring page. Nothing is kept between calls, so page numbers always reflect the
 * caller's permissions at the moment of the call.
 */
package net.zalmebex.blockmemory.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_5250;
import net.zalmebex.blockmemory.config.BlockMemoryPermissions;
import net.zalmebex.blockmemory.search.SearchCommands;

final class HelpCommands {
	/**
	 * One help line. The available flag is computed once, when pages builds the entry for a given
	 * source. addPages uses it only to filter, so an entry with available false never reaches
	 * show.
	 */
	private record Entry(String label, String syntax, String description, boolean available) {
	}

	/**
	 * One screen of help. A section longer than ten entries yields several Page records that share
	 * the same title. Their entries lists are subList views over the filtered list that addPages
	 * builds.
	 */
	private record Page(String title, List<Entry> entries) {
	}

	private HelpCommands() {
	}

	/**
	 * Returns the "Help" literal node for the caller to attach. With no argument it shows page 1.
	 * Otherwise it shows the given page, and IntegerArgumentType.integer(1) makes Brigadier reject
	 * values below 1 before show runs. There is no upper bound here; show checks that against the
	 * computed page count.
	 */
	static LiteralArgumentBuilder<class_2168> build() {
		return class_2170.method_9247("Help").executes(context -> show(context.getSource(), 1)).then(class_2170.method_9244("page", IntegerArgumentType.integer(1))
				.executes(context -> show(context.getSource(), IntegerArgumentType.getInteger(context, "page"))));
	}

	/**
	 * Renders page number (1-based) of the caller's filtered help. It returns 1 when something was
	 * shown and 0 when the page number is out of range, following Brigadier's convention that the
	 * int is the command result. Pages are rebuilt on every call, so the same number can show
	 * different sections to callers with different permissions.
	 */
	private static int show(class_2168 source, int number) {
		List<Page> pages = pages(source);
		if (pages.isEmpty()) {
			source.method_45068(CommandText.title("Help"));
			source.method_45068(CommandText.muted("No commands are available with your current permissions."));
			return 1;
		}
		// The lower bound repeats the argument's minimum of 1. The upper bound depends on
		// permissions, so it can only be checked here. For example, with 10 pages available,
		// asking for page 12 sends "[BlockMemory] Help has 10 page(s)." through method_9213
		// instead of the normal output, and returns 0.
		if (number < 1 || number > pages.size()) {
			source.method_9213(class_2561.method_43470("[BlockMemory] Help has " + pages.size() + " page(s)."));
			return 0;
		}
		// Converts the 1-based page number to a list index, so page 1 reads index 0.
		Page page = pages.get(number - 1);
		// The title pairs the section name with the position across all sections. With every entry
		// available, Investigation fills pages 1 and 2 (11 entries), so Alerts is page 3 and the
		// header reads "Help: Alerts | 3/10".
		source.method_45068(CommandText.title("Help: " + page.title() + " | " + number + "/" + pages.size()));
		source.method_45068(CommandText.muted("Click to edit a command. Hover for its full syntax."));
		for (Entry entry : page.entries()) {
			// Players get clickable entries; the console gets plain text
			source.method_45068(source.method_9228() instanceof class_3222 ? CommandText.help(entry.label(), entry.syntax(), entry.description())
					: CommandText.muted(entry.syntax() + " - " + entry.description()));
		}
		// Navigation starts as an empty literal and buttons are appended to it. On a one-page help
		// neither button is added, and an empty line is still sent.
		class_5250 navigation = class_2561.method_43470("");
		if (number > 1) {
			// The BACK button carries the full command text for the previous page, so clicking it
			// goes back through show and re-runs the bounds check.
			navigation.method_10852(CommandText.button("BACK", "/Blockmemory Help " + (number - 1)));
		}
		// The two-space gap is added only when both buttons are present, so a lone BACK or NEXT
		// has no trailing or leading padding.
		if (number > 1 && number < pages.size()) {
			navigation.method_10852(class_2561.method_43470("  "));
		}
		// NEXT appears on every page except the last. Example: on page 3 of 10 the row is BACK,
		// the gap, then NEXT, pointing at pages 2 and 4.
		if (number < pages.size()) {
			navigation.method_10852(CommandText.button("NEXT", "/Blockmemory Help " + (number + 1)));
		}
		source.method_45068(navigation);
		return 1;
	}

	/**
	 * Filters one section, then cuts it into slices of up to ten, appending them in order. With 11
	 * allowed entries the loop runs for start 0 and 10, giving subList(0,10) and subList(10,11).
	 * With no allowed entries the loop never runs, so the section and its title vanish and later
	 * sections move to lower page numbers.
	 */
	private static void addPages(List<Page> pages, String title, List<Entry> entries) {
		// Filtering happens before chunking, so hidden entries never leave gaps. Every page except
		// a section's last is full.
		List<Entry> allowed = entries.stream().filter(Entry::available).toList();
		for (int start = 0; start < allowed.size(); start += 10) {
			pages.add(new Page(title, allowed.subList(start, Math.min(start + 10, allowed.size()))));
		}
	}

	/**
	 * Assembles every section for this source in a fixed order, which sets the page order show
	 * uses. Each call re-checks every permission through BlockMemoryPermissions.has or
	 * SearchCommands.canUse. The returned list is new per call and not shared.
	 */
	private static List<Page> pages(class_2168 source) {
		List<Page> pages = new ArrayList<>();
		// Doctor passes the literal true, so it is listed whatever the caller's permissions are.
		// Search is gated by SearchCommands.canUse instead of one permission string. With all 11
		// entries allowed this section needs two pages, the second holding only Doctor.
		addPages(pages, "Investigation", List.of(
				new Entry("Inspect", "/Blockmemory Inspect", "Inspect a block", BlockMemoryPermissions.has(source, "blockmemory.inspect")),
				new Entry("Context", "/Blockmemory Inspect Context [seconds] [radiusChunks]", "Nearby block context", BlockMemoryPermissions.has(source, "blockmemory.inspect")),
				new Entry("History", "/Blockmemory History [radius] [limit]", "Block history; radius in chunks", BlockMemoryPermissions.has(source, "blockmemory.history")),
				new Entry("Search", "/Blockmemory Search Help", "Combine investigation filters", SearchCommands.canUse(source)),
				new Entry("Player", "/Blockmemory Player <name> [timeWindow]", "Player activity summary", BlockMemoryPermissions.has(source, "blockmemory.player")),
				new Entry("Containers", "/Blockmemory Containers [x y z] [page]", "Item movements and recorded players", BlockMemoryPermissions.has(source, "blockmemory.investigation.view")),
				new Entry("Container summary", "/Blockmemory Containers Summary [time] [x y z]", "Deposits, withdrawals and net per player/item; default 24h", BlockMemoryPermissions.has(source, "blockmemory.investigation.view")),
				new Entry("Machine", "/Blockmemory Machine [x y z] [page]", "Recorded setting changes", BlockMemoryPermissions.has(source, "blockmemory.investigation.view")),
				new Entry("Journal", "/Blockmemory Journal [page]", "Browse item and setting records", BlockMemoryPermissions.has(source, "blockmemory.investigation.view")),
				new Entry("Scan", "/Blockmemory Scan [radius]", "Scan nearby chunks and write a report", BlockMemoryPermissions.has(source, "blockmemory.scan")),
				new Entry("Doctor", "/Blockmemory Doctor", "Check setup and write support reports", true)));
		// Entries that change an alert (claim, unclaim, archive, restore, delete) need the view
		// permission and the action's own permission together. A caller with claim but not view
		// sees none of them.
		addPages(pages, "Alerts", List.of(
				new Entry("Recent", "/Blockmemory Alerts", "Recent saved removal-burst alerts", BlockMemoryPermissions.has(source, "blockmemory.alerts.view")),
				new Entry("Inspect", "/Blockmemory Alerts Inspect <id>", "Details for an alert", BlockMemoryPermissions.has(source, "blockmemory.alerts.view")),
				new Entry("Claim", "/Blockmemory Alerts Claim <id>", "Claim a staff investigation", BlockMemoryPermissions.has(source, "blockmemory.alerts.view") && BlockMemoryPermissions.has(source, "blockmemory.alerts.claim")),
				new Entry("Unclaim", "/Blockmemory Alerts Unclaim <id>", "Release your claim", BlockMemoryPermissions.has(source, "blockmemory.alerts.view") && BlockMemoryPermissions.has(source, "blockmemory.alerts.claim")),
				new Entry("Archived", "/Blockmemory Alerts Archived", "Browse archived alerts", BlockMemoryPermissions.has(source, "blockmemory.alerts.view")),
				new Entry("Archive", "/Blockmemory Alerts Archive <id>", "Keep the record outside the active queue", BlockMemoryPermissions.has(source, "blockmemory.alerts.view") && BlockMemoryPermissions.has(source, "blockmemory.alerts.delete")),
				new Entry("Restore", "/Blockmemory Alerts Restore <id>", "Restore an archived alert", BlockMemoryPermissions.has(source, "blockmemory.alerts.view") && BlockMemoryPermissions.has(source, "blockmemory.alerts.delete")),
				new Entry("Delete", "/Blockmemory Alerts Delete <id> [Confirm]", "Archived only; confirmation within 60s", BlockMemoryPermissions.has(source, "blockmemory.alerts.view") && BlockMemoryPermissions.has(source, "blockmemory.alerts.delete"))));
		// Same pattern as alerts: view alone for browsing, view plus claim, review, note or delete
		// for each change. With all ten entries allowed, the section fills exactly one page.
		addPages(pages, "Incidents", List.of(
				new Entry("Recent", "/Blockmemory Incidents", "TNT and suffocation incidents", BlockMemoryPermissions.has(source, "blockmemory.incidents.view")),
				new Entry("Inspect", "/Blockmemory Incidents Inspect <id>", "Evidence and staff notes", BlockMemoryPermissions.has(source, "blockmemory.incidents.view")),
				new Entry("Claim", "/Blockmemory Incidents Claim <id>", "Claim an incident", BlockMemoryPermissions.has(source, "blockmemory.incidents.view") && BlockMemoryPermissions.has(source, "blockmemory.incidents.claim")),
				new Entry("Unclaim", "/Blockmemory Incidents Unclaim <id>", "Release your claim", BlockMemoryPermissions.has(source, "blockmemory.incidents.view") && BlockMemoryPermissions.has(source, "blockmemory.incidents.claim")),
				new Entry("Review", "/Blockmemory Incidents Review <id> <state>", "Set the review state", BlockMemoryPermissions.has(source, "blockmemory.incidents.view") && BlockMemoryPermissions.has(source, "blockmemory.incidents.review")),
				new Entry("Note", "/Blockmemory Incidents Note <id> <text>", "Add a staff note", BlockMemoryPermissions.has(source, "blockmemory.incidents.view") && BlockMemoryPermissions.has(source, "blockmemory.incidents.note")),
				new Entry("Archived", "/Blockmemory Incidents Archived", "Browse archived incidents", BlockMemoryPermissions.has(source, "blockmemory.incidents.view")),
				new Entry("Archive", "/Blockmemory Incidents Archive <id>", "Keep the record outside the active queue", BlockMemoryPermissions.has(source, "blockmemory.incidents.view") && BlockMemoryPermissions.has(source, "blockmemory.incidents.delete")),
				new Entry("Restore", "/Blockmemory Incidents Restore <id>", "Restore an archived incident", BlockMemoryPermissions.has(source, "blockmemory.incidents.view") && BlockMemoryPermissions.has(source, "blockmemory.incidents.delete")),
				new Entry("Delete", "/Blockmemory Incidents Delete <id> [Confirm]", "Archived only; confirmation within 60s", BlockMemoryPermissions.has(source, "blockmemory.incidents.view") && BlockMemoryPermissions.has(source, "blockmemory.incidents.delete"))));
		// Listing and inspecting areas needs only area.view. Adding a watched or suppressed area
		// needs area.manage, with no separate view check, so a caller with only manage sees just
		// the two add entries here.
		addPages(pages, "Saved areas", List.of(
				new Entry("Here", "/Blockmemory Area Here", "Saved areas at your position", BlockMemoryPermissions.has(source, "blockmemory.area.view")),
				new Entry("Inspect", "/Blockmemory Area Inspect <idOrName>", "Area details and bounds", BlockMemoryPermissions.has(source, "blockmemory.area.view")),
				new Entry("Preview", "/Blockmemory Area Preview <idOrName>", "Particle outline of an area", BlockMemoryPermissions.has(source, "blockmemory.area.view")),
				new Entry("Watched", "/Blockmemory Area Watch List", "List active watched areas", BlockMemoryPermissions.has(source, "blockmemory.area.view")),
				new Entry("Suppressed", "/Blockmemory Area Suppress List", "List active suppressed areas", BlockMemoryPermissions.has(source, "blockmemory.area.view")),
				new Entry("Add watch", "/Blockmemory Area Watch Add <name> <x1> <y1> <z1> <x2> <y2> <z2>", "Save a watched chunk/Y region", BlockMemoryPermissions.has(source, "blockmemory.area.manage")),
				new Entry("Add suppression", "/Blockmemory Area Suppress Add <name> <x1> <y1> <z1> <x2> <y2> <z2>", "Save a suppressed chunk/Y region", BlockMemoryPermissions.has(source, "blockmemory.area.manage"))));
		// Every editing entry here depends only on area.manage. A caller without it loses the
		// whole section, and the page numbers after it shift down by one.
		addPages(pages, "Area editing", List.of(
				new Entry("Rename", "/Blockmemory Area Rename <idOrName> <newName>", "Rename an existing area", BlockMemoryPermissions.has(source, "blockmemory.area.manage")),
				new Entry("Resize Pos1", "/Blockmemory Area Resize <idOrName> Pos1", "Use your position for the first corner", BlockMemoryPermissions.has(source, "blockmemory.area.manage")),
				new Entry("Resize Pos2", "/Blockmemory Area Resize <idOrName> Pos2", "Use your position for the other corner", BlockMemoryPermissions.has(source, "blockmemory.area.manage")),
				new Entry("Expand", "/Blockmemory Area Expand <idOrName> <chunks>", "Expand horizontally by chunks", BlockMemoryPermissions.has(source, "blockmemory.area.manage")),
				new Entry("Shrink", "/Blockmemory Area Shrink <idOrName> <chunks>", "Shrink horizontally by chunks", BlockMemoryPermissions.has(source, "blockmemory.area.manage")),
				new Entry("Remove watch", "/Blockmemory Area Watch Remove <idOrName>", "Archive a watched area", BlockMemoryPermissions.has(source, "blockmemory.area.manage")),
				new Entry("Remove suppression", "/Blockmemory Area Suppress Remove <idOrName>", "Archive a suppressed area", BlockMemoryPermissions.has(source, "blockmemory.area.manage"))));
		// Browsing archived areas needs area.view, while restoring and deleting need area.manage.
		// Both delete entries note a 60-second confirmation window.
		addPages(pages, "Archived areas", List.of(
				new Entry("Watched", "/Blockmemory Area Watch Archived", "List archived watched areas", BlockMemoryPermissions.has(source, "blockmemory.area.view")),
				new Entry("Suppressed", "/Blockmemory Area Suppress Archived", "List archived suppressed areas", BlockMemoryPermissions.has(source, "blockmemory.area.view")),
				new Entry("Restore watch", "/Blockmemory Area Watch Restore <id>", "Restore a watched area", BlockMemoryPermissions.has(source, "blockmemory.area.manage")),
				new Entry("Restore suppression", "/Blockmemory Area Suppress Restore <id>", "Restore a suppressed area", BlockMemoryPermissions.has(source, "blockmemory.area.manage")),
				new Entry("Delete watch", "/Blockmemory Area Watch Delete <id> [Confirm]", "Archived only; confirmation within 60s", BlockMemoryPermissions.has(source, "blockmemory.area.manage")),
				new Entry("Delete suppression", "/Blockmemory Area Suppress Delete <id> [Confirm]", "Archived only; confirmation within 60s", BlockMemoryPermissions.has(source, "blockmemory.area.manage"))));
		// Monitors is the only entry joined with ||, shown for either investigation.view or
		// investigation.manage. Prune journal needs both. The other monitor entries need manage
		// alone, and the journal entries need view alone.
		addPages(pages, "Journal tools", List.of(
				new Entry("Player records", "/Blockmemory Journal Player <nameOrUUID> [page]", "Actions recorded for that player", BlockMemoryPermissions.has(source, "blockmemory.investigation.view")),
				new Entry("Batch", "/Blockmemory Journal Batch <id> [page]", "Records from one captured operation", BlockMemoryPermissions.has(source, "blockmemory.investigation.view")),
				new Entry("Inspect", "/Blockmemory Journal Inspect <id>", "Full item, player and setting details", BlockMemoryPermissions.has(source, "blockmemory.investigation.view")),
				new Entry("Coverage", "/Blockmemory Journal Status", "Recording settings and capture gaps", BlockMemoryPermissions.has(source, "blockmemory.investigation.view")),
				new Entry("Export", "/Blockmemory Journal Export [limit]", "Write a JSON export", BlockMemoryPermissions.has(source, "blockmemory.investigation.view")),
				new Entry("Monitors", "/Blockmemory Monitor", "List monitored blocks", BlockMemoryPermissions.has(source, "blockmemory.investigation.view") || BlockMemoryPermissions.has(source, "blockmemory.investigation.manage")),
				new Entry("Add monitor", "/Blockmemory Monitor Add [x y z]", "Watch later changes at a block", BlockMemoryPermissions.has(source, "blockmemory.investigation.manage")),
				new Entry("Remove monitor", "/Blockmemory Monitor Remove [x y z]", "Stop monitoring a block", BlockMemoryPermissions.has(source, "blockmemory.investigation.manage")),
				new Entry("Fields", "/Blockmemory Monitor Fields [path]", "Inspect machine fields for configuration", BlockMemoryPermissions.has(source, "blockmemory.investigation.manage")),
				new Entry("Prune journal", "/Blockmemory Journal Prune <Preview|Confirm> <days>", "Preview first; confirm the same days within 60s", BlockMemoryPermissions.has(source, "blockmemory.investigation.view") && BlockMemoryPermissions.has(source, "blockmemory.investigation.manage"))));
		// Queue, audit and data entries each test a single permission. The three data entries all
		// hinge on data.manage, so they appear or disappear together.
		addPages(pages, "Staff queue and data", List.of(
				new Entry("Queue", "/Blockmemory Queue", "Pending staff work and claims", BlockMemoryPermissions.has(source, "blockmemory.queue")),
				new Entry("Audit", "/Blockmemory Audit", "Recent staff actions across dimensions", BlockMemoryPermissions.has(source, "blockmemory.audit.view")),
				new Entry("Audit staff", "/Blockmemory Audit Staff <nameOrUUID>", "Staff action history", BlockMemoryPermissions.has(source, "blockmemory.audit.view")),
				new Entry("Audit area", "/Blockmemory Audit Area <id>", "Staff actions for an area", BlockMemoryPermissions.has(source, "blockmemory.audit.view")),
				new Entry("Audit alert", "/Blockmemory Audit Alert <id>", "Staff actions for an alert", BlockMemoryPermissions.has(source, "blockmemory.audit.view")),
				new Entry("Audit incident", "/Blockmemory Audit Incident <id>", "Staff actions for an incident", BlockMemoryPermissions.has(source, "blockmemory.audit.view")),
				new Entry("Statistics", "/Blockmemory Data Stats", "Saved records and retention settings", BlockMemoryPermissions.has(source, "blockmemory.data.manage")),
				new Entry("Prune preview", "/Blockmemory Data Prune Preview", "Preview eligible data across dimensions", BlockMemoryPermissions.has(source, "blockmemory.data.manage")),
				new Entry("Prune", "/Blockmemory Data Prune [Confirm]", "Request first; confirm within 60s", BlockMemoryPermissions.has(source, "blockmemory.data.manage"))));
		// Every playback entry requires both visual.view and investigation.view, so the six appear
		// only as a group. Note and timezone entries test their own single permissions.
		addPages(pages, "Notes, playback and preferences", List.of(
				new Entry("Note", "/Blockmemory Note <text>", "Add a note to the looked-at block", BlockMemoryPermissions.has(source, "blockmemory.notes")),
				new Entry("Clear note", "/Blockmemory Clearnote", "Remove that block note", BlockMemoryPermissions.has(source, "blockmemory.notes")),
				new Entry("Timezone", "/Blockmemory Tz <zone>", "Set your timestamp timezone", BlockMemoryPermissions.has(source, "blockmemory.timezone")),
				new Entry("Clear timezone", "/Blockmemory Tzclear", "Use the server timezone again", BlockMemoryPermissions.has(source, "blockmemory.timezone")),
				new Entry("Start playback", "/Blockmemory Visual Start [minutes] [radius]", "Private markers; radius in blocks", BlockMemoryPermissions.has(source, "blockmemory.visual.view") && BlockMemoryPermissions.has(source, "blockmemory.investigation.view")),
				new Entry("Next", "/Blockmemory Visual Next", "Next recorded event", BlockMemoryPermissions.has(source, "blockmemory.visual.view") && BlockMemoryPermissions.has(source, "blockmemory.investigation.view")),
				new Entry("Previous", "/Blockmemory Visual Previous", "Previous recorded event", BlockMemoryPermissions.has(source, "blockmemory.visual.view") && BlockMemoryPermissions.has(source, "blockmemory.investigation.view")),
				new Entry("Play", "/Blockmemory Visual Play", "Advance through recorded events", BlockMemoryPermissions.has(source, "blockmemory.visual.view") && BlockMemoryPermissions.has(source, "blockmemory.investigation.view")),
				new Entry("Pause", "/Blockmemory Visual Pause", "Pause event playback", BlockMemoryPermissions.has(source, "blockmemory.visual.view") && BlockMemoryPermissions.has(source, "blockmemory.investigation.view")),
				new Entry("Stop", "/Blockmemory Visual Stop", "Remove your playback markers", BlockMemoryPermissions.has(source, "blockmemory.visual.view") && BlockMemoryPermissions.has(source, "blockmemory.investigation.view"))));
		// Page order follows the addPages calls above, and show's page count is this list's size.
		return pages;
	}
}
