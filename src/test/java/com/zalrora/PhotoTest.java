/*
 * Tests sending and receiving chat photos in the chat screen under Robolectric, against the server
 * the app talks to. Each test opens a chat through ChatListTest's helpers and reads its rows and
 * their JSON items through count, row and item. It then uses AppHost.await to wait for uploads,
 * downloads or polls to change what a row shows. Test photos are small one-colour JPEGs. A sent
 * photo goes into the media provider and is picked through the Gallery button; a received one is
 * posted as the other side's multipart upload. The full-screen view is checked with synthetic
 * two-finger pinch events.
 */
package com.zalrora;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.zalrora.pinchtozoom.GestureImageView;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest extends AppHost {

    @Before
    public void forgetStoredMessages() {
        // Borrows ChatTest's reset through a throwaway instance, so both test classes run the same
        // reset before each test.
        new ChatTest().forgetStoredMessages();
    }

    @Test
    public void aGalleryPhotoShowsUploadingAtOnceThenDoneAndTheServerKeepsIt() throws Exception {
        // open() returns only once the chat shows at least one message, so the sent photo's row
        // lands at index at.
        ChatActivity chat = open();
        int at = count(chat);
        byte[] photo = jpeg(Color.BLUE);
        sendFromGallery(chat, photo, "terrace.jpg");
        // Checked straight after sendFromGallery returns, with no wait, so the progress bar must
        // show while the upload is still pending.
        assertEquals(View.VISIBLE, row(chat, at).findViewById(R.id.progressbarSender).getVisibility());

        // row() inflates a new view from the adapter on each poll, so this sees the row's current
        // item rather than a stale view.
        AppHost.await(() -> row(chat, at).findViewById(R.id.imgMediaSender).getVisibility() == View.VISIBLE);
        // The upload's reply takes over the pending row rather than adding another, so the count
        // grows by exactly one.
        assertEquals(at + 1, count(chat));
        assertEquals(View.GONE, row(chat, at).findViewById(R.id.progressbarSender).getVisibility());
        // The copy in the app's folder went up as the "Photo" part, beside the message's fields.
        JSONObject sent = item(chat, at);
        File copy = new File(sent.getString("localLink"));
        // localLink points at the app's own copy under external storage, not at the gallery's
        // content URI.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Sr Admin/IMAGE"), copy.getParentFile());
        assertArrayEquals(photo, Files.readAllBytes(copy.toPath()));
        // Fetching the server's file URL returns the same bytes, so the photo went up unchanged.
        assertArrayEquals(photo, get(sent.getString("file")));
        assertEquals(1, sent.getInt("chatType"));
        assertEquals(30, sent.getInt("sender"));
        // Stops the first screen's chat timer before the same chat is opened a second time.
        chat.stopTimerForChatAPI();

        // Opened again, the chat shows the sent photo from its stored history.
        ChatActivity again = open();
        // The reopened chat's last row is the sent photo, still pointing at the same local copy.
        assertEquals(copy.getPath(), item(again, count(again) - 1).getString("localLink"));
        assertEquals(View.VISIBLE, row(again, count(again) - 1).findViewById(R.id.imgMediaSender).getVisibility());
        // Storage refused, or no network, the chat's first photo (received) offers the download again.
        row(again, 0).findViewById(R.id.iv_imgDwnPlayReceiver).performClick();
        // The same request code 100 that the grant case answers; a denial must leave the download
        // icon in place.
        again.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, row(again, 0).findViewById(R.id.iv_imgDwnPlayReceiver).getVisibility());
        // With no active network info the app's connectivity check fails, so the tap shows the
        // alert instead of starting a download.
        shadowOf((ConnectivityManager) again.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        row(again, 0).findViewById(R.id.iv_imgDwnPlayReceiver).performClick();
        assertEquals("Internet connection is not available.", AppHost.alert());
        assertEquals(View.VISIBLE, row(again, 0).findViewById(R.id.iv_imgDwnPlayReceiver).getVisibility());
        again.stopTimerForChatAPI();
    }

    @Test
    public void aPhotoWhoseUploadReplyListsOnlyNewerMessagesChangesNoShownRow() throws Exception {
        // Uses a second account and chat, so this chat's rows come from a different history than
        // open()'s.
        ChatActivity chat = ChatListTest.tap(ChatListTest.open("manager", "manager123"), "Chloe Davies");
        AppHost.await(() -> count(chat) > 0);
        int at = count(chat);
        sendFromGallery(chat, jpeg(Color.BLUE), "terrace.jpg");
        AppHost.await(() -> row(chat, at).findViewById(R.id.imgMediaSender).getVisibility() == View.VISIBLE);

        // Five newer messages are not fetched yet (no poll came round) when another photo goes up: its reply lists only those.
        chat.stopTimerForChatAPI();
        AppHost.replies();
        // Posted straight to the server while this chat's timer is stopped, so none of the five
        // reach the adapter before the upload.
        for (int i = 1; i <= 5; i++) ChatTest.customerSays(503, 10, 1, "Question " + i);
        // next is where the new upload row goes, since the five newer messages are not in the list
        // yet.
        int next = count(chat);
        byte[] menu = jpeg(Color.GREEN);
        sendFromGallery(chat, menu, "menu.jpg");
        // Its uploading row, drawn in a recycled row that showed the first photo, shows no picture.
        ListView list = chat.findViewById(R.id.listChat);
        // Passing the first photo's row as convertView makes the adapter reuse it; GONE shows the
        // pending row clears the old picture rather than keeping it.
        assertEquals(View.GONE, list.getAdapter().getView(next, row(chat, at), list).findViewById(R.id.imgMediaSender).getVisibility());
        AppHost.replies();
        // After the reply listing only newer messages, the row at next still holds the green
        // photo's local copy.
        assertArrayEquals(menu, Files.readAllBytes(Paths.get(item(chat, next).getString("localLink"))));
    }

    @Test
    public void aReceivedPhotoDownloadsOnTapOnceStorageIsAllowedAndOpensFullScreenToPinch() throws Exception {
        ChatActivity chat = open();
        int at = count(chat);
        byte[] theirs = jpeg(Color.RED);
        customerSendsPhoto(theirs);
        // The chat's own polling brings the posted photo in as exactly one new row.
        AppHost.await(() -> count(chat) == at + 1);
        // A received photo not yet on the device shows the download icon.
        assertEquals(View.VISIBLE, row(chat, at).findViewById(R.id.iv_imgDwnPlayReceiver).getVisibility());

        row(chat, at).findViewById(R.id.iv_imgDwnPlayReceiver).performClick();
        // The first tap only asks for storage permission; nothing downloads until the result is
        // delivered below.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(chat).getLastRequestedPermission().requestedPermissions[0]);
        // The grant is recorded in the shadow application as well as reported through the
        // permission callback.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        chat.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        AppHost.await(() -> row(chat, at).findViewById(R.id.imgMediaReceiver).getVisibility() == View.VISIBLE);
        String file = item(chat, at).getString("file");
        File got = new File(item(chat, at).getString("localLink"));
        // The file is named after the last path segment of the server's URL, e.g.
        // ".../uploads/x.jpg" is saved as "Sr Admin/IMAGE/x.jpg".
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Sr Admin/IMAGE/" + file.substring(file.lastIndexOf('/') + 1)), got);
        assertArrayEquals(theirs, Files.readAllBytes(got.toPath()));

        row(chat, at).findViewById(R.id.imgMediaReceiver).performClick();
        // Tapping the downloaded picture opens a dialog whose zoomable view is read back here.
        GestureImageView zoom = ShadowDialog.getLatestDialog().findViewById(R.id.imgZoom);
        // Until layout gives the view a width and the drawable is set, its matrix does not yet
        // hold the fitted scale.
        AppHost.await(() -> zoom.getDrawable() != null && zoom.getWidth() > 0);
        float fitted = scale(zoom);
        // Scaling starts once the fingers have moved apart past the slop (at 240 px), so 240 to 480 doubles the photo.
        pinch(zoom, 200, 240, 360, 480);
        // The 0.01 tolerance absorbs float rounding from the matrix arithmetic.
        assertEquals(2 * fitted, scale(zoom), 0.01);

        // The chat's first photo, which the server no longer has (latte.jpg): downloading, drawn in a recycled row that
        // showed the downloaded one, it shows no picture; failed, it offers the download again.
        row(chat, 0).findViewById(R.id.iv_imgDwnPlayReceiver).performClick();
        ListView list = chat.findViewById(R.id.listChat);
        assertEquals(View.GONE, list.getAdapter().getView(0, row(chat, at), list).findViewById(R.id.imgMediaReceiver).getVisibility());
        // Waiting for the icon to return shows the failed download restored the row's offer to
        // download.
        AppHost.await(() -> row(chat, 0).findViewById(R.id.iv_imgDwnPlayReceiver).getVisibility() == View.VISIBLE);
        chat.stopTimerForChatAPI();
    }

    /** Puts the photo in the phone's gallery (its media provider) and sends it from the chat's Gallery button. */
    static void sendFromGallery(ChatActivity chat, byte[] photo, String name) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        // The returned content URI is what the pick result hands back, as a real gallery would.
        Uri uri = chat.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = chat.getContentResolver().openOutputStream(uri)) {
            // Writing the bytes through the provider lets the app read them back from the same
            // URI.
            out.write(photo);
        }
        AppHost.click(chat, R.id.imgAttach);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnGallery).performClick();
        // The Gallery button must start an ACTION_PICK for a result; the test answers that request
        // itself.
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // receiveResult delivers the URI to the activity's result handler, which starts the
        // upload.
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** Logs in as the cafe's manager and opens the chat with Ben Carter, once it shows its messages. */
    static ChatActivity open() throws Exception {
        ChatActivity chat = ChatListTest.tap(ChatListTest.open("cafe", "cafe123"), "Ben Carter");
        AppHost.await(() -> count(chat) > 0);
        return chat;
    }

    static int count(ChatActivity chat) {
        ListView list = chat.findViewById(R.id.listChat);
        // Returns 0 while the adapter is still unset, so awaits can poll this before the first
        // load.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    static View row(ChatActivity chat, int i) {
        ListView list = chat.findViewById(R.id.listChat);
        // A null convertView makes the adapter inflate a fresh row each time; tests that check
        // recycling pass a used row instead.
        return list.getAdapter().getView(i, null, list);
    }

    static JSONObject item(ChatActivity chat, int i) {
        // The adapter's items are the messages' JSON records, so fields such as localLink and file
        // are read straight from them.
        return (JSONObject) ((ListView) chat.findViewById(R.id.listChat)).getAdapter().getItem(i);
    }

    /** A small JPEG of one colour. */
    static byte[] jpeg(int color) {
        // A fixed 40 by 30 size keeps the bytes small; tests compare them byte for byte after each
        // round trip.
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    static byte[] get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // Reads the whole response body, which the caller compares with the photo sent.
            return in.readAllBytes();
        }
    }

    /** The customer's app sends Ben Carter's photo to the cafe's chat, as its multipart upload. */
    static void customerSendsPhoto(byte[] photo) throws Exception {
        // FileBody takes a File, so the bytes go through a temporary file first.
        File file = File.createTempFile("menu", ".jpg");
        Files.write(file.toPath(), photo);
        MultipartEntity entity = new MultipartEntity();
        entity.addPart("Photo", new FileBody(file));
        // content is empty because the photo itself is the message, and localLink names a path on
        // the sending phone, not this temporary file.
        String[][] fields = {{"sender", "506"}, {"sendby", "1"}, {"chatSessionId", "6"}, {"chatType", "1"}, {"content", ""},
                {"localLink", "/storage/emulated/0/DCIM/" + file.getName()}, {"lastAddedDate", ""}};
        for (String[] f : fields) entity.addPart(f[0], new StringBody(f[1]));
        HttpPost post = new HttpPost("https://chat-backend.example/RestaurantAPI.asmx/userChat");
        post.setEntity(entity);
        // Asserting status 200 here makes a failed upload stop the test at once instead of at the
        // later await.
        assertEquals(200, new DefaultHttpClient().execute(post).getStatusLine().getStatusCode());
    }

    static float scale(GestureImageView view) {
        float[] m = new float[9];
        // getValues fills the nine entries row by row, so m[0] is the x scale; with uniform zoom
        // it stands for the whole scale.
        view.getImageMatrix().getValues(m);
        return m[0];
    }

    /** Two fingers put down the first span apart on a line through (160, 200), then moved apart through the others. */
    static void pinch(View view, float... spans) {
        // Pointer index 1 shifted into the action's pointer-index bits makes POINTER_DOWN and
        // POINTER_UP refer to the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, last = spans.length - 1;
        view.dispatchTouchEvent(fingers(0, MotionEvent.ACTION_DOWN, 1, spans[0]));
        view.dispatchTouchEvent(fingers(0, MotionEvent.ACTION_POINTER_DOWN | second, 2, spans[0]));
        // Each span after the first becomes one MOVE event, 20 ms after the one before.
        for (int i = 1; i <= last; i++) view.dispatchTouchEvent(fingers(i, MotionEvent.ACTION_MOVE, 2, spans[i]));
        view.dispatchTouchEvent(fingers(last, MotionEvent.ACTION_POINTER_UP | second, 2, spans[last]));
        view.dispatchTouchEvent(fingers(last, MotionEvent.ACTION_UP, 1, spans[last]));
    }

    static MotionEvent fingers(int step, int action, int count, float span) {
        MotionEvent.PointerProperties[] p = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] c = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            p[i].id = i;
            // The two fingers sit symmetrically about x = 160, e.g. span 240 puts them at x 40 and
            // 280.
            c[i].x = 160 + (i == 0 ? -span : span) / 2;
            c[i].y = 200;
        }
        // count picks how many of the two pointers the event carries, so with 1 only finger 0 is
        // reported; down time stays 1000 and event time advances with step.
        return MotionEvent.obtain(1000, 1000 + step * 20L, action, count, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
