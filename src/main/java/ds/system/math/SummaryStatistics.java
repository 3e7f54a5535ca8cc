/*
 * Computes count, minimum, maximum, sum and mean of float values, and merges summaries by taking
 * the extremes and adding the sums and counts.
 */
package ds.system.math;

public class SummaryStatistics {

	public int mCount;
	public float mMinValue;
	public float mMaxValue;
	public float mSum;
	public float mAvgValue;
	
	/**
	 * A null array leaves every field at 0. An empty array keeps min at +infinity and max at
	 * -infinity, and the average stays 0.
	 */
	public SummaryStatistics( float[] values ) {
		if ( values != null ) {
			mMinValue 	= Float.POSITIVE_INFINITY;
			mMaxValue 	= Float.NEGATIVE_INFINITY;
			
			for ( float x : values ) {
				mMinValue = Math.min( mMinValue, x );
				mMaxValue = Math.max( mMaxValue, x );
				mSum += x;
			}
			
			mCount = values.length;
			if ( mCount > 0 ) {
				mAvgValue = ( mSum / mCount );
			}
		}
	}
	
	public void combine( SummaryStatistics s ) {
		mMinValue 	= Math.min( mMinValue, s.mMinValue );
		mMaxValue 	= Math.max( mMaxValue, s.mMaxValue );
		mSum 		= mSum + s.mSum;
		mCount 		= mCount + s.mCount;
		if ( mCount > 0 ) {
			mAvgValue = ( mSum / mCount );
		}
	}
	
	/**
	 * Null entries are skipped; with no entries, the count stays 0 and no average is computed.
	 */
	public SummaryStatistics( SummaryStatistics... stats ) {
		mMinValue 	= Float.POSITIVE_INFINITY;
		mMaxValue 	= Float.NEGATIVE_INFINITY;
		
		for ( SummaryStatistics s : stats ) {
			if ( s != null ) {
				mMinValue 	= Math.min( mMinValue, s.mMinValue );
				mMaxValue 	= Math.max( mMaxValue, s.mMaxValue );
				mSum 		+= s.mSum;
				mCount 		+= s.mCount;
			}
		}
		
		if ( mCount > 0 ) {
			mAvgValue = ( mSum / mCount );
		}
		
	}

}
