/*
 * Hosts three tab fragments (kiosk, archive, bookmarks), each in its own container, and switches
 * between them by showing one and hiding the others rather than replacing them. A side menu lives
 * in a drawer whose container also takes account sub-pages. A splash screen covers the app until
 * both a kiosk model exists and splashReady is set; only then are in-app messages released and the
 * drawers unlocked. Events registered in onResume drive the splash, the delete button, download
 * tracking and buffered in-app messages. The current tab and a splash flag survive recreation
 * through the saved-state bundle.
 */
package com.obnomex.baseapp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.obnomex.baseapp.abo.AboLoginRequest;
import com.obnomex.baseapp.account.AppIdManageFragment;
import com.obnomex.baseapp.account.AutoDeleteFragment;
import com.obnomex.baseapp.account.MenuFragment;
import com.obnomex.baseapp.account.MobileDataFragment;
import com.obnomex.baseapp.account.PushNotificationsFragment;
import com.obnomex.baseapp.account.RedeemCodeFragment;
import com.obnomex.baseapp.account.SignInFragment;
import com.obnomex.baseapp.base.BaseActivity;
import com.obnomex.baseapp.base.BaseFragment;
import com.obnomex.baseapp.kiosk.KioskModel;
import com.obnomex.baseapp.policy.DataLoadPolicy;
import com.obnomex.baseapp.view.MainSection;
import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMessageManager;

import app.magazine.group.Issue;
import app.magazine.group.PersistentSyncState;
import app.storage2.DownloadRecord;
import app.edit.DialogFactory.DialogBuilder;

import de.motorpresse.ams.digimagkiosk.R;

import java.util.ArrayList;

public class MainActivity extends BaseActivity implements EventListener, DrawerLayout.DrawerListener, View.OnClickListener {

	protected DrawerLayout drawerLayout;
	private BottomNavigationView bottomNavigation;
	private ViewGroup confirmDeleteContainer;
	private MenuFragment sideMenuFragment;
	private BookmarksFragment bookmarksFragment;
	private ArchiveFragment archiveFragment;
	private KioskFragment kioskFragment;
	private MainSection currentTab;
	private ArrayList<InappMessage> pendingMessages;
	private boolean splashReady;

	public static boolean popSuppressed = false;
	
	/**
	 * Prefers the instance the fragment manager already holds under the tag, so after recreation
	 * the restored fragment replaces the field; a new one is created only when neither exists. The
	 * bookmarks and kiosk getters below follow the same rule.
	 */
	private ArchiveFragment getArchiveFragment()
	{
		Fragment f = getSupportFragmentManager().findFragmentByTag(ArchiveFragment.TAG);
		if (f instanceof ArchiveFragment)
			archiveFragment = (ArchiveFragment) f;
		if (archiveFragment == null)
			archiveFragment = new ArchiveFragment();
		return archiveFragment;
	}
	
	private BookmarksFragment getBookmarksFragment()
	{
		Fragment f = getSupportFragmentManager().findFragmentByTag(BookmarksFragment.TAG);
		if (f instanceof BookmarksFragment)
			bookmarksFragment = (BookmarksFragment) f;
		if (bookmarksFragment == null)
			bookmarksFragment = new BookmarksFragment();
		return bookmarksFragment;
	}
	
	private KioskFragment getKioskFragment()
	{
		Fragment f = getSupportFragmentManager().findFragmentByTag(KioskFragment.TAG);
		if (f instanceof KioskFragment)
			kioskFragment = (KioskFragment) f;
		if (kioskFragment == null)
			kioskFragment = new KioskFragment();
		return kioskFragment;
	}
	
	/**
	 * Every tab fragment gets either show or hide in one transaction, so only the one matching
	 * type is visible; a type other than these three hides all of them.
	 */
	final void switchTab(MainSection type, boolean forced)
	{
		FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		
		if (type == MainSection.KIOSK)
			fragmentTransaction.show(getKioskFragment());
		else
			fragmentTransaction.hide(getKioskFragment());
		
		if (type == MainSection.ARCHIVE)
			fragmentTransaction.show(getArchiveFragment());
		else
			fragmentTransaction.hide(getArchiveFragment());
		
		if (type == MainSection.BOOKMARKS)
			fragmentTransaction.show(getBookmarksFragment());
		else
			fragmentTransaction.hide(getBookmarksFragment());
		
		fragmentTransaction.commit();
		
		currentTab = type;
		
		// onCreate passes forced as true, so the initial switch leaves the back stack alone; other
		// callers clear it.
		if (forced == false)
			clearBackStack2();
		
	}
	
