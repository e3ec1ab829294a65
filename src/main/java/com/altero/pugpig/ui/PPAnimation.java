package com.altero.pugpig.ui;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.altero.pugpig.util.RunnableWith;

public class PPAnimation {
	/**
	 * An animation that hands each step's progress (0 to 1) to a callback, and runs the
	 * completion, if any, at the end.
	 */
	public static class GenericAnimation extends Animation {
		private final RunnableWith<Float> step;

		public GenericAnimation(long durationInMillis, RunnableWith<Float> step, Runnable completion) {
			this.step = step;
			setDuration(durationInMillis);
			if (completion != null) {
				setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						completion.run();
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});
			}
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			step.run(interpolatedTime);
		}
	}
}
