/*
 * Checks the login screen: empty fields and a wrong password raise alerts and leave the screen
 * open with the login flag unset, while good staff credentials store the login flag, user type,
 * restaurant id and order statuses and open the order list. prefs opens the same restapp
 * preferences file the app writes, and other tests reuse it to check login and logout.
 */
package com.zalrora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalrora.utils.PrefUtils;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppHost {

    @Test
    public void missingFieldsAndAWrongPasswordKeepTheLoginScreen() throws Exception {
        LoginActivity login = AppHost.launch(LoginActivity.class, null);
        // Validation runs in order, username first and then password, so each alert names the
        // first empty field and no request is sent yet.
        AppHost.click(login, R.id.btnSubmit);
        assertEquals("Please enter your username", AppHost.alert());

        AppHost.type(login, R.id.edtUserName, "manager");
        AppHost.click(login, R.id.btnSubmit);
        assertEquals("Please enter password", AppHost.alert());

        AppHost.type(login, R.id.edtPassword, "wrong");
        AppHost.click(login, R.id.btnSubmit);
        // The wrong-password answer comes back from the server later, so this waits for the alert
        // instead of asserting at once.
        AppHost.await(() -> "Invalid username or password".equals(AppHost.alert()));
        assertFalse(login.isFinishing());
        // After a rejected attempt the flag reads "false", whereas after a logout the same key
        // reads an empty string.
        assertEquals("false", PrefUtils.getLogin(prefs()));
    }

    @Test
    public void goodCredentialsSaveTheUserAndOpenTheOrderList() throws Exception {
        OrderListingActivity orders = AppHost.login("staff", "staff123");

        SharedPreferences prefs = prefs();
        assertEquals("true", PrefUtils.getLogin(prefs));
        // The staff account is saved as user type 2 at restaurant 1, and a non-empty status list
        // comes back with it.
        assertEquals(2, PrefUtils.getUserType(prefs));
        assertEquals(1, PrefUtils.getRestaruantId(prefs));
        JSONArray statuses = new JSONArray(PrefUtils.getOrderStatus(prefs));
        assertTrue(statuses.length() > 0);
        assertTrue(orders.getClass() == OrderListingActivity.class);
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("restapp", Context.MODE_PRIVATE);
    }
}