	public void closeDrawer()
	{
		drawerLayout.closeDrawer(Gravity.START);
	}
	
	public boolean hasFragment(String tag)
	{
		return getSupportFragmentManager().findFragmentByTag(tag) != null;
	}
	
	/**
	 * Anything other than KIOSK or ARCHIVE, including a null currentTab, maps to the bookmarks
	 * container.
	 */
	public int getCurrentContainerId()
	{
		
		if (currentTab == MainSection.KIOSK)
			return R.id.kiosk_container;
		else if (currentTab == MainSection.ARCHIVE)
			return R.id.archive_container;
		else
			return R.id.bookmarks_container;
	}
	
	/**
	 * Returns the first external abo that is an AboLoginRequest, or null when the list is empty or
	 * none matches.
	 */
	public AboLoginRequest findSpecialItem()
	{
		if (hasAvailableProduct())
		{
			ArrayList<PersistentSyncState> available = App.getInstance().getSessionStore().getExternalAbos();
			for (PersistentSyncState item : available)
			{
				if (item instanceof AboLoginRequest)
				{
					return (AboLoginRequest) item;
				}
			}
		}
		return null;
	}
	
	/**
	 *
	 * @return True if the session store lists at least one product.
	 */
	public boolean hasAvailableProduct()
	{
		ArrayList<PersistentSyncState> available = App.getInstance().getSessionStore().getExternalAbos();
		return available.size() > 0;
	}

