/*
 * Draws the showcase overlay in three steps. erase fills the whole bitmap with the
 * custom_showcase_bg colour, drawShowcase clears a rectangle the size of the target view centred
 * on the given point, and drawToCanvas copies the result onto the screen canvas. The width and
 * height are read once, in the constructor, so the view must already be laid out: an unmeasured
 * view gives 0 and leaves no hole.
 */
package ui.showcase;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.View;

import com.github.amlcurran.showcaseview.ShowcaseDrawer;
import com.priveria.radiosverige.R;

/**
 * Pinta un hueco rectangular transparente, del tamaño de la vista, sobre el fondo del showcase
 */
public class ShowcaseTarget implements ShowcaseDrawer {

	public final Paint holePaint;
	public final float width;
	public final float height;
    public final RectF rect;

    public final Paint bitmapPaint;
    public final int backgroundColor;

	public ShowcaseTarget(Resources resources, View view) {
		width = view.getWidth();
		height = view.getHeight();

		// CLEAR mode writes transparent pixels whatever the paint colour is, so the rectangle cuts
		// through the background rather than painting over it.
		PorterDuffXfermode clear = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);

		holePaint = new Paint();
		holePaint.setColor(0xFFFFFF);
		holePaint.setAlpha(0);
		holePaint.setXfermode(clear);
		holePaint.setAntiAlias(true);

		backgroundColor = resources.getColor(R.color.custom_showcase_bg);
        bitmapPaint = new Paint();
        rect = new RectF();
	}

	@Override public int getShowcaseWidth() {
		return (int) width;
	}

	@Override public int getShowcaseHeight() {
		return (int) height;
	}

	@Override public float getBlockedRadius() {
		return width;
	}

	@Override public void drawShowcase(Bitmap bitmap, float x, float y, float scaleMultiplier) {
		Canvas bitmapCanvas = new Canvas(bitmap);

        // The rectangle is centred on (x, y): a 200×100 view at (300, 400) clears 200..400
        // horizontally and 350..450 vertically.
        rect.left = x - width / 2;
        rect.right = x + width / 2;
        rect.top = y - height / 2;
        rect.bottom = y + height / 2;

        bitmapCanvas.drawRect(rect, holePaint);
	}

	@Override public void drawToCanvas(Canvas canvas, Bitmap bitmap) {
		canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
	}

	/**
	 * The colour is ignored: erase always fills with custom_showcase_bg.
	 */
	@Override public void setBackgroundColour(int backgroundColour) {

	}

	/**
	 * Resets every pixel, removing any hole left by an earlier drawShowcase.
	 */
	@Override public void erase(Bitmap bitmap) {
		bitmap.eraseColor(backgroundColor);
	}

	@Override public void setShowcaseColour(int color) {
		holePaint.setColor(color);
	}
}
