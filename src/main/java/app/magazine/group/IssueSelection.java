/*
 * Keeps a list of issues, unique by issueId, with one of them marked current; the list starts from
 * that single issue. The timestamp field takes the current issue's groupId whenever the current
 * issue is set.
 */
package app.magazine.group;

import java.util.ArrayList;
import java.util.List;

public class IssueSelection {
	
	protected List<Issue> issues;
	protected Issue currentIssue;
	
	/* COPY INIT ----------- */
	
	public IssueSelection( IssueSelection o ) {
		// Copies the list, so adding to the copy leaves the source untouched, but the two share
		// the issue objects.
		this.issues = new ArrayList(o.issues);
		this.currentIssue = o.currentIssue;
		this.timestamp = o.timestamp;
	}
	

	/* INIT ---------------- */
	
	public IssueSelection( Issue currentIssue ) {
		this.issues = new ArrayList<Issue>();
		this.currentIssue = currentIssue;
		timestamp = currentIssue.groupId;
		this.issues.add( currentIssue );
	}
	
	/* PUBLIC ----------- */
	
	public void addIssue( Issue issue, boolean checkTimestamps ) {
		
		// A matching issueId replaces the stored issue only when checkTimestamps is true and
		// otherwise keeps the old one; an unseen id is appended.
		for( int i = 0 ; i < this.issues.size() ; i++ ) {
			
			if( this.issues.get(i).issueId == issue.issueId ) {
				
				if( checkTimestamps ) {
					this.issues.set( i, issue );
				}
				
				return;
			}			
		}
		
		// not yet in list
		this.issues.add( issue );
	}


	public Issue getCurrentIssue() {		
		return currentIssue;		
	}

	public List<Issue> getIssues() {		
		return issues;		
	}

	public long getTimestamp() {		
		return timestamp;		
	}
	
	public void setCurrentIssue( Issue issue ) {
		this.currentIssue = issue;
		timestamp = issue.groupId;
	}
	

	/* PROTECTED ---------- */
	
	protected long timestamp = 0;

}
