/*
 * Holds a GMT "yyyy-MM-dd" formatter, a calendar from DateUtils and the owning PurchaseManager for
 * code in this package; it has no methods of its own.
 */
package app.access;

import common.DateUtils;

import com.obnomex.util.GmtDateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

class DateHelper implements AccessHelper {

	protected SimpleDateFormat dateFormat;
	protected Calendar calendar;
	protected PurchaseManager owner;

	public DateHelper(PurchaseManager owner) {
		dateFormat = new GmtDateFormat("yyyy-MM-dd");
		calendar = DateUtils.createCalendar();
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		this.owner = owner;
	}

}
