package com.icesoft.faces.demo.poll;

import com.icesoft.net.messaging.MessageServiceClient;
import com.icesoft.net.messaging.jms.JMSAdapter;
import com.icesoft.util.ServerUtility;
import com.icesoft.util.ThreadFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.faces.bean.ApplicationScoped;
import javax.faces.bean.ManagedBean;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.servlet.ServletContext;

import org.zenlazo.ace.event.SelectEvent;
import org.zenlazo.ace.event.UnselectEvent;
import org.zenlazo.application.PortableRenderer;
import org.zenlazo.application.PushRenderer;
import org.icepush.Configuration;
import org.icepush.ConfigurationException;
import org.icepush.servlet.ServletContextConfiguration;

/**
 * <p>The purpose of this class is to create, store and maintain Poll objects
 *    that represent polls being created and voted on. There is only
 *    one PollCollection instance per application that represents a self
 *    contained, complete host node that can perform sole actions.</p>
 */
@ManagedBean(eager = true, name = "pollCollection")
@ApplicationScoped
public class PollCollection {
    /**
     * <p>The Logger instance used by this class to perform the required
     *    logging operations.</p>
     */
    private static final Logger LOGGER =
            Logger.getLogger(PollCollection.class.getName());

    /**
     * <p>The Map of registered Poll instances, shared by the request, message
     *    and timer threads.</p>
     */
    private final Map<String, Poll> pollMap = new ConcurrentHashMap<String, Poll>();

    /**
     * <p>The flag that determines whether this application is deployed in a JMS
     *    environment.</p>
     */
    private boolean isJMSEnvironment;

    /**
     * <p>The PortableRenderer instance.</p>
     */
    private PortableRenderer portableRenderer;

    /**
     * <p>The Push Mode.</p>
     */
    private String pushMode;

    /**
     * <p>The ScheduledThreadPoolExecutor, if the MessageService is
     *    enabled.</p>
     */
    private ScheduledThreadPoolExecutor executor;

    /**
     * <p>The PollMessageService instance.</p>
     */
    private PollMessageService pollMessageService;

    /**
     * <p>The maximum time of no user activity.</p>
     */
    private long maxTimeNoActivity;

    /**
     * <p>The Timer instance.</p>
     */
    private Timer timer;

    /**
     * <p>The TimerTask instance.</p>
     */
    private TimerTask timerTask;

    /**
     * <p>Create a new instance of this class. Only one PollCollection instance
     *    per application is necessary. Therefore, this class should only be
     *    instantiated once.</p>
     */
    public PollCollection() {
        // Probing for the JMS exception class decides whether messaging can be set up at all. When
        // it is absent, setUp never creates the message service and tearDown skips tearing it
        // down.
        try {
            Class.forName("javax.jms.JMSException");
            isJMSEnvironment = true;
        } catch (ClassNotFoundException exception) {
            isJMSEnvironment = false;
        }

        // Built here but first scheduled in setUp, so maxTimeNoActivity, pushMode and
        // portableRenderer are read when the task runs, not when it is built. Each run drops every
        // poll idle for longer than maxTimeNoActivity.
        timerTask = new TimerTask() {
            public void run() {
                boolean _modified = false;
                long _currentTime = System.currentTimeMillis();

                Iterator<Map.Entry<String, Poll>> _pollEntries = pollMap.entrySet().iterator();

                while (_pollEntries.hasNext()) {
                    // The comparison is strict. With a 30 minute limit (1,800,000 ms), a poll idle
                    // for exactly 1,800,000 ms is kept until the next run a minute later.
                    if ((_currentTime - _pollEntries.next().getValue().getLastActivityTime()) > maxTimeNoActivity) {
                        // Removal goes through the iterator, so it removes the entry just read.
                        _pollEntries.remove();

                        if (!_modified) {
                            _modified = true;
                        }
                    }
                }

                // Renders at most once per run, however many polls expired. It renders only in
                // push mode, because portableRenderer is assigned only in that mode.
                if (_modified && pushMode.equalsIgnoreCase("push")) {
                    portableRenderer.render("poll");
                }
            }
        };
    }

