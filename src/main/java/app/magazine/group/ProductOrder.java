/*
 * Orders issue groups by groupName, using the comparator FontLoader.getComparator() returns, which
 * is fetched again on every comparison.
 */
package app.magazine.group;

import com.obnomex.util.FontLoader;

import java.util.Comparator;

public class ProductOrder
{
    public static Comparator<IssueGroup> PRODUCT_ORDER = new Comparator()
    {

        @Override
        public int compare(Object go1, Object go2)
        {
            IssueGroup i1 = (IssueGroup) go1, i2 = (IssueGroup) go2;
            int diff = FontLoader.getComparator().compare(i1.groupName, i2.groupName);

            return diff;
        }
    };
}
