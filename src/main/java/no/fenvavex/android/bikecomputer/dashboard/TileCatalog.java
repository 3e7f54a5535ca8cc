package no.fenvavex.android.bikecomputer.dashboard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import no.fenvavex.android.bikecomputer.History;
import no.fenvavex.android.bikecomputer.R;

/**
 * The single registry of every tile a page can hold. One entry here is one choice in the picker.
 */
public final class TileCatalog {

    /**
     * Guarded by the class lock through templates(). It stays null until the first call succeeds.
     */
    private static List<Template> sTemplates;

    private TileCatalog() {
    }

    /**
     * The sections the picker offers, ordered for browsing: the sensor tile styles first,
     * the specialised tiles after them.
     */
    public enum Category {
        // One entry per form of the sensor tile.
        VALUE(0, TileStyle.VALUE),
        /**
         * Each TileStyle needs exactly one category here. categoryOf() throws while the catalogue
         * is built for a style without one. A name id of 0 means no string resource is given.
         */
        SPARKLINE(0, TileStyle.SPARKLINE),
        TREND(0, TileStyle.TREND),
        RANGE(0, TileStyle.RANGE),
        CHART(0, TileStyle.CHART),
        BARS(0, TileStyle.BARS),
        LAPS(0, TileStyle.LAPS),
        ZONEBAR(0, TileStyle.ZONEBAR),
        GAUGE(0, TileStyle.GAUGE),
        ZONETIME(0, TileStyle.ZONETIME),
        // Specialised tiles that do not share the sensor tile's model.
        COMBINED(R.string.tileCategory_combined, null),
        TRAINER(R.string.tileCategory_trainer, null),
        GHOST_ROUTE(R.string.tileCategory_ghostRoute, null),
        MAPS_CHARTS(R.string.tileCategory_mapsCharts, null),
        USER(R.string.tileCategory_user, null);

        public final int mNameId;

        /** What a sensor becomes in this category, or {@code null} for the specialised tiles. */
        public final TileStyle mStyle;

        Category(int nameId, TileStyle style) {
            mNameId = nameId;
            mStyle = style;
        }

        /**
         * The category the picker opens on: the first in {@link #values()}. Kept as a method so
         * every place that opens the picker makes the same choice.
         */
        public static Category initial() {
            // This is currently VALUE. Moving another constant to the top changes where every
            // picker opens.
            return values()[0];
        }
    }

    /** The groups sensors are shelved under in the picker, each with its heading. */
    public enum SensorGroup {
        /**
         * A sensor listed under two groups belongs to the first one in declaration order, because
         * of() returns the first match.
         */
        RIDER(R.string.sensorGroup_rider,
                "HEARTRATE", "POWER", "POWER_ZERO", "POWER_PER_KG", "PEDAL_POWER_BALANCE",
                "CADENCE", "CADENCE_ZERO", "CALORIES", "RUNNING_CADENCE", "STEP_COUNTER"),
        SPEED(R.string.sensorGroup_speed,
                "GPS_SPEED", "WHEEL_SPEED", "TRAINING_DISTANCE", "LAP_DISTANCE"),
        ELEVATION(R.string.sensorGroup_elevation,
                "GRADE5", "GRADE10", "GRADE15", "VAM", "GPS_ELEVATION", "BAROMETRIC_ELEVATION",
                "TRAINING_ELEVATION_GAIN", "TRAINING_ELEVATION_LOSS",
                "LAP_ELEVATION_GAIN", "LAP_ELEVATION_LOSS"),
        TIME(R.string.sensorGroup_time,
                "CLOCK", "TRAINING_DURATION", "TRAINING_ELAPSED_TIME",
                "LAP_DURATION", "LAP_ELAPSED_TIME"),
        GHOST(R.string.sensorGroup_ghost, "GHOST_GAP"),
        TRAINER(R.string.sensorGroup_trainer,
                "TRAINER_TARGET_POWER", "POWER_TARGET_DELTA", "TRAINER_TARGET_GRADE",
                "TRAINER_RESISTANCE"),
        ENVIRONMENT(R.string.sensorGroup_environment,
                "TEMPERATURE", "HUMIDITY", "BAROMETRIC_PRESSURE", "BAROMETRIC_PRESSURE_AT_SEALEVEL"),
        DEVICE(R.string.sensorGroup_device,
                "GPS_SATELLITES", "GPS_ACCURACY", "GPS_BEARING",
                "BATTERY_CAPACITY_PERCENTAGE", "BATTERY_TIME_LEFT", "BATTERY_CURRENT", "BATTERY_CAPACITY",
                "LOCATION", "LOCATION_ADDRESS", "DEBUG_VALUE");

