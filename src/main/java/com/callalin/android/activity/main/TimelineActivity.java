/*
 * Hosts the timeline or favourites content pane between a left menu drawer and a right alerts
 * drawer, all managed by one SlidingMenu. onCreate builds the drawers, adds each fragment only if
 * the FragmentManager has not restored it, brings back drawer and selection state from the saved
 * bundle, requests the push token, logs usage and creates the announcement manager.
 * mSelectedOption picks the title, the options menu and the drawer mode; onMenuOptionSelected and
 * onBackPressed change it, then call refreshTitle and invalidateOptionsMenu. The announcement
 * manager must exist before onResume registers its bus, and onPause unregisters it.
 */
package com.callalin.android.activity.main;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TypefaceSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.helpshift.Helpshift;
import com.callalin.android.Application;
import com.callalin.android.R;
import com.callalin.android.announce.ServerAnnouncementManager;
import com.callalin.android.fragments.main.FavouriteFragment;
import com.callalin.android.fragments.main.MenuFragment;
import com.callalin.android.fragments.main.MyAlertsFragment;
import com.callalin.android.fragments.main.TimelineExpandableListViewFragment;
import com.callalin.android.util.ApplicationVersionHelper;
import com.callalin.android.util.BranchHelper;
import com.callalin.android.util.TypefaceUtil;
import com.callalin.core.HooksCore;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import timber.log.Timber;

/**
 * Main screen hosting the content fragment between a left menu and a right
 * "my alerts" sliding menu.
 */
public class TimelineActivity extends ActionBarActivity {
	/**
	 * Intent extra naming the calling screen; onCreate passes it to the first content fragment, or
	 * an empty string when absent.
	 */
	private static final String EXTRA_COME_FROM_SCREEN = "come_from_screen";
	/* ==========================================================
	 * Fragment tags
	 * ========================================================== */
	private static final String FRAGMENT_MENU = "menu_fragment";
	/**
	 * Tags let onCreate find fragments the FragmentManager restored after recreation, so they are
	 * not added twice.
	 */
	private static final String FRAGMENT_MY_ALERTS = "my_alerts_fragment";
    private static final String FRAGMENT_CONTENT = "content_fragment";
    /**
     * onBackPressed looks up and removes the fragment under this tag after popping the back stack.
     */
    private static final String FRAGMENT_ADD_ALERT = "add_alert_fragment";

	/* ==========================================================
	 * Bundle data
	 * ========================================================== */
	private static final String BUNDLE_IS_SHOWING_SECONDARY_MENU = "is_showing_secondary_menu";
	/**
	 * Saved so a recreated activity does not request the push token again once a callback has
	 * answered.
	 */
	private static final String BUNDLE_DID_REGISTER_FOR_GCM = "did_register_for_gcm";
	private static final String BUNDLE_SELECTED_MENU_OPTION = "selected_menu_option";

	/* ==========================================================
	 * Slidingmenu menu options
	 * ========================================================== */
	public static final int INBOX_MENU_OPTION = 0;
	/**
	 * Option values are compared with mSelectedOption; INBOX_MENU_OPTION is the default on a fresh
	 * start.
	 */
	public static final int FAVOURITE_MENU_OPTION = 1;
	public static final int LOGOUT_MENU_OPTION = 2;

	/* ==========================================================
	 * Other keys
	 * ========================================================== */
	private static final String BUNDLE_IS_SHOWING_MENU = "is_showing_menu";

	/* ==========================================================
	 * Member variables
	 * ========================================================== */
	private SlidingMenu mSlidingMenu;
	/**
	 * Current content pane option; decides the title, which options menu is inflated and whether
	 * the right drawer is enabled.
	 */
	private int mSelectedOption;
	private boolean mDidRegisterForGCM = false;
	/**
	 * Tinted once in onCreate and set again in onBackPressed after the back stack is popped.
	 */
	private Drawable icUpIndicator;

