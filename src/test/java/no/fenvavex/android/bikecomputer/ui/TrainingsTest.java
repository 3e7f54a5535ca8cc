/*
 * Drives trainings and routes through the UI. A recorded training is listed and opened, its map
 * and analysis screens are visited, and it is renamed and given a sport. It is then exported as a
 * FIT file, which is decoded and compared with the stored records. Routes are imported from GPX
 * and TCX, reversed and deleted. A training gets a guessed title, a speed recalculation, a merge
 * and a delete. screen reads which fragment fills the container after each step, and pick writes a
 * file and hands it to the route list's chooser.
 */
package no.fenvavex.android.bikecomputer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.garmin.fit.Decode;
import com.garmin.fit.FileIdMesgListener;
import com.garmin.fit.MesgBroadcaster;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.RecordMesgListener;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.TimeZone;

import no.fenvavex.android.bikecomputer.App;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.sql.DbRecord;
import no.fenvavex.android.bikecomputer.sql.DbTraining;
import no.fenvavex.android.bikecomputer.ui.route.RouteFragment;
import no.fenvavex.android.bikecomputer.ui.training.TrainingAnalysisFragment;
import no.fenvavex.android.bikecomputer.ui.training.TrainingFragment;
import no.fenvavex.android.bikecomputer.ui.training.TrainingMapFragment;
import no.fenvavex.android.bikecomputer.ui.trainingEdit.EditTrainingFragment;
import no.fenvavex.android.bikecomputer.ui.trainingList.TrainingListFragment;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class TrainingsTest {
    @Rule
    public final App app = new App();

    /**
     * Whichever fragment fills R.id.container at this moment.
     */
    private Fragment screen() {
        return app.activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private String text(int id) {
        return ((TextView) app.view(id)).getText().toString();
    }

    @Test
    public void recordedTrainingListedOpenedEditedAndExported() throws Exception {
        app.start(Manifest.permission.ACCESS_FINE_LOCATION);
        long trainingId = app.record(4);

        app.drawer(R.id.nav_trainingList);
        RecyclerView list = app.view(R.id.recyclerView);
        // A header, then the training.
        list.getChildAt(1).performClick();
        app.idle();
        assertTrue(screen() instanceof TrainingFragment);
        // If the fixes run from 59.9 to the 59.9003 checked at the end, 0.0003 degrees of latitude
        // is about 33 m, shown as 0.03 km.
        assertEquals("0.03 km", text(R.id.distance));

        // The map and the analysis screens, and back.
        app.click(R.id.card_staticmap);
        assertTrue(screen() instanceof TrainingMapFragment);
        // Back pops to the training screen, and idle lets the pop finish before the next click.
        app.activity.onBackPressed();
        app.idle();
        app.click(R.id.card_elevation);
        assertTrue(screen() instanceof TrainingAnalysisFragment);
        app.activity.onBackPressed();
        app.idle();

        app.click(R.id.edit);
        assertTrue(screen() instanceof EditTrainingFragment);
        ((EditText) app.view(R.id.input_title)).setText("Morning loop");
        shadowOf(app.activity).clickMenuItem(R.id.action_save);
        app.idle();
        assertEquals("Morning loop", app.activity.mDatabaseRepository.getTraining(trainingId).mTitle);

        // The sport: cycling, indoor cycling, running, ...
        app.click(R.id.sport);
        // Picks list position 2, which must be stored as sport 2.
        app.dialog().getListView().performItemClick(null, 2, 2);
        app.idle();
        assertEquals(2, app.activity.mDatabaseRepository.getTraining(trainingId).mSport);

        shadowOf(app.activity).clickMenuItem(R.id.action_exportFitFile);
        // The export wraps its ACTION_SEND in a chooser, so the inner intent comes from
        // EXTRA_INTENT.
        Intent send = app.started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        final int[] fileType = new int[1];
        final ArrayList<RecordMesg> records = new ArrayList<>();
        MesgBroadcaster broadcaster = new MesgBroadcaster(new Decode());
        // The file id message gives the FIT file type, and every record message is collected for
        // the count check.
        broadcaster.addListener((FileIdMesgListener) mesg -> fileType[0] = mesg.getType().getValue());
        broadcaster.addListener((RecordMesgListener) records::add);
        try (FileInputStream in = new FileInputStream(app.service.mFileHelper.getFitFile(trainingId))) {
            broadcaster.run(in);
        }
        assertEquals(com.garmin.fit.File.ACTIVITY.getValue(), fileType[0]);
        // One FIT record per stored training record.
        assertEquals(app.activity.mDatabaseRepository.loadTrainingRecords(trainingId).size(), records.size());
        RecordMesg last = records.get(records.size() - 1);
        // FIT stores latitude in semicircles; multiplying by 180 / 2^31 gives degrees, since 2^31
        // semicircles make 180 degrees.
        assertEquals(59.9003, last.getPositionLat() * (180.0 / Math.pow(2, 31)), 1e-5);
    }

    /** Writes this file and picks it in the route list's file chooser. */
    static void pick(App app, String name, String content) throws Exception {
        File file = new File(app.activity.getCacheDir(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        app.pick(R.id.fab, "*/*", file);
    }

    @Test
    public void routesImportedFromGpxAndTcxReversedAndDeleted() throws Exception {
        app.start();
        app.drawer(R.id.nav_routeList);
        // Three points 0.01 degrees of latitude apart, at heights 100, 150 and 220; the second
        // track must be ignored.
        pick(app, "climb.gpx", "<?xml version=\"1.0\"?><gpx><trk><name>Hill climb</name><trkseg>"
                + "<trkpt lat=\"59.90\" lon=\"10.70\"><ele>100</ele><time>2024-05-01T10:00:00Z</time></trkpt>"
                + "<trkpt lat=\"59.91\" lon=\"10.70\"><ele>150</ele><time>2024-05-01T10:05:00Z</time></trkpt>"
                + "<trkpt lat=\"59.92\" lon=\"10.70\"><ele>220</ele><time>2024-05-01T10:10:00Z</time></trkpt>"
                + "</trkseg></trk><trk><name>Way back</name><trkseg><trkpt lat=\"59.90\" lon=\"10.70\"></trkpt></trkseg></trk></gpx>");
        // Only the first track is the route.
        DbTraining climb = app.activity.mDatabaseRepository.getTrainings().get(0);
        // Checks the first track: gain 50 + 70 = 120 m, and a distance of two steps of about 1113
        // m, so 2226 m within 5.
        assertEquals(DbTraining.TYPE_ROUTE, climb.mType);
        assertEquals("Hill climb", climb.mTitle);
        assertEquals(120, climb.mElevationGain, 0.01);
        assertEquals(2226, climb.mDistance, 5);

        app.drawer(R.id.nav_routeList);
        ((RecyclerView) app.view(R.id.recyclerView)).getChildAt(0).performClick();
        app.idle();
        assertTrue(screen() instanceof RouteFragment);
        shadowOf(app.activity).clickMenuItem(R.id.action_reverseDirection);
        app.idle();
        ArrayList<DbRecord> reversed = app.activity.mDatabaseRepository.loadTrainingRecords(climb.mId);
        // After reversing, the old last point at 59.92 comes first.
        assertEquals(59.92, reversed.get(0).mLatitude, 1e-9);
        // Reversed, the route only descends from 220 to 150 to 100, so its gain drops to 0.
        assertEquals(0, app.activity.mDatabaseRepository.getTraining(climb.mId).mElevationGain, 0.01);

        shadowOf(app.activity).clickMenuItem(R.id.action_delete);
        // Delete asks for confirmation, and the positive button gives it.
        app.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle();
        assertNull(app.activity.mDatabaseRepository.getTraining(climb.mId));

        // TCX times are UTC, whatever the phone's zone.
        TimeZone zone = TimeZone.getDefault();
        // Oslo is UTC+2 in May, so reading the time as local would shift it by 7,200,000 ms.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Oslo"));
        pick(app, "loop.tcx", "<?xml version=\"1.0\"?><TrainingCenterDatabase><Courses><Course><Name>Loop</Name><Lap></Lap><Track>"
                + "<Trackpoint><Time>2024-05-01T10:00:00Z</Time><Position><LatitudeDegrees>59.9</LatitudeDegrees>"
                + "<LongitudeDegrees>10.7</LongitudeDegrees></Position><AltitudeMeters>100</AltitudeMeters></Trackpoint>"
                + "</Track></Course><Course><Name>Second</Name><Lap></Lap></Course></Courses></TrainingCenterDatabase>");
        // Restores the default zone the test found.
        TimeZone.setDefault(zone);
        DbTraining loop = app.activity.mDatabaseRepository.getTrainings().get(0);
        assertEquals("Loop", loop.mTitle);
        // 1714557600000 ms is 2024-05-01T10:00:00Z, the trackpoint's time read as UTC.
        assertEquals(1714557600000L, app.activity.mDatabaseRepository.loadTrainingRecords(loop.mId).get(0).mCreatedAt);

        // A course without a lap can't be read: no route is left of it.
        app.drawer(R.id.nav_routeList);
        // A course with no Lap, from which the import must add nothing.
        pick(app, "nolap.tcx", "<?xml version=\"1.0\"?><TrainingCenterDatabase><Courses><Course><Name>No lap</Name><Track>"
                + "<Trackpoint><Time>2024-05-01T10:00:00Z</Time></Trackpoint></Track></Course></Courses></TrainingCenterDatabase>");
        // Only Loop remains, since the GPX route was deleted above.
        assertEquals(1, app.activity.mDatabaseRepository.getTrainings().size());
    }

    @Test
    public void guessedTitleRecalculatedSpeedMergeAndDelete() throws Exception {
        app.start(Manifest.permission.ACCESS_FINE_LOCATION);
        // Two recordings; the first is titled Commute so the guess has a title to copy.
        long first = app.record(3);
        DbTraining commute = app.activity.mDatabaseRepository.getTraining(first);
        commute.mTitle = "Commute";
        app.activity.mDatabaseRepository.saveTraining(commute);
        long second = app.record(3);
        app.activity.showTrainingFragment(second);
        app.idle();

        // The same way again: the title of the matching training.
        shadowOf(app.activity).clickMenuItem(R.id.action_guessTrainingTitle);
        app.idle();
        assertEquals("Commute", app.activity.mDatabaseRepository.getTraining(second).mTitle);

        // Ridden at 30 km/h on the flat instead of 11 m/s.
        shadowOf(app.activity).clickMenuItem(R.id.action_recalculateSpeed);
        // Confirms the recalculation dialog.
        app.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle();
        ArrayList<DbRecord> records = app.activity.mDatabaseRepository.loadTrainingRecords(second);
        double speed = records.get(records.size() - 1).mSpeed;
        // 30 km/h is 8.33 m/s, so the last point's recalculated speed must lie between 0 and 8.4;
        // the message shows the value.
        assertTrue(String.valueOf(speed), speed > 0 && speed < 8.4);
        // Each point gets the time at which it is reached: the second one after the first stretch.
        DbRecord start = records.get(0), next = records.get(1);
        // Times follow from distance over speed: 11 m at 8 m/s gives 1000 × 11 / 8 = 1375 ms,
        // allowed within 1 ms.
        assertEquals(1000 * (next.mDistance - start.mDistance) / next.mSpeed, next.mCreatedAt - start.mCreatedAt, 1);

        shadowOf(app.activity).clickMenuItem(R.id.action_mergeTrainings);
        // Picks the first training offered to merge with.
        app.dialog().getListView().performItemClick(null, 0, 0);
        app.idle();
        // Then the originals are deleted.
        app.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle();
        // Both originals are gone once the second dialog is confirmed.
        assertNull(app.activity.mDatabaseRepository.getTraining(first));
        assertNull(app.activity.mDatabaseRepository.getTraining(second));
        DbTraining merged = app.activity.mDatabaseRepository.getTrainings().get(0);
        // The merged training stays shown in TrainingFragment.
        assertTrue(screen() instanceof TrainingFragment);

        shadowOf(app.activity).clickMenuItem(R.id.action_delete);
        app.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle();
        assertNull(app.activity.mDatabaseRepository.getTraining(merged.mId));
        // Deleting from the training screen returns to the list.
        assertTrue(screen() instanceof TrainingListFragment);
    }
}
