/*
 * Reads a TCX document with an XmlPullParser, keeps the stack of open element names in mTagPath
 * and acts on start tags, end tags and text only when the whole path matches. Each Lap is saved
 * with the training's id and start time, and each Trackpoint becomes a record that is tied to the
 * latest lap and filled from its child text. When the first Course closes, the training is saved
 * and passed with the gathered laps and records to TrainingHelper.repairTraining. mTraining is
 * then cleared, which ends parsing.
 */
package no.fenvavex.android.bikecomputer.helpers;

import ds.system.math.MathTools;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import no.fenvavex.android.bikecomputer.sql.DatabaseRepository;
import no.fenvavex.android.bikecomputer.sql.DbLap;
import no.fenvavex.android.bikecomputer.sql.DbRecord;
import no.fenvavex.android.bikecomputer.sql.DbTraining;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Streams the first TCX Course element into the given training, matching elements by their full
 * path from the root, case-insensitively. Holds per-import state, so one instance serves one
 * import at a time.
 */
public class TcxHelper {
    /**
     * Set by importTraining and cleared when the first Course closes, which also stops parseFile.
     */
    private DbTraining mTraining;
    /**
     * Not cleared at the lap's end tag, so trackpoints in a Track after a Lap take that lap's id.
     */
    private DbLap mLap;
    private final ArrayList<DbLap> mLaps = new ArrayList<>();
    private DbRecord mRecord;
    private final ArrayList<DbRecord> mRecords = new ArrayList<>();
    /**
     * Zero-based order of records within a course, restarted at each Course start tag.
     */
    private int mRecordCounter = 0;
    /**
     * Expects whole seconds followed by a literal Z, so a time with fractional seconds fails to
     * parse and is skipped.
     */
    private final SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    private final DatabaseRepository mDatabaseRepository;
    /**
     * Open element names from the root down, pushed in parseStartTag and popped in parseEndTag.
     */
    private final ArrayList<String> mTagPath = new ArrayList<>();

    public TcxHelper(DatabaseRepository databaseRepository) {
        mDatabaseRepository = databaseRepository;
        // TCX times are given in UTC.
        mSimpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Gives true only when the first start tag is TrainingCenterDatabase, ignoring case. Any
     * parser error or a document without elements gives false. The stream is read from, so the
     * import needs a fresh or reset stream.
     */
    public static boolean isTcxFile(InputStream inputStream) {
        try {
            XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser xmlPullParser = xmlPullParserFactory.newPullParser();
            xmlPullParser.setInput(inputStream, null);

            int eventType = xmlPullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String name = xmlPullParser.getName();
                    return name != null && name.equalsIgnoreCase("TrainingCenterDatabase");
                }

                eventType = xmlPullParser.next();
            }
        } catch (Exception ignored) {
        }

