/*
 * Edits one user's profile fields and portrait in a form. The user is loaded from the activity's
 * database repository, or created as a fresh DbUser when the id is not positive, and written back
 * when the save menu item is chosen. A gallery pick or camera capture is scaled and written to a
 * temporary PNG, and is moved into the activity's portrait cache only after the user has been
 * saved, so the stored id is known. The flag mHasTempPortrait links these steps and is kept in the
 * saved-state bundle, so a recreated view shows the pending portrait again.
 */
package no.fenvavex.android.bikecomputer.ui.userEdit;

import android.app.Activity;
import android.app.DatePickerDialog;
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ds.system.math.MathTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import no.fenvavex.android.bikecomputer.MainActivity;
import no.fenvavex.android.bikecomputer.MyLog;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.helpers.BitmapHelper;
import no.fenvavex.android.bikecomputer.helpers.UserHelper;
import no.fenvavex.android.bikecomputer.sql.DbUser;
import no.fenvavex.android.bikecomputer.ui.BaseFragment;

public class EditUserFragment extends BaseFragment {

  public static final String NAME = EditUserFragment.class.getSimpleName();
  public static final String ARG_USER_ID = "userId";
  /**
   * Inclusive FTP bounds, used by validateInput and shown in its error text: 49 is rejected, while
   * 50 and 2000 are accepted.
   */
  private static final int MIN_FTP = 50;
  private static final int MAX_FTP = 2000;

  private ImageView mPortraitImageView;
  private EditText mNameText;
  private EditText mBodyWeightText;
  private EditText mBodyHeightText;
  private EditText mMaxHeartRateText;
  private EditText mVO2MaxText;
  private EditText mFtpText;
  private EditText mBirthdayText;
  private RadioButton mMaleRadioButton;
  private RadioButton mFemaleRadioButton;
  private FloatingActionButton mFloatingActionButton;
  /**
   * Starts as the current date, is replaced in bind by the user's date of birth, is changed in
   * place by the date picker, and is copied into the user by save.
   */
  private GregorianCalendar mBirthdayCalendar;
  /**
   * True while a portrait sits in the temp file but not yet in the cache. saveTempPortrait sets it
   * and insertTempPortraitIntoCache clears it.
   */
  private boolean mHasTempPortrait;
  /**
   * A value of zero or less means a new user. After saving it holds the id returned by saveUser,
   * so the cache insert uses the stored id.
   */
  private long mUserId;

  /**
   * Puts the id into the arguments so it is still there when the system recreates the fragment.
   * onCreate reads it back.
   */
  public static EditUserFragment newInstance(long userId) {
    EditUserFragment fragment = new EditUserFragment();
    Bundle args = new Bundle();
    args.putLong(ARG_USER_ID, userId);
    fragment.setArguments(args);
    return fragment;
  }

