/*
 * Drives the dashboards screens end to end through the App rule's helpers (start, drawer, open,
 * click, idle) and checks each outcome in the database through mDatabaseRepository. The private
 * helpers find a dashboard by name, list a dashboard's page names in rank order, save the editor's
 * name field, pick an item in a page's popup menu, search a view tree for a type, and count a
 * page's tiles from its JSON layout. Each UI step is followed by idle, so that queued work such as
 * a save finishes before the database is read.
 */
package no.fenvavex.android.bikecomputer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import no.fenvavex.android.bikecomputer.App;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.dashboard.PageLayout;
import no.fenvavex.android.bikecomputer.sql.DbDashboard;
import no.fenvavex.android.bikecomputer.sql.DbDashboardPage;
import no.fenvavex.android.bikecomputer.ui.dashboard.DashboardFragment;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1600dp")
public class DashboardsTest {
    @Rule
    public final App app = new App();

    /**
     * Linear search over every loaded dashboard; it returns null when no name matches, and the
     * delete check relies on that.
     */
    private DbDashboard dashboard(String name) {
        for (DbDashboard dashboard : app.activity.mDatabaseRepository.loadDashboards()) {
            if (dashboard.mName.equals(name))
                return dashboard;
        }
        return null;
    }

    /**
     * Names are listed after orderByRank, so indexes here follow rank order rather than load
     * order.
     */
    private ArrayList<String> pageNames(long dashboardId) {
        ArrayList<DbDashboardPage> pages = app.activity.mDatabaseRepository.loadDashboardPages(dashboardId);
        DbDashboardPage.orderByRank(pages);
        ArrayList<String> names = new ArrayList<>();
        for (DbDashboardPage page : pages)
            names.add(page.mName);
        return names;
    }

    /**
     * Needs an editor with input_name on screen; idle lets the save finish before callers read it
     * back.
     */
    private void save(String name) {
        ((EditText) app.view(R.id.input_name)).setText(name);
        shadowOf(app.activity).clickMenuItem(R.id.action_save);
        app.idle();
    }

    @Test
    public void dashboardsListedCreatedRenamedSetCurrentAndDeleted() {
        app.start();
        app.drawer(R.id.nav_dashboards);
        app.text("Default");
        app.click(R.id.fab);
        save("Race day");
        DbDashboard race = dashboard("Race day");
        assertNotNull(race);

        app.open("Race day");
        assertTrue(app.activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof DashboardFragment);
        app.click(R.id.add_page);
        // The page count is checked only after going back from the dashboard, and the added page
        // must then be its only page.
        app.activity.onBackPressed();
        app.idle();
        assertEquals(1, pageNames(race.mId).size());

        shadowOf(app.activity).clickMenuItem(R.id.action_setCurrent);
        app.idle();
        assertTrue(app.activity.isCurrentDashboard(race.mId));
        // Once the dashboard is current, its delete action is disabled in the toolbar.
        assertFalse(((Toolbar) app.view(R.id.toolbar)).getMenu().findItem(R.id.action_delete).isEnabled());
        // The training screen now shows its page.
        assertEquals(1, app.activity.mCurrentDashboardPages.size());

        shadowOf(app.activity).clickMenuItem(R.id.action_editDashboard);
        app.idle();
        save("Race");
        assertEquals("Race", app.activity.mDatabaseRepository.loadDashboard(race.mId).mName);

        app.activity.onBackPressed();
        app.idle();
        // Indoor is opened from the list by name; after the delete, the name lookup must return
        // null.
        app.open("Indoor");
        shadowOf(app.activity).clickMenuItem(R.id.action_delete);
        app.idle();
        assertEquals(null, dashboard("Indoor"));
    }

    /** Picks an item of the popup menu of the page at this place in the carousel. */
    private void pageMenu(int page, int item) {
        RecyclerView carousel = app.view(R.id.recyclerView);
        carousel.scrollToPosition(page);
        app.idle();
        // The carousel scrolls first so the holder at this position is bound, because
        // findViewHolderForAdapterPosition gives null for positions that are not laid out.
        carousel.findViewHolderForAdapterPosition(page).itemView.findViewById(R.id.page_menu).performClick();
        app.idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = find(popup.getContentView(), ListView.class);
        // The item index serves as both the position and the id of the clicked row in the popup's
        // ListView.
        items.performItemClick(null, item, item);
        app.idle();
    }

