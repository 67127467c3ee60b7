/*
 * Models one published issue: fromJson builds it from server JSON, and toJson writes the same keys
 * back while leaving out values at their defaults. Update and release dates are kept both as raw
 * strings and as Date fields; the getters parse the strings lazily under a lock on the shared
 * static dateTimeFormat and fall back to the epoch. URLs for the issue file, per-page zips and
 * covers are built from the current app config. Product choice looks at the issue's primary
 * product first and then at its group's products. pickNewerVersion compares a server copy and a
 * session copy by their three update times.
 */
package app.magazine.group;

import com.obnomex.p4p.core.App;
import com.obnomex.util.GmtDateFormat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

import app.magazine.util.DateUtils;
import app.storage2.DownloadItem;
import text.util.TextUtils2;

public class Issue {

	/**
	 * May be null after fromJson; getGroup then looks it up by groupId in the current session.
	 */
	protected IssueGroup group;
    protected int issueId = -1;
    protected int groupId = -1;
    protected int parentId = -1;
    /**
     * Size from pdf_size, -1 when unknown; the two zip sizes below use the same -1 convention, and
     * toJson writes them only when non-negative.
     */
    protected long pdfSize = -1l; // NOT Date
    protected long issueZipTabletSize = -1l;
    protected long issueZipPhoneSize = -1l;

    protected List<AboProduct> products = new ArrayList<AboProduct>(1);
    /**
     * When set, getMainProduct returns it without searching the group, and hasAvailableProduct
     * reports its subscription flag.
     */
    protected AboProduct primaryProduct = null;
    /**
     * Memo for getMainProduct, filled on the first call whatever availableOnly was; a null result
     * is not memoised, so that case searches again.
     */
    protected AboProduct cachedProduct = null;

    protected Date releaseDate;
    protected String releaseDateFull;
    protected long mediaSize;
    protected String compression;
    protected Date mediaJsonUpdateDate;
    protected String mediaJsonUpdate;
    protected Date mediaUpdateDate;
    protected String mediaUpdate;
    protected Date pdfUpdateDate;
    protected String pdfUpdate;
    protected int year;
    protected int month;
    protected int pages = 0;
    protected int pageByPage = 0;
    protected HashMap<String, String> properties = new HashMap<String, String>(1);

    protected String displayName;
    protected String fileType;
    protected String issueZip;
    protected String issueZipPhone;
    protected String issueZipTablet;
    protected String issueZips;
    protected int akamai = 0;
    protected int hidden = 0;
    protected String cover = "";
    protected String tags = "";
	protected String issueText;
	protected Date cachedDate;
	protected boolean hasMedia;

    /**
     * True for issues built by fromJson; pickNewerVersion uses it to decide whether this object is
     * the server copy or the local one.
     */
    protected boolean fromJsonFlag = false;

    /**
     * Matches the page-1 zip name that getPageFileUrl produces, with or without a query string:
     * "x.1.zip" and "x.1.zip?a=b" match, "x.zip" does not.
     */
    public static boolean isZipFileName( String fileName ) {
        return fileName != null && ( fileName.endsWith(".1.zip") || fileName.contains(".1.zip?") );
    }

    Issue( IssueGroup group ) {

        this.group = group;

    }

    Issue(){

    }

