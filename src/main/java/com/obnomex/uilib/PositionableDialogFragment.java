package com.obnomex.uilib;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.obnomex.p4p.core.BackAwareDialogFragment;

import de.motorpresse.ams.digimagkiosk.R;

/**
 * Fragment that can exist as a stand alone dialog, and allows positioning on screen.
 * 
 * Though there may be a one-to-one relationship between a given instance of this class
 * and a dialog, not so between an instance and its view. 
 *
 */
public abstract class PositionableDialogFragment extends BackAwareDialogFragment{
	
	/**
	 * Integer.MIN_VALUE means not requested; the window keeps its own value.
	 */
	private int requestedX = Integer.MIN_VALUE;
	private int requestedY = Integer.MIN_VALUE;
	private int requestedGravity = Integer.MIN_VALUE;
	private int requestedWidth = Integer.MIN_VALUE;
	private int requestedHeight = Integer.MIN_VALUE;
	private Rect horizontalBounds;
	private Rect verticalBounds;
	
	/**
	 * Requests are kept in the arguments so onCreate can restore them. The bounds rects are not
	 * stored there, so an instance without them is dismissed in onStart if any request is set.
	 */
	private Bundle ensureArguments(){
		Bundle args = getArguments();
		if(args == null){
			args = new Bundle();
			setArguments(args);
		}
		return args;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_FRAME, R.style.PositionableDialogTheme);
		Bundle args = getArguments();
		if(args != null){
			requestedX = args.getInt("REQUESTED_X", Integer.MIN_VALUE);
			requestedY = args.getInt("REQUESTED_Y", Integer.MIN_VALUE);
			requestedWidth = args.getInt("REQUESTED_WIDTH", Integer.MIN_VALUE);
			requestedHeight = args.getInt("REQUESTED_HEIGHT", Integer.MIN_VALUE);
			requestedGravity = args.getInt("REQUESTED_GRAVITY", Integer.MIN_VALUE);
		}
	}
	
	/**
	 * Specify which dimensions (of the associated content) to use for horizontal positioning,
	 * on the current window. 
	 * 
	 * @param anchor Anchor to which width is determined
	 * @param gravity Gravity
	 * @param dx Horizontal offset
	 * @param w Width of dialog
	 */
	public void positionHorizontally(View anchor, int gravity, int dx, int w){
		//save parameters given
		int[] pos = new int[2];
		anchor.getLocationInWindow(pos);
		int x = pos[0] + dx; //adjust request by onscreen position of view;
		// END aligns the right edges of dialog and anchor, and CENTER centres the dialog over the
		// anchor. Other gravities align left edges. For example, anchor x 400, width 100 and
		// dialog width 300 with END give 200.
		switch(gravity){
			case Gravity.END:
				x = x - (w - anchor.getWidth());
				break;
			case Gravity.CENTER:
				x = x - ((w - anchor.getWidth()) / 2);
				break;
		}
		
		//prepare anchors to determine boundaries of available screen area
		requestedWidth = w;
		ensureArguments().putInt("REQUESTED_WIDTH", requestedWidth);
		// The anchor needs a grandparent, whose window frame bounds the dialog.
		View parentView = (View)anchor.getParent().getParent();
		if(parentView == null){
			throw new IllegalArgumentException();
		}
		horizontalBounds = new Rect();
		parentView.getWindowVisibleDisplayFrame(horizontalBounds);
		Rect anchorBounds = new Rect();
		parentView.getGlobalVisibleRect(anchorBounds);
		// If the visible frame does not contain the grandparent's visible area, the frame is moved
		// to top 0 with its left edge unchanged.
		if(!horizontalBounds.contains(anchorBounds)){
			horizontalBounds.offsetTo(horizontalBounds.left, 0);
		}
		//compensate for left edge of the visible frame
		requestedX = x - horizontalBounds.left;
		ensureArguments().putInt("REQUESTED_X", requestedX);
	}
	
	/**
	 * Specify which dimensions (of the associated content) to use for vertical positioning,
	 * on the current window.
	 * 
	 * @param anchor Anchor to which height is determined
	 * @param gravity Gravity
	 * @param dy Vertical offset
	 * @param h Height of dialog
	 */
	public void positionVertically(View anchor, int gravity, int dy, int h){
		//save parameters given
		int[] pos = new int[2];
		anchor.getLocationInWindow(pos);
		int y = pos[1] + dy; //adjust request by onscreen position of view;
		// TOP places the dialog above the anchor, BOTTOM below it, and CENTER centres it. Other
		// gravities align top edges. For example, anchor y 500, height 40 and dialog height 200
		// give TOP 300, BOTTOM 540 and CENTER 420.
		switch(gravity){
			case Gravity.TOP:
				y = y - h;
				break;
			case Gravity.BOTTOM:
				y += anchor.getHeight();
				break;
			case Gravity.CENTER:
				y = y - ((h - anchor.getHeight()) / 2);
				break;
		}
		
		//prepare anchors to determine boundaries of available screen area
		requestedHeight = h;
		ensureArguments().putInt("REQUESTED_HEIGHT", requestedHeight);
		View rootView = (View)anchor.getParent();
		if(rootView == null){
			throw new IllegalArgumentException();
		}
		verticalBounds = new Rect();
		rootView.getWindowVisibleDisplayFrame(verticalBounds);
		Rect anchorBounds = new Rect();
		rootView.getGlobalVisibleRect(anchorBounds);
		if(!verticalBounds.contains(anchorBounds)){
			verticalBounds.offsetTo(verticalBounds.left, 0);
		}
		//compensate for screen top
		requestedY = y - verticalBounds.top;
		ensureArguments().putInt("REQUESTED_Y", requestedY);
	}

	public boolean isFullscreen() {
		return false;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		//dismiss unless cancellation is handled by the subclass
		if(isCancelHandled() == false){
			dismiss();
		}
	}
	
	/**
	 * Whether the subclass handles cancellation itself.
	 * @return true if the dialog must not be dismissed on cancellation
	 */
	public abstract boolean isCancelHandled();
	
	@Override
	public void onStart() {
		super.onStart();
		Dialog rd = getDialog();
		if(rd != null){
			rd.setCanceledOnTouchOutside(true);
		View rootView = getView();
		//adjust screen position if requested
		if(requestedX != Integer.MIN_VALUE || requestedY != Integer.MIN_VALUE || requestedGravity != Integer.MIN_VALUE
				|| requestedWidth  != Integer.MIN_VALUE || requestedHeight  != Integer.MIN_VALUE
		){
			//check if mandatory params are available
			if(horizontalBounds != null && verticalBounds != null){
				if(requestedGravity != Integer.MIN_VALUE){
					getDialog().getWindow().setGravity(requestedGravity);
				}else{
					// TOP|LEFT makes x and y offsets from the top-left corner.
					getDialog().getWindow().setGravity(Gravity.TOP | Gravity.LEFT);
				}
				WindowManager.LayoutParams wLp = getDialog().getWindow().getAttributes();

				wLp.x =  (requestedX == Integer.MIN_VALUE ? wLp.x : requestedX);
				wLp.y =  (requestedY == Integer.MIN_VALUE ? wLp.y : requestedY);
				wLp.width =  (requestedWidth == Integer.MIN_VALUE ? wLp.width : requestedWidth);
				wLp.height =  (requestedHeight == Integer.MIN_VALUE ? wLp.height : requestedHeight);
				
				//determine available horizontal/vertical space for dialog		
				final int maxWidth = horizontalBounds.right - horizontalBounds.left - wLp.x; 
				final int maxHeight = verticalBounds.bottom - verticalBounds.top - wLp.y;
				getDialog().getWindow().setAttributes(wLp);
				
				if(rootView instanceof StrictBoundsRelativeLayout){
					((StrictBoundsRelativeLayout)rootView).maxHeight = 
							View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST);
					((StrictBoundsRelativeLayout)rootView).maxWidth = 
							View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST);
				}
			}else{
				//missing bounds - close dialog
				dismiss();
			}
		}
		}
	}
}
