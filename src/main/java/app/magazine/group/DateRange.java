package app.magazine.group;

import app.kiosk.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DateRange
{
    public final Date start;
    public final Date end;

    protected DateRange(Date start, Date end, int days, int months)
    {
        this.start = start;
        this.end = end;
    }

    /**
     * Splits the time from start to end into consecutive ranges of the given period. The loop runs
     * while a range's start is not after end, so the last range may reach past end. A start after
     * end, or a period of 0 days or less, gives an empty list. Example: Jan 15 to Mar 1 with period
     * 30 gives Jan 15–Feb 15 and Feb 15–Mar 15.
     */
    public static List<DateRange> splitPeriods(Date start, Date end, int period)
    {
        List<DateRange> res = new ArrayList<DateRange>();
        // A period that does not advance would never get past end.
        if (period <= 0)
        {
            return res;
        }
        Calendar sd = Calendar.getInstance(Locale.US);
        sd.setTime(start);

        Calendar endc = Calendar.getInstance(Locale.US);
        while (sd.getTimeInMillis() <= end.getTime())
        {
            endc.setTime(sd.getTime());
            // periods given in days; the usual lengths advance by calendar months or a year
            switch (period)
            {
                case 30:
                    endc.add(Calendar.MONTH, 1);
                    break;
                case 60:
                    endc.add(Calendar.MONTH, 2);
                    break;
                case 90:
                    endc.add(Calendar.MONTH, 3);
                    break;
                case 180:
                    endc.add(Calendar.MONTH, 6);
                    break;
                case 365:
                    endc.add(Calendar.YEAR, 1);
                    break;
                default:
                    endc.add(Calendar.DAY_OF_YEAR, period);
            }

            Date rangeStart = sd.getTime();
            Date rangeEnd = endc.getTime();
            // sd2 is the earlier of the two calendars and end2 the later, so the day count below
            // is not negative.
            Calendar sd2 = sd.after(endc) ? endc : sd, end2 = sd.after(endc) ? sd : endc;

            int years = end2.get(Calendar.YEAR) - sd2.get(Calendar.YEAR);
            int days;

            if (years == 0)
            {
                days = end2.get(Calendar.DAY_OF_YEAR) - sd2.get(Calendar.DAY_OF_YEAR);
            }
            else if (years > 1)
            {
                days = sd2.getMaximum(Calendar.DAY_OF_YEAR) - sd2.get(Calendar.DAY_OF_YEAR);
                days += end2.get(Calendar.DAY_OF_YEAR);
                Calendar cnew = DateUtils.createCalendar();

                // add the full years lying between both dates
                for (int i = sd2.get(Calendar.YEAR) + 1; i < end2.get(Calendar.YEAR); i++)
                {
                    cnew.set(i, Calendar.JANUARY, 1);
                    days += cnew.getMaximum(Calendar.DAY_OF_YEAR);
                }
            }
            else
            {
                days = sd2.getMaximum(Calendar.DAY_OF_YEAR) - sd2.get(Calendar.DAY_OF_YEAR);
                days += end2.get(Calendar.DAY_OF_YEAR);
            }

            res.add(new DateRange(rangeStart, rangeEnd, days, 0));
            // Each range starts exactly where the previous one ended, so neighbouring ranges share
            // a boundary.
            sd.setTime(endc.getTime());
        }

        return res;
    }
}