    /**
     * The keys id, groupId, release_date_full_ts, pdf_update_ts, pages and akamai are required,
     * and any exception while reading returns null instead of a partly filled issue. Products that
     * AboProduct.fromJson turns into null are left out.
     */
    public static Issue fromJson( JSONObject jsonObject ) {
        Issue issue = new Issue();
        issue.fromJsonFlag = true;
        try {
            issue.issueId = jsonObject.getInt("id");
            issue.groupId = jsonObject.getInt("groupId");
            issue.pdfSize = jsonObject.optLong("pdf_size", -1L);
            issue.parentId = jsonObject.optInt("parentId", -1);

            issue.mediaSize = jsonObject.optLong("media_size", 0);

            JSONArray productsArray = jsonObject.optJSONArray("products");
            if (productsArray != null && productsArray.length() > 0) {
                for (int i = 0; i < productsArray.length(); i++) {

                    JSONObject productJson = productsArray.getJSONObject(i);
                    AboProduct product = AboProduct.fromJson(productJson, issue);
                    if (product != null ) {
                        issue.products.add(product);
                    }
                }
            }


            issue.fileType = jsonObject.optString("filetype", "pdf");
            issue.releaseDateFull = jsonObject.optString("release_date_full");
			// Timestamps arrive in seconds: 1700000000 becomes 1700000000000 ms.
			issue.releaseDate = new Date( jsonObject.getLong("release_date_full_ts") * 1000L );

            issue.compression = jsonObject.optString("compression", "zip");
            issue.issueZip = jsonObject.optString("issue_zip");

            issue.displayName = jsonObject.optString("name", null);

            issue.pdfUpdate = jsonObject.optString("pdf_update", null);
			issue.pdfUpdateDate = new Date( jsonObject.getLong("pdf_update_ts") * 1000L );

                // media_json_update_gmt is a GMT timestamp in seconds,
                // media_json_update may be a timestamp or a date string
            if (jsonObject.has("media_json_update_gmt")) {
                issue.mediaJsonUpdateDate = new Date(1000* jsonObject.optLong("media_json_update_gmt"));
            } else {
                // Without the gmt key, a numeric media_json_update is taken as seconds, formatted
                // as yyyy-MM-dd HH:mm:ss text and parsed back into mediaJsonUpdateDate through the
                // getter; a non-numeric string gives 0 from optLong and skips this step.
                Date mediaJsonDate = new Date(1000* jsonObject.optLong("media_json_update"));
                if (mediaJsonDate.getTime() != 0) {
                    issue.mediaJsonUpdate = new GmtDateFormat("yyyy-MM-dd HH:mm:ss").format(
                            mediaJsonDate);
                    issue.getMediaJsonUpdate();
                }
            }
            // If no usable date came out, the raw string is kept and the date cleared, so
            // getMediaJsonUpdate parses it on demand and falls back to the epoch if it cannot.
            if (issue.mediaJsonUpdateDate == null || issue.mediaJsonUpdateDate.getTime() == 0l) {
                issue.mediaJsonUpdate = jsonObject.optString("media_json_update", null);
                issue.mediaJsonUpdateDate = null;
            }

            // Same handling as for media_json_update, applied to media_update.
            if ( jsonObject.has("media_update_gmt")) {
                issue.mediaUpdateDate = new Date( 1000 * jsonObject.optLong("media_update_gmt") );
            } else {
                Date mediaDate = new Date( 1000 * jsonObject.optLong("media_update") );
                if ( mediaDate.getTime() != 0 ) {
                    issue.mediaUpdate = new GmtDateFormat( "yyyy-MM-dd HH:mm:ss" ).format( mediaDate );
                    issue.getMediaUpdate();
                }
            }
            if (issue.mediaUpdateDate == null || issue.mediaUpdateDate.getTime() == 0l) {
                issue.mediaUpdate = jsonObject.optString("media_update", null);
                issue.mediaUpdateDate = null;
            }

            issue.year = jsonObject.optInt("year");
            issue.month = jsonObject.optInt("month");
            issue.pages = jsonObject.getInt("pages");
            issue.pageByPage = jsonObject.optInt("pageByPage", 0);
			issue.hasMedia = jsonObject.optBoolean("hasMedia", true);
            issue.akamai = jsonObject.getInt("akamai");
            issue.hidden = jsonObject.optInt("hidden", 0);

            JSONObject propertiesJSON = jsonObject.optJSONObject("properties");
            Iterator<String> keys = propertiesJSON.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                issue.properties.put(key, propertiesJSON.getString(key));
            }

            /* --- */

            issue.cover = jsonObject.optString("cover", issue.cover);
            // Optional keys default to the field's current value, so a missing issue_zip_phone
            // stays null and a missing size stays -1; toJson then skips both.
            issue.issueZipPhone = jsonObject.optString("issue_zip_phone", issue.issueZipPhone);
            issue.issueZipPhoneSize = jsonObject.optLong("issue_zip_phone_size", issue.issueZipPhoneSize);

            issue.issueZipTablet = jsonObject.optString("issue_zip_tablet", issue.issueZipTablet);
            issue.issueZipTabletSize = jsonObject.optLong("issue_zip_tablet_size", issue.issueZipTabletSize);

            issue.issueZips = jsonObject.optString("issue_zips", issue.issueZips);
            issue.tags = jsonObject.optString("tags", "");
			issue.issueText = jsonObject.optString("issue", "");

            /* --- */

        } catch (Throwable e) {
            issue = null;
        }

