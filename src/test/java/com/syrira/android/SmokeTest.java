package com.syrira.android;

import static org.junit.Assert.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test public void app() {
        assertNotNull(SyriraApp.getContext());
        assertEquals("Syrira", SyriraApp.getContext().getString(com.syrira.android.phoenix.R.string.app_name));
    }
}
