/*
 * Starts a push server node for each test: the push servlet under /push/ with a heartbeatTimeout
 * of 1500 and a pushIdTimeout of 3000. Alongside it runs a second node on the same broker that
 * records messages by type and publishes from another source address. Browser traffic is HTTP
 * through WebClient. Listens run on a cached thread pool, so a test can trigger a push while a
 * listen is still waiting. Node-to-node traffic is MessagePayload objects in ObjectMessages, or
 * text for announcements and touches. State is read back through the managers registered in the
 * process-wide internal context, and log lines through a LogRecorder on the push package.
 */
package com.icesoft.push;

import com.icesoft.push.example.ApplicationNodeExample;
import com.icesoft.push.messaging.MessagePayload;
import com.icesoft.push.servlet.ICEpushServlet;
import com.icesoft.test.LogRecorder;
import com.icesoft.test.OtherNode;
import com.icesoft.test.WebApplication;
import com.icesoft.test.WebClient;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.icepush.PushConfiguration;
import org.icepush.PushGroupManager;
import org.icepush.PushInternalContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A push server node (ICEpushServlet in a servlet container, its message service on the in-JVM
 * broker) with another node publishing from another source address.
 */
public class PushServerTest {
    /**
     * Product text carried by Announcement and Acknowledge messages, compared exactly.
     */
    private static final String PRODUCT_MESSAGE = "Enterprise Push Server,1,0,0,,1,1";

    /**
     * Runs listen requests in the background; shutdownNow after each test interrupts any listen
     * still blocked.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private LogRecorder log;
    private OtherNode otherNode;
    private WebApplication application;
    /**
     * Incremented for each listen, so every listen request carries a new sequence number.
     */
    private long sequence;

    @Before
    public void setUp() throws Exception {
        // The recorder is created first so log lines written while the servlet starts are
        // captured.
        log = new LogRecorder("com.icesoft.push");
        // The other node is set up before the application so it receives the Announcement sent at
        // startup.
        otherNode = new OtherNode();
        final ServletContextHandler _context = new ServletContextHandler();
        _context.addServlet(ICEpushServlet.class, "/push/*").setInitOrder(1);
        application = WebApplication.start(_context, "org.icepush.heartbeatTimeout", "1500",
            "org.icepush.pushIdTimeout", "3000");
    }

    @After
    public void tearDown() throws Exception {
        application.stop();
        otherNode.close();
        executor.shutdownNow();
        log.close();
    }

    @Test
    public void startLogsTheProductAnnouncesTheNodeAndPublishesItsStatusEachSecond() throws Exception {
        // The log must hold the product info text written at start.
        assertTrue(log.getMessages().contains(new ProductInfo().toString()));
        assertEquals(PRODUCT_MESSAGE, ((TextMessage) otherNode.await("Announcement", 1, 5000).get(0)).getText());

        final WebClient _client = application.newClient();
        final String _pushID = _client.get("/push/create-push-id").body;
        // get() blocks until the listen returns, so the browser has listened before the Status
        // messages are checked.
        listen(_client, _pushID).get();
        // Three Status messages within five seconds; the third is inspected because it comes after
        // the listen.
        final List<Message> _statusList = otherNode.await("Status", 3, 5000);
        assertEquals(3, _statusList.size());
        final MessagePayload _status = payload(_statusList.get(2));
        assertEquals(statusManager().getUUID(), _status.getUUID());
        // A browser id is the part of a push ID before its colon, as browserOf takes it.
        assertTrue(_status.getBrowserMap().containsKey(browserOf(_pushID)));
    }

    @Test
    public void aPushAnswersTheListenersOfItsGroupOnly() throws Exception {
        final WebClient _a = application.newClient();
        final WebClient _b = application.newClient();
        final String _pushIDA = join(_a, "g1");
        final String _pushIDB = join(_b, "g2");
        final Future<String> _listenA = listen(_a, _pushIDA);
        final Future<String> _listenB = listen(_b, _pushIDB);
        // Gives both listens time to reach the server before the notify.
        Thread.sleep(300);
        _a.get("/push/notify?group=g1");

        assertEquals(_pushIDA + "\n", _listenA.get(5, TimeUnit.SECONDS));
        // B's listen ends with an empty body because g2 was not pushed.
        assertEquals("", _listenB.get(5, TimeUnit.SECONDS));
        // The browser records the UUID of the node that last handled it, here this node's own
        // status manager.
        assertEquals(statusManager().getUUID(), ((Browser) manager().getBrowser(browserOf(_pushIDA))).getLastHandledBy());
    }

