/*
 * Holds issue comparators and chains them into DEFAULT_ORDER. By the code, BY_NAME sorts by
 * release date newest first and BY_DATE by root group name. BY_FREE puts groups with a negative
 * parentId before the rest, then sorts by group name.
 */
package app.magazine.group;

import com.obnomex.util.FontLoader;

import java.util.Comparator;

public class ReadingOrder
{
    public final static Comparator<Issue> DEFAULT_ORDER;
    public static Comparator<Issue> BY_NAME = new Comparator()
    {

        @Override
        public int compare(Object o1,Object o2)
        {
            Issue i1 =(Issue) o1, i2 =(Issue) o2;
            // The arguments are swapped, so the later release date sorts first.
            int diff = i2.getReleaseDate().compareTo(i1.getReleaseDate());

            return diff;
        }
    };

    static
    {
        FontLoader.getComparator();
    }

    public static Comparator<Issue> BY_DATE = new Comparator()
    {

        @Override
        public int compare(Object o1,Object o2)
        {
            Issue i1 =(Issue) o1, i2 =(Issue) o2;
            int diff = FontLoader.getComparator().compare(
                i1.getGroup().getRootGroup().groupName, i2.getGroup().getRootGroup().groupName);

            return diff;
        }
    };

    public static Comparator<Issue> BY_FREE = new Comparator()
    {

        @Override
        public int compare(Object o1,Object o2)
        {
            Issue i1 =(Issue) o1, i2 =(Issue) o2;
            int diff = 0;

            // For example, parentId -1 against 4 gives -1, so the issue whose group has the
            // negative parentId comes first.
            if (i1.getGroup().parentId >= 0 && i2.getGroup().parentId < 0)
            {
                diff = 1;
            }
            else if (i2.getGroup().parentId >= 0 && i1.getGroup().parentId < 0)
            {
                diff = -1;
            }
            else
            {
                diff = FontLoader.getComparator().compare(i1.getGroup().groupName, i2.getGroup().groupName);
            }

            return diff;
        }
    };

    static
    {
        DEFAULT_ORDER = new Comparator()
        {
            @Override
            public int compare(Object o1,Object o2)
            {
                Issue i1 =(Issue) o1, i2 =(Issue) o2;
                int diff = 0;

                // Each comparator only breaks ties left by the previous one: release date, then
                // root group name, then parentId sign and group name.
                diff = BY_NAME.compare(i1, i2);

                if (diff == 0)
                {
                    diff = BY_DATE.compare(i1, i2);
                }

                if (diff == 0)
                {
                    diff = BY_FREE.compare(i1, i2);
                }

                return diff;
            }
        };
    }

}