        return false;
    }

    /**
     * Parser and repository exceptions propagate. If the document has no Course element, nothing
     * is saved and mTraining stays set.
     */
    public void importTraining(DbTraining training, InputStream inputStream) throws Exception {
        mTraining = training;

        XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
        XmlPullParser xmlParser = xmlPullParserFactory.newPullParser();

        xmlParser.setInput(inputStream, null);

        parseFile(xmlParser);
    }

    private void parseFile(XmlPullParser xmlParser) throws XmlPullParserException, IOException {
        int eventType = xmlParser.getEventType();

        // Parsing stops once the first course has closed and cleared mTraining.
        while (eventType != XmlPullParser.END_DOCUMENT && mTraining != null) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    mTagPath.clear();
                    break;
                case XmlPullParser.START_TAG:
                    parseStartTag(xmlParser);
                    break;
                case XmlPullParser.END_TAG:
                    parseEndTag(xmlParser);
                    break;
                case XmlPullParser.TEXT:
                    parseText(xmlParser);
                    break;
            }

            eventType = xmlParser.next();
        }
    }

    private void parseStartTag(XmlPullParser xmlParser) throws XmlPullParserException {
        // The name is pushed before the checks, so each pattern ends with the element itself.
        mTagPath.add(xmlParser.getName());

        if (checkTagPath("TrainingCenterDatabase", "Courses", "Course")) {
            mLap = null;
            mRecord = null;

            mLaps.clear();
            mRecords.clear();
            mRecordCounter = 0;
        } else if (checkTagPath("TrainingCenterDatabase", "Courses", "Course", "Lap")) {
            // Saved before its trackpoints, which copy mLap.mId, and saved again at its end tag.
            mLap = new DbLap();
            mLap.mTrainingId = mTraining.mId;
            mLap.mStartedAt = mTraining.mStartedAt;
            mDatabaseRepository.saveLap(mLap);

            mLaps.add(mLap);
        } else if (checkTagPath("TrainingCenterDatabase", "Courses", "Course", "Track", "Trackpoint")) {
            mRecord = new DbRecord();
            mRecord.mTrainingId = mTraining.mId;
            mRecord.mLapId = mLap.mId;
            // Post-increment gives 0 to the course's first trackpoint, then 1, and so on.
            mRecord.mCounter = mRecordCounter++;

            mRecords.add(mRecord);
        }
    }

    private void parseEndTag(XmlPullParser xmlParser) throws XmlPullParserException {
        // Runs while the closing element is still on mTagPath, because the pop comes last in this
        // method.
        if (checkTagPath("TrainingCenterDatabase", "Courses", "Course")) {
            // save training
            mDatabaseRepository.saveTraining(mTraining);

            // Receives everything gathered since the Course start, so it must run before the lists
            // are cleared below.
            TrainingHelper.repairTraining(mDatabaseRepository, mTraining, mLaps, mRecords);

            // reset to prevent new records to be added to current training
            mTraining = null;
            mLap = null;

            mLaps.clear();
            mRecords.clear();
        } else if (checkTagPath("TrainingCenterDatabase", "Courses", "Course", "Lap")) {
            mDatabaseRepository.saveLap(mLap);
        } else if (checkTagPath("TrainingCenterDatabase", "Courses", "Course", "Track", "Trackpoint")) {
            mRecord = null;
        }

        mTagPath.remove(mTagPath.size() - 1);
    }

    private void parseText(XmlPullParser xmlParser) throws XmlPullParserException {
        String text = xmlParser.getText();

        if (checkTagPath("TrainingCenterDatabase", "Courses", "Course", "Name")) {
            mTraining.mTitle = text;
        } else if (checkTagPath("TrainingCenterDatabase", "Courses", "Course", "Track", "Trackpoint", "Time")) {
            // An unparsable time leaves mCreatedAt unchanged and the import continues.
            try {
                Date d = mSimpleDateFormat.parse(text);
                mRecord.mCreatedAt = d.getTime();
            } catch (ParseException ignored) {
            }
        } else if (checkTagPath("TrainingCenterDatabase", "Courses", "Course", "Track", "Trackpoint", "Position", "LatitudeDegrees")) {
            // Each field is matched by its full path, so the same element names at another depth
            // are ignored.
            mRecord.mLatitude = MathTools.parseDouble(text);
        } else if (checkTagPath("TrainingCenterDatabase", "Courses", "Course", "Track", "Trackpoint", "Position", "LongitudeDegrees")) {
            mRecord.mLongitude = MathTools.parseDouble(text);
        } else if (checkTagPath("TrainingCenterDatabase", "Courses", "Course", "Track", "Trackpoint", "AltitudeMeters")) {
            mRecord.mAltitude = MathTools.parseDouble(text);
        } else if (checkTagPath("TrainingCenterDatabase", "Courses", "Course", "Track", "Trackpoint", "HeartRateBpm", "Value")) {
            mRecord.mHeartRate = MathTools.parseDouble(text);
        } else if (checkTagPath("TrainingCenterDatabase", "Courses", "Course", "Track", "Trackpoint", "DistanceMeters")) {
            mRecord.mDistance = MathTools.parseDouble(text);
        }
    }

    /**
     * Matches only when the open path has exactly as many names as given and each one equals its
     * counterpart ignoring case. For example, the open path TrainingCenterDatabase, Courses,
     * Course, Lap matches the Lap pattern but not the Course pattern, because the lengths differ.
     */
    private boolean checkTagPath(String... expectedTagPath) {
        if (expectedTagPath.length != mTagPath.size()) {
            return false;
        }

        for (int i = expectedTagPath.length - 1; i >= 0; i--) {
            if (!mTagPath.get(i).equalsIgnoreCase(expectedTagPath[i])) {
                return false;
            }
        }

        return true;
    }
}
