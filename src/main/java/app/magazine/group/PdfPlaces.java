/*
 * Loads the catalogue of issue groups and keeps lookup indexes over it: groups by id, top-level
 * groups by id, end-of-life groups, groups by lowercased product id, issues by id and by release
 * date, and the most recent date bucket. readData fills the indexes from a zipped JSON download.
 * onWriteStart writes the top-level groups to a binary cache, and onCached reads that cache back
 * and rebuilds every index. Both loaders replace all index objects first, so a load never mixes
 * with data from an earlier one.
 */
package app.magazine.group;

import android.util.SparseArray;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.obnomex.p4p.core.P4PDataSource;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.json.JSONException;

public class PdfPlaces extends P4PDataSource.P4PDataHandler{


	protected ArrayList<IssueGroup> groups;
	protected SparseArray<IssueGroup> groupsById;
	protected SparseArray<IssueGroup> mainGroupsById;
    protected SparseArray<Issue> documentsById;
    protected HashMap<String,List<Issue>> documentsByDate;
	protected HashMap<String,List<IssueGroup>> groupsByName;
	protected List<Issue> latestDocs;
    protected List<Issue> allDocs;
	protected SparseArray<IssueGroup> eolGroupsById;


	@Override
	public void readData(long version, InputStream is) throws IOException, JSONException{
		
		long t0 = System.currentTimeMillis();
		JsonReader src = null;
		ZipInputStream zip = null;
		try	{
			BufferedInputStream bis = new BufferedInputStream(is);
			zip = new ZipInputStream(bis);
			
			// Only the first zip entry is read. It must hold a UTF-8 JSON array of group objects,
			// otherwise IllegalArgumentException is thrown.
			zip.getNextEntry();
			InputStreamReader isr = new InputStreamReader(zip, "utf-8");
			
			src = new JsonReader(isr);
			groups = new ArrayList<IssueGroup>(2000);
			groupsById = new SparseArray<IssueGroup>(2000);
			mainGroupsById = new SparseArray<IssueGroup>(2000);
			eolGroupsById = new SparseArray<IssueGroup>(1000);
            documentsById = new SparseArray<Issue>(20000);
            documentsByDate = new HashMap<String, List<Issue>>(10000);
			groupsByName = new HashMap<String, List<IssueGroup>>(10000);
            allDocs = new ArrayList<Issue>(20000);
            latestDocs = new ArrayList<Issue>();

			if (src.peek() != JsonToken.BEGIN_ARRAY){ 
				throw new IllegalArgumentException();
			}
			src.beginArray();
			while (src.hasNext()){
				// Top-level groups go into groups, groupsById and mainGroupsById, while subgroups
				// go into groupsById only. End-of-life groups at either level also go into
				// eolGroupsById. This loop indexes no issues itself.
				IssueGroup grp = IssueGroup.parseGroup(src,null, this);
				for (AboProduct prod : grp.products){
					indexGroupByName(grp,prod.productId);
				}
				groups.add(grp);
				groupsById.put(grp.groupId, grp);
				mainGroupsById.put(grp.groupId, grp);
				
				if (grp.isEol()){
					eolGroupsById.put(grp.groupId, grp);
				}
				
				if (grp.subGroups!=null){
					for (IssueGroup g : grp.subGroups){
						groupsById.put(g.groupId, g);
						if (g.isEol()){
							eolGroupsById.put(g.groupId, g);
						}
					}
				}
			}
			src.endArray();
			src.close();
			
		} finally {
			// If reading failed before zip was assigned, the NullPointerException from close is
			// swallowed along with any close error.
			try	{ zip.close(); } catch (Throwable ne){}
		}
		
	}
	
