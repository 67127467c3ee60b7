/*
 * Turns one JSON object into an edition: a title, a product id, a language code, a release date
 * and a list of EditionItem entries, each pointing at a PDF place group, a PDF document or both.
 * The JSON does not carry the edition's own issue and group. resolveElements fills them in from a
 * PdfPlaces lookup, taking the first element that resolves to both. getIssue and getGroup run that
 * resolution lazily against the current session, and EditionCatalog reads the fields directly.
 */
package app.magazine.group;

import com.obnomex.p4p.core.App;

import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.obnomex.paylib.SkuItem;
import com.obnomex.util.GmtDateFormat;

public class Edition {

	/* SORTER ---------------------------------------- */

	public static Comparator<Edition> titleComparator = new Comparator() {
		@Override
		public int compare( Object lhs, Object rhs ) {
			// Orders by title with a Collator for the default locale, so case and accents follow
			// locale rules rather than raw char codes; a new Collator is fetched on every
			// comparison.
			Edition leftEdition = (Edition)lhs;
			Edition rightEdition  = (Edition)rhs;
			Collator col = Collator.getInstance();
			return col.compare( leftEdition.title, rightEdition.title );
		}
	};

	/* VARS -------------------------------------------- */

	protected String coverModified;
	protected String languageCode;
	protected String releaseDateFull;
	protected Date releaseDate;
	protected String title;
	protected String productId;
	protected SkuItem skuDetails;

	protected IssueGroup group;

	protected Issue issue;
	protected int id;
	protected List<EditionItem> elements;
	protected final SimpleDateFormat dateTimeFormat = new GmtDateFormat( "yyyy-MM-dd HH:mm:ss" );
	protected final SimpleDateFormat shortDateFormat = new GmtDateFormat( "dd/MM/yy" );

	/* INIT -------------------------------------------- */

	public Edition( JSONObject jsonObject ) throws JSONException {

		jsonObject.optInt( "available", 0 );
		jsonObject.optInt( "categoryId", -1 );
		jsonObject.optString( "category" );
		@SuppressWarnings("unused")
			String slug = jsonObject.optString( "slug", "" );
		jsonObject.optString( "cover" );

		this.coverModified = jsonObject.optString( "coverModified" );
		try {
			Date coverModifiedDate = this.dateTimeFormat.parse( coverModified );}
		catch ( Throwable e ) {}

		jsonObject.optString( "description" );

		jsonObject.optString( "format" );

		// edition. id
		this.id = jsonObject.optInt( "id", -1 );
		jsonObject.optString( "infoText" );


		this.languageCode = jsonObject.optString("languageCode");



		jsonObject.optString( "language" );
		jsonObject.optInt( "languageId", -1 );
		this.productId = jsonObject.optString( "productId" );
		jsonObject.optString( "publisher" );
		jsonObject.optString( "redAlertText" );

		jsonObject.optString( "release_date" );
		this.releaseDateFull = jsonObject.optString( "release_date_full" );
		// Parsed as dd/MM/yy, so the empty string that optString returns for a missing key, or any
		// malformed text, leaves releaseDate at the epoch (0 ms) instead of null.
		try { this.releaseDate = this.shortDateFormat.parse( this.releaseDateFull ); }
		catch ( Throwable e ) { this.releaseDate = new Date( 0l ); }


		this.title = jsonObject.optString( "title" );

		double probePrice = jsonObject.optDouble("", -1 );



		//elements array
		JSONArray Elements = jsonObject.optJSONArray( "elements" );
		if ( Elements != null ) {

			this.elements = new ArrayList<EditionItem>();

			for ( int i = 0; i < Elements.length(); i++ ) {
				JSONObject jsonInnerObject = Elements.getJSONObject( i );

				EditionItem elementxx = new EditionItem( jsonInnerObject );
				elements.add( elementxx );
			}
		}




	}

	/**
	 * With a null lookup it returns the stored list itself; otherwise it returns a new list of the
	 * elements whose references resolve, and it writes the resolved group and issue into each kept
	 * element. An element with pdfPlaceId 5 gets group 5 and that group's latest issue, and a set
	 * pdfDocumentId then replaces the issue with that document. An element is dropped when its
	 * group or document is not found, or when latestSingleIssue is positive but the group has no
	 * latest issue.
	 */
	public List<EditionItem> resolveElements( PdfPlaces pdfplaces ) {

		if( pdfplaces == null ) {
			return elements;
		} else {
			// reset items.
			this.issue = null;

			List<EditionItem> tempLst = new ArrayList<>();

			for ( int i=0; i<this.elements.size(); i++ ){

				EditionItem item = this.elements.get(i);
				boolean validItem = false;

				if( item.pdfPlaceId >= 0 ) {
					item.group = pdfplaces.getGroupById( item.pdfPlaceId );

					if ( item.group == null ) {
						continue;
					}
					// Stored latest single issue, always issue object by issue id
					item.issue = item.group.latestIssue;
					if ( item.latestSingleIssue > 0 && item.issue == null ) {
						continue;
					}
				}
				if( item.pdfDocumentId >= 0 ) {
					item.issue = pdfplaces.getDocumentById( item.pdfDocumentId );
					if ( item.issue == null  ) {
						continue;
					}
				}


				// Since issue was cleared above, the first kept element that has both an issue and
				// a group supplies the edition's pair; later elements leave it unchanged.
				if (	( issue == null || group == null ) &&
						item.issue != null && item.group != null ) {
					//store last valid single issue for edition
					// Field in Edition object
					issue = item.issue;
					group = item.group;
				}

				tempLst.add( item );

			}

			return tempLst;
		}
	}

	public String getProductId() {
		return productId;
	}


	/* PUBLIC ---------------------------------------------- */

	public Issue getIssue(){
		// Resolves on first use from the current session; any failure is swallowed, so the result
		// can still be null.
		if ( issue == null ) {
			try { this.resolveElements(App.getInstance().getCurrentAppState().getSession()); }
			catch (Throwable th ) { }
		}
		return issue;
	}

	public IssueGroup getGroup(){
		if ( group == null ) {
			try { this.resolveElements(App.getInstance().getCurrentAppState().getSession()); }
			catch (Throwable th ) { }
		}
		return group;
	}

	public Date getReleaseDate() {
		return releaseDate;
	}
}
