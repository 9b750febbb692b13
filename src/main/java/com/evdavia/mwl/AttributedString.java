/*
 * A SpannableStringBuilder that carries a default font, size and colour plus line spacing and a
 * line-height multiplier, which apply to the whole string. Callers build it from plain or HTML
 * text, add styling spans over ranges with the setters, and may merge other instances with append.
 * measureSize and draw then load the defaults into a paint. They hand the text to TextLayout or
 * TextLayout2, according to the layout mode, together with the stored spacing and multiplier.
 */
package com.evdavia.mwl;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.LineHeightSpan;
import android.text.style.TabStopSpan;
import android.text.style.UnderlineSpan;

public class AttributedString extends SpannableStringBuilder {
    
    /**
     * Line-height span that adds a fixed amount below each line by enlarging the font-metrics
     * descent.
     */
    private static class LineSpacingSpan implements LineHeightSpan {
        
        private final int mSpacing;
        
        /**
         * The descent is computed once, from the first line with non-empty metrics. Every later
         * line receives that same value, so all lines end up the same height.
         */
        private boolean mCached = false;
        private int mDescent = 0;
        
        LineSpacingSpan(int spacing) {
            mSpacing = spacing;
        }
        
        @Override
        public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v, android.graphics.Paint.FontMetricsInt fm) {
            // Zero-height metrics are left alone, and the cache is not filled from them.
            if (fm.descent - fm.ascent <= 0) return;
            if (mCached == false) {
                mDescent = fm.descent + mSpacing;
                mCached = true;
            }
            fm.descent = mDescent;
        }
    }
    
    private static class LineHeightMultiplierSpan implements LineHeightSpan {
        
        private final float mMultiplier;
        
        private boolean mCached = false;
        private int mDescent = 0;
        private int mAscent = 0;
        
        LineHeightMultiplierSpan(float multiplier) {
            mMultiplier = multiplier;
        }
        
        @Override
        public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v, android.graphics.Paint.FontMetricsInt fm) {
            // Worked example: ascent -40, descent 10 and multiplier 1.5 give height 50. mDescent
            // becomes round(15) = 15 and mAscent becomes 10 - round(75) = -65, both cached from
            // the first non-empty line.
            final int height = fm.descent - fm.ascent;
            if (height <= 0) return;
            if (mCached == false) {
                mDescent = Math.round(fm.descent * mMultiplier);
                mAscent = fm.descent - Math.round(height * mMultiplier);
                mCached = true;
            }
            fm.descent = mDescent;
            fm.ascent = mAscent;
        }
    }
    
    /**
     * A null mDefaultFont means measureSize and draw fall back to Typeface.DEFAULT at 14 ×
     * Application.mScale. mDefaultFontSize and mDefaultTextColor are read only when mDefaultFont
     * is non-null.
     */
    private Typeface mDefaultFont = null;
    private float mDefaultFontSize = 0;
    private int mDefaultTextColor = 0;
    private float mLineSpacing = 0;
    private float mLineHeightMultiplier = 1;
    
    public AttributedString(String text) {
        super(text);
    }
    
    /**
     * The super constructor copies the text and spans, and the five default fields are copied
     * here.
     */
    public AttributedString(AttributedString attrStr) {
        super(attrStr);
        mDefaultFont = attrStr.mDefaultFont;
        mDefaultFontSize = attrStr.mDefaultFontSize;
        mDefaultTextColor = attrStr.mDefaultTextColor;
        mLineSpacing = attrStr.mLineSpacing;
        mLineHeightMultiplier = attrStr.mLineHeightMultiplier;
    }
    
    /**
     * Parses the text as HTML into a Spanned and trims trailing whitespace. For example, a result
     * of "Hi\n\n" becomes "Hi". An empty result stays empty because the loop never runs.
     */
    static CharSequence convertHtmlToString(String text) {
        Spanned htmlText = Html.fromHtml(text);
        CharSequence result = htmlText;
        final int len = htmlText.length();
        int trimmedLen = len;
        // Drop trailing whitespace produced by the HTML conversion
        while (trimmedLen > 0 && Character.isWhitespace(htmlText.charAt(trimmedLen - 1))) trimmedLen--;
        // When nothing was trimmed, the parsed Spanned itself is returned instead of a
        // subsequence.
        if (trimmedLen != len) {
            result = htmlText.subSequence(0, trimmedLen);
        }
        return result;
    }
    
    /**
     * The text is parsed as HTML, and the font, size and colour become the defaults used by
     * measureSize and draw.
     */
    public AttributedString(String text, Typeface font, float fontSize, int fontColor) {
        super(convertHtmlToString(text));
        mDefaultFont = font;
        mDefaultFontSize = fontSize;
        mDefaultTextColor = fontColor;
    }
    
    public final void setFont(Typeface font, float fontSize, int start, int end) {
        setSpan(new CustomTypefaceSpan(font, fontSize), start, end, 0);
    }
    
    public final void setForegroundColor(int color, int start, int end) {
        setSpan(new ForegroundColorSpan(color), start, end, 0);
    }
    
    public final void setUnderline(int start, int end) {
        setSpan(new UnderlineSpan(), start, end, 0);
    }
    
    /**
     * Only the two TextLayout constants are mapped, and any other value gives ALIGN_NORMAL.
     */
    public final void setAlignment(int alignment, int start, int end) {
        Layout.Alignment paragraphAlignment = Layout.Alignment.ALIGN_NORMAL;
        if (alignment == TextLayout.ALIGNMENT_CENTER) paragraphAlignment = Layout.Alignment.ALIGN_CENTER;
        else if (alignment == TextLayout.ALIGNMENT_END) paragraphAlignment = Layout.Alignment.ALIGN_OPPOSITE;
        // A negative end extends the span to the current end of the text, so setAlignment(a, 0,
        // -1) covers the whole string.
        if (end < 0) end = length();
        setSpan(new AlignmentSpan.Standard(paragraphAlignment), start, end, 0);
    }
    
    /**
     * Only stored here; the value takes effect when measureSize or draw build a layout.
     */
    public final void setLineSpacing(float spacing) {
        mLineSpacing = spacing;
    }
    
    public final void setLineHeightMultiplier(float multiplier) {
        mLineHeightMultiplier = multiplier;
    }
    
    /**
     * Span runs from 0 to the length at the time of the call.
     */
    public final void setTabInterval(int tabInterval) {
        setSpan(new TabStopSpan.Standard(tabInterval), 0, length(), 0);
    }
    
    public final void setLineIndent(int firstLineIndent, int restLineIndent) {
        setSpan(new LeadingMarginSpan.Standard(firstLineIndent, restLineIndent), 0, length(), 0);
    }
    
    /**
     * The text and spans are appended, and each of spacing and multiplier takes the larger of the
     * two strings' values. For example, 1.0 and 1.5 give 1.5. The appended string's default font
     * is not taken over.
     */
    public final void append(AttributedString attrStr) {
        super.append(attrStr);
        if (attrStr.mLineSpacing > mLineSpacing) mLineSpacing = attrStr.mLineSpacing;
        if (attrStr.mLineHeightMultiplier > mLineHeightMultiplier) mLineHeightMultiplier = attrStr.mLineHeightMultiplier;
    }
    
    /**
     * Measures the text without a size limit, using the same paint setup as draw.
     */
    public final SizeF measureSize() {
        Paint paint = new Paint();
        if (mDefaultFont != null) {
            paint.setTypeface(mDefaultFont);
            paint.setTextSize(mDefaultFontSize);
        } else {
            paint.setTypeface(Typeface.DEFAULT);
            paint.setTextSize(Application.mScale * 14);
        }
        
        final SizeF size = SizeF.getValue();
        // Both constraints are MAX_CONSTRAINED_SIZE, and the final flag is true, the same as clip
        // mode in draw.
        TextLayout layout = new TextLayout(this, paint, TextLayout.MAX_CONSTRAINED_SIZE, TextLayout.MAX_CONSTRAINED_SIZE, 0, mLineHeightMultiplier, mLineSpacing, true);
        size.width = layout.mTextWidth;
        size.height = layout.mTextHeight;
        return size;
    }
    
    public final SizeF measureSize(int width, int height, int layoutMode) {
        // A zero height is accepted here, while draw returns early for it.
        if (width <= 0 || height < 0) {
            SizeF size = SizeF.getValue();
            size.width = 0;
            size.height = 0;
            return size;
        }
        // Clip mode measures without limits and then clamps only the width. A natural size of
        // 300×40 with width 200 gives 200×40, and the height is not limited by the height
        // argument.
        if (layoutMode == TextLayout.TRUNCATE_MODE_CLIP) {
            SizeF size = measureSize();
            if (size.width > width) size.width = width;
            return size;
        }
        
        Paint paint = new Paint();
        if (mDefaultFont != null) {
            paint.setTypeface(mDefaultFont);
            paint.setTextSize(mDefaultFontSize);
        } else {
            paint.setTypeface(Typeface.DEFAULT);
            paint.setTextSize(Application.mScale * 14);
        }
        final SizeF size = SizeF.getValue();
        
        // Word-wrap uses TextLayout constrained to width and height with flag false. Every other
        // mode goes to TextLayout2, which receives the mode itself.
        if (layoutMode == TextLayout.TRUNCATE_MODE_WORD_WRAP) {
            TextLayout layout = new TextLayout(this, paint, width, height, 0, mLineHeightMultiplier, mLineSpacing, false);
            size.width = layout.mTextWidth;
            size.height = layout.mTextHeight;
        } else {
            TextLayout2 layout = new TextLayout2(this, paint, width, height, layoutMode, 0, mLineHeightMultiplier, mLineSpacing);
            size.width = layout.mTextWidth;
            size.height = layout.mTextHeight;
        }
        return size;
    }
    
    /**
     * Draws into the given box, using the caller's paint temporarily.
     */
    public final void draw(Canvas canvas, Paint paint, int x, int y, int width, int height, int layoutMode, int verticalAlignment) {
        if (width <= 0 || height <= 0) return;
        
        // The caller's style, colour, typeface and size are saved here and restored at the end, so
        // the paint comes back unchanged after a normal return.
        final android.graphics.Paint.Style paintStyle = paint.getStyle();
        final int paintColor = paint.getColor();
        final Typeface typeface = paint.getTypeface();
        final float textSize = paint.getTextSize();
        
        // FILL is forced, and without a default font the colour falls back to black.
        paint.setStyle(android.graphics.Paint.Style.FILL);
        if (mDefaultFont != null) {
            paint.setTypeface(mDefaultFont);
            paint.setTextSize(mDefaultFontSize);
            paint.setColor(mDefaultTextColor);
        } else {
            paint.setTypeface(Typeface.DEFAULT);
            paint.setTextSize(Application.mScale * 14);
            paint.setColor(Color.BLACK);
        }
        
        // Modes 3 and 2 use TextLayout, with true and false respectively. Every other value is
        // passed to TextLayout2.
        if (layoutMode != TextLayout.TRUNCATE_MODE_WORD_WRAP && layoutMode != TextLayout.TRUNCATE_MODE_CLIP) {
            TextLayout2 layout = new TextLayout2(this, paint, width, height, layoutMode, 0, mLineHeightMultiplier, mLineSpacing);
            layout.draw(canvas, x, y, verticalAlignment);
        } else if (layoutMode == TextLayout.TRUNCATE_MODE_CLIP) {
            TextLayout layout = new TextLayout(this, paint, width, height, 0, mLineHeightMultiplier, mLineSpacing, true);
            layout.draw(canvas, x, y, verticalAlignment);
        } else {
            TextLayout layout = new TextLayout(this, paint, width, height, 0, mLineHeightMultiplier, mLineSpacing, false);
            layout.draw(canvas, x, y, verticalAlignment);
        }
        
        // Restores the caller's paint settings saved before drawing.
        paint.setStyle(paintStyle);
        paint.setColor(paintColor);
        paint.setTypeface(typeface);
        paint.setTextSize(textSize);
    }
    
 }