    @Test
    public void groupMessagesFromAnotherNodeActOnThisNode() throws Exception {
        final WebClient _a = application.newClient();
        final String _pushIDA = _a.get("/push/create-push-id").body;
        final String _pushIDB = _a.get("/push/create-push-id").body;
        // Membership comes from the other node, first as a push ID string and then as a PushID
        // object with timeout 3000.
        otherNode.publish(payload("c1", _pushIDA, null), "AddGroupMember");
        final MessagePayload _addPushID = payload("c2", null, null);
        _addPushID.setPushID(new PushID(_pushIDB, 3000));
        otherNode.publish(_addPushID, "AddGroupMember");
        Thread.sleep(300);
        // Both groups must now exist in the local manager.
        assertTrue(manager().getGroupMap().keySet().containsAll(java.util.Arrays.asList("c1", "c2")));

        // The listen covers both ids, and only the one in the pushed group is returned.
        Future<String> _listen = listen(_a, _pushIDA, _pushIDB);
        Thread.sleep(300);
        otherNode.publish(payload("c1", null, null), "Push");
        assertEquals(_pushIDA + "\n", _listen.get(5, TimeUnit.SECONDS));

        _listen = listen(_a, _pushIDA, _pushIDB);
        Thread.sleep(300);
        final PushConfiguration _pushConfiguration = new PushConfiguration();
        _pushConfiguration.getAttributes().put("subject", "news");
        // The configuration is wrapped so it serializes inside the payload.
        otherNode.publish(payload("c2", null, new SerializablePushConfiguration(_pushConfiguration)), "Push");
        assertEquals(_pushIDB + "\n", _listen.get(5, TimeUnit.SECONDS));

        // After the removal c1 has no members, so a push to c1 leaves the next listen empty.
        otherNode.publish(payload("c1", _pushIDA, null), "RemoveGroupMember");
        _listen = listen(_a, _pushIDA);
        Thread.sleep(300);
        otherNode.publish(payload("c1", null, null), "Push");
        assertEquals("", _listen.get(5, TimeUnit.SECONDS));

        _listen = listen(_a, _pushIDB);
        Thread.sleep(300);
        // BackOff names a browser rather than a group; its listen returns "back-off" followed by
        // the delay.
        final MessagePayload _backOff = payload(null, null, null);
        _backOff.setBrowserID(browserOf(_pushIDB));
        _backOff.setDelay(500);
        otherNode.publish(_backOff, "BackOff");
        assertEquals("back-off 500", _listen.get(5, TimeUnit.SECONDS));

        // With no listen open the notify stays pending for B; ClearPendingNotifications from the
        // other node drops it, so the next listen comes back empty.
        _a.get("/push/notify?group=c2");
        final MessagePayload _clear = payload(null, null, null);
        _clear.setPushIDSet(new HashSet<String>(Collections.singleton(_pushIDB)));
        otherNode.publish(_clear, "ClearPendingNotifications");
        Thread.sleep(300);
        assertTrue(manager().getPendingNotificationSet().isEmpty());
        assertEquals("", listen(_a, _pushIDB).get(5, TimeUnit.SECONDS));
    }

    @Test
    public void aPushIDTouchedByAnotherNodeStaysAlive() throws Exception {
        final WebClient _a = application.newClient();
        final String _pushIDA = join(_a, "t1");
        final String _pushIDB = join(_a, "t1");
        // Touches A once a second for four seconds and never touches B, so B outlives its 3000
        // pushIdTimeout and leaves group t1 with one member.
        for (int i = 0; i < 4; i++) {
            Thread.sleep(1000);
            otherNode.publish(_pushIDA + "," + System.currentTimeMillis(), "PushIDTouched");
        }

        assertNotNull(manager().getPushID(_pushIDA));
        assertNull(manager().getPushID(_pushIDB));
        assertEquals(1, manager().getGroup("t1").getPushIDs().length);
    }

    @Test
    public void helloIsAcknowledgedAndAnAnnouncementGetsTheMembers() throws Exception {
        final String _pushID = join(application.newClient(), "members");
        // Hello from the other node is answered with an Acknowledge addressed to the other node's
        // context path.
        otherNode.publish("", "Hello");
        final Message _acknowledge = otherNode.await("Acknowledge", 1, 5000).get(0);
        assertEquals(PRODUCT_MESSAGE, ((TextMessage) _acknowledge).getText());
        assertEquals("/other", _acknowledge.getStringProperty("destination_servletContextPath"));

        // An Announcement from the other node gets this node's group membership sent to it.
        otherNode.publish(PRODUCT_MESSAGE, "Announcement");
        final Message _addGroupMember = otherNode.await("AddGroupMember", 1, 5000).get(0);
        assertEquals("/other", _addGroupMember.getStringProperty("destination_servletContextPath"));
        assertEquals("members", payload(_addGroupMember).getGroupName());
        assertEquals(_pushID, payload(_addGroupMember).getPushID().getID());
    }

