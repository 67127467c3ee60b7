/*
 * Builds a tree of issue groups from a streamed JSON catalogue, and saves or restores that tree in
 * a versioned binary cache. parseGroup walks one group object key by key. It creates an Issue for
 * each entry of the documents array, registers each one with the shared PdfPlaces, and recurses
 * into nested groups. readFrom and writeTo handle the same fields in a fixed order, and each must
 * mirror the other field for field. A child group shares its parent's product list object and
 * takes over its group properties, so products added anywhere in the tree land in that one list.
 * The lookup methods search a group's issues by id, release date or product name.
 */
package app.magazine.group;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.obnomex.p4p.core.App;
import com.obnomex.util.GmtDateFormat;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A group holding one or multiple issues, parsed from json and cached in a binary stream
 *
 */
public class IssueGroup
{
    /**
     Format: "yyyy-MM-dd HH:mm:ss"
     */
    protected static SimpleDateFormat dateTimeFormat;

    /**
     * Runs once when the class loads. App.getInstance() must already return an instance by then,
     * or class initialization fails on the call made on it.
     */
    static
    {
        App.getInstance().getApplicationContext();
        // This single shared formatter parses groupPicUpdate and lastModifiedText, and it also
        // formats the cached last-modified time back into text, so all three use one pattern.
        dateTimeFormat = new GmtDateFormat("yyyy-MM-dd HH:mm:ss");
        new GmtDateFormat("dd/MM/yy");
    }

    //json
    protected int                      groupId;
    protected String                   groupName;
    protected Date                     lastModifiedDate;
    /**
     * -1 marks a root group. getResolvedId then falls back to groupId, and readFrom and writeTo
     * handle the properties, product and sub group section only while this value is negative.
     */
    protected int                      parentId = -1;
    protected String                   shortName;
    protected String                   fullName;
    /**
     * Set from the first entry of the documents array while parsing. After readFrom it is the
     * issue whose id matches the cached latest id, or null on a fresh group when no issue matches.
     */
    protected Issue                    latestIssue;
    protected Date                     groupPicUpdate;
    /**
     * This default stays when the JSON has no order key, and it is written to and read back from
     * the cache unchanged.
     */
    protected int                      order = 536870911;
    protected String                   languageCode;
    /**
     * isEol treats only the value 1 as set; 0 and any other value read as false.
     */
    protected int                      eol = 0;
    protected int                      hidden = 0;
    /**
     * A child group receives its parent's instance by reference when it is created, and keeps it
     * unless its own JSON carries a groupProperties key.
     */
    protected PrintAbo                 groupProperties;
    protected AboProduct               selectedProduct;

    protected String                   avTemplateZipUrl;
    /**
     * Filled from the avTemplateZipModified key; getLastModifiedDate parses it lazily into
     * lastModifiedDate.
     */
    protected String                   lastModifiedText;

    /**
     * Maps each language key to an object of string values. The cache stores it as its JSON text,
     * with the marker nUlL standing for null.
     */
    protected JSONObject languages;          //json blob
    protected int        localEdition;


    //internal
    protected IssueGroup               parent     = null;
    /**
     * parseGroup and readFrom hand each child the parent's list object, so every group of one tree
     * adds to and reads the same list. getAvailableProducts copies it before filtering.
     */
    protected List<AboProduct>         products   = new ArrayList();
    protected List<AboProduct>         visibleProducts = null;
    protected List<AboProduct>         extraProducts = null;
    /**
     * Holds the sapId of each group-level product whose sapId is non-empty. Issue-level products
     * are not added here.
     */
    protected Set<String>              productKeys=new HashSet();
    /**
     * Lookup by lower-cased productId; this map is not shared with children. In a root group,
     * parsing also adds each issue's primary product, so whichever of the documents and products
     * keys comes later in the JSON wins for a shared key.
     */
    protected HashMap<String,AboProduct> productsByName=new HashMap<>();

    /**
     * Kept in JSON array order or cache order. findLatestIssueForProduct and latestIssue depend on
     * that order, not on release dates.
     */
    protected List<Issue>              issues     = new ArrayList<>();
    /**
     * Becomes null when a cache records -1 as the sub group count, and writeTo writes -1 back in
     * that case.
     */
    protected List<IssueGroup>      subGroups    = new ArrayList();
    protected boolean        loaded=false;

    /**
     * Scans the shared product list, so a child group also finds products declared by its parent
     * or siblings. The first case-insensitive productId match wins, and null means none matched.
     */
    public AboProduct findProduct(String productName)
    {
        for(int i=0;i<products.size();i++)
        {
            AboProduct p=products.get(i);
            if( p.productId.equalsIgnoreCase(productName))
                return p;
        }
        return null;
    }

