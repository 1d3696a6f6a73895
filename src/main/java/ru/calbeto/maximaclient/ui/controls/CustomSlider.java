/*
 * Draws a horizontal slider with one tick per label, a line through the ticks, a draggable thumb
 * and an optional centred label above it, and reports position changes to a listener. onMeasure
 * derives the width, tick spacing and track centre that onDraw and onTouchEvent both use, so
 * positions map to pixels only after a measure pass. A drag starts only when the down event falls
 * inside the thumb's last drawn bounds. Moves snap to the nearest tick as dragPosition, and
 * release commits it to position. The constructor installs a default label list and position,
 * which setIntervals and setPosition replace.
 */
package ru.calbeto.maximaclient.ui.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import ru.calbeto.maximaclient.org2947.disp2.R;


public class CustomSlider extends View {

	public interface SliderListener
	{
		public void onPositionChanged(CustomSlider slider, int fromPosition, int toPosition);
		public void onDragPositionChanged(CustomSlider slider, int position, String text);
	}

	Drawable thumb;

    int width;
    int height;
    /**
     * Horizontal centre of the view, set in onMeasure; ticks are laid out symmetrically around it.
     */
    float trackStart;
    float startOffset;
    float maxWidth;
    private float lastX;
    /**
     * X of the down event that started the drag; lastX minus downX is the drag distance that
     * onDraw adds to the thumb.
     */
    private float downX;
    SliderListener sliderListener;
    private String[] intervals;
    private int intervalCount;
    /**
     * Pixel distance between neighbouring ticks, computed in onMeasure from the measured width.
     */
    private float intervalSpacing;
    float thumbWidth;
    int thumbHeight;

    int position;
	
    int trackColor;
    float trackStrokeWidth;
    float tickRadius;
	    
	int textColor;	    
    float textSize;
    float textGap = 5;
    boolean showLabel;

    Paint trackPaint;
	Paint labelPaint;
    float textHeight;
	
	    /**
	     * Tick nearest the finger during a drag; it is copied into position only on release.
	     */
	    int dragPosition;
    /**
     * True from a down on the thumb until the following up, cancel or outside event.
     */
    boolean pressed;
    
	public int getCurrentPosition()
	{
		return position;
	}
	
    public CustomSlider(Context context, AttributeSet attrs) {
    	super(context, attrs);

    	try
        {
	        // Any failure is only printed, and fields not yet read keep their zero defaults.
	        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomSlider);

	        // thumb
            thumb = a.getDrawable(R.styleable.CustomSlider_sliderThumb);
            thumbHeight = thumb.getIntrinsicHeight(); 
            // Thumb size is read once here; the preferred size and the tick spacing in onMeasure
            // depend on it.
            thumbWidth = thumb.getIntrinsicWidth();

            // track
            trackColor = a.getColor(R.styleable.CustomSlider_lineColor, Color.TRANSPARENT);
            trackStrokeWidth=a.getDimension(R.styleable.CustomSlider_lineWidth, 0);
            tickRadius=a.getDimension(R.styleable.CustomSlider_lineTickRadius, 0);
            
            // label
            textColor = a.getColor(R.styleable.CustomSlider_labelColor, Color.BLACK);
            textSize = a.getDimension(R.styleable.CustomSlider_labelSize, 30f);
            showLabel = a.getBoolean(R.styleable.CustomSlider_labelVisible, false);
            
	        a.recycle();
        }
        catch (Exception ex)
        {
        	ex.printStackTrace();
        }

        trackPaint=new Paint();
        trackPaint.setColor(trackColor);
        trackPaint.setStrokeWidth(trackStrokeWidth);

        labelPaint=new Paint();
		labelPaint.setTextAlign(Paint.Align.LEFT);
		labelPaint.setColor(textColor);
		labelPaint.setTextSize(textSize);

		Paint.FontMetrics metrics=labelPaint.getFontMetrics();
		// Full text height from ascent to descent, used both as the label baseline and as the
		// label's share of the view height.
		textHeight = Math.abs(metrics.ascent)+Math.abs(metrics.descent);

        setIntervals(new String[] {
        		"Первый", "Второй", "Третий",
        		"Первый", "Второй", "Третий",
        		"Первый", "Второй", "Третий",
        		"Первый", "Второй", "Третий",
        		"Первый", "Второй", "Третий",
        		"Первый", "Второй", "Третий",
        		"Первый", "Второй", "Третий",
        		"Второй", "Третий",
        		"Первый", "Второй", "Третий",
        		"Первый", "Второй", "Третий",
        		"Первый", "Второй", "Третий"        		
        		});

