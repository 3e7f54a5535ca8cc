/*
 * Creates and migrates the SQLite schema of BikeComputer.db, which holds trainings with their laps
 * and sensor records, users, gear, paired Bluetooth and ANT+ devices, dashboards with pages, log
 * lines and Strava photos. SQLiteOpenHelper calls onConfigure on every open. It then calls
 * onCreate for an empty file, or onUpgrade or onDowngrade when the stored version differs from
 * DATABASE_VERSION, and calls onOpen last. onCreate builds the current schema in one pass, while
 * onUpgrade replays every later migration step in order. Together they must lead to the same
 * tables, and foreign key enforcement is only switched on once these schema changes are done.
 */
package no.fenvavex.android.bikecomputer.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import no.fenvavex.android.bikecomputer.MyLog;

/**
 * Opens the database file and owns its schema; other classes get the SQLiteDatabase through
 * getWritableDatabase or getReadableDatabase, which run the callbacks below on the first call.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * File name inside the app's database directory; changing it opens a new empty file through
     * onCreate instead of migrating the old one.
     */
    public static final String DATABASE_NAME = "BikeComputer.db";
    /**
     * Raising this number makes the next open call onUpgrade with the stored version as
     * oldVersion. Each new migration step needs a threshold no higher than this value, and
     * onCreate must produce the same tables that step leads to.
     */
    public static final int DATABASE_VERSION = 70;

    /**
     * Passes a null cursor factory, so queries return the default cursor type; nothing is opened
     * until a database is first requested.
     */
    public DatabaseHelper(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onConfigure(final SQLiteDatabase db) {
        // onConfigure runs on every open, before onCreate and onUpgrade. SQLite leaves foreign
        // keys off by default, and without this the ON DELETE CASCADE and SET NULL clauses below
        // would have no effect. While onCreate or onUpgrade is still pending they stay off, since
        // the pragma cannot change inside that transaction, and onOpen turns them on afterwards.
        db.setForeignKeyConstraintsEnabled(db.getVersion() >= DATABASE_VERSION); // PRAGMA foreign_keys
    }

    @Override
    public void onOpen(final SQLiteDatabase db) {
        super.onOpen(db);
        // On later opens onConfigure has already enabled the keys, so this call only matters right
        // after a create or upgrade.
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // onCreate runs only when the stored version is 0. Dropping first lets it succeed even if
        // tables already exist in such a file, though any rows in them are lost.
        db.execSQL("DROP TABLE IF EXISTS Training");
        // References User and Gear before those tables are created below; SQLite accepts this
        // because a foreign key's parent table is only looked up when rows change. Deleting a user
        // or gear row clears the link here instead of deleting the training.
        db.execSQL("CREATE TABLE Training (_id INTEGER PRIMARY KEY, Type INTEGER(1) NOT NULL DEFAULT 0, Sport INTEGER(1) NOT NULL DEFAULT 0, StartedAt INTEGER NOT NULL, StoppedAt INTEGER, PauseTime INTEGER NOT NULL DEFAULT 0, UserId INTEGER, GearId INTEGER, Title TEXT, Description TEXT, StravaActivityId INTEGER, StravaAthleteId INTEGER, StravaUpdatedAt INTEGER, StravaStreamsAt INTEGER, StravaVisibility TEXT, Distance REAL, Calories REAL, ElevationGain REAL, Polyline TEXT, Track BLOB, FOREIGN KEY(UserId) REFERENCES User(_id) ON DELETE SET NULL, FOREIGN KEY(GearId) REFERENCES Gear(_id) ON DELETE SET NULL)");

        db.execSQL("DROP TABLE IF EXISTS Lap");
        // Deleting a Training deletes its laps, and through both of its keys every Record of that
        // training and lap.
        db.execSQL("CREATE TABLE Lap (_id INTEGER PRIMARY KEY, TrainingId INTEGER NOT NULL, StartedAt INTEGER NOT NULL, StoppedAt INTEGER, PauseTime INTEGER NOT NULL DEFAULT 0, Distance REAL, ElevationGain REAL, FOREIGN KEY(TrainingId) REFERENCES Training(_id) ON DELETE CASCADE)");
        // Index names are shared across the whole database, so the same name cannot be created
        // twice. Besides ordering a training's laps by start time, its leading TrainingId column
        // serves the child lookup of the cascade above.
        db.execSQL("CREATE INDEX Idx_Lap_TrainingStartedAt on Lap (TrainingId, StartedAt)");

        db.execSQL("DROP TABLE IF EXISTS Record");
        // A record must belong to both a training and a lap, because both keys are NOT NULL.
        // Counter and Pause are the only required measurement columns; every sensor value may be
        // NULL.
        db.execSQL("CREATE TABLE Record (_id INTEGER PRIMARY KEY, TrainingId INTEGER NOT NULL, LapId INTEGER NOT NULL, CreatedAt INTEGER NOT NULL, Counter INTEGER(4) NOT NULL, Latitude REAL, Longitude REAL, Altitude REAL, LocationAccuracy REAL, BarometricPressure REAL, PressureElevation REAL, PressureAtSeaLevel REAL, Speed REAL, Distance REAL, HeartRate REAL, Grade REAL, Humidity REAL, Temperature REAL, Power REAL, PedalPowerBalance REAL, Cadence REAL, StepCounter REAL, RunningCadence REAL, Pause INTEGER(1) NOT NULL DEFAULT 0, FOREIGN KEY(TrainingId) REFERENCES Training(_id) ON DELETE CASCADE, FOREIGN KEY(LapId) REFERENCES Lap(_id) ON DELETE CASCADE)");
        // Reads a training's records in time order by TrainingId and CreatedAt without a separate
        // sort.
        db.execSQL("CREATE INDEX Idx_Record_TrainingCreatedAt on Record (TrainingId, CreatedAt)");

        db.execSQL("DROP TABLE IF EXISTS BluetoothDevice");
        // DeviceAddress is unique, so a second row for the same address fails on a plain insert;
        // writers must update the existing row or pick a conflict strategy.
        db.execSQL("CREATE TABLE BluetoothDevice (_id INTEGER PRIMARY KEY, DeviceName TEXT, Timestamp INTEGER NOT NULL, UserId INTEGER, GearId INTEGER, Sport INTEGER(1), DeviceAddress TEXT NOT NULL UNIQUE, DeviceType INTEGER(4) NOT NULL, Services BLOB, FOREIGN KEY(UserId) REFERENCES User(_id) ON DELETE SET NULL, FOREIGN KEY(GearId) REFERENCES Gear(_id) ON DELETE SET NULL)");

        db.execSQL("DROP TABLE IF EXISTS AntPlusDevice");
        // An ANT+ device is identified by the pair of type and number, so the same number may
        // appear once per device type.
        db.execSQL("CREATE TABLE AntPlusDevice (_id INTEGER PRIMARY KEY, DeviceName TEXT, Timestamp INTEGER NOT NULL, UserId INTEGER, GearId INTEGER, Sport INTEGER(1), DeviceType INTEGER(4) NOT NULL, DeviceNumber INTEGER(4) NOT NULL, ManufacturerId INTEGER(4), UNIQUE (DeviceType, DeviceNumber), FOREIGN KEY(UserId) REFERENCES User(_id) ON DELETE SET NULL, FOREIGN KEY(GearId) REFERENCES Gear(_id) ON DELETE SET NULL)");

        db.execSQL("DROP TABLE IF EXISTS User");
        // Only Name and the three birth date parts are required; body data, the Strava fields and
        // HeartRateZones may stay NULL.
        db.execSQL("CREATE TABLE User (_id INTEGER PRIMARY KEY, Name TEXT NOT NULL, Gender INTEGER(1) NOT NULL DEFAULT 0, BodyWeight REAL, BodyHeight REAL, MaxHeartRate INTEGER(4), VO2Max REAL, YearOfBirth INTEGER(2) NOT NULL, MonthOfBirth INTEGER(1) NOT NULL, DayOfBirth INTEGER(1) NOT NULL, StravaAthleteId INTEGER, StravaUpdatedAt INTEGER, StravaRefreshToken TEXT, StravaAuthScope TEXT, StravaProfilePicture TEXT, Firstname TEXT, Lastname TEXT, City TEXT, State TEXT, Country TEXT, Ftp INTEGER(4), HeartRateZones BLOB)");

        db.execSQL("DROP TABLE IF EXISTS Gear");
        // StravaGearId is unique, but SQLite lets any number of rows hold NULL there, so gear that
        // is not linked to Strava never conflicts.
        db.execSQL("CREATE TABLE Gear (_id INTEGER PRIMARY KEY, Name TEXT NOT NULL, Type INTEGER(1) NOT NULL DEFAULT 0, BikeType INTEGER(1), BikeWeight REAL, StravaGearId TEXT UNIQUE, StravaUpdatedAt INTEGER, BrandName TEXT, ModelName TEXT, Description TEXT, IsTrainer INTEGER(1) NOT NULL DEFAULT 0, WheelSize REAL)");

        db.execSQL("DROP TABLE IF EXISTS Dashboard");
        db.execSQL("CREATE TABLE Dashboard (_id INTEGER PRIMARY KEY, Name TEXT NOT NULL, Description TEXT, Layout TEXT)");

        db.execSQL("DROP TABLE IF EXISTS DashboardPage");
        // Deleting a Dashboard deletes its pages; Rank is required so that pages can be put in
        // order.
        db.execSQL("CREATE TABLE DashboardPage (_id INTEGER PRIMARY KEY, DashboardId INTEGER NOT NULL, Name TEXT NOT NULL, Rank INTEGER(4) NOT NULL, Layout TEXT, FOREIGN KEY(DashboardId) REFERENCES Dashboard(_id) ON DELETE CASCADE)");

        db.execSQL("DROP TABLE IF EXISTS Log");
        // Log has no foreign keys, so its rows outlive any training or user they mention.
        db.execSQL("CREATE TABLE Log (_id INTEGER PRIMARY KEY, CreatedAt INTEGER NOT NULL, Priority INTEGER(4) NOT NULL, Tag TEXT NOT NULL, Message TEXT NOT NULL)");

        db.execSQL("DROP TABLE IF EXISTS StravaPhoto");
        // Photos are removed together with their training.
        db.execSQL("CREATE TABLE StravaPhoto (_id INTEGER PRIMARY KEY, TrainingId INTEGER NOT NULL, Rank INTEGER(4) NOT NULL, PhotoUrl TEXT, FOREIGN KEY(TrainingId) REFERENCES Training(_id) ON DELETE CASCADE)");
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // Only the step thresholds matter; newVersion is logged but never compared.
        MyLog.d("DatabaseHelper.onUpgrade(" + oldVersion + ", " + newVersion + ")");
        // Each step is a separate if rather than an else-if, so a database at version 50, for
        // example, runs the steps for 51, 52, 54 and onward up to 70. Order matters because later
        // steps rely on earlier ones, such as step 65 copying the BikeId column added in step 19.
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE Training ADD COLUMN StravaActivityId INTEGER");
        }

        if (oldVersion < 4) {
            // No later step drops ElapsedTime and Duration from Training, so upgraded databases
            // keep columns that onCreate never creates. Code should therefore select Training
            // columns by name.
            db.execSQL("ALTER TABLE Training ADD COLUMN ElapsedTime REAL");
            db.execSQL("ALTER TABLE Training ADD COLUMN Duration REAL");
            db.execSQL("ALTER TABLE Training ADD COLUMN Distance REAL");
            db.execSQL("ALTER TABLE Training ADD COLUMN ElevationGain REAL");

            db.execSQL("ALTER TABLE Lap ADD COLUMN ElapsedTime REAL");
            db.execSQL("ALTER TABLE Lap ADD COLUMN Duration REAL");
            db.execSQL("ALTER TABLE Lap ADD COLUMN Distance REAL");
            db.execSQL("ALTER TABLE Lap ADD COLUMN ElevationGain REAL");
        }

        if (oldVersion < 5) {
            // Rebuilds a table by renaming it, creating the new layout, copying the listed columns
            // and dropping the copy. Any column that is not listed in the INSERT is lost, and _id
            // is copied so that references from other tables still match.
            db.execSQL("ALTER TABLE Training RENAME TO Training_TMP");
            db.execSQL("CREATE TABLE Training (_id INTEGER PRIMARY KEY, Title TEXT, Description TEXT, StartedAt INTEGER NOT NULL, StoppedAt INTEGER, StravaActivityId INTEGER, ElapsedTime REAL, Duration REAL, Distance REAL, ElevationGain REAL)");
            db.execSQL("INSERT INTO Training (_id, Title, Description, StartedAt, StoppedAt, StravaActivityId, ElapsedTime, Duration, Distance, ElevationGain) SELECT _id, Title, Description, StartedAt, StoppedAt, StravaActivityId, ElapsedTime, Duration, Distance, ElevationGain FROM Training_TMP");
            db.execSQL("DROP TABLE Training_TMP");

            db.execSQL("ALTER TABLE Lap RENAME TO Lap_TMP");
            // This Lap key has no cascade; step 13 rebuilds Lap again to add ON DELETE CASCADE.
            db.execSQL("CREATE TABLE Lap (_id INTEGER PRIMARY KEY, TrainingId INTEGER NOT NULL, StartedAt INTEGER NOT NULL, StoppedAt INTEGER, ElapsedTime REAL, Duration REAL, Distance REAL, ElevationGain REAL, FOREIGN KEY(TrainingId) REFERENCES Training(_id))");
            db.execSQL("INSERT INTO Lap (_id, TrainingId, StartedAt, StoppedAt, ElapsedTime, Duration, Distance, ElevationGain) SELECT _id, TrainingId, StartedAt, StoppedAt, ElapsedTime, Duration, Distance, ElevationGain FROM Lap_TMP");
            db.execSQL("DROP TABLE Lap_TMP");
        }

        if (oldVersion < 13) {
            // Lap_TMP is kept until the Record rebuild below is done and is dropped last.
            db.execSQL("ALTER TABLE Lap RENAME TO Lap_TMP");
            db.execSQL("CREATE TABLE Lap (_id INTEGER PRIMARY KEY, TrainingId INTEGER NOT NULL, StartedAt INTEGER NOT NULL, StoppedAt INTEGER, ElapsedTime REAL, Duration REAL, Distance REAL, ElevationGain REAL, FOREIGN KEY(TrainingId) REFERENCES Training(_id) ON DELETE CASCADE)");
            db.execSQL("INSERT INTO Lap (_id, TrainingId, StartedAt, StoppedAt, ElapsedTime, Duration, Distance, ElevationGain) SELECT _id, TrainingId, StartedAt, StoppedAt, ElapsedTime, Duration, Distance, ElevationGain FROM Lap_TMP");
            // Creating this index name succeeds only because the renamed table carries no index of
            // the same name.
            db.execSQL("CREATE INDEX Idx_Lap_TrainingStartedAt on Lap (TrainingId, StartedAt)");

            db.execSQL("ALTER TABLE Record RENAME TO Record_TMP");
            // Calories and Duration stay on upgraded Record tables, although the table from
            // onCreate has neither column.
            db.execSQL("CREATE TABLE Record (_id INTEGER PRIMARY KEY, TrainingId INTEGER NOT NULL, LapId INTEGER NOT NULL, CreatedAt INTEGER NOT NULL, Counter INTEGER(4) NOT NULL, Latitude REAL, Longitude REAL, Altitude REAL, LocationAccuracy REAL, Speed REAL, Distance REAL, HeartRate REAL, Grade REAL, Humidity REAL, Temperature REAL, Power REAL, Cadence REAL, Calories REAL, Duration REAL, Pause INTEGER(1) NOT NULL DEFAULT 0, FOREIGN KEY(TrainingId) REFERENCES Training(_id) ON DELETE CASCADE, FOREIGN KEY(LapId) REFERENCES Lap(_id) ON DELETE CASCADE)");
            db.execSQL("INSERT INTO Record (_id, TrainingId, LapId, CreatedAt, Counter, Latitude, Longitude, Altitude, LocationAccuracy, Speed, Distance, HeartRate, Grade, Humidity, Temperature, Power, Cadence, Calories, Duration, Pause) SELECT _id, TrainingId, LapId, CreatedAt, Counter, Latitude, Longitude, Altitude, LocationAccuracy, Speed, Distance, HeartRate, Grade, Humidity, Temperature, Power, Cadence, Calories, Duration, Pause FROM Record_TMP");
            db.execSQL("CREATE INDEX Idx_Record_TrainingCreatedAt on Record (TrainingId, CreatedAt)");
            db.execSQL("DROP TABLE Record_TMP");
            db.execSQL("DROP TABLE Lap_TMP");
        }

        if (oldVersion < 14) {
            // Step 14 recreates User empty instead of copying it, so user rows from before version
            // 14 are discarded; step 16 does the same for Gear.
            db.execSQL("DROP TABLE IF EXISTS User");
            db.execSQL("CREATE TABLE User (_id INTEGER PRIMARY KEY, Name TEXT NOT NULL, Gender INTEGER(1) NOT NULL DEFAULT 0, BodyWeight REAL NOT NULL, BodyHeight REAL NOT NULL, MaxHeartRate INTEGER(4) NOT NULL, VO2Max REAL, YearOfBirth INTEGER(2) NOT NULL, MonthOfBirth INTEGER(1) NOT NULL, DayOfBirth INTEGER(1) NOT NULL)");
        }

        if (oldVersion < 16) {
            db.execSQL("DROP TABLE IF EXISTS Gear");
            db.execSQL("CREATE TABLE Gear (_id INTEGER PRIMARY KEY, Name TEXT NOT NULL, Type INTEGER(1) NOT NULL DEFAULT 0, BikeWeight REAL NOT NULL, WheelSize REAL)");
        }

        if (oldVersion < 18) {
            // SQLite only allows ADD COLUMN with NOT NULL when a non-null default is given, and
            // existing rows take that 0.
            db.execSQL("ALTER TABLE Training ADD COLUMN PauseTime INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE Lap ADD COLUMN PauseTime INTEGER NOT NULL DEFAULT 0");
        }

        if (oldVersion < 19) {
            db.execSQL("ALTER TABLE Training ADD COLUMN Type INTEGER(1) NOT NULL DEFAULT 0");
            // ADD COLUMN with a REFERENCES clause is accepted because the new column defaults to
            // NULL. BikeId added here is later copied into GearId by step 65 but is never dropped.
            db.execSQL("ALTER TABLE Training ADD COLUMN UserId INTEGER REFERENCES User(_id) ON DELETE SET NULL");
            db.execSQL("ALTER TABLE Training ADD COLUMN BikeId INTEGER REFERENCES Gear(_id) ON DELETE SET NULL");
        }

        if (oldVersion < 20) {
            db.execSQL("ALTER TABLE Record ADD COLUMN BarometricPressure REAL");
        }

        if (oldVersion < 25) {
            db.execSQL("ALTER TABLE Training ADD COLUMN Track BLOB");
        }

        if (oldVersion < 26) {
            // The device tables, and an older Device table, are dropped without copying, so
            // devices paired before version 26 have to be paired again.
            db.execSQL("DROP TABLE IF EXISTS BluetoothDevice");
            db.execSQL("DROP TABLE IF EXISTS AntPlusDevice");
            db.execSQL("DROP TABLE IF EXISTS Device");

            // UserId is NOT NULL here although ON DELETE SET NULL would write NULL into it; step
            // 51 recreates both device tables with a nullable UserId.
            db.execSQL("CREATE TABLE BluetoothDevice (_id INTEGER PRIMARY KEY, DeviceName TEXT, Timestamp INTEGER NOT NULL, UserId INTEGER NOT NULL, BikeId INTEGER, DeviceAddress TEXT NOT NULL UNIQUE, DeviceType INTEGER(4) NOT NULL, FOREIGN KEY(UserId) REFERENCES User(_id) ON DELETE SET NULL, FOREIGN KEY(BikeId) REFERENCES Gear(_id) ON DELETE SET NULL)");
            db.execSQL("CREATE TABLE AntPlusDevice (_id INTEGER PRIMARY KEY, DeviceName TEXT, Timestamp INTEGER NOT NULL, UserId INTEGER NOT NULL, BikeId INTEGER, DeviceType INTEGER(4) NOT NULL, DeviceNumber INTEGER(4) NOT NULL, UNIQUE (DeviceType, DeviceNumber), FOREIGN KEY(UserId) REFERENCES User(_id) ON DELETE SET NULL, FOREIGN KEY(BikeId) REFERENCES Gear(_id) ON DELETE SET NULL)");
        }

        if (oldVersion < 27) {
            // Service data moves from its own table into a BLOB column on each Bluetooth device.
            db.execSQL("DROP TABLE IF EXISTS BluetoothService");

            db.execSQL("ALTER TABLE BluetoothDevice ADD COLUMN Services BLOB");
        }

        if (oldVersion < 28) {
            db.execSQL("ALTER TABLE AntPlusDevice ADD COLUMN ManufacturerId INTEGER");
        }

        if (oldVersion < 29) {
            db.execSQL("ALTER TABLE User ADD COLUMN HeartRateZones BLOB");
        }

        if (oldVersion < 32) {
            // Layout is required here; step 60 drops and recreates Dashboard with a nullable
            // Layout, which discards dashboards saved before version 60.
            db.execSQL("CREATE TABLE Dashboard (_id INTEGER PRIMARY KEY, Name TEXT NOT NULL, Layout TEXT NOT NULL)");
        }

        if (oldVersion < 33) {
            db.execSQL("ALTER TABLE Record ADD COLUMN PressureElevation REAL");
        }

        if (oldVersion < 34) {
            db.execSQL("ALTER TABLE Record ADD COLUMN PressureAtSeaLevel REAL");
        }

        if (oldVersion < 35) {
            db.execSQL("DROP TABLE IF EXISTS UserTemp");
            // The copy keeps every column that User has at this version and every _id, so rows
            // that point at users still match after the rename.
            db.execSQL("CREATE TABLE UserTemp (_id INTEGER PRIMARY KEY, Name TEXT NOT NULL, Gender INTEGER(1) NOT NULL DEFAULT 0, BodyWeight REAL NOT NULL, BodyHeight REAL NOT NULL, MaxHeartRate INTEGER(4) NOT NULL, VO2Max REAL, YearOfBirth INTEGER(2) NOT NULL, MonthOfBirth INTEGER(1) NOT NULL, DayOfBirth INTEGER(1) NOT NULL, HeartRateZones BLOB)");
            db.execSQL("INSERT INTO UserTemp(_id, Name, Gender, BodyWeight, BodyHeight, MaxHeartRate, VO2Max, YearOfBirth, MonthOfBirth, DayOfBirth, HeartRateZones) SELECT _id, Name, Gender, BodyWeight, BodyHeight, MaxHeartRate, VO2Max, YearOfBirth, MonthOfBirth, DayOfBirth, HeartRateZones FROM User");
            db.execSQL("PRAGMA foreign_keys = off");
            // Every ANT+ device row is removed in this step, not only the rows of some users.
            db.execSQL("DELETE FROM AntPlusDevice");
            db.execSQL("DROP TABLE User");
            db.execSQL("ALTER TABLE UserTemp RENAME TO User");
            db.execSQL("PRAGMA foreign_keys = on");
        }

        if (oldVersion < 37) {
            db.execSQL("DROP TABLE IF EXISTS Log");
            db.execSQL("CREATE TABLE Log (_id INTEGER PRIMARY KEY, CreatedAt INTEGER NOT NULL, Priority INTEGER(4) NOT NULL, Tag TEXT NOT NULL, Message TEXT NOT NULL)");
        }

        if (oldVersion < 38) {
            // InstanceState is removed, and no table of that name is created again.
            db.execSQL("DROP TABLE IF EXISTS InstanceState");
        }

        if (oldVersion < 39) {
            db.execSQL("ALTER TABLE Training ADD COLUMN StravaUpdatedAt INTEGER");
        }

        if (oldVersion < 40) {
            db.execSQL("ALTER TABLE Training ADD COLUMN Polyline TEXT");
        }

        if (oldVersion < 42) {
            db.execSQL("DROP TABLE IF EXISTS StravaPhoto");
            db.execSQL("CREATE TABLE StravaPhoto (_id INTEGER PRIMARY KEY, TrainingId INTEGER NOT NULL, Rank INTEGER(4) NOT NULL, PhotoUrl TEXT, FOREIGN KEY(TrainingId) REFERENCES Training(_id) ON DELETE CASCADE)");
        }

        if (oldVersion < 43) {
            db.execSQL("ALTER TABLE User ADD COLUMN StravaAthleteId INTEGER");
            db.execSQL("ALTER TABLE User ADD COLUMN StravaUpdatedAt INTEGER");
            db.execSQL("ALTER TABLE User ADD COLUMN Firstname TEXT");
            db.execSQL("ALTER TABLE User ADD COLUMN Lastname TEXT");
            db.execSQL("ALTER TABLE User ADD COLUMN City TEXT");
            db.execSQL("ALTER TABLE User ADD COLUMN State TEXT");
            db.execSQL("ALTER TABLE User ADD COLUMN Country TEXT");
            db.execSQL("ALTER TABLE User ADD COLUMN Ftp INTEGER(4)");
        }

        if (oldVersion < 44) {
            db.execSQL("ALTER TABLE Training ADD COLUMN StravaAthleteId INTEGER");
        }

        if (oldVersion < 45) {
            db.execSQL("ALTER TABLE Training ADD COLUMN StravaStreamsAt INTEGER");
        }

        if (oldVersion < 46) {
            db.execSQL("ALTER TABLE Gear ADD COLUMN StravaUpdatedAt INTEGER");
            db.execSQL("ALTER TABLE Gear ADD COLUMN StravaGearId TEXT");
            // Existing gear rows all get NULL here, which the unique index allows; dropping Gear
            // in step 52 also removes this index.
            db.execSQL("CREATE UNIQUE INDEX StravaGearId ON Gear(StravaGearId)");
        }

        if (oldVersion < 47) {
            // Add new columns
            db.execSQL("ALTER TABLE Gear ADD COLUMN BrandName TEXT");
            db.execSQL("ALTER TABLE Gear ADD COLUMN ModelName TEXT");
            db.execSQL("ALTER TABLE Gear ADD COLUMN Description TEXT");
        }

        if (oldVersion < 49) {
            db.execSQL("ALTER TABLE Gear ADD COLUMN IsTrainer INTEGER(1) NOT NULL DEFAULT 0");
        }

        if (oldVersion < 50) {
            db.execSQL("ALTER TABLE User ADD COLUMN StravaRefreshToken TEXT");
            db.execSQL("ALTER TABLE User ADD COLUMN StravaAuthScope TEXT");
        }

        if (oldVersion < 51) {
            db.execSQL("DROP TABLE IF EXISTS BluetoothDevice");
            // Bluetooth devices are dropped again without copying, while the ANT+ and User
            // rebuilds below copy their rows.
            db.execSQL("CREATE TABLE BluetoothDevice (_id INTEGER PRIMARY KEY, DeviceName TEXT, Timestamp INTEGER NOT NULL, UserId INTEGER, BikeId INTEGER, DeviceAddress TEXT NOT NULL UNIQUE, DeviceType INTEGER(4) NOT NULL, Services BLOB, FOREIGN KEY(UserId) REFERENCES User(_id) ON DELETE SET NULL, FOREIGN KEY(BikeId) REFERENCES Gear(_id) ON DELETE SET NULL)");

            db.execSQL("DROP TABLE IF EXISTS AntPlusDeviceTemp");
            // Makes UserId nullable and gives ManufacturerId the INTEGER(4) type; the rows are
            // copied over with their _id values.
            db.execSQL("CREATE TABLE AntPlusDeviceTemp (_id INTEGER PRIMARY KEY, DeviceName TEXT, Timestamp INTEGER NOT NULL, UserId INTEGER, BikeId INTEGER, DeviceType INTEGER(4) NOT NULL, DeviceNumber INTEGER(4) NOT NULL, ManufacturerId INTEGER(4), UNIQUE (DeviceType, DeviceNumber), FOREIGN KEY(UserId) REFERENCES User(_id) ON DELETE SET NULL, FOREIGN KEY(BikeId) REFERENCES Gear(_id) ON DELETE SET NULL)");
            db.execSQL("INSERT INTO AntPlusDeviceTemp(_id, DeviceName, Timestamp, UserId, BikeId, DeviceType, DeviceNumber, ManufacturerId) SELECT _id, DeviceName, Timestamp, UserId, BikeId, DeviceType, DeviceNumber, ManufacturerId FROM AntPlusDevice");
            db.execSQL("PRAGMA foreign_keys = off");
            db.execSQL("DROP TABLE AntPlusDevice");
            db.execSQL("ALTER TABLE AntPlusDeviceTemp RENAME TO AntPlusDevice");
            db.execSQL("PRAGMA foreign_keys = on");

            db.execSQL("DROP TABLE IF EXISTS UserTemp");
            // BodyWeight, BodyHeight and MaxHeartRate lose NOT NULL here, matching the User table
            // that onCreate builds.
            db.execSQL("CREATE TABLE UserTemp (_id INTEGER PRIMARY KEY, Name TEXT NOT NULL, Gender INTEGER(1) NOT NULL DEFAULT 0, BodyWeight REAL, BodyHeight REAL, MaxHeartRate INTEGER(4), VO2Max REAL, YearOfBirth INTEGER(2) NOT NULL, MonthOfBirth INTEGER(1) NOT NULL, DayOfBirth INTEGER(1) NOT NULL, StravaAthleteId INTEGER, StravaUpdatedAt INTEGER, StravaRefreshToken TEXT, StravaAuthScope TEXT, Firstname TEXT, Lastname TEXT, City TEXT, State TEXT, Country TEXT, Ftp INTEGER(4), HeartRateZones BLOB)");
            db.execSQL("INSERT INTO UserTemp(_id, Name, Gender, BodyWeight, BodyHeight, MaxHeartRate, VO2Max, YearOfBirth, MonthOfBirth, DayOfBirth, StravaAthleteId, StravaUpdatedAt, StravaRefreshToken, StravaAuthScope, Firstname, Lastname, City, State, Country, Ftp, HeartRateZones) SELECT _id, Name, Gender, BodyWeight, BodyHeight, MaxHeartRate, VO2Max, YearOfBirth, MonthOfBirth, DayOfBirth, StravaAthleteId, StravaUpdatedAt, StravaRefreshToken, StravaAuthScope, Firstname, Lastname, City, State, Country, Ftp, HeartRateZones FROM User");
            db.execSQL("PRAGMA foreign_keys = off");
            db.execSQL("DROP TABLE User");
            db.execSQL("ALTER TABLE UserTemp RENAME TO User");
            db.execSQL("PRAGMA foreign_keys = on");
        }

        if (oldVersion < 52) {
            db.execSQL("DROP TABLE IF EXISTS GearTemp");
            // Makes BikeWeight nullable and declares StravaGearId unique inline instead of through
            // a separate index.
            db.execSQL("CREATE TABLE GearTemp (_id INTEGER PRIMARY KEY, Name TEXT NOT NULL, Type INTEGER(1) NOT NULL DEFAULT 0, BikeWeight REAL, StravaGearId TEXT UNIQUE, StravaUpdatedAt INTEGER, BrandName TEXT, ModelName TEXT, Description TEXT, IsTrainer INTEGER(1) NOT NULL DEFAULT 0, WheelSize REAL)");
            db.execSQL("INSERT INTO GearTemp(_id, Name, Type, BikeWeight, StravaGearId, StravaUpdatedAt, BrandName, ModelName, Description, IsTrainer, WheelSize) SELECT _id, Name, Type, BikeWeight, StravaGearId, StravaUpdatedAt, BrandName, ModelName, Description, IsTrainer, WheelSize FROM Gear");
            db.execSQL("PRAGMA foreign_keys = off");
            db.execSQL("DROP TABLE Gear");
            db.execSQL("ALTER TABLE GearTemp RENAME TO Gear");
            db.execSQL("PRAGMA foreign_keys = on");
        }

        if (oldVersion < 54) {
            // Assign loose training and devices to user
            Cursor cursor = db.query("User", new String[]{"_id"}, "StravaAthleteId IS NOT NULL", null, null, null, null);
            // With no matching user nothing is updated. BluetoothDevice rows are never assigned in
            // this step.
            if (cursor.moveToFirst()) {
                long userId = cursor.getLong(0);
                ContentValues values = new ContentValues();
                values.put("UserId", userId);
                // Only trainings of Type 0 that have no user are assigned the chosen user id.
                db.update("Training", values, "UserId IS NULL AND Type = 0", null);
                values = new ContentValues();
                values.put("UserId", userId);
                db.update("AntPlusDevice", values, "UserId IS NULL", null);
            }
            // Closed on both branches, so the cursor never stays open while later steps run.
            cursor.close();
        }

        if (oldVersion < 55) {
            // Add Strava profile url
            db.execSQL("ALTER TABLE User ADD COLUMN StravaProfilePicture TEXT");
        }

        if (oldVersion < 56) {
            // Reset already calculated heart rate zones
            db.execSQL("UPDATE User SET HeartRateZones = NULL");
        }

        if (oldVersion < 57) {
            // Add StepCounter and RunningCadence
            db.execSQL("ALTER TABLE Record ADD COLUMN StepCounter REAL");
            db.execSQL("ALTER TABLE Record ADD COLUMN RunningCadence REAL");
        }

        if (oldVersion < 58) {
            // Create sport column
            db.execSQL("ALTER TABLE Training ADD COLUMN Sport INTEGER(1) NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE AntPlusDevice ADD COLUMN Sport INTEGER(1)");
            db.execSQL("ALTER TABLE BluetoothDevice ADD COLUMN Sport INTEGER(1)");
        }

        if (oldVersion < 59) {
            // Set sport of all trainings to 1
            db.execSQL("UPDATE Training SET SPORT = 1");
        }

        if (oldVersion < 60) {
            db.execSQL("DROP TABLE IF EXISTS Dashboard");
            db.execSQL("CREATE TABLE Dashboard (_id INTEGER PRIMARY KEY, Name TEXT NOT NULL, Layout TEXT)");
        }

        if (oldVersion < 61) {
            // Add Dashboard description
            db.execSQL("ALTER TABLE Dashboard ADD COLUMN Description TEXT");
        }

        if (oldVersion < 62) {
            // Add Training Strava VISIBILITY
            db.execSQL("ALTER TABLE Training ADD COLUMN StravaVisibility TEXT");
        }

        if (oldVersion < 63) {
            // Add Training Calories
            db.execSQL("ALTER TABLE Training ADD COLUMN Calories REAL");
        }

        if (oldVersion < 64) {
            // Counts tables named Bike in sqlite_master, so the step does nothing when no Bike
            // table exists.
            if (DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?", new String[] {"Bike"}) > 0) {
                db.execSQL("ALTER TABLE Bike RENAME TO Gear");
            }
        }

        if (oldVersion < 65) {
            // Copy BikeId into the new GearId columns
            db.execSQL("ALTER TABLE Training ADD COLUMN GearId INTEGER REFERENCES Gear(_id) ON DELETE SET NULL");
            db.execSQL("ALTER TABLE AntPlusDevice ADD COLUMN GearId INTEGER REFERENCES Gear(_id) ON DELETE SET NULL");
            db.execSQL("ALTER TABLE BluetoothDevice ADD COLUMN GearId INTEGER REFERENCES Gear(_id) ON DELETE SET NULL");
            db.execSQL("UPDATE Training SET GearId = BikeId");
            db.execSQL("UPDATE AntPlusDevice SET GearId = BikeId");
            db.execSQL("UPDATE BluetoothDevice SET GearId = BikeId");
        }

        if (oldVersion < 66) {
            // Moves the old Type value into BikeType and sets Type to 1 for every gear row.
            db.execSQL("ALTER TABLE Gear ADD COLUMN BikeType INTEGER(1)");
            db.execSQL("UPDATE Gear SET BikeType = Type");
            db.execSQL("UPDATE Gear SET Type = 1");
        }

        if (oldVersion < 67) {
            // Shifts every Type up by one. A database coming from below 66 goes through both
            // steps, so a row with Type 0 gets BikeType 0 and ends at Type 2. A database already
            // at 66 only shifts, so Type 1 becomes 2.
            db.execSQL("UPDATE Gear SET Type = Type + 1");
        }

        if (oldVersion < 69) {
            db.execSQL("ALTER TABLE Record ADD COLUMN PedalPowerBalance REAL");
        }

        if (oldVersion < 70) {
            // Any existing DashboardPage rows are dropped; the new table cascades deletes from
            // Dashboard.
            db.execSQL("DROP TABLE IF EXISTS DashboardPage");
            db.execSQL("CREATE TABLE DashboardPage (_id INTEGER PRIMARY KEY, DashboardId INTEGER NOT NULL, Name TEXT NOT NULL, Rank INTEGER(4) NOT NULL, Layout TEXT, FOREIGN KEY(DashboardId) REFERENCES Dashboard(_id) ON DELETE CASCADE)");
        }
    }

    @Override
    public void onDowngrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // Overriding this method stops the default SQLiteOpenHelper behaviour of throwing on a
        // lower version; it only logs, and the newer schema stays as it is.
        MyLog.d("DatabaseHelper.onDowngrade(" + oldVersion + ", " + newVersion + ")");
    }
}