    /**
     * Expects the reader at the start of a group object and leaves it just past that object's end.
     * Keys are matched case-insensitively, and unknown keys are skipped. A child copies
     * parent.groupId and parent.groupProperties at the moment it is created, so those keys must
     * come before groups in the parent's JSON to reach the child. Otherwise the child gets
     * parentId 0 and null or older properties.
     */
    public static IssueGroup parseGroup(JsonReader js_reader, IssueGroup parent, PdfPlaces places) throws JSONException, IOException {
        IssueGroup p=new IssueGroup();
        if(parent!=null) {
            p.parent = parent;
            p.groupProperties=parent.groupProperties;
            p.parentId = parent.groupId;
            // A products key in a child therefore also adds to the parent's list.
            p.products=parent.products;//share products across groups
        }
        js_reader.beginObject();
        while (js_reader.hasNext()) {
            String prop=js_reader.nextName();
            if(prop.equalsIgnoreCase("groupName"))
            {
                p.groupName=js_reader.nextString();
            }else if(prop.equalsIgnoreCase("groupId"))
                p.groupId=js_reader.nextInt();
            else if(prop.equalsIgnoreCase("hidden"))
                p.hidden=js_reader.nextInt();
            else if(prop.equalsIgnoreCase("shortname"))
            {
                p.shortName=js_reader.nextString();
            }
            else if(prop.equalsIgnoreCase("fullname"))
            {
                p.fullName=js_reader.nextString();
            }else if(prop.equalsIgnoreCase("languageCode"))
            {
                p.languageCode=js_reader.nextString();
            }
            else if(prop.equalsIgnoreCase("eol"))
                p.eol=js_reader.nextInt();
            else if(prop.equalsIgnoreCase("order"))
                p.order=js_reader.nextInt();
            else if(prop.equalsIgnoreCase("groupPicUpdate"))
            {
                try {
                    // Any parse failure stores the epoch, new Date(0), instead of leaving the
                    // field null.
                    p.groupPicUpdate = dateTimeFormat.parse(js_reader.nextString());
                }catch(Throwable t) {
                    p.groupPicUpdate = new Date(0);
                }
            }
            else if(prop.equalsIgnoreCase("lastModified"))
            {
                Date ld=new Date(js_reader.nextLong());
            }
            else if(prop.equalsIgnoreCase("documents"))
            {//Document (Issue)
                js_reader.beginArray();
                while (js_reader.hasNext()) {
                    // Each document object becomes one Issue, linked back to this group before any
                    // of its keys are read.
                    Issue iss=new Issue();
                    iss.group=p;
                    js_reader.beginObject();
                    while (js_reader.hasNext()) {
                        String embedded_prop = js_reader.nextName();
                        if (embedded_prop.equalsIgnoreCase("id"))
                            iss.issueId = js_reader.nextInt();
                        else if (embedded_prop.equalsIgnoreCase("groupId"))
                        {
                            iss.groupId=js_reader.nextInt();
                        }
                        else if (embedded_prop.equalsIgnoreCase("media_size"))
                        {
                            iss.mediaSize=js_reader.nextLong();
                        }
                        else if (embedded_prop.equalsIgnoreCase("pdf_update_ts")) {
                            // The *_ts values are in seconds, and multiplying by 1000 gives the
                            // milliseconds Date needs: 1 becomes 1000 ms. release_date_full_ts and
                            // end_date_full_ts below are converted the same way.
                            iss.pdfUpdateDate = new Date(js_reader.nextLong() * 1000);
                        }
                        else if (embedded_prop.equalsIgnoreCase("pdf_update"))
                            iss.pdfUpdate = js_reader.nextString();
                        else if (embedded_prop.equalsIgnoreCase("media_json_update"))
                        {
                            iss.mediaJsonUpdate = js_reader.nextString();
                        }else if (embedded_prop.equalsIgnoreCase("parentId"))
                            iss.parentId = js_reader.nextInt();
                        else if (embedded_prop.equalsIgnoreCase("release_date_full_ts"))
                        {
                            iss.releaseDate = new Date(js_reader.nextLong() * 1000);
                        }
                        else if (embedded_prop.equalsIgnoreCase("release_date_full"))
                            iss.releaseDateFull = js_reader.nextString();
                        else if (embedded_prop.equalsIgnoreCase("compression"))
                            iss.compression = js_reader.nextString();
                        else if (embedded_prop.equalsIgnoreCase("issue_zip"))
                            iss.issueZip = js_reader.nextString();
                        else if (embedded_prop.equalsIgnoreCase("pdf_size"))
                            iss.pdfSize = js_reader.nextLong();
                        else if (embedded_prop.equalsIgnoreCase("filetype"))
                            iss.fileType = js_reader.nextString();
                        else if (embedded_prop.equalsIgnoreCase("media_update"))
                        {
                            String mu=js_reader.nextString();
                            iss.mediaUpdate=mu;
                        }
                        else if (embedded_prop.equalsIgnoreCase("hasMedia"))
                            iss.hasMedia = js_reader.nextBoolean();
                        else if (embedded_prop.equalsIgnoreCase("name")) {
                            String n = js_reader.nextString();
                            // names that are empty or made only of spaces count as missing
                            boolean blank = true;
                            // Only the space character counts as blank. An empty string skips the
                            // loop and stays blank, while a tab makes the name non-blank.
                            for (int ci = 0; ci < n.length(); ci++)
                            {
                                if (n.charAt(ci) != ' ')
                                {
                                    blank = false;
                                    break;
                                }
                            }
                            if(blank)
                                n=null;
                            iss.displayName = n;
                        }
                        else if (embedded_prop.equalsIgnoreCase("tags"))
                            iss.tags = js_reader.nextString();

                        else if (embedded_prop.equalsIgnoreCase("issue"))
                            iss.issueText = js_reader.nextString();

                        else if (embedded_prop.equalsIgnoreCase("pages"))
                            iss.pages = js_reader.nextInt();
                        else if (embedded_prop.equalsIgnoreCase("pageByPage"))
                            iss.pageByPage = js_reader.nextInt();
                        else if (embedded_prop.equalsIgnoreCase("akamai"))
                            iss.akamai = js_reader.nextInt();
                        else if (embedded_prop.equalsIgnoreCase("hidden"))
                            iss.hidden = js_reader.nextInt();
                        else if (embedded_prop.equalsIgnoreCase("cover"))
                            iss.cover = js_reader.nextString();
                        else if (embedded_prop.equalsIgnoreCase("coverSize")) {
                            String ft = js_reader.nextString();
                        } else if (embedded_prop.equalsIgnoreCase("coverBigSize")) {
                            String ft = js_reader.nextString();
                        } else if (embedded_prop.equalsIgnoreCase("products")) {
                            js_reader.beginArray();
                            while (js_reader.hasNext()) {
                                // primaryProduct ends up as the last available subscription
                                // product if there is one, else the first available product, else
                                // null. For example, with available entries A (not a
                                // subscription), B and C (both subscriptions), the first check
                                // picks A, then B and C each override it, leaving C.
                                AboProduct np = AboProduct.readDocumentFromJson(js_reader, iss);
                                iss.products.add(np);
                                if(iss.primaryProduct==null&&np.isAvailable())
                                {
                                    iss.primaryProduct=np;
                                }
                                if (np.isSubscription()&&np.isAvailable())
                                {
                                    iss.primaryProduct = np;
                                }
                            }
                            js_reader.endArray();
                        }else if (embedded_prop.equalsIgnoreCase("properties")) {
                                js_reader.beginObject();
                                while (js_reader.hasNext()) {
                                    String key = js_reader.nextName();
                                    // Only string values are kept. Numbers, booleans, arrays and
                                    // objects are skipped, so the properties map holds strings
                                    // only.
                                    if (js_reader.peek() == JsonToken.STRING) {
                                        String val = js_reader.nextString();
                                        iss.properties.put(key, val);
                                    } else
                                        js_reader.skipValue();
                                }
                                js_reader.endObject();
                        }else if(embedded_prop.equalsIgnoreCase("categories")) {
                            // The category strings are stored as JSON array text under a special
                            // key in the properties map, so they pass through the cache like any
                            // other property.
                            JSONArray categories = new JSONArray();
                            js_reader.beginArray();
                            while (js_reader.hasNext())
                                categories.put(js_reader.nextString());
                            js_reader.endArray();
                            iss.properties.put("specProp_categories_jsonArray", categories.toString());
                        }
                        else if (embedded_prop.equalsIgnoreCase("end_date_full_ts")) {
                            iss.cachedDate = new Date(js_reader.nextLong() * 1000);
                        }
                        else if(embedded_prop.equalsIgnoreCase("issue_zip_phone_size")){
                            iss.issueZipPhoneSize=js_reader.nextLong();
                        }else if(embedded_prop.equalsIgnoreCase("issue_zip_tablet_size")){
                            iss.issueZipTabletSize=js_reader.nextLong();
                        }else if(embedded_prop.equalsIgnoreCase("issue_zip_phone")){
                            iss.issueZipPhone=js_reader.nextString();
                        }else if(embedded_prop.equalsIgnoreCase("issue_zip_tablet")){
                            iss.issueZipTablet=js_reader.nextString();
                        }else if(embedded_prop.equalsIgnoreCase("is_local_issue")) {
                            int loc=js_reader.nextInt();
                        }else if (embedded_prop.equalsIgnoreCase("issue_zips")){
                            // Flattens a two-level object into one JSON string, where each outer
                            // name maps to types. Each type's object is read by position: its
                            // first entry as a string and its second as a long, each kept under
                            // its own name. The result has the shape
                            // {group:{type:{urlKey:url,sizeKey:size}}}.
                            js_reader.beginObject();
                            JSONObject on=new JSONObject();
                            while (js_reader.hasNext()){
                                JSONObject single_entry=new JSONObject();
                                String group=js_reader.nextName();
                                js_reader.beginObject();
                                while(js_reader.hasNext()){
                                    String type=js_reader.nextName();
                                    JSONObject issue_zip_map=new JSONObject();
                                    if(js_reader.peek()== JsonToken.BEGIN_OBJECT){
                                        js_reader.beginObject();

                                        JSONObject load=new JSONObject();

                                        String key_url=js_reader.nextName();
                                        String url=js_reader.nextString();
                                        load.put(key_url,url);

                                        String key_filesize=js_reader.nextName();
                                        long filesize=js_reader.nextLong();
                                        load.put(key_filesize,filesize);

                                        js_reader.endObject();

                                        issue_zip_map=load;
                                    }
                                    single_entry.put(type,issue_zip_map);
                                }
                                on.put(group,single_entry);
                                js_reader.endObject();
                            }
                            js_reader.endObject();
                            iss.issueZips=on.toString();
                        }
                        else
                            js_reader.skipValue();
                    }
                    js_reader.endObject();
                    // Every issue is registered with the caller's PdfPlaces. This includes issues
                    // of nested groups, since the same instance is passed down the recursion.
                    places.addDocument(iss);
                        // latestIssue is the first document in array order, not the one with the
                        // newest release date.
                        if(p.latestIssue==null)
                            p.latestIssue=iss;
                    p.issues.add(iss);
                    // Only a root group indexes the primary products of its issues by name. Child
                    // groups fill their productsByName from their own products key alone.
                    if(parent==null)
                    {//root group
                        if (iss.primaryProduct != null)
                            p.productsByName.put(iss.primaryProduct.productId.toLowerCase(), iss.primaryProduct);
                    }
                }
                js_reader.endArray();
            }else if(prop.equalsIgnoreCase("groupProperties")) {
                // Replaces the inherited properties for this group only. Children parsed after
                // this point inherit the new instance.
                p.groupProperties=PrintAbo.fromJsonReader(js_reader);
                boolean hide=p.groupProperties.getBoolean("hide", false);
            }else if(prop.equalsIgnoreCase("products"))
            {
                js_reader.beginArray();
                while (js_reader.hasNext()) {
                    // readFromJson receives this group. With a parent, add goes into the shared
                    // list, while productsByName and productKeys stay local to this group.
                    AboProduct np = AboProduct.readFromJson(js_reader, p);
                    p.productsByName.put(np.productId.toLowerCase(), np);
                    p.products.add(np);
                   // sapId must be non-null here, and empty values are left out of productKeys.
                   if(np.sapId.length()>0)
                    {
                        p.productKeys.add(np.sapId);
                    }
                }
                js_reader.endArray();
            }else if(prop.equalsIgnoreCase("languages")) {
                // Each language entry must be an object, and its values are read with nextString,
                // which accepts string or number tokens.
                p.languages=new JSONObject();
                js_reader.beginObject(); // parse languages
                while (js_reader.hasNext()) {
                    String key=js_reader.nextName();
                    JSONObject value= new JSONObject();
                    js_reader.beginObject(); // parse further
                    while (js_reader.hasNext())
                    {
                        String value_key = js_reader.nextName();
                        String real_value = js_reader.nextString();
                        value.put(value_key, real_value);
                    }
                    js_reader.endObject(); //end parse further
                    p.languages.put(key,value);
                }
                js_reader.endObject(); //end parse languages
            }else if(prop.equalsIgnoreCase("groups"))
            {
                js_reader.beginArray();
                while (js_reader.hasNext()) {
                    // The recursion passes this group as parent and the same PdfPlaces, and
                    // nothing here limits the nesting depth.
                    IssueGroup subGroup=IssueGroup.parseGroup(js_reader, p, places);
                    p.subGroups.add(subGroup);
                }
                js_reader.endArray();
            }else if(prop.equalsIgnoreCase("nextReleaseDate"))
            {
                String rd=js_reader.nextString();
            }else if(prop.equalsIgnoreCase("avTemplateZipModified"))
            {
                // This key feeds lastModifiedText, which getAvTemplate needs together with
                // avTemplateZipUrl.
                p.lastModifiedText=js_reader.nextString();
            }else if(prop.equalsIgnoreCase("parentId"))
            {
                int pid=js_reader.nextInt();
            }else if(prop.equalsIgnoreCase("slug"))
            {
                String slug=js_reader.nextString();
            }else if(prop.equalsIgnoreCase("webreader"))
            {
                String val=js_reader.nextString();
            }else if(prop.equalsIgnoreCase("dailyFakeEntry"))
            {
                int num=js_reader.nextInt();
            }else if(prop.equalsIgnoreCase("coverFromIssue"))
            {
                int num=js_reader.nextInt();
            }else if(prop.equalsIgnoreCase("avTemplateZipUrl"))
            {
                p.avTemplateZipUrl=js_reader.nextString();
            }else if(prop.equalsIgnoreCase("avTemplateZipAndroidUrl"))
            {
                String url=js_reader.nextString();
            }else if(prop.equalsIgnoreCase("avTemplateZipKindleUrl"))
            {
                String url=js_reader.nextString();
            }else if(prop.equalsIgnoreCase("localEdition"))
            {
                int leo=js_reader.nextInt();
                p.localEdition=leo;
            }
            else
            {
                js_reader.skipValue();
            }
        }
        js_reader.endObject();//group end
        return p;
    }

