package ds.system.math;

/**
 * Positions passed as Vector3d hold latitude in x and longitude in y, both in degrees, and
 * altitude in meters in z.
 */
public class GlobalFlight
{

	/*
	 * Constants
	 * 
	 */
	public static final double TemperatureStandardAtmosphere = 15.0; //Degrees Celsius

	public static final double PressureStandardAtmosphere = 1013.25; //Millibars
	
	/**
	 * Used as the radius of a sphere in distanceBetween, not as an ellipsoid.
	 */
	public static final double EarthRadius = 6378137; //Meters according to WGS84 
	
	/*
	 * Functions
	 * 
	 */
	
	/**
	 * Converts a GPS position given as latitude and longitude (in degrees) together with an altitude (in meters) 
	 * into a position in an earth centered earth fixed (ECEF) coordinate frame.
	 * 
	 * @param latitude as double, in degrees
	 * @param longitude as double, in degrees
	 * @param altitude as double, in meters
	 * @return position in earth centered earth fixed (ECEF) Coordinate Frame as double vector (x, y, z)
	 */
	public static Vector3d gpsToEcef( double latitude, double longitude, double altitude ){
		final double deg2rad = Math.PI / 180.0; 
		
		final double latRad = latitude * deg2rad;
		final double lonRad = longitude * deg2rad;
		
		//WGS 84 Constants
		final double a0 = 6378137.0;
		final double e2 = 0.0066943799901413165; // squared first eccentricity
		
       // precompute some trig values now...
       final double sl = Math.sin( latRad );
       final double cl = Math.cos( latRad );
       // Prime vertical radius of curvature. It equals a0 at the equator and grows toward the
       // poles, so lat=0, lon=0, alt=0 maps to (6378137, 0, 0).
       final double rd = a0 / Math.sqrt( 1 - e2 * sl * sl );

       final double x = ( altitude + rd ) * cl 
       		* Math.cos( lonRad );
       final double y = ( altitude + rd ) * cl 
       		* Math.sin( lonRad );
       // The (1 - e2) factor accounts for the flattening. At lat=90 and alt=0, z = a0*sqrt(1 -
       // e2), about 6356752 m.
       final double z = ( altitude + (1 - e2) * rd ) 
       		* sl;
       
      return new Vector3d( x, y, z );
	}
	
	/**
	 * Computes the distance between two GPS positions in meters using a spherical WGS84 earth model.
	 * @param startLatitude in degrees.
	 * @param startLongitude in degrees.
	 * @param endLatitude in degrees.
	 * @param endLongitude in degrees.
	 * @return distance between the two locations in meters.
	 */
	public static double distanceBetween(final double startLatitude, final double startLongitude, final double endLatitude, final double endLongitude ) {
		final double deg2rad 	= Math.PI/180.0;
		final double startLat 	= startLatitude * deg2rad;
		final double startLon 	= startLongitude * deg2rad;
		final double endLat 	= endLatitude * deg2rad;
		final double endLon 	= endLongitude * deg2rad;
		
		final double sDLat_2 = Math.sin( (endLat - startLat) * 0.5 );
		final double sDLon_2 = Math.sin( (endLon - startLon) * 0.5 );
		
		// Haversine term. It is 0 for identical points and 1 for antipodal ones.
		final double a = sDLat_2 * sDLat_2 + Math.cos( startLat ) * Math.cos( endLat ) * sDLon_2 * sDLon_2;
		
		final double c = 2.0 * Math.atan2( Math.sqrt( a ), Math.sqrt( 1.0 - a ) );
		
		return GlobalFlight.EarthRadius * c;
	}
	
	/**
	 * Computes the midpoint between two global flight positions.
	 * @param positionA
	 * @param positionB
	 * @return Vector3d with the latitude (in degrees) and longitude (in degrees) in .x and .y, and the altitude in .z
	 */
	public static Vector3d midpointLLA( final Vector3d positionA, final Vector3d positionB ) {
		final double phi1 = Math.toRadians( positionA.x );
		final double phi2 = Math.toRadians( positionB.x );
		final double lambda1 = Math.toRadians( positionA.y );
		
		final double dLambda = Math.toRadians( positionB.y - positionA.y );
		
		final double Bx = Math.cos( phi2 ) * Math.cos( dLambda );
		final double By = Math.cos( phi2 ) * Math.sin( dLambda );
		
		// The returned longitude is lambda1 plus an offset and is not wrapped into -180..180.
		final double midLat = Math.atan2( Math.sin( phi1 ) + Math.sin( phi2 ), Math.sqrt( ( Math.cos( phi1 ) + Bx ) * ( Math.cos( phi1 ) + Bx ) + By * By ) );
		final double midLon = lambda1 + Math.atan2( By, Math.cos( phi1 ) + Bx );
		// Altitude is the plain mean of the two altitudes.
		return new Vector3d( Math.toDegrees( midLat ), Math.toDegrees( midLon ), 0.5 * ( positionA.z + positionB.z ) );
	}
	
