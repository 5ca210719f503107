package com.telnevio.coloring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startupLoadsTheCatalogAndShowsCategoryZero() {
        AppHost.bindStore();
        MainActivity main = AppHost.startMain();

        assertEquals(3, main.category_0_works.size());
        assertEquals(3, main.category_6_works.size());
        assertFalse(main.category_0_works.get(0).hasVideo);
        assertTrue(main.category_0_works.get(1).selected);
        assertTrue(main.category_0_works.get(2).hasVideo);
        assertEquals(1, main.category_index);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertEquals(main.getString(R.string.app_name), toolbar.getTitle());
        RecyclerView grid = main.findViewById(R.id.my_recyclerView);
        assertEquals(3, grid.getAdapter().getItemCount());

        // Started last first: the storage permission request, then the splash told to finish.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", AppHost.nextStarted(main).getAction());
        Intent finish = AppHost.nextStarted(main);
        assertEquals(SplashScreen.class.getName(), finish.getComponent().getClassName());
        assertTrue(finish.getBooleanExtra("finish", false));
    }
}
