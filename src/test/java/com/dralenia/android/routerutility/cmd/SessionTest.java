/*
 * Starts a RouterStandIn before each test and stops it after. Each test builds DeviceProfiles
 * aimed at it and checks the State the session settles in. One test expects a connection over both
 * plain and secure transport, with the model, firmware and serial read from the router. The other
 * expects one failure state each for a wrong password, absent credentials and a port where nothing
 * listens. connect pumps the main looper itself, because session callbacks only run when it is
 * idled.
 */
package com.dralenia.android.routerutility.cmd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dralenia.android.routerutility.entity.DeviceProfile;
import com.dralenia.android.routerutility.entity.data.SystemDetails;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

import standin.RouterStandIn;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private RouterStandIn router;

    @Before
    public void setUp() throws Exception {
        router = new RouterStandIn(0, 0);
        router.start();
    }

    @After
    public void tearDown() {
        router.stop();
    }

    /** Runs the profile's session on the main looper until it reaches {@code expected} or 15 s pass. */
    private static DeviceProfile connect(DeviceProfile.Builder builder, DeviceProfile.State expected) throws InterruptedException {
        DeviceProfile profile = builder.build();
        profile.enableConnection(RuntimeEnvironment.getApplication(), false, null);
        // Each round sleeps and then idles the main looper so the session's queued work runs. The
        // loop leaves early once the expected state is reached. On timeout the last state is
        // returned, and the caller's assertion reports it.
        for (int i = 0; i < 300 && profile.getState() != expected; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The connection is disabled before returning, so no session is left running against the
        // router for the next connect call.
        profile.disableConnection();
        return profile;
    }

    @Test
    public void connectsOverHttpAndHttps() throws Exception {
        // The same credentials are tried once per transport, each against the router's port for
        // that transport.
        for (boolean secure : new boolean[]{false, true}) {
            DeviceProfile profile = connect(new DeviceProfile.Builder("127.0.0.1", secure)
                    .setPort(secure ? router.httpsPort() : router.httpPort())
                    .setUsername(RouterStandIn.ADMIN_USERNAME).setPassword(RouterStandIn.ADMIN_PASSWORD), DeviceProfile.State.CONNECTED);
            assertEquals(DeviceProfile.State.CONNECTED, profile.getState());
            SystemDetails details = profile.getConnectedSystemDetails();
            assertEquals(RouterStandIn.MODEL, details.getModelName());
            assertEquals(RouterStandIn.FIRMWARE, details.getVersionString());
            assertEquals(RouterStandIn.SERIAL, details.getSerialNumberDisplayString());
        }
    }

    @Test
    public void reportsWrongPasswordMissingCredentialsAndNoListener() throws Exception {
        DeviceProfile.Builder wrongPassword = new DeviceProfile.Builder("127.0.0.1", false).setPort(router.httpPort())
                .setUsername(RouterStandIn.ADMIN_USERNAME).setPassword("wrong");
        assertEquals(DeviceProfile.State.AUTHENTICATION_FAILED,
                connect(wrongPassword, DeviceProfile.State.AUTHENTICATION_FAILED).getState());

        // This builder has no username or password set at all, unlike the wrong-password case
        // above.
        DeviceProfile.Builder noCredentials = new DeviceProfile.Builder("127.0.0.1", false).setPort(router.httpPort());
        assertEquals(DeviceProfile.State.AUTHENTICATION_REQUIRED,
                connect(noCredentials, DeviceProfile.State.AUTHENTICATION_REQUIRED).getState());

        int closedPort;
        // Binding to port 0 and closing the socket again yields a port that was free a moment ago,
        // so the connection attempt finds nothing listening there.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        DeviceProfile.Builder nothingListening = new DeviceProfile.Builder("127.0.0.1", false).setPort(closedPort)
                .setUsername(RouterStandIn.ADMIN_USERNAME).setPassword(RouterStandIn.ADMIN_PASSWORD);
        assertEquals(DeviceProfile.State.NETWORK_UNREACHABLE,
                connect(nothingListening, DeviceProfile.State.NETWORK_UNREACHABLE).getState());
    }
}
