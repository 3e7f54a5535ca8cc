/*
 * Keeps local trainings, routes, gear and the user profile in step with Strava through
 * StravaApiClient, and runs the OAuth login and logout flows. Each public entry point sends an
 * asynchronous request. Its callback re-reads the affected row from mService.mDatabaseRepository,
 * maps the Strava model onto it, saves it, and may chain further requests for streams, photos,
 * gear details or the next page. Results reach listeners as local broadcasts from sendSuccess and
 * sendError, each carrying a numeric command code and the entity id. An upload runs as a chain:
 * FIT file creation on a worker thread, createUpload, polling in waitForUploadToFinish,
 * uploadTrainingDetails, and a final sync from Strava. mStravaApiClient.mAuthorization is shared
 * state that init or login sets and logout clears.
 */
package no.fenvavex.android.bikecomputer.strava;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.strava.api.v3.model.DetailedActivity;
import com.strava.api.v3.model.DetailedAthlete;
import com.strava.api.v3.model.DetailedGear;
import com.strava.api.v3.model.LatLng;
import com.strava.api.v3.model.PhotosSummary;
import com.strava.api.v3.model.PolylineMap;
import com.strava.api.v3.model.Route;
import com.strava.api.v3.model.StreamSet;
import com.strava.api.v3.model.SummaryActivity;
import com.strava.api.v3.model.SummaryAthlete;
import com.strava.api.v3.model.SummaryGear;
import com.strava.api.v3.model.UpdatableActivity;
import com.strava.api.v3.model.Upload;

import ds.system.math.MathTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import no.fenvavex.android.bikecomputer.MyLog;
import no.fenvavex.android.bikecomputer.helpers.BitmapHelper;
import no.fenvavex.android.bikecomputer.helpers.SportHelper;
import no.fenvavex.android.bikecomputer.helpers.SportProfile;
import no.fenvavex.android.bikecomputer.helpers.TrainingHelper;
import no.fenvavex.android.bikecomputer.service.BackgroundService;
import no.fenvavex.android.bikecomputer.sql.DatabaseRepository;
import no.fenvavex.android.bikecomputer.sql.DbGear;
import no.fenvavex.android.bikecomputer.sql.DbLap;
import no.fenvavex.android.bikecomputer.sql.DbRecord;
import no.fenvavex.android.bikecomputer.sql.DbTraining;
import no.fenvavex.android.bikecomputer.sql.DbTrainingPhoto;
import no.fenvavex.android.bikecomputer.sql.DbUser;
import no.fenvavex.android.bikecomputer.strava.api.v3.model.OAuthDeauthorize;
import no.fenvavex.android.bikecomputer.strava.api.v3.model.OAuthTokenExchange;
import no.fenvavex.android.bikecomputer.strava.api.v3.model.Photo;

/**
 * Holds no per-request state beyond its three final fields. Callbacks re-read rows by id rather
 * than reusing the object loaded before the request, so a saved row reflects edits made while the
 * request was in flight.
 */
public class StravaClient
{
	public static final String CLIENT_ID = "YOUR_CLIENT_ID";
	public static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
	/**
	 * The path /strava/authorize matches the first two path segments that stravaLoginIntent
	 * checks. stravaLoginIntent also requires a third segment holding the local user id.
	 */
	public static final String REDIRECT_URI = "bikecomputer://localhost/strava/authorize";
	public static final String[] DEFAULT_SCOPES = new String[]
	{
		"read_all",
		"profile:read_all",
		"profile:write",
		"activity:read_all",
		"activity:write"
	};

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this client. Work
	 * posted to it, such as createUpload and the upload status polls, runs on that thread.
	 */
	private final Handler mHandler = new Handler();
	private final BackgroundService mService;
	private final StravaApiClient mStravaApiClient;

	public StravaClient(BackgroundService service)
	{
		mService = service;
		mStravaApiClient = new StravaApiClient(mService, "BikeComputer/0.2.31");
	}

	/**
	 * Pulls one Strava activity into an existing training. The training must exist and already
	 * carry mStravaActivityId, because that id is dereferenced before the request is sent.
	 */
	public void syncTrainingFromStrava(long trainingId)
	{
		MyLog.d("syncTrainingFromStrava(" + trainingId + ")");

		final DbTraining training = mService.mDatabaseRepository.getTraining(trainingId);
		mStravaApiClient.getActivityById(training.mStravaActivityId, false, new StravaApiClient.ApiCallback<DetailedActivity>()
		{
			@Override
			public void onFailure(Exception e, int statusCode)
			{
				MyLog.sendException(e);
				sendError(23, trainingId, e.getMessage());
			}

			@Override
			public void onSuccess(DetailedActivity result, int statusCode)
			{
				// The row is read again here instead of using the captured training, so edits made
				// during the request are kept.
				DbTraining training = mService.mDatabaseRepository.getTraining(trainingId);
				// A null result sends the call down the disconnect branch of
				// updateTrainingFromStrava, which clears the Strava ids. The checks below then
				// skip the stream and photo downloads.
				updateTrainingFromStrava(training, result);
				mService.mDatabaseRepository.saveTraining(training);

				// mStravaStreamsAt is set only after streams are stored, so records are downloaded
				// once per training. Later syncs refresh the summary fields only.
				if (training.mStravaActivityId != null && training.mStravaStreamsAt == null)
					getActivityStreams(trainingId, training.mStravaActivityId);

				if (result != null)
				{
					PhotosSummary photosSummary = result.getPhotos();
					// When the activity reports no photos, any stored photos are deleted, so the
					// local list never outlives the remote one.
					if (training.mStravaActivityId != null && photosSummary != null && photosSummary.getCount() > 0)
						getPhotosFromStravaActivity(trainingId, training.mStravaActivityId);
					else
						mService.mDatabaseRepository.deleteTrainingPhotos(trainingId);
				}

				// Success is broadcast without waiting for the stream or photo requests started
				// above. Those requests report under their own command codes.
				sendSuccess(23, trainingId, null);
			}
		});
	}

