/*
 * importTraining deletes the training's stored records and laps before parsing, so an import
 * replaces earlier data instead of adding to it. Elements are recognised by their full path from
 * the document root, which start tags push onto mTagPath and end tags pop. checkTagPath compares
 * that whole path without regard to letter case. Laps are saved as soon as their segment opens,
 * while records are only collected in memory and are handed to TrainingHelper.repairTraining
 * together with the laps once the track closes.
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
 * Stream-parses GPX into the given training, with one lap per trkseg and one record per trkpt.
 * Parsing state lives in fields. mTraining is cleared at the closing trk, where parsing stops, so
 * only the first track is imported.
 */
public class GpxHelper {
    private final DatabaseRepository mDatabaseRepository;

    /**
     * Laps and records of the current track, passed to repairTraining at </trk>.
     */
    private final ArrayList<DbLap> mLaps = new ArrayList<>();
    private final ArrayList<DbRecord> mRecords = new ArrayList<>();
    /**
     * Record sequence number. It is reset per track, not per segment, so the numbers keep rising
     * across segments.
     */
    private int mRecordCounter = 0;
    /**
     * Accepts only whole seconds followed by a literal Z. A time with fractional seconds fails to
     * parse, and the record keeps the training start time.
     */
    private final SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    private DbTraining mTraining;
    private DbLap mLap;
    private DbRecord mRecord;
    private final ArrayList<String> mTagPath = new ArrayList<>();

