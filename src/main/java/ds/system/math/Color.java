/*
 * Holds an RGBA color as four float channels, normally in 0..1, with alpha set to 1 whenever it is
 * not given. Converts between these floats and 8-bit-per-channel ints packed in ARGB or ABGR
 * order. Blends and scales colors into new instances, and copies lists of packed colors into a
 * direct IntBuffer in native byte order.
 */
package ds.system.math;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;

public class Color 
{
	public float r, g, b, a;
	
	public Color() { r = 0; g = 0; b = 0; a = 1f; }
	
	public Color( float pR, float pG, float pB ) { r = pR; g = pG; b = pB; a = 1f; }
	
	public Color( float pR, float pG, float pB, float pA ) { r = pR; g = pG; b = pB; a = pA; }
	
	public void set(float pR, float pG, float pB) { r = pR; g = pG; b = pB; a = 1.f; }
	
	public void set(float pR, float pG, float pB, float pA) { r = pR; g = pG; b = pB; a = pA; }
	
	public void set(Color pColor) { r = pColor.r; g = pColor.g; b = pColor.b; a = pColor.a; }
	
	/**
	 * Each channel is scaled to 0..255 and rounded, and red goes in the low byte; r=1, g=0.5, b=0,
	 * a=1 gives 0xFF0080FF, since round(127.5) is 128.
	 */
	public int toABGR()
	{
		final int ia = Math.round(255.f * a);
	    final int ir = Math.round(255.f * r);
	    final int ig = Math.round(255.f * g);
	    final int ib = Math.round(255.f * b);
	    return (ia << 24) + (ib << 16) + (ig << 8) + ir;
	}
	
	/**
	 * Uses the same rounding as toABGR, but red goes in bits 16..23 and blue in the low byte.
	 */
	public int toARGB()
	{
		final int ia = Math.round(255.f * a);
	    final int ir = Math.round(255.f * r);
	    final int ig = Math.round(255.f * g);
	    final int ib = Math.round(255.f * b);
	    return (ia << 24) + (ir << 16) + (ig << 8) + ib;
	}
	
	public float[] createFloatArray()
	{
		final float[] pFloatArray = { r, g, b, a };
		return pFloatArray;
	}
	
	public static int toABGR( final int r, final int g, final int b )
	{
		// Alpha is fixed at 255, so the result is always opaque.
		return ( b << 16 ) + ( 255 << 24 ) + ( g << 8 ) + r;
	}

	public static int toABGR( final int r, final int g, final int b, final int a )
	{
		return ( a << 24 ) + ( b << 16 ) + ( g << 8 ) + r;
	}
	
	/**
	 * Interpolates each channel, alpha included, linearly: f=0 gives color0 and f=1 gives color1.
	 * With red 0 and 1, f=0.25 gives 0.25.
	 */
	public static Color blend( final Color color0, final Color color1, final float f )
	{
		return new Color(
			color0.r + ( color1.r - color0.r ) * f,
			color0.g + ( color1.g - color0.g ) * f,
			color0.b + ( color1.b - color0.b ) * f,
			color0.a + ( color1.a - color0.a ) * f );
	}
	
	/**
	 * Only RGB is scaled and clamped to 0..1; alpha is copied unchanged.
	 */
	public static Color multiply( final Color c, final float s )
	{
		return new Color(
			MathTools.clamp( c.r * s, 0, 1.f ),
			MathTools.clamp( c.g * s, 0, 1.f ),
			MathTools.clamp( c.b * s, 0, 1.f ),
			c.a );
	}
	
	public static Color multiply( final Color c, final float r, final float g, final float b, final float a )
	{
		return new Color(
			MathTools.clamp( c.r * r, 0, 1.f ),
			MathTools.clamp( c.g * g, 0, 1.f ),
			MathTools.clamp( c.b * b, 0, 1.f ),
			MathTools.clamp( c.a * a, 0, 1.f ) );
	}
	
	public static Color rgb_888( final int r, final int g, final int b )
	{
		final float inv_255 = 1/255.f;
		return new Color( r * inv_255, g * inv_255, b * inv_255 );
	}
	
	public static Color rgba_8888( final int r, final int g, final int b, final int a )
	{
		final float inv_255 = 1/255.f;
		return new Color( r * inv_255, g * inv_255, b * inv_255, a * inv_255 );
	}
	
	/**
	 * Each shift is masked with 255, so a negative int does not spread sign bits into the
	 * channels; 0xFF102030 gives a=255, r=16, g=32, b=48, each then divided by 255.
	 */
	public static Color argb_8888( final int argb8888 )
	{
		int a = ( argb8888 >> 24 ) & 255;
		int r = ( argb8888 >> 16 ) & 255;
		int g = ( argb8888 >> 8 ) & 255;
		int b = argb8888 & 255; 
		
		return rgba_8888( r, g, b, a );
	}

	public static IntBuffer createDirectIntBuffer( final ArrayList<Integer> colors ) {
		
		IntBuffer buffer = ByteBuffer.allocateDirect( colors.size() * 4 ).order( ByteOrder.nativeOrder() ).asIntBuffer();
		
		for ( int c : colors ) {
			buffer.put( c );
		}

		// Rewinds the buffer so that a reader starts at the first color rather than at the end
		// left by the puts.
		buffer.position( 0 );

		return buffer;
	}	
	
}
