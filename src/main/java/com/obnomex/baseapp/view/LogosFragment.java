/*
 * Shows the KioskModel's splash items as magazine logos in a RecyclerView. They appear as a
 * horizontal strip, or as a grid when the isOnSplashScreen argument is true. The list is built in
 * onResume if a KioskModel instance exists, and otherwise on a later KIOSK_MODEL_UPDATED event.
 * Splash-screen logos use the square layout and ignore taps, while strip logos open or switch the
 * magazine overview for the tapped group.
 */
package com.obnomex.baseapp.view;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.magazine.group.IssueGroup;

import com.obnomex.baseapp.CloneApp;
import com.obnomex.baseapp.MagazineOverviewFragment;
import com.obnomex.baseapp.MainActivity;
import com.obnomex.baseapp.base.BaseFragment;
import com.obnomex.baseapp.kiosk.KioskModel;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PBaseActivity;

import de.motorpresse.ams.digimagkiosk.R;

import java.util.List;

public class LogosFragment extends BaseFragment {

    public static final String TAG = LogosFragment.class.getSimpleName();
    private RecyclerView recyclerView;
    private MagazineLogosAdapter adapter;
    /**
     * Read once in onCreate. It selects the grid or the strip, and the square or the ratio logo
     * layout.
     */
    private boolean onSplashScreen = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.onSplashScreen = getArguments().getBoolean ("isOnSplashScreen", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.frag_magazines_logos, container, false);
        this.recyclerView = root.findViewById(R.id.magazines_logos_recycler_view);

