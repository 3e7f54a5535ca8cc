/*
 * Checks the rider and bike screens. A rider is created with maximum heart rate, FTP and a picked
 * portrait, then made current, and the sample rider is deleted. Two bikes are created; one is made
 * current and the other deleted. UserHelper.getAge is checked with a birth month stored as 1 to
 * 12. Helpers type into fields, write a PNG for the portrait picker and find a user by name.
 */
package no.fenvavex.android.bikecomputer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import no.fenvavex.android.bikecomputer.App;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.helpers.UserHelper;
import no.fenvavex.android.bikecomputer.sql.DbGear;
import no.fenvavex.android.bikecomputer.sql.DbUser;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class UsersAndGearTest {
    @Rule
    public final App app = new App();

    private void type(int id, String text) {
        ((EditText) app.view(id)).setText(text);
    }

    /** Picks a 800 by 600 picture from the phone's gallery after a tap on the portrait. */
    private void pickPortrait() throws Exception {
        File picture = new File(app.activity.getCacheDir(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        app.pick(R.id.portrait, "image/*", picture);
    }

    private DbUser user(String name) {
        // Returns the first user with exactly this name, or null; a user with a null name would
        // make equals throw.
        for (DbUser user : app.activity.mDatabaseRepository.getUsers()) {
            if (user.mName.equals(name))
                return user;
        }
        return null;
    }

    @Test
    public void usersCreatedWithPortraitAndZonesSetCurrentAndDeleted() throws Exception {
        app.start();
        app.drawer(R.id.nav_users);
        app.text("Sample Rider");
        app.click(R.id.fab);
        type(R.id.input_name, "Ada");
        type(R.id.input_maxHeartRate, "190");
        type(R.id.input_ftp, "250");
        pickPortrait();
        shadowOf(app.activity).clickMenuItem(R.id.action_save);
        app.idle();

        DbUser ada = user("Ada");
        assertEquals(Integer.valueOf(250), ada.mFtp);
        // Zones are filled on save although only maximum heart rate and FTP were typed.
        assertNotNull(ada.mHeartRateZones);
        // The portrait is kept scaled to fit 512 by 512.
        Bitmap portrait = app.activity.mUserPortraitCache.getPortrait(ada.mId);
        // 800 by 600 scaled by 512 / 800 = 0.64 gives 512 by 384, keeping the aspect ratio.
        assertEquals(512, portrait.getWidth());
        assertEquals(384, portrait.getHeight());

        app.open("Ada");
        shadowOf(app.activity).clickMenuItem(R.id.action_setCurrent);
        app.idle();
        // Setting the current user must reach both the activity and the recording service.
        assertEquals(Long.valueOf(ada.mId), app.activity.mCurrentUserId);
        assertEquals(Long.valueOf(ada.mId), app.service.mUserId);

        app.activity.onBackPressed();
        app.idle();
        app.open("Sample Rider");
        shadowOf(app.activity).clickMenuItem(R.id.action_delete);
        app.idle();
        assertNull(user("Sample Rider"));
    }

    @Test
    public void bikesCreatedSetCurrentAndDeleted() throws Exception {
        app.start();
        app.drawer(R.id.nav_gears);
        app.click(R.id.card_bikes);
        // The same steps run for both bikes, so the second one exists to be deleted later.
        for (String name : new String[] {"Road bike", "Old bike"}) {
            app.click(R.id.fab);
            type(R.id.input_name, name);
            type(R.id.input_bikeWeight, "8.2");
            type(R.id.input_wheelSize, "2.105");
            shadowOf(app.activity).clickMenuItem(R.id.action_save);
            app.idle();
        }
        DbGear road = null;
        for (DbGear gear : app.activity.mDatabaseRepository.getGears()) {
            if (gear.mName.equals("Road bike"))
                road = gear;
        }
        assertEquals(DbGear.TYPE_BIKE, road.mType);
        assertEquals(2.105, road.mWheelSize, 1e-9);

        app.open("Road bike");
        app.text("Edit gear");
        shadowOf(app.activity).clickMenuItem(R.id.action_setCurrent);
        app.idle();
        assertTrue(app.activity.isCurrentGear(road.mId));

        app.activity.onBackPressed();
        app.idle();
        app.open("Old bike");
        shadowOf(app.activity).clickMenuItem(R.id.action_delete);
        app.idle();
        // Deleting Old bike leaves one gear.
        assertEquals(1, app.activity.mDatabaseRepository.getGears().size());
    }

    @Test
    public void ageCountsTheBirthdayMonthFromOne() {
        Calendar today = Calendar.getInstance();
        DbUser user = new DbUser();
        // Born 30 years ago on the first of this month (months stored 1 to 12): 30 today.
        user.setDateOfBirth(today.get(Calendar.YEAR) - 30, today.get(Calendar.MONTH) + 1, 1);
        assertEquals(30, UserHelper.getAge(user));
    }
}
