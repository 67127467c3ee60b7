/*
 * Holds one advertisement placement: its position, issue position and group ids, and its image,
 * modified, link text, url and subline strings. Equality and hashing cover the same eight fields,
 * so instances with equal values behave as one key in hash-based maps and sets.
 */
package app.magazine.group;

import java.util.Objects;

@SuppressWarnings("WeakerAccess")
public class Advertisement {

    protected int positionId;
    protected String modified;
    protected int issuePositionId;
    protected int groupId;
    protected String image;
    protected String linkText;
    protected String url;
    protected String subline;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Advertisement that = (Advertisement) o;
        return positionId == that.positionId &&
                issuePositionId == that.issuePositionId &&
                groupId == that.groupId &&
                Objects.equals(image, that.image) &&
                Objects.equals(modified, that.modified) &&
                Objects.equals(linkText, that.linkText) &&
                Objects.equals(url, that.url) &&
                Objects.equals(subline, that.subline);
    }

    @Override
    public int hashCode() {
        return Objects.hash(positionId, issuePositionId, groupId, image, modified, linkText, url, subline);
    }

    @Override
    public String toString() {
        // The labels carry an m prefix that the field names lack, so log output names differ from
        // the fields.
        final StringBuilder sb = new StringBuilder("Advertisement{");
        sb.append("mPositionId=").append(positionId);
        sb.append(", mIssuePositionId=").append(issuePositionId);
        sb.append(", mGroupId=").append(groupId);
        sb.append(", mImage='").append(image).append('\'');
        sb.append(", mModified='").append(modified).append('\'');
        sb.append(", mLinkText='").append(linkText).append('\'');
        sb.append(", mUrl='").append(url).append('\'');
        sb.append(", mSubline='").append(subline).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