  public EditUserFragment() {
    mHasTempPortrait = false;
    mBirthdayCalendar = new GregorianCalendar();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
    // Needs the fragment to be built through newInstance: without arguments, getArguments()
    // returns null and this line throws.
    mUserId = getArguments().getLong(ARG_USER_ID);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    MyLog.d(NAME + ".onCreateView");
    super.onCreateView(inflater, container, savedInstanceState);

    View view = inflater.inflate(R.layout.fragment_user_edit, container, false);

    mPortraitImageView = (ImageView) view.findViewById(R.id.portrait);
    mNameText = (EditText) view.findViewById(R.id.input_name);
    mBodyWeightText = (EditText) view.findViewById(R.id.input_weight);
    mBodyHeightText = (EditText) view.findViewById(R.id.input_height);
    mMaxHeartRateText = (EditText) view.findViewById(R.id.input_maxHeartRate);
    mFtpText = (EditText) view.findViewById(R.id.input_ftp);
    mVO2MaxText = (EditText) view.findViewById(R.id.input_vo2Max);
    mBirthdayText = (EditText) view.findViewById(R.id.input_birthday);
    mBirthdayText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
          @Override
          public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // Calendar months are zero-based like DatePicker's monthOfYear, so no conversion is
            // needed. The time-of-day fields are left as they were.
            mBirthdayCalendar.set(year, monthOfYear, dayOfMonth);
            mBirthdayText.setText(UserHelper.resolveBirthday(mBirthdayCalendar));
          }
        }, mBirthdayCalendar.get(Calendar.YEAR), mBirthdayCalendar.get(Calendar.MONTH), mBirthdayCalendar.get(Calendar.DAY_OF_MONTH));
        // Setting the latest date to now keeps future birthdays out.
        dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        dialog.show();
      }
    });

    mMaleRadioButton = (RadioButton) view.findViewById(R.id.radio_male);
    mFemaleRadioButton = (RadioButton) view.findViewById(R.id.radio_female);

    mFloatingActionButton = (FloatingActionButton) view.findViewById(R.id.fab);
    mFloatingActionButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        takePhoto();
      }
    });

    mPortraitImageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        pickImageFromGallery();
      }
    });

    // Restored before bind runs, so bind shows the temp file instead of the cached portrait.
    if (savedInstanceState != null) {
      mHasTempPortrait = savedInstanceState.getBoolean("editUserFragment.hasTempPortrait");
    }

    DbUser user = getUser();
    bind(user);

    MyLog.d(NAME + ".onCreateView(done)");
    return view;
  }

  /**
   * Null numbers become empty text. Weight and VO2max get one decimal and height gets two, in the
   * device locale; a weight of 72.34 shows as "72.3" in an English locale.
   */
  private void bind(DbUser user) {
    mNameText.setText(user.mName);
    mBodyWeightText.setText((user.mBodyWeight != null) ? String.format(Locale.getDefault(), "%.1f", user.mBodyWeight) : "");
    mBodyHeightText.setText((user.mBodyHeight != null) ? String.format(Locale.getDefault(), "%.2f", user.mBodyHeight) : "");
    mMaxHeartRateText.setText((user.mMaxHeartRate != null) ? Integer.toString(user.mMaxHeartRate) : "");
    mFtpText.setText((user.mFtp != null) ? Integer.toString(user.mFtp) : "");
    mVO2MaxText.setText((user.mVO2Max != null) ? String.format(Locale.getDefault(), "%.1f", user.mVO2Max) : "");
    // Replaces the calendar object, so the picker opens on the stored date.
    mBirthdayCalendar = user.getDateOfBirth();
    mBirthdayText.setText(UserHelper.resolveBirthday(mBirthdayCalendar));
    // gender: 0 = male, 1 = female
    mMaleRadioButton.setChecked(user.mGender == 0);
    // A gender value other than 0 or 1 leaves both buttons unchecked.
    mFemaleRadioButton.setChecked(user.mGender == 1);

    ImageView view = mPortraitImageView;
    // A pending temp portrait takes priority over the cached one.
    if (mHasTempPortrait) {
      view.setImageURI(Uri.fromFile(getTempPortraitFile()));
    } else {
      view.setImageBitmap(mActivity.mUserPortraitCache.getPortrait(user.mId));
    }
  }

  /**
   * Reloads the user and overwrites its fields from the form. If neither gender button is checked,
   * the stored gender is kept. Heart-rate zones are rebuilt from the max heart rate, or cleared
   * when it is null.
   */
  private void save() {
    if (validateInput()) {
      DbUser user = getUser();
      user.mName = mNameText.getText().toString();
      user.mBodyHeight = MathTools.parseDouble(mBodyHeightText.getText().toString());
      user.mBodyWeight = MathTools.parseDouble(mBodyWeightText.getText().toString());
      user.mMaxHeartRate = MathTools.parseInt(mMaxHeartRateText.getText().toString());
      user.mFtp = MathTools.parseInt(mFtpText.getText().toString());
      user.mVO2Max = MathTools.parseDouble(mVO2MaxText.getText().toString());
      user.setDateOfBirth(mBirthdayCalendar);

      if (mMaleRadioButton.isChecked()) {
        user.mGender = 0;
      }

      if (mFemaleRadioButton.isChecked()) {
        user.mGender = 1;
      }

      if (user.mMaxHeartRate != null) {
        user.mHeartRateZones = UserHelper.createHeartRateZones(user.mMaxHeartRate);
      } else {
        user.mHeartRateZones = null;
      }

      // Must come before the cache insert: for a new user, this is where the id that keys the
      // portrait first exists.
      mUserId = mActivity.mDatabaseRepository.saveUser(user);

      if (mHasTempPortrait) {
        insertTempPortraitIntoCache();
        // The flag is still true only if the cache insert threw. Returning then keeps the screen
        // open with the portrait still pending, instead of navigating back.
        if (mHasTempPortrait) {
          return;
        }
      }

      mActivity.hideKeyboard();
      mActivity.onBackPressed();
    }
  }

  /**
   * Used by both bind and save, so each call reads the current stored row or a new empty DbUser.
   */
  private DbUser getUser() {
    if (mUserId > 0) {
      return mActivity.mDatabaseRepository.getUser(mUserId);
    }
    return new DbUser();
  }

  /**
   * Checks every field instead of stopping at the first failure, so all errors show at once, and
   * clears errors on fields that pass. For FTP, "" and "250" pass and "45" fails. Non-empty text
   * that parseInt turns into null also fails.
   */
  private boolean validateInput() {
    boolean valid = true;
    if (TextUtils.isEmpty(mNameText.getText())) {
      mNameText.setError(getString(R.string.input_error_isEmpty));
      valid = false;
    } else {
      mNameText.setError(null);
    }

    Integer ftp = MathTools.parseInt(mFtpText.getText().toString());
    if (!(TextUtils.isEmpty(mFtpText.getText()) || (ftp != null && ftp >= MIN_FTP && ftp <= MAX_FTP))) {
      mFtpText.setError(getString(R.string.input_error_ftpRange, MIN_FTP, MAX_FTP));
      valid = false;
    } else {
      mFtpText.setError(null);
    }

    return valid;
  }

  private void pickImageFromGallery() {
    // Either the returned flag or the onGranted callback leads to pickImageFromGallery2. A denial
    // does nothing.
    boolean pass = mActivity.verifyStoragePermissions(new MainActivity.VerifyPermissionCallback() {
      @Override
      public void onGranted() {
        pickImageFromGallery2();
      }

      @Override
      public void onDenied() {

      }
    });

    if (pass) {
      pickImageFromGallery2();
    }
  }

  private void pickImageFromGallery2() {
    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
    intent.setType("image/*");
    // Checks that some app can handle the intent before launching it, so the chooser never starts
    // with nothing to offer.
    if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
      // Request code 3 is the one onActivityResult treats as a gallery pick.
      startActivityForResult(Intent.createChooser(intent, "Select Picture"), 3);
    }
  }

  private void takePhoto() {
    // Works like the gallery path: the flag or onGranted leads to takePhoto2, and a denial is
    // ignored.
    boolean pass = mActivity.verifyStoragePermissions(new MainActivity.VerifyPermissionCallback() {
      @Override
      public void onGranted() {
        takePhoto2();
      }

      @Override
      public void onDenied() {

      }
    });

    if (pass) {
      takePhoto2();
    }
  }

  private void takePhoto2() {

    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
      // EXTRA_OUTPUT tells the camera to write to the temp "capture.jpg", which onActivityResult
      // reads back under the same name. Request code 1 marks this path.
      takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mActivity.mFileHelper.getTempUri("capture.jpg"));
      startActivityForResult(takePictureIntent, 1);
    }
  }

  // request code 3: gallery pick, request code 1: camera capture
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Both branches load the image with 512, 512 as size arguments and keep it only if loading
    // returns a bitmap. Cancelled results fall through untouched.
    if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
      if (data != null && data.getData() != null) {
        Uri uri = data.getData();
        Bitmap bitmap = BitmapHelper.loadBitmap(mActivity, uri, 512, 512);
        if (bitmap != null) {
          saveTempPortrait(bitmap);
        }
      }
    } else if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
      File file = mActivity.mFileHelper.getTempFile("capture.jpg");
      Bitmap bitmap = BitmapHelper.loadBitmap(mActivity, Uri.fromFile(file), 512, 512);
      if (bitmap != null) {
        saveTempPortrait(bitmap);
      }
      // The capture file is deleted whether or not loading worked; only the PNG copy is kept.
      file.delete();
    }
  }

  private void saveTempPortrait(Bitmap bitmap) {
    try {
      FileOutputStream out = new FileOutputStream(getTempPortraitFile());
      // PNG is lossless, so the quality value 100 has no effect.
      boolean written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      // Closed before the failure check, so the stream is released on both outcomes.
      out.close();
      if (!written) {
        throw new IOException("PNG write failed");
      }
      // The image and flag change only after a successful write. On failure the exception is
      // logged and the previous state stays.
      mPortraitImageView.setImageBitmap(bitmap);
      mHasTempPortrait = true;
    } catch (IOException e) {
      MyLog.sendException(e);
    }
  }

  /**
   * One fixed file name, so each new pick overwrites the previous pending portrait.
   */
  private File getTempPortraitFile() {
    return mActivity.mFileHelper.getTempFile("user.png");
  }

  private void insertTempPortraitIntoCache() {
    try {
      File tmpFile = getTempPortraitFile();
      mActivity.mUserPortraitCache.insertPortrait(mUserId, tmpFile);
      // The delete and flag reset run only when insertPortrait does not throw. That leaves the
      // temp file in place for the check in save.
      tmpFile.delete();
      mHasTempPortrait = false;
    } catch (IOException e) {
      MyLog.sendException(e);
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.menu_edit_user, menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // Returns true for save to mark the item as handled; other items return false so other
    // handlers can take them.
    if (id == R.id.action_save) {
      save();
      return true;
    }
    return false;
  }

  @Override
  public void onResume() {
    MyLog.d(NAME + ".onResume");
    super.onResume();
    mActivity.setTitle(R.string.fragment_userEdit_title);
    ActionBar actionBar = mActivity.getSupportActionBar();
    // Swaps the drawer icon for an up arrow and sends its click to back navigation. onPause turns
    // the drawer indicator back on.
    mActivity.mDrawerToggle.setDrawerIndicatorEnabled(false);
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setDisplayShowHomeEnabled(true);
    }

    mActivity.mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mActivity.onBackPressed();
      }
    });
  }

  @Override
  public void onPause() {
    MyLog.d(NAME + ".onPause");

    ActionBar actionBar = mActivity.getSupportActionBar();
    if (actionBar != null) {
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
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    // Only the flag is saved. The temp file stays on disk, so the rebuilt view can load it again.
    savedInstanceState.putBoolean("editUserFragment.hasTempPortrait", mHasTempPortrait);
  }
}
