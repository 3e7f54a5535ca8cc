/*
 * Unlike the library class, which runs a search for ANT devices and reports what it finds through
 * callbacks, this stub holds no search at all, only the result type the app receives.
 */
package com.dsi.ant.plugins.antplus.pccbase;

import android.os.Parcel;
import android.os.Parcelable;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;

/**
 * Stand-in for the ANT+ plugin library's pccbase.MultiDeviceSearch (not served by any registry):
 * only its search result, a device the search found.
 */
public class MultiDeviceSearch {
    public static class MultiDeviceSearchResult implements Parcelable {
        public final int resultID;
        private final DeviceType mDeviceType;
        private final int mDeviceNumber;
        private final String mDisplayName;

        public MultiDeviceSearchResult(int resultID, DeviceType deviceType, int deviceNumber, String displayName) {
            this.resultID = resultID;
            mDeviceType = deviceType;
            mDeviceNumber = deviceNumber;
            mDisplayName = displayName;
        }

        public DeviceType getAntDeviceType() {
            return mDeviceType;
        }

        public int getAntDeviceNumber() {
            return mDeviceNumber;
        }

        public String getDeviceDisplayName() {
            return mDisplayName;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(resultID);
            dest.writeInt(mDeviceType.getIntValue());
            dest.writeInt(mDeviceNumber);
            dest.writeString(mDisplayName);
        }

        public static final Creator<MultiDeviceSearchResult> CREATOR = new Creator<MultiDeviceSearchResult>() {
            @Override
            public MultiDeviceSearchResult createFromParcel(Parcel in) {
                return new MultiDeviceSearchResult(in.readInt(), DeviceType.getValueFromInt(in.readInt()), in.readInt(), in.readString());
            }

            @Override
            public MultiDeviceSearchResult[] newArray(int size) {
                return new MultiDeviceSearchResult[size];
            }
        };
    }
}
