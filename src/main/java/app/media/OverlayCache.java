/*
 * Holds process-wide media helpers: one instance that loads icon overlay definitions on first
 * lookup and caches a placeholder bitmap, plus a static loader that turns a directory's media
 * index into a PageMediaList. init must run before getInstance, which otherwise returns null, and
 * it places the icon directory in an "icons" folder beside the given index file.
 */
package app.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obnomex.p4p.core.App;
import com.obnomex.util.FontLoader;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class OverlayCache {
	/**
	 * Set only by init; each init call replaces it, dropping any loaded icons and placeholder.
	 */
	private static OverlayCache instance;
	private Bitmap placeholder;
	private HashMap<String, IconOverlay> icons = null;
	private HashMap<String, IconOverlay> retinaIcons = null;
	private File iconDir;


	public static OverlayCache getInstance(){
		return instance;
	}

	public static void init(File indexFile){

		instance = new OverlayCache();
		File dir = indexFile.getParentFile();
		instance.iconDir = new File(dir, "icons");
	}

    /**
     * Load the media list file from the given directory, returning null on failure.
     */
    public static PageMediaList loadMediaList(File dir) {
        PageMediaList result = null;
        try {
            File index = new File(dir, "media.json");
            String indexDataStr = FontLoader.readText(index);
            // When readText gives null, an empty object is used instead, so getPageMedia later
            // finds no page arrays rather than failing here.
            if (indexDataStr == null) {
                indexDataStr = "{}";
            }
            PageMediaList mediaList = new PageMediaList();
            mediaList.mediaJson = new JSONObject(indexDataStr);
            mediaList.mediaDir = dir;
            result = mediaList;
        } catch (Throwable e) {
        }
        return result;
    }

	public Bitmap getPlaceholder(int resId) {
		// The first decoded bitmap is kept and returned on every later call, whatever resId that
		// call passes.
		if (placeholder == null) {
			placeholder = BitmapFactory.decodeResource(App.getInstance().getResources(), resId);
		}
		return placeholder;
	}

	/**
	 * Load (if necessary) and return icon overlay matching the given type and density, returning null
	 * if no overlay exists for the given type/density combination
	 * @return the matching icon or null
	 */
	public IconOverlay getIcon(String type, boolean retina) {
		try {
			// Both maps are filled in one pass over icons.json: definitions with density 2 go to
			// retinaIcons and all others to icons, and a later definition for the same media type
			// replaces an earlier one.
			if (icons == null || retinaIcons == null) {
				icons = new HashMap<String, IconOverlay>();		
				retinaIcons = new HashMap<String, IconOverlay>();
				File metaIconFile = new File(iconDir, "icons.json");
				String json = FontLoader.readText(metaIconFile);
				JSONArray defs = new JSONArray(json);
				for (int i=0; i < defs.length(); i++) {
					JSONObject def = defs.getJSONObject(i);
					IconOverlay overlay = new IconOverlay(def, iconDir);
					if (overlay.getDensity() == 2) {
						retinaIcons.put(overlay.getType(), overlay);
					} else {
						icons.put(overlay.getType(), overlay);
					}
				}
			}
			if (retina) {
				return retinaIcons.get(type);
			} else {
				return icons.get(type);
			}
		} catch (Throwable e) {
		}
		return null;
	}
}
