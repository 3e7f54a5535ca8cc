/*
 * Builds the dashboard's Android view tree from a PageLayout, for live pages and for previews.
 * buildPageContent stacks the layout's rows in a PageContentLayout. A full-height tile alone in
 * its row takes the remaining height, other rows share width by span weight, and a stop and lap
 * controls row comes last. A live page without a full-height tile is wrapped in a scroll view that
 * passes the content its viewport height before measuring. createTile turns each tile type into a
 * view, binds sample data in preview mode, and falls back to a text tile for unknown types.
 */
package no.fenvavex.android.bikecomputer.dashboard;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import no.fenvavex.android.bikecomputer.MainActivity;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.ghost.ElevationView2;
import no.fenvavex.android.bikecomputer.ghost.GhostElevationView;
import no.fenvavex.android.bikecomputer.ghost.GhostFinishView;
import no.fenvavex.android.bikecomputer.ghost.GhostRaceView;
import no.fenvavex.android.bikecomputer.ui.views.GoogleMapView;
import no.fenvavex.android.bikecomputer.ui.views.LapButtonView;
import no.fenvavex.android.bikecomputer.ui.views.OpenStreetMapView;
import no.fenvavex.android.bikecomputer.ui.views.SensorValueView;
import no.fenvavex.android.bikecomputer.ui.views.StopButtonView;
import no.fenvavex.android.bikecomputer.ui.views.UserView;
import no.fenvavex.android.bikecomputer.ui.views.tiles.ClimbTileView;
import no.fenvavex.android.bikecomputer.ui.views.tiles.QuadTileView;
import no.fenvavex.android.bikecomputer.ui.views.tiles.RouteProgressTileView;
import no.fenvavex.android.bikecomputer.ui.views.tiles.TileFrame;
import no.fenvavex.android.bikecomputer.ui.views.tiles.TrainerControlTileView;
import no.fenvavex.android.bikecomputer.ui.views.tiles.TrainerStatusTileView;
import no.fenvavex.android.bikecomputer.ui.views.tiles.TrainerTargetTileView;
import no.fenvavex.android.bikecomputer.ui.views.tiles.TrainerTileView;

public class DashboardPageBuilder
{
    public static View buildPageView(MainActivity activity, PageLayout layout)
    {
        // Pages with a full-height tile skip the scroll view; a ScrollView measures its child
        // without a height limit, which a zero-height weighted tile cannot fill.
        LinearLayout v = buildPageContent(activity, layout, false);

        if (layout.hasFullHeightTile())
        {
            return v;
        }

        PageScrollView scrollView = new PageScrollView(activity);
        // Stretches short content to at least the visible height.
        scrollView.setFillViewport(true);
        scrollView.setBackgroundColor(Color.BLACK);
        scrollView.addView(v, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        return scrollView;
    }


    /**
     * Previews are never wrapped in a scroll view, whatever the layout.
     */
    public static View buildPreviewView(MainActivity activity, PageLayout layout)
    {
        return buildPageContent(activity, layout, true);
    }


    private static LinearLayout buildPageContent(MainActivity activity, PageLayout layout, boolean preview)
    {
        PageContentLayout v = new PageContentLayout(activity);
        v.setBackgroundColor(Color.BLACK);

        for (int r = 0; r < layout.mRows.size(); r++)
        {
            ArrayList<PageLayout.Tile> row = layout.mRows.get(r);

            // Only a full-height tile alone in its row gets height 0 with weight 1 and takes the
            // height the other rows leave; a full-height tile that shares a row goes through
            // buildRow like any other tile.
            if (row.size() == 1 && row.get(0).isFullHeight())
            {
                View tile = createTile(activity, row.get(0), preview);
                tile.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
                v.addView(tile);
            }
            else
            {
                v.addView(buildRow(activity, row, preview));
            }
        }

        // The controls row is always added last and registered as the trailing view, in previews
        // too.
        View controls = buildControlsRow(activity);
        v.setTrailingView(controls);
        v.addView(controls);

        return v;
    }

    private static View buildRow(MainActivity activity, ArrayList<PageLayout.Tile> row, boolean preview)
    {
        LinearLayout ll = new LinearLayout(activity);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setGravity(Gravity.CENTER_VERTICAL);

        // The 1 dp margin is applied on every side, so neighbouring tiles end up 2 dp apart.
        int margin = dp(activity, 1);

        for (int c = 0; c < row.size(); c++)
        {
            View tile = createTile(activity, row.get(c), preview);

            // Width 0 with the span as weight shares the row width by span. Example: spans 1 and 2
            // give one third and two thirds, less margins.
            float span = row.get(c).rowSpan();
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, span);
            lp.setMargins(margin, margin, margin, margin);

            ll.addView(tile, lp);
        }

        // A blank weighted filler takes up the unused span. With two span-1 tiles and an empty
        // span of 2, the total weight is 4, so each tile gets a quarter of the row.
        int emptySpan = PageLayout.emptySpan(row);

        if (emptySpan > 0)
        {
            LinearLayout.LayoutParams ph = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, emptySpan);
            ll.addView(new View(activity), ph);
        }