    /**
     * <p>Add the specified Poll. This operation is publisher-only, which means
     *    it will publishNow the information about the newly-created poll to
     *    all other subscribers.</p>
     * 
     * @param poll
     *        The created Poll.
     */
    public void addPoll(final Poll poll) {
        // Locally created polls are always broadcast. Polls received from other nodes arrive
        // through addPoll(poll, false), so they are not published back out.
        addPoll(poll, true);
    }

    /**
     * <p>Create and return a new instance of Poll backed by the specified
     *    statement and description.</p>
     * 
     * @param statement
     *        The Poll's statement.
     * 
     * @param detail
     *        The Poll's detail description.
     * 
     * @return The created Poll.
     */
    public Poll createPoll(final String statement, final String detail) {
        // The Poll receives the renderer and message service held at call time. On WebLogic, until
        // the background setup finishes, pollMessageService is still null here.
        return new Poll(statement,
                detail,
                this,
                portableRenderer,
                pollMessageService);
    }

    /**
     * <p>Return the (application scoped) PollCollection instance.</p>
     * 
     * @return The (application scoped) PollCollection instance.
     */
    public static PollCollection getInstance() {
        // The name must match the one in @ManagedBean on this class.
        return (PollCollection) FacesUtils.getManagedBean("pollCollection");
    }

    /**
     * <p>Return a read-only collection of the polls owned by the current
     *    realm.</p>
     * 
     * @return A read-only collection of the polls owned by the current realm.
     */
    public List<Poll> getPolls() {
        List<Poll> _pollList = new ArrayList<Poll>();
        // A null realm selects only IDs without a colon. A non-null realm selects IDs whose first
        // colon sits right after the realm prefix. For example, realm "abc" selects "abc:7" but
        // not "abcd:7" or "7".
        String _realm = ParticipantView.getInstance().getRealm();
        Collection<Poll> _pollCollection = pollMap.values();

        for (Poll poll : _pollCollection) {
            String _pollId = poll.getId();

            // && binds tighter than ||, so this reads as (no realm and no colon) or (realm prefix
            // and first colon at realm length). A realm that itself contains a colon never
            // matches.
            if ((_realm == null)
                    && (_pollId.indexOf(":") == -1)
                    || (_realm != null)
                    && (_pollId.startsWith(_realm))
                    && (_pollId.indexOf(":") == _realm.length())) {
                _pollList.add(poll);
            }
        }

        // String.compareTo orders by character value, so statements starting with uppercase
        // letters sort before lowercase ones.
        Collections.sort(_pollList, new Comparator<Poll>() {
            public int compare(final Poll poll1, final Poll poll2) {
                return poll1.getStatement().compareTo(poll2.getStatement());
            }
        });

        // The list is a fresh copy wrapped read-only, so callers cannot change pollMap through it.
        return Collections.unmodifiableList(_pollList);
    }

    /**
     * <p>Return the Push Mode.</p>
     * 
     * @return The Push Mode.
     */
    public String getPushMode() {
        return pushMode;
    }

    /**
     * <p>Return true, when a MessageService is used to support a clustered
     *    environment; otherwise, return false.</p>
     * 
     * @return True, when a MessageService is used to support a clustered
     *    environment; otherwise, false.
     */
    public boolean isMessagingEnabled() {
        // Null when not in a JMS environment, when messaging is disabled, or when setup failed. On
        // WebLogic it is also null until the background thread completes setup.
        return (pollMessageService != null);
    }

    /**
     * <p>Implement the handler method for any row-selection.</p>
     * 
     * @param event
     *        The SelectEvent instance.
     */
    public void rowSelected(final SelectEvent event) {
        ((Poll) event.getObject()).setSelected(true);
    }

