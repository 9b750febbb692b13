/*
 * Lays out text with StaticLayout in a box of constrainedWidth by constrainedHeight and paints it.
 * The constructor measures once how many lines fit the height, the widest of those lines and the
 * bottom of the last one. draw uses those fields to shift, clip and translate the canvas before
 * the inherited draw. Single-line mode lays the text out on a very wide line, and draw moves x to
 * realign it.
 */
package com.evdavia.mwl;

import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

public class TextLayout extends StaticLayout
{
	public static final int			ALIGNMENT_BEGIN							= 0;
	public static final int			ALIGNMENT_CENTER						= 1;
	public static final int			ALIGNMENT_END							= 2;
	
	public static final int			TRUNCATE_MODE_CHARACTER_WRAP				= 0;
	public static final int 		TRUNCATE_MODE_END_ELLIPSES					= 1;
	public static final int			TRUNCATE_MODE_WORD_WRAP						= 2;
	public static final int 		TRUNCATE_MODE_CLIP							= 3;

	static ThreadLocal<SizeF>		size									= new ThreadLocal<SizeF>();

	public static final int			MAX_CONSTRAINED_SIZE					= 100000;


	/**
	 * Unknown values fall back to ALIGN_NORMAL; TextLayout2 reuses this mapping too.
	 */
	public final static Layout.Alignment getAlignment( int alignment )
	{
		switch( alignment )
		{
			case ALIGNMENT_CENTER:
				return Layout.Alignment.ALIGN_CENTER;
			case ALIGNMENT_END:
				return Layout.Alignment.ALIGN_OPPOSITE;
			case ALIGNMENT_BEGIN:
			default:
				return Layout.Alignment.ALIGN_NORMAL;
		}
	}

	public int mTextWidth = 0;
	public int	mTextHeight = 0;
	public int mVisibleLinesCount = 0;

	private final int mConstrainedWidth;
	private final int mConstrainedHeight;
	private final boolean mSingleLine;
	
	public TextLayout( CharSequence source, TextPaint paint, int constrainedWidth, int constrainedHeight, int alignment )
	{
		this( source, paint, constrainedWidth, constrainedHeight, alignment, 1.0f, 0.0f, false );
	}

	public TextLayout( CharSequence source, TextPaint paint, int constrainedWidth, int constrainedHeight, int alignment, boolean singleLine )
	{
		this( source, paint, constrainedWidth, constrainedHeight, alignment, 1.0f, 0.0f, singleLine );
	}
	
	public TextLayout( CharSequence source, TextPaint paint, int constrainedWidth, int constrainedHeight, int alignment, float spacingmult, float spacingadd, boolean singleLine )
	{
		// A single line is laid out MAX_CONSTRAINED_SIZE wide so it does not wrap; the real box
		// width is applied later in draw by clipping.
		super( source, paint, singleLine ? MAX_CONSTRAINED_SIZE : constrainedWidth, getAlignment( alignment ), spacingmult, spacingadd, false );
		
		mSingleLine = singleLine;
		mConstrainedWidth = constrainedWidth;
		mConstrainedHeight = constrainedHeight;
		
		final int lineCount = getLineCount();
		int visibleLinesCount = 0;
		
		for(int i=0; i<lineCount; i++)
		{
			final int lineBottom = getLineBottom(i);
			
			if( i > 0 && lineBottom > constrainedHeight )
				break;
			
			mTextHeight = lineBottom;
			
			// The small bump makes ceil round whole widths up as well: 12.0 becomes 13, and 12.4
			// also becomes 13.
			final int textWidth = (int)Math.ceil( getLineWidth( i ) + 0.001f);
			
			if( textWidth > mTextWidth )
				mTextWidth = textWidth;
			
			++visibleLinesCount;
			
			if( singleLine || i + 1 == lineCount || getLineBottom( i + 1 ) > constrainedHeight )
				break;
		}
		
		mVisibleLinesCount = visibleLinesCount;
	}
	
	public void draw( Canvas canvas, int x, int y, int alignmentHeight )
	{
		if( mVisibleLinesCount == 0 )
			return;
		
		// Example: box height 100 and text height 40 give y + 30 for center and y + 60 for end;
		// any other value keeps y.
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
		
		if( mSingleLine )
		{
			canvas.clipRect( x, y, x + mConstrainedWidth, y + getLineBottom( mVisibleLinesCount - 1 ) );
			
			// Centered or opposite text sits inside the 100000-wide line, so x moves left by the
			// unused part: for width 200, center subtracts 49900. Text wider than the box instead
			// starts at x and is clipped on the right.
			switch( getParagraphAlignment( 0 ) )
			{
				case ALIGN_CENTER:
					if( mTextWidth <= mConstrainedWidth )
						x -= ( MAX_CONSTRAINED_SIZE - mConstrainedWidth ) / 2;
					else
						x = (int)( x - getLineLeft( 0 ) );
					break;
					
				case ALIGN_OPPOSITE:
					if( mTextWidth <= mConstrainedWidth )
						x -= MAX_CONSTRAINED_SIZE - mConstrainedWidth;
					else
						x = (int)( x - getLineLeft( 0 ) );
					break;
			}
		}
		else if( mVisibleLinesCount < getLineCount() )
			canvas.clipRect( x, y, x + mConstrainedWidth, y + getLineBottom( mVisibleLinesCount - 1 ) );

		canvas.translate( x, y );
		draw( canvas );

		canvas.restore();
	}
}