        public final int mNameId;
        final List<String> mSensors;

        SensorGroup(int nameId, String... sensors) {
            mNameId = nameId;
            mSensors = Arrays.asList(sensors);
        }

        /** The group a sensor belongs to, or {@link #DEVICE} for a sensor no group claims. */
        public static SensorGroup of(String sensorType) {
            // Unknown sensors and null both fall through to DEVICE, so every sensor lands in some
            // group.
            for (SensorGroup group : values()) {
                if (group.mSensors.contains(sensorType)) {
                    return group;
                }
            }
            return DEVICE;
        }
    }

    /** The templates, in browsing order. Built once: enumerating it walks all sensor types. */
    public static synchronized List<Template> templates() {
        // If build() throws, for example from categoryOf(), sTemplates stays null and the next
        // call tries again.
        if (sTemplates == null) {
            sTemplates = Collections.unmodifiableList(build());
        }
        return sTemplates;
    }

    /**
     * A null category returns every template. The result is a new, modifiable list.
     */
    public static List<Template> inCategory(Category category) {
        List<Template> result = new ArrayList<>();
        for (Template template : templates()) {
            if (category == null || template.mCategory == category) {
                result.add(template);
            }
        }
        return result;
    }

    /**
     * The first template with this id wins. A null or unknown id returns null rather than
     * throwing.
     */
    public static Template find(String id) {
        for (Template template : templates()) {
            if (template.mId.equals(id)) {
                return template;
            }
        }
        return null;
    }

    /**
     * {@code sensors} partitioned into {@link SensorGroup}s, in the groups' declared order.
     * Groups without any of the sensors are left out.
     */
    public static LinkedHashMap<SensorGroup, List<String>> grouped(List<String> sensors) {
        // Nothing is dropped, since of() always returns a group. Duplicates in sensors are kept,
        // and the order within a group follows the input. The cost is groups × sensors × groups
        // lookups.
        LinkedHashMap<SensorGroup, List<String>> result = new LinkedHashMap<>();
        for (SensorGroup group : SensorGroup.values()) {
            for (String sensor : sensors) {
                if (SensorGroup.of(sensor) == group) {
                    List<String> ofGroup = result.get(group);
                    if (ofGroup == null) {
                        ofGroup = new ArrayList<>();
                        result.put(group, ofGroup);
                    }
                    ofGroup.add(sensor);
                }
            }
        }
        return result;
    }

    /** The sensors a style supports, in group order. */
    static List<String> sensorsFor(TileStyle style) {
        List<String> offered = new ArrayList<>();
        // Only History.SensorType names can be offered, even if a style would accept other ids.
        for (History.SensorType type : History.SensorType.values()) {
            if (style.supports(type.name())) {
                offered.add(type.name());
            }
        }
        // Partitioned by group rather than left in declaration order.
        List<String> ordered = new ArrayList<>();
        for (List<String> group : grouped(offered).values()) {
            ordered.addAll(group);
        }
        return ordered;
    }

    /**
     * Templates are first collected in style order, then regrouped by category below.
     */
    private static List<Template> build() {
        List<Template> result = new ArrayList<>();

        // Sensors, one tile per style for each sensor the style supports.
        for (TileStyle style : TileStyle.values()) {
            for (String sensor : sensorsFor(style)) {
                result.add(sensorTemplate(style, sensor));
            }
        }

        // Combined.
        result.add(typeTemplate("quad", Category.COMBINED, R.string.tileDescription_quad));
        result.add(typeTemplate("climb", Category.COMBINED, R.string.tileDescription_climb));
        result.add(preset("preset:heartrate_power", Category.COMBINED,
                R.string.tilePreset_heartRatePower, R.string.tileDescription_heartRatePower,
                TileStyle.CHART, "HEARTRATE", "POWER_ZERO"));

        // Trainer.
        result.add(typeTemplate("trainer_control", Category.TRAINER,
                R.string.tileDescription_trainerControl));
        result.add(typeTemplate("trainer_target", Category.TRAINER,
                R.string.tileDescription_trainerTarget));
        result.add(typeTemplate("trainer_status", Category.TRAINER,
                R.string.tileDescription_trainerStatus));
        result.add(preset("preset:power_target", Category.TRAINER,
                R.string.tilePreset_powerTarget, R.string.tileDescription_powerTarget,
                TileStyle.CHART, "POWER_ZERO", "TRAINER_TARGET_POWER"));

        // Ghost / route.
        result.add(typeTemplate("ghost_race", Category.GHOST_ROUTE, R.string.tileDescription_ghostRace));
        result.add(typeTemplate("ghost_finish", Category.GHOST_ROUTE,
                R.string.tileDescription_ghostFinish));
        result.add(typeTemplate("route_progress", Category.GHOST_ROUTE,
                R.string.tileDescription_routeProgress));
        result.add(typeTemplate("ghost_elevation", Category.GHOST_ROUTE,
                R.string.tileDescription_ghostElevation));

        // Maps and charts.
        result.add(typeTemplate("map_google", Category.MAPS_CHARTS, R.string.tileDescription_googleMap));
        result.add(typeTemplate("map_osm", Category.MAPS_CHARTS, R.string.tileDescription_osmMap));
        result.add(typeTemplate("elevation", Category.MAPS_CHARTS, R.string.tileDescription_elevation));

        // User.
        result.add(typeTemplate("user", Category.USER, R.string.tileDescription_user));

        // Ordered by category, keeping the order within each category.
        List<Template> ordered = new ArrayList<>();
        // Collecting one category at a time keeps the insertion order within each category. Every
        // template has a category, so none is lost.
        for (Category category : Category.values()) {
            for (Template template : result) {
                if (template.mCategory == category) {
                    ordered.add(template);
                }
            }
        }
        return ordered;
    }

