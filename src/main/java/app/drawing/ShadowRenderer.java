/*
 * Draws soft shadow fills on a Canvas under a caller's matrix: a radial shadow around an arc wedge
 * and a linear shadow above a rectangle. setShadowColor derives dark, mid and clear alpha levels
 * of one color, and both draw methods feed them into gradient shaders. The stop and color arrays
 * are static, so all instances share them and each draw call rewrites them first. Both draw
 * methods change the RectF they are given.
 */
package app.drawing;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

import androidx.core.graphics.ColorUtils;

public class ShadowRenderer
{
  private final Paint paint;
  private final Paint radialPaint;
  private final Paint linearPaint;
  private final Path shadowPath;
  private Paint outlinePaint;
  private int darkColor;
  private int midColor;
  private int clearColor;
  private static final float[] radialStops;
  private static final float[] linearStops;
  private static final int[] radialColors;
  private static final int[] linearColors;

  public ShadowRenderer()
  {
    this(-16777216);
  }

  public ShadowRenderer(int shadowColor)
  {
    this.shadowPath = new Path();
    this.outlinePaint = new Paint();
    this.paint = new Paint();
    setShadowColor(shadowColor);
    this.outlinePaint.setColor(0);
    this.radialPaint = new Paint(4);
    this.radialPaint.setStyle(Paint.Style.FILL);
    this.linearPaint = new Paint(this.radialPaint);
  }

  public void drawRadialShadow(Canvas canvas, Matrix parentMatrix, RectF bounds, int shadowPx, float startDeg, float sweepDeg)
  {
    // A negative sweep puts the dark color at the rim and skips the wedge path, the outward inset
    // and the clip, so bounds keep their size.
    boolean sweepClockwise = sweepDeg < 0.0F;

    Path shadowPath = this.shadowPath;
    if (sweepClockwise) {
      radialColors[0] = 0;
      radialColors[1] = this.clearColor;
      radialColors[2] = this.midColor;
      radialColors[3] = this.darkColor;
    } else {
      shadowPath.rewind();
      shadowPath.moveTo(bounds.centerX(), bounds.centerY());
      shadowPath.arcTo(bounds, startDeg, sweepDeg);
      shadowPath.close();

      // A negative inset grows bounds by shadowPx on every side; the wedge path above was already
      // built from the original bounds.
      float offset = -shadowPx;
      bounds.inset(offset, offset);

      radialColors[0] = 0;
      radialColors[1] = this.darkColor;
      radialColors[2] = this.midColor;
      radialColors[3] = this.clearColor;
    }

    float radius = bounds.width() / 2.0F;
    if (radius <= 0.0F) {
      return;
    }
    // Example: original width 100 and shadowPx 10 give width 120, radius 60, stop 1 at 1 - 10/60 ≈
    // 0.833 and stop 2 halfway to the edge at ≈ 0.917.
    float shadowRelativePosition = 1.0F - shadowPx / radius;
    radialStops[1] = shadowRelativePosition;
    radialStops[2] = shadowRelativePosition + (1.0F - shadowRelativePosition) / 2.0F;
    RadialGradient shadowShader = new RadialGradient(bounds.centerX(), bounds.centerY(), radius, radialColors, radialStops, Shader.TileMode.CLAMP);
    this.radialPaint.setShader(shadowShader);

    canvas.save();
    canvas.concat(parentMatrix);
    // The gradient is a circle with a width-based radius; y is scaled by height/width until
    // restore.
    canvas.scale(1.0F, bounds.height() / bounds.width());
    if (!sweepClockwise) {
      // Excludes the original wedge, so the shadow shows only in the ring outside it.
      canvas.clipPath(shadowPath, Region.Op.DIFFERENCE);
      canvas.drawPath(shadowPath, this.outlinePaint);
    }

    canvas.drawArc(bounds, startDeg, sweepDeg, true, this.radialPaint);
    canvas.restore();
  }

  public void drawLinearShadow(Canvas canvas, Matrix parentMatrix, RectF bounds, int shadowPx)
  {
    // The bottom grows by shadowPx and the rect shifts up by the same amount, so only the top
    // moves. Example: top 50, bottom 60 and shadowPx 8 give top 42, bottom 60.
    bounds.bottom += shadowPx;
    bounds.offset(0.0F, -shadowPx);

    linearColors[0] = this.clearColor;
    linearColors[1] = this.midColor;
    linearColors[2] = this.darkColor;

    Shader shader = new LinearGradient(bounds.left, bounds.top, bounds.left, bounds.bottom, linearColors, linearStops, Shader.TileMode.CLAMP);

    this.linearPaint.setShader(shader);

    canvas.save();
    canvas.concat(parentMatrix);
    canvas.drawRect(bounds, this.linearPaint);
    canvas.restore();
  }

  public Paint getPaint()
  {
    return this.paint;
  }

  public void setShadowColor(int shadowColor)
  {
    // Alphas 68, 20 and 0 of 255 keep the RGB of shadowColor.
    this.darkColor = ColorUtils.setAlphaComponent(shadowColor, 68);
    this.midColor = ColorUtils.setAlphaComponent(shadowColor, 20);
    this.clearColor = ColorUtils.setAlphaComponent(shadowColor, 0);
    this.paint.setColor(this.darkColor);
  }

  static
  {
    radialStops = new float[] { 0.0F, 0.0F, 0.5F, 1.0F };
    linearStops = new float[] { 0.0F, 0.5F, 1.0F };
    radialColors = new int[4];
    linearColors = new int[3];
  }
}