	private ServerAnnouncementManager announcementManager;

	public static void startActivity(Context context) {
		Intent intent = new Intent(context, TimelineActivity.class);
		context.startActivity(intent);
	}

	public static void startActivity(Context context, String comeFromScreen) {
		Intent intent = new Intent(context, TimelineActivity.class);
		intent.putExtra(EXTRA_COME_FROM_SCREEN, comeFromScreen);
		context.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_slidingmenu_content_view);

		// LEFT_RIGHT enables both drawers; TOUCHMODE_MARGIN lets a swipe open them only from the
		// screen edge.
		mSlidingMenu = new SlidingMenu(this);
		mSlidingMenu.setMode(SlidingMenu.LEFT_RIGHT);
		mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		mSlidingMenu.setShadowWidthRes(R.dimen.shadow_width);
		mSlidingMenu.setSecondaryShadowDrawable(R.drawable.shadowright);
		mSlidingMenu.setShadowDrawable(R.drawable.shadow);
		mSlidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		mSlidingMenu.setFadeDegree(0.35f);
		mSlidingMenu.setMenu(R.layout.activity_slidingmenu_behind_content_view);
		mSlidingMenu.setSecondaryMenu(R.layout.activity_slidingmenu_secondary_content_view);
		// Attached after setContentView; SLIDING_WINDOW slides the whole window, action bar
		// included.
		mSlidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		icUpIndicator = getResources().getDrawable(R.drawable.ic_up_indicator);
		// SRC_ATOP keeps the drawable's alpha shape and replaces its colour with opaque white.
		icUpIndicator.setColorFilter(Color.parseColor("#FFFFFFFF"), PorterDuff.Mode.SRC_ATOP);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(icUpIndicator);

		FragmentManager fragmentManager = getFragmentManager();
		// After a configuration change these fragments come back on their own, so adding them
		// again would stack duplicates in the containers.
		if (fragmentManager.findFragmentByTag(FRAGMENT_MENU) == null) {
			fragmentManager.beginTransaction()
					.add(R.id.behindContainer, new MenuFragment(), FRAGMENT_MENU).commit();
		}
		if (fragmentManager.findFragmentByTag(FRAGMENT_MY_ALERTS) == null) {
			fragmentManager.beginTransaction()
					.add(R.id.secondaryContainer, new MyAlertsFragment(),
							FRAGMENT_MY_ALERTS).commit();
		}
		if (fragmentManager.findFragmentByTag(FRAGMENT_CONTENT) == null) {
			String comeFromScreen = getIntent().hasExtra(EXTRA_COME_FROM_SCREEN) ? getIntent()
					.getStringExtra(EXTRA_COME_FROM_SCREEN) : "";
			fragmentManager
					.beginTransaction()
					.add(R.id.centerContainer,
							TimelineExpandableListViewFragment.newInstance(comeFromScreen),
							FRAGMENT_CONTENT).commit();
		}

		// Fresh start shows the inbox; mDidRegisterForGCM keeps its false default, so the token
		// request below runs.
		if (savedInstanceState == null) {
			mSelectedOption = INBOX_MENU_OPTION;
		} else {
			mDidRegisterForGCM = savedInstanceState.getBoolean(BUNDLE_DID_REGISTER_FOR_GCM);
			mSelectedOption = savedInstanceState.getInt(BUNDLE_SELECTED_MENU_OPTION);
			boolean isShowingSecondaryMenu =
					savedInstanceState.getBoolean(BUNDLE_IS_SHOWING_SECONDARY_MENU);
			boolean isShowingMenu = savedInstanceState.getBoolean(BUNDLE_IS_SHOWING_MENU);
			// The secondary drawer is checked first, so at most one drawer reopens, without
			// animation.
			if (isShowingSecondaryMenu) {
				mSlidingMenu.showSecondaryMenu(false);
			} else if (isShowingMenu) {
				mSlidingMenu.showMenu(false);
			}
		}

