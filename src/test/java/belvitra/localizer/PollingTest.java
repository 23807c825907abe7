/*
 * Drives the app's background polling against the ApiStandIn server and checks what it produces.
 * startServer signs up two users and opens the list screen for me, waiting until its notification
 * badge shows 0; stopServer shuts the server down after each test. somethingHappens seeds events,
 * a place, an information entry and messages. A poll is then started by the boot receiver, the map
 * screen, the alarm receiver or runJob, and the tests check the posted notifications, the list's
 * badges and that job 0 is scheduled again.
 */
package belvitra.localizer;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import belvitra.localizer.activities.ConversationsActivity;
import belvitra.localizer.activities.NotificationsActivity;
import belvitra.localizer.activities.ViewListActivityNew;
import belvitra.localizer.receivers.AlarmReceiver;
import belvitra.localizer.receivers.BootCompleteReceiver;
import belvitra.localizer.services.UpdateNotificationsServiceWithAlarmManager;
import belvitra.localizer.services.UpdateNotificationsServiceWithJobService;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** B1–B3: the background polling (scheduled job, alarm service, boot) and the badges it updates. */
@RunWith(RobolectricTestRunner.class)
public class PollingTest {
    /**
     * Time limit passed to every Loopers.idleMainUntil call in this class.
     */
    private static final long WAIT = 15000;
    private final Application app = RuntimeEnvironment.getApplication();
    private ApiStandIn api;
    private int me, friend;
    private ViewListActivityNew list;

    @Before
    public void startServer() throws Exception {
        api = new ApiStandIn();
        me = api.signedUpUser(1, "me@example.org", "password1", "Me");
        friend = api.signedUpUser(1, "friend@example.org", "password1", "Friend");
        // Kept open for the whole test so the first test can read the badges the poll updates.
        list = api.openList(me, 1, "Cameroon", "me@example.org", true);
        // the list's own count answered (the badge starts hidden and empty; a count of 0 is written into it and keeps it hidden)
        Loopers.idleMainUntil(() -> "0".contentEquals(((TextView) list.findViewById(R.id.notification_number)).getText()), WAIT);
    }

    @After
    public void stopServer() {
        api.stop();
    }

    @Test
    public void jobScheduledAtBootPostsWhatArrivedUpdatesTheBadgesAndSchedulesItself() throws Exception {
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The boot broadcast should schedule job id 0, whose window is checked next.
        new BootCompleteReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(0, jobs.getPendingJob(0).getId());
        assertDeadlineNotBeforeLatency(jobs.getPendingJob(0));
        // Clearing the scheduler makes the later check for a pending job 0 pass only if the job
        // reschedules itself.
        jobs.cancelAll();
        somethingHappens();

        UpdateNotificationsServiceWithJobService job = Robolectric.setupService(UpdateNotificationsServiceWithJobService.class);
        // Returning true means the job keeps working asynchronously, so completion is awaited
        // below through getIsJobFinished.
        assertTrue(job.onStartJob(null));
        ShadowNotificationManager posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // 6 is the two count notifications plus the four item texts assertPosted looks for; the
        // job must also have rescheduled itself and finished.
        Loopers.idleMainUntil(() -> posted.size() == 6 && jobs.getPendingJob(0) != null && shadowOf(job).getIsJobFinished(), WAIT);
        assertPosted(posted);
        assertDeadlineNotBeforeLatency(jobs.getPendingJob(0));
        assertEquals("4", ((TextView) list.findViewById(R.id.notification_number)).getText().toString());
        // 2 is the two messages somethingHappens sends from friend.
        assertEquals("2", ((TextView) list.findViewById(R.id.message_number)).getText().toString());

        // The intent saved in the count notification's PendingIntent is what a tap would deliver.
        Intent tapped = shadowOf(posted.getNotification(0).contentIntent).getSavedIntent();
        ViewListActivityNew opened = Robolectric.buildActivity(ViewListActivityNew.class, tapped).setup().get();
        // ViewListActivityNew, opened with that intent, moves straight on to
        // NotificationsActivity.
        assertEquals(NotificationsActivity.class.getName(), shadowOf(opened).getNextStartedActivity().getComponent().getClassName());

        // commit writes synchronously, so the service created on the next line already sees no
        // signed-in user.
        app.getSharedPreferences("user_informations", Context.MODE_PRIVATE).edit().remove("user_id").commit();
        assertFalse(Robolectric.setupService(UpdateNotificationsServiceWithJobService.class).onStartJob(null));     // no user, no work
    }

