// Stand-in for the zcw (zcweng) ToggleButton library (not served by any registry): only the members this app calls.
package com.zcw.togglebutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A switch drawn as a rounded bar (green when on, grey when off) with a white knob at the on or off
 * end. A click flips it and tells the listener; setToggleOn/setToggleOff set it without telling.
 */
public class ToggleButton extends View {

	public interface OnToggleChanged {
		void onToggle(boolean on);
	}

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bar = new RectF();
	private boolean on;
	private OnToggleChanged listener;

	public ToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	public void setOnToggleChanged(OnToggleChanged listener) {
		this.listener = listener;
	}

	public void setToggleOn() {
		on = true;
		invalidate();
	}

	public void setToggleOff() {
		on = false;
		invalidate();
	}

	@Override
	public boolean performClick() {
		on = !on;
		invalidate();
		if (listener != null) {
			listener.onToggle(on);
		}
		return super.performClick();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (50 * density), widthMeasureSpec),
				resolveSize((int) (30 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float radius = getHeight() / 2f;
		bar.set(0, 0, getWidth(), getHeight());
		paint.setColor(on ? Color.rgb(0x4E, 0xBB, 0x5F) : Color.rgb(0xDA, 0xDB, 0xDA));
		canvas.drawRoundRect(bar, radius, radius, paint);
		paint.setColor(Color.WHITE);
		canvas.drawCircle(on ? getWidth() - radius : radius, radius, radius * 0.85f, paint);
	}
}