    /**
     * Builds this group's template only when both the url and the modified text are present. Any
     * failure from TemplateIssue falls back to the app config default, which is also used whenever
     * this group has none.
     */
    public TemplateIssue getAvTemplate()
    {
        TemplateIssue template;
        try {
            if(avTemplateZipUrl!=null&&lastModifiedText!=null)
                template=new TemplateIssue(this);
            else
                template=null;
        }catch(Throwable t) {
            template=null;
        }
        if(template!=null)
            return template;
        return App.getInstance().getCurrentAppState().getConfig().getAvTemplate();
    }

    public Date getLastModifiedDate()
    {
        // Parses lastModifiedText once and caches the result. Any failure, including null text,
        // stores the epoch, so after the first call this never returns null and later changes to
        // the text are not seen.
        if(lastModifiedDate==null)
        {
            try {
                lastModifiedDate=dateTimeFormat.parse(lastModifiedText);
            }catch(Throwable t) {
                lastModifiedDate=new Date(0);
            }
        }
        return lastModifiedDate;
    }

    public Issue findIssueByDate(Date date)
    {
        // Linear search for the first issue whose release date equals the given one to the
        // millisecond; returns null if there is none.
        for(int i=0;i<issues.size();i++)
        {
            if(issues.get(i).getReleaseDate().equals(date))
                return issues.get(i);
        }
        return null;
    }

