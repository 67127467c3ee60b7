/*
 * A pull-to-refresh list: an inflated header row sits at position 0 with height zero, and dragging
 * down at the top of the list grows it to half the finger travel. Past a density-scaled threshold
 * the arrow flips and the text changes; releasing there switches to a loading state. A Handler
 * then shrinks the header step by step, either to the threshold or to zero. Touch handling is
 * split: intercept records the start of the gesture, dispatch resizes the header while the finger
 * moves, and onTouchEvent starts the settle on release.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.motorpresse.ams.digimagkiosk.R;

public class RefreshableListView extends ListView{
	private View headerView = null;		//refreshable list view header (add to listview)
	private View headerContent = null;	//reference for header content
	private ImageView arrowView = null;	//reference for arrow image
	private ProgressBar progressBar = null;	//reference for progress bar
	private TextView headerText = null;	//reference of header text
	private float startY = 0f;			//y of touch when pulling down starts
	private float lastY = 0f;			//y of last move event 
	/**
	 * Written on each move event in onTouchEvent but never read in the shown code.
	 */
	private int childTop = 0;
	/**
	 * Header height at the last ACTION_DOWN, so that a new pull continues from the current height
	 * instead of jumping back to zero.
	 */
	private int headerOffset = 0;
	
	private boolean pullStarted = false;
	private boolean readyToRelease = false;
	private boolean refreshing = false;						
	
	private int pullThreshold = 0;		//height of header after which to trigger load
	
	public RefreshableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}
	
	public RefreshableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}
	
	private void initViews(){
		LayoutInflater inflater = (LayoutInflater)getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		headerView = (View)inflater.inflate(
				R.layout.uilib_refreshable_list_header, null);
		headerContent = 
				headerView.findViewById(R.id.refreshable_list_header);
		arrowView = (ImageView)headerView.findViewById(R.id.refreshable_list_arrow);
		progressBar = 
				(ProgressBar)headerView.findViewById(R.id.refreshable_list_progress);
		headerText = 
				(TextView)headerView.findViewById(R.id.refreshable_list_text);
		
		//add header to list
		addHeaderView(headerView);
		// 62 dp in pixels, e.g. 124 px at density 2. This is both the height at which release
		// triggers loading and the height the header settles to while loading.
		pullThreshold = (int)(62f * 
				getContext().getResources().getDisplayMetrics().density);
		setHeaderHeight(0);
	}
	
	/**
	 * Draws the current drawable into a new bitmap rotated 180 degrees about its centre. Because
	 * the result becomes the next drawable, each call flips the arrow relative to its present
	 * direction.
	 */
	private void rotateArrow(){
		//rotate image
		Drawable d = arrowView.getDrawable();
		Bitmap bitmap = 
				Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), 
						Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.save();
		canvas.rotate(180, (float)canvas.getWidth() / 2f, (float)canvas.getHeight() / 2f);
		d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		d.draw(canvas);
		canvas.restore();
		arrowView.setImageBitmap(bitmap);
		
	}
	
	private void setHeaderHeight(int dist){
		// At 0 or 1 px the content is hidden so that a collapsed header shows nothing.
		if(dist <= 1){
			headerContent.setVisibility(View.GONE);
		}else{
			headerContent.setVisibility(View.VISIBLE);
		}
		
		//adjust heights
		AbsListView.LayoutParams layoutParams = 
				(AbsListView.LayoutParams)headerView.getLayoutParams();
		if (layoutParams == null) {
			layoutParams = new AbsListView.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		}
		layoutParams.height = dist; 
		headerView.setLayoutParams(layoutParams);
		
		LinearLayout.LayoutParams lParamsLayout = 
				(LinearLayout.LayoutParams)headerContent.getLayoutParams();
		if (lParamsLayout == null) {
			lParamsLayout = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		}
		// The content's top margin runs from -pullThreshold at height 0 to 0 at the threshold.
		// With a threshold of 124, height 62 gives a margin of -62, so the content slides in from
		// above.
		lParamsLayout.topMargin = -pullThreshold + dist;
		headerContent.setLayoutParams(lParamsLayout);
		
		
		// The state flips only on crossing the threshold, and only in the direction not already
		// taken. A height exactly equal to the threshold changes nothing.
		if(refreshing == false){
			if(dist > pullThreshold && readyToRelease == false){
				Animation anim = 
						AnimationUtils.loadAnimation(getContext(), 
								R.anim.uilib_refreshable_list_header_arrow_rotate);
				arrowView.startAnimation(anim);
				headerText.setText(headerText.
						getResources().getString(R.string.uiLibRefreshableListHeaderReleaseTxt));
				rotateArrow();
				readyToRelease = true;
			}else if(dist < pullThreshold && readyToRelease == true){
				Animation anim = 
						AnimationUtils.loadAnimation(getContext(), 
								R.anim.uilib_refreshable_list_header_arrow_rotate);
				arrowView.startAnimation(anim);
				headerText.setText(headerText.
						getResources().getString(R.string.uiLibRefreshableListHeaderTxt));
				rotateArrow();
				readyToRelease = false;
			}
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		//consider pull-event only when current first item is visible
		try{
			if(ev.getAction() == MotionEvent.ACTION_MOVE && 
					getFirstVisiblePosition() == 0){
				float ddy = ev.getY() - lastY;
				// Half the finger travel since ACTION_DOWN plus the earlier height. For example,
				// startY 100, y 300 and headerOffset 0 give 100 px.
				int hlPos = (int)(ev.getY() - startY) / 2 + headerOffset;
				
				//avoid negative header height
				if(hlPos < 0){
					hlPos = 0;
				}
				// Nothing is resized until the finger has moved beyond the system touch slop, so
				// taps and small jitters leave the header alone.
				if(Math.abs(startY - ev.getY()) 
						> ViewConfiguration.get(getContext()).getScaledTouchSlop()){
					//listview is scrolling (threshold is the touch slop)
					if(ddy > 0f && getChildAt(0).getTop() == 0){
						//aligned top vertical
						setHeaderHeight(hlPos);
						// While the header grows, the event becomes a cancel so the list itself
						// does not scroll.
						ev.setAction(MotionEvent.ACTION_CANCEL);
						pullStarted = false;
					}else if(ddy < 0f && getChildAt(0).getTop() == 0){
						setHeaderHeight(hlPos);
						// Once the header has shrunk and the first real row reaches the top, a
						// single synthetic ACTION_DOWN is sent, so the list starts a fresh scroll
						// gesture from this point.
						if(getChildAt(1) != null &&
								getChildAt(1).getTop() <= 1 && pullStarted == false){
							//send event that we've started scroll on touch
							ev.setAction(MotionEvent.ACTION_DOWN);
							pullStarted = true;
						}
						
					}
				}
				lastY = ev.getY();
			}
			return super.dispatchTouchEvent(ev);
		}catch(Throwable t){
			//eat
		}
		// Any Throwable thrown during dispatch is caught, and the event is then reported as not
		// handled.
		return false;
	}
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if(ev.getAction() == MotionEvent.ACTION_DOWN){
			// A new touch stops any running settle animation (message 0 goes to the threshold,
			// message 1 goes to zero), so the finger takes over at the current height.
			refreshHandler.removeMessages(0);
			refreshHandler.removeMessages(1);
			lastY = ev.getY();
			startY = lastY;
			if(headerView.getLayoutParams() != null){
				headerOffset = headerView.getLayoutParams().height;
			}
		}
		return super.onInterceptTouchEvent(ev);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		//adjust headerview margin if needed
		//if margin > threshold - switch to state loading
		//if releases view - if present and margin > 0, request to reset margin
		//with adjustment animation
		switch(ev.getAction()){
			case MotionEvent.ACTION_DOWN:
				break;
			case MotionEvent.ACTION_MOVE:
				childTop = getChildAt(0).getTop();
				break;
			case MotionEvent.ACTION_UP:
				if(refreshing == false){
					if(readyToRelease == true){
						//start loader
						arrowView.setVisibility(View.INVISIBLE);
						progressBar.setVisibility(View.VISIBLE);
						headerText.
							setText(headerText.getResources().
								getString(R.string.uiLibRefreshableListHeaderLoadingTxt));
						refreshing = true;
						// The height is computed the same way as during the move, and message 0
						// makes the handler shrink the header to pullThreshold.
						Message m = refreshHandler.obtainMessage(0, 
								(int)(ev.getY() - startY) / 2 + headerOffset, 0);
						refreshHandler.sendMessage(m);
					}else{
						// Without a refresh, the header collapses to zero only when the list is
						// still aligned at the top.
						if(getChildAt(0).getTop() == 0){
							Message m = refreshHandler.obtainMessage(1, 
									(int)(ev.getY() - startY) / 2 + headerOffset, 0);
							refreshHandler.sendMessage(m);
						}
					}
				}else{
					//refresh in progress - only adjust size
					Message m = refreshHandler.obtainMessage(0, 
							(int)(ev.getY() - startY) / 2 + headerOffset, 0);
					refreshHandler.sendMessage(m);
				}
				pullStarted = false;
				break;
		}
		return super.onTouchEvent(ev);
	}
	
	/**
	 * Each message sets the header to arg1 and then re-posts itself with arg1 reduced by a tenth
	 * of the remaining distance, or by 1 when that tenth rounds to 0. For example, 124 with target
	 * 124 sets 124 and posts 123, which is below the target and stops the chain.
	 */
	private final Handler refreshHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int dstY = 0;
			if(msg.what == 0){
				//final
				dstY = pullThreshold;				}else{
				dstY = 0;
			}
			// A height already below the target ends the animation without any change.
			if(msg.arg1 >= dstY){
				setHeaderHeight(msg.arg1);
				int iterate = (msg.arg1 - dstY) / 10;
				if(iterate == 0){
					Message m =  
							refreshHandler.obtainMessage(msg.what, msg.arg1 - 1, 0);
					refreshHandler.sendMessage(m);
				}else{
					Message m =  
							refreshHandler.obtainMessage(msg.what, msg.arg1 - iterate, 0);
					refreshHandler.sendMessage(m);
				}
			}
		}
	};
	
	@Override
	public boolean performItemClick(View view, int position, long id) {
		//if this is header view, return
		if(position == 0){
			return true;
		}else{
			// Positions are shifted down by one, so the listener sees indexes that exclude the
			// header.
			return super.performItemClick(view, position - 1, id);
		}
	}
	
}
