/*
 * Checks start-up routing and the maintenance screen: MainActivity forwards to login while no
 * login flag is stored and to the order list once the flag reads "true", and UnderConstruction
 * shows the text of its MaintenanceMsg extra.
 */
package com.zalrora;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.zalrora.utils.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppHost {

    @Test
    public void startOpensLoginWhenLoggedOutAndOrdersWhenLoggedIn() throws Exception {
        MainActivity main = AppHost.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        assertEquals(LoginActivity.class, AppHost.follow(main).getClass());

        // Writing the flag straight into the restapp preferences skips the login screen, so the
        // second launch sees a logged-in user.
        PrefUtils.SaveLogin(RuntimeEnvironment.getApplication().getSharedPreferences("restapp", Context.MODE_PRIVATE), "true");
        main = AppHost.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        assertEquals(OrderListingActivity.class, AppHost.follow(main).getClass());
    }

    @Test
    public void theMaintenanceScreenShowsTheMessageItIsStartedWith() {
        UnderConstruction screen = AppHost.launch(UnderConstruction.class, new Intent().putExtra("MaintenanceMsg", "Back at 6 pm"));
        assertEquals("Back at 6 pm", ((TextView) screen.findViewById(R.id.txtMsg)).getText().toString());
    }
}