    /**
     * <p>Implement the listener method that is invoked when a row is
     *    unselected.</p>
     * 
     * @param event
     *        The UnselectEvent instance.
     */
    public void rowUnselected(final UnselectEvent event) {
        ((Poll) event.getObject()).setSelected(false);
    }

    /**
     * <p>Perform the bean set up operations.</p>
     */
    @PostConstruct
    public void setUp() {
        // pushMode must be set before the timer starts and before any addPoll, since both call
        // equalsIgnoreCase on it.
        pushMode = ApplicationConfiguration.getInstance().getPushMode();

        if (pushMode.equalsIgnoreCase("push")) {
            portableRenderer = PushRenderer.getPortableRenderer();
        }

        // The setting is in minutes and is converted to milliseconds. For example, 30 becomes 30 *
        // 60 * 1000 = 1,800,000. The long literals keep the multiplication in long arithmetic.
        maxTimeNoActivity =
                ApplicationConfiguration.getInstance().getMaxTimeNoActivity()
                        * 60L * 1000L;

        if (isJMSEnvironment) {
            if (ApplicationConfiguration.getInstance().isMessagingEnabled()) {
                ServletContext _servletContext =
                        FacesUtils.getServletContext();

                // On WebLogic the setup is handed to a background thread that waits for the local
                // server to report RUNNING. setUp therefore returns with messaging not yet
                // enabled.
                if (ServerUtility.isWebLogic(_servletContext)) {
                    waitUntillRunning(_servletContext);
                } else {
                    setUpMessageService(_servletContext);
                }
            }
        }

        // The first run is immediate (delay 0); after that the task runs every 60,000 ms.
        timer = new Timer();
        timer.scheduleAtFixedRate(timerTask,
                0,
                (60 * 1000));
    }

    /**
     * <p>Perform the bean tear down operations.</p>
     */
    @PreDestroy
    public void tearDown() {
        // Cancelling the timer ends its thread, so no cleanup runs after tear down.
        timerTask.cancel();
        timer.cancel();
        timer = null;

        if (isJMSEnvironment) {
            tearDownMessageService();
        }
    }

    /**
     * <p>Add the specified Poll. The operation signature allows to specify
     *    whether the invoker is willing to publishNow the information about the
     *    newly-created poll to all other subscribers.</p>
     * 
     * @param poll
     *        The created Poll.
     * 
     * @param broadcast
     *        The flag that determines whether to publishNow the information
     *        about the created poll to other subscribers.
     */
    void addPoll(final Poll poll,
                 final boolean broadcast) {
        // put replaces any poll already stored under the same ID, so a repeated add-poll for a
        // known ID overwrites that entry.
        pollMap.put(poll.getId(), poll);

        if (pushMode.equalsIgnoreCase("push")) {
            portableRenderer.render("poll");
        }

        if (broadcast && (pollMessageService != null)) {
            // Fields are joined with CRLF. The add-poll handler splits on CR and LF and skips
            // empty tokens, so none of id, statement or detail may be empty or contain CR or LF.
            pollMessageService.publishNow(poll.getId()
                    + "\r\n"
                    + poll.getStatement()
                    + "\r\n"
                    + poll.getDetail(), PollMessageService.ADD_POLL_MESSAGE_TYPE);
        }
    }

    /**
     * <p>Create and return a new instance of Poll backed by the specified ID,
     *    statement and description.</p>
     * 
     * @param id
     *        The Poll's ID.
     * 
     * @param statement
     *        The Poll's statement.
     * 
     * @param detail
     *        The Poll's detail description.
     * 
     * @return The created Poll.
     */
    Poll createPoll(final String id,
                    final String statement,
                    final String detail) {
        return new Poll(id,
                statement,
                detail,
                this,
                portableRenderer,
                pollMessageService);
    }

