/*
 * Screen for deleting old issues automatically. A switch turns the feature on or off, and two
 * buttons raise or lower the storage limit by one. The switch writes its state straight into the
 * shared preferences and enables or disables both buttons. The buttons go through the tracking
 * helper and then redraw the number via updateDaysCount. The inherited fragmentOpenedImmediate
 * flag decides whether going back closes the drawer or goes through onBackPressed.
 */
package com.obnomex.baseapp.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.obnomex.baseapp.base.BaseFragment;
import com.obnomex.p4p.core.App;

import de.motorpresse.ams.digimagkiosk.R;

public class AutoDeleteFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private SwitchCompat autoDeleteSwitch;
    private TextView addDayButton;
    private TextView subtractDayButton;
    private  TextView daysCountView;



    //==================================================================================================================
    // VIEW HELPERS
    //==================================================================================================================
    public static final String TAG = AutoDeleteFragment.class.getSimpleName();

    /**
     * The limit is read again from the tracking helper instead of being cached, so the view shows
     * whatever setKeepIssuesCount last stored.
     */
    private void updateDaysCount() {
        daysCountView.setText(String.valueOf(App.getInstance().getTrackingHelper().getStorageLimit()));
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.frag_auto_delete, container, false);

        root.findViewById(R.id.back_button).setOnClickListener(this);

        // The switch and the enabled state of both buttons start from the tracking helper's value.
        boolean isEnabled = App.getInstance().getTrackingHelper().isAutoDeleteEnabled();
        addDayButton = root.findViewById(R.id.add_day_button);
        addDayButton.setEnabled(isEnabled);
        addDayButton.setOnClickListener(this);
        subtractDayButton = root.findViewById(R.id.subtract_day_button);
        subtractDayButton.setEnabled(isEnabled);
        subtractDayButton.setOnClickListener(this);
        autoDeleteSwitch = root.findViewById(R.id.auto_delete_switch);
        // Order matters here. The listener is attached after both buttons are assigned and before
        // setChecked. When isEnabled is true, setChecked changes the default unchecked state and
        // fires onCheckedChanged, which writes true back to the preferences and enables the
        // buttons. If the buttons were still null at that point, it would fail.
        autoDeleteSwitch.setOnCheckedChangeListener(this);
        autoDeleteSwitch.setChecked(isEnabled);
        daysCountView = root.findViewById(R.id.auto_delete_days_count);
        updateDaysCount();


        return root;
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    @Override
    public boolean isBackStackEnabled() {
        // Besides giving its answer, this closes the drawer when the flag is set.
        if (fragmentOpenedImmediate) {
            getMainActivity().closeDrawer();
            return true;
        } else return false;
    }



    //==================================================================================================================
    // CLICK LISTENER
    //==================================================================================================================

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {


        if(buttonView == autoDeleteSwitch) {
            autoDeleteSwitch.setChecked(isChecked);
            // commit() writes the preference synchronously before the buttons are toggled.
            App.getInstance().getPrefs().edit().putBoolean("autoDeleteOldIssuesEnabled", isChecked).commit();
            addDayButton.setEnabled(isChecked);
            subtractDayButton.setEnabled(isChecked);
        }
    }

    @Override
    public void onClick(View view) {

        if(view.getId() == R.id.back_button) {
            if (fragmentOpenedImmediate) getMainActivity().closeDrawer();
            else getMainActivity().onBackPressed();
        } else if(view == addDayButton) {
            // Steps the current limit by one: a limit of 7 becomes 8 here, or 6 in the subtract
            // branch below. This class applies no bound, so the allowed range is left to
            // setKeepIssuesCount.
            App.getInstance().getTrackingHelper().setKeepIssuesCount(App.getInstance().getTrackingHelper().getStorageLimit() + 1);
            updateDaysCount();
        } else if(view == subtractDayButton) {
            App.getInstance().getTrackingHelper().setKeepIssuesCount(App.getInstance().getTrackingHelper().getStorageLimit() - 1);
            updateDaysCount();
        }

    }






}