	/**
	 * Called from setSplashReady, from KIOSK_MODEL_UPDATED and from onCreate on restore, so
	 * whichever of the two conditions is met last hides the splash.
	 */
	public void showSplashIfReady() {
		if (KioskModel.getInstance() != null && splashReady) {
			findViewById(R.id.splash_screen).setVisibility(View.GONE);
			((DataLoadPolicy) App.getInstance().getAppStateProvider()).setShowInAppMessage(true);

			if (pendingMessages != null && pendingMessages.size() > 0) {
				Bundle bundle = new Bundle();
				bundle.putParcelableArrayList("pendingMessages", pendingMessages);
				// Nulling the field before handing the bundle over means a later call of this
				// method cannot show the same messages twice.
				pendingMessages = null;
				((DataLoadPolicy) App.getInstance().getAppStateProvider()).showInappMessages(bundle);
			}

			// The drawers were locked closed in onCreate; they become usable only once the splash
			// is gone.
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.LEFT);
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.RIGHT);
		}
	}

	public void setSplashReady(boolean splashReady) {
		this.splashReady = splashReady;
		showSplashIfReady();
	}

	public void hideBottomNavigation() {
		bottomNavigation.setVisibility(View.GONE);
	}

	public boolean isCurrentTab(MainSection mainSection) {
		return currentTab == mainSection;
	}

	public void showKiosk() {
		closeDrawer();
		bottomNavigation.setSelectedItemId(R.id.menu_kiosk);
	}

	@Override
	public void onDrawerSlide(View arg0, float arg1) {

		//when the drawer closes, pop the side menu's sub-pages from the back stack
		if (arg1 == 0f) {
			popSuppressed = true;
			FragmentManager fm  = getSupportFragmentManager();
			// Only named back-stack entries matching the simple class names of the six account
			// sub-pages lead to a pop.
			for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
				if (fm.getBackStackEntryAt(i).getName() != null) {
					String tag = fm.getBackStackEntryAt(i).getName();
					if ((tag != null) &&
							(tag.equals(AppIdManageFragment.class.getSimpleName()) ||
									tag.equals(AutoDeleteFragment.class.getSimpleName()) ||
									tag.equals(MobileDataFragment.class.getSimpleName()) ||
									tag.equals(PushNotificationsFragment.class.getSimpleName()) ||
									tag.equals(RedeemCodeFragment.class.getSimpleName()) ||
									tag.equals(SignInFragment.class.getSimpleName()))) {
						fm.popBackStack();
					}
				}
			}
			popSuppressed = false;
		}
		
	}
	
	public void pushSideFragment(BaseFragment fragment)
	{
		// Sub-pages slide in from the right and slide back out to the right when popped.
		replaceFragment(fragment, R.id.main_side_menu_container, true, false, R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
	}
	
	public void replaceSideFragment(BaseFragment fragment)
	{
		// Uses blank enter animations because the drawer itself slides open right after.
		replaceFragment(fragment, R.id.main_side_menu_container, true, false, R.anim.blank, R.anim.blank, R.anim.enter_from_left, R.anim.exit_to_right);
		drawerLayout.openDrawer(Gravity.START);
	}
	
	public void showNavigationHideDeleteButton()
	{
		confirmDeleteContainer.setVisibility(View.GONE);
		bottomNavigation.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onEvent(String eventName, Object object) {
		// Once the activity is destroyed or finishing, every event is left unhandled by returning
		// false.
		if (!((isDestroyed() == false) && (isFinishing() == false)))
		{
			return false;
		}
		// Consumed without any action.
		if (eventName.equals("evAppInitDone")) {
			return true;
		}
		else if (eventName.equals("KIOSK_MODEL_UPDATED")) {
			showSplashIfReady();
			return true;
		}
		else if (eventName.equals("DELETE_BUTTON_STATE_CHANGED") && App.getInstance().isInForeground())
		{
			boolean enable = (Boolean) object;
			confirmDeleteContainer.setVisibility(enable ? View.VISIBLE : View.GONE);
			return true;
		}
		else if (eventName.equals("evIssueDirUpdate"))
		{
			DownloadRecord dRec = (DownloadRecord) object;
			if (dRec.isPending())
			{
				// The tracked value is -1 for a pending record whose item is not completed and 0
				// when it is; records that are not pending are not tracked but still consumed.
				int newDownload = -1;
				if (dRec.getItem().isCompleted())
				{
					newDownload = 0;
				}
				App.getInstance().getTracker().trackDownload(this, dRec.getItem().getId(), newDownload, dRec.getItem().isCompleted(), this, null);
			}
			
			return true;
		}
		else if (eventName.equals("evInappMessagesUpdated")) {
			InappMessageManager inappMsgMgr = (InappMessageManager) object;

			// A null manager or an empty message list leaves any earlier pendingMessages in place.
			// Once the splash is gone, the loader shows the messages itself.
			if (inappMsgMgr != null && inappMsgMgr.getPendingMessages().size() > 0 && findViewById(R.id.splash_screen).getVisibility() != View.GONE) {
				// Copied into a new list so the buffer is independent of the manager's list
				// object.
				pendingMessages = new ArrayList<>(inappMsgMgr.getPendingMessages());
			}
			return true;
		}

		return false;
	}
	
	@Override
	public void onBackPressed() {
		App.getInstance().hideKeyboard();
		// With the drawer open, the root MenuFragment closes the drawer and a BaseFragment with
		// back stack disabled gets default handling; any other fragment there, such as a pushed
		// sub-page, leaves the press unhandled here.
		if (drawerLayout.isDrawerOpen(Gravity.START))
		{
			//pop out of the side menu first.
			Fragment f = getSupportFragmentManager().findFragmentById(R.id.main_side_menu_container);
			if (f instanceof MenuFragment)
				closeDrawer();
			else if (f instanceof BaseFragment && !((BaseFragment) f).isBackStackEnabled())
			{
				super.onBackPressed();
			}
		}
		else
			super.onBackPressed();
	}
	
	@Override
	public void onClick(View v) {
		// Routes the confirm button to the visible tab; on the kiosk tab nothing happens.
		if (v == confirmDeleteContainer)
		{
			//perform action by current tab action
			if (currentTab == MainSection.ARCHIVE)
				getArchiveFragment().confirmDelete();
			else if (currentTab == MainSection.BOOKMARKS)
				getBookmarksFragment().confirmDelete();
		}
	}

	@SuppressLint("SourceLockedOrientationActivity")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_main);

		// Phones are held to sensor portrait; tablets may rotate freely.
		if (!(getResources().getBoolean(R.bool.isTablet))) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}

		bottomNavigation = findViewById(R.id.bottom_navigation);
		bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavListener(this));
		
		// Assumes the first child of the bottom navigation is its menu view, and strips the
		// padding from each item's large label.
		ViewGroup bottomNavMenuView = (BottomNavigationMenuView) bottomNavigation.getChildAt(0);
		for (int i= 0; i< bottomNavMenuView.getChildCount(); i++)
		{
			BottomNavigationItemView itemView = (BottomNavigationItemView) bottomNavMenuView.getChildAt(i);
			View label = itemView.findViewById(R.id.largeLabel);
			if (label instanceof TextView)
			{
				((TextView) label).setPadding(0, 0, 0, 0);
			}
		}
		
		confirmDeleteContainer = findViewById(R.id.button_confirm_delete);
		confirmDeleteContainer.setOnClickListener(this);
		
		drawerLayout = findViewById(R.id.main_drawer_layout);
		drawerLayout.setScrimColor(getResources().getColor(R.color.black60));
		drawerLayout.addDrawerListener(this);

		// Both drawers stay locked closed until showSplashIfReady unlocks them.
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.LEFT);

		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);

		View mainAppView = findViewById(R.id.main_app_layout);

		if (savedInstanceState != null) {
			// Restores the tab stored by onSaveInstanceState; a missing value leaves currentTab
			// null, which falls back to KIOSK below.
			currentTab = (MainSection) savedInstanceState.getSerializable("SAVED_TAB_TYPE");
		}

		MainSection tabType = currentTab;
		if (tabType == null)
			tabType = MainSection.KIOSK;

		kioskFragment = getKioskFragment();
		archiveFragment = getArchiveFragment();
		bookmarksFragment = getBookmarksFragment();

		// Each tab fragment is added only when the manager has none under its tag, so recreation
		// does not stack a second copy on top of the restored one.
		FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		if (hasFragment(KioskFragment.TAG) == false)
			fragmentTransaction.replace(R.id.kiosk_container, kioskFragment, KioskFragment.TAG);

		if (hasFragment(ArchiveFragment.TAG) == false)
			fragmentTransaction.replace(R.id.archive_container, archiveFragment, ArchiveFragment.TAG);

		if (hasFragment(BookmarksFragment.TAG) == false)
			fragmentTransaction.replace(R.id.bookmarks_container, bookmarksFragment, BookmarksFragment.TAG);

		fragmentTransaction.commit();

		switchTab(tabType, true);

		if (sideMenuFragment == null)
			sideMenuFragment = new MenuFragment();

		replaceFragmentByTag(sideMenuFragment, R.id.main_side_menu_container, false, false, false, 0, 0);

		// onSaveInstanceState always stores true, so a recreated activity treats the splash as
		// ready and hides it once the kiosk model exists.
		if (savedInstanceState != null) {
			boolean splashShown = savedInstanceState.getBoolean("SPLASH_SHOWN", false);
			if (splashShown) {
				splashReady = true;
				showSplashIfReady();
			}
		}
	}

	@Override
	public void onDrawerClosed(View arg0) {
	}

	@Override
	public void onDrawerOpened(View arg0) {
		EventPoster.post("evDrawerOpened", null);
	}

	@Override
	public void onDrawerStateChanged(int arg0) {

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with start in onResume, so tracking runs only while the activity is in the
		// foreground.
		TrackingEventHandler.INSTANCE.stop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		EventPoster.register("evAppInitDone", this);
		EventPoster.register("evIssueDirUpdate", this);
		EventPoster.register("DELETE_BUTTON_STATE_CHANGED", this);
		EventPoster.register("KIOSK_MODEL_UPDATED", this);
		EventPoster.register("evInappMessagesUpdated", this);
		
		TrackingEventHandler.INSTANCE.start();
		
		//if auto-delete popup was not shown already
		boolean showPopup = false;
		// The popup appears at most once, because the flag is set in the same branch that shows
		// it.
		if (App.getInstance().getSharedPreferences("prefsAutoDelete", Context.MODE_PRIVATE).getBoolean("autoDeletePopupShown", false) == false)
		{
			//count the issues whose preview item is in state 3; the popup needs at least 3 of them
			boolean has3IssuesDownloaded = false;
			if (App.getInstance().getStatsManager().getState() != null)
			{
				int diries = 0;
				// Non-Issue entries are skipped; e.g. two issues in state 3 keep
				// has3IssuesDownloaded false, so the popup is skipped and the check runs again on
				// the next resume.
				for (Object obj : App.getInstance().getStatsManager().getState().listIssues(null))
				{
					if ((obj instanceof Issue) && (((Issue) obj).getPreviewItem().getState() == 3))
					{
						diries++;
					}
				}
				if (diries >= 3)
				{
					has3IssuesDownloaded = true;
				}
			}
			
			if ((has3IssuesDownloaded) && (!App.getInstance().getTrackingHelper().isAutoDeleteEnabled()))
			{
				showPopup = true;
			}
			
		}
		if (showPopup)
		{
			DialogBuilder builder = App.getInstance().getJsonParser().createBuilder(R.string.auto_delete_popup_message);
			builder.setPositiveButton(R.string.auto_delete_open_settings, new OpenFragmentAction(1));
			builder.setNeutralButton(R.string.cancel, null);
			builder.show();
			
			// Recorded right after showing, whether or not the user opens the settings.
			App.getInstance().getSharedPreferences("prefsAutoDelete", Context.MODE_PRIVATE).edit().putBoolean("autoDeletePopupShown", true).apply();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("SAVED_TAB_TYPE", currentTab);
		// Written unconditionally, even if the splash was still showing when state was saved.
		outState.putBoolean("SPLASH_SHOWN", true);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
