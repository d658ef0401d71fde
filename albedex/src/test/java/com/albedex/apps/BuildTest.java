package com.albedex.apps;

import static org.junit.Assert.assertEquals;

import com.albedex.apps.common.BaseFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuildTest {
    @Test
    public void activityStartsWithTheAppsResources() {
        BaseFragmentActivity activity = Robolectric.setupActivity(BaseFragmentActivity.class);
        assertEquals("albedex", activity.getString(R.string.app_name));
    }
}
