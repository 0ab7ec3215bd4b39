package com.solrirel.etextbooks2;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.solrirel.etextbooks2.library.ui.LibraryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void loadingScreenOpensLibraryAfterItsDelay() throws Exception {
        Activity front = AppStarter.start(null);

        assertEquals(LibraryActivity.class, front.getClass());
    }
}
