/*
 * A plain mutable holder for one position sample: location, altitude, distance, creation time and
 * a Vector3d.
 */
package no.fenvavex.android.bikecomputer.ghost;

import com.google.android.gms.maps.model.LatLng;

import ds.system.math.Vector3d;

public class GhostRecord {
  public LatLng mLatLng;
  public double mAltitude;
  public double mDistance;
  public long mCreatedAt;
  public Vector3d mEcef;
}
