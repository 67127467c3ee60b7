/*
 * Parses a JSON array of edition objects into Edition instances, kept both in load order and
 * grouped by language code, and answers lookups by numeric id or by product id. An entry that
 * fails to parse is skipped and the loop continues.
 */
package app.magazine.group;

import com.obnomex.p4p.core.JsonArrayParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EditionCatalog extends JsonArrayParser {

    /* VARS -------------------------- */
    protected List<Edition> editions;
    protected Map<String,List<Edition>> editionsByLanguage;


    /* INIT -------------------------- */

    public EditionCatalog() {
        super();
        editions = new ArrayList<>();
        editionsByLanguage = new HashMap<>();
    }

    @Override
	public void readData( long pageId, InputStream inputStream) throws IOException, JSONException {
        // The parent's parsing runs first, and the loop then walks the inherited jsonArray;
        // repeated calls append to the existing lists rather than replacing them.
        super.readData(pageId, inputStream);

        jsonArray.toString();


		for( int i = 0 ; i < jsonArray.length() ; i++ ) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                Edition edition = new Edition( jsonObject );
                editions.add(edition);

                // An edition without a languageCode key lands under the empty string, because
                // optString returns "" for a missing key.
                List<Edition> l = editionsByLanguage.get( edition.languageCode );
                if( l == null ) {
                    l = new ArrayList<Edition>();
                    editionsByLanguage.put( edition.languageCode, l );
                }
                l.add(edition);

            } catch(Throwable th ) {

            }

        }

    }


    public Edition getEditionById( int id){

        for (int i = 0; i < editions.size(); i ++){

            if (editions.get(i).id == id)
            {
                return editions.get( i );
            }
        }
        return null;
    }

	
	
	
	/**
	 * Returns the first edition in load order whose own productId matches, ignoring case; with
	 * useSubItems an edition also matches when any of its elements has that productId, and this is
	 * checked per edition before moving on. A null productId gives null.
	 */
	public Edition findEdition( String productId, boolean useSubItems ) {
		
		if( productId == null )
			return null;
	
		
		for(int i = 0 ; i < editions.size() ; i++ ) {
			
			Edition edition = editions.get(i);
			
			if( productId.equalsIgnoreCase( edition.productId ) ) {
				return edition;
			}
	
			if( useSubItems && edition.elements != null ) {
				for( EditionItem item : edition.elements ) {
					if( productId.equalsIgnoreCase( item.productId ) ) {
						return edition;
					}					
				}				
			}
			
		}
		
		return null;
		
	}

	
	
	
	
}