    @Test
    public void statusMergesTheRemoteBrowsersAndShutdownOrSilenceIsHandedOver() throws Exception {
        final String _pushID = join(application.newClient(), "s1");
        // The known browser has the local browser's id, sequence 7 and the local push ID; the
        // unknown one has an id this node has not seen.
        final Browser _known = new Browser(browserOf(_pushID));
        _known.setSequenceNumber(7);
        _known.getPushIDSet().add(_pushID);
        final Browser _unknown = new Browser("remote-browser");
        final Map<String, Browser> _browserMap = new HashMap<String, Browser>();
        _browserMap.put(_known.getID(), _known);
        _browserMap.put(_unknown.getID(), _unknown);
        final UUID _remote = UUID.randomUUID();
        final MessagePayload _status = payload(null, null, null);
        _status.setUUID(_remote);
        _status.setTimestamp(System.currentTimeMillis());
        _status.setBrowserMap(_browserMap);
        otherNode.publish(_status, "Status");
        Thread.sleep(500);

        // Unknown browsers from a remote Status are added to the local manager.
        assertNotNull(manager().getBrowser("remote-browser"));
        // The known browser's sequence number 7 is applied to the push ID's expiry timeout.
        assertEquals(7, ((PushID) manager().getPushID(_pushID)).getExpiryTimeoutSequenceNumber());

        final MessagePayload _shutdown = payload(null, null, null);
        _shutdown.setUUID(_remote);
        otherNode.publish(_shutdown, "Shutdown");
        Thread.sleep(500);
        // The handled Shutdown is logged with the remote UUID and the other node's address.
        assertTrue(log.getMessages().toString(), log.getMessages().contains("Handle shutdown for EPS instance '" + _remote + "@" + OtherNode.ADDRESS + "'"));

        final UUID _silent = UUID.randomUUID();
        _status.setUUID(_silent);
        otherNode.publish(_status, "Status");
        // A Status from a new UUID followed by silence; waits up to 150 times 100 ms for the line
        // saying it disappeared.
        for (int i = 0; i < 150 && !log.getMessages().toString().contains(_silent + "@" + OtherNode.ADDRESS + "' has disappeared."); i++) {
            Thread.sleep(100);
        }
        assertTrue(log.getMessages().toString().contains("EPS instance '" + _silent + "@" + OtherNode.ADDRESS + "' has disappeared."));
    }

    @Test
    public void stopPublishesShutdownAndEndsTheMessageService() throws Exception {
        // Read before stop so it can be compared with the UUID in the Shutdown payload.
        final UUID _uuid = statusManager().getUUID();
        application.stop();

        assertEquals(_uuid, payload(otherNode.await("Shutdown", 1, 5000).get(0)).getUUID());
        otherNode.publish("", "Hello");
        Thread.sleep(500);
        // No Acknowledge after stop shows the message service no longer answers Hello.
        assertTrue(otherNode.await("Acknowledge", 1, 0).isEmpty());
    }

    @Test
    public void anApplicationNodeDetectsTheNodeAndForwardsToIt() throws Exception {
        final WebClient _browser = application.newClient();
        final String _pushID = _browser.get("/push/create-push-id").body;
        final Future<String> _listen = listen(_browser, _pushID);
        // Built outside the servlet over an example servlet context; it works locally until it
        // detects the server node.
        final DynamicPushGroupManager _applicationNode =
            new DynamicPushGroupManager(ApplicationNodeExample.newServletContext(new HashMap<String, String>()));
        try {
            // Gives the application node time to detect the server before it adds a member.
            Thread.sleep(500);
            _applicationNode.addMember("news", _pushID);
            Thread.sleep(300);
            _applicationNode.push("news");

            assertEquals(_pushID + "\n", _listen.get(5, TimeUnit.SECONDS));
            assertTrue(log.getMessages().contains("Enterprise Push Server detected: \"Enterprise Push Server 1.0.0\""));
        } finally {
            _applicationNode.shutdown();
        }
    }

    private String join(final WebClient client, final String group) throws Exception {
        final String _pushID = client.get("/push/create-push-id").body;
        client.get("/push/add-group-member?group=" + group + "&id=" + _pushID);
        return _pushID;
    }

    private Future<String> listen(final WebClient client, final String... pushIDs) {
        // Pre-increment makes the first listen sequence 1, and each later listen gets the next
        // number.
        final StringBuilder _path = new StringBuilder("/push/listen?sequence=" + (++sequence));
        for (final String _pushID : pushIDs) {
            _path.append("&id=").append(_pushID);
        }
        // Submitting to the pool hands the caller a Future while a pool thread blocks on the
        // request.
        return executor.submit(new Callable<String>() {
            public String call() throws Exception {
                return client.get(_path.toString()).body;
            }
        });
    }

    /**
     * Any argument may be null; each setter receives it as given.
     */
    private static MessagePayload payload(final String groupName, final String pushID,
                                          final PushConfiguration pushConfiguration) {
        final MessagePayload _payload = new MessagePayload();
        _payload.setGroupName(groupName);
        _payload.setPushIDString(pushID);
        _payload.setPushConfiguration(pushConfiguration);
        return _payload;
    }

    private static MessagePayload payload(final Message message) throws Exception {
        return (MessagePayload) ((ObjectMessage) message).getObject();
    }

    private static String browserOf(final String pushID) {
        // An id without a colon makes indexOf return -1, and substring then throws.
        return pushID.substring(0, pushID.indexOf(':'));
    }

    private static LocalPushGroupManager manager() {
        // The cast expects the registered manager to be a LocalPushGroupManager and throws
        // ClassCastException for any other kind.
        return (LocalPushGroupManager) PushInternalContext.getInstance().getAttribute(PushGroupManager.class.getName());
    }

    private static StatusManager statusManager() {
        return (StatusManager) PushInternalContext.getInstance().getAttribute(StatusManager.class.getName());
    }
}
