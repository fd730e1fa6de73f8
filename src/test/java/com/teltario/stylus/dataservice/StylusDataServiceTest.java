/*
 * Drives the boot path end to end under Robolectric, against a local HTTP server whose replies
 * each test scripts. setUp starts the server, puts the node files in a temporary folder and fixes
 * the device serial and model. Each test then writes attached and active_flag, queues answers,
 * runs the receiver and the service, and checks the recorded posts and the next scheduled alarm.
 * broadcast and runAsReceiverStartsIt depend on the URL, folder and Build fields that setUp sets,
 * so they must run after it.
 */
package com.teltario.stylus.dataservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

/** The boot receiver, the service and the upload, run together as on a device. */
@RunWith(RobolectricTestRunner.class)
public class StylusDataServiceTest {

    /**
     * Each test gets a fresh, empty folder that acts as the sysfs directory, and JUnit deletes it
     * afterwards.
     */
    @Rule public TemporaryFolder sysfs = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The handler adds entries on the server's thread while the test reads them on its own, so the
     * list copes with both; each entry is one raw request body.
     */
    private final List<String> posts = new CopyOnWriteArrayList<>();
    /** Answers of the server as "httpStatus body"; the last one repeats. */
    private final Deque<String> answers = new ArrayDeque<>();
    private HttpServer server;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which is read back for the URL below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/DeviceInformationService/ActivateAccessary.do", exchange -> {
            posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Trace: with "503 busy", "200 OK" and "200 200" queued, the first two requests poll
            // their entry away and every later request peeks at "200 200" and keeps it. An empty
            // deque fails here, so an answer must be queued before anything posts.
            String[] answer = (answers.size() > 1 ? answers.poll() : answers.peek()).split(" ");
            // Only the word after the first space becomes the body, so "503 busy" answers HTTP 503
            // with the body busy.
            byte[] body = answer[1].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(Integer.parseInt(answer[0]), body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        // tearDown clears both properties, so no later test sees this server's port or this
        // folder.
        System.setProperty("stylus.upload.url", "http://127.0.0.1:" + server.getAddress().getPort()
                + "/DeviceInformationService/ActivateAccessary.do");
        System.setProperty("stylus.sysfs.dir", sysfs.getRoot().getPath());
        // Every test starts with update_success at 1, and stylus() writes the two nodes that the
        // tests vary.
        writeNode("update_success", "1");
        // Build.SERIAL is a static final field, so it is set by reflection; these two values
        // appear as PAD_SSN and PAD_ID in the expected post body.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "SN0001");
        ShadowBuild.setModel("TB-1");
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty("stylus.upload.url");
        System.clearProperty("stylus.sysfs.dir");
    }

    private void writeNode(String name, String value) throws Exception {
        // Each value ends in a newline, as a read of a sysfs node returns it.
        Files.writeString(new File(sysfs.getRoot(), name).toPath(), value + "\n");
    }

    private void stylus(String attached, String activeFlag) throws Exception {
        writeNode("attached", attached);
        writeNode("active_flag", activeFlag);
    }

    /** Sends the broadcast through the application; returns the service intent that the receiver started. */
    private Intent broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when nothing was started, and removes the intent it returns, so each call
        // sees only services started since the previous call.
        return shadowOf(app).getNextStartedService();
    }

    /** The receiver gets BOOT_COMPLETED and the service handles the intent that it started. */
    private void runAsReceiverStartsIt() {
        Intent started = broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(started);
        // Tests call this more than once to act out several boots, and each call finishes the
        // upload and any alarm before returning.
        Robolectric.buildService(StylusDataService.class, started).create().get().onHandleIntent(started);
    }

    private void assertRetryAlarmIn30Minutes() {
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull("no retry alarm", alarm);
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
        // Robolectric's clock does not move during the test, so the trigger is exactly now plus
        // 1,800,000 ms.
        assertEquals(SystemClock.elapsedRealtime() + 30 * 60 * 1000L, alarm.getTriggerAtMs());
        assertEquals(StylusDataService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void bootBroadcastStartsSendStylusDataService() {
        Intent started = broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull("receiver started no service", started);
        assertEquals(StylusDataService.class.getName(), started.getComponent().getClassName());
        assertEquals("com.teltario.intent.action.SEND_Stylus_DATA", started.getAction());
    }

    @Test
    public void packPresentCancelsRetryAlarmAndStartsNothing() throws Exception {
        // A first run answered with 400 leaves a retry alarm, which the pack_present broadcast
        // must then remove.
        stylus("1", "0");
        answers.add("200 400");
        runAsReceiverStartsIt();
        assertRetryAlarmIn30Minutes();

        Intent started = broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).putExtra("pack_present", true));

        assertNull(started);
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void attachedNotActivatedStylusIsRegistered() throws Exception {
        stylus("1", "0");
        answers.add("200 200");

        runAsReceiverStartsIt();

        // Exactly one post, with its fields in this order; auth is compared as a fixed string.
        assertEquals(List.of("ACCY_TYPE=1&ACCY_ID=Z-STYLUS&PAD_SSN=SN0001&PAD_ID=TB-1"
                + "&wifimac=020000000000&auth=YD0Ol5gqruDDzHWkFqf0yA"), posts);
        // A body of 200 counts as done, so no retry alarm is left.
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void answer401IsDoneOtherAnswersSetRetryAlarm() throws Exception {
        stylus("1", "0");
        answers.add("200 401");
        runAsReceiverStartsIt();
        assertNull(alarms.peekNextScheduledAlarm());

        // Clearing drops the repeating 401, so the second boot gets 400 and must set the retry
        // alarm.
        answers.clear();
        answers.add("200 400");
        runAsReceiverStartsIt();
        assertEquals(2, posts.size());
        assertRetryAlarmIn30Minutes();
    }

    @Test
    public void noNetworkSendsNothingAndSetsRetryAlarm() throws Exception {
        stylus("1", "0");
        answers.add("200 200");
        // A null active network means no connection, so nothing may be posted.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        runAsReceiverStartsIt();

        assertTrue(posts.isEmpty());
        assertRetryAlarmIn30Minutes();
    }

    @Test
    public void failedRequestOrNonNumericAnswerIsRetriedAfterItsDelay() throws Exception {
        stylus("1", "0");
        answers.add("503 busy");
        answers.add("200 OK");
        answers.add("200 200");

        runAsReceiverStartsIt();

        // All three posts happen within this one run: 503, then the non-numeric OK, then 200,
        // which ends the work without an alarm.
        assertEquals(3, posts.size());
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void nothingSentWhenNotAttachedMissingOrAlreadyActivated() throws Exception {
        // A 200 answer is ready, so any post would appear in posts.
        answers.add("200 200");
        stylus("0", "0");
        runAsReceiverStartsIt();
        stylus("1", "1");
        runAsReceiverStartsIt();
        // The third boot finds no attached node at all.
        new File(sysfs.getRoot(), "attached").delete();
        runAsReceiverStartsIt();

        assertTrue(posts.isEmpty());
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void emptySerialSendsNothingAndSetsRetryAlarm() throws Exception {
        stylus("1", "0");
        answers.add("200 200");
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "");

        runAsReceiverStartsIt();

        assertTrue(posts.isEmpty());
        assertRetryAlarmIn30Minutes();
    }
}
