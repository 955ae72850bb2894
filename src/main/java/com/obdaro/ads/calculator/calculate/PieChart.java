/*
 * Draws a four-slice doughnut chart whose slices are proportional to the supplied values, with one
 * fixed colour resource per index. onDraw first builds a square around the view's centre from a
 * density-based radius and draws a thin outline circle slightly outside it. If every value is zero
 * it draws one full placeholder disc; otherwise it draws consecutive wedges starting at the top.
 * It finishes by covering the middle with an opaque white disc, which leaves a ring.
 */
package com.obdaro.ads.calculator.calculate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.View;

import com.obdaro.ads.calculator.R;

public class PieChart extends View {

  private Paint paintCircle = new Paint();
  private Paint paintArc = new Paint();
  private int[] paintColor;
  /**
   * Values are matched by index to paintColor, so the chart expects exactly four entries; both the
   * all-zero check and the colour lookup assume that length.
   */
  private float[] chartValues;

  /**
   * Outline-circle radius, set as a side effect of getRadius, so it only holds a usable value
   * after that call in onDraw.
   */
  private int cRadius;

  public PieChart(Context context, float[] values) {
    super(context);
    paintColor = new int[4];
    paintColor[0] = getResources().getColor(R.color.blue_round);
    paintColor[1] = getResources().getColor(R.color.green_round);
    paintColor[2] = getResources().getColor(R.color.grey_round);
    paintColor[3] = getResources().getColor(R.color.orange_round);

    this.chartValues = values;
  }

  @Override
  protected void onDraw(Canvas canvas) {

    int n = chartValues.length;
    // Start angle in degrees; Android measures angles clockwise from three o'clock, so -90 places
    // the first slice at twelve o'clock.
    float cuurPos = -90;
    RectF rect = new RectF();
    int mRadius = getRadius();

    rect.set(
        getWidth() / 2 - mRadius,
        getHeight() / 2 - mRadius,
        getWidth() / 2 + mRadius,
        getHeight() / 2 + mRadius);

    paintArc.setStyle(Paint.Style.FILL);
    paintArc.setAntiAlias(true);
    paintArc.setStrokeWidth(mRadius);

    paintCircle.setColor(0x10000000);
    paintCircle.setStyle(Paint.Style.STROKE);
    paintCircle.setStrokeWidth(2.5f);
    paintCircle.setAntiAlias(true);

    // Relies on cRadius having been set by the getRadius call above.
    canvas.drawCircle(rect.centerX(), rect.centerY(), cRadius, paintCircle);

    if ((chartValues[0] == 0) && (chartValues[1] == 0) && (chartValues[2] == 0)
        && (chartValues[3] == 0)) {

      paintArc.setColor(getResources().getColor(R.color.transparent_circle));
      canvas.drawArc(rect, 0, 360, true, paintArc);
    } else for (int i = 0; i < n; i++) {
      paintArc.setColor(paintColor[i]);
      // The sweep is the value's share of 360 degrees: values {1, 1, 2, 0} total 4 and give sweeps
      // 90, 90, 180 and 0, so the slices span -90..0, 0..90 and 90..270, and the last one is
      // empty.
      float value = getTotal() == 0 ? 0 : 360 * chartValues[i] / getTotal();

      canvas.drawArc(rect, cuurPos, value, true, paintArc);
      canvas.drawArc(rect, cuurPos, value, true, paintArc);

      cuurPos += value;
    }

    paintCircle.setColor(Color.parseColor("#FFFFFF"));
    paintCircle.setStyle(Paint.Style.FILL);
    // The hole's radius is half the pie radius minus 5 pixels: at density 2 this is 90 / 2 - 5 =
    // 40, leaving a 50-pixel ring.
    canvas.drawCircle(rect.centerX(), rect.centerY(), (mRadius / 2) - 5, paintCircle);
  }

  private float getTotal() {

    float total = 0;
    for (int i = 0; i < chartValues.length; i++) {
      total += chartValues[i];
    }
    return total;
  }

  /**
   * Each density takes the sizes of the first listed value it does not exceed; higher densities
   * take the largest sizes.
   */
  private int getRadius() {

    // Radii are plain pixel counts chosen per density bucket: a density of 2.0 fails the 1.5 test
    // and passes the 2 test, giving a 90-pixel pie and a 97-pixel outline.
    int mRadius = 0;

    DisplayMetrics metrics = getResources().getDisplayMetrics();
    if (metrics.density <= 0.75) {
      mRadius = 30;
      cRadius = 34;
    } else if (metrics.density <= 1) {
      mRadius = 55;
      cRadius = 60;
    } else if (metrics.density <= 1.5) {
      mRadius = 65;
      cRadius = 71;
    } else if (metrics.density <= 2) {
      mRadius = 90;
      cRadius = 97;
    } else {
      mRadius = 130;
      cRadius = 141;
    }
    return mRadius;
  }
}
