package com.priralin.dailyconfesson;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.priralin.dailyconfesson.model.CurrentUser;
import com.priralin.dailyconfesson.util.Constants;

import device.MediaStoreStandIn;
import server.ContentServer;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs each test against the content server of stubs/server, holding a morning picture for
 * today and each of the days before named by {@link #daysBack()}, and the media store stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * ISO dates such as "2020-03-15", fixed once when the class loads.
     */
    protected static final String TODAY = LocalDate.now().toString();
    protected static final String YESTERDAY = LocalDate.now().minusDays(1).toString();

    protected ContentServer server;

    /** The days back from today that have a picture; ids follow the dates, oldest first. */
    protected int[] daysBack() {
        return new int[] {0, 1};
    }

    @Before
    public void startServer() throws Exception {
        serve(daysBack());
        // Registered after the server starts, for every test.
        MediaStoreStandIn.register();
    }

    /** (Re)starts the server with a morning picture for each of the given days back from today. */
    protected void serve(int... daysBack) throws Exception {
        String[] names = new String[daysBack.length];
        for (int i = 0; i < daysBack.length; i++) {
            // With today 2020-03-15, days back 1 gives "2020-03-14_morning".
            names[i] = LocalDate.now().minusDays(daysBack[i]) + "_morning";
        }
        serve(names);
    }

    /** (Re)starts the server with a picture for each name, such as "2020-03-15_morning". */
    protected void serve(String... names) throws Exception {
        // The old server is stopped first so the port is free for the new one.
        if (server != null) {
            server.stop();
        }
        // A fresh directory each time, so only the given names are served.
        File pictures = Files.createTempDirectory("pictures").toFile();
        // Every served picture gets the same bytes from the one stub image.
        byte[] image = Files.readAllBytes(new File("stubs/server/pictures/2026-12-01_morning.png").toPath());
        for (String name : names) {
            Files.write(new File(pictures, name + ".png").toPath(), image);
        }
        // The port comes from HOST_URL so the app's own requests reach this server.
        server = ContentServer.start(pictures, new URL(Constants.HOST_URL).getPort());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    protected static void idleUntil(BooleanSupplier condition) {
        // 400 passes of 25 ms give the ten seconds; the condition is checked before each idle.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Checked once more, so a condition reached on the last pass still passes.
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** Lets every started request come back and its reply be handled. */
    protected static void settle() {
        // 20 passes of 25 ms, about half a second, with no condition to wait on.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A call to the content server as another client makes it, e.g. call("like", "picture_id", "1", "user_id", "1"). */
    protected static JSONObject call(String api, String... namesAndValues) throws Exception {
        MultipartEntityBuilder form = MultipartEntityBuilder.create();
        // Names and values come in pairs; an odd count throws on the missing value.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            form.addTextBody(namesAndValues[i], namesAndValues[i + 1]);
        }
        // For example call("like") posts to HOST_URL + "api/like".
        HttpPost post = new HttpPost(Constants.HOST_URL + "api/" + api);
        post.setEntity(form.build());
        // The body is read as UTF-8 and must be a JSON object.
        return new JSONObject(EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity(), StandardCharsets.UTF_8));
    }

    /** Registers a user on the server and keeps them as the app's signed-in user. */
    protected static CurrentUser signIn(String username) throws Exception {
        // The server expects the fields in "User[...]" form; password is fixed and email built
        // from the username.
        int id = call("register", "User[username]", username, "User[password]", "secret", "User[email]", username + "@example.com")
                .getInt("user_id");
        CurrentUser user = new CurrentUser(id, username, username + "@example.com");
        // Stored locally, so the app sees the user as signed in without logging in.
        DatabaseHelper.getInstance().addNewUser(user);
        return user;
    }

    /** Runs the helper made for the given handler on this thread and returns its first reply. */
    protected static Message reply(Function<Handler, Runnable> helper) {
        List<Message> messages = new ArrayList<>();
        helper.apply(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copied because the looper recycles the original message once handleMessage
                // returns.
                messages.add(Message.obtain(msg));
            }
        }).run();
        idleUntil(() -> !messages.isEmpty());
        // Only the first reply is returned; later ones are ignored.
        return messages.get(0);
    }
}