    public Issue findClosestIssue(Date ddate)
    {
        // Prefers issues on or after the date. While the best so far lies before the date, any
        // later issue replaces it; once it lies after, only an issue that is also after but sooner
        // replaces it. An exact match returns at once. With issues 9 days before, 5 after and 10
        // after, the pick moves to the one 5 days after and stays. With issues 1 day before and 20
        // after, it returns the one 20 days after.
        if(issues.isEmpty())
            return null;
        Issue near=issues.get(0);
        Issue iss;
        long time_dif=near.getReleaseDate().getTime()-ddate.getTime();
        for(int i=0;i<issues.size();i++)
        {
            iss=issues.get(i);
            long ct=iss.getReleaseDate().getTime()-ddate.getTime();
            if((time_dif<0&&ct>time_dif)||(ct>0&&ct<time_dif))//get closest
            {
                near=iss;
                time_dif=ct;
            }
            if(iss.getReleaseDate().equals(ddate))
                return iss;
        }
        return near;
    }

    public Issue findPreviousIssue(Date ddate)
    {
        // Keeps the issue with the largest negative offset, meaning the latest release strictly
        // before the date, unless an exact match returns first. time_dif starts at 0, so the
        // lower==null test is what accepts the first earlier issue. With issues 9 and 5 days
        // before and 5 after, the result is the one 5 days before. With no earlier issue and no
        // exact match, it returns null.
        if(issues.isEmpty())
            return null;
        Issue lower=null;
        Issue iss;
        long time_dif=0;
        for(int i=0;i<issues.size();i++)
        {
            iss=issues.get(i);
            long ct=iss.getReleaseDate().getTime()-ddate.getTime();
            if((ct<0&&lower==null)||(ct<0&&ct>time_dif))
            {//get closest
                lower=iss;
                time_dif=ct;
            }

            if(iss.getReleaseDate().equals(ddate))
                return iss;
        }
        return lower;
    }

