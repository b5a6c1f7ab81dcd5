/*
 * Animates the image between a thumbnail rectangle, given in screen coordinates, and the full
 * view. transformIn or transformOut sets the state and marks a transform as pending. The transform
 * starts at once if the drawable has a size and the view is laid out, and otherwise at the next
 * onDraw. A 300 ms ValueAnimator moves mFraction toward 1 or 0, and onDraw derives the scale, the
 * clip rectangle, the centre and a black backdrop from it. setOriginalInfo must be called before
 * either transform.
 */
package com.zalvavex.powerplate.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 查看大图：从缩略图所在的矩形平滑放大到全屏（transformIn），或从全屏缩回缩略图位置（transformOut）
 */
public class SmoothImageView extends ImageView {
	public static final int STATE_TRANSFORM_IN = 1;
	public static final int STATE_TRANSFORM_OUT = 2;

	private int mOriginalWidth, mOriginalHeight, mOriginalLocationX, mOriginalLocationY;// 缩略图在屏幕上的位置和大小
	/**
	 * 0 means plain ImageView drawing; any other value is one of the STATE_ constants.
	 */
	private int mState = 0;
	private boolean mTransformPending;// 图片或尺寸还没准备好时，等到 onDraw 再开始动画
	private float mFraction = 1f;// 0 为缩略图状态，1 为全屏状态
	private ValueAnimator mAnimator;
	private TransformListener mTransformListener;
	private int[] mLocation = new int[2];

	public interface TransformListener {
		/** mode：1 放大完成，2 缩小完成 */
		void onTransformComplete(int mode);
	}

	public SmoothImageView(Context context) {
		super(context);
	}

	public SmoothImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOriginalInfo(int width, int height, int locationX, int locationY) {
		mOriginalWidth = width;
		mOriginalHeight = height;
		mOriginalLocationX = locationX;
		mOriginalLocationY = locationY;
	}

	public void setOnTransformListener(TransformListener listener) {
		mTransformListener = listener;
	}

	public void transformIn() {
		mState = STATE_TRANSFORM_IN;
		// transformIn always starts from the thumbnail. transformOut starts from the current
		// fraction, so it can reverse a zoom-in that is still running.
		mFraction = 0f;
		mTransformPending = true;
		startIfReady();
	}

	public void transformOut() {
		mState = STATE_TRANSFORM_OUT;
		mTransformPending = true;
		startIfReady();
	}

	private boolean isReady() {
		Drawable d = getDrawable();
		return d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && getWidth() > 0;
	}

	private void startIfReady() {
		if (mTransformPending && isReady()) {
			mTransformPending = false;
			startTransform();
		}
		invalidate();
	}

	private void startTransform() {
		final int state = mState;
		// The new animator is stored before the old one is cancelled, so the old animator's end
		// listener sees that it is no longer mAnimator and returns.
		ValueAnimator old = mAnimator;
		mAnimator = ValueAnimator.ofFloat(mFraction, state == STATE_TRANSFORM_IN ? 1f : 0f);
		if (old != null) old.cancel();
		mAnimator.setDuration(300);
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				mFraction = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		mAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				if (animation != mAnimator) return;// 被新的动画取代
				mAnimator = null;
				if (state == STATE_TRANSFORM_IN) {// 放大完成后恢复普通显示；缩小完成后保持缩略图状态，由调用方关闭页面
					mState = 0;
					invalidate();
				}
				if (mTransformListener != null) {
					mTransformListener.onTransformComplete(state);
				}
			}
		});
		mAnimator.start();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Without a state or a ready drawable, the plain ImageView draws, and a pending transform
		// waits for a later draw.
		if (mState == 0 || !isReady()) {
			super.onDraw(canvas);
			return;
		}
		if (mTransformPending) {
			mTransformPending = false;
			startTransform();
		}
		Drawable d = getDrawable();
		float t = mFraction;
		int dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
		getLocationOnScreen(mLocation);
		// 起点：缩略图矩形，图片 centerCrop；终点：整个 View，图片 fitCenter
		float startScale = Math.max((float) mOriginalWidth / dw, (float) mOriginalHeight / dh);
		float endScale = Math.min((float) getWidth() / dw, (float) getHeight() / dh);
		float scale = startScale + (endScale - startScale) * t;
		float clipW = mOriginalWidth + (dw * endScale - mOriginalWidth) * t;
		float clipH = mOriginalHeight + (dh * endScale - mOriginalHeight) * t;
		// The thumbnail's centre is converted from screen coordinates to this view's coordinates.
		float startX = mOriginalLocationX - mLocation[0] + mOriginalWidth / 2f;
		float startY = mOriginalLocationY - mLocation[1] + mOriginalHeight / 2f;
		float cx = startX + (getWidth() / 2f - startX) * t;
		float cy = startY + (getHeight() / 2f - startY) * t;
		// The backdrop fades from transparent at the thumbnail to opaque black at full screen.
		canvas.drawColor(Color.argb((int) (255 * t), 0, 0, 0));
		int save = canvas.save();
		canvas.clipRect(cx - clipW / 2, cy - clipH / 2, cx + clipW / 2, cy + clipH / 2);
		canvas.translate(cx - dw * scale / 2, cy - dh * scale / 2);
		canvas.scale(scale, scale);
		d.draw(canvas);
		canvas.restoreToCount(save);
	}
}
