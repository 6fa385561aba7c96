package com.obtanor.atworkseries.doctor_v2.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.obtanor.atworkseries.doctor_v2.AppTestSupport;
import com.obtanor.atworkseries.doctor_v2.wizardpager.FirstStepsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: on a new install MainActivity leads to the first-run wizard; finishing it opens the
 * dashboard, and the next start goes to the dashboard directly. Prints each screen reached, so
 * {@code mvn -q test -Dtest=StartTest} shows what the app shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void newInstall() {
        AppTestSupport.newProcess();
    }

    @Test
    public void newInstallRunsTheWizardThenTheDashboard() {
        Activity main = AppTestSupport.start(MainActivity.class, new Intent());
        Activity wizard = AppTestSupport.follow(main);
        System.out.println(AppTestSupport.describe(wizard));
        assertTrue(wizard instanceof FirstStepsActivity);

        Activity dashboard = AppTestSupport.finishWizard((FirstStepsActivity) wizard, "Dr. Ann Lee", "North Clinic");
        System.out.println(AppTestSupport.describe(dashboard));
        assertTrue(dashboard instanceof DashboardActivity);
        assertEquals("Dr. Ann Lee", String.valueOf(((DashboardActivity) dashboard).getSupportActionBar().getTitle()));

        AppTestSupport.newProcess();
        Activity again = AppTestSupport.follow(AppTestSupport.start(MainActivity.class, new Intent()));
        System.out.println(AppTestSupport.describe(again));
        assertTrue(again instanceof DashboardActivity);
    }
}
