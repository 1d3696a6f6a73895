/*
 * Pages through a list of strings by horizontal swipes, using three TextViews for the previous,
 * current and next page inside a container whose width is the page width. The owner feeds touch
 * events to onTouch, and every branch returns false. A down event shows the side views one page
 * width off each edge. Moves slide the current view and the revealed neighbour with the finger,
 * scaled by speed, and relabel all three when whole pages are dragged past. Release commits to the
 * nearest page, notifies the listener and collapses the side views, while setPages and move change
 * the page without touch.
 */
package ru.calbeto.maximaclient.ui.swipe;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Vector;

public class SwipePager
{
	public interface PageListener {
		public void onPageSelected(String text, int index);
	}
	
	public View container;	
	public float speed = 1.0f;
	public PageListener listener;
	
    int pageWidth = 0;
    FrameLayout.LayoutParams pageParams = null;
    int previewStep = 0;

    TextView currentView;
    TextView previousView;
    TextView nextView;
    
    TextView subtitleView;
    Vector<String> pages;
    Vector<String> subtitles;
    int index;
    boolean dragging;
    float startX;
    	    	    
    int direction = 0;
    int baseIndex = 0;
        
    public SwipePager(View container, TextView previousView, TextView currentView, TextView nextView, Vector<String> pages, int index)
    {
        this.container = container;
        this.previousView = previousView;
        this.currentView = currentView;
        this.nextView = nextView;
        this.pages = pages;
        // Views are not filled here; text appears after setPages, move or a finished swipe.
        this.index = index;
    }

    /**
     * Shows the given pages from the given index, which must lie in range.
     */
    public void setPages(Vector<String> pages, int index)
    {
        this.pages = pages;
        this.index = index;
        updateViews();
    }

    /**
     * Moves the given number of pages, staying within the list.
     */
    public void move(int step)
    {
        // Clamped to the list: with 5 pages, index 3 and step 4 give index 4.
        index = Math.max(0, Math.min(pages.size() - 1, index + step));
        updateViews();
    }

    public int getIndex()
    {
        return index;
    }

    private void showSubtitle(int index)
    {
    	if (subtitleView != null)
    	{
    		// Subtitles are read at the page index, so a non-empty list must be at least as long
    		// as pages.
    		if (subtitles != null && subtitles.size() > 0)
    			subtitleView.setText(subtitles.elementAt(index));
    		else
    			subtitleView.setText("");
    	}
    }
    
    private void updateViews()
    {
        // Edge pages leave the missing neighbour blank.
        previousView.setText(index == 0 ? "" : pages.elementAt(index - 1));
        currentView.setText(pages.elementAt(index));
        showSubtitle(index);
        nextView.setText(index == pages.size() - 1 ? "" : pages.elementAt(index + 1));
    }

    void initWidth()
    {
    	// Page width is taken from the container's width at the first touch and reused from then
    	// on.
    	if (pageWidth == 0)
    	{
	        pageWidth = container.getWidth();
	        pageParams = new FrameLayout.LayoutParams(pageWidth, ViewGroup.LayoutParams.MATCH_PARENT);
    	}
    }
    
    public boolean onTouch(View v, MotionEvent event)
    {
        switch (event.getAction()) 
        {
            case MotionEvent.ACTION_DOWN:
            	dragging = true;
                startX = event.getX();

	            initWidth();
	            
                previousView.setVisibility(View.VISIBLE);
                previousView.setLayoutParams(pageParams);
                // Side pages start exactly one page width off each edge, ready to slide in.
                previousView.setTranslationX(-pageWidth);
                
                nextView.setVisibility(View.VISIBLE);
                nextView.setLayoutParams(pageParams);
                nextView.setTranslationX(pageWidth);

                direction = 0;
                // baseIndex is the page a release moves from; it changes only when whole pages are
                // dragged past.
                baseIndex = index;
                
                return false;
                
            case MotionEvent.ACTION_MOVE:
            {
            	if (!dragging) return false;

                initWidth();

                float moveX = (event.getX() - startX) * speed;

                // number of whole pages dragged past
                int step = (int) moveX / pageWidth;
                // Whole pages are counted by truncating toward zero: with 400 px pages a drag of
                // 950 gives step 2 and -950 gives -2. The preview updates once per new step, and
                // only while the number of pages skipped is less than the page count minus one.
                if (Math.abs(moveX) > pageWidth && previewStep != step && Math.abs(step) < pages.size() - 1)
                {
                    // Dragging right gives a positive step and moves to earlier pages: from index
                    // 5, step 2 shows page 3.
                    int index = this.index - step;

                    if (index >= 0 && index <= pages.size() - 1)
                    {
	                    previousView.setText(index == 0 ? "" : pages.elementAt(index - 1));
	                    currentView.setText(pages.elementAt(index));
	                    showSubtitle(index);
	                    nextView.setText(index == pages.size() - 1 ? "" : pages.elementAt(index + 1));

                    	previewStep = step;
                        baseIndex = index;	                        
                    }
                }

                // The remainder after whole pages lies strictly between minus and plus one page
                // width: 950 - 2*400 = 150.
                float offset = moveX - step * pageWidth;
                                
                if (offset > 0)
                {
                    currentView.setTranslationX(offset);
                    previousView.setTranslationX(-pageWidth + (int)offset);
                    
                    // Past half a page to the right, the release goes one page further back;
                    // pageWidth / 2 is integer division.
                    if (offset > pageWidth / 2)
                    {
                        direction = -1;
                    }
                    else
                    {
                        direction = 0;
                    }
                }
                else if (offset < 0)
                {
                    currentView.setTranslationX((int)offset);
                    nextView.setTranslationX(pageWidth + (int)offset);

                    // Past half a page to the left, the release goes one page forward.
                    if (offset < -pageWidth / 2)
                    {
                        direction = 1;
                    }
                    else
                    {
                        direction = 0;
                    }
                }
            }
            return false;
            
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                if (!dragging) return false;

                previousView.setVisibility(View.GONE);
                nextView.setVisibility(View.GONE);
                dragging = false;

                // No step is taken beyond the first or last page.
                if (direction > 0 && baseIndex >= pages.size() - 1 || direction < 0 && baseIndex <= 0)
                	direction = 0;
                	
                int newIndex = baseIndex + direction;                    
                if (newIndex > pages.size() - 1) newIndex = pages.size() - 1;
                if (newIndex < 0) newIndex = 0;                   
                    
                if (newIndex >= pages.size())
                	newIndex = pages.size() - 1;
                else if (newIndex <= 0)
                	newIndex = 0;

                // The listener runs before index and the views are updated, so getIndex inside it
                // still returns the old page.
                if (listener != null)
                	listener.onPageSelected(pages.elementAt(newIndex), newIndex);
                
                index = newIndex;

                updateViews();

                // Resets the drag state so the next down starts fresh.
                previewStep = 0;
                direction = 0;
                baseIndex = 0;

                previousView.setTranslationX(0);
                currentView.setTranslationX(0);
                nextView.setTranslationX(0);

	            if (pageWidth == 0)
	            {
	                pageWidth = container.getWidth();
	                pageParams = new FrameLayout.LayoutParams(pageWidth, ViewGroup.LayoutParams.MATCH_PARENT);
	            }
            	
                // Side views get zero width and stay hidden, leaving the current view to fill the
                // page.
                previousView.setLayoutParams(new FrameLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT));
                currentView.setLayoutParams(pageParams);
                nextView.setLayoutParams(new FrameLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT));
                
                return false;
        }

        return false;
    }
}
