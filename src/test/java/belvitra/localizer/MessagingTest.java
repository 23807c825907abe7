/*
 * Drives the messaging screens under Robolectric against an ApiStandIn server that is created
 * before each test and stopped after it. Messages are first put on the server with its
 * send_message_ call. The list screen is then opened for user me and clicked through to
 * conversations, a chat and the photo composer, with each screen followed from the intent its
 * caller started. Waits poll the main looper until the server's answer appears in a view.
 * Afterwards, access_user_messages_ and access_number_notification_ are read back to check what
 * the app sent or marked read. click is package-visible and NotificationsTest uses it.
 */
package belvitra.localizer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import belvitra.localizer.activities.ConversationsActivity;
import belvitra.localizer.activities.MessageImageActivity;
import belvitra.localizer.activities.MessagesActivity;
import belvitra.localizer.activities.ViewListActivityNew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J44–J46: conversations from the list's messages button, a chat with one contact, photos sent in a chat. */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    /**
     * Limit handed to the polling waits in this class.
     */
    private static final long WAIT = 15000;
    private ApiStandIn api;
    /**
     * Ids from signedUpUser. In every test, friend is the one who sends messages to me.
     */
    private int me, friend;

    @Before
    public void startServer() throws Exception {
        api = new ApiStandIn();
        me = api.signedUpUser(1, "me@example.org", "password1", "Me");
        friend = api.signedUpUser(1, "friend@example.org", "password1", "Friend");
    }

    @After
    public void stopServer() {
        api.stop();
    }

    @Test
    public void conversationsNewestFirstShowUnreadCountsAndTheBadgeLowersWhenOneIsRead() throws Exception {
        // A second sender makes the conversations screen show two rows, so their order can be
        // checked.
        int other = api.signedUpUser(1, "other@example.org", "password1", "Other");
        send(friend, me, "Hello");
        send(other, me, "Price of the bike?");
        send(friend, me, "Still there?");
        ViewListActivityNew list = api.openList(me, 1, "Cameroon", "me@example.org", true);
        TextView badge = list.findViewById(R.id.message_number);
        // Three unread messages from two senders show as 3 on the list's badge.
        Loopers.idleMainUntil(() -> badge.getText().toString().equals("3"), WAIT);

        Intent toConversations = click(list, list.getString(R.string.my_messages));
        ConversationsActivity conversations = Screens.follow(list, ConversationsActivity.class);
        RecyclerView rows = conversations.findViewById(R.id.conversation_recycler_view);
        // Newest first: friend sent the last message, so friend's row comes first, with its last
        // text and its unread count of 2.
        Loopers.idleMainUntil(() -> rows.getChildCount() == 2, WAIT);
        assertTrue(Screens.texts(rows.getChildAt(0)).containsAll(java.util.List.of("Friend", "Still there?", "2")));
        assertEquals(java.util.List.of("Other", "Price of the bike?"), Screens.texts(rows.getChildAt(1)).subList(0, 2));

        rows.getChildAt(0).performClick();
        // Peeked rather than taken, so the intent stays queued for Screens.follow and is still
        // available for handing back the chat's result later.
        Intent opened = shadowOf(conversations).peekNextStartedActivity();
        assertEquals(friend, opened.getIntExtra("contact_id", 0));
        assertEquals(2, opened.getIntExtra("no_read_message_number", 0));
        MessagesActivity chat = Screens.follow(conversations, MessagesActivity.class);
        // Opening the chat marks friend's two messages read, so the server's unread count drops
        // from 3 to 1.
        Loopers.idleMainUntil(() -> unread() == 1, WAIT);
        // The adapter holds one row before the messages, so Hello sits at position 1 and Still
        // there? at position 2.
        assertEquals("Still there?", chat.getListView().getAdapter().getItem(2));

        // The chat's result goes back to conversations first, then the conversations result goes
        // back to the list. Robolectric only delivers results through receiveResult, and the badge
        // is expected to drop to 1 only after both steps.
        back(chat, conversations, opened);
        back(conversations, list, toConversations);
        assertEquals("1", badge.getText().toString());
    }

    @Test
    public void chatShowsHistoryLoadsOlderPagesAndSendsText() throws Exception {
        // Sixteen messages, one more than the first page shows.
        for (int i = 1; i <= 16; i++) send(friend, me, "Message " + i);
        MessagesActivity chat = openChat();
        ListView history = chat.getListView();
        // The first page holds 15 messages plus the leading row, 16 in all. Message 1 is not among
        // them.
        Loopers.idleMainUntil(() -> history.getAdapter().getCount() == 16, WAIT);
        assertTrue(Screens.texts(history).contains(chat.getString(R.string.see_more_message)));
        assertTrue(!Screens.texts(history).contains("Message 1"));
        // Clicks the first TextView in the list, which is expected to load the older page: 16
        // messages plus the leading row gives 17, with Message 1 at position 1.
        Screens.find(history, TextView.class).performClick();
        Loopers.idleMainUntil(() -> history.getAdapter().getCount() == 17, WAIT);
        assertEquals("Message 1", history.getAdapter().getItem(1));

        ((EditText) chat.findViewById(R.id.message)).setText("See you at 8");
        chat.findViewById(R.id.send).performClick();
        // Polls the server until the newest message in this conversation is the typed text.
        Loopers.idleMainUntil(() -> lastMessage().optString("message").equals("See you at 8"), WAIT);
        assertEquals(me, lastMessage().getInt("sender_id"));
        assertEquals("See you at 8", history.getAdapter().getItem(history.getAdapter().getCount() - 1));
    }

    @Test
    public void photoTakenWithTheCameraIsSentWithItsCaption() throws Exception {
        send(friend, me, "Send me a photo");
        MessagesActivity chat = openChat();
        Loopers.idleMainUntil(() -> chat.getListView().getAdapter().getCount() == 2, WAIT);
        // Registers an activity for ACTION_IMAGE_CAPTURE with Robolectric's package manager, so
        // the capture intent resolves as if a camera app were installed.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "Camera";
        shadowOf(chat.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        chat.findViewById(R.id.take_photo).performClick();
        Intent capture = shadowOf(chat).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The app has already created the file for the camera to fill. Writing a 40x30 JPEG into
        // it plays the part of the camera.
        File[] taken = chat.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        try (FileOutputStream out = new FileOutputStream(taken[0])) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data intent, so the picture can only reach the app through the
        // file written above.
        shadowOf(chat).receiveResult(capture, Activity.RESULT_OK, null);
        // Kept so that, at the end, the composer's result can be handed back for this exact
        // request.
        Intent toImage = shadowOf(chat).peekNextStartedActivity();
        MessageImageActivity image = Screens.follow(chat, MessageImageActivity.class);
        ((EditText) image.findViewById(R.id.comment_text)).setText("My bike");
        image.findViewById(R.id.send).performClick();
        // The composer finishes once the upload is done, so the server can be read right after
        // this wait.
        Loopers.idleMainUntil(image::isFinishing, WAIT);

        JSONObject sent = lastMessage();
        assertEquals("My bike", sent.getString("message"));
        assertTrue(!sent.getString("image").isEmpty());
        shadowOf(chat).receiveResult(toImage, shadowOf(image).getResultCode(), shadowOf(image).getResultIntent());
        // The leading row comes first, then Send me a photo, so the new caption lands at position
        // 2.
        assertEquals("My bike", chat.getListView().getAdapter().getItem(2));
    }

    /**
     * Only works when exactly one contact has written to me, because it waits for a single
     * conversation row and clicks it.
     */
    private MessagesActivity openChat() throws Exception {
        ViewListActivityNew list = api.openList(me, 1, "Cameroon", "me@example.org", true);
        click(list, list.getString(R.string.my_messages));
        ConversationsActivity conversations = Screens.follow(list, ConversationsActivity.class);
        RecyclerView rows = conversations.findViewById(R.id.conversation_recycler_view);
        Loopers.idleMainUntil(() -> rows.getChildCount() == 1, WAIT);
        rows.getChildAt(0).performClick();
        return Screens.follow(conversations, MessagesActivity.class);
    }

    /**
     * Each text becomes its own send_message_ call, in the order given, so later texts are newer.
     */
    private void send(int from, int to, String... texts) throws Exception {
        for (String t : texts) api.put("send_message_", "user_id", String.valueOf(from), "contact_id", String.valueOf(to), "message", t);
    }

    /**
     * Takes element 1 of the count answer, splits its notification string on the separator and
     * parses the second part. Checked exceptions are wrapped in AssertionError so the method can
     * be used inside polling lambdas.
     */
    private int unread() {
        try {
            String counts = api.call("access_number_notification_", "user_id", String.valueOf(me)).getJSONObject(1).getString("notification");
            return Integer.parseInt(counts.split("#-/-#")[1]);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Treats element 0 of the conversation between me and friend as the most recent message.
     */
    private JSONObject lastMessage() {
        try {
            JSONArray all = api.call("access_user_messages_", "user_id", String.valueOf(me), "contact_id", String.valueOf(friend), "start_id", "0");
            return all.getJSONObject(0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Matches on content description rather than visible text.
     */
    static Intent click(Activity a, String description) {
        return click(a, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
    }

    /** Clicks the view with the given content description or text; returns the intent the click started. */
    static Intent click(Activity a, String text, int by) {
        // ArrayList.get(0) throws IndexOutOfBoundsException when no view matches, so a missing
        // button fails the test here. When several views match, the first one found is clicked.
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, text, by);
        found.get(0).performClick();
        // Peek leaves the intent in the queue for Screens.follow, and also returns it to the
        // caller.
        return shadowOf(a).peekNextStartedActivity();
    }

    /** Presses back on a screen and hands its result to the screen that started it. */
    private static void back(Activity screen, Activity caller, Intent started) {
        // onBackPressed sets this screen's result. receiveResult then passes that code and data to
        // the caller's onActivityResult for the given request intent.
        screen.onBackPressed();
        shadowOf(caller).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }
}
