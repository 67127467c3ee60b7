/*
 * Orders subscription products by subscriptionPeriod ascending and breaks ties by productId in
 * reverse case-insensitive order, so ABD comes before abc when the periods are equal.
 */
package app.magazine.group;

import java.util.Comparator;

public class IssueOrder
{
    public static Comparator<AboProduct> ISSUE_ORDER = new Comparator()
    {
        @Override
        public int compare(Object p1, Object p2)
        {
            AboProduct a1 =(AboProduct) p1;
            AboProduct a2 =(AboProduct) p2;

            int res = a1.subscriptionPeriod - a2.subscriptionPeriod;

            if (res == 0)
            {
                res = a2.productId.compareToIgnoreCase(a1.productId);
            }

            return res;
        }
    };
}
