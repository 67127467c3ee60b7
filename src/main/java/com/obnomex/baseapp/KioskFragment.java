/*
 * Lists the kiosk issues in a horizontal RecyclerView and refills it from the KioskModel
 * singleton. The refill happens on resume and again whenever a KIOSK_MODEL_UPDATED event arrives.
 * onResume registers this fragment with EventPoster for two keys. onEvent handles only the model
 * update and passes every other key, evAppInitDone included, to BaseFragment.
 */
package com.obnomex.baseapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.baseapp.kiosk.KioskModel;
import com.obnomex.baseapp.base.BaseFragment;
import com.obnomex.baseapp.view.GridSpacingItemDecoration;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;

import de.motorpresse.ams.digimagkiosk.R;

public class KioskFragment extends BaseFragment {

    public static final String TAG = KioskFragment.class.getSimpleName();

    private RecyclerView kioskRecycler;
    private LayoutItemAdapter kioskAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment instance survives configuration changes, but onCreateView still builds a
        // new recycler and adapter for each new view.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.frag_kiosk, container, false);

        kioskRecycler = root.findViewById(R.id.kiosk_recycler_view);
        kioskRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));

        // The spacing dimension is cast to int, so a fractional pixel value is cut off.
        kioskRecycler.addItemDecoration(new GridSpacingItemDecoration(getActivity(),
                -1,
                (int) getResources().getDimension(R.dimen.kiosk_issues_spacing),
                false, isSmartphoneUi()));

        kioskAdapter = new LayoutItemAdapter(this, R.layout.holder_kiosk, 0, 0);
        kioskRecycler.setAdapter(kioskAdapter);

        // On smartphones a LinearSnapHelper makes each fling settle with the nearest issue centred
        // in the recycler.
        if(isSmartphoneUi())
            new androidx.recyclerview.widget.LinearSnapHelper().attachToRecyclerView(kioskRecycler);

        return root;
    }

    @Override
    public boolean onEvent(String key, Object data) {
        // While isActive() is false, every event is left unhandled and false is returned.
        if (!isActive())
            return false;
        if (key.equals("KIOSK_MODEL_UPDATED")){
            // The cast assumes the payload is a KioskModel. Any other type throws
            // ClassCastException.
            KioskModel model = (KioskModel) data;
            kioskAdapter.setItems(model.getIssues());
            return true;
        }
        return super.onEvent(key, data);
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    @Override
    public boolean isBackStackEnabled() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        EventPoster.register("evAppInitDone", this);
        EventPoster.register("KIOSK_MODEL_UPDATED", this);

        KioskModel model;
        // The model is read only after the app state exists. Until then the list keeps its old
        // items until an update event arrives.
        if (App.getInstance().getCurrentAppState() != null) {
            model = KioskModel.getInstance();
            kioskAdapter.setItems(model.getIssues());
        }
    }
}
