/*
 * Shows a rename prompt with the page's current name in a single-line field, set to select all on
 * focus. OK trims the input, uses "Page" when nothing is left, saves the page and reloads the
 * pages before calling onRenamed. Cancel leaves the page unchanged.
 */
package no.fenvavex.android.bikecomputer.ui.dashboardEdit;

import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import no.fenvavex.android.bikecomputer.MainActivity;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.dashboard.DashboardPageBuilder;
import no.fenvavex.android.bikecomputer.sql.DbDashboardPage;

/**
 * Rename dialog for a DbDashboardPage.
 *
 * onRenamed runs after the rename has been saved and the pages reloaded.
 */
public class RenamePageDialog {

    public static void show(MainActivity activity, DbDashboardPage page, Runnable onRenamed) {
        EditText input = new EditText(activity);
        input.setText(page.mName);
        input.setHint(R.string.editPage_pageNameHint);
        input.setSingleLine(true);
        input.setSelectAllOnFocus(true);

        // The field is indented 20 dp on both sides with 8 dp on top, converted to pixels by
        // DashboardPageBuilder.dp.
        int pad = DashboardPageBuilder.dp(activity, 20);
        FrameLayout container = new FrameLayout(activity);
        container.setPadding(pad, DashboardPageBuilder.dp(activity, 8), pad, 0);
        container.addView(input);

        new AlertDialog.Builder(activity)
                .setTitle(R.string.action_renamePage)
                .setView(container)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    String name = input.getText().toString().trim();
                    // Example: "  Climb " is saved as "Climb", and "   " trims to an empty string
                    // and becomes "Page".
                    page.mName = name.length() > 0 ? name : "Page";
                    activity.mDatabaseRepository.saveDashboardPage(page);
                    // Reloads after the save so the activity's current pages include the new name
                    // before onRenamed runs.
                    activity.loadCurrentDashboardPages();
                    onRenamed.run();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

}