    public Issue findIssueById(int id)
    {
        // Returns the first issue in list order with this id, or null.
        for(int i=0;i<issues.size();i++)
        {
            if(issues.get(i).issueId ==id)
                return issues.get(i);
        }
        return null;
    }

    public Issue findIssueByProductDate(AboProduct pn)
    {
        // Returns the product's own document if one is set. Otherwise only names known to this
        // group's productsByName are tried: the date inside the name is parsed and looked up by
        // exact release date.
        Issue iss=pn.document;
        if(iss!=null)
            return iss;
       String productName=pn.productId;
        if(!productsByName.containsKey(productName.toLowerCase()))
            return null;
        // The replacements turn the middle group into four digits, underscore, two digits,
        // underscore, two digits, captured as group 2, with anything allowed before and after.
        String pattern = "(.*)(" + "yyyy_MM_dd".replace("y", "[0-9]").replace("M", "[0-9]").replace("d", "[0-9]") + ")(.*)";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(productName);
        // The greedy leading group makes the first match span the whole name and capture the last
        // such digit run. A parse failure, or no issue released on that date, gives null.
        while (m.find()) {
            try {
                String dateStr = m.group(2);
                Issue d = findIssueByDate(new GmtDateFormat("yyyy_MM_dd").parse(dateStr));
                if (d != null)
                    return d;
            } catch (Throwable ignore) {
            }
        }
        return null;
    }

