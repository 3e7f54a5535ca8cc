/*
 * Shows a form for creating or editing one gear record, picked by the id and type passed as
 * arguments, and writes it back when the save menu action is chosen. onCreateView loads the
 * record, or a blank one when the id is 0 or below, and fills the name, weight and wheel-size
 * fields and the portrait. A picture from the gallery or camera comes back through
 * onActivityResult and is written as a PNG to a temporary file. mHasTempPortrait flags that file
 * and survives recreation through the saved-instance bundle. save() stores the record first, so a
 * new gear has its id, and only then moves the temporary portrait into the activity's portrait
 * cache and leaves the screen.
 */
package no.fenvavex.android.bikecomputer.ui.gearEdit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ds.system.math.MathTools;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

import no.fenvavex.android.bikecomputer.MainActivity;
import no.fenvavex.android.bikecomputer.MyLog;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.helpers.BitmapHelper;
import no.fenvavex.android.bikecomputer.helpers.GearHelper;
import no.fenvavex.android.bikecomputer.sql.DbGear;
import no.fenvavex.android.bikecomputer.ui.BaseFragment;

public class EditGearFragment extends BaseFragment {
    public static final String ARG_GEAR_ID = "gearId";
    public static final String ARG_GEAR_TYPE = "gearType";
    public static final String NAME = EditGearFragment.class.getSimpleName();

    /**
     * Id of the gear being edited; a value of 0 or below means a new gear, and save() replaces it
     * with the id the repository returns.
     */
    private long mGearId;
    private int mGearType;
    private ImageView mPortraitImageView;
    private EditText mNameTextView;
    private EditText mBikeWeightTextView;
    private EditText mWheelSizeTextView;
    private FloatingActionButton mFloatingActionButton;
    /**
     * True while a picked or captured picture sits in the temporary gear.png file and has not yet
     * been moved into the portrait cache.
     */
    private boolean mHasTempPortrait = false;

    public EditGearFragment() {
    }