	/**
	 * Replaces every record and lap of the training with data rebuilt from the Strava streams.
	 * Afterwards the training has one lap and one record per time sample.
	 */
	private void getActivityStreams(long trainingId, long stravaActivityId)
	{
		MyLog.d("getActivityStreams(" + trainingId + ", " + stravaActivityId + ")");

		mStravaApiClient.getActivityStreams(stravaActivityId, new StravaApiClient.ApiCallback<StreamSet>()
		{
			@Override
			public void onFailure(Exception e, int statusCode)
			{
				MyLog.sendException(e);
				sendError(30, trainingId, e.getMessage());
			}

			@Override
			public void onSuccess(StreamSet result, int statusCode)
			{
				// The time stream drives the loop and is read without a null check. Every other
				// stream is optional and leaves its record field null when absent. Each optional
				// list is indexed by the same i, so it must be at least as long as the time list.
				List<Integer> timeList = result.getTime().getData();
				List<Float> distanceList = (result.getDistance() != null) ? result.getDistance().getData() : null;
				List<Float> altitudeList = (result.getAltitude() != null) ? result.getAltitude().getData() : null;
				List<LatLng> latLngList = (result.getLatlng() != null) ? result.getLatlng().getData() : null;
				List<Float> velocityList = (result.getVelocitySmooth() != null) ? result.getVelocitySmooth().getData() : null;
				List<Integer> heartrateList = (result.getHeartrate() != null) ? result.getHeartrate().getData() : null;
				List<Integer> cadenceList = (result.getCadence() != null) ? result.getCadence().getData() : null;
				List<Integer> wattsList = (result.getWatts() != null) ? result.getWatts().getData() : null;
				List<Integer> tempList = (result.getTemp() != null) ? result.getTemp().getData() : null;
				List<Boolean> movingList = (result.getMoving() != null) ? result.getMoving().getData() : null;
				List<Float> gradeList = (result.getGradeSmooth() != null) ? result.getGradeSmooth().getData() : null;

				// Delete all existing records and laps
				mService.mDatabaseRepository.deleteRecords(trainingId);
				mService.mDatabaseRepository.deleteLaps(trainingId);

				// Create a new Lap
				DbTraining training = mService.mDatabaseRepository.getTraining(trainingId);
				// The single lap copies the training's totals, so lap and training summaries
				// agree. Its id, which must be set by saveLap, is referenced by every record.
				DbLap lap = new DbLap();
				lap.mTrainingId = training.mId;
				lap.mStartedAt = training.mStartedAt;
				lap.mStoppedAt = training.mStoppedAt;
				lap.mPauseTime = training.mPauseTime;
				lap.mDistance = training.mDistance;
				lap.mElevationGain = training.mElevationGain;
				mService.mDatabaseRepository.saveLap(lap);

				// Create all the records
				ArrayList<DbRecord> records = new ArrayList<>();
				for (int i = 0; i < timeList.size(); i++)
				{
					DbRecord record = new DbRecord();
					record.mTrainingId = training.mId;
					record.mLapId = lap.mId;
					// Time stream values are second offsets from the start. With mStartedAt =
					// 1,000,000 ms and an offset of 12, mCreatedAt becomes 1,012,000 ms.
					record.mCreatedAt = lap.mStartedAt + timeList.get(i) * 1000L;
					record.mDistance = getStreamFloatValueAsDouble(distanceList, i);
					record.mAltitude = getStreamFloatValueAsDouble(altitudeList, i);
					record.mLatitude = getStreamLatitudeValueAsDouble(latLngList, i);
					record.mLongitude = getStreamLongitudeValueAsDouble(latLngList, i);
					record.mSpeed = getStreamFloatValueAsDouble(velocityList, i);
					record.mHeartRate = getStreamIntegerValueAsDouble(heartrateList, i);
					record.mPower = getStreamIntegerValueAsDouble(wattsList, i);
					record.mTemperature = getStreamIntegerValueAsDouble(tempList, i);
					// Strava sends a single cadence stream. It goes to mCadence for cycling sports
					// and to mRunningCadence for everything else.
					if (SportProfile.of(training.mSport).isCycling())
						record.mCadence = getStreamIntegerValueAsDouble(cadenceList, i);
					else
						record.mRunningCadence = getStreamIntegerValueAsDouble(cadenceList, i);
					Double grade = getStreamFloatValueAsDouble(gradeList, i);
					if (grade != null)
						record.mGrade = grade * 0.01;

					Boolean moving = getStreamValue(movingList, i);
					if (moving != null)
						record.mPause = !moving;

					records.add(record);
				}
				mService.mDatabaseRepository.saveRecords(records);

				// The training is read once more before stamping mStravaStreamsAt, so only that
				// field is written on top of the current row.
				training = mService.mDatabaseRepository.getTraining(trainingId);
				training.mStravaStreamsAt = System.currentTimeMillis();
				mService.mDatabaseRepository.saveTraining(training);

				sendSuccess(30, trainingId, null);
			}
		});
	}

	/**
	 * Returns null for a missing stream. A present list is indexed directly, so an index beyond
	 * its size throws.
	 */
	private static <T>T getStreamValue(List<T> list, int index)
	{
		return (list != null) ? list.get(index) : null;
	}

	/**
	 * Element 0 of a LatLng pair is the latitude and element 1 the longitude. The two helpers
	 * differ only in that index.
	 */
	private static Double getStreamLatitudeValueAsDouble(List<LatLng> list, int index)
	{
		LatLng value = getStreamValue(list, index);
		return (value != null) ? value.get(0) : null;
	}

	private static Double getStreamLongitudeValueAsDouble(List<LatLng> list, int index)
	{
		LatLng value = getStreamValue(list, index);
		return (value != null) ? value.get(1) : null;
	}

	private static Double getStreamFloatValueAsDouble(List<Float> list, int index)
	{
		Float value = getStreamValue(list, index);
		return (value != null) ? value.doubleValue() : null;
	}

	private static Double getStreamIntegerValueAsDouble(List<Integer> list, int index)
	{
		Integer value = getStreamValue(list, index);
		return (value != null) ? value.doubleValue() : null;
	}

	/**
	 * Requests the activity's photos at size 1024 and replaces the stored photo list in one call.
	 */
	private void getPhotosFromStravaActivity(long trainingId, long stravaActivityId)
	{
		MyLog.d("getPhotosFromStravaActivity(" + trainingId + ", " + stravaActivityId + ")");

		mStravaApiClient.getPhotosByActivityId(stravaActivityId, 1024, new StravaApiClient.ApiCallback<ArrayList<Photo>>()
		{
			@Override
			public void onFailure(Exception e, int statusCode)
			{
				MyLog.sendException(e);
				sendError(27, trainingId, e.getMessage());
			}

			@Override
			public void onSuccess(ArrayList<Photo> result, int statusCode)
			{
				if (result != null)
				{
					ArrayList<DbTrainingPhoto> trainingPhotos = new ArrayList<>(result.size());
					for (int i = 0; i < result.size(); i++)
					{
						Photo photo = result.get(i);
						DbTrainingPhoto trainingPhoto = new DbTrainingPhoto();
						trainingPhoto.mTrainingId = trainingId;
						// Ranks follow the response order starting at 1, so the first photo
						// returned gets rank 1.
						trainingPhoto.mRank = i + 1;
						// Picks the URL stored under the "1024" key, matching the size requested
						// above. A photo without that key gets a null URL.
						trainingPhoto.mPhotoUrl = photo.mUrls.get("1024");
						trainingPhotos.add(trainingPhoto);
					}

					mService.mDatabaseRepository.replaceTrainingPhotos(trainingId, trainingPhotos);
				}
				else
				{
					// A null response is treated as having no photos and clears the stored ones.
					mService.mDatabaseRepository.deleteTrainingPhotos(trainingId);
				}

				sendSuccess(27, trainingId, null);
			}
		});
	}

