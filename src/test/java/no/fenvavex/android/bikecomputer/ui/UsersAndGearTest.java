package no.fenvavex.android.bikecomputer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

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

    /** The shown view with this text, for clicking a list row. */
    private View shownText(String text) {
        for (TextView view : app.shown(TextView.class)) {
            if (text.contentEquals(view.getText()))
                return view;
        }
        throw new AssertionError("Nothing shows " + text);
    }

    /** Clicks the list row that shows this text. */
    private void open(String text) {
        View row = shownText(text);
        while (!row.isClickable())
            row = (View) row.getParent();
        row.performClick();
        app.idle();
    }

    /** Picks a 800 by 600 picture from the phone's gallery after a tap on the portrait. */
    private void pickPortrait() throws Exception {
        Intent getContent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "gallery";
        gallery.activityInfo.name = "Gallery";
        shadowOf(app.activity.getPackageManager()).addResolveInfoForIntent(getContent, gallery);
        File picture = new File(app.activity.getCacheDir(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        app.click(R.id.portrait);
        ShadowActivity.IntentForResult request = shadowOf(app.activity).getNextStartedActivityForResult();
        shadowOf(app.activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        app.idle();
    }

    private DbUser user(String name) {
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
        shownText("Sample Rider");
        app.click(R.id.fab);
        type(R.id.input_name, "Ada");
        type(R.id.input_maxHeartRate, "190");
        type(R.id.input_ftp, "250");
        pickPortrait();
        shadowOf(app.activity).clickMenuItem(R.id.action_save);
        app.idle();

        DbUser ada = user("Ada");
        assertEquals(Integer.valueOf(250), ada.mFtp);
        assertNotNull(ada.mHeartRateZones);
        // The portrait is kept scaled to fit 512 by 512.
        Bitmap portrait = app.activity.mUserPortraitCache.getPortrait(ada.mId);
        assertEquals(512, portrait.getWidth());
        assertEquals(384, portrait.getHeight());

        open("Ada");
        shadowOf(app.activity).clickMenuItem(R.id.action_setCurrent);
        app.idle();
        assertEquals(Long.valueOf(ada.mId), app.activity.mCurrentUserId);
        assertEquals(Long.valueOf(ada.mId), app.service.mUserId);

        app.activity.onBackPressed();
        app.idle();
        open("Sample Rider");
        shadowOf(app.activity).clickMenuItem(R.id.action_delete);
        app.idle();
        assertNull(user("Sample Rider"));
    }

    @Test
    public void bikesCreatedSetCurrentAndDeleted() throws Exception {
        app.start();
        app.drawer(R.id.nav_gears);
        app.click(R.id.card_bikes);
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

        open("Road bike");
        shadowOf(app.activity).clickMenuItem(R.id.action_setCurrent);
        app.idle();
        assertTrue(app.activity.isCurrentGear(road.mId));

        app.activity.onBackPressed();
        app.idle();
        open("Old bike");
        shadowOf(app.activity).clickMenuItem(R.id.action_delete);
        app.idle();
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
