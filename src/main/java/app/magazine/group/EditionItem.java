/*
 * Holds one element of an edition: the ids of the PDF place and the PDF document it points at, a
 * latestSingleIssue marker and a product id, plus the group and issue that Edition.resolveElements
 * fills in later.
 */
package app.magazine.group;

import org.json.JSONObject;

public class EditionItem {

    /* VARS ---------------------------------------------------- */

    protected IssueGroup group;
    protected Issue issue;

    protected String productId;
    protected int pdfPlaceId;
    protected int pdfDocumentId;
    protected int latestSingleIssue;


    /* INIT ---------------------------------------------------- */

    public EditionItem( JSONObject json ) {

        // A missing numeric key defaults to -1, which resolveElements treats as not set; a missing
        // productId stays null.
        latestSingleIssue = json.optInt( "latestSingleIssue", -1 );
        pdfDocumentId = json.optInt( "pdfDocumentId", -1 );
        pdfPlaceId = json.optInt( "pdfPlaceId", -1 );
        int subscriptionPeriod = json.optInt( "subscriptionPeriod", -1 );

        double webPrice = json.optDouble( "webPrice", -1 );

        productId = json.optString( "productId", null );


    }

    /* PUBLIC --------------------------------------------------- */
    public int getPdfPlaceId() {
        return this.pdfPlaceId;
    }

    public String getProductId() {
        return this.productId;
    }
}