    @Test
    public void countsThatFellToZeroAreAnnouncedAgainWhenTheyRise() throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Subscribing makes friend's new events show up in my notification count.
        api.call("to_subscribe_", "user_id", String.valueOf(me), "author_id", String.valueOf(friend));
        // Two rounds: the second checks that both announcements come back after the counts have
        // dropped to 0 in between.
        for (String name : new String[]{"Jazz night", "Salsa night"}) {
            api.put("add_event_", "user_id", String.valueOf(friend), "type", "Concert", "name", name, "start_date", "2027-03-01 20:00:00",
                    "end_date", "end_date_undefinite");
            api.put("send_message_", "user_id", String.valueOf(friend), "contact_id", String.valueOf(me), "message", name + "?");
            // Clearing posted notifications first means the non-null checks prove this run posted
            // ids 0 and 1.
            manager.cancelAll();
            runJob();
            assertNotNull(shadowOf(manager).getNotification(0));     // 1 new notification
            assertNotNull(shadowOf(manager).getNotification(1));     // 1 new message
            // seen and read on another phone: both counts are 0 on the next run
            api.call("set_notification_seen_", "user_id", String.valueOf(me));
            api.call("set_message_read_", "user_id", String.valueOf(me), "contact_id", String.valueOf(friend));
            // This run sees both counts at 0, which is what the next round rises from.
            runJob();
        }
    }

    @Test
    public void mapScreenSchedulesTheJob() throws Exception {
        // Opens the map choice from the list's menu, waits for the popup to show it, and picks its
        // first item.
        MessagingTest.click(list, list.getString(R.string.map_view));
        Loopers.idleMainUntil(() -> Screens.texts(Screens.topWindow()).contains(list.getString(R.string.map_view)), WAIT);
        Screens.find(Screens.topWindow(), android.widget.ListView.class).performItemClick(null, 0, 0);
        // Starting MapsActivity is what should schedule job 0.
        Screens.follow(list, belvitra.localizer.activities.MapsActivity.class);
        assertEquals(0, ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(0).getId());
        assertDeadlineNotBeforeLatency(((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(0));
    }

    @Test
    public void alarmStartsTheServiceThatPostsWhatArrived() throws Exception {
        somethingHappens();
        // An empty intent is enough; the receiver only has to start the alarm-based service.
        new AlarmReceiver().onReceive(app, new Intent());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(UpdateNotificationsServiceWithAlarmManager.class.getName(), started.getComponent().getClassName());
        // Runs the service as the system would: flags 0, start id 1.
        Robolectric.buildService(UpdateNotificationsServiceWithAlarmManager.class, started).create().startCommand(0, 1);
        ShadowNotificationManager posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        Loopers.idleMainUntil(() -> posted.size() == 6, WAIT);
        assertPosted(posted);
    }

    /**
     * A friend I follow adds an event for tomorrow, which I put in my calendar; an information entry for me (the server's own, no
     * call makes one); my place, whose main media is a video, has expired; two messages from the friend.
     */
    private void somethingHappens() throws Exception {
        // A fixed server clock places the event added below on the next day, so the reminder
        // notification says tomorrow.
        api.server.clock = Clock.fixed(Instant.parse("2027-02-28T09:00:00Z"), ZoneOffset.UTC);
        api.putFiles("add_location_", new String[]{"user_id", String.valueOf(me), "type", "Restaurant", "name", "Chez Mama", "country_en", "Cameroon"},
                "main_media", "\0\0\0\u0018ftypmp42 isom video".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
        // The place just added is the only one in Cameroon, so the first listed id is its id; its
        // state is then set directly on the server.
        api.server.setState("location", api.call("load_places_list_", "user_id", "0", "country", "Cameroon", "start_id", "0").getJSONObject(0).getInt("id"), "expiried");
        api.call("to_subscribe_", "user_id", String.valueOf(me), "author_id", String.valueOf(friend));
        api.put("add_event_", "user_id", String.valueOf(friend), "type", "Concert", "name", "Jazz night", "start_date", "2027-03-01 20:00:00",
                "end_date", "end_date_undefinite");
        // Id of the event just added, the only one listed.
        String event = String.valueOf(api.call("load_events_list_", "user_id", "0", "start_id", "0").getJSONObject(0).getInt("id"));
        api.call("add_to_calendar_", "user_id", String.valueOf(me), "id", event);
        // The information entry is pushed straight into the server's notifications for me.
        api.server.notify(me, "id_of_element", "1", "category_of_element", "information", "name_of_element", "New version",
                "motif_of_element", "information", "text", "What changed", "extra_of_element", api.base + "/information_locale_1");
        for (String m : new String[]{"Hello", "Are you there?"})
            api.put("send_message_", "user_id", String.valueOf(friend), "contact_id", String.valueOf(me), "message", m);
    }

    /** One run of the notification job, up to the next run it schedules. */
    private void runJob() throws Exception {
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Clearing first lets the wait below end only once this run has scheduled its next run.
        jobs.cancelAll();
        Robolectric.setupService(UpdateNotificationsServiceWithJobService.class).onStartJob(null);
        Loopers.idleMainUntil(() -> jobs.getPendingJob(0) != null, WAIT);
    }

    /** The job runs in its window: a deadline before the minimum latency would run it at the deadline. */
    private static void assertDeadlineNotBeforeLatency(JobInfo job) {
        // The message shows both values when the window is inverted.
        assertTrue(job.getMinLatencyMillis() + " > " + job.getMaxExecutionDelayMillis(), job.getMinLatencyMillis() <= job.getMaxExecutionDelayMillis());
    }

    /** The count notifications (id 0 opens the list on the notifications, id 1 the conversations) and one of each thing that happened. */
    private void assertPosted(ShadowNotificationManager posted) {
        Notification count = posted.getNotification(0), messages = posted.getNotification(1);
        assertTrue(shadowOf(count).getContentText().toString().contains("4"));
        // The count notification must carry open_process 3, the extra that sends the list on to
        // its notifications.
        assertEquals(3, shadowOf(count.contentIntent).getSavedIntent().getIntExtra("open_process", 0));
        assertEquals(ConversationsActivity.class.getName(), shadowOf(messages.contentIntent).getSavedIntent().getComponent().getClassName());
        List<String> shown = new ArrayList<>();
        // Joining title and text lets containsAll compare whole notifications, and the failure
        // message lists everything shown.
        for (Notification n : posted.getAllNotifications()) shown.add(shadowOf(n).getContentTitle() + " | " + shadowOf(n).getContentText());
        assertTrue(shown.toString(), shown.containsAll(List.of("Localizer | New version : What changed", "Friend has added 1 new event | Jazz night",
                "Localizer | The event Jazz night takes place tomorrow", "Localizer | Restaurant Chez Mama has expired")));
    }
}