    /**
     * @return null if not found
     */
    public Issue findLatestIssueForProduct(AboProduct p)
    {
        // Uses the product's own document when set. Otherwise it scans the issues from the end and
        // returns the last one in list order whose main product, from getMainProduct(true),
        // matches the productId case-insensitively.
        Issue d=p.document;
        if(d!=null)
            return d;
        String productName=p.productId;
        if(!productsByName.containsKey(productName.toLowerCase()))
            return null;
        for(int i=issues.size()-1;i>=0;i--)
        {//latest product
            Issue iss=issues.get(i);
            AboProduct pp=iss.getMainProduct(true);
            if(pp!=null) {
                if (pp.productId.equalsIgnoreCase(productName))
                    return iss;
            }
        }
        return null;
    }

    public List<Issue> getIssues()
    {
        return issues;
    }

    public int getGroupId()
    {
        return this.groupId;
    }

    public Issue getLatestIssue() {return latestIssue;}
    public String getGroupName() {return groupName;}

    public IssueGroup getParent()
    {
        return parent;
    }

    public int getParentId()
    {
        return parentId;
    }

    public int getResolvedId() {
        // Children report their parent's id and roots report their own: parentId 7 with groupId 12
        // gives 7, while parentId -1 gives 12.
        return parentId<0?groupId:parentId;
    }

    public IssueGroup getRootGroup()
    {
        // Moves up one level only, so for a group nested two deep this returns its direct parent.
        if(parent==null)
            return this;
        return parent;
    }

    public List<AboProduct> getAvailableProducts()
    {
        // Works on a copy, so removing entries never changes the list shared across the tree.
        // Unavailable products and those the current config excludes by productId are dropped.
        List<AboProduct> clone=new ArrayList(products);
        Iterator<AboProduct> i=clone.iterator();
        while(i.hasNext()) {
            AboProduct p= i.next();
            if(!p.isAvailable() ||App.getInstance().getCurrentAppState().getConfig().isProductExcluded(p.productId))
                i.remove();
        }
        return clone;
    }

    public PrintAbo getGroupProperties()
    {
        return groupProperties;
    }

    @Override
    public String toString()
    {
        return super.toString();
    }

    public String getShortName()
    {
        return shortName;
    }

    public boolean hasProduct(String p)
    {
        // Checks only this group's own productsByName, case-insensitively, so unlike findProduct
        // it does not see the shared list. p must be non-null.
        if(productsByName.containsKey(p.toLowerCase()))
            return true;
        return false;
    }

    public boolean isEol()
    {
        return eol==1;
    }


