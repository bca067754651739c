/*
 * Robolectric tests of ChatActivity: history order and day headers, sending text, paging stored
 * messages with Load more, and ignoring a repeated server reply. They also cover blank-text
 * checks, the emoji popup, polling for new messages and the closed-chat state. store() writes
 * messages into the app's database through Databasehelper before a chat is opened. chatServer()
 * and customerSays() post to the chat endpoint as another app would. rows() turns each adapter row
 * into text made of an optional day header, "me:" or "them:", and the message or "photo", which
 * the assertions compare.
 */
package com.zalrora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalrora.utils.Databasehelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatTest extends AppHost {
    /**
     * The chat database stays from run to run, but the stub server numbers its messages anew in each, and the app takes a
     * message whose chatContentId is stored already for one it has.
     */
    @Before
    public void forgetStoredMessages() {
        // Opens the app's database file by path and deletes every row of chat_message, leaving the
        // other tables as they are.
        SQLiteDatabase db = SQLiteDatabase.openDatabase("/data/data/com.zalrora/databases/yo_yo_db.sqlite", null, SQLiteDatabase.OPEN_READWRITE);
        db.delete("chat_message", null, null);
        db.close();
    }

    @Test
    public void aChatShowsItsHistoryOldestFirstUnderDayHeadersAndSendsText() throws Exception {
        ChatActivity chat = ChatListTest.tap(ChatListTest.open("manager", "manager123"), "Alice Brown");
        // The history arrives from the server after the chat opens, so the test waits for all four
        // rows.
        AppHost.await(() -> rows(chat).size() == 4);
        // A day header shows only on the first message of a day, so the second message of each day
        // has none.
        assertEquals(List.of(day(2) + " them: Hello, do you deliver to Flat 2?", "me: Yes, we do.", day(1) + " them: photo",
                "them: The gate code is 1234"), rows(chat));

        AppHost.type(chat, R.id.edtMessage, "See you at seven");
        AppHost.click(chat, R.id.imgSend);
        // The field is emptied on send, before the sent row appears.
        assertEquals("", ((TextView) chat.findViewById(R.id.edtMessage)).getText().toString());
        AppHost.await(() -> rows(chat).size() == 5);
        // The sent message is the first of today, so it carries today's header.
        assertEquals(day(0) + " me: See you at seven", rows(chat).get(4));
        chat.stopTimerForChatAPI();
    }

    @Test
    public void storedHistoryComesFirstAPageAtATimeAndARepeatedReplyAddsNothing() throws Exception {
        // With 25 stored messages the chat opens on the newest 20, Message 6 to 25. Message 6 is
        // even, so it was sent by 10 and shows as "me". Index 7 is Message 13, the first dated
        // four days back, so it carries the second header.
        ChatActivity chat = ChatListTest.tap(store(25), "Ben Carter");
        List<String> rows = rows(chat);
        assertEquals(20, rows.size());
        assertEquals(List.of(day(5) + " me: Message 6", day(4) + " them: Message 13", "them: Message 25"), List.of(rows.get(0), rows.get(7), rows.get(19)));

        // The same reply twice, as when a poll and a push fetch overlap: its one new message is added once.
        String reply = chatServer(new JSONObject().put("sendby", 2).put("sender", 10).put("receiver", 502).put("restaurantId", 1).put("content", ""));
        // The reply carries one message not shown yet, dated three days ago. It is fed to
        // setBackApiResponse with code 301 twice, and the second pass must add nothing.
        chat.setBackApiResponse(reply, 301);
        chat.setBackApiResponse(reply, 301);
        rows = rows(chat);
        // 20 stored messages plus the one new message from the reply.
        assertEquals(21, rows.size());
        assertEquals(day(3) + " them: Thanks for the quick delivery!", rows.get(20));
        chat.stopTimerForChatAPI();
    }

    @Test
    public void loadMoreShowsWhileAStoredMessageIsNotShownAndBringsTheOlderPage() throws Exception {
        // 21 stored messages, one more than the first page, so Message 1 is stored but not shown
        // and the top row offers Load more.
        ChatActivity chat = ChatListTest.tap(store(21), "Ben Carter");
        assertEquals(20, rows(chat).size());
        assertEquals(View.VISIBLE, loadMore(chat).getVisibility());
        // Load more brings the older page. Message 1 (odd, so from 502, "them") becomes row 0
        // under the five-days header, and Message 13 moves to index 12. With all 21 shown, the
        // button hides.
        loadMore(chat).performClick();
        List<String> rows = rows(chat);
        assertEquals(List.of(day(5) + " them: Message 1", "me: Message 2", day(4) + " them: Message 13"), List.of(rows.get(0), rows.get(1), rows.get(12)));
        assertEquals(View.GONE, loadMore(chat).getVisibility());
        chat.stopTimerForChatAPI();
    }

    /** Stores Message 1 to count between the manager and Ben Carter, the first twelve five days ago, the rest four; opens the manager's chats. */
    private static ChatUserList store(int count) throws Exception {
        // The list is opened first; it serves as the Databasehelper's context, and the chat opened
        // from it later reads these rows.
        ChatUserList list = ChatListTest.open("manager", "manager123");
        Databasehelper db = new Databasehelper(list);
        // One timestamp string, formatted to milliseconds, is passed with every insert.
        String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"));
        // Odd i are sent by 502 to 10 and even i by 10 to 502. content is the Base64 of the text,
        // and chatContentId is 1000 + i, so Message 3 gets 1003. Messages 1 to 12 are dated five
        // days back and the rest four.
        for (int i = 1; i <= count; i++)
            db.addMessagetoDatabase(new JSONObject().put("chatContentId", 1000 + i).put("chatType", 0).put("sender", i % 2 == 0 ? 10 : 502)
                    .put("receiver", i % 2 == 0 ? 502 : 10).put("senderName", "").put("receiverName", "").put("content", base64("Message " + i))
                    .put("file", "").put("localLink", "").put("isUploading", "0").put("isExists", 0)
                    .put("createDate", LocalDate.now().minusDays(i <= 12 ? 5 : 4).toString()).put("createTime", "10:00:00"), "2", now, LoginTest.prefs());
        return list;
    }

    private static View loadMore(ChatActivity chat) {
        ListView listChat = chat.findViewById(R.id.listChat);
        // Load more sits in the view built for position 0, the top row.
        return listChat.getAdapter().getView(0, null, listChat).findViewById(R.id.btnLoadMore);
    }

    @Test
    public void blankTextOnlyToastsAndATappedEmojiGoesIntoTheMessage() throws Exception {
        ChatActivity chat = ChatListTest.tap(ChatListTest.open("manager", "manager123"), "Alice Brown");
        // Text of only spaces counts as blank: a toast shows and the spaces stay in the field.
        AppHost.type(chat, R.id.edtMessage, "   ");
        AppHost.click(chat, R.id.imgSend);
        assertEquals("Please enter a message", ShadowToast.getTextOfLatestToast());
        assertEquals("   ", ((TextView) chat.findViewById(R.id.edtMessage)).getText().toString());

        AppHost.type(chat, R.id.edtMessage, "");
        // Before the keyboard opens, the emoji toggle shows no popup.
        AppHost.click(chat, R.id.imgToggleKeyboardEmoji);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        openKeyboard(chat);
        // Once the visible frame shrinks, the popup is shown.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ((ViewGroup) ((ViewGroup) popup.getContentView()).getChildAt(0)).getChildAt(0).performClick();
        // The first cell of the popup's first grid puts its character into the message field.
        assertEquals("\uD83D\uDE00", ((TextView) chat.findViewById(R.id.edtMessage)).getText().toString());
        chat.stopTimerForChatAPI();
    }

    @Test
    public void anOpenChatPollsForNewMessagesAndAClosedChatHasNoSendBar() throws Exception {
        // The cafe login's chat list is opened once and used for both chats below.
        ChatUserList list = ChatListTest.open("cafe", "cafe123");
        ChatActivity chat = ChatListTest.tap(list, "Ben Carter");
        AppHost.await(() -> rows(chat).contains(day(1) + " them: photo"));
        // The message is posted after the chat is open, and it appears with no tap, so the open
        // chat fetches it by itself.
        customerSays(506, 30, 148, "Is the terrace open?");
        AppHost.await(() -> rows(chat).contains(day(0) + " them: Is the terrace open?"));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.laySendChat).getVisibility());
        chat.stopTimerForChatAPI();

        // A chat the server reports as ended shows the ended text and hides the send bar.
        ChatActivity closed = ChatListTest.tap(list, "David Evans");
        AppHost.await(() -> closed.findViewById(R.id.txtChatActiveMsg).isShown());
        assertEquals("This chat has ended", ((TextView) closed.findViewById(R.id.txtChatActiveMsg)).getText().toString());
        assertEquals(View.GONE, closed.findViewById(R.id.laySendChat).getVisibility());
        closed.stopTimerForChatAPI();
    }

    /** What an opening soft keyboard does: the window's visible frame (under Robolectric the display's) loses its height and the views lay out. */
    private static void openKeyboard(ChatActivity chat) {
        Display display = ShadowDisplay.getDefaultDisplay();
        // Halves the display's height, then dispatches a global layout so the chat's layout
        // listeners see the smaller frame.
        shadowOf(display).setHeight(display.getHeight() / 2);
        chat.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
    }

    /** The day header of a message sent the given number of days ago. */
    private static String day(int daysAgo) {
        // Uses yyyy.MM.dd, the format of the chat's day headers.
        return LocalDate.now().minusDays(daysAgo).format(DateTimeFormatter.ofPattern("yyyy.MM.dd"));
    }

    /** The shown messages: the day header if any, who wrote it ("me" or "them") and its text, or "photo". */
    static List<String> rows(ChatActivity chat) {
        ListView list = chat.findViewById(R.id.listChat);
        List<String> rows = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // A row counts as the user's own when its sender block is visible; the matching text
            // view is then read.
            boolean mine = row.findViewById(R.id.laySender).getVisibility() == View.VISIBLE;
            TextView text = row.findViewById(mine ? R.id.txtMsgSender : R.id.txtMsgReceiver);
            String header = row.findViewById(R.id.lin_Header).getVisibility() == View.VISIBLE ? ((TextView) row.findViewById(R.id.txtHeader)).getText() + " " : "";
            // A hidden text view marks a media message, reported as "photo". Non-breaking spaces
            // are removed from shown text before comparing.
            rows.add(header + (mine ? "me: " : "them: ") + (text.getVisibility() == View.VISIBLE ? text.getText().toString().replace("\u00a0", "") : "photo"));
        }
        return rows;
    }

    /** Posts to the chat server's userChatMessage as an app would and returns the reply. */
    static String chatServer(JSONObject request) throws Exception {
        // Sends the JSON body as a string to the userChatMessage method through AppHost's post and
        // returns the raw reply.
        return post("https://chat-backend.example/RestaurantAPI.asmx/userChatMessage", request.toString());
    }

    private static String base64(String text) {
        // Message content travels as Base64 of the UTF-8 bytes, both in store() and in
        // customerSays().
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** The customer's app sends a message to the restaurant user. */
    static void customerSays(int customer, int user, int restaurant, String text) throws Exception {
        // Posts the text Base64-encoded from the customer to the user for the given restaurant.
        // The test fails, showing the reply, unless the reply mentions success.
        String reply = chatServer(new JSONObject().put("sendby", 1).put("sender", customer).put("receiver", user).put("restaurantId", restaurant)
                .put("content", base64(text)));
        assertTrue(reply, reply.contains("success"));
    }
}
