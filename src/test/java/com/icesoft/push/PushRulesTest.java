/*
 * Checks the rules that push jobs rely on, each test building what it needs. The cases are a local
 * group manager over an example servlet context, a push servlet whose broker is unreachable, a
 * serialization round trip, a payload printout and a dynamic manager switching mode. Tests that
 * create a manager shut it down in finally so its threads do not carry over into the next test.
 */
package com.icesoft.push;

import com.icesoft.push.example.ApplicationNodeExample;
import com.icesoft.push.messaging.CoreMessageService;
import com.icesoft.push.messaging.MessagePayload;
import com.icesoft.push.servlet.ICEpushServlet;
import com.icesoft.test.WebApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Set;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.icepush.PushConfiguration;
import org.icepush.PushGroupManager;
import org.icepush.PushInternalContext;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The rules the push server's jobs rest on.
 */
public class PushRulesTest {

    @Test
    public void expiryTimeoutsFollowNewerSequenceNumbersOnly() {
        final LocalPushGroupManager _manager =
            new LocalPushGroupManager(ApplicationNodeExample.newServletContext(new HashMap<String, String>()));
        // Registers the manager under the PushGroupManager class name in the process-wide internal
        // context, so lookups by that key find this one.
        PushInternalContext.getInstance().setAttribute(PushGroupManager.class.getName(), _manager);
        try {
            _manager.addMember("g", "browser:1");
            final PushID _pushID = (PushID) _manager.getPushID("browser:1");
            // A newly added push ID starts with sequence number -1.
            assertEquals(-1, _pushID.getExpiryTimeoutSequenceNumber());
            // Cancelling returns true on the newly added member even before any explicit start.
            assertTrue(_manager.cancelExpiryTimeout("browser:1"));
            assertTrue(_manager.startExpiryTimeout("browser:1", "browser", 5));
            // The sequence number given to start is stored on the push ID.
            assertEquals(5, _pushID.getExpiryTimeoutSequenceNumber());

            // Cancel-if-older acts only when the given number is greater than the stored one: 5
            // against 5 does nothing, while 6 against 5 cancels and resets the number to -1.
            assertFalse(_manager.cancelExpiryTimeoutIfOlder("browser:1", 5));
            assertTrue(_manager.cancelExpiryTimeoutIfOlder("browser:1", 6));
            assertEquals(-1, _pushID.getExpiryTimeoutSequenceNumber());

            // Restarting with 7 stores 7; the later call with 6 is older and leaves 7 in place.
            _manager.restartExpiryTimeoutIfOlder("browser:1", 7);
            _manager.restartExpiryTimeoutIfOlder("browser:1", 6);
            assertEquals(7, _pushID.getExpiryTimeoutSequenceNumber());
            assertTrue(_manager.cancelExpiryTimeout("browser:1"));

            // For an unknown push ID cancel returns false, and the restart below must not create
            // it.
            assertFalse(_manager.cancelExpiryTimeoutIfOlder("browser:2", 1));
            _manager.restartExpiryTimeoutIfOlder("browser:2", 1);
            assertNull(_manager.getPushID("browser:2"));
        } finally {
            _manager.shutdown();
        }
    }

    @Test
    public void withoutItsBrokerThePushServletRefusesToStartAndLeavesNothingRunning() throws Exception {
        final ServletContextHandler _context = new ServletContextHandler();
        _context.addServlet(ICEpushServlet.class, "/push/*");
        final WebApplication _application =
            WebApplication.start(_context, "com.icesoft.net.messaging.jms.brokerURL", "tcp://127.0.0.1:1");
        try {
            // Snapshot of live threads, taken before the first request starts the servlet.
            final Set<Thread> _before = Thread.getAllStackTraces().keySet();
            // The servlet is not started before the first request, which fails with 500 because
            // the broker cannot be reached.
            assertEquals(500, _application.newClient().get("/push/create-push-id").status);
            // Gives any threads the failed start might have left behind time to appear.
            Thread.sleep(500);
            for (final Thread _thread : Thread.getAllStackTraces().keySet()) {
                // Any thread that is new since the snapshot must not have a name starting with
                // "Push".
                assertTrue(_thread.getName(), _before.contains(_thread) || !_thread.getName().startsWith("Push"));
            }
        } finally {
            _application.stop();
        }
    }

    @Test
    public void aSerializablePushConfigurationDropsAttributesThatDoNotSerialize() throws Exception {
        final PushConfiguration _pushConfiguration = new PushConfiguration();
        _pushConfiguration.getAttributes().put("subject", "news");
        // A plain Object is not Serializable.
        _pushConfiguration.getAttributes().put("lock", new Object());
        final ByteArrayOutputStream _bytes = new ByteArrayOutputStream();
        final ObjectOutputStream _out = new ObjectOutputStream(_bytes);
        // Written as a SerializablePushConfiguration but read back below as a PushConfiguration.
        _out.writeObject(new SerializablePushConfiguration(_pushConfiguration));
        _out.close();

        final PushConfiguration _copy = (PushConfiguration)
            new ObjectInputStream(new ByteArrayInputStream(_bytes.toByteArray())).readObject();
        // Only the attribute that serializes survives the round trip.
        assertEquals("{subject=news}", _copy.getAttributes().toString());
    }

    @Test
    public void aPayloadWithoutPushIDsStillPrintsForTheHandlersLog() {
        // toString must work with no push IDs set and print them as 'null'.
        assertTrue(new MessagePayload().toString().contains("pushIDs: 'null'"));
    }

    @Test
    public void anApplicationNodeWorksLocallyUntilAServerIsDetected() throws Exception {
        final DynamicPushGroupManager _manager =
            new DynamicPushGroupManager(ApplicationNodeExample.newServletContext(new HashMap<String, String>()));
        try {
            _manager.addMember("g", "browser:1");
            // Before detection the manager keeps groups locally, and the group maps to an array
            // holding its one member.
            assertArrayEquals(new String[] {"browser:1"}, _manager.getGroupPushIDsMap().get("g"));

            // After a server is detected the manager switches to its remote form, whose
            // getGroupPushIDsMap throws UnsupportedOperationException; reaching fail means it did
            // not throw.
            _manager.detected(new CoreMessageService.EPSEvent(this));
            _manager.getGroupPushIDsMap();
            fail("The remote manager keeps no groups.");
        } catch (final UnsupportedOperationException expected) {
        } finally {
            _manager.shutdown();
        }
    }
}
