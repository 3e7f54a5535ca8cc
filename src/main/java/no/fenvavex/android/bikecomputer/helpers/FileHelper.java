/*
 * Maps training, user and gear IDs to files under a BikeComputer folder in the app's internal
 * files directory, and exposes those files as content URIs through a FileProvider. Each file
 * getter goes through its create*Folder method, which calls mkdirs on every call, so the folder
 * exists before a caller writes the file. The URI getters wrap the file getters and use the
 * package name plus ".provider" as the authority. A static copy method streams one file into
 * another.
 */
package no.fenvavex.android.bikecomputer.helpers;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileHelper {
    private final Context mContext;

    public FileHelper(Context context) {
        mContext = context;
    }

    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Only builds the path; unlike the create*Folder methods it does not create the directory.
     */
    public File getMainFolder() {
        File rootFolder = mContext.getFilesDir();
        File mainFolder = new File(rootFolder, "BikeComputer");
        return mainFolder;
    }

    /**
     * mkdirs also creates a missing BikeComputer parent. Its boolean result is ignored, so a
     * folder that could not be created is still returned, and the failure only shows when a file
     * in it is opened.
     */
    public File createTrainingFolder() {
        File mainFolder = getMainFolder();
        File folder = new File(mainFolder, "training");
        folder.mkdirs();
        return folder;
    }

    public File createUserFolder() {
        File mainFolder = getMainFolder();
        File folder = new File(mainFolder, "user");
        folder.mkdirs();
        return folder;
    }

    public File createGearFolder() {
        File mainFolder = getMainFolder();
        File folder = new File(mainFolder, "gear");
        folder.mkdirs();
        return folder;
    }

    public File createTempFolder() {
        File mainFolder = getMainFolder();
        File folder = new File(mainFolder, "temp");
        folder.mkdirs();
        return folder;
    }

    /**
     * Example: trainingId 42 gives training/training_42.fit under the main folder.
     */
    public File getFitFile(long trainingId) {
        return new File(createTrainingFolder(), "training_" + trainingId + ".fit");
    }

    public File getUserPortraitFile(long userId) {
        return new File(createUserFolder(), "portrait_" + userId + ".png");
    }

    public File getGearPortraitFile(long gearId) {
        return new File(createGearFolder(), "portrait_" + gearId + ".png");
    }

    public File getTempFile(String filename) {
        return new File(createTempFolder(), filename);
    }

    /**
     * FileProvider.getUriForFile throws IllegalArgumentException when no path configured for the
     * provider covers the file.
     */
    public Uri getFitUri(long trainingId) {
        return FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".provider", getFitFile(trainingId));
    }

    public Uri getGearPortraitUri(long gearId) {
        return FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".provider", getGearPortraitFile(gearId));
    }

    public Uri getUserPortraitUri(long userId) {
        return FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".provider", getUserPortraitFile(userId));
    }

    public Uri getTempUri(String filename) {
        return FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".provider", getTempFile(filename));
    }

    /**
     * FileOutputStream truncates any existing content of dst. Try-with-resources closes both
     * streams even when a read or write throws, and the IOException reaches the caller.
     */
    public static void copy(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream, which ends the loop. Only the len bytes actually
            // read are written, so a short final chunk is not padded.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }
}
