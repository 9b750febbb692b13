/*
 * Lays out an editable copy of the text with DynamicLayout, which reflows whenever the copy
 * changes, and counts the lines that fit constrainedHeight. If some lines are hidden, the text is
 * shortened so the last visible line either ends in an ellipsis or is filled with characters from
 * the next line. Both cut points are found by binary search, which edits the builder and reads
 * getLineCount after each probe. Width and height are then measured again, and draw positions and
 * clips as in TextLayout.
 */
package com.evdavia.mwl;

import android.graphics.Canvas;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;

public class TextLayout2 extends DynamicLayout
{
	public static final int			ALIGNMENT_BEGIN							= 0;
	public static final int			ALIGNMENT_CENTER						= 1;
	public static final int			ALIGNMENT_END							= 2;
	
	public static final int			TRUNCATE_MODE_END_ELLIPSES				= 1;

	static ThreadLocal<SizeF>		size									= new ThreadLocal<SizeF>();

	public final static String		END_ELLIPSES							= "...";
	public final static String		END_ELLIPSES_TRAILING_SPACE				= END_ELLIPSES + "\u00A0";


	/**
	 * Static so the public constructors can create the builder inside this(...), letting the same
	 * instance serve as base and display text and stay editable afterwards.
	 */
	private static final SpannableStringBuilder createStringBuilder( CharSequence source )
	{
		return new SpannableStringBuilder( source );
	}

	public int mTextWidth = 0;
	public int	mTextHeight = 0;
	public int mVisibleLinesCount = 0;

	public final int mConstrainedWidth;
	public final int mConstrainedHeight;

