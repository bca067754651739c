/*
 * Robolectric tests of ChatUserList, the list of customer chats reached from the order list's chat
 * button. They cover row names and unread badges, search and clear, and how a chat broadcast
 * updates a row online, offline and while the screen is paused. open() and tap() are also used by
 * ChatTest to reach a chat. names() and badge() build each row through the adapter rather than
 * reading laid-out children, so they see every row the adapter holds.
 */
package com.zalrora;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrora.utils.constants;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ChatListTest extends AppHost {

    @Test
    public void theChatButtonListsTheChatsWithUnreadBadgesAndARowOpensItsChat() throws Exception {
        // The harbour login gets the order list with its chat button hidden.
        assertEquals(View.GONE, AppHost.login("harbour", "harbour123").findViewById(R.id.btnChatNow).getVisibility());
        ChatUserList list = open("manager", "manager123");
        assertEquals("Alice Brown, Ben Carter, Chloe Davies", names(list));
        assertEquals("", badge(list, "Ben Carter"));
        // A large unread count is shown capped as 99+.
        assertEquals("99+", badge(list, "Chloe Davies"));

        ChatActivity chat = tap(list, "Ben Carter");
        assertEquals("Ben Carter", ((TextView) chat.findViewById(R.id.txtHeader)).getText().toString());
        chat.stopTimerForChatAPI();
    }

    @Test
    public void searchFiltersClearReloadsAndAFailedReplyShowsTheServersMessage() throws Exception {
        ChatUserList list = open("manager", "manager123");
        // Search runs first from the search icon, then from the keyboard's search action, then
        // with a term that matches nothing; each step waits for the filtered rows.
        AppHost.type(list, R.id.edtSearch, "ch");
        AppHost.click(list, R.id.imgSearch);
        AppHost.await(() -> names(list).equals("Chloe Davies"));

        AppHost.type(list, R.id.edtSearch, "ben");
        ((EditText) list.findViewById(R.id.edtSearch)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppHost.await(() -> names(list).equals("Ben Carter"));

        AppHost.type(list, R.id.edtSearch, "zoe");
        AppHost.click(list, R.id.imgSearch);
        // names() returns an empty string when the list view is hidden, which is how the no-match
        // state shows here; the no-record text then appears instead.
        AppHost.await(() -> names(list).isEmpty());
        assertEquals("No chats found", ((TextView) list.findViewById(R.id.txtNoRecord)).getText().toString());

        // Clearing empties the field as well as bringing back the full list.
        AppHost.click(list, R.id.imgClear);
        AppHost.await(() -> names(list).equals("Alice Brown, Ben Carter, Chloe Davies"));
        assertEquals("", ((EditText) list.findViewById(R.id.edtSearch)).getText().toString());
    }

    @Test
    public void aChatPushReloadsTheListOrOfflineRaisesThatRowsCount() throws Exception {
        ChatUserList list = open("staff", "staff123");
        assertEquals("1", badge(list, "Emma Fox"));

        // The customer posts a message to the server first, so the reload triggered by the push
        // finds 2 unread where there was 1.
        ChatTest.customerSays(505, 11, 1, "Can I pay by card?");
        Intent push = new Intent(constants.ACTION_CHAT_USER).putExtra("customerId", "505");
        list.sendBroadcast(push);
        AppHost.await(() -> "2".equals(badge(list, "Emma Fox")));

        // With no active network the same push raises the row's count locally, from 2 to 3,
        // without a reload.
        shadowOf((ConnectivityManager) list.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        list.sendBroadcast(push);
        AppHost.idle();
        assertEquals("3", badge(list, "Emma Fox"));

        // Behind another screen the list takes no push; shown again, it reloads and takes them again.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(list);
        list.sendBroadcast(push);
        AppHost.idle();
        // While paused, the push leaves the count at 3.
        assertEquals("3", badge(list, "Emma Fox"));
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(list);
        // Resuming reloads from the server, whose count is still 2, dropping the offline
        // increment; the network is still off, so the next push raises it to 3 again.
        AppHost.await(() -> "2".equals(badge(list, "Emma Fox")));
        list.sendBroadcast(push);
        AppHost.idle();
        assertEquals("3", badge(list, "Emma Fox"));
    }

    /** Logs in, taps the order list's chat button and waits for the chat list. */
    static ChatUserList open(String user, String password) throws Exception {
        // open() waits for at least one row, so callers start from a loaded list.
        OrderListingActivity orders = AppHost.login(user, password);
        AppHost.click(orders, R.id.btnChatNow);
        ChatUserList list = (ChatUserList) AppHost.follow(orders);
        AppHost.await(() -> !names(list).isEmpty());
        return list;
    }

    /** Taps the customer's row and opens the chat it starts. */
    static ChatActivity tap(ChatUserList list, String name) throws Exception {
        ((ListView) list.findViewById(R.id.listChatUser)).performItemClick(null, position(list, name), 0);
        // The row click above passes no view and id 0, only the position found among the shown
        // names.
        AppHost.idle();
        return (ChatActivity) AppHost.follow(list);
    }

    /** The shown rows' names, joined with ", ". */
    private static String names(ChatUserList list) {
        ListView rows = list.findViewById(R.id.listChatUser);
        StringBuilder b = new StringBuilder();
        // The loop runs zero times when the list view is hidden or has no adapter, which gives an
        // empty string.
        for (int i = 0; rows.isShown() && rows.getAdapter() != null && i < rows.getAdapter().getCount(); i++)
            b.append(i > 0 ? ", " : "").append(((TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.txtUserName)).getText());
        return b.toString();
    }

    private static int position(ChatUserList list, String name) {
        // indexOf gives -1 for a name not shown; badge() and tap() then pass that -1 on. A
        // repeated name resolves to its first row.
        return Arrays.asList(names(list).split(", ")).indexOf(name);
    }

    /** The unread badge of the customer's row, "" when hidden. */
    private static String badge(ChatUserList list, String name) {
        ListView rows = list.findViewById(R.id.listChatUser);
        TextView badge = rows.getAdapter().getView(position(list, name), null, rows).findViewById(R.id.txtBadgeCount);
        // A hidden badge reads as an empty string, whatever text it holds.
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }
}
