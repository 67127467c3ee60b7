package app.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import app.util.EnumUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overlay icon for a media type, read from an icon definition.
 */
public class IconOverlay {
	private int density; // 1 = standard, 2 = retina
	private String type;
	private int position; // 1 = center, 2 = top left, 3 = top right, 4 = bottom left, 5 = bottom right
	private File iconFile;
	private Bitmap icon;

	public IconOverlay(JSONObject definition, File iconDir) throws JSONException {
		type = definition.getString("media_type");
		String resolution = definition.has("resolution") ? definition.getString("resolution"): "Standard";
		if ("Retina".equalsIgnoreCase(resolution)) {
			density = 2;
		} else {
			density = 1;
		}
		String posId;
		if (definition.has("position")) {
			posId = definition.getString("position");
		} else {
			posId = "center";
		}
		// A missing position means center; an unrecognised string leaves position at 0.
		if (posId.equals("center")) {
			position = 1;
		} else if (posId.equals("top-left")) {
			position = 2;
		} else if (posId.equals("top-right")) {
			position = 3;
		} else if (posId.equals("bottom-left")) {
			position = 4;
		} else if (posId.equals("bottom-right")) {
			position = 5;
		}		
		String iconFileName = definition.has("icon") ? definition.getString("icon") : null;			 
		iconFile = iconFileName != null ? new File(iconDir, iconFileName) : null;		
	}
	
	/**
	 * Draw the icon on the given canvas within the given bounds, at the configured position.
	 * @return true if an icon was drawn, false if no icon was available
	 */
	public boolean draw(Canvas canvas, RectF bounds, float scale) {
		// Decoded lazily on first draw. A failed decode leaves icon null, so decoding is retried
		// on every draw.
		if (icon == null && iconFile != null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Retina icons are tagged with twice the standard density.
			options.inDensity = (density == 1) ? 132: 264;
			icon = BitmapFactory.decodeFile(iconFile.getAbsolutePath(), options); // return null on error...
		}
		if (icon != null) {
			Rect src = new Rect(0, 0, icon.getWidth(), icon.getHeight());
			// Drawn size is the bitmap size times scale; a 40 px icon at 1.5 becomes 60 px.
			int iconWidth = (int) (src.width() * scale);
			int iconHeight = (int) (src.height() * scale);
			int bl = (int) bounds.left;
			int bt = (int) bounds.top;
			// Case 0 centers, 1 keeps the top-left corner, 2 aligns right, 3 aligns bottom and 4
			// aligns bottom right. A 200-wide bounds with a 60 px icon centers at left + 70.
			switch (EnumUtils.ordinal(position)) {
				case 0:
					bl += ((int) bounds.width() / 2) - iconWidth/2;
					bt += ((int) bounds.height() / 2) - iconHeight/2;
					break;

				case 2:
					bl += (int) bounds.width() - iconWidth;
					break;

				case 1:
					break; // nothing to do

				case 4:
					bt += (int) bounds.height() - iconHeight;
					bl += (int) bounds.width() - iconWidth;
					break;

				case 3:
					bt += (int) bounds.height() - iconHeight;
					break;							
			}
			Rect dst = new Rect(bl, bt, bl+iconWidth, bt+iconHeight);
			canvas.drawBitmap(icon, src, dst, null);
			return true;
		}
		return false;
	}

	public String getType() {
		return type;
	}

	public int getDensity() {
		return density;
	}
}