    /**
     * <p>Return a read-only collection of all created Poll instances (not only
     *    the ones owned by the current realm).</p>
     * 
     * @return A read-only collection of all created Poll instances.
     */
    List<Poll> getAllPolls() {
        // There is no realm filter here. This is the full set sent in reply to get-polls requests
        // from other nodes.
        List<Poll> _pollList = new ArrayList<Poll>(pollMap.values());

        Collections.sort(_pollList, new Comparator<Poll>() {
            public int compare(final Poll poll1, final Poll poll2) {
                return poll1.getStatement().compareTo(poll2.getStatement());
            }
        });

        return Collections.unmodifiableList(_pollList);
    }

    /**
     * <p>Return the Poll instance – disregarding the realm – whose ID is, if
     *    any, the same as the one specified.</p>
     * 
     * @param id
     *        The Poll ID.
     * 
     * @return The Poll instance – disregarding the realm – whose ID is, if
     *    any, the same as the one specified.
     */
    Poll getPoll(final String id) {
        // Returns null for an ID that is not stored, for example one already removed by the
        // inactivity task.
        return pollMap.get(id);
    }

    /**
     * <p>Set up the Message Service.</p>
     * 
     * @param servletContext
     *        The ServletContext instance.
     */
    private void setUpMessageService(final ServletContext servletContext) {
        ThreadFactory _threadFactory = new ThreadFactory();
        _threadFactory.setPrefix("ICEpoll Thread");

        // Ten core threads, named with the "ICEpoll Thread" prefix, run the message service
        // operations.
        executor = new ScheduledThreadPoolExecutor(10, _threadFactory);

        pollMessageService = new PollMessageService(new MessageServiceClient("ICEpoll MSC",
                new JMSAdapter(servletContext),
                servletContext),
                executor,
                new ServletContextConfiguration("com.icesoft.icepush",
                        servletContext),
                true,
                this);

        // On success, the get-polls broadcast asks other nodes to send their polls and votes, so
        // this node starts with the cluster's state. On failure, everything is torn down and the
        // fields are nulled, so isMessagingEnabled returns false and new polls get no message
        // service.
        if (pollMessageService.setUpNow()) {
            pollMessageService.start();
            pollMessageService.publish("", PollMessageService.GET_POLLS_MESSAGE_TYPE);
        } else {
            LOGGER.log(Level.WARNING,
                    "Setting up Poll's Message Service failed.");

            tearDownMessageService();
            pollMessageService = null;
            executor = null;
        }
    }

    /**
     * <p>Tear down the Messaging facilities.</p>
     */
    private void tearDownMessageService() {
        // The order is stop, then tear down, then close. Each part is skipped if setup never
        // produced it.
        if (pollMessageService != null) {
            pollMessageService.stop();
            pollMessageService.tearDownNow();
            pollMessageService.close();
        }

        if (executor != null) {
            executor.shutdownNow();
        }
    }