        return root;
    }

    /**
     * Phone grids for more than three magazines use two rows. An even count gives count/2 columns,
     * so 6 gives 3. An odd count returns floor times ceil of count/2, so 5 gives 2 * 3 = 6 columns
     * that both rows can fill with different span sizes. Tablets, and counts of three or fewer,
     * get one column per magazine, which is a single row.
     */
    private int calculateColumnCount(int magazineCount) {
        int rows = 2;

        if (magazineCount > 3 && !isTabletUi()) {
            if (magazineCount % rows == 0) {  // Check if number is even, means we can create a balanced grid with 2 rows
                return (int)(magazineCount / rows);
            } else {
                int topRowMagazines = (int) Math.ceil(magazineCount / (float) rows);
                int columnsUsedPerRow = (int) Math.floor(magazineCount / (float) rows);
                return columnsUsedPerRow * topRowMagazines;
            }
        } else {
            return magazineCount;
        }
    }

    /**
     * Called from onResume and on every KIOSK_MODEL_UPDATED event. When getLayoutManager() is non-null, the
     * layout and adapter are left as they are.
     */
    private void showMagazines(final KioskModel kioskModel) {
        if (this.recyclerView.getLayoutManager() != null)
            return;

        final List<IssueGroup> magazines = kioskModel.getSplashItems();

        if (!this.onSplashScreen) {
            // The strip is set even when the list is empty, and the adapter then reports zero
            // items.
            this.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));
        } else {
            // With no magazines yet no grid is set, so a later KIOSK_MODEL_UPDATED builds it.
            if (magazines.isEmpty()) return;
            if (isTabletUi()) {
                // On tablets every magazine gets its own column, so all the logos sit in one row.
                this.recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), magazines.size()));
            } else {
                GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), this.calculateColumnCount(magazines.size()));

                gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        int rows = 2;
                        int magazineCount = magazines.size();
                        int columnCount = calculateColumnCount(magazines.size());

                        // For 5 magazines, integer division gives topRowMagazines 2, columnCount 6
                        // and columnsUsedPerRow 3. Positions 0 and 1 then span 3 each and
                        // positions 2 to 4 span 2 each, filling 6 columns in both rows.
                        if (magazineCount > 3 && magazineCount % rows != 0 && !LogosFragment.this.isTabletUi()) {
                            int topRowMagazines = (int) Math.ceil(magazineCount/rows);
                            int columnsUsedPerRow = columnCount/topRowMagazines;
                            return position < topRowMagazines ? columnsUsedPerRow : topRowMagazines;
                        } else {
                            // Even counts, and counts of three or fewer, give each item one
                            // column.
                            return 1;
                        }
                    }
                });

                this.recyclerView.setLayoutManager(gridLayoutManager);
            }
        }

        // onSplashScreen also serves as the adapter's square-logo flag.
        adapter = new MagazineLogosAdapter(getActivity(), this.onSplashScreen);
        recyclerView.setAdapter(adapter);
        adapter.setMagazines(magazines);
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }


    @Override
    public boolean onEvent(String e, Object params) {
        // Events that arrive while the fragment is detached are left unhandled.
        if (!isAdded()) return false;
        if (e.equals("KIOSK_MODEL_UPDATED")) {
            showMagazines ((KioskModel)params);
            return true;
        }
        return super.onEvent(e, params);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration happens on every resume, before the first attempt to show the magazines.
        EventPoster.register ("KIOSK_MODEL_UPDATED", this);
        if (KioskModel.getInstance()!= null) {
            showMagazines (KioskModel.getInstance());
        }
    }

    @Override
    public boolean isBackStackEnabled() {
        return false;
    }

    /**
     * Binds IssueGroup entries to logo cells. Until setMagazines is called it reports no items.
     */
    public static class MagazineLogosAdapter extends RecyclerView.Adapter {
        private LayoutInflater inflater;
        private List<IssueGroup> magazines;
        private boolean squareLogos = false;

        public MagazineLogosAdapter (Context context, boolean squareLogos) {
            inflater = LayoutInflater.from(context);
            this.squareLogos = squareLogos;
        }

        @Override
        public int getItemCount() {
            return magazines == null ? 0 : magazines.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder v, int position) {
            LogoViewHolder holder = (LogoViewHolder) v;
            if (magazines != null) {
                holder.bindMagazine(magazines.get(position));
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new LogoViewHolder(inflater.inflate(this.squareLogos ? R.layout.item_magazine_logo : R.layout.item_magazine_logo_ratio, parent, false), this.squareLogos);
        }

        public void setMagazines (List<IssueGroup> magazines) {
            this.magazines = magazines;
            // The whole list is redrawn, and no item-level change notifications are sent.
            notifyDataSetChanged();
        }

        public static class LogoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
            private ImageView logoImage;
            private IssueGroup magazine;

            public LogoViewHolder(View itemView, boolean squareLogos) {
                super(itemView);
                logoImage = itemView.findViewById(R.id.logo_image);
                // Only non-square logos react to taps.
                if (!squareLogos) {
                    itemView.setOnClickListener(this);
                }
            }

            public void bindMagazine (IssueGroup magazine) {
                this.magazine = magazine;
                // The logo drawable is looked up by the group's unique key.
                logoImage.setImageDrawable(CloneApp.getInstance2().getLogoDrawable(magazine.getGroupProperties().getUniqueKey()));
            }

            @Override
            public void onClick (View view) {
                final P4PBaseActivity act = App.getInstance().getCurrentActivity();
                // If MainActivity already holds a magazine overview, the overview is told to
                // switch through magazineOverviewChanged with the group id, and no new fragment is
                // stacked.
                if ((act instanceof MainActivity) && ((MainActivity) act).hasFragment (MagazineOverviewFragment.TAG)) {
                    EventPoster.post ("magazineOverviewChanged", this.magazine.getGroupId());
                }else {
                    // Otherwise a new overview is added to kiosk_container with the group id under
                    // GROUP_IDX. This branch casts the current activity to MainActivity.
                    MagazineOverviewFragment action = new MagazineOverviewFragment();
                    Bundle args = new Bundle();
                    args.putInt ("GROUP_IDX", magazine.getGroupId());
                    action.setArguments (args);
                    ((MainActivity) App.getInstance().getCurrentActivity()).addFragment(action, R.id.kiosk_container, true, false, -1, -1);
                }
            }
        }
    }
}