        return ll;
    }


    public static View buildControlsRow(MainActivity activity)
    {
        LinearLayout ll = new LinearLayout(activity);
        ll.setOrientation(LinearLayout.HORIZONTAL);

        StopButtonView stopButton = new StopButtonView(activity, null);
        LapButtonView lapButton = new LapButtonView(activity, null);

        // Stop and lap buttons split the row equally.
        ll.addView(stopButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f));
        ll.addView(lapButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f));

        return ll;
    }


    public static View createPreviewTile(MainActivity activity, PageLayout.Tile tile)
    {
        return createTile(activity, tile, true);
    }


    private static View createTile(MainActivity activity, PageLayout.Tile tile, boolean preview)
    {
        // In preview a full-height tile becomes a TilePreviewView built from its type, and this
        // check comes before every other type.
        if (preview && tile.isFullHeight())
        {
            return new TilePreviewView(activity, tile.mType);
        }

        // Sensor tiles are matched by isSensor, not by a type string, and ahead of all named
        // types.
        if (tile.isSensor())
        {
            SensorValueView view = new SensorValueView(activity, null);
            view.setSensorType(tile.mSensor);
            view.setLabel(tile.mLabel);
            view.setUnitValue("n/a");
            view.setUnitLabel(tile.mUnit);
            view.setUnitFormat(tile.mFormat);
            view.setUnitScale(tile.mScale);
            view.setHistoryDisplay(tile.mDisplay);

            // An average of 0 or less is not passed to the view.
            if (tile.mAvg > 0)
            {
                view.setHistoryAverage(tile.mAvg);
            }

            view.setIcon(PageLayout.createIcon(activity, tile));
            view.setBackground(PageLayout.createBackground(activity, tile));
            view.setSecondSensor(tile.mSensor2);
            view.setStyle(tile.style(), tile.mWindow);

            if (preview)
            {
                // Preview fills the view with the sample series and this tile's sample values.
                view.bindPreview(SampleSeries.get(), 0, SampleValues.get(tile));
            }

            return view;
        }

        if ("user".equals(tile.mType))
        {
            UserView view = new UserView(activity, null);
            view.setBackground(PageLayout.createBackground(activity, tile));

            if (preview)
            {
                view.bindPreview();
            }
            else
            {
                // Only the live view gets this id, so a preview never carries it.
                view.setId(R.id.dashboard_user_view);
            }

            return view;
        }

        if ("ghost_race".equals(tile.mType))
        {
            GhostRaceView view = new GhostRaceView(activity, null);
            view.setBackground(PageLayout.createBackground(activity, tile));
            return view;
        }

        if ("ghost_finish".equals(tile.mType))
        {
            GhostFinishView view = new GhostFinishView(activity, null);
            view.setBackground(PageLayout.createBackground(activity, tile));
            return view;
        }

        // Map tiles get no background from the tile.
        if ("map_google".equals(tile.mType))
        {
            return new GoogleMapView(activity, null);
        }

        if ("map_osm".equals(tile.mType))
        {
            return new OpenStreetMapView(activity, null);
        }

        if ("elevation".equals(tile.mType))
        {
            // Elevation views get their fixed ids in preview mode as well.
            ElevationView2 view = new ElevationView2(activity);
            view.setId(R.id.dashboard_elevation_view);
            return view;
        }

        if ("ghost_elevation".equals(tile.mType))
        {
            GhostElevationView view = new GhostElevationView(activity);
            view.setId(R.id.dashboard_ghost_elevation_view);
            return view;
        }

        if ("quad".equals(tile.mType))
        {
            // Quad, climb, route progress and trainer views are wrapped in a TileFrame that
            // carries the background instead of the view itself.
            QuadTileView view = new QuadTileView(activity, tile.mCells);

            if (preview)
            {
                view.bindPreview();
            }

            return new TileFrame(activity, view, PageLayout.createBackground(activity, tile));
        }

        if ("climb".equals(tile.mType))
        {
            ClimbTileView view = new ClimbTileView(activity);

            if (preview)
            {
                view.bindPreview(SampleSeries.get(), 0);
            }

            return new TileFrame(activity, view, PageLayout.createBackground(activity, tile));
        }

        if ("route_progress".equals(tile.mType))
        {
            RouteProgressTileView view = new RouteProgressTileView(activity);

            if (preview)
            {
                view.bindPreview();
            }

            return new TileFrame(activity, view, PageLayout.createBackground(activity, tile));
        }

        // Trainer tiles are tested after all named types.
        if (tile.isTrainer())
        {
            TrainerTileView view = createTrainerView(activity, tile.mType);

            if (preview)
            {
                view.bindPreview(TrainerTileView.sampleStatus());
            }

            return new TileFrame(activity, view, PageLayout.createBackground(activity, tile));
        }

        // Any type not matched above becomes a text tile naming the type instead of failing.
        return createUnsupportedTile(activity, tile);
    }


    private static TrainerTileView createTrainerView(MainActivity activity, String type)
    {
        if ("trainer_control".equals(type))
            return new TrainerControlTileView(activity);

        if ("trainer_target".equals(type))
            return new TrainerTargetTileView(activity);

        // Any trainer type other than control or target, trainer_status included, gets the status
        // view.
        return new TrainerStatusTileView(activity);
    }


    private static View createUnsupportedTile(MainActivity activity, PageLayout.Tile tile)
    {
        TextView tv = new TextView(activity);
        tv.setText(activity.getString(R.string.tile_unsupported, tile.mType));
        tv.setTextColor(activity.getColor(R.color.sensorTileLabel));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(dp(activity, 12), 0, dp(activity, 12), 0);
        // The minimum height keeps an unsupported tile as tall as a normal tile in its row.
        tv.setMinHeight(activity.getResources().getDimensionPixelSize(R.dimen.dashboard_tile_height));
        tv.setBackground(PageLayout.createBackground(activity, tile));
        return tv;
    }


    public static String tileLabel(PageLayout.Tile tile)
    {
        // Sensor tiles use their own label; other tiles use the label of their type.
        return tile.isSensor() ? tile.mLabel : tileLabel(tile.mType);
    }


    public static String tileLabel(String type)
    {
        if ("sensor".equals(type)) return "Sensor";
        if ("user".equals(type)) return "User";
        if ("ghost_race".equals(type)) return "Ghost race";
        if ("ghost_finish".equals(type)) return "Ghost finish";
        if ("map_google".equals(type)) return "Google map";
        if ("map_osm".equals(type)) return "OpenStreetMap";
        if ("elevation".equals(type)) return "Elevation chart";
        if ("ghost_elevation".equals(type)) return "Ghost elevation";
        if ("quad".equals(type)) return "Quad";
        if ("climb".equals(type)) return "Climb";
        if ("route_progress".equals(type)) return "Route progress";
        if ("trainer_control".equals(type)) return "Trainer control";
        if ("trainer_target".equals(type)) return "Power vs target";
        if ("trainer_status".equals(type)) return "Trainer status";
        // Unknown types are returned unchanged, so a null type gives null.
        return type;
    }


    public static int trainingPageWidth(MainActivity activity)
    {
        View container = activity.findViewById(R.id.container);

        // A width of 0 means the container has not been laid out yet, so the screen width is used
        // instead.
        if (container != null && container.getWidth() > 0)
            return container.getWidth();

        return activity.getResources().getDisplayMetrics().widthPixels;
    }


    public static int trainingViewportHeight(MainActivity activity)
    {
        View container = activity.findViewById(R.id.container);

        if (container != null && container.getHeight() > 0)
            return container.getHeight();

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();

        // Before layout the height is estimated as the screen height less 64 dp; for example, 2400
        // px at density 2.625 gives 2400 − 168 = 2232.
        return metrics.heightPixels - dp(activity, 64);
    }


    public static int dp(Context context, int dp)
    {
        float scale = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 1 dp at density 2.625 is 2.625 and becomes 3, and 12 dp is
        // 31.5 and becomes 32.
        return Math.round(dp * scale);
    }


    /**
     * Scroll view that tells the page content how tall the visible area is.
     */
    private static class PageScrollView extends ScrollView
    {
        PageScrollView(Context context)
        {
            super(context);
        }


        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            View child = getChildAt(0);

            if (child instanceof PageContentLayout)
            {
                // This has to run before super.onMeasure, which measures the child. A spec of 2000
                // px with 16 px top and bottom padding reports 1968.
                int viewportHeight = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
                ((PageContentLayout) child).setViewportHeight(viewportHeight);
            }

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
