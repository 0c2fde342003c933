/*
 * Draws an Android view with a frequency sweep chart: a grid, a VSWR scale on the left, an R scale
 * on the right and frequency labels along the bottom, with SWR, R and Z curves drawn over it. Each
 * draw reads only the public fields and arrays. Coordinates are worked out in unscaled chart units
 * and then multiplied by floatScale to get pixels. A point index from 0 to 100 maps to X at 7.4
 * units per step, which is CHARTW / 100. Each draw also counts intDelay down, so the moving marker
 * shows only for that many draws.
 */
package com.evrofen.sark100;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

public class DrawChart extends View {
	/**
	 * Chart size in unscaled units. CHARTH / 10 = 37 sets the row spacing, and CHARTW / 20 = 37
	 * sets the column spacing.
	 */
	public int CHARTH = 370, CHARTW = 740;
	public int OFFSET_LEFT = 25, OFFSET_TOP = 8;
	public int TEXT_OFFSET = 20;
	/**
	 * Multiplies every coordinate, stroke width and text size. At its default of 0, everything is
	 * drawn at zero size.
	 */
	public float floatScale;
	public float floatHeightScale;
	/**
	 * Point index of the minimum-VSWR marker. It is read only while minVswrFlag is true, and it
	 * must be 0..101 because it indexes the result arrays.
	 */
	public int minIntH;
	/**
	 * Chooses the left scale: 2.0 down to 1.0 in 0.2 steps, or 6.0 down to 1.0 in 0.5 steps.
	 */
	public boolean boolVSWRSize = false;
	public boolean boolRSize = false;

	/**
	 * The label range is floatCentFreq*1000 ± intDivFreq*10 thousandths, so each of the 20 columns
	 * is intDivFreq wide and each point is intDivFreq/5 wide.
	 */
	public float floatCentFreq = 14.27f;
	public int intDivFreq = 100;

	public int intH = 0;
	public int intMoveH = 0;
	/**
	 * Counted down once per draw; the intMoveH marker shows while it is above zero.
	 */
	public int intDelay = 0;	// 移動マーカーの残り表示回数
	/**
	 * These values are already Y positions in chart units, scaled but not offset when drawn. Only
	 * indexes 0..100 are plotted, giving 100 segments.
	 */
	public int[] intSWR = new int[102];
	public int[] intR = new int[102];
	public int[] intZ = new int[102];
	/**
	 * Readings shown as text beside a marker, indexed by the same point index as the curves.
	 */
	public float floatSWRResult[] = new float[102];
	public int intRResult[] = new int[102];
	public int intZResult[] = new int[102];
	public boolean minVswrFlag = false;

	public DrawChart(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The grid is drawn first so the curves and markers end up on top of it.
		super.onDraw(canvas);

		// チャートを描画する
		drawTable(canvas);

		// 曲線を描画する
		drawCurve(canvas);
	}

