/*
 * Runs a settings screen with four tabs, each tab button showing one content panel. The selected
 * tab index is kept in the instance state and in a private preferences file, so it survives both
 * recreation and later launches. onCreate builds the download and content-update managers, the
 * enterprise panel, the page-turn, orientation-lock and page-number controls, and the server URL
 * fields in the debug panel. onStart and onStop attach and detach the download listener and pass
 * the lifecycle on to each manager. The BundleDownloadProcessor is carried across configuration
 * changes as the non-configuration instance.
 */
package com.solrirel.etextbooks2.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import com.solrirel.etextbooks2.ETextBooksApplication;
import com.solrirel.etextbooks2.OrientationLock;
import com.solrirel.etextbooks2.OrientationLockerActivity;
import com.solrirel.etextbooks2.R;
import com.solrirel.etextbooks2.downloadCenter.BundleDownloadProcessor;
import com.solrirel.etextbooks2.downloadCenter.ContentUpdateManager;
import com.solrirel.etextbooks2.downloadCenter.DownloadCenterManager;
import com.solrirel.etextbooks2.downloadCenter.DownloadService;
import com.solrirel.etextbooks2.downloadCenter.UnitDownloadDialogManager;
import com.solrirel.etextbooks2.downloadCenter.UnitDownloadServiceServiceManager;
import com.solrirel.etextbooks2.downloadCenter.UnitDownloadServiceServiceManager.OnServiceConnectionListener;
import com.solrirel.etextbooks2.model.book.Book;
import com.solrirel.etextbooks2.model.book.PackageType;
import com.solrirel.etextbooks2.reading.rendering.multipage.MultiplePageControl.Transition;
import com.solrirel.etextbooks2.settings.admin.EnterpriseDeploymentPanel;
import com.solrirel.etextbooks2.settings.admin.SourceLocationPanel;
import com.solrirel.etextbooks2.util.CustomTypeFace;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class SettingsActivity extends OrientationLockerActivity implements OnClickListener {

	/**
	 * Marks that no tab is chosen; switchToTab turns this value into tab 0.
	 */
	private static final int UNSELECTED_INDEX = -1;

	/**
	 * Used only as the starting capacity; initTabs replaces both lists with fixed-size ones.
	 */
	private static final int TABS_NUMBER = 4;

	private static final String SELECTED_TAB = "SETTINGS_SELECTED_TAB";

	/**
	 * Name of the private preferences file where onStop stores the selected tab.
	 * restoreSelectedTab reads it back when the saved state has no tab.
	 */
	public static final String PERSIST_WHILE_RUNNING_SHARED_PREFERENCES = "PERSIST_WHILE_RUNNING_SHARED_PREFERENCES";

	private List<View> tabs = new ArrayList<View>(TABS_NUMBER);

	private List<View> tabContents = new ArrayList<View>(TABS_NUMBER);

	/**
	 * Index into both tabs and tabContents; it stays -1 until the first switchToTab.
	 */
	private int selectedTabIndex = UNSELECTED_INDEX;

	private CustomTypeFace customTypeFace;

	private android.widget.RadioGroup pageTurnGroup;

	private Switch orientationLockSwitch;

	private Switch pageNumbersSwitch;

	private EnterpriseDeploymentPanel enterpriseDeploymentPanel;

	private UnitDownloadDialogManager dialogManager;

	private UnitDownloadServiceServiceManager serviceManager;

	private ContentUpdateManager contentUpdateManager;

	private BundleDownloadProcessor mBundleDownloadProcessor;

	/**
	 * Keeps the screen on while progress events arrive and clears that flag when a unit finishes,
	 * passing the result on to dialogManager. It is added once the download service connects in
	 * onStart and removed in onStop.
	 */
	private DownloadService.UnitDownloadListener downloadListener = new DownloadService.UnitDownloadListener.Default() {
		@Override
		public void onProgress(final Book book, final PackageType unit, int currentItem, int items) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		@Override
		public void onFinish(final PackageType unit, final boolean result, final String message) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			dialogManager.processResult(result, message);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		customTypeFace = ETextBooksApplication.getInstance().getCustomTypeface();

		dialogManager = new UnitDownloadDialogManager(this);
		serviceManager = new UnitDownloadServiceServiceManager(this);
		contentUpdateManager = new ContentUpdateManager(this);
		// The callback reads enterpriseDeploymentPanel, which is only looked up further down in
		// onCreate; the field is read when the callback fires, not here.
		contentUpdateManager.setContentChangesListener(new ContentUpdateManager.ContentChangesListener() {
			@Override
			public void onChangesInContent() {
				enterpriseDeploymentPanel.refreshPackageList();
			}
		});
		// initTabs must come first, because restoreSelectedTab calls switchToTab, which indexes
		// tabs and tabContents.
		initTabs();
		restoreSelectedTab(savedInstanceState);
		enterpriseDeploymentPanel = (EnterpriseDeploymentPanel) findViewById(R.id.settings_admin_tab_content);

		findViewById(R.id.close).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		((SourceLocationPanel) findViewById(R.id.source_location_panel)).setContentUpdateManager(contentUpdateManager);

		// retrieving mBundleDownloadProcessor...
		mBundleDownloadProcessor = (BundleDownloadProcessor) getLastNonConfigurationInstance();
		// Non-null only when the activity is recreated after a configuration change; the processor
		// from the previous instance is then reused instead of building a new one.
		if (mBundleDownloadProcessor != null) {
			// ...and passing a reference to our activity.
			mBundleDownloadProcessor.setActivity(this);
			mBundleDownloadProcessor.onRetainNonConfigurationInstance();

		} else {
			// first time we launch the activity
			mBundleDownloadProcessor = new BundleDownloadProcessor(this);
		}
		// Both branches leave the same processor here, and the panel and the lifecycle methods
		// below share it.
		enterpriseDeploymentPanel.setBundleDownloadProcessor(mBundleDownloadProcessor);

		fillAboutInfo();
		fillVersionInfo();
		fillGeneralInfo();
		
		// isUserCert is a static boolean that stays false unless BuildSettings.initialize ran
		// first, and in that case the debug panel is hidden.
		findViewById(R.id.settings_id_debug_panel).setVisibility(BuildSettings.isUserCert() ? View.VISIBLE : View.GONE);

		final DownloadCenterManager downloadCenterManager = DownloadCenterManager.get();
		final EditText dcServerUrl = (EditText) findViewById(R.id.settings_download_server_url);
		final EditText deviceIdServerUrl = (EditText) findViewById(R.id.settings_id_server_url);
		final TextView dcServerUrlTv = (TextView) findViewById(R.id.device_url_tv_cert);
		final TextView deviceIdServerUrlTv = (TextView) findViewById(R.id.device_id_tv_cert);

		dcServerUrl.setTypeface(customTypeFace.MARIAD_PRO_REGULAR);
		deviceIdServerUrl.setTypeface(customTypeFace.MARIAD_PRO_REGULAR);
		dcServerUrlTv.setTypeface(customTypeFace.MARIAD_PRO_BOLD);
		deviceIdServerUrlTv.setTypeface(customTypeFace.MARIAD_PRO_BOLD);

		findViewById(R.id.settings_id_debug_reset_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the device id and resets the URLs, then redraws the About text. The
				// setText calls fire the TextWatchers below, which write the same values back to
				// the manager.
				downloadCenterManager.setDeviceId(null);
				downloadCenterManager.resetUrls();
				fillAboutInfo();
				dcServerUrl.setText(downloadCenterManager.getDcRootUrl());
				deviceIdServerUrl.setText(downloadCenterManager.getDeviceIdServerRoot());
			}
		});

		// wire up the dc url
		dcServerUrl.setText(downloadCenterManager.getDcRootUrl());
		// Added after the first setText so filling the field does not call setDcRootUrl. Every
		// later edit, down to each keystroke, saves the whole text at once.
		dcServerUrl.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				downloadCenterManager.setDcRootUrl(s.toString());
			}
		});

		// wire up the device id server url
		deviceIdServerUrl.setText(downloadCenterManager.getDeviceIdServerRoot());
		// Same pattern as the download center field: it is filled before the watcher is attached,
		// and each edit saves the full text.
		deviceIdServerUrl.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				downloadCenterManager.setDeviceIdServerRoot(s.toString());
			}
		});

		// Allow clicking of links in the 3rd party copyright statement
		((TextView) findViewById(R.id.copyright_3rd_party)).setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * tabs and tabContents are parallel lists in the order settings, about, ID, admin, so the tab
	 * button at index i shows the panel at index i.
	 */
	private void initTabs() {
		View settingsTabButton = findViewById(R.id.settings_tab_button);
		View aboutTabButton = findViewById(R.id.about_tab_button);
		View idTabButton = findViewById(R.id.id_tab_button);
		View adminTabButton = findViewById(R.id.admin_tab_button);

		tabs = Arrays.asList(settingsTabButton, aboutTabButton, idTabButton, adminTabButton);

		((Button) settingsTabButton).setTypeface(customTypeFace.MARIAD_PRO_REGULAR);
		((Button) aboutTabButton).setTypeface(customTypeFace.MARIAD_PRO_REGULAR);
		((Button) idTabButton).setTypeface(customTypeFace.MARIAD_PRO_REGULAR);
		((Button) adminTabButton).setTypeface(customTypeFace.MARIAD_PRO_REGULAR);

		for (View tab : tabs) {
			tab.setOnClickListener(this);
		}

		tabContents = Arrays.asList(findViewById(R.id.settings_tab_content), findViewById(R.id.about_tab_content),
				findViewById(R.id.id_tab_content), findViewById(R.id.settings_admin_tab_content));
	}

	/**
	 * The saved instance state is tried first, then the preferences file, and switchToTab falls
	 * back to tab 0 when both give -1. For example, a fresh launch with 2 stored in the file opens
	 * the ID tab.
	 */
	private void restoreSelectedTab(Bundle savedInstanceState) {
		SharedPreferences preferences = getSharedPreferences(PERSIST_WHILE_RUNNING_SHARED_PREFERENCES,
				Context.MODE_PRIVATE);
		selectedTabIndex = (savedInstanceState != null) ? savedInstanceState
				.getInt(SELECTED_TAB, UNSELECTED_INDEX) : UNSELECTED_INDEX;
		if (selectedTabIndex == UNSELECTED_INDEX) {
			selectedTabIndex = preferences.getInt(SELECTED_TAB, UNSELECTED_INDEX);
		}
		switchToTab(selectedTabIndex);
	}

	/**
	 * A null device id is shown as empty text. The reset button calls this again, and each call
	 * also sets the typefaces again.
	 */
	private void fillAboutInfo() {
		TextView descriptionTextView = (TextView) findViewById(R.id.device_id_description);

		String deviceId = DownloadCenterManager.get().getDeviceId();
		if (deviceId == null) {
			deviceId = "";
		}
		descriptionTextView.setText(deviceId);
		setCustomTypefaces();
	}

	private void setCustomTypefaces() {
		((TextView) findViewById(R.id.ver_num_heading)).setTypeface(customTypeFace.MARIAD_PRO_BOLD);
		((TextView) findViewById(R.id.version)).setTypeface(customTypeFace.MARIAD_PRO_REGULAR);
		((TextView) findViewById(R.id.copyright_info_heading)).setTypeface(customTypeFace.MARIAD_PRO_BOLD);
		((TextView) findViewById(R.id.app_rights)).setTypeface(customTypeFace.MARIAD_PRO_REGULAR);
		((TextView) findViewById(R.id.about_hmh_etb_heading)).setTypeface(customTypeFace.MARIAD_PRO_BOLD);
		((TextView) findViewById(R.id.description)).setTypeface(customTypeFace.MARIAD_PRO_REGULAR);
		((TextView) findViewById(R.id.dc_description)).setTypeface(customTypeFace.MARIAD_PRO_REGULAR);
		((TextView) findViewById(R.id.copyright_3rd_party_notices)).setTypeface(customTypeFace.MARIAD_PRO_BOLD);
		((TextView) findViewById(R.id.copyright_3rd_party)).setTypeface(customTypeFace.MARIAD_PRO_REGULAR);
		((TextView) findViewById(R.id.device_id_tv)).setTypeface(customTypeFace.MARIAD_PRO_BOLD);
		((TextView) findViewById(R.id.device_id_description)).setTypeface(customTypeFace.MARIAD_PRO_REGULAR);
		((TextView) findViewById(R.id.get_books_from_packages_tv)).setTypeface(customTypeFace.MARIAD_PRO_BOLD);
		((TextView) findViewById(R.id.get_books_from_packages_help_text_tv))
			.setTypeface(customTypeFace.MARIAD_PRO_REGULAR);
		((TextView) findViewById(R.id.downloaded_packages_tv)).setTypeface(customTypeFace.MARIAD_PRO_BOLD);
		((TextView) findViewById(R.id.downloaded_packages_help_text_tv)).
			setTypeface(customTypeFace.MARIAD_PRO_REGULAR);
	}

	private void fillVersionInfo() {
		TextView version = (TextView) findViewById(R.id.version);

		String versionFormat = getString(R.string.version);

		// The version string resource is used as the format, with the version name from
		// getAppVersion, which returns null when the package lookup fails.
		version.setText(String.format(versionFormat, getAppVersion()));
	}

	private String getAppVersion() {
		String s = null;
		try {
			s = getPackageManager().getPackageInfo(getApplicationInfo().packageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException ignore) {
			// don't load app version
		}
		return s;
	}

	/**
	 * Returns "DEBUG" when the properties file is missing or has no build.number key.
	 */
	private String getBuildNumber() {
		return loadProperties().getProperty("build.number", "DEBUG");
	}

	/**
	 * Reads a classpath resource. A missing resource gives an empty Properties. A read error is
	 * printed and whatever was loaded is returned. The finally block closes the stream on every
	 * path.
	 */
	private Properties loadProperties() {
		final Properties properties = new Properties();
		InputStream is = null;

		try {
			is = getClass().getResourceAsStream("/buildnumber.properties");
			if (is != null) {
				properties.load(is);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return properties;
	}

	private void fillGeneralInfo() {
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Slide is the default when no transition has been saved; the same "transition" key is
		// written by saveTransition.
		final Transition currTransition = Transition.valueOf(sharedPreferences.getString("transition",
				Transition.Slide.toString()));
		pageTurnGroup  = (android.widget.RadioGroup) findViewById(R.id.settings_pageturn_group);
		final Transition[] transitions = Transition.values();
		// Child i of the group is labelled with, and saves, transitions[i], so the layout needs a
		// RadioButton for each Transition value in declaration order.
		for (int i = 0; i < transitions.length; i++) {
			RadioButton pageTurnButton = (RadioButton) pageTurnGroup.getChildAt(i);
			pageTurnButton.setText(transitions[i].toString());
			final Transition transition = transitions[i];
			pageTurnButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					saveTransition(transition);
				}
			});
			// Only the saved transition is checked here; the android RadioGroup keeps only one
			// checked button.
			if (currTransition == transitions[i]) {
				pageTurnButton.setChecked(true);
			}
		}
		((RadioButton)findViewById(R.id.slide)).setTypeface(customTypeFace.MARIAD_PRO_REGULAR);
		((RadioButton)findViewById(R.id.fade)).setTypeface(customTypeFace.MARIAD_PRO_REGULAR);
		((RadioButton)findViewById(R.id.cut)).setTypeface(customTypeFace.MARIAD_PRO_REGULAR);
		((RadioButton)findViewById(R.id.flip)).setTypeface(customTypeFace.MARIAD_PRO_REGULAR);
		((TextView)findViewById(R.id.page_turn)).setTypeface(customTypeFace.MARIAD_PRO_BOLD);
		((TextView)findViewById(R.id.orientation_lock)).setTypeface(customTypeFace.MARIAD_PRO_BOLD);
		((TextView)findViewById(R.id.page_number)).setTypeface(customTypeFace.MARIAD_PRO_BOLD);

		orientationLockSwitch = (Switch) findViewById(R.id.orientation_lock_switch);
		orientationLockSwitch.setChecked(OrientationLock.Manager.get().getLockState().isLocked());
		orientationLockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Reads the state from the switch itself; this is the same value as isChecked.
				OrientationLock.Manager.get().setLocked(orientationLockSwitch.isChecked());
			}
		});

		pageNumbersSwitch = (Switch) findViewById(R.id.page_number_switch);
		// Page numbers are off by default; each toggle is committed at once under "page_numbers".
		pageNumbersSwitch.setChecked(sharedPreferences.getBoolean("page_numbers", false));
		pageNumbersSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				sharedPreferences.edit().putBoolean("page_numbers", pageNumbersSwitch.isChecked()).commit();
			}
		});
	}

	/**
	 * Writes the transition name under the "transition" key that fillGeneralInfo reads.
	 */
	private void saveTransition(Transition t) {
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		sharedPreferences.edit().putString("transition", t.toString()).commit();
	}


	@Override
	public void onClick(View v) {
		// An id that matches no tab gives -1, and switchToTab then opens tab 0.
		int tabIndex = findTabIndexById(v.getId());
		switchToTab(tabIndex);

	}

	/**
	 * Shows only the chosen content panel, sets the previous tab button back to the short height
	 * and makes the new one taller. For example, going from tab 1 to tab 3 shrinks button 1 and
	 * grows button 3. An index of -1 goes to tab 0, and any other out-of-range index does nothing.
	 */
	private void switchToTab(int tabIndex) {
		if (tabIndex >= 0 && tabIndex < tabs.size()) {
			hideViewsExcept(tabContents, tabIndex);
			if (selectedTabIndex >= 0) {
				View selectedView = tabs.get(selectedTabIndex);
				LayoutParams layoutParams = selectedView.getLayoutParams();
				layoutParams.height = (int) getResources().getDimension(R.dimen.dp_40_large_59_xlarge);
			}
			selectedTabIndex = tabIndex;
			View selectedView = tabs.get(tabIndex);
			LayoutParams layoutParams = selectedView.getLayoutParams();
			layoutParams.height = (int) getResources().getDimension(R.dimen.dp_47_large_64_xlarge);
		} else if (tabIndex == UNSELECTED_INDEX) {
			switchToTab(0);
		}
	}

	/**
	 * exceptIndex must be a valid index, which the range check in switchToTab ensures.
	 */
	private void hideViewsExcept(List<View> views, int exceptIndex) {
		for (View view : views) {
			view.setVisibility(View.GONE);
		}
		views.get(exceptIndex).setVisibility(View.VISIBLE);
	}

	private int findTabIndexById(int id) {
		for (int i = 0; i < tabs.size(); i++) {
			View tab = tabs.get(i);
			if (tab.getId() == id) {
				return i;
			}
		}
		return UNSELECTED_INDEX;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Clears any keep-screen-on flag left over; downloadListener sets it again on the next
		// progress event.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The listener is added only once the service connects, which may happen after onStart
		// returns.
		serviceManager.onStartActivity(new OnServiceConnectionListener() {
			public void onServiceConnected(final DownloadService service) {
				service.addDownloadListener(downloadListener);
			}
		});
		dialogManager.onStartActivity();
		contentUpdateManager.onStartActivity();
		enterpriseDeploymentPanel.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// canceling bundle processor to stop inside thread tasks
		mBundleDownloadProcessor.onStop();

		// Null when the service never connected, and then no listener was added.
		DownloadService downloadService = serviceManager.getDownloadService();
		if (downloadService != null) {
			downloadService.removeDownloadListner(downloadListener);
		}

		serviceManager.onStopActivity();
		dialogManager.onStopActivity();
		contentUpdateManager.onStopActivity();
		enterpriseDeploymentPanel.onStop();

		SharedPreferences preferences = getSharedPreferences(PERSIST_WHILE_RUNNING_SHARED_PREFERENCES,
				Context.MODE_PRIVATE);
		// apply saves in the background; restoreSelectedTab reads this value on the next create
		// that has no saved instance state.
		preferences.edit().putInt(SELECTED_TAB, selectedTabIndex).apply();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The bundle value comes before the preferences file when the activity is recreated.
		outState.putInt(SELECTED_TAB, selectedTabIndex);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Forwarded so the processor can resume work that onStop halted.
		mBundleDownloadProcessor.onResume();
	}

	/**
	 * Since BundleDownloadProcessor is bound to Activity context, we must save
	 * instance on restart.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		// The processor returned here comes back from getLastNonConfigurationInstance in the next
		// onCreate.
		return mBundleDownloadProcessor;
	}
}