    private static Template sensorTemplate(TileStyle style, String sensor) {
        // The id is the style id and the sensor, joined by a colon. For example, a style with id
        // "chart" and HEARTRATE give "chart:HEARTRATE". The group's heading id fills the
        // description slot. The name is a string, so the name id is 0.
        return new Template(style.mId + ":" + sensor, categoryOf(style),
                PageLayout.sensorPickerName(sensor), 0, SensorGroup.of(sensor).mNameId,
                "sensor", style, sensor, null);
    }

    private static Template preset(String id, Category category, int nameId, int descriptionId,
            TileStyle style, String sensor, String sensor2) {
        // Presets are labelled by nameId, so the name string is null.
        return new Template(id, category, null, nameId, descriptionId, "sensor", style, sensor, sensor2);
    }

    private static Template typeTemplate(String type, Category category, int descriptionId) {
        // The id is the type with a "type:" prefix, e.g. "type:quad". These templates have no
        // style, so create() builds them by type.
        return new Template("type:" + type, category, DashboardPageBuilder.tileLabel(type), 0,
                descriptionId, type, null, null, null);
    }

    /**
     * The category whose style is {@code style}. A style without a category is a bug, reported
     * by name rather than letting a styleless tile quietly enter the catalogue.
     */
    private static Category categoryOf(TileStyle style) {
        for (Category category : Category.values()) {
            if (category.mStyle == style) {
                return category;
            }
        }
        // Thrown from inside build(), so templates() fails until the enums agree.
        throw new IllegalStateException("No gallery chip for tile style " + style);
    }

    /** One option the picker offers: enough to label it and to construct it. */
    public static final class Template {

        public final String mId;
        public final Category mCategory;

        public final String mName;

        public final int mNameId;

        public final int mDescriptionId;

        final String mType;
        final TileStyle mStyle;

        /** The sensor a sensor tile is about. */
        final String mSensor;

        final String mSensor2;

        private Template(String id, Category category, String name, int nameId, int descriptionId,
                String type, TileStyle style, String sensor, String sensor2) {
            mId = id;
            mCategory = category;
            mName = name;
            mNameId = nameId;
            mDescriptionId = descriptionId;
            mType = type;
            mStyle = style;
            mSensor = sensor;
            mSensor2 = sensor2;
        }

        /** Cells, derived from the created tile rather than declared, and computed once. */
        private int mSpan;

        /**
         * Creates a throwaway tile to measure it. 0 means not yet computed, so a tile whose
         * rowSpan() is 0 is created again on every call.
         */
        public int span() {
            if (mSpan == 0) {
                mSpan = create().rowSpan();
            }
            return mSpan;
        }

        public PageLayout.Tile create() {
            // Specialised tiles have no style, so mSensor and mSensor2 are not used for them.
            if (mStyle == null) {
                return PageLayout.createTile(mType);
            }
            PageLayout.Tile tile = PageLayout.createSensorTile(mSensor);
            tile.mStyle = mStyle.mId;
            // The style's preferred span replaces whatever span createSensorTile() gave the tile.
            tile.mSpan = mStyle.mPreferredSpan;
            tile.mSensor2 = mSensor2;
            return tile;
        }
    }
}