        // No listener can be set yet at this point, so this only stores the starting position.
        setPosition(15);
    }
    
    @Override protected void onDraw(Canvas canvas)
    {
    	super.onDraw(canvas);
    	
        // While dragging, the label shows the tick under the finger rather than the committed one.
        int currentPos = (pressed ? dragPosition : position);
        
        if (showLabel)
        {
        	String label = intervals[currentPos];
        	Rect bounds=new Rect();
        	labelPaint.getTextBounds(label, 0, label.length(), bounds);
        	float labelWidth = Math.abs(bounds.left+bounds.width());

        	// Centres the label horizontally; using textHeight as the baseline puts the text at
        	// the top of the view.
        	float labelX = (width - labelWidth) / 2;
        	float labelY = textHeight;
        	canvas.drawText(label, labelX, labelY, labelPaint);
        }
        
        float delta;
        if (pressed)
        {
	        delta = lastX - downX;        
        } else
        {
        	delta = 0;
        }
        
        // actual thumb position
        
        float x = trackStart - (intervalSpacing * (intervalCount - 1)) / 2 + intervalSpacing * position + delta - thumbWidth / 2;

        // Ticks are spread around trackStart, so with trackStart 150, spacing 140 and 3 ticks they
        // sit at 10, 150 and 290. x places the thumb's left edge half a thumb left of its tick,
        // plus the drag distance. These bounds keep it between the first and last tick, which for
        // a 20 px thumb is 0 to 280.
        float minX = trackStart - (intervalSpacing * (intervalCount - 1)) / 2 - thumbWidth / 2;        
        float maxX = trackStart + (intervalSpacing * (intervalCount - 1)) / 2 - thumbWidth / 2;        
        
        // Thumb and ticks are pushed below the label when it is shown; bottom is the thumb's
        // vertical centre, where ticks and line are drawn.
        int labelGap = (showLabel ? (int)(textHeight + textGap): 0);
        int bottom = labelGap + thumbHeight / 2;        
        
        if (x < minX)
        {
        	x = minX;
        } else 
        if (x > maxX)
        {
        	x = maxX;
        }
                
        for (int i = 0; i < intervalCount; i++)
	    {
	    	float tickX = trackStart - (intervalSpacing * (intervalCount - 1)) / 2 + intervalSpacing * i;
	    	canvas.drawCircle(tickX, bottom, tickRadius, trackPaint);
	    }

	    {
	    	float startX = trackStart - (intervalSpacing * (intervalCount - 1)) / 2;
	    	// The line stops at the last tick or half a thumb from the right edge, whichever is
	    	// smaller.
	    	float stopX = Math.min(width - thumbWidth / 2, trackStart + (intervalSpacing * (intervalCount - 1)) / 2);	    
	        canvas.drawLine(startX, bottom, stopX, bottom, trackPaint);
	    }
	    
        // These bounds are what onTouchEvent tests the next down event against.
        thumb.setBounds((int)x, labelGap, (int)(x + thumbWidth), labelGap + thumbHeight);
    	thumb.draw(canvas);
    }

    @Override protected void onMeasure(int widthMeasureSpecO, int heightMeasureSpecO) {    
    	
        // The preferred width gives each gap half a thumb width: a 20 px thumb and 5 ticks give 20
        // + 0.5*20*4 = 60 px; a single tick is counted as one gap.
        int wm = (int) Math.max(thumbWidth, thumbWidth + 0.5 * thumbWidth * (intervalCount > 1 ? intervalCount - 1: 1));
        int hm = (int) ((showLabel ? textHeight + textGap: 0) + thumbHeight);

        if (showLabel)
        {
        	Rect bounds=new Rect();
        	// The width grows to fit the label of the committed position, which is why a committed
        	// change calls requestLayout.
        	String label = intervals[position];

        	labelPaint.getTextBounds(label, 0, label.length(), bounds);
        	int currentMaxWidth = Math.abs(bounds.left+bounds.width());
            
        	wm = Math.max(currentMaxWidth, wm);
        }
    	
        int widthMeasureMode = MeasureSpec.getMode(widthMeasureSpecO); 
        int widthMeasureSize = MeasureSpec.getSize(widthMeasureSpecO);
        int heightMeasureMode = MeasureSpec.getMode(heightMeasureSpecO); 
        int heightMeasureSize = MeasureSpec.getSize(heightMeasureSpecO);

        if (widthMeasureMode == MeasureSpec.EXACTLY)
        	wm = widthMeasureSize;
        else if (widthMeasureMode == MeasureSpec.AT_MOST)
        	wm = Math.min(wm, widthMeasureSize);

        // Spacing fills the measured width minus one thumb width, so the outer ticks sit half a
        // thumb from each edge: 300 px with a 20 px thumb and 3 ticks gives 140.
        intervalSpacing = Math.max(0, (wm - thumbWidth) / (intervalCount > 1 ? intervalCount - 1 : 1));
        
        if (heightMeasureMode == MeasureSpec.EXACTLY)
        	hm = heightMeasureSize;
        else if (heightMeasureMode == MeasureSpec.AT_MOST)
        	hm = Math.min(hm, heightMeasureSize);

        height = hm;
        width = wm;
        // Integer division, so an odd width such as 301 gives a centre of 150.
        trackStart = width / 2;
        startOffset = 0;
        maxWidth = width - startOffset;
        
        setMeasuredDimension(wm, hm);
    }
    
    @Override public boolean onTouchEvent(MotionEvent event) {
        boolean handled=false;

        switch (event.getAction()) 
        {
            case MotionEvent.ACTION_DOWN:
            	// A drag begins only if the touch lands on the thumb as last drawn; otherwise the
            	// event goes to the superclass.
            	pressed = thumb.getBounds().contains((int) event.getX(), (int) event.getY());
            	dragPosition = position;
                handled = pressed;
                
                if (handled)
                {
                	downX = event.getX();
                	lastX = downX;
                	thumb.setState(PRESSED_STATE_SET);
                }                
                break;
                
            case MotionEvent.ACTION_MOVE:            	
                if (pressed)
                {
                	lastX = event.getX();

                    // Thumb centre in view coordinates, with the first tick at half a thumb width
                    // as onMeasure lays it out.
                    float x = thumbWidth / 2 + position * intervalSpacing + (lastX - downX);

                    // falls back to the first interval when no interval contains x
                    int n = 0;
                    
                    for (int i = 0; i < intervalCount; i++)
                    {
                    	// Picks the tick whose half-spacing band contains x: with a 20 px thumb,
                    	// spacing 140 and position 0, a drag of 80 gives x = 90, which lies in
                    	// tick 1's band from 80 up to 220.
                    	if (thumbWidth / 2 + intervalSpacing * (i + 0.5f) > x && thumbWidth / 2 + intervalSpacing * (i - 0.5f) <= x)
                    	{
                    		n = i;
                    		break;
                    	}
                    }

                    // Past the last band the loop finds nothing, so the last tick is chosen; left
                    // of the first band n stays 0.
                    if (n == 0 && thumbWidth / 2 + intervalSpacing * (intervalCount - 0.5f) <= x)
                    {
                    	n = intervalCount - 1;
                    }
                    
                    // The listener hears about a drag only when the snapped tick changes, and
                    // receives that tick's label.
                    if (n != dragPosition)                    
                    {
	                	dragPosition=n;
	                	if (sliderListener != null)
	                		sliderListener.onDragPositionChanged(this, n, intervals[n]);
                    }

	                handled=true;
                }
                
                break;
            case MotionEvent.ACTION_UP:
            	if (pressed)
            	{
            		pressed=false;
	            	thumb.setState(EMPTY_STATE_SET);
	            	if (position != dragPosition)
	            	{
	            		if (sliderListener != null)
	            		{
	            			int oldPosition = position;
	            			// position is updated before the callback, so getCurrentPosition
	            			// already returns the new value inside it.
	            			position = dragPosition;
	            			sliderListener.onPositionChanged(this, oldPosition, dragPosition);
	            		}
	            		else
	            			position = dragPosition;
	            		
	            		// Re-measures because the preferred width depends on the label of the
	            		// committed position.
	            		requestLayout();
	            	}
	                handled=true;
            	}
                break;
                
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
            	// Cancelling drops the drag: dragPosition is discarded and position stays as it
            	// was.
            	if (pressed)
            	{
            		pressed=false;
	                handled=true;
            	}
            	
            	break;
        };

        if (handled)
        {
            // Redraws so the thumb shows its new drag offset or snapped position.
            invalidate();
            return(true);
        }
        
        return(super.onTouchEvent(event));
    }
    
    public void setIntervals(String[] intervals)
    {
    	this.intervals = intervals;
    	// A null array gives zero ticks; position is not checked against the new length.
    	intervalCount = this.intervals == null ? 0 : this.intervals.length;
    }
        
    public void setPosition(final int position)
    {
		int oldPosition = this.position;
		// Callers must pass an index within the intervals. The value is stored as given and the
		// view is not invalidated. The listener is told even when the value is unchanged.
		this.position = position;
		
		if (this.sliderListener != null)
			this.sliderListener.onPositionChanged(this, oldPosition, this.position);
    }
    
    public final void setSliderListener(final SliderListener sliderListener)
    {
    	this.sliderListener = sliderListener;
    }
}