	private TextLayout2( CharSequence source, SpannableStringBuilder ssb, TextPaint paint, int constrainedWidth, int constrainedHeight, int truncateMode, Layout.Alignment alignment, float spacingmult, float spacingadd )
	{
		super( ssb, ssb, paint, constrainedWidth, alignment, spacingmult, spacingadd, false );
		
		mConstrainedWidth = constrainedWidth;
		mConstrainedHeight = constrainedHeight;

		final int lineCount = getLineCount();
		int visibleLinesCount = 0;
		
		for(int i=0; i<lineCount; i++)
		{
			final int lineBottom = getLineBottom(i);
			
			if( i > 0 && lineBottom > constrainedHeight )
				break;

			++visibleLinesCount;

			final int textWidth = (int)Math.ceil( getLineWidth( i ) + 0.001f);
			
			if( textWidth > mTextWidth )
				mTextWidth = textWidth;
			
			// Unlike TextLayout, the recorded width is capped at constrainedWidth.
			if( mTextWidth > constrainedWidth )
				mTextWidth = constrainedWidth;

			mTextHeight = lineBottom;
		}
		
		mVisibleLinesCount = visibleLinesCount;
		
		if( visibleLinesCount == 0 )
		{
			ssb.clear();
			return;
		}

		boolean truncated = false;

		if( lineCount > visibleLinesCount )
		{
			switch( truncateMode )
			{
				// Each probe keeps the source from the start of the last visible line up to mid
				// plus one, then appends "...". If the layout still has at most visibleLinesCount
				// lines the cut moves right, otherwise left. Example: bounds 40 and 80 try 60, and
				// a fit makes the lower bound 61. At the end viEnd is the longest end that fit.
				case TRUNCATE_MODE_END_ELLIPSES:
				{
					// truncate
					final int lineStart = getLineStart( visibleLinesCount -1 );
					final int lineEnd = getLineEnd( visibleLinesCount -1 );

					int viStart = lineStart;
					int viEnd = getLineEnd( visibleLinesCount );
					
					while( viStart < viEnd )
					{
						int mid = ( viStart + viEnd ) / 2;

						ssb.replace( lineStart, ssb.length(), source.subSequence( lineStart, mid + 1 ) + END_ELLIPSES );
						
						if( getLineCount() <= visibleLinesCount )
							viStart = mid + 1;
						else
							viEnd = mid;
					}

					// If no probe fit, the line is restored without an ellipsis; if the last probe
					// was a failing one, the builder is rewritten with the best fitting cut.
					if( viStart == lineStart ) // empty
						ssb.replace( lineStart, ssb.length(), source.subSequence( lineStart, lineEnd ) );
					else if( ssb.length() != viEnd + END_ELLIPSES.length() )
						ssb.replace( lineStart, ssb.length(), source.subSequence( lineStart, viEnd ) + END_ELLIPSES );
					
					truncated = true;
					break;
				}
				
				// Searches how many characters of the first hidden line can be kept while the
				// layout stays at visibleLinesCount lines and its last line is no wider than
				// constrainedWidth. When none can be kept, a single space replaces the hidden
				// text.
				case TextLayout.TRUNCATE_MODE_CHARACTER_WRAP:
				{
					// truncate
					final int lineStart = getLineStart( visibleLinesCount );
					final int lineEnd = getLineEnd( visibleLinesCount );
					
					int viStart = lineStart;
					int viEnd = lineEnd;
					
					while( viStart < viEnd )
					{
						int mid = ( viStart + viEnd ) / 2;

						ssb.replace( lineStart, ssb.length(), source.subSequence( lineStart, mid + 1 ) );
						
						int lineCount2 = getLineCount();
						
						if( lineCount2 < visibleLinesCount)
							viStart = mid + 1;
						else if( lineCount2 == visibleLinesCount && getLineMax( lineCount2 - 1 ) <= constrainedWidth )
							viStart = mid + 1;
						else
							viEnd = mid;
					}

					if( viStart == lineStart ) // empty
						ssb.replace( lineStart, ssb.length(), " " );
					else if( ssb.length() != viEnd )
						ssb.replace( lineStart, ssb.length(), source.subSequence( lineStart, viEnd ) );
						
					truncated = true;
					break;
				}

			}
		}

		// Truncation changed the text and its reflow, so width and height are measured again over
		// the visible lines.
		if( truncated )
		{
			mTextWidth = 0;
			
			for(int i=0; i<visibleLinesCount; i++)
			{
				final int textWidth = (int)Math.ceil( getLineWidth( i ) + 0.001f);
				
				if( textWidth > mTextWidth )
					mTextWidth = textWidth;
				
				if( mTextWidth > constrainedWidth )
					mTextWidth = constrainedWidth;
			}
			
			mTextHeight = getLineBottom( visibleLinesCount - 1 );
		}
	}
	
	public TextLayout2( CharSequence source, TextPaint paint, int constrainedWidth, int constrainedHeight, int truncateMode, int alignment )
	{
		this( source, createStringBuilder( source ), paint, constrainedWidth, constrainedHeight, truncateMode, TextLayout.getAlignment( alignment ), 1.0f, 0.0f );
	}
	
	public TextLayout2( CharSequence source, TextPaint paint, int constrainedWidth, int constrainedHeight, int truncateMode, int alignment, float spacingmult, float spacingadd )
	{
		this( source, createStringBuilder( source ), paint, constrainedWidth, constrainedHeight, truncateMode, TextLayout.getAlignment( alignment ), spacingmult, spacingadd );
	}
	
	public final void draw( Canvas canvas, float x, float y, int alignmentHeight )
	{
		if( mVisibleLinesCount == 0 )
			return;
		
		switch( alignmentHeight )
		{
			case ALIGNMENT_CENTER:
				y += ( mConstrainedHeight - mTextHeight ) / 2;
				break;
			
			case ALIGNMENT_END:
				y += mConstrainedHeight - mTextHeight;
				break;
		}
		
		canvas.save();
		
		if( mVisibleLinesCount < getLineCount() )
			canvas.clipRect( x, y, x + mConstrainedWidth, y + getLineBottom( mVisibleLinesCount - 1 ) );

		canvas.translate( x, y );
		draw( canvas );

		canvas.restore();
	}
}