    /**
     * Depth-first search that returns the first view of the type in child order, counting the view
     * itself; it returns null when there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    @Test
    public void pagesDuplicatedRenamedDeletedAndReorderedAsShown() throws Exception {
        app.start();
        app.drawer(R.id.nav_dashboards);
        app.open("Default");
        long id = dashboard("Default").mId;

        // The popup: edit, rename, duplicate, delete.
        pageMenu(0, 2);
        // Duplicating the first page, Sensors, puts its copy directly after it.
        assertEquals("Sensors (copy)", pageNames(id).get(1));
        pageMenu(1, 1);
        EditText name = find(app.dialog().getWindow().getDecorView(), EditText.class);
        name.setText("Climbs");
        app.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle();
        assertEquals("Climbs", pageNames(id).get(1));
        pageMenu(1, 3);
        app.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle();
        // Item 3 on page 1 deletes Climbs after confirmation; 8 is the count from before the
        // duplicate, since one page was added and one removed.
        assertEquals(8, pageNames(id).size());

        // A drag from the first cell straight down to the first of the second row, in the 3-column
        // grid: the cells between move along, as the grid shows them.
        shadowOf(app.activity).clickMenuItem(R.id.action_reorderPages);
        app.idle();
        RecyclerView grid = app.view(R.id.recyclerView);
        ItemTouchHelper.Callback drag = App.touchCallback(grid);
        RecyclerView.ViewHolder first = grid.findViewHolderForAdapterPosition(0);
        // Moving position 0 onto 3 shifts pages 1 to 3 up by one, so the former second page,
        // Ghost, becomes first and Sensors lands fourth.
        drag.onMove(grid, first, grid.findViewHolderForAdapterPosition(3));
        app.idle();
        // clearView ends the drag as ItemTouchHelper does after a drop; the stored order is read
        // only after it.
        drag.clearView(grid, first);
        app.idle();
        ArrayList<String> shown = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); ++i)
            shown.add(((TextView) grid.getChildAt(i).findViewById(R.id.page_name)).getText().toString().replaceFirst("^\\d+\\. ", ""));
        assertEquals("Ghost", pageNames(id).get(0));
        assertEquals("Sensors", pageNames(id).get(3));
        // Cells show each name after a rank number such as "1. ", which is stripped above; only as
        // many cells as there are stored pages are compared.
        assertEquals(pageNames(id), shown.subList(0, pageNames(id).size()));
    }

    private int tileCount(long pageId) {
        int count = 0;
        // Parses the page's stored layout JSON and sums the tiles of every row.
        for (ArrayList<PageLayout.Tile> row : PageLayout.fromJson(app.activity.mDatabaseRepository.loadDashboardPage(pageId).mLayout).mRows)
            count += row.size();
        return count;
    }

    @Test
    public void pageEditorAddsATileFromThePickerAndDeletesOne() {
        app.start();
        app.drawer(R.id.nav_dashboards);
        app.open("Default");
        // Item 0 opens the editor for the first page, Sensors.
        pageMenu(0, 0);
        long pageId = pageId("Sensors");
        int tiles = tileCount(pageId);

        app.click(R.id.add_tile);
        View picker = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
        com.google.android.material.chip.ChipGroup categories = picker.findViewById(R.id.tile_picker_categories);
        // Chip 1 picks a category, and tapping the grid's first tile adds it to the page, so the
        // count goes up by one.
        categories.getChildAt(1).performClick();
        app.idle();
        RecyclerView grid = picker.findViewById(R.id.tile_picker_grid);
        grid.getChildAt(0).performClick();
        app.idle();
        assertEquals(tiles + 1, tileCount(pageId));

        View tile = null;
        // The tile view is matched by its class's simple name, and the first one shown is taken.
        for (View view : app.shown(View.class)) {
            if (view.getClass().getSimpleName().equals("TileHost")) {
                tile = view;
                break;
            }
        }
        tile.performClick();
        // Clicking a tile opens a dialog whose neutral button removes it, bringing the count back
        // to where it started.
        app.dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        app.idle();
        assertEquals(tiles, tileCount(pageId));
    }

    /**
     * Searches mCurrentDashboardPages; a missing name fails the test with that name in the
     * message.
     */
    private long pageId(String name) {
        for (DbDashboardPage page : app.activity.mCurrentDashboardPages) {
            if (page.mName.equals(name))
                return page.mId;
        }
        throw new AssertionError("No page " + name);
    }
}