    public GpxHelper(DatabaseRepository db) {
        mDatabaseRepository = db;
        // GPX times are given in UTC.
        mSimpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * True only if the first start tag is gpx, in any letter case; a parse error or an empty
     * document gives false. The parser consumes the stream, so the caller needs a fresh stream for
     * the import itself.
     */
    public static boolean isGpxFile(InputStream inputStream) {
        try {
            // Parse the xml document.
            XmlPullParser xml = XmlPullParserFactory.newInstance().newPullParser();
            xml.setInput(inputStream, null);

            // Read the first tag.
            for (int eventType = xml.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xml.next())
                if (eventType == XmlPullParser.START_TAG)
                    return xml.getName() != null && xml.getName().equalsIgnoreCase("gpx");
        } catch (Exception e) {
            // Ignore.
        }

        return false;
    }

    /**
     * The training must already have an ID and a start time, since laps and records copy both.
     * Parser exceptions propagate, and data deleted before the failure stays deleted.
     */
    public void importTraining(DbTraining training, InputStream inputStream) throws Exception {
        // Remove any previous data of the training.
        mTraining = training;
        mDatabaseRepository.deleteRecords(training.mId);
        mDatabaseRepository.deleteLaps(training.mId);

        // Initialize the xml parser.
        XmlPullParser xmlParser = XmlPullParserFactory.newInstance().newPullParser();
        xmlParser.setInput(inputStream, null);

        // Parse the file.
        parseFile(xmlParser);
    }

    private void parseFile(XmlPullParser xml)
            throws XmlPullParserException, IOException {
        // Stops at the end of the document, or as soon as </trk> clears mTraining.
        for (int eventType = xml.getEventType(); eventType != XmlPullParser.END_DOCUMENT && mTraining != null; eventType = xml.next()) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    parseStartTag(xml);
                    break;

                case XmlPullParser.END_TAG:
                    parseEndTag(xml);
                    break;

                case XmlPullParser.TEXT:
                    parseText(xml);
                    break;

                case XmlPullParser.START_DOCUMENT:
                    mTagPath.clear();
                    break;
            }
        }
    }

    private void parseStartTag(XmlPullParser xml) throws XmlPullParserException {
        // The tag is pushed before the checks, so the paths below include the element being
        // opened.
        mTagPath.add(xml.getName());

        // <trk>
        if (checkTagPath("gpx", "trk")) {
            // Reset helper values.
            mLap = null;
            mRecord = null;
            mLaps.clear();
            mRecords.clear();
            mRecordCounter = 0;
        }

        // <trkseg>
        else if (checkTagPath("gpx", "trk", "trkseg")) {
            // Create a new lap.
            mLap = new DbLap();
            mLap.mTrainingId = mTraining.mId;
            mLap.mStartedAt = mTraining.mStartedAt;
            // Saved right away, before any trkpt, because each record in this segment copies
            // mLap.mId.
            mDatabaseRepository.saveLap(mLap);
            mLaps.add(mLap);
        }

        // <trkpt>
        else if (checkTagPath("gpx", "trk", "trkseg", "trkpt")) {
            // Create a new record.
            mRecord = new DbRecord();
            // Until a time element is parsed, the record carries the training start time.
            mRecord.mCreatedAt = mTraining.mStartedAt;
            mRecord.mTrainingId = mTraining.mId;
            mRecord.mLapId = mLap.mId;
            // Increments after assigning, so the first record of a track gets counter 0.
            mRecord.mCounter = mRecordCounter++;
            mRecord.mLatitude = MathTools.parseDouble(xml.getAttributeValue(null, "lat"));
            mRecord.mLongitude = MathTools.parseDouble(xml.getAttributeValue(null, "lon"));
            mRecords.add(mRecord);
        }
    }

    /**
     * The checks run before the path is popped, so the closing element is still the last entry.
     */
    private void parseEndTag(XmlPullParser xml) throws XmlPullParserException {
        // </trk>
        if (checkTagPath("gpx", "trk")) {
            // Save and repair the data.
            mDatabaseRepository.saveTraining(mTraining);
            // The training is saved first, then repaired from the laps and records collected for
            // this track.
            TrainingHelper.repairTraining(mDatabaseRepository, mTraining, mLaps, mRecords);
            mTraining = null;
            mLaps.clear();
            mRecords.clear();
        }

        // </trkseg>
        else if (checkTagPath("gpx", "trk", "trkseg")) {
            // Second save of the lap that was opened at <trkseg>, made once its segment has ended.
            mDatabaseRepository.saveLap(mLap);
            mLap = null;
        }

        // </trkpt>
        else if (checkTagPath("gpx", "trk", "trkseg", "trkpt")) {
            mRecord = null;
        }

        // Remove the last tag.
        mTagPath.remove(mTagPath.size() - 1);
    }

    /**
     * Text events also include the whitespace between elements; only text whose path matches one
     * of the branches below is used.
     */
    private void parseText(XmlPullParser xml) throws XmlPullParserException {
        String text = xml.getText();

        // <name>
        if (checkTagPath("gpx", "trk", "name")) {
            // Only the track name is used; a name under metadata has a different path.
            mTraining.mTitle = text;
        }

        // <time>
        else if (checkTagPath("gpx", "trk", "trkseg", "trkpt", "time")) {
            try {
                // On a malformed time the ParseException is swallowed and the record keeps its
                // earlier time.
                Date d = mSimpleDateFormat.parse(text);
                mRecord.mCreatedAt = d.getTime();
            }
            catch (ParseException e) {
                // Ignore.
            }
        }

        // <ele>
        else if (checkTagPath("gpx", "trk", "trkseg", "trkpt", "ele")) {
            mRecord.mAltitude = MathTools.parseDouble(text);
        }

        // <gpxtpx:hr>
        else if (checkTagPath("gpx", "trk", "trkseg", "trkpt", "extensions", "gpxtpx:TrackPointExtension", "gpxtpx:hr")) {
            // Names are compared with the gpxtpx prefix as written, so a file that binds this
            // extension to another prefix will not match.
            mRecord.mHeartRate = MathTools.parseDouble(text);
        }

        // <gpxtpx:atemp>
        else if (checkTagPath("gpx", "trk", "trkseg", "trkpt", "extensions", "gpxtpx:TrackPointExtension", "gpxtpx:atemp")) {
            mRecord.mTemperature = MathTools.parseDouble(text);
        }

        // <gpxtpx:cad>
        else if (checkTagPath("gpx", "trk", "trkseg", "trkpt", "extensions", "gpxtpx:TrackPointExtension", "gpxtpx:cad")) {
            mRecord.mCadence = MathTools.parseDouble(text);
        }
    }

    /**
     * Example: with the path gpx, trk, trkseg, a call with gpx, trk fails on length alone. Paths
     * of equal length are compared entry by entry, starting from the deepest tag.
     */
    private boolean checkTagPath(String...tags) {
        if (tags.length != mTagPath.size())
            return false;

        for (int i = tags.length - 1; i >= 0; --i)
            if (!mTagPath.get(i).equalsIgnoreCase(tags[i]))
                return false;

        return true;
    }
}