    public void readFrom(DataInput is)throws Exception
    {
        // Reads the layout written by writeTo in the same field order. A group marker other than
        // 2, or an issue marker other than 4, throws the shared OldCacheException. Before this is
        // called on a child, the caller must set parent, groupProperties and products, as the sub
        // group loop below does, because a child reads none of them.
        if(is.readInt() !=2)
        {
            throw OldCacheException.OLD_CACHE_VERSION_ERROR;
        }
        String nullstr="nUlL";
        groupName=is.readUTF();
        shortName=is.readUTF();if(shortName.equals(nullstr))shortName=null;
        fullName=is.readUTF();  if(fullName.equals(nullstr))fullName=null;
        groupId =is.readInt();
        parentId=is.readInt();
        order=is.readInt();
        long pu=is.readLong();
        // Long.MIN_VALUE marks a missing picture date.
        groupPicUpdate=pu==Long.MIN_VALUE?null:new Date(pu);
        // Id of the latest issue, written as -1 when there was none; it is matched against each
        // issue read below.
        int liid=is.readInt();
        eol=is.readInt();
        hidden=is.readInt();
        languageCode=is.readUTF();
        if(languageCode.equals(nullstr))languageCode=null;
        // parent must already be set for this inheritance to apply.
        if(languageCode==null&&parent!=null)
        {//inherit from parent
            languageCode=parent.languageCode;
        }
        long lu=is.readLong();
        // Any stored value other than Long.MIN_VALUE rebuilds lastModifiedText by formatting the
        // date. This includes the epoch 0 that getLastModifiedDate falls back to, so after a round
        // trip the text is no longer null.
        if(lu==Long.MIN_VALUE) {
            lastModifiedDate = null;
            lastModifiedText=null;
        }else {
            lastModifiedText=dateTimeFormat.format(lastModifiedDate=new Date(lu));
        }
        avTemplateZipUrl=is.readUTF();
        if(avTemplateZipUrl.equals(nullstr))avTemplateZipUrl=null;
        int ims=is.readInt();
        // Replaces the issue list entirely instead of appending to it.
        issues=new ArrayList();
        for(int i=0;i<ims;i++)
        {
            Issue iss=new Issue(this);
            if(is.readInt()!=4)
            {
                throw OldCacheException.OLD_CACHE_VERSION_ERROR;
            }

            iss.issueId=is.readInt();
            iss.groupId=is.readInt();
            iss.pdfSize=is.readLong();
            iss.parentId=is.readInt();
            iss.mediaSize=is.readLong();
            int num_products=is.readInt();
            for(int pp=0;pp<num_products;pp++)
            {
                AboProduct product=new AboProduct(iss.group,iss);
                product.readFromStream(is);
                iss.products.add(product);
                // Here only the first available product becomes primary; the subscription
                // preference applied in parseGroup is not repeated.
                if(iss.primaryProduct==null&&product.isAvailable())
                {
                    iss.primaryProduct=product;
                }
            }
            iss.fileType=is.readUTF();
            iss.releaseDateFull=is.readUTF();if(iss.releaseDateFull.equals(nullstr))iss.releaseDateFull=null;
            iss.compression=is.readUTF();
            iss.issueZip=is.readUTF();
            iss.displayName=is.readUTF();
            if(iss.displayName.equals(nullstr))iss.displayName=null;
            // These four timestamps are stored as raw milliseconds, with no marker for null.
            iss.pdfUpdateDate=new Date(is.readLong());
            iss.mediaJsonUpdateDate=new Date(is.readLong());
            iss.mediaUpdateDate=new Date(is.readLong());
            iss.releaseDate=new Date(is.readLong());
            iss.year=is.readInt();
            iss.month=is.readInt();
            iss.pages=is.readInt();
            iss.pageByPage=is.readInt();
            iss.hasMedia=is.readBoolean();
            iss.akamai=is.readInt();
            iss.hidden=is.readInt();
            int si=is.readInt();
            for(int ii=0;ii<si;ii++)
            {
                String key=is.readUTF();
                String val=is.readUTF();
                iss.properties.put(key,val);
            }
            iss.cover=is.readUTF();
            long cd=is.readLong();
            // -1, which is written for a missing date, and any other negative value read back as
            // null.
            iss.cachedDate=cd<0?null:new Date(cd);
            // Empty strings stand for null in these three fields. tags and issueText are written
            // the same way, but they stay empty strings after reading.
            iss.issueZipPhone=is.readUTF(); if(iss.issueZipPhone.equals("")) iss.issueZipPhone=null;
            iss.issueZipPhoneSize=is.readLong();
            iss.issueZipTablet=is.readUTF(); if(iss.issueZipTablet.equals("")) iss.issueZipTablet=null;
            iss.issueZipTabletSize=is.readLong();
            iss.issueZips=is.readUTF();      if(iss.issueZips.equals(""))        iss.issueZips=null;
            iss.tags=is.readUTF();
            iss.issueText=is.readUTF();
            issues.add(iss);
            if(iss.issueId ==liid)
                latestIssue=iss;
        }
        // Only roots carry properties, the product list and sub groups in the stream; a child
        // keeps what its parent gave it.
        if(parentId<0){
            String jo=is.readUTF();
            groupProperties=PrintAbo.fromJson(new JSONObject(jo));
            int np=is.readInt();
            // Capacity np*2 keeps the map from resizing while np entries are added at the default
            // load factor.
            products=new ArrayList<>();this.productsByName=new HashMap<>(np*2);
            for(int i=0;i<np;i++)
            {
                AboProduct ap=new AboProduct(this,null);
                ap.readFromStream(is);
                this.productsByName.put(ap.productId.toLowerCase(),ap);
                products.add(ap);
                if(ap.sapId.length()>0)
                {
                    productKeys.add(ap.sapId);
                }
            }
            int gcnt=is.readInt();
            // A negative count restores the null list that writeTo marked with -1.
            if(gcnt<0)
                subGroups =null;
            else
            {
                subGroups = new ArrayList();
                for (int ii = 0; ii < gcnt; ii++) {
                    // Each child is wired to this group, its properties and the same product list
                    // before reading, so the child's readFrom can inherit the language code and
                    // reuse these values.
                    IssueGroup sub = new IssueGroup();
                    sub.parent = this;
                    sub.groupProperties = groupProperties;//weiterreichen
                    sub.products=products;
                    sub.readFrom(is);
                    subGroups.add(sub);
                }
            }
        }
        // Every group, root or child, ends with localEdition and the languages JSON text.
        localEdition=is.readInt();
        String lu2=is.readUTF();
        if(lu2.equals(nullstr))languages=null;
        else{
            languages=new JSONObject(lu2);
        }
        groupProperties.getBoolean("hide", false);
    }