	/**
	 * テーブルエリアを描く
	 * @param canvas
	 */
	private void drawTable(Canvas canvas) {
		Paint paint = new Paint();

		// VSWR数値
		paint.setTextSize(18 * floatScale);
		paint.setColor(Color.RED);
		// The top label sits just below the frame edge. Each further label goes down one fifth of
		// CHARTH (74 units) and 0.2 lower. The values are doubles, so they print in full double
		// form.
		if (boolVSWRSize) {
			// 0.2
			canvas.drawText("2.0", (int) ((OFFSET_LEFT - TEXT_OFFSET - 5) * floatScale), (OFFSET_TOP + 5) * floatScale, paint);
			for (int i = 1; i < 6; i++) {
				canvas.drawText("" + (2 - (i * 0.2)), (int) ((OFFSET_LEFT - TEXT_OFFSET - 5) * floatScale), (int) ((OFFSET_TOP + (CHARTH / 5 * i)) * floatScale), paint);
			}
		} else {
			// 0.5
			canvas.drawText("6.0", (int) ((OFFSET_LEFT - TEXT_OFFSET - 5) * floatScale), (OFFSET_TOP + 5) * floatScale, paint);
			// This scale uses ten rows of 37 units, with 0.5 per row, ending at 1.0 on the bottom
			// edge.
			for (int i = 1; i < 11; i++) {
				canvas.drawText("" + (6 - (i * 0.5)), (int) ((OFFSET_LEFT - TEXT_OFFSET - 5) * floatScale), (int) ((OFFSET_TOP + (CHARTH / 10 * i)) * floatScale), paint);
			}
		}

		// R数値
		paint.setColor(Color.GREEN);
		// With boolRSize, 100 is at the top and 90 down to 10 are on the inner rows. The "0" drawn
		// below is shared by both branches.
		if (boolRSize) {
			canvas.drawText("100", (int) ((CHARTW + OFFSET_LEFT + 5) * floatScale), (int) ((OFFSET_TOP + 7) * floatScale), paint);
			for (int i = 1; i < 10; i++) {
				canvas.drawText("" + (100-(i * 10)), (int) ((CHARTW + OFFSET_LEFT + 5) * floatScale), (int) ((OFFSET_TOP + CHARTH / 10 * i) * floatScale), paint);
			}
		} else {
			canvas.drawText("325", (int) ((CHARTW + OFFSET_LEFT + 5) * floatScale), (int) ((OFFSET_TOP + 7) * floatScale), paint);
			for (int i = 1; i < 10; i++) {
				canvas.drawText("" + (250 - (i * 25)), (int) ((CHARTW + OFFSET_LEFT + 5) * floatScale), (int) ((OFFSET_TOP + CHARTH / 10 * i) * floatScale), paint);
			}
		}
		// Bottom edge label for the R scale.
		canvas.drawText("0", (int) ((CHARTW + OFFSET_LEFT + 5) * floatScale), (int) ((OFFSET_TOP + CHARTH) * floatScale), paint);

		// 基準周波数
		paint.setColor(Color.WHITE);
		// Start frequency in thousandths. For 14.27 and 100: 14270 - 1000 = 13270.
		int intTmp = (int) (floatCentFreq*1000) - (intDivFreq * 10);
		for (int i = 0; i < 11; i++) {
			// Labels step by 2*intDivFreq for every 74 units, which is every second column. The
			// example gives 13.27, 13.47 … 15.27, and the -22 shifts each label left of its line.
			canvas.drawText(""+(intTmp + (intDivFreq*i*2))/(float) 1000, (int) ((CHARTW * i / 10 + OFFSET_LEFT - 22) * floatScale), (int) ((CHARTH + OFFSET_TOP + 15) * floatScale), paint);
		}

		// Chart枠線
		paint.setColor(Color.GRAY);
		paint.setStrokeWidth(1 * floatScale);
		paint.setStyle(Paint.Style.STROKE);
		Rect chartRec = new Rect((int) (OFFSET_LEFT * floatScale), (int) (OFFSET_TOP * floatScale), (int) ((CHARTW + OFFSET_LEFT) * floatScale),
				(int) ((CHARTH + OFFSET_TOP) * floatScale));

		canvas.drawRect(chartRec, paint);

		// 中線
		for (int i = 1; i < 10; i++) {
			// Nine inner horizontal lines, 37 units apart.
			canvas.drawLine((int) (OFFSET_LEFT * floatScale), (int) ((OFFSET_TOP + CHARTH / 10 * i) * floatScale), (OFFSET_LEFT + CHARTW) * floatScale,
					(int) ((OFFSET_TOP + CHARTH / 10 * i) * floatScale), paint);
		}

		// 縦線
		for (int i = 1; i < 20; i++) {
			// Nineteen inner vertical lines, 37 units apart.
			canvas.drawLine((int) ((OFFSET_LEFT + CHARTW / 20 * i) * floatScale), (int) (OFFSET_TOP * floatScale), (int) ((OFFSET_LEFT + CHARTW / 20 * i) * floatScale),
					(int) ((OFFSET_TOP + CHARTH) * floatScale), paint);
		}
	}

