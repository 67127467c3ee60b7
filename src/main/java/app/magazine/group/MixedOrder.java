/*
 * Compares objects that are either an Issue or an IssueSelection (using its currentIssue) by their
 * groups through ProductOrder. Any other type throws ClassCastException.
 */
package app.magazine.group;

import java.util.Comparator;

public class MixedOrder
{
    public static final Comparator<Object> MIXED_ORDER = new Comparator<Object>()
    {

        @Override
        public int compare(Object o1, Object o2)
        {
            Issue i1 = o1 instanceof Issue ? (Issue) o1 : ((IssueSelection)o1).currentIssue;
            Issue i2 = o2 instanceof Issue ? (Issue) o2 : ((IssueSelection)o2).currentIssue;
            int diff = ProductOrder.PRODUCT_ORDER.compare(i1.getGroup(), i2.getGroup());

            return diff;
        }
    };
}