    /**
     * Writes the fields in exactly the order readFrom reads them, so any change here needs the
     * same change there. If the layout changes while the markers 2 and 4 stay the same, old caches
     * would be misread. writeUTF throws UTFDataFormatException for a string whose modified UTF-8
     * form exceeds 65535 bytes.
     */
    public void writeTo(DataOutput os) throws IOException {
        os.writeInt(2);
        os.writeUTF(groupName);
        os.writeUTF(shortName==null?"nUlL":shortName);
        os.writeUTF(fullName==null?"nUlL":fullName);
        os.writeInt(groupId);
        os.writeInt(parentId);
        os.writeInt(order);
        os.writeLong(groupPicUpdate==null?Long.MIN_VALUE:groupPicUpdate.getTime());
        // -1 when there is no latest issue; readFrom then finds a match only if some issue has id
        // -1.
        os.writeInt(latestIssue==null?-1:latestIssue.issueId);
        os.writeInt(eol);
        os.writeInt(hidden);
        os.writeUTF(languageCode==null?"nUlL":languageCode);
        // getLastModifiedDate may parse the text here, so it also caches its result as a side
        // effect.
        os.writeLong(getLastModifiedDate()==null?Long.MIN_VALUE:getLastModifiedDate().getTime());
        os.writeUTF(avTemplateZipUrl==null?"nUlL":avTemplateZipUrl);
        int ims=issues.size();
        os.writeInt(ims);
        for(int i=0;i<ims;i++)
        {
            Issue iss=issues.get(i);
            os.writeInt(4);
            os.writeInt(iss.issueId);
            os.writeInt(iss.groupId);
            os.writeLong(iss.pdfSize);
            os.writeInt(iss.parentId);
            os.writeLong(iss.mediaSize);
            int num_products=iss.products.size();
            os.writeInt(num_products);
            for(int ii=0;ii<num_products;ii++)
            {
                iss.products.get(ii).writeToStream(os);
            }

            os.writeUTF(iss.fileType);
            os.writeUTF(iss.releaseDateFull==null?"nUlL":iss.releaseDateFull);
            os.writeUTF(iss.compression);
            os.writeUTF(iss.issueZip);

            os.writeUTF(iss.displayName==null?"nUlL":iss.displayName);
            os.writeLong(iss.getPdfUpdateDate().getTime());
            os.writeLong(iss.getMediaJsonUpdate().getTime());
            os.writeLong(iss.getMediaUpdate().getTime());
            os.writeLong(iss.getReleaseDate().getTime());
            os.writeInt(iss.year);
            os.writeInt(iss.month);
            os.writeInt(iss.pages);
            os.writeInt(iss.pageByPage);
            os.writeBoolean(iss.hasMedia);
            os.writeInt(iss.akamai);
            os.writeInt(iss.hidden);
            // The count comes first, then key and value pairs in the map's iteration order;
            // readFrom puts them back by key, so that order does not matter.
            os.writeInt(iss.properties.size());
            Iterator<Map.Entry<String,String>> iter=iss.properties.entrySet().iterator();
            while(iter.hasNext())
            {
                Map.Entry<String,String> e=iter.next();
                os.writeUTF(e.getKey());
                os.writeUTF(e.getValue());
            }
            os.writeUTF(iss.cover);
            // -1 stands for a missing cached date.
            os.writeLong(iss.cachedDate==null?-1:iss.cachedDate.getTime());
            if(iss.issueZipPhone==null)
                os.writeUTF("");
            else
                os.writeUTF(iss.issueZipPhone);
            os.writeLong(iss.issueZipPhoneSize);
            if(iss.issueZipTablet==null)
                os.writeUTF("");
            else
                os.writeUTF(iss.issueZipTablet);
            os.writeLong(iss.issueZipTabletSize);
            if(iss.issueZips==null)
                os.writeUTF("");
            else
                os.writeUTF(iss.issueZips);
            if(iss.tags==null)
                os.writeUTF("");
            else
                os.writeUTF(iss.tags);
            if(iss.issueText==null)
                os.writeUTF("");
            else
                os.writeUTF(iss.issueText);
        }
        // Only roots write this shared section. Each child then writes a complete record of its
        // own through writeTo, which repeats the section only if the child's parentId is also
        // negative.
        if(parentId<0)
        {
            // This JSON text, issueZips and the languages text are the values most likely to reach
            // the writeUTF length limit.
            os.writeUTF(groupProperties.toJsonString());
            int np=products.size();
            os.writeInt(np);
            for(int ii=0;ii<np;ii++)
                products.get(ii).writeToStream(os);
            // -1 marks a missing sub group list
            os.writeInt(subGroups==null?-1:subGroups.size());
            // jc is 0 for a null list, so the loop is skipped and readFrom restores null from the
            // -1.
            for(int jj=0, jc=subGroups==null?0:subGroups.size();jj<jc;jj++)
            {
                IssueGroup g=subGroups.get(jj);
                g.writeTo(os);
            }
        }
        os.writeInt(localEdition);
        os.writeUTF(languages==null?"nUlL":languages.toString());
    }
}