	/**
	 * Pushes the local title, description, visibility, sport, gear and trainer flag to an existing
	 * Strava activity. It broadcasts an error and stops when the training is missing or not
	 * linked.
	 */
	public void syncTrainingToStrava(long trainingId)
	{
		MyLog.d("syncTrainingToStrava(" + trainingId + ")");

		DatabaseRepository db = mService.mDatabaseRepository;

		DbTraining training = db.getTraining(trainingId);
		if (training == null)
		{
			sendError(24, trainingId, "Training not found");
			return;
		}
		else if (training.mStravaActivityId == null)
		{
			sendError(24, trainingId, "Training not connected to Strava");
			return;
		}

		UpdatableActivity stravaActivity = new UpdatableActivity();
		stravaActivity.setName(training.mTitle);
		stravaActivity.setDescription(training.mDescription);
		stravaActivity.setVisibility(training.mStravaVisibility);

		// Sport 0 is never sent, so Strava keeps its current type for such trainings. hasTrack is
		// passed so the converter can tell trainings with a route apart from those without.
		if (training.mSport != 0)
			stravaActivity.setType(SportHelper.convertSportToStravaActivityType(training.mSport, TrainingHelper.hasTrack(training)));

		DbGear gear = (training.mGearId != null) ? mService.mDatabaseRepository.getGear(training.mGearId) : null;
		if (gear != null)
			stravaActivity.setGearId(gear.mStravaGearId);

		// isTrainer can return null when there is no gear and the sport is not indoor. A null is
		// passed through as it is.
		stravaActivity.setTrainer(isTrainer(training, gear));

		mStravaApiClient.updateActivityById(training.mStravaActivityId, stravaActivity, new StravaApiClient.ApiCallback<DetailedActivity>()
		{
			@Override
			public void onFailure(Exception e, int statusCode)
			{
				MyLog.sendException(e);
				sendError(24, trainingId, e.getMessage());
			}

			@Override
			public void onSuccess(DetailedActivity result, int statusCode)
			{
				DbTraining training = mService.mDatabaseRepository.getTraining(trainingId);
				// The local sport is saved before the Strava response is applied. The type Strava
				// echoes back may map to a different local sport, and the local choice must win.
				int newSport = training.mSport;

				updateTrainingFromStrava(training, result);

				// Keep the sport regardless of what Strava says.
				training.mSport = newSport;

				mService.mDatabaseRepository.saveTraining(training);

				sendSuccess(24, trainingId, null);
			}
		});
	}


