/*
 * Holds one dashboard page as rows of tiles and converts it to and from JSON. Each tile is a
 * sensor readout, a quad of four sensor cells, or another widget picked by its type string.
 * fromJson reads the stored object and gives each full-height tile a row of its own. insertTile,
 * removeTile, findTile and indexOf then edit or search mRows. toJson writes the layout back on top
 * of a copy of the object that was read, so keys this class does not model are kept. Static
 * per-sensor tables give new or unlabelled sensor tiles their label, unit, format and scale, and
 * the tile's bg and sensor pick its Android background and icon.
 */
package no.fenvavex.android.bikecomputer.dashboard;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import no.fenvavex.android.bikecomputer.MyLog;
import no.fenvavex.android.bikecomputer.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageLayout {
    public static final String TYPE_SENSOR = "sensor";
    public static final String TYPE_QUAD = "quad";
    public static final String TYPE_ELEVATION = "elevation";
    public static final String TYPE_CLIMB = "climb";
    public static final String TYPE_GHOST_ELEVATION = "ghost_elevation";
    public static final String TYPE_MAP_GOOGLE = "map_google";
    public static final String TYPE_MAP_OSM = "map_osm";
    public static final String TYPE_ROUTE_PROGRESS = "route_progress";
    public static final String TYPE_GHOST_RACE = "ghost_race";
    public static final String TYPE_GHOST_FINISH = "ghost_finish";
    public static final String TYPE_USER = "user";
    public static final String TYPE_TRAINER_CONTROL = "trainer_control";
    public static final String TYPE_TRAINER_TARGET = "trainer_target";
    public static final String TYPE_TRAINER_STATUS = "trainer_status";

    /**
     * fromJson always gives a quad exactly QUAD_CELLS cells; COLUMNS_PER_ROW is the width of a row
     * in span units, the limit that insertTile checks.
     */
    public static final int QUAD_CELLS = 4;
    public static final int COLUMNS_PER_ROW = 2;

    public static final String BG_DEFAULT = "default";
    public static final String BG_TRAINING = "training";
    public static final String BG_LAP = "lap";
    public static final String BG_AVG30 = "avg30";

    public static final String FORMAT_TIME = "TIME";
    public static final String FORMAT_GAP = "GAP";

    /**
     * Mutable holder for one tile, with public fields edited in place. Tile does not override
     * equals, so the lookups in PageLayout that go through List.indexOf and List.remove match by
     * object identity.
     */
    public static class Tile {
        public String mType = TYPE_SENSOR;
        // sensor-only fields (ignored for non-sensor types)
        public String mSensor = "HEARTRATE";
        public String mDisplay = "CURRENT";
        public int mAvg = 0; // recent window in seconds, only for AVERAGE
        public String mLabel = "";
        public String mUnit = "";
        /**
         * Either a printf pattern or one of the FORMAT_TIME / FORMAT_GAP markers taken from the
         * default table.
         */
        public String mFormat = "%.1f";
        /**
         * Factor from the default table, for example 3.6 for the speed sensors, 100 for grade and
         * balance and 1/1000 for distances shown in km.
         */
        public float mScale = 1.0f;
        public String mBg = BG_DEFAULT;
        public int mSpan = 1; // columns this tile spans within its row (2 = full width)
        public String mStyle = TileStyle.VALUE.mId; // visual style (see TileStyle)
        /**
         * Clamped to zero or more on load and written only when positive, so 0 means the key is
         * left out.
         */
        public int mWindow = 0;
        /**
         * Null means unset; toJsonTile also treats an empty string as unset and drops the key.
         */
        public String mSensor2 = null;
        /**
         * The JSON object this tile was read from. toJsonTile starts from a shallow copy of it, so
         * keys not modelled here survive a load and save. It is null for tiles made in code.
         */
        JSONObject mStored;
        /**
         * Used only when the type is quad; other types keep an empty list that is never written.
         */
        public ArrayList<Tile> mCells = new ArrayList<>();

        public Tile() {
        }

        public Tile(String type) {
            mType = type;
        }

        public boolean isSensor() {
            return TYPE_SENSOR.equals(mType);
        }

        public boolean isQuad() {
            return TYPE_QUAD.equals(mType);
        }

        public boolean hasBackgroundChoice() {
            return isSensor() || isQuad()
                    || TYPE_CLIMB.equals(mType) || TYPE_ROUTE_PROGRESS.equals(mType)
                    || isTrainer();
        }

        public boolean isTrainer() {
            return TYPE_TRAINER_CONTROL.equals(mType) || TYPE_TRAINER_TARGET.equals(mType)
                    || TYPE_TRAINER_STATUS.equals(mType);
        }

        /**
         * Falls back to VALUE when the stored style cannot show mSensor, but leaves mStyle as it
         * is, so the choice is still saved.
         */
        public TileStyle style() {
            TileStyle style = TileStyle.fromId(mStyle);
            return style.supports(mSensor) ? style : TileStyle.VALUE;
        }

        public boolean isFullHeight() {
            return TYPE_ELEVATION.equals(mType) || TYPE_GHOST_ELEVATION.equals(mType)
                    || TYPE_MAP_GOOGLE.equals(mType) || TYPE_MAP_OSM.equals(mType);
        }

        // span used for row layout: full-height tiles count as the whole row, so each one
        // gets its own row and is not grouped with other tiles
        public int rowSpan() {
            // Full-height tiles count as 2 whatever mSpan says. Other tiles count at least 1, so a
            // stored span of 0 or less takes one column. A stored span above 2 is not capped here.
            return isFullHeight() ? COLUMNS_PER_ROW : Math.max(1, mSpan);
        }

        /**
         * Deep copy of the cells, so editing a copied quad leaves the original alone. mStored is
         * shared, which is harmless because it is only read through storedCopy.
         */
        public Tile copy() {
            Tile copy = new Tile();
            copy.mType = mType;
            copy.mSensor = mSensor;
            copy.mDisplay = mDisplay;
            copy.mAvg = mAvg;
            copy.mLabel = mLabel;
            copy.mUnit = mUnit;
            copy.mFormat = mFormat;
            copy.mScale = mScale;
            copy.mBg = mBg;
            copy.mSpan = mSpan;
            copy.mStyle = mStyle;
            copy.mWindow = mWindow;
            copy.mSensor2 = mSensor2;
            copy.mStored = mStored;
            for (Tile cell : mCells) {
                copy.mCells.add(cell.copy());
            }
            return copy;
        }
    }

    /**
     * Keyed by sensor id and filled once in the static block. A lookup of an unknown key returns
     * null, and every caller has its own fallback for that.
     */
    private static final HashMap<String, String> DefaultLabels = new HashMap<>();
    private static final HashMap<String, String> DefaultUnits = new HashMap<>();
    private static final HashMap<String, String> DefaultFormats = new HashMap<>();
    private static final HashMap<String, Float> DefaultScales = new HashMap<>();

    static {
        // Each entry goes through addSensor, which writes all four maps together, so a sensor id
        // is in every table or in none.
        addSensor("HEARTRATE", "Heart rate", "bpm", "%.0f", 1.0f);
        addSensor("POWER", "Power", "watt", "%.0f", 1.0f);
        addSensor("POWER_ZERO", "Power", "watt", "%.0f", 1.0f);
        addSensor("PEDAL_POWER_BALANCE", "Power balance", "%", "%.1f", 100f);
        addSensor("GPS_SPEED", "Speed", "kmh", "%.1f", 3.6f);
        addSensor("WHEEL_SPEED", "Wheel speed", "kmh", "%.1f", 3.6f);
        addSensor("CADENCE", "Cadence", "rpm", "%.0f", 1.0f);
        addSensor("CADENCE_ZERO", "Cadence", "rpm", "%.0f", 1.0f);
        addSensor("RUNNING_CADENCE", "Running cadence", "spm", "%.0f", 1.0f);
        addSensor("GPS_ELEVATION", "Elevation", "m", "%.0f", 1.0f);
        addSensor("BAROMETRIC_ELEVATION", "Pressure elevation", "m", "%.0f", 1.0f);
        addSensor("TRAINING_DISTANCE", "Distance (Training)", "km", "%.1f", 1.0f / 1000.0f);
        addSensor("LAP_DISTANCE", "Distance (Lap)", "km", "%.1f", 1.0f / 1000.0f);
        addSensor("TRAINING_DURATION", "Duration (Training)", "", FORMAT_TIME, 1.0f);
        addSensor("LAP_DURATION", "Duration (Lap)", "", FORMAT_TIME, 1.0f);
        addSensor("TRAINING_ELAPSED_TIME", "Elapsed Time (Training)", "", FORMAT_TIME, 1.0f);
        addSensor("LAP_ELAPSED_TIME", "Elapsed Time (Lap)", "", FORMAT_TIME, 1.0f);
        addSensor("CLOCK", "Clock", "", FORMAT_TIME, 1.0f);
        addSensor("CALORIES", "Calories burned", "kcal", "%.0f", 1.0f);
        addSensor("TRAINING_ELEVATION_GAIN", "Elevation gain (Training)", "m", "%.0f", 1.0f);
        addSensor("TRAINING_ELEVATION_LOSS", "Elevation loss (Training)", "m", "%.0f", 1.0f);
        addSensor("LAP_ELEVATION_GAIN", "Elevation gain (Lap)", "m", "%.0f", 1.0f);
        addSensor("LAP_ELEVATION_LOSS", "Elevation loss (Lap)", "m", "%.0f", 1.0f);
        addSensor("GRADE5", "Grade", "%", "%.1f", 100f);
        addSensor("GRADE10", "Grade (10s)", "%", "%.1f", 100f);
        addSensor("GRADE15", "Grade (15s)", "%", "%.1f", 100f);
        addSensor("TEMPERATURE", "Temperature", "°C", "%.1f", 1.0f);
        addSensor("HUMIDITY", "Humidity", "%", "%.1f", 100f);
        addSensor("BAROMETRIC_PRESSURE", "Pressure", "hPa", "%.0f", 1.0f);
        addSensor("BAROMETRIC_PRESSURE_AT_SEALEVEL", "Pressure @ sea", "hPa", "%.0f", 1.0f);
        addSensor("GPS_SATELLITES", "Satellites", "", "%.0f", 1.0f);
        addSensor("GPS_ACCURACY", "Accuracy", "m", "%.0f", 1.0f);
        addSensor("GPS_BEARING", "Bearing", "°", "%.0f", 1.0f);
        addSensor("BATTERY_CURRENT", "Battery current", "ma", "%.0f", 1.0f);
        addSensor("BATTERY_CAPACITY", "Battery capacity", "mah", "%.0f", 1.0f);
        addSensor("BATTERY_TIME_LEFT", "Battery time left", "", FORMAT_TIME, 1.0f);
        addSensor("BATTERY_CAPACITY_PERCENTAGE", "Battery level", "%", "%.0f", 1.0f);
        addSensor("STEP_COUNTER", "Step counter (Training)", "steps", "%.0f", 1.0f);
        addSensor("DEBUG_VALUE", "Debug value", "", "%.1f", 1.0f);
        addSensor("GHOST_GAP", "Ghost gap", "", FORMAT_GAP, 1.0f);
        addSensor("VAM", "VAM", "m/h", "%.0f", 1.0f);
        addSensor("TRAINER_TARGET_POWER", "Target power", "watt", "%.0f", 1.0f);
        addSensor("TRAINER_TARGET_GRADE", "Target grade", "%", "%.1f", 100f);
        addSensor("TRAINER_RESISTANCE", "Trainer resistance", "", "%.0f", 1.0f);
        addSensor("POWER_TARGET_DELTA", "Power vs target", "watt", "%+.0f", 1.0f);
        addSensor("POWER_PER_KG", "W/kg (3s)", "W/kg", "%.2f", 1.0f);
    }

    /**
     * A second call with the same key overwrites the earlier entry in all four maps.
     */
    private static void addSensor(String key, String label, String unit, String format, float unitMultiplier) {
        DefaultLabels.put(key, label);
        DefaultUnits.put(key, unit);
        DefaultFormats.put(key, format);
        DefaultScales.put(key, unitMultiplier);
    }

    // Tiles grouped by row
    public final ArrayList<ArrayList<Tile>> mRows = new ArrayList<>();
    /**
     * Saved only when positive; 0 means no seed key in the JSON.
     */
    public int mSeed = 0;
    /**
     * Root object from the last fromJson. toJson copies it so unknown top-level keys come back
     * out.
     */
    private JSONObject mStored;

    /**
     * Full-height types keep mSpan 1, but rowSpan still gives them a row of their own. Climb,
     * route progress, trainer control and trainer target start at full width, while trainer status
     * does not.
     */
    public static Tile createTile(String type) {
        Tile tile = new Tile(type);
        if (tile.isSensor()) {
            applySensorDefaults(tile);
        } else if (tile.isQuad()) {
            tile.mCells = defaultQuadCells();
        }
        if (TYPE_CLIMB.equals(type) || TYPE_ROUTE_PROGRESS.equals(type)
                || TYPE_TRAINER_CONTROL.equals(type) || TYPE_TRAINER_TARGET.equals(type)) {
            tile.mSpan = 2;
        }
        return tile;
    }

    /**
     * Takes every default from the tables for the given sensor; an id that is not in the tables
     * gets the fallbacks in applySensorDefaults.
     */
    public static Tile createSensorTile(String sensor) {
        Tile tile = new Tile(TYPE_SENSOR);
        tile.mSensor = sensor;
        applySensorDefaults(tile);
        return tile;
    }

    /**
     * Builds new tiles on each call, so callers may change or keep the list. The power cell is a 3
     * s average, and relabelling turns "Power" plus suffix " (3s)" into "Power (3s)".
     */
    public static ArrayList<Tile> defaultQuadCells() {
        ArrayList<Tile> cells = new ArrayList<>();
        cells.add(createSensorTile("HEARTRATE"));
        Tile power = createSensorTile("POWER_ZERO");
        power.mDisplay = "AVERAGE";
        power.mAvg = 3;
        // Needed because createSensorTile labelled the cell as CURRENT before the display mode was
        // changed.
        applyDisplayLabel(power);
        cells.add(power);
        cells.add(createSensorTile("GPS_SPEED"));
        cells.add(createSensorTile("CADENCE_ZERO"));
        return cells;
    }

    /**
     * Overwrites unit, format, scale and label, even values the user chose. For an unknown sensor
     * it sets "", "%.1f", 1.0 and the raw sensor id as the label.
     */
    public static void applySensorDefaults(Tile tile) {
        String unit = DefaultUnits.get(tile.mSensor);
        tile.mUnit = unit != null ? unit : "";
        String format = DefaultFormats.get(tile.mSensor);
        tile.mFormat = format != null ? format : "%.1f";
        Float scale = DefaultScales.get(tile.mSensor);
        tile.mScale = scale != null ? scale : 1.0f;
        applyDisplayLabel(tile);
    }

    // label is the sensor's default name plus a suffix for the display mode;
    // CURRENT gets no suffix, windowed averaging gets "(Ns)", derived displays get their name
    public static void applyDisplayLabel(Tile tile) {
        tile.mLabel = defaultLabel(tile);
    }

    /**
     * Examples: HEARTRATE with TRAINING_MAX gives "Heart rate (max)"; TRAINING_DISTANCE with
     * AVERAGE stays "Distance (Training)" because its base already has a parenthesis; an unknown
     * id comes back as the id with no suffix.
     */
    public static String defaultLabel(Tile tile) {
        String base = DefaultLabels.get(tile.mSensor);
        if (base == null) {
            return tile.mSensor;
        }
        // labels with parentheses already carry their qualifier
        if (base.contains("(")) {
            return base;
        }
        return base + displaySuffix(tile.mDisplay, tile.mAvg);
    }

    /**
     * AVERAGE with avg 0 gives the same " (avg)" as TRAINING_AVERAGE. CURRENT, null and any mode
     * not listed give no suffix.
     */
    private static String displaySuffix(String display, int avg) {
        if ("AVERAGE".equals(display)) {
            return avg > 0 ? " (" + avg + "s)" : " (avg)";
        } else if ("LAP_AVERAGE".equals(display)) {
            return " (lap avg)";
        } else if ("TRAINING_AVERAGE".equals(display)) {
            return " (avg)";
        } else if ("TRAINING_MAX".equals(display)
                || "LAP_MAX".equals(display)) {
            return " (max)";
        } else if ("TRAINING_MIN".equals(display)
                || "LAP_MIN".equals(display)) {
            return " (min)";
        } else if ("TRAINING_TOTAL".equals(display)
                || "LAP_TOTAL".equals(display)) {
            return " (total)";
        }
        return "";
    }

    /**
     * Returns the bare table label with no display suffix; an unknown id comes back unchanged.
     */
    public static String sensorDisplayName(String sensor) {
        String name = DefaultLabels.get(sensor);
        return name != null ? name : sensor;
    }

    // picker-only names; POWER_ZERO / CADENCE_ZERO duplicate their non-zero twin's name
    public static String sensorPickerName(String sensor) {
        if ("POWER_ZERO".equals(sensor)) {
            return "Power (incl. zeros)";
        } else if ("CADENCE_ZERO".equals(sensor)) {
            return "Cadence (incl. zeros)";
        }
        return sensorDisplayName(sensor);
    }

    /**
     * Returns the stored element that equals target, which by identity is target itself, or null
     * when no row holds it. This makes it a membership test.
     */
    public Tile findTile(Tile target) {
        for (int i = 0; i < mRows.size(); i++) {
            int idx = mRows.get(i).indexOf(target);
            if (idx >= 0) {
                return mRows.get(i).get(idx);
            }
        }
        return null;
    }

    /**
     * Returns {row, column} of the first match, or null; the array is new on each call.
     */
    public int[] indexOf(Tile target) {
        for (int i = 0; i < mRows.size(); i++) {
            int idx = mRows.get(i).indexOf(target);
            if (idx >= 0) {
                return new int[] { i, idx };
            }
        }
        return null;
    }

    /**
     * Removes only the first match and returns straight away, so the shift caused by deleting an
     * emptied row never reaches the loop. Rows are never left empty.
     */
    public boolean removeTile(Tile target) {
        for (int i = 0; i < mRows.size(); i++) {
            if (mRows.get(i).remove(target)) {
                if (mRows.get(i).size() == 0) {
                    mRows.remove(i);
                }
                return true;
            }
        }
        return false;
    }

    public int totalSpan(ArrayList<Tile> row) {
        return spanOf(row);
    }

    /**
     * Clamped at 0 so an overfull row does not report negative room. For example, a row holding a
     * stored span of 3 reports 0.
     */
    public static int emptySpan(ArrayList<Tile> row) {
        return Math.max(0, COLUMNS_PER_ROW - spanOf(row));
    }

    private static int spanOf(ArrayList<Tile> row) {
        int total = 0;
        for (int i = 0; i < row.size(); i++) {
            total += row.get(i).rowSpan();
        }
        return total;
    }

    // Append at the end: a tile whose spans still fit the current last row shares it,
    // otherwise it starts a row of its own
    public void insertTile(Tile tile) {
        // Example: the last row holds one span-1 sensor, so a span-1 tile gives 1 + 1 = 2, which
        // fits and is appended. A climb tile gives 1 + 2 = 3 and starts a new row. Since
        // full-height tiles count as 2, nothing ever joins their row and they never join another.
        if (mRows.size() == 0 || totalSpan(mRows.get(mRows.size() - 1)) + tile.rowSpan() > COLUMNS_PER_ROW) {
            ArrayList<Tile> newRow = new ArrayList<>();
            newRow.add(tile);
            mRows.add(newRow);
        } else {
            mRows.get(mRows.size() - 1).add(tile);
        }
    }

    /**
     * Splits a stored row around full-height tiles: [A, Map, B] becomes [A], [Map], [B].
     * Non-full-height tiles keep their stored grouping even if their spans add up to more than
     * COLUMNS_PER_ROW. An empty stored row adds no row.
     */
    private void addRowSplittingFullHeight(ArrayList<Tile> row) {
        ArrayList<Tile> current = new ArrayList<>();
        for (Tile tile : row) {
            if (tile.isFullHeight()) {
                if (current.size() > 0) {
                    mRows.add(current);
                }
                ArrayList<Tile> fullRow = new ArrayList<>();
                fullRow.add(tile);
                mRows.add(fullRow);
                current = new ArrayList<>();
            } else {
                current.add(tile);
            }
        }
        if (current.size() > 0) {
            mRows.add(current);
        }
    }

    // true if some row holds a single full-height tile
    public boolean hasFullHeightTile() {
        // Only single-tile rows are checked; addRowSplittingFullHeight and insertTile keep
        // full-height tiles alone in their row, so this finds them.
        for (int i = 0; i < mRows.size(); i++) {
            ArrayList<Tile> row = mRows.get(i);
            if (row.size() == 1 && row.get(0).isFullHeight()) {
                return true;
            }
        }
        return false;
    }

    public static PageLayout fromJson(String json) {
        PageLayout layout = new PageLayout();
        // Null or empty input gives an empty layout with seed 0 and no stored root.
        if (json == null || json.length() == 0) {
            return layout;
        }
        try {
            JSONObject root = new JSONObject(json);
            // Stored before "rows" is read, so even when rows are missing or malformed, toJson
            // keeps the other top-level keys.
            layout.mStored = root;
            layout.mSeed = root.optInt("seed", 0);
            // getJSONArray throws when "rows" is missing. The catch below then logs the error, and
            // rows parsed before a failure stay in the layout.
            JSONArray rowsArray = root.getJSONArray("rows");
            for (int r = 0; r < rowsArray.length(); r++) {
                JSONArray rowArray = rowsArray.getJSONArray(r);
                ArrayList<Tile> row = new ArrayList<>();
                for (int c = 0; c < rowArray.length(); c++) {
                    row.add(fromJsonTile(rowArray.getJSONObject(c)));
                }
                layout.addRowSplittingFullHeight(row);
            }
        } catch (Exception ex) {
            // Errors are logged and not rethrown, so a caller always gets a layout, which may be
            // partial or empty.
            MyLog.sendException(ex);
        }
        return layout;
    }

    private static Tile fromJsonTile(JSONObject json) throws Exception {
        // bg and span are read for every type, while the sensor fields below only for sensor
        // tiles. Other types keep the Tile field defaults for those fields.
        Tile tile = new Tile(json.optString("type", TYPE_SENSOR));
        tile.mStored = json;
        tile.mSpan = json.optInt("span", 1);
        tile.mBg = json.optString("bg", BG_DEFAULT);
        if (tile.isQuad()) {
            tile.mCells = quadCellsFromJson(json.optJSONArray("cells"));
        }
        if (tile.isSensor()) {
            tile.mSensor = json.optString("sensor", "HEARTRATE");
            tile.mDisplay = json.optString("display", "CURRENT");
            tile.mAvg = json.optInt("avg", 0);
            tile.mLabel = json.optString("label", "");
            tile.mUnit = json.optString("unit", "");
            tile.mFormat = json.optString("format", "%.1f");
            // optDouble yields a double that is narrowed to the float field.
            tile.mScale = (float)json.optDouble("scale", 1.0);
            tile.mStyle = json.optString("style", TileStyle.VALUE.mId);
            tile.mWindow = Math.max(0, json.optInt("window", 0));
            // isNull is true both for a missing key and for a JSON null, so both become null here.
            tile.mSensor2 = json.isNull("sensor2") ? null : json.optString("sensor2", null);
            // An empty label makes applySensorDefaults run, which also replaces the stored unit,
            // format and scale with the table defaults.
            if (tile.mLabel.length() == 0) {
                applySensorDefaults(tile);
            }
        }
        return tile;
    }

    /**
     * Always returns QUAD_CELLS cells. Cells past the fourth are ignored, and a missing array, a
     * missing entry or a non-sensor entry takes the default cell at that position. For example,
     * [HR, quad, null] yields HR followed by default cells 2, 3 and 4.
     */
    private static ArrayList<Tile> quadCellsFromJson(JSONArray array) throws Exception {
        ArrayList<Tile> cells = new ArrayList<>();
        List<Tile> defaults = defaultQuadCells();
        for (int i = 0; i < QUAD_CELLS; i++) {
            JSONObject cellJson = array != null ? array.optJSONObject(i) : null;
            Tile cell = cellJson != null ? fromJsonTile(cellJson) : null;
            if (cell == null || !cell.isSensor()) {
                cell = defaults.get(i); // missing or non-sensor cells fall back to the defaults
            }
            cells.add(cell);
        }
        return cells;
    }

    public String toJson() {
        try {
            JSONArray rowsArray = new JSONArray();
            for (int r = 0; r < mRows.size(); r++) {
                ArrayList<Tile> row = mRows.get(r);
                JSONArray rowArray = new JSONArray();
                for (int c = 0; c < row.size(); c++) {
                    rowArray.put(toJsonTile(row.get(c)));
                }
                rowsArray.put(rowArray);
            }
            // The rows and seed keys are rewritten on a copy, so the stored root itself is never
            // changed by saving.
            JSONObject root = storedCopy(mStored);
            root.put("rows", rowsArray);
            // A seed of 0 or less also removes any seed key carried over from the stored root.
            putOrRemove(root, "seed", mSeed > 0 ? mSeed : null);
            return root.toString();
        } catch (Exception ex) {
            MyLog.sendException(ex);
            // An empty string on failure, the same value fromJson treats as "no layout".
            return "";
        }
    }

    private static JSONObject toJsonTile(Tile tile) throws Exception {
        // Keys of the stored tile object that are not rewritten below, such as sensor fields on a
        // non-sensor tile, pass through as they were loaded.
        JSONObject json = storedCopy(tile.mStored);
        json.put("type", tile.mType);
        if (tile.isSensor()) {
            json.put("sensor", tile.mSensor);
            json.put("display", tile.mDisplay);
            // Optional keys are dropped at their default value, and putOrRemove also deletes a
            // stale copy that came from mStored.
            putOrRemove(json, "avg", tile.mAvg > 0 ? tile.mAvg : null);
            json.put("label", tile.mLabel);
            json.put("unit", tile.mUnit);
            json.put("format", tile.mFormat);
            json.put("scale", tile.mScale);
            // Sensor tiles always write bg, while other types write it only when it is not the
            // default.
            json.put("bg", tile.mBg);
            putOrRemove(json, "style", TileStyle.VALUE.mId.equals(tile.mStyle) ? null : tile.mStyle);
            putOrRemove(json, "window", tile.mWindow > 0 ? tile.mWindow : null);
            putOrRemove(json, "sensor2", tile.mSensor2 != null && tile.mSensor2.length() > 0 ? tile.mSensor2 : null);
        } else {
            putOrRemove(json, "bg", BG_DEFAULT.equals(tile.mBg) ? null : tile.mBg);
        }
        if (tile.isQuad()) {
            JSONArray cells = new JSONArray();
            for (Tile cell : tile.mCells) {
                cells.put(toJsonTile(cell));
            }
            // A new cells array replaces the copied one, so the nested array shared with mStored
            // is never changed.
            json.put("cells", cells);
        }
        // Written for every type, including a span of 1, since fromJsonTile reads it as optional.
        json.put("span", tile.mSpan);
        return json;
    }

    /**
     * Shallow copy: nested arrays and objects are shared with the source. Only top-level puts and
     * removes on the copy stay private to it.
     */
    private static JSONObject storedCopy(JSONObject stored) throws JSONException {
        JSONObject copy = new JSONObject();
        if (stored == null) {
            return copy;
        }
        Iterator<String> keys = stored.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            copy.put(key, stored.get(key));
        }
        return copy;
    }

    /**
     * A null value means "omit this key", which also deletes a value inherited from the stored
     * copy.
     */
    private static void putOrRemove(JSONObject json, String key, Object value) throws JSONException {
        if (value != null) {
            json.put(key, value);
        } else {
            json.remove(key);
        }
    }

    /**
     * Any bg value other than lap, training or avg30, including null, uses the plain sensor
     * background.
     */
    public static int backgroundColor(Context context, Tile tile) {
        if (BG_LAP.equals(tile.mBg)) {
            return context.getResources().getColor(R.color.sensorLapBackground);
        } else if (BG_TRAINING.equals(tile.mBg)) {
            return context.getResources().getColor(R.color.sensorTrainingBackground);
        } else if (BG_AVG30.equals(tile.mBg)) {
            return context.getResources().getColor(R.color.sensorAvg30Background);
        }
        return context.getResources().getColor(R.color.sensorBackground);
    }

    public static Drawable createBackground(Context context, Tile tile) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(backgroundColor(context, tile));
        // A 16 dp corner radius turned into pixels with the screen density.
        background.setCornerRadius(16f * context.getResources().getDisplayMetrics().density);
        return background;
    }

    /**
     * Gives a transparent ColorDrawable when the tile has no icon name or the named drawable is
     * not in this package; getIdentifier returns 0 in that case.
     */
    public static Drawable createIcon(Context context, Tile tile) {
        String name = iconName(tile);
        if (name == null) {
            return new ColorDrawable(0);
        }
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        if (id == 0) {
            return new ColorDrawable(0);
        }
        return context.getResources().getDrawable(id);
    }

    // drawable name for the tile's sensor and display mode, or null if there is none
    private static String iconName(Tile tile) {
        // Uses only mSensor and mDisplay, not mType, so the result depends on the sensor field
        // alone.
        String s = tile.mSensor;
        boolean avg = "AVERAGE".equals(tile.mDisplay)
                || "TRAINING_AVERAGE".equals(tile.mDisplay)
                || "LAP_AVERAGE".equals(tile.mDisplay);
        boolean max = "TRAINING_MAX".equals(tile.mDisplay)
                || "LAP_MAX".equals(tile.mDisplay);
        if ("HEARTRATE".equals(s)) {
            // Max is tested before average, and only heart rate has a max icon. Min and total
            // modes fall through to the plain icon everywhere.
            return max ? "ic_main_value_heart_rate_max"
                    : avg ? "ic_main_value_heart_rate_avg" : "ic_main_value_heart_rate";
        } else if ("GPS_SPEED".equals(s)) {
            return avg ? "ic_main_value_avg_speed" : "ic_main_value_speed";
        } else if ("CADENCE".equals(s) || "CADENCE_ZERO".equals(s) || "RUNNING_CADENCE".equals(s)) {
            return avg ? "ic_main_value_avg_pace" : "ic_main_value_pace";
        } else if ("POWER".equals(s) || "POWER_ZERO".equals(s) || "PEDAL_POWER_BALANCE".equals(s)
                || "TRAINER_TARGET_POWER".equals(s) || "POWER_TARGET_DELTA".equals(s)
                || "POWER_PER_KG".equals(s)) {
            return "ic_main_value_calories";
        } else if ("TRAINER_TARGET_GRADE".equals(s)) {
            return "ic_main_value_gradient_up";
        } else if ("GPS_ELEVATION".equals(s) || "BAROMETRIC_ELEVATION".equals(s)) {
            return "ic_main_value_elevation";
        } else if ("TRAINING_DISTANCE".equals(s) || "LAP_DISTANCE".equals(s)
                || "STEP_COUNTER".equals(s)) {
            return "ic_main_value_distance";
        } else if ("GRADE5".equals(s) || "GRADE10".equals(s) || "GRADE15".equals(s)) {
            return "ic_main_value_gradient_up";
        } else if ("TEMPERATURE".equals(s) || "HUMIDITY".equals(s) || "BAROMETRIC_PRESSURE".equals(s)
                || "BAROMETRIC_PRESSURE_AT_SEALEVEL".equals(s)) {
            return "ic_main_value_pause";
        } else if ("CALORIES".equals(s) || "DEBUG_VALUE".equals(s)) {
            return "ic_main_value_time";
        } else if ("GPS_SATELLITES".equals(s) || "GPS_ACCURACY".equals(s)) {
            return "ic_action_satellite";
        } else if ("BATTERY_CURRENT".equals(s) || "BATTERY_CAPACITY".equals(s)
                || "BATTERY_CAPACITY_PERCENTAGE".equals(s)) {
            return "ic_main_value_duration";
        } else if ("TRAINING_ELEVATION_GAIN".equals(s) || "LAP_ELEVATION_GAIN".equals(s)) {
            return "ic_main_value_elevation_gain";
        } else if ("TRAINING_ELEVATION_LOSS".equals(s) || "LAP_ELEVATION_LOSS".equals(s)) {
            return "ic_main_value_elevation_loss";
        } else if ("VAM".equals(s)) {
            return "ic_main_value_rate_of_climb";
        } else if ("GHOST_GAP".equals(s)) {
            return "ic_main_value_ghost";
        }
        // Sensors not listed, such as the clock, the durations and the bearing, get no icon.
        return null;
    }
}
