package ds.system.math;

/**
 * Three doubles: an ECEF position in metres, or latitude, longitude and altitude (see GlobalFlight).
 */
public class Vector3d
{
	public double x, y, z;

	public Vector3d( double pX, double pY, double pZ ) { x = pX; y = pY; z = pZ; }

	public double distance( Vector3d pOther ) { return Math.sqrt( distance2( pOther ) ); }

	/** The squared distance. */
	public double distance2( Vector3d pOther ) {
		double dx = x - pOther.x, dy = y - pOther.y, dz = z - pOther.z;
		return dx * dx + dy * dy + dz * dz;
	}
}
