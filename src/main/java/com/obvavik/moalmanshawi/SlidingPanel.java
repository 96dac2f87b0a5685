/*
 * A LinearLayout whose animation length comes from the animationDuration attribute, with a fade
 * animation loaded once in the constructor. animationListener sets the panel GONE when an
 * animation it is attached to ends. SavedState carries a visibility value through a Parcel after
 * the superclass state.
 */
package com.obvavik.moalmanshawi;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
	private int animationDuration = 300;
	private boolean animating = false;

	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		//Get Custom Attributes
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		// Falls back to 300 ms when the attribute is absent.
		animationDuration = a.getInt(R.styleable.SlidingPanel_animationDuration, 300);
		a.recycle();
		
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}
	
    /**
     * Java runs field initializers before the rest of the constructor body, so this null is set
     * first and the animation loaded in the constructor is kept.
     */
    private Animation fadeAnimation = null;
    
	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		public void onAnimationStart(Animation animation) {}
		
		public void onAnimationRepeat(Animation animation) {}
		
		public void onAnimationEnd(Animation animation) {
			setVisibility(View.GONE);
		}
	};
	
	static class SavedState extends BaseSavedState {
		int savedVisibility;
		 
		/**
		 * Parcelable needs this static CREATOR to rebuild the state from a Parcel.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR =
			new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}
		
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
		
		private SavedState(Parcel in) {
			super(in);
			// The visibility must be read after the superclass state, in the same order
			// writeToParcel writes it.
			savedVisibility = in.readInt();
		}
		
		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(savedVisibility);
		}
	}
	
}
