/*
 * Orders cloud bookmarks newest first by timestamp: compare returns 1 when the second bookmark is
 * newer, so a bookmark at 100 sorts after one at 200.
 */
package com.obnomex.p4p.policies.bookmarks.cloud;

import java.util.Comparator;

@SuppressWarnings("rawtypes")
class BookmarkTimeComparator implements Comparator
{

    @Override
    public int compare(Object o1, Object o2)
    {
        CloudBookmark b1 = (CloudBookmark) o1;
        CloudBookmark b2 = (CloudBookmark) o2;

        long diff = b2.timestamp - b1.timestamp;

        if (diff > 0)
        {
            return 1;

        } else if (diff < 0)
        {
            return -1;

        } else
        {
            return 0;
        }
    }

}
