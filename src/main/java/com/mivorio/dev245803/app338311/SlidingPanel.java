package com.mivorio.dev245803.app338311;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * LinearLayout that loads a fade animation and a duration from its layout attributes.
 */
public class SlidingPanel extends LinearLayout{

	private Animation fadeAnimation = null;
	
	private int duration = 300;
	
	private boolean isOpen = false;
	
	/**
	 * Reads the SlidingPanel styleable's duration, with 300 when the attribute is
	 * absent. The TypedArray is recycled right after this read, so it must not be touched again.
	 */
	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Obtain a typed array of attributes
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		
		// Extract custom attributes into member variables
		duration = a.getInt(R.styleable.SlidingPanel_duration, 300);
		
		// Give back a previously retrieved StyledAttributes, for later re-use.
		a.recycle();
		
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}
	
	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		
		public void onAnimationStart(Animation animation) {
		}
		
		public void onAnimationRepeat(Animation animation) {
		}
		
		// When the animation ends, the panel is set to GONE, so it no longer takes up layout
		// space.
		public void onAnimationEnd(Animation animation) {
			setVisibility(View.GONE);
		}
	};
	
	// Define an extension of the View.BaseSavedState
	static class SavedState extends BaseSavedState {
		/**
		 * Written right after the super state and read back in the same order. writeToParcel and
		 * the Parcel constructor must stay in step.
		 */
		int open;

		private SavedState(Parcel in) {
			super(in);
			this.open = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(this.open);
		}

		// Standard creator object using an instance of this class
		public static final Parcelable.Creator<SavedState> CREATOR = 
				new Parcelable.Creator<SavedState>() {

			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}

}