    /**
     * <p>Wait, in a separate thread, until the local WebLogic Server instance
     *    is running and then set up the Message Service.</p>
     * 
     * @param servletContext
     *        The ServletContext instance.
     */
    private void waitUntillRunning(final ServletContext servletContext) {
        // Runs on its own thread so that setUp does not block while the server is still starting.
        Thread _thread = new Thread(new Runnable() {
            public void run() {
                Configuration _weblogicConfiguration = new ServletContextConfiguration("weblogic",
                        servletContext);
                JMXConnector connector = null;

                try {
                    // Host, port, user name and password all come from the "weblogic"
                    // configuration. Any missing one ends up in the ConfigurationException branch
                    // below.
                    JMXServiceURL _serviceURL =
                            new JMXServiceURL("t3",
                                    _weblogicConfiguration.getAttribute("adminHost"),
                                    _weblogicConfiguration.getAttributeAsInteger("adminPort"),
                                    "/jndi/weblogic.management.mbeanservers.domainruntime");

                    Hashtable _environment = new Hashtable();
                    _environment.put(javax.naming.Context.SECURITY_PRINCIPAL,
                            _weblogicConfiguration.getAttribute("adminUserName"));
                    _environment.put(javax.naming.Context.SECURITY_CREDENTIALS,
                            _weblogicConfiguration.getAttribute("adminPassword"));
                    _environment.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES,
                            "weblogic.management.remote");

                    connector =
                            JMXConnectorFactory.connect(_serviceURL,
                                    _environment);

                    MBeanServerConnection connection =
                            connector.getMBeanServerConnection();

                    boolean _running = false;

                    // Checks once a second, with no limit on attempts, until this host's server
                    // runtime reports RUNNING. An interrupt only shortens one pause; it does not
                    // end the loop.
                    while (!_running) {
                        ObjectName[] _serverRuntimes =
                                (ObjectName[]) connection.getAttribute(new ObjectName("com.bea:Name=DomainRuntimeService,Type=weblogic.management.mbeanservers.domainruntime.DomainRuntimeServiceMBean"),
                                        "ServerRuntimes");

                        for (ObjectName _serverRuntime : _serverRuntimes) {
                            String _listenAddress =
                                    (String) connection.getAttribute(_serverRuntime,
                                            "ListenAddress");
                            String _state =
                                    (String) connection.getAttribute(_serverRuntime,
                                            "State");
                            String _localAddress =
                                    InetAddress.getLocalHost().getHostAddress();

                            if (_localAddress.equals(_listenAddress.substring(_listenAddress.indexOf('/') + 1))
                                    && _state.equals("RUNNING")) {
                                _running = true;
                                break;
                            }
                        }

                        if (!_running) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException exception) {
                                /* Ignore this exception. */
                            }
                        }
                    }

                    connector.close();

                    try {
                        // A further 3 second pause after RUNNING is seen, before the message
                        // service is set up.
                        Thread.sleep(3000);
                    } catch (InterruptedException exception) {
                        /* Ignore this exception. */
                    }

                    // Because this runs on the background thread, pollMessageService and executor
                    // are assigned here rather than during setUp.
                    setUpMessageService(servletContext);
                } catch (ConfigurationException exception) {
                    // Any of these exceptions ends the thread without setting up messaging. The
                    // application keeps running on this node alone.
                    LOGGER.log(Level.WARNING,
                            "Please note that if running in a WebLogic Server cluster the following context parameters must correctly be configured in this application's web.xml:\r\n"
                            + "\r\n"
                            + "- weblogic.adminHost\r\n"
                            + "- weblogic.adminPort\r\n"
                            + "- weblogic.adminUserName\r\n"
                            + "- weblogic.adminPassword\r\n");
                } catch (MalformedURLException exception) {
                    LOGGER.log(Level.SEVERE,
                            "An error occurred while trying to connect to the Domain Runtime MBean Server",
                            exception);
                } catch (IOException exception) {
                    LOGGER.log(Level.SEVERE,
                            "An I/O error occurred while trying to connect to the Domain Runtime MBean Server",
                            exception);
                } catch (MalformedObjectNameException exception) {
                    LOGGER.log(Level.SEVERE,
                            "An error occurred while trying to connect to the Domain Runtime MBean Server",
                            exception);
                } catch (MBeanException exception) {
                    LOGGER.log(Level.SEVERE,
                            "An error occurred while trying to connect to the Domain Runtime MBean Server",
                            exception);
                } catch (AttributeNotFoundException exception) {
                    LOGGER.log(Level.SEVERE,
                            "An error occurred while trying to connect to the Domain Runtime MBean Server",
                            exception);
                } catch (InstanceNotFoundException exception) {
                    LOGGER.log(Level.SEVERE,
                            "An error occurred while trying to connect to the Domain Runtime MBean Server",
                            exception);
                } catch (ReflectionException exception) {
                    LOGGER.log(Level.SEVERE,
                            "An error occurred while trying to connect to the Domain Runtime MBean Server",
                            exception);
                } finally {
                    // Closes the connector when polling failed; closing it again has no effect.
                    if (connector != null) {
                        try {
                            connector.close();
                        } catch (IOException exception) {
                            /* Ignore this exception. */
                        }
                    }
                }
            }
        });

        _thread.start();
    }
}