	/**
	 * Returns an interpolated point positioned between positionA and positionB where f = 0 refers to positionA and f = 1 refers to positionB.
	 * @param positionA
	 * @param positionB
	 * @param f interpolation factor
	 * @return interpolated position with latitude and longitude in degrees and the altitude in .z
	 */
	public static Vector3d interpolateGreatCirle( final Vector3d positionA, final Vector3d positionB, final double f ) {
		
		final double d = Math.toRadians( angularDistanceLLA( positionA, positionB ) );
		
		final double lat1 = Math.toRadians( positionA.x );
		final double lat2 = Math.toRadians( positionB.x );
		final double lon1 = Math.toRadians( positionA.y );
		final double lon2 = Math.toRadians( positionB.y );
		
		// Spherical interpolation weights. When the points coincide, or are antipodal, sin(d) is 0
		// and the results become NaN or infinite.
		final double A = Math.sin( ( 1 - f ) * d ) / Math.sin( d );
		final double B = Math.sin( f * d ) / Math.sin( d );
		
		final double x = A * Math.cos( lat1 ) * Math.cos( lon1 ) + B * Math.cos( lat2 ) * Math.cos( lon2 );
		final double y = A * Math.cos( lat1 ) * Math.sin( lon1 ) + B * Math.cos( lat2 ) * Math.sin( lon2 );
		final double z = A * Math.sin( lat1 ) + B * Math.sin( lat2 );
		
		final double lat3 = Math.atan2( z, Math.sqrt( x * x + y * y ) );
		final double lon3 = Math.atan2( y, x );
		// Altitude is interpolated linearly in f, independent of the arc.
		final double altitude = positionA.z + ( positionB.z - positionA.z ) * f;
		
		return new Vector3d( Math.toDegrees( lat3 ), Math.toDegrees( lon3 ), altitude );
	}
	
	/**
	 * Computes the angular distance in degrees between two LLA positions using the Great Circle Distance.
	 * @param positionA
	 * @param positionB
	 * @return angular distance in degrees.
	 */
	public static double angularDistanceLLA( final Vector3d positionA, final Vector3d positionB ) {
		final double startLat 	= Math.toRadians( positionA.x );
		final double endLat 	= Math.toRadians( positionB.x );
		final double dLat 		= Math.toRadians( positionB.x - positionA.x );
		final double dLon 		= Math.toRadians( positionB.y - positionA.y );
				
		final double sDLat_2 = Math.sin( dLat * 0.5 );
		final double sDLon_2 = Math.sin( 0.5 * dLon );
				
		final double a = sDLat_2 * sDLat_2 + Math.cos( startLat ) * Math.cos( endLat ) * sDLon_2 * sDLon_2;
		final double c = 2.0 * Math.atan2( Math.sqrt( a ), Math.sqrt( 1.0 - a ) );
		return Math.toDegrees( c );
	}
	
	
	/**
	 * Computes altitude from pressure and temperature using a standard atmosphere equation.
	 * 
	 * @param p0 is the sea level pressure in millibars
	 * @param p is the current pressure in millibars
	 * @param t is the current temperature in Degrees Celsius
	 * @return the altitude in meters.
	 */
    public static double altitudeFromPressure( double p0, double p, double t ) {
    	// Celsius to Kelvin.
    	t += 273.15;
        // The exponent is 1/5.2561, the inverse of the one in seaLevelPressure. With the standard
        // p0 and 15 degrees Celsius, p=900 gives about 1011 m, and p=p0 gives 0.
        final double pcont = Math.pow( p0 / p, 0.19025513213218925 ) - 1.0;
        // 0.0065 is the temperature lapse rate in Kelvin per meter.
        return pcont * t / 0.0065;
    }

    /**
     * Computes altitude from pressure using a standard atmosphere with a sea level pressure of 1013.25 Millibars and a temperature of 15 degrees Celsius.
     * @see #altitudeFromPressure(double, double, double)
     * @param pressure
     * @return as double altitude in Meters
     */
    public static double altitudeFromPressure( final double pressure ) {
        return altitudeFromPressure( PressureStandardAtmosphere, pressure, TemperatureStandardAtmosphere );
    }
    
    /**
     * Use to obtain the sea level pressure from the current pressure and temperature.
     * @param h current altitude in meters
     * @param p current pressure
     * @param t current temperature in degrees Celsius
     * @return the sea level pressure
     */
    public static double seaLevelPressure( double h, double p, double t ) {
    	t += 273.15;
    	final double kh = 0.0065 * h;
    	// Inverse of altitudeFromPressure for the same t. Feeding the result back in as p0 returns
    	// h.
    	return p * Math.pow( 1 - ( kh/( t + kh ) ), - 5.2561 );
    }
	
}
