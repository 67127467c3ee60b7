/*
 * Holds a media filter's state and carries it across a Parcel: a scope option, a content type, a
 * start and end date plus the dates the range started from, a sparse set of checked ids, two flags
 * and a list of selected ids. The protected no-arg constructor seeds defaults from the app's
 * current date. writeToParcel and the Parcel constructor must keep the same field order. Equality
 * and hashing look only at option, content type, the two current dates and the checked items.
 */
package com.obnomex.p4p.tmgs;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseBooleanArray;

import com.obnomex.p4p.core.App;

import java.util.ArrayList;
import java.util.Date;

public class TMGSFilter implements Parcelable {

    public enum SELECTED_OPTION {
        REGION, GROUPS, ALL_ACCESS
    }

    public enum SELECTED_CONTENT_TYPE {
        AUDIO, VIDEO, ALL
    }

    protected SELECTED_OPTION selectedOption;
    protected SELECTED_CONTENT_TYPE selectedContentType;

    protected Date startDate;
    protected Date endDate;

    protected Date initialStartDate;
    protected Date initialEndDate;

    protected SparseBooleanArray checkedItems;

    protected boolean includeHidden;
    protected boolean onlyAvailable;

    protected ArrayList<Integer> selectedIds;

    protected TMGSFilter(){
        super();
        this.selectedOption = SELECTED_OPTION.REGION;
        this.selectedContentType = SELECTED_CONTENT_TYPE.AUDIO;
        this.startDate = App.getInstance().getCurrentDate();
        this.endDate = App.getInstance().getCurrentDate();
        // The initial dates are the same Date objects as the current ones here, not copies, so an
        // in-place change to one is seen through the other; reassigning startDate or endDate
        // separates them.
        this.initialStartDate = this.startDate;
        this.initialEndDate = this.endDate;
        this.checkedItems = new SparseBooleanArray();
        this.includeHidden = false;
        this.onlyAvailable = false;
        this.selectedIds = new ArrayList<>();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Uses getClass(), so a subclass instance never equals a base instance; initial dates, both
     * flags and selectedIds are ignored, so filters that differ only there compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o){
            return true;
        }
        if (o == null || getClass() != o.getClass()){
            return false;
        }

        TMGSFilter tmgsFilter = (TMGSFilter) o;

        if (selectedOption != tmgsFilter.selectedOption) return false;
        if (selectedContentType != tmgsFilter.selectedContentType) return false;
        if (!startDate.equals(tmgsFilter.startDate)) return false;
        if (!endDate.equals(tmgsFilter.endDate)) return false;
        return checkedItems.equals(tmgsFilter.checkedItems);
    }

    @Override
    public int hashCode() {
        // XOR of exactly the fields equals() compares, so equal filters hash alike; with the
        // defaults REGION and AUDIO both ordinals are 0 and contribute nothing.
        return selectedOption.ordinal() ^ selectedContentType.ordinal() ^ startDate.hashCode() ^ endDate.hashCode() ^ checkedItems.hashCode();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.selectedOption.ordinal());
        dest.writeInt(this.selectedContentType.ordinal());
        dest.writeLong(this.startDate.getTime());
        dest.writeLong(this.initialStartDate.getTime());
        dest.writeLong(this.endDate.getTime());
        dest.writeLong(this.initialEndDate.getTime());
        dest.writeSparseBooleanArray(this.checkedItems);
        dest.writeValue(this.includeHidden);
        dest.writeValue(this.onlyAvailable);
        dest.writeSerializable(this.selectedIds);
    }

    protected TMGSFilter(Parcel in) {
        // Enums travel as ordinals, so the int read here must index values() in the order written,
        // e.g. 2 maps to ALL_ACCESS or ALL; reordering the constants changes what a parcel decodes
        // to.
        this.selectedOption = SELECTED_OPTION.values()[in.readInt()];
        this.selectedContentType = SELECTED_CONTENT_TYPE.values()[in.readInt()];
        this.startDate = new Date(in.readLong());
        this.initialStartDate = new Date(in.readLong());
        this.endDate = new Date(in.readLong());
        this.initialEndDate = new Date(in.readLong());
        this.checkedItems = in.readSparseBooleanArray();
        this.includeHidden = (Boolean) in.readValue(getClass().getClassLoader());
        this.onlyAvailable = (Boolean) in.readValue(getClass().getClassLoader());

        this.selectedIds = (ArrayList<Integer>) in.readSerializable();
    }

    public static final Creator<TMGSFilter> CREATOR = new Creator<TMGSFilter>() {
        @Override
        public TMGSFilter createFromParcel(Parcel source) {
            return new TMGSFilter(source);
        }

        @Override
        public TMGSFilter[] newArray(int size) {
            return new TMGSFilter[size];
        }
    };
}