        return issue;

    }

    /**
     * Gives a URL only when akamai is 1 and the config has a base URL, in the form base +
     * published/company/{company}/pdfplace/{group}/files/{issue}/{file name}; otherwise null.
     */
    public String getPublishedUrl() {
        App app = App.getInstance();
        AppConfig cfg = app.getCurrentAppState().getConfig();
        String url = cfg.getAkamaiUrl();
        if( isAkamaiHosted() && url != null ) {
            return TextUtils2
                    .startBuilder(url)
                    .append( String.format("published/company/%d/pdfplace/%d/files/%d/%s",
                            cfg.getCompanyId(),
                            groupId,
                            issueId,
                            getFileName()
                    )).toString();
        } else
            return null;
    }

    public String getZipNameTemplate() {
        String fileName = getFileName();
        App app = App.getInstance();
        // Drops the last four characters and inserts a %s slot, so "123.zip" becomes "123.%s.zip".
        // The name is a format argument, so its %s survives the outer String.format and
        // getPageFileUrl fills it later. The file name must be at least four characters long.
        fileName = fileName.substring(0,fileName.length()-4) + ".%s.zip";
        return String.format( app.getCurrentAppState().getConfig().getPdfPlacesUrlPattern(),
                getGroupId(),
                getId(),
                fileName
                );
    }

    public String getFileUrl() {
        App app = App.getInstance();
        return String.format(app.getCurrentAppState().getConfig().getPdfPlacesUrlPattern(),
                getGroupId(),
                getId(),
                getFileName()
        );
    }

    /**
     * Fills the page slot: page 3 of "123.zip" ends in "123.3.zip".
     */
    public String getPageFileUrl( int pageNo ) {
        return String.format( getZipNameTemplate(), Integer.toString(pageNo ));
    }

    /* PUBLIC */

    public DownloadItem getDownloadItem(){
        return App.getInstance().getDownloadStore().getPreviewEntry(this);
    }

    public String getPreviewZipName() {
        return  Integer.toString( issueId ) + ".preview.zip";
    }

    /**
     * A stored dd/MM/yy string is parsed, and an unparsable one becomes the epoch with the string
     * rewritten to match. Without a string, the parent issue's date is used when parentId is set.
     * With neither, null is returned and nothing is cached.
     */
    public Date getReleaseDate() {

        if ( releaseDate == null ) {

            if ( releaseDateFull != null ) {
                try {
                    releaseDate = shortDateFormat.parse(releaseDateFull);
                } catch (Throwable e) {
                    releaseDate = new Date(0l);
                    releaseDateFull = shortDateFormat.format(releaseDate);
                }
            } else {

                if ( parentId >= 0 ) {
                    try {
                        // Goes through the group's parent; if the group, its parent or the parent
                        // issue is missing, the exception leads to the epoch fallback.
                        Issue parentIssue = this.group.parent.findIssueById( parentId );
                        releaseDate = parentIssue.getReleaseDate();
                        releaseDateFull = parentIssue.getReleaseDateFullString();
                    } catch (Throwable e) {
                        releaseDate = new Date(0l);
                        releaseDateFull = shortDateFormat.format(releaseDate);
                    }
                }
            }
        }

        return releaseDate;

    }

    /**
     * Takes the parent's raw fields rather than its getters, so a parent with an unresolved date
     * passes on null. Any failure, including a missing group or parent, sets the epoch. Once
     * releaseDate is set, the stored string is returned as is.
     */
    public String getReleaseDateFullString() {

        if ( releaseDate == null ) {

            try {
                Issue parentIssue = this.group.parent.findIssueById( parentId );
                releaseDate = parentIssue.releaseDate;
                releaseDateFull = parentIssue.releaseDateFull;
            } catch (Throwable e) {
                releaseDate = new Date(0l);
                releaseDateFull = shortDateFormat.format(releaseDate);
            }
        }

        return releaseDateFull;

    }

    /**
     * Tries in order the memoised product, then the primary product, then the newest dated type-2
     * product of the group matching the release day, and finally the group-wide fallback chosen
     * once per group.
     */
    public AboProduct getMainProduct( boolean availableOnly) {

        if( cachedProduct != null ) {
            return cachedProduct;
        }

        if( primaryProduct != null ) {
            cachedProduct = primaryProduct;
            return primaryProduct;
        }

        List<AboProduct> products = this.group.products;

        // subFix is the release day as yyyy_MM_dd, and issuePattern is that same text with .*
        // before and after, so a product id passes when it contains the day text anywhere.
        String issuePattern = fileDatePattern.format( getReleaseDate() );
        String subFix = fileDateFormat.format( getReleaseDate() );

        // Walks from the end of the list, so a later product wins over an earlier one for the same
        // day.
        for( int i = products.size() ; --i >= 0 ; ) {

            AboProduct product = products.get( i );
            if ( ! availableOnly || product.isAvailable() ) {

                if (product.type == 2
                        && product.productId.contains(subFix)
                        && product.productId.matches(issuePattern)
                        ) {
                    this.cachedProduct = product;
                    return product;
                }

            }

        }

        // Runs once per group, guarded by its loaded flag: it picks the first available type-2
        // product whose id carries no yyyy_MM_dd date and stores it on the group, where every
        // issue of that group reuses it.
        if ( ! this.group.loaded ) {

            for (int i = 0; i < this.group.products.size(); i++) {

                AboProduct product = this.group.products.get(i);
                if (product.type == 2 && product.isAvailable()) {
                    if (!product.productId.matches(fileNamePattern)) {
                        this.group.selectedProduct = product;
                        break;
                    }
                }

            }

            this.group.loaded = true;
        }

        this.cachedProduct = this.group.selectedProduct;
        return this.cachedProduct;

    }

    /**
     * Returns a fresh copy, so a caller can change the list without touching the issue's products.
     */
    public List<AboProduct> getProducts() {
        List<AboProduct> list= new ArrayList<AboProduct>(  );
        if( products != null )
            for(AboProduct prod : products )
                list.add(prod);
        return list;
    }

    public String getTags() {
        return tags;
    }

    /**
     * Pairs the server copy with the session copy, whichever side this object is, then compares
     * the pdf update, the media JSON update and the media update times in that order; the first
     * difference decides. With a server pdf time of 2000 ms against a local 1000 ms, the server
     * copy is returned. Equal times, a missing copy or any exception give null.
     */
    public Issue pickNewerVersion() {
        try {
            Issue serverIssue = null;
            Issue localIssue = null;
            if (fromJsonFlag) {
                serverIssue = this;
            } else {
                serverIssue = App.getInstance().getStatsManager().getState().getIssue(issueId);
            }
            if (fromJsonFlag) {
                localIssue = App.getInstance().getCurrentAppState().getSession().getDocumentById(issueId);
            } else {
                localIssue = this;
            }

            if( localIssue == null || serverIssue == null ) {
                return null;
            }

            long du = 0;

            du = serverIssue.getPdfUpdateDate().getTime() - localIssue.getPdfUpdateDate().getTime();
            if ( du > 0 ) return serverIssue;
            if ( du < 0 ) return localIssue;

            du = serverIssue.getMediaJsonUpdate().getTime() - localIssue.getMediaJsonUpdate().getTime();
            if (du > 0) return serverIssue;
            if( du < 0 ) return localIssue;

            du = serverIssue.getMediaUpdate().getTime() - localIssue.getMediaUpdate().getTime();
            if (du>0) return serverIssue;
            if (du<0) return localIssue;

        } catch (Throwable th) {

        }
        return null;
    }

    /**
     * True only when a primary product exists and is a subscription.
     */
    public boolean hasAvailableProduct() {
        return primaryProduct == null ? false : primaryProduct.isSubscription();

    }

    /*
     * Returns if this is current issue
     */
    public boolean isCurrentIssue () {
    	// Compares issue ids with the group's latest issue; a group without a latest issue means
    	// no current issue.
    	if (group.latestIssue == null) { return false; }
    	return group.latestIssue.issueId == issueId;
    }

    public boolean isAkamaiHosted() {
        return akamai == 1;
    }

    public boolean isHtml() {
        return fileType.equals("html");
    }

    /**
     * Writes dates back as seconds and always writes the media_json_update_gmt and
     * media_update_gmt keys, so a re-read takes the gmt branches of fromJson. It leaves out keys
     * at their defaults: filetype pdf, compression zip, pageByPage 0, hasMedia true, hidden 0, and
     * a negative parentId or size. Any exception, such as a null release date, returns null.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", issueId);
            json.put("groupId", groupId);
            json.put("pdf_size", pdfSize);
            if (parentId >= 0) {
                json.put("parentId", parentId);
            }
            json.put("media_size", mediaSize);

            int len = products.size();

            if (len > 0) {
                JSONArray productsArray = new JSONArray();
                for (int i = 0; i < len; i++) {
                    AboProduct product = products.get(i);
                    productsArray.put(product.toJson());
                }
                json.put("products", productsArray);
            }

            if (!fileType.equals("pdf")) {
                json.put("filetype", fileType);
            }
            json.put("release_date_full", releaseDateFull);
            json.put("release_date_full_ts", getReleaseDate().getTime() / 1000l);
            if (!compression.equals("zip")) {
                json.put("compression", compression);
            }
            json.put("issue_zip", issueZip);

            if (displayName != null) {
                json.put("name", displayName);
            }

            json.put("pdf_update", pdfUpdate);
            json.put("pdf_update_ts", getPdfUpdateDate().getTime() / 1000l);
            json.put("media_json_update_gmt", getMediaJsonUpdate().getTime() / 1000);
            json.put("media_update_gmt", getMediaUpdate().getTime() / 1000);
            json.put("year", year);
            json.put("month", month);
            json.put("pages", pages);

            if (pageByPage != 0) {
                json.put("pageByPage", pageByPage);
            }
            
            if ( ! hasMedia ) {
            	json.put("hasMedia",hasMedia);
            }

            json.put("akamai", akamai);
            if (hidden != 0) {
                json.put("hidden", hidden);
            }

            json.put("properties", new JSONObject( properties ));


            if (cover != null && cover.length() > 0) {
                json.put("cover", cover);
            }
            if (issueZipPhone != null) {
                json.put("issue_zip_phone", issueZipPhone);
            }
            if( issueZipPhoneSize >= 0 ) {
            	json.put("issue_zip_phone_size", issueZipPhoneSize);
            }
            if (issueZipTablet != null) {
                json.put("issue_zip_tablet", issueZipTablet);
            }
            if( issueZipTabletSize >= 0 ) {
            	json.put("issue_zip_tablet_size", issueZipTabletSize);
            }
            if (issueZips != null) {
                json.put("issue_zips", issueZips);
            }
            if (tags != null) {
                json.put("tags", tags);
            }
			if( issueText != null ) {
				json.put("issue", issueText);
			}
        } catch (Throwable e) {
            json = null;
        }
        return json;

    }

    /**
     * Splits the root group's products once and caches both lists on the root. The visible list
     * holds products with a subscriptionPeriod above 1, or 0 with a probe product id, and the
     * available ones among them go into a second list. Availability is judged only at that first
     * call, and if the root has no products list the result is null.
     */
    public List<AboProduct> getFilteredProducts(boolean availableOnly) {
        IssueGroup root = this.getGroup().getRootGroup();

        if ( root.visibleProducts == null && root.products != null ) {
            root.visibleProducts = new ArrayList<AboProduct>();
            root.extraProducts = new ArrayList<AboProduct>();
            for (AboProduct product : root.products) {
                if (product.subscriptionPeriod > 1
                        || (product.subscriptionPeriod == 0 && AboProduct.isProbeProduct(product.productId))) {
                    root.visibleProducts.add(product);
                    if (product.isAvailable()){
                        root.extraProducts.add(product);
                    }
                }
            }
        }

        return availableOnly ? root.extraProducts : root.visibleProducts;
    }

    /**
     * A non-empty cover from the JSON wins; otherwise the config builds the cover URL from the
     * group and issue ids.
     */
    public String getCoverUrl( boolean imageOnly ) {

        if( cover != null && cover.length() > 0 ) {
            return cover;
        } else {
            return App.getInstance().getCurrentAppState().getConfig().getCoverImageUrl(imageOnly, groupId, issueId);
        }

    }

    /**
     * Milliseconds as text, or empty while pdfUpdateDate has not been set or parsed yet.
     */
    public String getPdfUpdateTimestamp() {
        if (pdfUpdateDate != null) {
            return Long.toString(pdfUpdateDate.getTime());
        }
        return "";
    }

    public DownloadItem getPreviewItem() {
        return App.getInstance().getDownloadStore().getIssueEntry(this);
    }

    /* GETTERS AND SETTERS */

    public String getIdString() {
        return Integer.toString(issueId);
    }

    /**
     * Sums the three update times in milliseconds, parsing them first if needed, so a change in
     * any of them changes the key; 1000 + 2000 + 0 gives "3000".
     */
    public String getVersionKey() {
        long lastUpdate = getPdfUpdateDate().getTime();
        lastUpdate += getMediaJsonUpdate().getTime();
        lastUpdate += getMediaUpdate().getTime();

        return Long.toString(lastUpdate);
    }

    public String getFileType() {
        return fileType;
    }

    public boolean hasMedia() {
		return hasMedia;
	}

	public boolean isPageByPage() { return pageByPage == 1; }

    /**
     * Looks the group up by groupId in the session on first use, only when an app state exists,
     * and keeps the result.
     */
    public IssueGroup getGroup() {

        if ( group == null && App.getInstance().getCurrentAppState() != null )
            group = App.getInstance().getCurrentAppState().getSession().getGroupById( groupId );

        return group;
    }

    public int getGroupId() {
        return groupId;
    }

    public int getId() {
        return issueId;

    }

    /**
     * Throws NullPointerException when the app has no download cache; otherwise the name is the
     * issue_zip value.
     */
    public String getFileName() {
        Objects.requireNonNull(App.getInstance().getDownloadCache());
        return getIssueZipName();
    }

    public String getIssueZipName() {
        return issueZip;
    }

    /**
     * Parses the yyyy-MM-dd HH:mm:ss text on first use; null or unparsable text becomes the epoch,
     * which is cached, so parsing is not retried. The lock on the shared static formatter is
     * needed because a SimpleDateFormat instance keeps parse state and is not safe across threads.
     */
    public Date getMediaJsonUpdate() {

		if( mediaJsonUpdateDate == null ) {
			synchronized( dateTimeFormat ) {
				try {
					mediaJsonUpdateDate = dateTimeFormat.parse( mediaJsonUpdate );
				} catch( Throwable e ) {
					mediaJsonUpdateDate = new Date( 0l );
				}
			}
		}

        return mediaJsonUpdateDate;

    }

    /**
     * Same lazy parse as getMediaJsonUpdate, for mediaUpdate.
     */
    public Date getMediaUpdate() {

		if( mediaUpdateDate == null ) {
			synchronized( dateTimeFormat ) {
				try {
					mediaUpdateDate = dateTimeFormat.parse( mediaUpdate );
				} catch( Throwable e ) {
					mediaUpdateDate = new Date( 0l );
				}
			}
		}

        return mediaUpdateDate;

    }

    /**
     * Falls back to the group's name when the JSON had no name.
     */
    public String getTitle() {
        return displayName == null ? group.groupName : displayName;
    }

    public int getPages() {

        return pages;

    }

    public int getParentId() {
        return parentId;
    }

    /**
     * Gives the parent's id for a sub-issue and the issue's own id otherwise.
     */
    public int getRootId() {
        return parentId < 0 ? issueId : parentId;
    }

    /**
     * Like getPublishedUrl, but it ends with the per-page template name.%s.zip instead of the
     * plain file name.
     */
    public String getPublishedPdfUrl() {
        App app = App.getInstance();
        AppConfig cfg = app.getCurrentAppState().getConfig();
        String url = cfg.getAkamaiUrl();
        if( isAkamaiHosted() && url != null ) {

            String fileName = getFileName();
            fileName = fileName.substring(0,fileName.length()-4) + ".%s.zip";
            return TextUtils2
                    .startBuilder(url)
                    .append( String.format("published/company/%d/pdfplace/%d/files/%d/%s",
                            cfg.getCompanyId(),
                            groupId,
                            issueId,
                            fileName
                    )).toString();
        } else
            return null;

    }

    public String getPreviewUrl() {
        App app = App.getInstance();
        return String.format(app.getCurrentAppState().getConfig().getPdfPlacesUrlPattern(),
                getGroupId(),
                getId(),
                TextUtils2.appendAndBuild(new StringBuilder(), issueZip, ".preview.zip")
        );

    }

    public long getPdfSizeOrThrow() {
        Objects.requireNonNull(App.getInstance().getDownloadCache());
        return getPdfSize();
    }

    public long getPdfSize() {
        return pdfSize;
    }

    public Date getPdfUpdateDate() {

		if( pdfUpdateDate == null ) {
			synchronized( dateTimeFormat ) {
				try {
					pdfUpdateDate = dateTimeFormat.parse( pdfUpdate );
				} catch( Throwable e ) {
					pdfUpdateDate = new Date( 0l );
				}
			}
		}

        return pdfUpdateDate;

    }

    /* STATIC */

	private static SimpleDateFormat dateTimeFormat = new GmtDateFormat( "yyyy-MM-dd HH:mm:ss" );

    public static final SimpleDateFormat fileDateFormat = new GmtDateFormat("yyyy_MM_dd");
    /**
     * Letters are date fields and .* is literal text, so formatting gives the day wrapped in .*
     * for use as a regex.
     */
    public static final SimpleDateFormat fileDatePattern = new GmtDateFormat(".*yyyy_MM_dd.*");
    /**
     * Replaces each y, M and d with [0-9], giving .*[0-9][0-9][0-9][0-9]_[0-9][0-9]_[0-9][0-9].*,
     * which matches any id that carries a yyyy_MM_dd date.
     */
    public static final String fileNamePattern = ".*yyyy_MM_dd.*".replace("y", "[0-9]").replace("M", "[0-9]").replace("d", "[0-9]");
	protected static SimpleDateFormat shortDateFormat	= new GmtDateFormat( "dd/MM/yy" );

    static {
        DateUtils.init();
    }
}
