/*
 * Keeps a route of points and markers and turns it into incremental byte blocks. On the sending
 * side, toByteArray writes only entries added since its last call and advances mRouteIndex and
 * mMarkersIndex; on the receiving side, update appends the block. Each block carries its start
 * index: zero makes the receiver clear its lists, and any other value must equal the receiver's
 * current count. startTraining and rewind reset the indices, so the next block starts at zero and
 * rebuilds the receiver.
 */
package no.fenvavex.android.bikecomputer.service;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import no.fenvavex.android.bikecomputer.MyLog;

import org.osmdroid.util.GeoPoint;

public class RouteModel {
	public final ArrayList<RoutePoint> mRoutePoints = new ArrayList<>();
	/**
	 * Filled only by readRoute, in step with mRoutePoints, giving each map library its own point
	 * type.
	 */
	public final ArrayList<LatLng> mLatLngPoints = new ArrayList<>();
	public final ArrayList<GeoPoint> mGeoPoints = new ArrayList<>();
    public final ArrayList<MarkerLocation> mMarkers = new ArrayList<>();
	/**
	 * Number of entries already written by toByteArray; everything from these positions on goes
	 * into the next block.
	 */
	private int mRouteIndex = 0;
	private int mMarkersIndex = 0;
	
	public RouteModel() {}

	public void startTraining(Location location) {
		mRouteIndex = 0;
        mMarkersIndex = 0;
        mRoutePoints.clear();
        mMarkers.clear();
        if (location != null) {
            LatLng point = new LatLng(location.getLatitude(), location.getLongitude());
            addMarker(point, MarkerLocation.MARKERTYPE_START);
        }
	}

    public void stopTraining(Location location) {
        if (location != null) {
            LatLng point = new LatLng(location.getLatitude(), location.getLongitude());
            addMarker(point, MarkerLocation.MARKERTYPE_STOP);
        }
    }

    public void pauseTraining(Location location) {
        if (location != null) {
            LatLng point = new LatLng(location.getLatitude(), location.getLongitude());
            addMarker(point, MarkerLocation.MARKERTYPE_PAUSE);
        }
    }

    public void resumeTraining(Location location) {
    }

	public void rewind() {
		mRouteIndex = 0;
		mMarkersIndex = 0;
	}

	public void addRoutePoint(double lat, double lon, double alt, double distance) {
		mRoutePoints.add(new RoutePoint(lat, lon, alt, distance));
	}

    public void addMarker(LatLng point, int markerType) {
        mMarkers.add(new MarkerLocation(point, markerType));
    }

	/**
	 * Returns null when nothing new exists. The capacity matches the written size: each point
	 * takes 8+8+4+4 bytes and each marker 8+8+4, plus two 8-byte headers, so 3 points and 1 marker
	 * take 8+72+8+20 = 108 bytes.
	 */
	public byte[] toByteArray() {
		try {
			int routeLen = mRoutePoints.size() - mRouteIndex;
            int markersLen = mMarkers.size() - mMarkersIndex;
			if (routeLen + markersLen == 0) {
                return null;
            }
			ByteArrayOutputStream baos = new ByteArrayOutputStream(8 + routeLen * 24 + 8 + markersLen * 20);
			DataOutputStream dos = new DataOutputStream(baos);
			writeRoute(dos);
            writeMarkers(dos);
			dos.close();
			return baos.toByteArray();
		} catch (IOException e) {
			MyLog.sendException(e);
			return null;
		}
	}

	private void writeRoute(DataOutputStream dos) throws IOException {
		dos.writeInt(mRouteIndex);
		dos.writeInt(mRoutePoints.size() - mRouteIndex);
		while (mRouteIndex < mRoutePoints.size()) {
			RoutePoint p = mRoutePoints.get(mRouteIndex++);
			dos.writeDouble(p.mLatitude);
			dos.writeDouble(p.mLongitude);
			// Altitude and distance are narrowed to float, so the receiver gets them only at float
			// precision.
			dos.writeFloat((float)p.mAltitude);
			dos.writeFloat((float)p.mDistance);
		}
	}

	private void writeMarkers(DataOutputStream dos) throws IOException {
		dos.writeInt(mMarkersIndex);
		dos.writeInt(mMarkers.size() - mMarkersIndex);
		while (mMarkersIndex < mMarkers.size()) {
			MarkerLocation p = mMarkers.get(mMarkersIndex++);
			dos.writeDouble(p.mPoint.latitude);
			dos.writeDouble(p.mPoint.longitude);
			dos.writeInt(p.mMarkerType);
		}
	}

	/**
	 * Returns false when a block does not line up with what is held, for example a block starting
	 * at 40 while only 35 points exist. rewind on the sending model makes its next block start at
	 * zero, which the receiver accepts after clearing.
	 */
	public boolean update(byte[] bytes) {
		try {
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
            readRoute(dis);
			readMarkers(dis);
			return true;
		} catch (IllegalArgumentException | IOException e) {
			MyLog.sendException(e);
			return false;
		}
	}
	
	private void readRoute(DataInputStream dis) throws IOException {
		int index = dis.readInt();
		int length = dis.readInt();
		// A zero start index marks a full resend, so all three parallel lists are emptied before
		// the index check.
		if (index == 0) {
			mRoutePoints.clear();
			mLatLngPoints.clear();
			mGeoPoints.clear();
		}
		if (index != mRoutePoints.size()) {
			throw new IllegalArgumentException(String.format("route index %d != %d", index, mRoutePoints.size()));
		}
		for (int i=0; i< length; i++) {
			double latitude = dis.readDouble();
			double longitude = dis.readDouble();
			double altitude = dis.readFloat();
			double distance = dis.readFloat();
			mRoutePoints.add(new RoutePoint(latitude, longitude, altitude, distance));
			mLatLngPoints.add(new LatLng(latitude, longitude));
			mGeoPoints.add(new GeoPoint(latitude, longitude, altitude));
		}
	}

	private void readMarkers(DataInputStream dis) throws IOException {
		int index = dis.readInt();
		int length = dis.readInt();
		if (index == 0) {
            mMarkers.clear();
		}
		if (index != mMarkers.size()) {
			throw new IllegalArgumentException(String.format("markers index %d != %d", index, mMarkers.size()));
		}
		for (int i=0; i< length; i++) {
			double lat, lon;
            int markerType;
			lat = dis.readDouble();
			lon = dis.readDouble();
            markerType = dis.readInt();
            mMarkers.add(new MarkerLocation(new LatLng(lat, lon), markerType));
		}
	}
}
