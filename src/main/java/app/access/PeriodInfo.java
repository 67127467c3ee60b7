/*
 * Immutable purchase date and length in days, as returned by the session store's computePeriod.
 */
package app.access;

import java.util.Date;

public class PeriodInfo {

	public final Date purchaseDate;
	public final int durationDays;

	protected PeriodInfo(Date date, Date purchaseText, int days) {
		this.purchaseDate = date;
		this.durationDays = days;
	}
	
}