	/**
	 * Builds the FIT file on a new thread, then hands createUpload back to mHandler's thread.
	 * Posting the call makes the database reads and the request in createUpload start on the
	 * Handler thread, and only after the file has been written.
	 */
	public void uploadTrainingToStrava(long trainingId)
	{
		MyLog.d("uploadTrainingToStrava(" + trainingId + ")");

		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				mService.mFitHelper.createFitFile(trainingId);

				mHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							createUpload(trainingId);
						}
					});
			}
		});

		thread.start();
	}

	/**
	 * Sends the FIT file to Strava. The training id is passed as the external id and is also part
	 * of the file name. For training 42 started at 1,600,000,000,000 ms, the name is
	 * "42_1600000000000.fit".
	 */
	private void createUpload(long trainingId)
	{
		MyLog.d("createUpload(" + trainingId + ")");

		DatabaseRepository db = mService.mDatabaseRepository;
		DbTraining training = db.getTraining(trainingId);
		File fitFile = mService.mFileHelper.getFitFile(trainingId);
		String fitFileName = String.format(Locale.getDefault(), "%d_%d.fit", trainingId, training.mStartedAt);

		DbGear gear = (training.mGearId != null) ? mService.mDatabaseRepository.getGear(training.mGearId) : null;
		// Boolean.TRUE.equals maps the three-state trainer flag to a primitive: null becomes
		// false.
		boolean isTrainer = Boolean.TRUE.equals(isTrainer(training, gear));

		mStravaApiClient.createUpload(fitFile, fitFileName, training.mTitle, training.mDescription, isTrainer, false, "fit", String.valueOf(trainingId), new StravaApiClient.ApiCallback<Upload>()
			{
				@Override
				public void onFailure(Exception e, int statusCode)
				{
					sendError(20, trainingId, e.getMessage());
					MyLog.sendException(e);
				}

				@Override
				public void onSuccess(final Upload result, int statusCode)
				{
					waitForUploadToFinish(trainingId, result);
				}
			});
	}

	/**
	 * Handles one upload status. An error either links a duplicate activity or reports failure. An
	 * activity id links the training and pushes its details. Otherwise the status is polled again
	 * after 1000 ms through requestUploadStatus, which calls back here, and this repeats until
	 * Strava returns an error or an activity id.
	 */
	private void waitForUploadToFinish(final long trainingId, final Upload result)
	{
		String error = result.getError();
		if (!TextUtils.isEmpty(result.getError()))
		{
			int idx = error.indexOf("duplicate of activity");
			if (idx >= 0)
			{
				// The phrase "duplicate of activity" has 21 characters, so idx + 22 also skips the
				// separator that follows it. Whatever comes after is parsed as the existing
				// activity id. If parsing yields null, the code falls through to the generic
				// failure below.
				Long activityId = MathTools.parseLong(error.substring(idx + 22));
				if (activityId != null)
				{
					DatabaseRepository db = mService.mDatabaseRepository;
					DbTraining training = db.getTraining(trainingId);
					training.mStravaActivityId = activityId;
					training.mStravaRouteId = null;
					training.mStravaUpdatedAt = System.currentTimeMillis();
					// Stamping mStravaStreamsAt marks streams as already present, so the sync that
					// follows does not replace the locally recorded records with Strava's streams.
					training.mStravaStreamsAt = System.currentTimeMillis();
					db.saveTraining(training);

					// The duplicate case is reported as a success, with the Strava message
					// attached. The training is then synced from the existing activity instead of
					// getting details pushed to it.
					sendSuccess(20, trainingId, error);

					syncTrainingFromStrava(trainingId);
					return;
				}
			}

			MyLog.e("Strava upload failed: " + result.getError());
			sendError(20, trainingId, result.getError());
		}
		else if (result.getActivityId() != null)
		{
			DatabaseRepository db = mService.mDatabaseRepository;
			DbTraining training = db.getTraining(trainingId);
			training.mStravaActivityId = result.getActivityId();
			training.mStravaRouteId = null;
			training.mStravaUpdatedAt = System.currentTimeMillis();
			training.mStravaStreamsAt = System.currentTimeMillis();
			db.saveTraining(training);

			uploadTrainingDetails(trainingId);
		}
		else
		{
			// No error and no activity id yet means Strava is still processing. The upload id is
			// captured so the delayed poll asks about the same upload.
			final long uploadId = result.getId();
			mHandler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						requestUploadStatus(trainingId, uploadId);
					}
				}, 1000);
		}
	}

	private void requestUploadStatus(final long trainingId, long uploadId)
	{
		mStravaApiClient.getUploadById(uploadId, new StravaApiClient.ApiCallback<Upload>()
		{
			@Override
			public void onFailure(Exception e, int statusCode)
			{
				MyLog.sendException(e);
				sendError(20, trainingId, e.getMessage());
			}

			@Override
			public void onSuccess(Upload result, int statusCode)
			{
				waitForUploadToFinish(trainingId, result);
			}
		});
	}

	/**
	 * Sends the sport type, gear, trainer flag and visibility of the training
	 * to the uploaded Strava activity.
	 */
	private void uploadTrainingDetails(final long trainingId)
	{
		MyLog.d("uploadTrainingDetails(" + trainingId + ")");

		DbTraining training = mService.mDatabaseRepository.getTraining(trainingId);

		UpdatableActivity activityInfo = new UpdatableActivity();

		if (training.mSport != 0)
			activityInfo.setType(SportHelper.convertSportToStravaActivityType(training.mSport, TrainingHelper.hasTrack(training)));

		DbGear gear = (training.mGearId != null) ? mService.mDatabaseRepository.getGear(training.mGearId) : null;
		if (gear != null)
			activityInfo.setGearId(gear.mStravaGearId);

		activityInfo.setTrainer(isTrainer(training, gear));
		activityInfo.setVisibility(training.mStravaVisibility);

		mStravaApiClient.updateActivityById(training.mStravaActivityId, activityInfo, new StravaApiClient.ApiCallback<DetailedActivity>()
			{
				@Override
				public void onFailure(Exception e, int statusCode)
				{
					MyLog.sendException(e);
					sendError(20, trainingId, e.getMessage());
				}

				@Override
				public void onSuccess(DetailedActivity result, int statusCode)
				{
					// Upload success is broadcast here, at the end of the chain, rather than when
					// the file was accepted. The sync that follows then fills in the fields Strava
					// computed.
					sendSuccess(20, trainingId, null);

					// Sync with strava to get all the details
					syncTrainingFromStrava(trainingId);
				}
			});
	}

	/**
	 * Refreshes the stored user from the logged-in athlete, including body weight, FTP and gear.
	 * It then fetches the profile picture when its URL changed.
	 */
	public void getLoggedInAthleteFromStrava()
	{
		MyLog.d("getLoggedInAthleteFromStrava()");

		mStravaApiClient.getLoggedInAthlete(new StravaApiClient.ApiCallback<DetailedAthlete>()
		{
			@Override
			public void onFailure(Exception e, int statusCode)
			{
				MyLog.sendException(e);
				sendError(32, 0, e.getMessage());
			}

			@Override
			public void onSuccess(DetailedAthlete result, int statusCode)
			{
				// The user is looked up by the athlete id narrowed to int. The lookup must find a
				// row, because updateUserFromStrava writes into it directly.
				DbUser user = mService.mDatabaseRepository.getUserByStravaAthleteId(result.getId().intValue());
				updateUserFromStrava(user, result);
				mService.mDatabaseRepository.saveUser(user);

				sendSuccess(32, 0, null);

				String profile = result.getProfile();
				// updateUserFromStrava does not touch mStravaProfilePicture, so this compares
				// against the last URL that was downloaded successfully. A failed download leaves
				// the old URL stored, and the picture is tried again on the next refresh.
				if (!TextUtils.isEmpty(profile) && !TextUtils.equals(user.mStravaProfilePicture, profile))
				{
					// Download profile image
					downloadProfilePicture(user.mId, profile);
				}
			}
		});
	}

	/**
	 * Downloads the picture, passes 512 by 512 to BitmapHelper.loadScaledBitmap, and writes the
	 * result as PNG to the user's portrait file. PNG is lossless, so the quality value 100 has no
	 * effect on the output.
	 */
	private void downloadProfilePicture(final long userId, final String url)
	{
		MyLog.d("downloadProfilePicture(" + userId + "): " + url);

		mStravaApiClient.downloadPicture(url, new StravaApiClient.ApiCallback<InputStream>()
		{
			@Override
			public void onFailure(Exception e, int statusCode)
			{
				MyLog.sendException(e);
				sendError(36, userId, e.getMessage());
			}

			@Override
			public void onSuccess(InputStream stream, int statusCode)
			{
				Bitmap bitmap = BitmapHelper.loadScaledBitmap(stream, 512, 512);

				try (FileOutputStream os = new FileOutputStream(mService.mFileHelper.getUserPortraitFile(userId)))
				{
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
				}
				catch (IOException e)
				{
					MyLog.sendException(e);
				}

				// The URL is recorded even when writing the file failed with an IOException,
				// because that exception is only logged.
				DbUser user = mService.mDatabaseRepository.getUser(userId);
				user.mStravaProfilePicture = url;
				mService.mDatabaseRepository.saveUser(user);

				sendSuccess(36, userId, null);
			}
		});
	}

	/**
	 * Fetches the athlete's routes 30 per page and recurses with page + 1 until a page comes back
	 * empty. Each page is merged into trainings before the next request, and success is broadcast
	 * once, after the empty page.
	 */
	public void getLoggedInAthleteRoutesFromStrava(final int page)
	{
		MyLog.d("getLoggedInAthleteRoutesFromStrava2(" + page + ")");

		// The route request is addressed by the stored mStravaAthleteId of mService.mUserId, so
		// that user must already be linked to Strava.
		DbUser user = mService.mDatabaseRepository.getUser(mService.mUserId);
		mStravaApiClient.getRoutesByAthleteId(user.mStravaAthleteId, page, 30, new StravaApiClient.ApiCallback<ArrayList<Route>>()
		{
			@Override
			public void onFailure(Exception e, int statusCode)
			{
				MyLog.sendException(e);
				sendError(28, 0, e.getMessage());
			}

			@Override
			public void onSuccess(ArrayList<Route> result, int statusCode)
			{
				updateRoutesFromStrava(result);

				if (result.size() > 0)
					getLoggedInAthleteRoutesFromStrava(page + 1);
				else
					sendSuccess(28, 0, null);
			}
		});
	}

	/**
	 * Fetches the athlete's activities 30 per page, newest pages first, and merges each page.
	 * after is an epoch time in milliseconds: paging stops after the first page that contains an
	 * activity started before it, or at an empty page.
	 */
	public void getLoggedInAthleteActivitiesFromStrava(final long after, final int page)
	{
		MyLog.d("getLoggedInAthleteActivitiesFromStrava(" + after + ", " + page + ")");

		mStravaApiClient.getLoggedInAthleteActivities(page, 30, new StravaApiClient.ApiCallback<ArrayList<SummaryActivity>>()
		{
			@Override
			public void onFailure(Exception e, int statusCode)
			{
				MyLog.sendException(e);
				sendError(26, 0, e.getMessage());
			}

			@Override
			public void onSuccess(ArrayList<SummaryActivity> result, int statusCode)
			{
				updateTrainingsFromStrava(result);

				boolean done = false;
				for (SummaryActivity s : result)
				{
					// Start dates are converted from seconds to milliseconds before comparing with
					// after. The whole page is still merged even when only some of its activities
					// are older than after.
					if (s.getStartDate().toEpochSecond()*1000 < after)
						done = true;
				}

				if (result.size() > 0 && !done)
					getLoggedInAthleteActivitiesFromStrava(after, page+1);
				else
					sendSuccess(26, 0, null);
			}
		});
	}

	/**
	 * Pulls one Strava route into an existing training. Like the activity sync, it needs
	 * mStravaRouteId set and fetches streams only when mStravaStreamsAt is still null.
	 */
	public void syncRouteFromStrava(long trainingId)
	{
		MyLog.d("syncRouteFromStrava(" + trainingId + ")");

		final DbTraining training = mService.mDatabaseRepository.getTraining(trainingId);
		mStravaApiClient.getRouteById(training.mStravaRouteId, new StravaApiClient.ApiCallback<Route>()
		{
			@Override
			public void onFailure(Exception e, int statusCode)
			{
				MyLog.sendException(e);
				sendError(29, trainingId, e.getMessage());
			}

			@Override
			public void onSuccess(Route result, int statusCode)
			{
				DbTraining training = mService.mDatabaseRepository.getTraining(trainingId);
				updateRouteFromStrava(training, result);
				mService.mDatabaseRepository.saveTraining(training);

				if (training.mStravaRouteId != null && training.mStravaStreamsAt == null)
					getRouteStreamsFromStrava(trainingId, training.mStravaRouteId);

				sendSuccess(29, trainingId, null);
			}
		});
	}

	/**
	 * Rebuilds the route's geometry as one lap with one record per point. The response is a JSON
	 * array of stream objects, each with a type and a data array.
	 */
	private void getRouteStreamsFromStrava(long trainingId, long stravaRouteId)
	{
		MyLog.d("getRouteStreamsFromStrava(" + trainingId + ", " + stravaRouteId + ")");

		mStravaApiClient.getRouteStreams(stravaRouteId, new StravaApiClient.ApiCallback<JsonArray>()
		{
			@Override
			public void onFailure(Exception e, int statusCode)
			{
				MyLog.sendException(e);
				sendError(31, trainingId, e.getMessage());
			}

			@Override
			public void onSuccess(JsonArray jRouteStreamArray, int statusCode)
			{
				// The distance stream drives the loop, and the altitude and latlng lists are
				// indexed at the same position. findRouteStreamArray returns null for a missing
				// type, so all three streams must be present.
				JsonArray distanceList = findRouteStreamArray(jRouteStreamArray, "distance");
				JsonArray latlngList = findRouteStreamArray(jRouteStreamArray, "latlng");
				JsonArray altitudeList = findRouteStreamArray(jRouteStreamArray, "altitude");

				// Delete all existing records and laps
				mService.mDatabaseRepository.deleteRecords(trainingId);
				mService.mDatabaseRepository.deleteLaps(trainingId);

				// Create a new Lap
				DbTraining training = mService.mDatabaseRepository.getTraining(trainingId);
				DbLap lap = new DbLap();
				lap.mTrainingId = training.mId;
				lap.mStartedAt = training.mStartedAt;
				lap.mStoppedAt = training.mStoppedAt;
				lap.mPauseTime = training.mPauseTime;
				lap.mDistance = training.mDistance;
				lap.mElevationGain = training.mElevationGain;
				mService.mDatabaseRepository.saveLap(lap);

				// Create all the records
				ArrayList<DbRecord> records = new ArrayList<>();
				for (int i = 0; i < distanceList.size(); i++)
				{
					DbRecord record = new DbRecord();
					record.mTrainingId = training.mId;
					record.mLapId = lap.mId;
					distanceList.get(i).getAsDouble();
					// Routes carry no timing, so every record gets the lap start as its timestamp.
					record.mCreatedAt = lap.mStartedAt;
					record.mDistance = distanceList.get(i).getAsDouble();
					record.mAltitude = altitudeList.get(i).getAsDouble();
					record.mLatitude = latlngList.get(i).getAsJsonArray().get(0).getAsDouble();
					record.mLongitude = latlngList.get(i).getAsJsonArray().get(1).getAsDouble();
					records.add(record);
				}
				mService.mDatabaseRepository.saveRecords(records);

				training = mService.mDatabaseRepository.getTraining(trainingId);
				training.mStravaStreamsAt = System.currentTimeMillis();
				mService.mDatabaseRepository.saveTraining(training);

				sendSuccess(31, trainingId, null);
			}
		});
	}

	/**
	 * Returns the data array of the first object whose "type" equals the requested name.
	 * Non-object elements are skipped, and null is returned when nothing matches. Each object must
	 * contain a "type" member.
	 */
	private static JsonArray findRouteStreamArray(JsonArray jRouteStreamArray, String type)
	{
		for (JsonElement jElement : jRouteStreamArray)
		{
			if (jElement.isJsonObject())
			{
				JsonObject jObject = (JsonObject) jElement;
				String jType = jObject.get("type").getAsString();
				if (type.equals(jType))
					return jObject.getAsJsonArray("data");
			}
		}

		return null;
	}

	/**
	 * Loads full details for one stored gear by its Strava gear id. It is also called for every
	 * bike and shoe when the athlete is refreshed.
	 */
	public void syncGearFromStrava(long gearId)
	{
		MyLog.d("syncGearFromStrava(" + gearId + ")");

		final DbGear gear =  mService.mDatabaseRepository.getGear(gearId);
		mStravaApiClient.getGearById(gear.mStravaGearId, new StravaApiClient.ApiCallback<DetailedGear>()
		{
			@Override
			public void onFailure(Exception e, int statusCode)
			{
				MyLog.sendException(e);
				sendError(33, gearId, e.getMessage());
			}

			@Override
			public void onSuccess(DetailedGear result, int statusCode)
			{
				DbGear gear = mService.mDatabaseRepository.getGear(gearId);
				updateGearFromStrava(gear, result);
				mService.mDatabaseRepository.saveGear(gear);

				sendSuccess(33, gearId, null);
			}
		});
	}

	/**
	 * Merges a page of activities: a training already linked to an activity id is updated, and an
	 * unknown one is created. Either way it is saved, so repeated pages cannot create duplicates.
	 */
	private void updateTrainingsFromStrava(ArrayList<SummaryActivity> result)
	{
		DatabaseRepository db = mService.mDatabaseRepository;
		for (SummaryActivity s : result)
		{
			DbTraining training = db.getTrainingByStravaActivityId(s.getId());
			if (training != null)
			{
				updateTrainingFromStrava(training, s);
				db.saveTraining(training);
			}
			else
			{
				training = createTrainingFromStrava(s);
				db.saveTraining(training);
			}
		}
	}

	/**
	 * Maps an activity onto a training, or disconnects the training when activity is null.
	 * Disconnecting clears the Strava ids and timestamps but keeps all other data.
	 */
	private void updateTrainingFromStrava(DbTraining training, SummaryActivity activity)
	{
		if (activity != null)
		{
			// mType 0 is the value this class uses for activities, and updateRouteFromStrava uses
			// 1 for routes. The route id is cleared so a training links to only one of the two.
			training.mType = 0;
			training.mStravaActivityId = activity.getId();
			training.mStravaRouteId = null;
			training.mStravaUpdatedAt = System.currentTimeMillis();
			training.mStartedAt = activity.getStartDate().toEpochSecond() * 1000;
			training.mStoppedAt = training.mStartedAt + (activity.getElapsedTime() * 1000L);
			// Pause time is elapsed minus moving time. With 3600 s elapsed and 3300 s moving,
			// mPauseTime is 300,000 ms and mStoppedAt is start + 3,600,000 ms.
			training.mPauseTime = (activity.getElapsedTime() - activity.getMovingTime()) * 1000L;
			training.mSport = SportHelper.convertStravaActivityTypeToSport(activity.getType(), activity.isTrainer());
			training.mStravaVisibility = activity.getVisibility();

			if (activity.getAthlete() != null)
			{
				// Athlete and gear are resolved to local ids. When Strava refers to one that is
				// not stored locally, the link is cleared rather than kept.
				DbUser user = mService.mDatabaseRepository.getUserByStravaAthleteId(activity.getAthlete().getId().intValue());
				if (user != null)
					training.mUserId = user.mId;
				else
					training.mUserId = null;
			}
			else
			{
				training.mUserId = null;
			}

			if (activity.getGearId() != null)
			{
				DbGear gear = mService.mDatabaseRepository.getGearByStravaGearId(activity.getGearId());
				if (gear != null)
					training.mGearId = gear.mId;
				else
					training.mGearId = null;
			}
			else
			{
				training.mGearId = null;
			}

			training.mTitle = activity.getName();
			if (activity.getDistance() != null)
				training.mDistance = activity.getDistance().doubleValue();
			if (activity.getTotalElevationGain() != null)
				training.mElevationGain = activity.getTotalElevationGain().doubleValue();

			PolylineMap map = activity.getMap();
			// The polyline is overwritten only when Strava sends one, and the track is recomputed
			// from whatever polyline is then stored. A summary without a map therefore keeps the
			// previous track.
			if (map != null && map.getSummaryPolyline() != null) {
				training.mPolyline = map.getSummaryPolyline();
			}

			if (!TextUtils.isEmpty(training.mPolyline))
			{
				training.mTrack = TrainingHelper.calculateTrack(training.mPolyline);
			}
		}
		else
		{
			MyLog.d("Disconnecting training from strava(" + training.mId + ")");

			training.mStravaActivityId = null;
			training.mStravaRouteId = null;
			training.mStravaUpdatedAt = null;
			training.mStravaStreamsAt = null;
		}
	}

	private void updateTrainingFromStrava(DbTraining training, DetailedActivity activity)
	{
		// The cast selects the SummaryActivity overload. Without it, overload resolution would
		// pick this method again and recurse without end.
		updateTrainingFromStrava(training, (SummaryActivity)activity);

		if (activity != null)
		{
			// Description and calories exist only on the detailed model. A missing calories value
			// clears the stored one instead of leaving it stale.
			training.mDescription = activity.getDescription();

			Float calories = activity.getCalories();
			if (calories != null)
				training.mCalories = calories.doubleValue();
			else
				training.mCalories = null;
		}
	}

	private DbTraining createTrainingFromStrava(SummaryActivity activity)
	{
		MyLog.i("createTrainingFromStrava(" + activity.getId() + ")");

		DbTraining training = new DbTraining();
		updateTrainingFromStrava(training, activity);
		return training;
	}

	private DbTraining createTrainingFromStrava(DetailedActivity activity)
	{
		MyLog.i("createTrainingFromStrava(" + activity.getId() + ")");

		DbTraining training = new DbTraining();
		updateTrainingFromStrava(training, activity);
		return training;
	}

	/**
	 * Merges a page of routes by Strava route id, the same way updateTrainingsFromStrava merges
	 * activities.
	 */
	private void updateRoutesFromStrava(ArrayList<Route> result)
	{
		DatabaseRepository db = mService.mDatabaseRepository;
		for (Route s : result)
		{
			DbTraining training = db.getTrainingByStravaRouteId(s.getId());
			if (training != null)
			{
				updateRouteFromStrava(training, s);
				db.saveTraining(training);
			}
			else
			{
				training = createRouteFromStrava(s);
				db.saveTraining(training);
			}
		}
	}

	private void updateRouteFromStrava(DbTraining training, Route route)
	{
		if (route != null)
		{
			MyLog.d("updateRouteFromStrava(" + training.mId + ", " + route.getId() + ")");

			training.mType = 1;
			training.mStravaRouteId = route.getId().longValue();
			training.mStravaActivityId = null;
			training.mStravaUpdatedAt = System.currentTimeMillis();
			// The route timestamp is in seconds and goes through intValue before the long
			// multiply. A timestamp of 1,600,000,000 becomes 1,600,000,000,000 ms. Start and stop
			// are equal, so a route has zero duration.
			training.mStartedAt = route.getTimestamp().intValue() * 1000L;
			training.mStoppedAt = training.mStartedAt;
			training.mPauseTime = 0L;
			training.mTitle = route.getName();
			training.mDescription = route.getDescription();
			training.mUserId = null;
			training.mGearId = null;

			// Only route types 1 and 2 change the sport, to 1 and 2 respectively. Any other type
			// leaves the stored sport as it was.
			if (route.getType().intValue() == 1)
			{
				training.mSport = 1;
			}
			else if (route.getType().intValue() == 2)
			{
				training.mSport = 2;
			}

			if (route.getDistance() != null)
				training.mDistance = route.getDistance().doubleValue();
			if (route.getElevationGain() != null)
				training.mElevationGain = route.getElevationGain().doubleValue();

			PolylineMap map = route.getMap();
			if (map != null && map.getSummaryPolyline() != null)
			{
				training.mPolyline = map.getSummaryPolyline();
			}

			if (!TextUtils.isEmpty(training.mPolyline))
			{
				training.mTrack = TrainingHelper.calculateTrack(training.mPolyline);
			}
		}
		else
		{
			MyLog.d("disconnecting training from strava(" + training.mId + ")");

			training.mStravaActivityId = null;
			training.mStravaRouteId = null;
			training.mStravaUpdatedAt = null;
			training.mStravaStreamsAt = null;
		}
	}

	private DbTraining createRouteFromStrava(Route route)
	{
		MyLog.i("createRouteFromStrava(" + route.getId() + ")");

		DbTraining training = new DbTraining();
		updateRouteFromStrava(training, route);
		return training;
	}

	/**
	 * Copies the athlete's identity fields onto the user, or disconnects the user when athlete is
	 * null. Disconnecting clears only the athlete id and its timestamp.
	 */
	private void updateUserFromStrava(DbUser user, SummaryAthlete athlete)
	{
		if (athlete != null)
		{
			user.mStravaAthleteId = athlete.getId().longValue();
			user.mStravaUpdatedAt = System.currentTimeMillis();
			user.mFirstname = athlete.getFirstname();
			user.mLastname = athlete.getLastname();
			user.mCity = athlete.getCity();
			user.mState = athlete.getState();
			user.mCountry = athlete.getCountry();
			// Sex "M" maps to gender 0 and any other value to 1. A null sex keeps the stored
			// gender.
			if (athlete.getSex() != null)
				user.mGender = athlete.getSex().getValue().equals("M") ? 0 : 1;
		}
		else
		{
			MyLog.d("disconnecting user from strava(" + user.mStravaAthleteId + ")");
			user.mStravaAthleteId = null;
			user.mStravaUpdatedAt = null;
		}
	}

	private void updateUserFromStrava(DbUser user, DetailedAthlete athlete)
	{
		// The cast picks the summary overload, as in updateTrainingFromStrava, to avoid recursion.
		updateUserFromStrava(user, (SummaryAthlete)athlete);

		if (athlete != null)
		{
			if (athlete.getWeight() != null)
				user.mBodyWeight = athlete.getWeight().doubleValue();
			else
				user.mBodyWeight = null;
			// An FTP of zero or less, like a missing one, is ignored, so a locally set FTP
			// survives. A missing weight, however, clears mBodyWeight.
			if (athlete.getFtp() != null && athlete.getFtp() > 0)
				user.mFtp = athlete.getFtp();

			List<SummaryGear> bikes = athlete.getBikes();
			if (bikes != null)
				updateGearsFromStrava(bikes, 1, true);

			List<SummaryGear> shoes = athlete.getShoes();
			if (shoes != null)
				updateGearsFromStrava(shoes, 2, true);
		}
	}

	private void updateGearsFromStrava(List<SummaryGear> result, int gearType, boolean loadDetails)
	{
		DatabaseRepository db = mService.mDatabaseRepository;
		for (SummaryGear s : result)
		{
			DbGear gear = db.getGearByStravaGearId(s.getId());
			if (gear != null)
				updateGearFromStrava(gear, s);
			else
				gear = createGearFromStrava(s, gearType);
			// Saving comes before syncGearFromStrava because that method looks the gear up by its
			// local id, which a newly created gear receives only on save.
			db.saveGear(gear);

			if (loadDetails)
				syncGearFromStrava(gear.mId);
		}
	}

	private void updateGearFromStrava(DbGear gear, SummaryGear summaryGear)
	{
		if (summaryGear != null)
		{
			gear.mStravaGearId = summaryGear.getId();
			gear.mStravaUpdatedAt = System.currentTimeMillis();
			gear.mName = summaryGear.getName();
		}
		else
		{
			MyLog.d("disconnecting gear (" + gear.mId + ") from strava(" + gear.mStravaGearId + ")");
			gear.mStravaGearId = null;
			gear.mStravaUpdatedAt = null;
		}
	}

	/**
	 * Adds brand, model, description and bike type from the detailed gear. Its cast picks the
	 * summary overload for the shared fields.
	 */
	private void updateGearFromStrava(DbGear gear, DetailedGear detailedGear)
	{
		updateGearFromStrava(gear, (SummaryGear)detailedGear);

		if (detailedGear != null)
		{
			gear.mBrandName = detailedGear.getBrandName();
			gear.mModelName = detailedGear.getModelName();
			gear.mDescription = detailedGear.getDescription();
			Integer frameType = detailedGear.getFrameType();
			if (frameType != null)
			{
				// Frame types 1, 2, 3 and 4 map to bike types 1, 3, 0 and 4. An unknown or null
				// frame type keeps the stored bike type.
				if (frameType == 1)
					gear.mBikeType = 1;
				else if (frameType == 2)
					gear.mBikeType = 3;
				else if (frameType == 3)
					gear.mBikeType = 0;
				else if (frameType == 4)
					gear.mBikeType = 4;
			}
		}
	}

	private DbGear createGearFromStrava(SummaryGear summaryGear, int gearType)
	{
		DbGear gear = new DbGear(gearType);
		updateGearFromStrava(gear, summaryGear);
		return gear;
	}

	/**
	 * Broadcasts a result with event 2. sendError uses event 1, so listeners tell success from
	 * failure by the event extra and match it to a request by command and id.
	 */
	private void sendSuccess(int command, long id, String status)
	{
		Intent intent = new Intent("BackgroundService.StravaEvent.Intent");
		intent.putExtra("event", 2);
		intent.putExtra("command", command);
		intent.putExtra("id", id);
		intent.putExtra("message", status);
		mService.mLocalBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns a three-state flag: TRUE for indoor sports, the gear's trainer flag when gear
	 * exists, and null otherwise. A null lets callers leave the flag unset rather than force it to
	 * false.
	 */
	private static Boolean isTrainer(DbTraining training, DbGear gear)
	{
		// Indoor trainings is always specified as a trainer
		// Otherwise the gear decides, or null when there is no gear.
		if (SportProfile.of(training.mSport).mIsIndoor)
			return true;

		return gear != null ? Boolean.valueOf(gear.mIsTrainer) : null;
	}

	private void sendError(int command, long id, String error)
	{
		Intent intent = new Intent("BackgroundService.StravaEvent.Intent");
		intent.putExtra("event", 1);
		intent.putExtra("command", command);
		intent.putExtra("id", id);
		intent.putExtra("message", error);
		mService.mLocalBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Handles the OAuth redirect. The path must be strava/authorize/<userId>, and other URIs are
	 * ignored. The third segment must be a decimal number, otherwise Long.parseLong throws. An
	 * error parameter or a missing code is reported before any request is sent.
	 */
	public void stravaLoginIntent(Uri uri)
	{
		List<String> params = uri.getPathSegments();
		if (params.size() >= 3 && "strava".equals(params.get(0)) && "authorize".equals(params.get(1)))
		{
			String code = uri.getQueryParameter("code");
			final String scope = uri.getQueryParameter("scope");
			final String error = uri.getQueryParameter("error");
			final long userId = Long.parseLong(params.get(2));

			if (!TextUtils.isEmpty(error))
			{
				MyLog.e("Strava Authorize failed: " + error);
				sendError(21, userId, error);
				return;
			}
			else if (TextUtils.isEmpty(code))
			{
				MyLog.e("Strava Authorize returned without a code?");
				sendError(21, userId, "Strava Authorize returned without a code?");
				return;
			}

			// We have a code to exchange for an access_token
			mStravaApiClient.tokenExchange(code, new StravaApiClient.ApiCallback<OAuthTokenExchange>()
			{
				@Override
				public void onFailure(Exception e, int statusCode)
				{
					MyLog.e("Token Exchange failed: " + e.getMessage());
					mStravaApiClient.mAuthorization = null;
					sendError(21, userId, e.getMessage());
				}

				@Override
				public void onSuccess(OAuthTokenExchange result, int statusCode)
				{
					// The scope is taken from the redirect, not from the token response, and is
					// stored on the user together with the refresh token. init can then restore
					// the authorization later.
					mStravaApiClient.mAuthorization = new StravaApiClient.Authorization(result, scope);

					DbUser user = mService.mDatabaseRepository.getUser(userId);
					updateUserFromStrava(user, result.mAthlete);
					user.mStravaRefreshToken = mStravaApiClient.mAuthorization.mRefreshToken;
					user.mStravaAuthScopes = mStravaApiClient.mAuthorization.mScopes;
					mService.mDatabaseRepository.saveUser(user);

					sendSuccess(21, userId, "Login successful");

					// Right after login, the full athlete profile, gear and picture are fetched.
					// The token response carries only the summary athlete.
					getLoggedInAthleteFromStrava();
				}
			});
		}
	}

	/**
	 * Rebuilds mAuthorization from the user's stored refresh token and scopes. It must run before
	 * stravaLogout or any API call on behalf of that user when no login happened in this session.
	 */
	public void init(long userId)
	{
		DbUser user = mService.mDatabaseRepository.getUser(userId);
		mStravaApiClient.mAuthorization = new StravaApiClient.Authorization(user.mStravaRefreshToken, user.mStravaAuthScopes);
	}

	/**
	 * Logout first refreshes the access token, because deauthorizing needs a valid one, and then
	 * continues in stravaLogout2. Without a refresh token it only clears the stored credentials.
	 */
	public void stravaLogout(final long userId)
	{
		if (!mStravaApiClient.mAuthorization.hasRefreshToken())
		{
			logoutUser(userId);
			sendSuccess(34, userId, "No logout needed!");
			return;
		}

		// Get a new access_token for logging out
		mStravaApiClient.refreshAccessToken(new StravaApiClient.ApiCallback<OAuthTokenExchange>()
		{
			@Override
			public void onFailure(Exception e, int statusCode)
			{
				// If the refresh fails, the local credentials are still cleared, but the error is
				// broadcast because Strava was not told.
				logoutUser(userId);
				sendError(34, userId, e.getMessage());
			}

			@Override
			public void onSuccess(OAuthTokenExchange result, int statusCode)
			{
				mStravaApiClient.mAuthorization.update(result);

				// Continue logout process
				stravaLogout2(userId);
			}
		});
	}

	/**
	 * Revokes access at Strava, then clears mAuthorization and the stored tokens. If revocation
	 * fails, nothing is cleared, so the logout can be retried.
	 */
	private void stravaLogout2(final long userId)
	{
		mStravaApiClient.deauthorize(new StravaApiClient.ApiCallback<OAuthDeauthorize>()
		{
			@Override
			public void onFailure(Exception e, int statusCode)
			{
				sendError(34, userId, e.getMessage());
			}

			@Override
			public void onSuccess(OAuthDeauthorize result, int statusCode)
			{
				mStravaApiClient.mAuthorization.clear();

				logoutUser(userId);

				sendSuccess(34, userId, "Logout succeeded");
			}
		});
	}

	/**
	 * Removes only the refresh token and scopes. The athlete id and the synced data stay on the
	 * user.
	 */
	private void logoutUser(long userId)
	{
		DbUser user = mService.mDatabaseRepository.getUser(userId);
		user.mStravaRefreshToken = null;
		user.mStravaAuthScopes = null;
		mService.mDatabaseRepository.saveUser(user);
	}
}
