package com.solrirel.etextbooks2.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.solrirel.etextbooks2.AppStarter;
import com.solrirel.etextbooks2.OrientationLock;
import com.solrirel.etextbooks2.R;
import com.solrirel.etextbooks2.ServiceHost;
import com.solrirel.etextbooks2.downloadCenter.DownloadCenterManager;
import com.solrirel.etextbooks2.downloadCenter.EnterpriseSourceLocationManager;
import com.solrirel.etextbooks2.reading.rendering.multipage.MultiplePageControl.Transition;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /** The library's settings button. */
    public static Activity openSettings(Activity library) {
        library.findViewById(R.id.btn_settings).performClick();
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(library).getNextStartedActivity())
                .setup().get();
    }

    /** Idles the main looper (and hands started services their intents) until the check holds. */
    public static void await(Check check) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!check.done()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            ServiceHost.deliverStarts();
        }
    }

    public interface Check {
        boolean done() throws Exception;
    }

    public static void click(Activity activity, String dialogTag, int buttonId) {
        shadowOf(Looper.getMainLooper()).idle();
        ((DialogFragment) activity.getFragmentManager().findFragmentByTag(dialogTag)).getDialog()
                .findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Change, fill and save in the source location panel; waits for the check's progress to end. */
    public static void changeLocation(final Activity settings, String location, String user, String password)
            throws Exception {
        settings.findViewById(R.id.change_source_location_button).performClick();
        ((EditText) settings.findViewById(R.id.source_location_edit)).setText(location);
        ((EditText) settings.findViewById(R.id.username_edit)).setText(user);
        ((EditText) settings.findViewById(R.id.password_edit)).setText(password);
        settings.findViewById(R.id.save_button).performClick();
        await(new Check() {
            public boolean done() {
                return settings.findViewById(R.id.save_button).isEnabled();
            }
        });
    }

    @After
    public void unlock() {
        OrientationLock.Manager.get().setLocked(false);
    }

    @Test
    public void generalTabSavesTransitionOrientationLockAndPageNumbers() throws Exception {
        Activity settings = openSettings(AppStarter.start(null));
        RadioGroup group = (RadioGroup) settings.findViewById(R.id.settings_pageturn_group);
        assertEquals("Flip", ((TextView) group.getChildAt(1)).getText().toString());

        group.getChildAt(1).performClick();
        settings.findViewById(R.id.orientation_lock_switch).performClick();
        settings.findViewById(R.id.page_number_switch).performClick();

        // Read back as the reading screen's code reads them.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        assertEquals(Transition.Flip, Transition.valueOf(prefs.getString("transition", "Slide")));
        assertTrue(prefs.getBoolean("page_numbers", false));
        assertTrue(OrientationLock.Manager.get().getLockState().isLocked());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, settings.getRequestedOrientation());
    }

    @Test
    public void aboutTabShowsVersionAndDeviceIdAndIdTabEditsAndResetsServerUrls() throws Exception {
        Activity library = AppStarter.start(null);
        DownloadCenterManager.get().setDeviceId("0123456789abcdef0123456789abcdef");
        Activity settings = openSettings(library);

        settings.findViewById(R.id.about_tab_button).performClick();
        assertTrue(settings.findViewById(R.id.about_tab_content).isShown());
        assertEquals("Version 1.0", ((TextView) settings.findViewById(R.id.version)).getText().toString());
        assertEquals(settings.getString(R.string.app_rights),
                ((TextView) settings.findViewById(R.id.app_rights)).getText().toString());
        assertEquals("0123456789abcdef0123456789abcdef",
                ((TextView) settings.findViewById(R.id.device_id_description)).getText().toString());

        settings.findViewById(R.id.id_tab_button).performClick();
        assertTrue(settings.findViewById(R.id.settings_id_debug_panel).isShown());
        ((EditText) settings.findViewById(R.id.settings_download_server_url)).setText("http://127.0.0.1:9/dc");
        ((EditText) settings.findViewById(R.id.settings_id_server_url)).setText("http://127.0.0.1:9/id");
        SharedPreferences dc = settings.getSharedPreferences("prefs_dc", Context.MODE_PRIVATE);
        assertEquals("http://127.0.0.1:9/dc/", dc.getString("dcServerUrl", null));
        assertEquals("http://127.0.0.1:9/id/", dc.getString("getDeviceIdServerRootUrl", null));

        settings.findViewById(R.id.settings_id_debug_reset_button).performClick();
        assertEquals(settings.getString(R.string.dc_root_url), dc.getString("dcServerUrl", null));
        assertEquals(settings.getString(R.string.get_device_id_server_url),
                ((EditText) settings.findViewById(R.id.settings_id_server_url)).getText().toString());
    }

    @Test
    public void sourceLocationIsCheckedSavedEncryptedSavedAnywayAndRestored() throws Exception {
        Activity settings = openSettings(AppStarter.start(null));
        settings.findViewById(R.id.admin_tab_button).performClick();
        TextView shown = (TextView) settings.findViewById(R.id.source_location_text);
        assertEquals(settings.getString(R.string.ed_default_source_location), shown.getText().toString());
        EnterpriseSourceLocationManager manager = EnterpriseSourceLocationManager.createSourceLocationManager(settings);

        changeLocation(settings, "smb://127.0.0.1/etextbooks-auth", "etb", "etbpass");
        assertEquals("smb://127.0.0.1/etextbooks-auth", shown.getText().toString());
        assertEquals("smb://127.0.0.1/etextbooks-auth/", manager.getNetworkLocation().getLocation());
        assertEquals("etbpass", manager.getPassword());
        assertNotEquals("etbpass", Settings.System.getString(settings.getContentResolver(),
                "com.solrirel.etextbooks2.ed.password"));

        changeLocation(settings, "smb://127.0.0.1/etextbooks-auth", "etb", "wrong");
        assertEquals("etbpass", manager.getPassword());
        DialogFragment error = (DialogFragment) settings.getFragmentManager()
                .findFragmentByTag("SOURCE_LOCATION_ACCESS_ERROR_DIALOG_TAG");
        assertEquals(settings.getString(R.string.location_not_exist_error_message),
                ((TextView) error.getDialog().findViewById(R.id.alert_dialog_message)).getText().toString());
        click(settings, "SOURCE_LOCATION_ACCESS_ERROR_DIALOG_TAG", R.id.alert_dialog_button_neutral);
        assertEquals("wrong", manager.getPassword());

        settings.findViewById(R.id.restore_source_location_button).performClick();
        final TextView location = shown;
        await(new Check() {
            public boolean done() {
                return location.getText().toString().endsWith("/etextbooks/");
            }
        });
        assertEquals(manager.getDefaultNetworkLocation(), manager.getNetworkLocation());
        assertFalse(settings.findViewById(R.id.source_location_edit).isShown());
    }
}