    /**
     * Packs both values into the arguments bundle so onCreate can read them back, also after the
     * system recreates the fragment.
     */
    public static EditGearFragment newInstance(long gearId, int gearType) {
        EditGearFragment fragment = new EditGearFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_GEAR_ID, gearId);
        args.putInt(ARG_GEAR_TYPE, gearType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed for onCreateOptionsMenu to be called, which is what puts the save action on
        // screen.
        setHasOptionsMenu(true);

        mGearId = getArguments().getLong(ARG_GEAR_ID);
        mGearType = getArguments().getInt(ARG_GEAR_TYPE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MyLog.d(NAME + ".onCreateView");
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.fragment_gear_edit, container, false);

        mPortraitImageView = (ImageView)v.findViewById(R.id.portrait);
        mNameTextView = (EditText)v.findViewById(R.id.input_name);
        mBikeWeightTextView = (EditText)v.findViewById(R.id.input_bikeWeight);
        mWheelSizeTextView = (EditText)v.findViewById(R.id.input_wheelSize);
        mFloatingActionButton = (FloatingActionButton) v.findViewById(R.id.fab);
        mFloatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                takePhoto();
            }
        });

        mPortraitImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickImageFromGallery();
            }
        });

        // Restores the flag before bind runs, so a picture chosen before a rotation is shown from
        // the temporary file instead of the cached portrait.
        if (savedInstanceState != null) {
            mHasTempPortrait = savedInstanceState.getBoolean("editGearFragment.hasTempPortrait");
        }

        DbGear gear = getGear();
        bind(gear);

        return v;
    }

    /**
     * Reads a fresh copy from the repository on each call, so save() edits the stored record
     * rather than the one bound earlier; for mGearId of 0 or below it builds an empty DbGear of
     * the fragment's type.
     */
    private DbGear getGear() {
        DbGear gear;
        if (mGearId > 0) {
            gear = mActivity.mDatabaseRepository.getGear(mGearId);
        } else {
            gear = new DbGear(mGearType);
        }
        return gear;
    }

    private void bind(DbGear gear) {
        // Name
        mNameTextView.setText(gear.mName);

        // Bike weight
        Double v = gear.mBikeWeight;
        // A null weight leaves the field empty; otherwise it shows one decimal in the device
        // locale, so 8.25 shows as 8.3, or as 8,3 where the locale uses a decimal comma.
        if (v != null) {
            mBikeWeightTextView.setText(String.format(Locale.getDefault(), "%.1f", gear.mBikeWeight));
        } else {
            mBikeWeightTextView.setText("");
        }

        // Wheel size
        v = gear.mWheelSize;
        if (v != null) {
            // Three decimals, so a wheel size of 2.096 shows unchanged and 2.1 shows as 2.100.
            mWheelSizeTextView.setText(String.format(Locale.getDefault(), "%.3f", gear.mWheelSize));
        } else {
            mWheelSizeTextView.setText("");
        }

        // Gear with a Strava id keeps its name read-only, matching save(), which leaves the name
        // alone in that case.
        mNameTextView.setEnabled(gear.mStravaGearId == null);

        // Portrait
        if (mHasTempPortrait) {
            mPortraitImageView.setImageURI(Uri.fromFile(getTempPortraitFile()));
        } else {
            mPortraitImageView.setImageBitmap(mActivity.mGearPortraitCache.getPortrait(gear.mId, mGearType));
        }
    }

    private void save() {
        // An empty name stops the save here with an error shown on the field, and nothing is
        // written.
        if (validateInput()) {
            DbGear gear = getGear();
            if (gear.mStravaGearId == null) {
                gear.mName = mNameTextView.getText().toString();
            }
            gear.mBikeWeight = MathTools.parseDouble(mBikeWeightTextView.getText().toString());
            gear.mWheelSize = MathTools.parseDouble(mWheelSizeTextView.getText().toString());

            // Storing first gives a new gear its id, which insertTempPortraitIntoCache needs as
            // the cache key.
            mGearId = mActivity.mDatabaseRepository.saveGear(gear);

            if (mHasTempPortrait) {
                insertTempPortraitIntoCache();
                // If moving the portrait failed, the flag is still set, so the screen stays open
                // and the temporary picture is kept for another save.
                if (mHasTempPortrait) {
                    return;
                }
            }

            mActivity.hideKeyboard();

            mActivity.onBackPressed();
        }
    }

    /**
     * Only the name is checked; an empty weight or wheel size passes, and a valid name clears any
     * error shown earlier.
     */
    private boolean validateInput() {
        boolean result = true;

        if (TextUtils.isEmpty(mNameTextView.getText())) {
            mNameTextView.setError(getString(R.string.input_error_isEmpty));
            result = false;
        } else {
            mNameTextView.setError(null);
        }

        return result;
    }

    private void pickImageFromGallery() {
        // Opens the picker at once when the permission check returns true; otherwise the callback
        // opens it once permission is granted, and a denial does nothing.
        if (mActivity.verifyStoragePermissions(new MainActivity.VerifyPermissionCallback() {
            @Override
            public void onGranted() {
                pickImageFromGallery2();
            }

            @Override
            public void onDenied() {
            }
        })) {
            pickImageFromGallery2();
        }
    }

    private void pickImageFromGallery2() {
        Intent intent= new Intent(Intent.ACTION_GET_CONTENT);

        intent.setType("image/*");

        // Launches only when some app can handle the request; otherwise the tap has no effect.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Request code 6 is what onActivityResult uses to recognise a gallery pick.
            startActivityForResult(Intent.createChooser(intent,"Select Picture"), 6);
        }
    }

    private void takePhoto() {
        // Same permission flow as pickImageFromGallery, ending in the camera request.
        if (mActivity.verifyStoragePermissions(new MainActivity.VerifyPermissionCallback() {
            @Override
            public void onGranted() {
                takePhoto2();
            }

            @Override
            public void onDenied() {
            }
        })) {
            takePhoto2();
        }
    }

    private void takePhoto2() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // The camera app writes the photo to this temporary file
            Uri photoURI = mActivity.mFileHelper.getTempUri("capture.jpg");

            // The camera app writes into this URI instead of returning the image in the result,
            // which is why onActivityResult reads the capture.jpg temp file for request code 4.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

            startActivityForResult(takePictureIntent, 4);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both branches pass 512 by 512 to BitmapHelper and hand a non-null bitmap to
        // saveTempPortrait; cancelled results and other request codes are ignored.
        if ((requestCode == 6)
                && (resultCode == Activity.RESULT_OK)) {
            if ((data != null) && (data.getData() != null)) {
                Bitmap selectedImage = BitmapHelper.loadBitmap(mActivity, data.getData(),
                        512, 512);
                if (selectedImage != null) {
                    saveTempPortrait(selectedImage);
                }
            }
        } else if ((requestCode == 4)
                && (resultCode == Activity.RESULT_OK)) {
            File capturedImageFile = mActivity.mFileHelper.getTempFile("capture.jpg");

            Bitmap selectedImage = BitmapHelper.loadBitmap(mActivity, Uri.fromFile(capturedImageFile),
                    512, 512);
            if (selectedImage != null) {
                saveTempPortrait(selectedImage);
            }

            // The capture file is deleted whether or not it decoded.
            capturedImageFile.delete();
        }
    }

    /**
     * The view and the flag change only after a successful write, so on failure the exception is
     * logged and the previous picture stays in place.
     */
    private void saveTempPortrait(Bitmap bitmap) {
        try {
            FileOutputStream out = new FileOutputStream(getTempPortraitFile());
            // PNG is lossless, so the quality value of 100 does not change the output.
            boolean written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            if (!written) {
                throw new java.io.IOException("PNG write failed");
            }
            mPortraitImageView.setImageBitmap(bitmap);
            mHasTempPortrait = true;
        } catch (java.io.IOException e) {
            MyLog.sendException(e);
        }

    }

    private File getTempPortraitFile() {
        return mActivity.mFileHelper.getTempFile("gear.png");
    }

    /**
     * Copies the temp file into the portrait cache under mGearId, then deletes it and clears the
     * flag; an IOException skips both, leaving the file and the flag set.
     */
    private void insertTempPortraitIntoCache() {
        try {
            File portrait = getTempPortraitFile();
            mActivity.mGearPortraitCache.insertPortrait(mGearId, portrait);
            portrait.delete();
            mHasTempPortrait = false;
        } catch (java.io.IOException e) {
            MyLog.sendException(e);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_edit_gear, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        switch (id) {
            case R.id.action_save:
                save();
                return true;
        }

        // Other items return false so the normal menu handling can process them.
        return false;
    }

    @Override
    public void onResume() {
        MyLog.d(NAME + ".onResume");

        super.onResume();

        // Fills the title format with the gear type's display name, lowered in the default locale.
        mActivity.setTitle(String.format(Locale.getDefault(), getString(R.string.fragment_gearEdit_title),
                GearHelper.resolveGearType(mActivity, mGearType).toLowerCase(Locale.getDefault())));

        ActionBar actionBar = mActivity.getSupportActionBar();
        // Swaps the drawer icon for an up arrow whose click acts as back; onPause turns the drawer
        // indicator on again.
        mActivity.mDrawerToggle.setDrawerIndicatorEnabled(false);
        if (actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        mActivity.mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.onBackPressed();
            }
        });
    }

    @Override
    public void onPause() {
        MyLog.d(NAME + ".onPause");

        ActionBar actionBar = mActivity.getSupportActionBar();
        if (actionBar != null){
            actionBar.setDisplayShowHomeEnabled(false);
        }
        mActivity.mDrawerToggle.setDrawerIndicatorEnabled(true);

        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The key must match the one read in onCreateView.
        outState.putBoolean("editGearFragment.hasTempPortrait", mHasTempPortrait);
    }
}