		if (!mDidRegisterForGCM) {
			// Both callbacks set the flag, so a failed request is not retried while saved state
			// carries it. The success path reads the token as a String from results[0].
			HooksCore.getInstance().addDevicePushToken(new HooksCore.InteractionCallback() {
				@Override
				public void onInteractionCompletion(Object[] results) {
					String deviceToken = (String)results[0];
					Helpshift.registerDeviceToken(getApplicationContext(), deviceToken);
					mDidRegisterForGCM = true;
				}

				@Override
				public void onInteractionException(Exception exception) {
					Timber.e(exception, "Could not add the device push token");
					mDidRegisterForGCM = true;
				}
			});
		}

		// Runs after the restore above, so the title matches the restored mSelectedOption.
		refreshTitle();
		trackAppUsage();
		announcementManager = new ServerAnnouncementManager(
				this, ((Application)getApplication()).getAnnouncementDialogUrl(), getFragmentManager());
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A deep link forwarded by the launcher opens the create-alert dialog. Its data is cleared
		// once read, so coming back to this screen does not open the dialog again.
		BranchHelper.checkDeepLink(this);
		getIntent().setData(null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered in onResume and unregistered in onPause, so the manager only receives bus
		// events while the screen is in the foreground.
		announcementManager.registerBus();
		if(announcementManager.shouldCheckAnnouncement()) {
			announcementManager.checkAnnouncement();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		announcementManager.unregisterBus();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These four values are read back in onCreate's restore branch.
		outState.putBoolean(BUNDLE_IS_SHOWING_SECONDARY_MENU, mSlidingMenu.isSecondaryMenuShowing());
		outState.putBoolean(BUNDLE_IS_SHOWING_MENU, mSlidingMenu.isMenuShowing());
		outState.putInt(BUNDLE_SELECTED_MENU_OPTION, mSelectedOption);
		outState.putBoolean(BUNDLE_DID_REGISTER_FOR_GCM, mDidRegisterForGCM);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Other option values inflate nothing, leaving the menu empty.
		if (mSelectedOption == INBOX_MENU_OPTION) {
			getMenuInflater().inflate(R.menu.menu_slidingmenu, menu);
		} else if(mSelectedOption == FAVOURITE_MENU_OPTION){
			getMenuInflater().inflate(R.menu.menu_slidingmenu_search, menu);
		}

		// May be null if the inflated menu has no search item, hence the checks in both listeners.
		// Each menu rebuild replaces both drawer listeners.
		final MenuItem searchItem = menu.findItem(R.id.action_search);
		// Clears search focus when either drawer opens: the left listener fires after opening, the
		// right one as opening starts.
		mSlidingMenu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
			@Override
			public void onOpened() {
				if(searchItem != null) {
					SearchView searchView = (SearchView) searchItem.getActionView();
					searchView.clearFocus();
				}
			}
		});
		mSlidingMenu.setSecondaryOnOpenListner(new SlidingMenu.OnOpenListener() {
			@Override
			public void onOpen() {
				if(searchItem != null) {
					SearchView searchView = (SearchView) searchItem.getActionView();
					searchView.clearFocus();
				}
			}
		});

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		// The home button opens the left drawer and the alerts item opens the right one; the super
		// result is returned in every case.
		case android.R.id.home:
			mSlidingMenu.showMenu();
			break;
		case R.id.action_my_alerts:
			mSlidingMenu.showSecondaryMenu();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		FragmentManager fm = getFragmentManager();
		// With back stack entries, the top entry is popped and the add-alert fragment is also
		// removed by tag, then the screen is reset to the inbox title, menu and indicator.
		if(fm.getBackStackEntryCount() > 0) {
			fm.popBackStack();
			// just forcing pop the old frag
			Fragment oldFragment = fm.findFragmentByTag(FRAGMENT_ADD_ALERT);
			fm.beginTransaction().remove(oldFragment).commit();
			mSelectedOption = INBOX_MENU_OPTION;
			refreshTitle();
			invalidateOptionsMenu();
			getSupportActionBar().setHomeAsUpIndicator(icUpIndicator);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Replaces the content only when the option changes, but always toggles the drawer and
	 * refreshes the title and menu. Example: option 1 while on the inbox swaps in a
	 * FavouriteFragment and sets the mode to LEFT, so the alerts drawer is disabled.
	 */
	public void onMenuOptionSelected(int option) {
		switch (option) {
		case INBOX_MENU_OPTION:
			if (INBOX_MENU_OPTION != mSelectedOption) {
				getFragmentManager()
						.beginTransaction()
						.replace(
								R.id.centerContainer,
								TimelineExpandableListViewFragment.newInstance(TimelineActivity.class
										.getSimpleName()), FRAGMENT_CONTENT).commit();
			}

			mSelectedOption = INBOX_MENU_OPTION;
			refreshTitle();
			invalidateOptionsMenu();
			mSlidingMenu.toggle();
			break;
		case FAVOURITE_MENU_OPTION:
			if (FAVOURITE_MENU_OPTION != mSelectedOption) {
				FavouriteFragment favouriteFragment = new FavouriteFragment();
				mSlidingMenu.setMode(SlidingMenu.LEFT);
				getFragmentManager()
						.beginTransaction()
						.replace(R.id.centerContainer, favouriteFragment, FRAGMENT_CONTENT)
						.commit();
			}
			mSelectedOption = FAVOURITE_MENU_OPTION;
			refreshTitle();
			invalidateOptionsMenu();
			mSlidingMenu.toggle();
			break;
		}

		// Runs for every option, including unlisted ones: only FAVOURITE_MENU_OPTION gives LEFT,
		// all others give LEFT_RIGHT.
		int menuMode = (option != FAVOURITE_MENU_OPTION) ? SlidingMenu.LEFT_RIGHT : SlidingMenu.LEFT ;
		mSlidingMenu.setMode(menuMode);
	}

	/**
	 * Takes and ignores a View, the shape of a layout click handler.
	 */
	public void showMenu(View v) {
		mSlidingMenu.showMenu();
	}

	public void showMyAlerts(View v) {
		mSlidingMenu.showSecondaryMenu();
	}

	/**
	 * Any option other than inbox or favourites leaves the title unchanged.
	 */
	private void refreshTitle() {
		switch (mSelectedOption) {
			case INBOX_MENU_OPTION:
				setTitle(getString(R.string.inbox_title));
				break;
			case FAVOURITE_MENU_OPTION:
				setTitle(getString(R.string.favourite_title));
				break;
		}
	}

	/**
	 * Wraps the title in a span covering its full length so the action bar draws it in the
	 * application typeface.
	 */
	private void setTitle(String title) {
		SpannableString textTitle = new SpannableString(title);
		textTitle.setSpan(new TypefaceSpan(TypefaceUtil.applicationTypeface(this)), 0, textTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(textTitle);
	}

	/**
	 * A use count of 0 marks the first launch and stores the first version code; otherwise the
	 * next use is logged, e.g. 4 logs "Usage number #5". The use, current version code and open
	 * time are then saved on every onCreate, including recreation.
	 */
	private void trackAppUsage() {
		int numUses = ApplicationVersionHelper.getNumUses(this);
		if (numUses == 0) {
			Timber.i("New install. Setting the usage count to 0");
			ApplicationVersionHelper.saveFirstVersionCode(this);
		} else {
			Timber.v("Usage number #" + (numUses + 1));
		}
		ApplicationVersionHelper.saveNewUse(this);
		ApplicationVersionHelper.saveCurrentVersionCode(this);
		ApplicationVersionHelper.saveLastTimeOpenedApp(this);
	}
}