	/**
	 * 曲線を描画する
	 * @param canvas
	 */
	private void drawCurve(Canvas canvas) {
		Paint paint = new Paint();
		// SWRを描画する
		paint.setColor(Color.RED);
		paint.setStrokeWidth(1.5f * floatScale);
		paint.setAntiAlias(true);
		// Joins point i to point i+1. X is truncated before scaling, so i = 3 gives 25 + 22 = 47.
		for (int i = 0; i < 100; i++) {
			canvas.drawLine((int) ((OFFSET_LEFT + (int) (i * 7.4)) * floatScale), (int) (intSWR[i] * floatScale), (int) ((OFFSET_LEFT + (int) ((i + 1) * 7.4)) * floatScale),
					(int) (intSWR[i + 1] * floatScale), paint);
		}

		// Rを描画する
		paint.setColor(Color.GREEN);
		for (int i = 0; i < 100; i++) {
			canvas.drawLine((int) ((OFFSET_LEFT + (int) (i * 7.4)) * floatScale), (int) (intR[i] * floatScale), (int) ((OFFSET_LEFT + (int) ((i + 1) * 7.4)) * floatScale),
					(int) (intR[i + 1] * floatScale), paint);
		}

		// Zを描画する
		paint.setColor(Color.BLUE);
		for (int i = 0; i < 100; i++) {
			canvas.drawLine((int) ((OFFSET_LEFT + (int) (i * 7.4)) * floatScale), (int) (intZ[i] * floatScale), (int) ((OFFSET_LEFT + (int) ((i + 1) * 7.4)) * floatScale),
					(int) (intZ[i + 1] * floatScale), paint);
		}

		// intH位置の縦線
		paint.setColor(Color.rgb(255, 165, 0));
		// Cursor line at index intH; index 50 lands on the centre line at 395.
		canvas.drawLine((int) ((OFFSET_LEFT + (intH) * 7.4) * floatScale), (int) (OFFSET_TOP * floatScale), (int) ((OFFSET_LEFT + (intH) * 7.4f) * floatScale),
				(int) ((OFFSET_TOP + CHARTH) * floatScale), paint);

		// 中央周波数を表示
		paint.setColor(Color.rgb(255, 255, 159));
		// Fixed line at the chart centre (25 + 370), which matches floatCentFreq on the labels.
		canvas.drawLine((int) ((OFFSET_LEFT + CHARTW / 2) * floatScale), (int) (OFFSET_TOP * floatScale), (int) ((OFFSET_LEFT + CHARTW / 2) * floatScale),
				(int) ((OFFSET_TOP + CHARTH) * floatScale), paint);

		// 最低VSWR縦線
		if (minVswrFlag) {
			paint.setColor(Color.YELLOW);
			canvas.drawLine((int) ((OFFSET_LEFT + minIntH * 7.4) * floatScale), (int) (OFFSET_TOP * floatScale), (int) ((OFFSET_LEFT + minIntH * 7.4f) * floatScale),
					(int) ((OFFSET_TOP + CHARTH) * floatScale), paint);

			// 最低VSWR値の文字表示
			if (minIntH < 85) {
				paint.setTextSize(18 * floatScale);
				paint.setColor(Color.YELLOW);
				// Frequency at the index is start + (intDivFreq/5)*index, divided by 1000. For
				// 14.27, 100 and index 50 that is 14.27. The division intDivFreq/5 is integer
				// division, so 12 gives 2.
				canvas.drawText("" + (floatCentFreq*1000 - (intDivFreq *10) + (intDivFreq/5) * minIntH)/1000 + "MHz",
						(int) ((OFFSET_LEFT + minIntH * 7.4f + 5.0f) * floatScale), (int) ((OFFSET_TOP + 65) * floatScale), paint);
				paint.setColor(Color.RED);
				// The four readings are stacked 37 units apart, starting at OFFSET_TOP + 65.
				canvas.drawText("" + floatSWRResult[minIntH], (int) ((OFFSET_LEFT + minIntH * 7.4f + 5.0f) * floatScale),
						(int) ((OFFSET_TOP + 65 + 37) * floatScale), paint);
				paint.setColor(Color.GREEN);
				canvas.drawText("" + intRResult[minIntH] + "Ω", (int) ((OFFSET_LEFT + minIntH * 7.4f + 5.0f) * floatScale),
						(int) ((OFFSET_TOP + 65 + 37 + 37) * floatScale), paint);
				paint.setColor(Color.BLUE);
				canvas.drawText("" + intZResult[minIntH] + "Ω", (int) ((OFFSET_LEFT + minIntH * 7.4f + 5.0f) * floatScale),
						(int) ((OFFSET_TOP + 65 + 37 + 37 + 37) * floatScale), paint);

			} else {
				paint.setTextSize(18 * floatScale);
				paint.setColor(Color.YELLOW);
				canvas.drawText("" + (floatCentFreq*1000 - (intDivFreq *10) + (intDivFreq/5) * minIntH)/1000 + "MHz",
						(int) ((OFFSET_LEFT + minIntH * 7.4 - 80.0) * floatScale), (int) ((OFFSET_TOP + 65) * floatScale), paint);
				paint.setColor(Color.RED);
				canvas.drawText("" + floatSWRResult[minIntH], (int) ((OFFSET_LEFT + minIntH * 7.4f - 80.0f) * floatScale),
						(int) ((OFFSET_TOP + 65 + 37) * floatScale), paint);
				paint.setColor(Color.GREEN);
				canvas.drawText("" + intRResult[minIntH] + "Ω", (int) ((OFFSET_LEFT + minIntH * 7.4f - 80.0f) * floatScale),
						(int) ((OFFSET_TOP + 65 + 37 + 37) * floatScale), paint);
				paint.setColor(Color.BLUE);
				canvas.drawText("" + intZResult[minIntH] + "Ω", (int) ((OFFSET_LEFT + minIntH * 7.4f - 80.0f) * floatScale),
						(int) ((OFFSET_TOP + 65 + 37 + 37 + 37) * floatScale), paint);
			}
		}

		// Decrementing inside the draw means the marker disappears after intDelay draws, whatever
		// triggered them.
		if (intDelay > 0) {
			intDelay--;

			paint.setColor(Color.rgb(255, 160, 0));
			canvas.drawLine((int) ((OFFSET_LEFT + intMoveH * 7.4) * floatScale), (int) (OFFSET_TOP * floatScale), (int) ((OFFSET_LEFT + intMoveH * 7.4f) * floatScale),
					(int) ((OFFSET_TOP + CHARTH) * floatScale), paint);

			// 移動マーカーの文字表示
			if (intMoveH < 85) {
				paint.setTextSize(18 * floatScale);
				paint.setColor(Color.YELLOW);
				canvas.drawText("" + (floatCentFreq*1000 - (intDivFreq *10) + (intDivFreq/5) * intMoveH)/1000 + "MHz",
						(int) ((OFFSET_LEFT + intMoveH * 7.4f + 5.0f) * floatScale), (int) ((OFFSET_TOP + 65) * floatScale), paint);
				paint.setColor(Color.RED);
				canvas.drawText("" + floatSWRResult[intMoveH], (int) ((OFFSET_LEFT + intMoveH * 7.4f + 5.0f) * floatScale),
						(int) ((OFFSET_TOP + 65 + 37) * floatScale), paint);
				paint.setColor(Color.GREEN);
				canvas.drawText("" + intRResult[intMoveH] + "Ω", (int) ((OFFSET_LEFT + intMoveH * 7.4f + 5.0f) * floatScale),
						(int) ((OFFSET_TOP + 65 + 37 + 37) * floatScale), paint);
				paint.setColor(Color.BLUE);
				canvas.drawText("" + intZResult[intMoveH] + "Ω", (int) ((OFFSET_LEFT + intMoveH * 7.4f + 5.0f) * floatScale),
						(int) ((OFFSET_TOP + 65 + 37 + 37 + 37) * floatScale), paint);
			} else {
				paint.setTextSize(18 * floatScale);
				paint.setColor(Color.YELLOW);
				canvas.drawText("" + (floatCentFreq*1000 - (intDivFreq *10) + (intDivFreq/5) * intMoveH)/1000 + "MHz",
						(int) ((OFFSET_LEFT + intMoveH * 7.4 - 80.0) * floatScale), (int) ((OFFSET_TOP + 65) * floatScale), paint);
				paint.setColor(Color.RED);
				canvas.drawText("" + floatSWRResult[intMoveH], (int) ((OFFSET_LEFT + intMoveH * 7.4f - 80.0f) * floatScale),
						(int) ((OFFSET_TOP + 65 + 37) * floatScale), paint);
				paint.setColor(Color.GREEN);
				canvas.drawText("" + intRResult[intMoveH] + "Ω", (int) ((OFFSET_LEFT + intMoveH * 7.4f - 80.0f) * floatScale),
						(int) ((OFFSET_TOP + 65 + 37 + 37) * floatScale), paint);
				paint.setColor(Color.BLUE);
				canvas.drawText("" + intZResult[intMoveH] + "Ω", (int) ((OFFSET_LEFT + intMoveH * 7.4f - 80.0f) * floatScale),
						(int) ((OFFSET_TOP + 65 + 37 + 37 + 37) * floatScale), paint);
			}
		}
	}
}
