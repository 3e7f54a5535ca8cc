/*
 * Holds the trainer fields of a FusionModel as one comparable, parcelable value. of() copies them
 * out of a model and writeTo() copies them back. SensorFusionReceiver builds one per sensor
 * broadcast and passes it to the activity's trainer status. The query methods derive connection,
 * stepping and device identity from the copied fields, and the parcel constructor must read fields
 * in exactly the order that writeToParcel writes them.
 */
package no.fenvavex.android.bikecomputer;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

import no.fenvavex.android.bikecomputer.service.FusionModel;

/**
 * Trainer state grouped out of FusionModel as a value object: built from the model and
 * written back to it. Parcelable so it can be passed as an argument.
 */
public final class TrainerStatus implements Parcelable {
        /**
         * State, mode and source hold TrainerControl constants; a new status starts idle, with no
         * state, free mode and no source.
         */
        public int mState = TrainerControl.STATE_NONE;
        public int mMode = TrainerControl.MODE_FREE;
        public int mSource = TrainerControl.SOURCE_NONE;
        /** The next pending switch source, or NONE when nothing is pending. */
        public int mNextSource = TrainerControl.SOURCE_NONE;
        /** Power mode: target watts. Simulation mode: the course grade. */
        public Double mTarget;
        public Double mResistance;
        public boolean mCanStep;

        public String mName;
        /**
         * Device id and transport kind together identify the trainer device; see isDriving.
         */
        public long mDeviceId;
        public boolean mIsBluetooth;
        /** The course difficulty, percent. */
        public double mCourseDifficulty = 100;

        public TrainerStatus() {
        }

        /**
         * Copies every field from the model, including course difficulty.
         */
        public static TrainerStatus of(FusionModel model) {
            TrainerStatus status = new TrainerStatus();
            status.mState = model.mTrainerState;
            status.mMode = model.mTrainerMode;
            status.mSource = model.mTrainerSource;
            status.mNextSource = model.mTrainerNextSource;
            status.mTarget = model.mTrainerTarget;
            status.mResistance = model.mTrainerResistance;
            status.mCanStep = model.mTrainerCanStep;
            status.mName = model.mTrainerName;
            status.mDeviceId = model.mTrainerDeviceId;
            status.mIsBluetooth = model.mTrainerIsBluetooth;
            status.mCourseDifficulty = model.mCourseDifficulty;
            return status;
        }

        /** Write the trainer state back onto the model. */
        public void writeTo(FusionModel model) {
            model.mTrainerState = mState;
            model.mTrainerMode = mMode;
            model.mTrainerSource = mSource;
            model.mTrainerNextSource = mNextSource;
            model.mTrainerTarget = mTarget;
            model.mTrainerResistance = mResistance;
            model.mTrainerCanStep = mCanStep;
            model.mTrainerName = mName;
            model.mTrainerDeviceId = mDeviceId;
            model.mTrainerIsBluetooth = mIsBluetooth;
        }

        /**
         * A trainer counts as chosen when it has a name, whether or not it is connected.
         */
        public boolean hasTrainer() {
            return mName != null;
        }

        public boolean isConnected() {
            // Any state other than NONE counts, so a REFUSED trainer (state 3) is still connected
            // here.
            return mState != TrainerControl.STATE_NONE;
        }

        public boolean canStep() {
            // Stepping needs both the capability flag and a connection.
            return mCanStep && isConnected();
        }

        /** Is this trainer the given device? */
        public boolean isDriving(boolean isBluetooth, long deviceId) {
            // Both transport kind and id must match, so the same id over the other transport is a
            // different device; with no name the result is false.
            return hasTrainer() && mIsBluetooth == isBluetooth && mDeviceId == deviceId;
        }

        /**
         * The target power; only present in target power mode.
         */
        public Double targetPower() {
            return mMode == TrainerControl.MODE_TARGET_POWER ? mTarget : null;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof TrainerStatus)) return false;
            TrainerStatus other = (TrainerStatus) o;
            // Compares all eleven fields; the nullable target, resistance and name go through
            // Objects.equals, so two nulls match.
            return mState == other.mState && mMode == other.mMode
                    && mSource == other.mSource && mNextSource == other.mNextSource
                    && Objects.equals(mTarget, other.mTarget)
                    && Objects.equals(mResistance, other.mResistance)
                    && mCanStep == other.mCanStep
                    && Objects.equals(mName, other.mName)
                    && mDeviceId == other.mDeviceId
                    && mIsBluetooth == other.mIsBluetooth
                    && mCourseDifficulty == other.mCourseDifficulty;
        }

        @Override
        public int hashCode() {
            // Hashes six of the fields that equals compares, so equal statuses still hash alike.
            return Objects.hash(mState, mMode, mSource, mTarget, mName, mDeviceId);
        }

        @Override
        public int describeContents() {
            // Returns 0 because the parcel holds no file descriptors.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order is the parcel format: the parcel constructor reads the same fields
            // in the same order, so a new field must be added to both at the same place.
            dest.writeInt(mState);
            dest.writeInt(mMode);
            dest.writeInt(mSource);
            dest.writeInt(mNextSource);
            // writeValue tags the type, so a null target or resistance survives the round trip;
            // the booleans go as single bytes.
            dest.writeValue(mTarget);
            dest.writeValue(mResistance);
            dest.writeByte((byte) (mCanStep ? 1 : 0));
            dest.writeString(mName);
            dest.writeLong(mDeviceId);
            dest.writeByte((byte) (mIsBluetooth ? 1 : 0));
            dest.writeDouble(mCourseDifficulty);
        }

        /**
         * Parcelable needs this public static CREATOR to rebuild instances from a parcel.
         */
        public static final Parcelable.Creator<TrainerStatus> CREATOR = new Parcelable.Creator<TrainerStatus>() {
            @Override
            public TrainerStatus createFromParcel(Parcel in) {
                return new TrainerStatus(in);
            }

            @Override
            public TrainerStatus[] newArray(int size) {
                return new TrainerStatus[size];
            }
        };

        /**
         * Reads in writeToParcel's order; any mismatch would shift every later field.
         */
        private TrainerStatus(Parcel in) {
            mState = in.readInt();
            mMode = in.readInt();
            mSource = in.readInt();
            mNextSource = in.readInt();
            mTarget = (Double) in.readValue(null);
            mResistance = (Double) in.readValue(null);
            mCanStep = in.readByte() != 0;
            mName = in.readString();
            mDeviceId = in.readLong();
            mIsBluetooth = in.readByte() != 0;
            mCourseDifficulty = in.readDouble();
        }
    }