	@Override
	public void onCached(long version, InputStream is) throws Exception {
		DataInputStream in = new DataInputStream(is);
		groups = new ArrayList<IssueGroup>();
		groupsById = new SparseArray<IssueGroup>();
		mainGroupsById = new SparseArray<IssueGroup>();
		eolGroupsById = new SparseArray<IssueGroup>();
		documentsById = new SparseArray<Issue>();
        documentsByDate = new HashMap<String, List<Issue>>();
		groupsByName = new HashMap<String, List<IssueGroup>>();
        allDocs = new ArrayList<Issue>();
        latestDocs = new ArrayList<Issue>();
        // The cache starts with format version 1 and a group count, matching onWriteStart; any
        // other version throws OldCacheException.
        final int version_ = in.readInt();
		if (version_!=1){
			throw OldCacheException.OLD_CACHE_VERSION_ERROR;
		}
		
		int len = in.readInt();
		for (int i=0; i<len; i++){
			IssueGroup grp =  new IssueGroup();
			grp.readFrom(in);
			for (AboProduct prod : grp.products){
				indexGroupByName(grp,prod.productId);
			}
			
			groups.add(grp);
			groupsById.put(grp.groupId, grp);
			mainGroupsById.put(grp.groupId, grp);
			if (grp.isEol()){
				eolGroupsById.put(grp.groupId, grp);
			}
			
			// Here every issue of a group and of its subgroups goes through addDocument, so the
			// issue indexes are rebuilt as well.
			for (Issue doc:grp.issues){
                addDocument(doc);
			}

			if (grp.subGroups!=null){
				for (IssueGroup g : grp.subGroups){
					groupsById.put(g.groupId, g);
					if (g.isEol()){
						eolGroupsById.put(g.groupId, g);
					}
					for (Issue doc:g.issues){
                        addDocument(doc);
					}
				}
			}
		}
	}


	@Override
	public void onWriteStart(OutputStream os) throws IOException {
		DataOutputStream out = new DataOutputStream(os);
		int version = 1;
		out.writeInt(version);
		int len = groups.size();
		out.writeInt(len);
		for (int i=0; i<len; i++){
			groups.get(i).writeTo(out);
		}
	}
	
	
	/**
	 * Indexes one issue by id, where a later issue with the same id replaces the earlier one, and
	 * by its full release date string. latestDocs is the bucket list itself, so later issues with
	 * that date join it. It moves only when a new bucket is created for a date after that of the
	 * current latest bucket's first issue. Example: issues on day 1, then day 5, then day 3 leave
	 * latestDocs on the day 5 bucket.
	 */
	public  final void addDocument(Issue doc){
        documentsById.put(doc.issueId, doc);

        allDocs.add(doc);
        List<Issue> group = documentsByDate.get(doc.getReleaseDateFullString());
        if (group==null){
            group = new ArrayList<Issue>();
            documentsByDate.put(doc.getReleaseDateFullString(), group);

            // set new  latest docs
            if (  (latestDocs==null) || (latestDocs.isEmpty())){
                latestDocs = group;
            }else{

                // check if it's newer
                Date latestdate = latestDocs.get(0).getReleaseDate();
                if (doc.getReleaseDate().after(latestdate)){
                    latestDocs = group;
                }
            }


        }
        group.add(doc);
    }


	
	/**
	 * Keys are lowercased, so getGroupsByName is case-insensitive and returns null for unknown
	 * names. A group is appended once per product, so it can appear twice in one list.
	 */
	public  final void indexGroupByName(IssueGroup grp, String name){
		List<IssueGroup> match = groupsByName.get(name.toLowerCase());
		if (match==null){
			match = new ArrayList<IssueGroup>();
			groupsByName.put(name.toLowerCase(), match);
		}
		match.add(grp);
	}
	
	
	/*
	 * iterates over all groups and
	 * returns the first product with that name
	 */
	public AboProduct findProduct(String productId){
		// Only the top-level groups list is walked, and its order decides which match wins.
		for (IssueGroup g : groups){
			AboProduct p = g.findProduct(productId);
			if (p!=null){
				return p;
			}
		}
		return null;
	}
	

    public Issue getDocumentById(int id){
        return documentsById.get(id);
    }

	
	public IssueGroup getGroupById(int groupId){
		return groupsById.get(groupId);
	}
	
	public List<IssueGroup> getGroupsByName(String name){
		return groupsByName.get(name.toLowerCase());
	}

    public List<Issue> getAllDocs() {
        return allDocs;
    }

    public List<IssueGroup> getGroups(){
		return groups;
	}

	public String toString(){
		String ret = "";
		ret += "mGroups=" + groups.size();
		ret += ", mNonEmptyGroups=" + (null) ;
		ret += ", mGroupsById=" + groupsById.size();
		ret += ", mMainGroupsById=" + mainGroupsById.size();
		ret += ", mDocumentsById=" + documentsById.size();
        ret += ", mDocumentsByDate=" + documentsByDate.size();
		ret += ", mLatestDocs=" + latestDocs.size();
        ret += ", mAllDocs=" + allDocs.size();
		ret += ", mEolGroupsById=" + eolGroupsById.size();
		return "PdfPlaces{" + ret + "}";
	}


	
}
