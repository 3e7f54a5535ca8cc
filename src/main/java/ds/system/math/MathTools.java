/*
 * Static numeric helpers: rounding to a power of two by base-2 logarithm, clamping for float,
 * double and int, downsampling of sample arrays by averaging, decimal rounding, and string parsing
 * that returns a fallback instead of throwing. The whole-array downsample overloads pass the full
 * lengths to the offset versions.
 */
package ds.system.math;

public class MathTools {
	
	/**
	 * Rounds log2(x) to the nearest integer; 48 gives log2 about 5.585, so the result is 64.
	 */
	public static int closestPower2( int x ){ 
		final double temp = ( Math.log( x ) / Math.log( 2 ) ); 
		return 1 << (int) Math.round( temp ); 
	} 
	
	/**
	 * Truncates log2(x) instead; 48 gives 5, so the result is 32.
	 */
	public static int floorPower2( int x ){ 
		return 1 << (int) ( Math.log( x ) / Math.log( 2 ) ); 
	}
	
	public static float clamp( float v, float min, float max ) {
		if ( v < min ) return min;
		if ( v > max ) return max;
		return v;
	}
	
	public static double clamp( double v, double min, double max ) {
		if ( v < min ) return min;
		if ( v > max ) return max;
		return v;
	}
	
	public static int clamp( int v, int min, int max ) {
		if ( v < min ) return min;
		if ( v > max ) return max;
		return v;
	}
	
	public static double[] downsample( double[] inputBuffer, double[] outputBuffer ) {
		return downsample( inputBuffer, 0, inputBuffer.length, outputBuffer, 0, outputBuffer.length );
	}
	
	/**
	 * Walks the inputLength samples Bresenham-style, adding dy to the error per input and emitting
	 * the mean of the accumulated samples whenever the error passes half of dx. With 5 inputs and
	 * 3 outputs (dx=4, dy=2), the outputs are in0, then (in1+in2)/2, then (in3+in4)/2.
	 */
	public static double[] downsample( double[] inputBuffer, int inputOffset, int inputLength, double[] outputBuffer, int outputOffset, int outputLength ) {
	    
		final int dx = inputLength-1;
	    final int dy = outputLength-1;
	    
	    int e = 0; 
	    int y = outputOffset;
	    double p = 0;
	    int pc = 0;

	    // Bresenham-style stepping: average the input samples that map onto each output sample
	    for ( int x=0; x <= dx; x++ ) {
	      
	        p += inputBuffer[inputOffset + x];
	        ++pc;

	        e += dy;
	        
	        if ( e + e >= dx ) {

	            e -= dx; outputBuffer[y++] = p / pc;
	            p = 0; pc=0;

	        }

	    }

	    // Flushes any samples left after the last emitted group into the slot at y.
	    if ( pc > 0 ) { 
	    	outputBuffer[y] = p / pc; 
	    }
	    
	    return outputBuffer;
	}
	

	public static float[] downsample( float[] inputBuffer, float[] outputBuffer ) {
		return downsample( inputBuffer, 0, inputBuffer.length, outputBuffer, 0, outputBuffer.length );
	}
	
	public static float[] downsample( float[] inputBuffer, int inputOffset, int inputLength, float[] outputBuffer, int outputOffset, int outputLength ) {
	    
		final int dx = inputLength-1;
	    final int dy = outputLength-1;
	    
	    int e = 0; 
	    int y = outputOffset;
	    double p = 0;
	    int pc = 0;

	    // Bresenham-style stepping: average the input samples that map onto each output sample
	    for ( int x=0; x <= dx; x++ ) {
	      
	        p += inputBuffer[inputOffset + x];
	        ++pc;

	        e += dy;
	        
	        if ( e + e >= dx ) {

	            e -= dx; outputBuffer[y++] = (float) ( p / pc );
	            p = 0; pc=0;

	        }

	    }

	    if ( pc > 0 ) { 
	    	outputBuffer[y] = (float) ( p / pc ); 
	    }
	    
	    return outputBuffer;
	}
	
	/**
	 * Scales by 10^precision, rounds, then scales back; round(3.14159, 2) gives 314/100 = 3.14.
	 */
	public static double round( double v, int precision ) {
		final double s = Math.pow( 10, precision );
		return Math.round( v * s ) / s;
	}
	
	public static Double parseDouble( String doubleString ) {
		return parseDouble( doubleString, null );
	}
	
	/**
	 * Text that fails to parse returns defaultValue; the one-argument form passes null as the
	 * default.
	 */
	public static Double parseDouble( final String doubleString, Double defaultValue ) {
		try {
			return Double.parseDouble( doubleString );
		} catch ( final NumberFormatException e ) {
			return defaultValue;
		}
	}
	
	public static Integer parseInt( String intString ) {
		return parseInt( intString, null );
	}
	
	public static Integer parseInt( final String intString, Integer defaultValue ) {
		try {
			return Integer.parseInt( intString );
		} catch ( final NumberFormatException e ) {
			return defaultValue;
		}
	}
	
	public static Long parseLong( String longString ) {
		return parseLong( longString, null );
	}
	
	public static Long parseLong( final String longString, Long defaultValue ) {
		try {
			return Long.parseLong( longString );
		} catch ( final NumberFormatException e ) {
			return defaultValue;
		}
	}
	
}
