/*
 * A TextView that, after drawing its normal content, strokes a straight line from its top-left to
 * its bottom-right corner. Every constructor runs initPaint, which takes the line colour and width
 * from app resources, so the line's look is fixed at construction.
 */
package ru.calbeto.maximaclient.ui.controls;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import ru.calbeto.maximaclient.org2947.disp2.R;

/**
 * Кастомизированный TextView, который рисует диагональную черту при отрисовке
 */
public class DiagonalLineView extends TextView {
	/**
	 * Цвет линии
	 */
	private int lineColor;
	/**
	 * Paint, настраивающий свойства отрисовки диагональной линии
	 */
	private Paint linePaint;

	public DiagonalLineView(Context context) {
		super(context);
		initPaint(context);
	}

	public DiagonalLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint(context);
	}

	public DiagonalLineView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint(context);
	}

	/**
	 * Инициализировать свойства рисования диагональной линии
	 */
	private void initPaint(Context context) {
		Resources res = context.getResources();
		lineColor = res.getColor(R.color.common_foreground_color);
		linePaint = new Paint();
		linePaint.setAntiAlias(true);
		linePaint.setColor(lineColor);
		linePaint.setStrokeWidth(res.getDimension(R.dimen.diagonal_line_width));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Drawn after super.onDraw so the line lies over the text; it stretches to whatever size
		// the view is laid out to.
		canvas.drawLine(0, 0, getWidth(), getHeight(), linePaint);
	}
}
