package com.icesoft.faces.demo.poll;

import com.icesoft.net.messaging.AbstractMessageHandler;
import com.icesoft.net.messaging.DefaultMessageService;
import com.icesoft.net.messaging.Message;
import com.icesoft.net.messaging.MessageHandler;
import com.icesoft.net.messaging.MessageSelector;
import com.icesoft.net.messaging.MessageServiceClient;
import com.icesoft.net.messaging.MessageServiceException;
import com.icesoft.net.messaging.TextMessage;
import com.icesoft.net.messaging.expression.And;
import com.icesoft.net.messaging.expression.Container;
import com.icesoft.net.messaging.expression.Equal;
import com.icesoft.net.messaging.expression.Expression;
import com.icesoft.net.messaging.expression.Identifier;
import com.icesoft.net.messaging.expression.IsNull;
import com.icesoft.net.messaging.expression.NotEqual;
import com.icesoft.net.messaging.expression.Or;
import com.icesoft.net.messaging.expression.StringLiteral;
import com.icesoft.util.Properties;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.StringTokenizer;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.icepush.Configuration;

/**
 * <p>The purpose of this DefaultMessageService subclass is to implement the
 *    logic that handles the Poll-specific messaging operations.</p>
 */
public class PollMessageService extends DefaultMessageService
implements MessageServiceClient.Administrator {
    /**
     * <p>The Logger instance used for this class.</p>
     */
    private static final Logger LOGGER =
            Logger.getLogger(PollMessageService.class.getName());

    /**
     * <p>The local host address value that is used in order to tag all
     *    messages that originate from this class instance in order to make it
     *    possible for this instance to receive all but those messages.</p>
     */
    private static String HOST_ADDRESS;

    /**
     * <p>The "add-poll" message type.</p>
     */
    static final String ADD_POLL_MESSAGE_TYPE = "add-poll";

    /**
     * <p>The "get-polls" message type.</p>
     */
    static final String GET_POLLS_MESSAGE_TYPE = "get-polls";

    /**
     * <p>The "vote-against" message type.</p>
     */
    static final String VOTE_AGAINST_MESSAGE_TYPE = "vote-against";

    /**
     * <p>The "vote-for" message type.</p>
     */
    static final String VOTE_FOR_MESSAGE_TYPE = "vote-for";

    /**
     * <p>The MessageHandler instance used to handle all incoming
     *    "add-poll" messages.</p>
     */
    private final MessageHandler addPollMessageHandler;

    /**
     * <p>The MessageHandler instance used to handle all incoming
     *    "get-polls" messages.</p>
     */
    private final MessageHandler getPollsMessageHandler;

    /**
     * <p>The MessageHandler instance used to handle all incoming
     *    "vote-against" messages.</p>
     */
    private final MessageHandler voteAgainstMessageHandler;

    /**
     * <p>The MessageHandler instance used to handle all incoming "vote-for"
     *    messages.</p>
     */
    private final MessageHandler voteForMessageHandler;

    /**
     * <p>The PollCollection instance.</p>
     */
    private final PollCollection pollCollection;

    /**
     * <p>Create a new instance of this class with the specified properties.</p>
     * 
     * @param messageServiceClient
     *        A configured MessageServiceClient instance.
     * 
     * @param executor
     *        The ScheduledThreadPoolExecutor used to setUp, invoke and tear
     *        down all PollMessageService operations.
     * 
     * @param configuration
     *        The Configuration used to get the references to all dependencies.
     * 
     * @param retryOnFail
     *        The value that determines whether a failed setUp or tearDown
     *        operation should be retried.
     * 
     * @param pollCollection
     *        The PollCollection instance.
     */
    public PollMessageService(final MessageServiceClient messageServiceClient,
                              final ScheduledThreadPoolExecutor executor,
                              final Configuration configuration,
                              final boolean retryOnFail,
                              final PollCollection pollCollection) {
        // The superclass must be constructed first, so HOST_ADDRESS and the handlers are prepared
        // afterwards.
        super(messageServiceClient, executor, configuration, retryOnFail);

        try {
            // This is a static field, so every instance overwrites the same value. Every selector
            // below compares message source and destination addresses against it to tell this
            // node's messages apart from the others.
            HOST_ADDRESS = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException exception) {
            if (LOGGER.isLoggable(Level.SEVERE)) {
                LOGGER.log(Level.SEVERE,
                        "An error occurred while trying to get the local host!",
                        exception);
            }

            HOST_ADDRESS = null;
        }

        // Accepts add-poll messages from other nodes that are either broadcast (no destination) or
        // addressed to this node, such as replies to this node's get-polls request.
        addPollMessageHandler = new AbstractMessageHandler(new MessageSelector(new And(new Expression[]{
            /* message_type = 'add-poll' and source_nodeAddress <>
             * HOST_ADDRESS and (destination_nodeAddress is null or
             * destination_nodeAddress = HOST_ADDRESS). */
            new Equal(new Identifier("message_type"),
            new StringLiteral(ADD_POLL_MESSAGE_TYPE)),
            new NotEqual(new Identifier("source_nodeAddress"),
            new StringLiteral(HOST_ADDRESS)),
            new Container(new Or(new Expression[]{
                new IsNull(new Identifier("destination_nodeAddress")),
                new Equal(new Identifier("destination_nodeAddress"),
                new StringLiteral(HOST_ADDRESS))}))}))) {
            public void handle(final Message message) {
                if ((message == null)
                        || !(message instanceof TextMessage)) {
                    return;
                }

                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.log(Level.FINE,
                            "Handling message:\r\n\r\n" + message);
                }

                // Each of CR and LF counts as a delimiter and empty tokens are dropped, so
                // "id\r\nstatement\r\ndetail" yields three tokens. A message with fewer than three
                // tokens makes nextToken throw NoSuchElementException.
                StringTokenizer _tokens =
                        new StringTokenizer(((TextMessage) message).getText(),
                        "\r\n");
                String _id = _tokens.nextToken();
                String _statement = _tokens.nextToken();
                String _detail = _tokens.nextToken();

                // Passing broadcast = false keeps a received poll from being republished and
                // bouncing between nodes.
                PollMessageService.this.pollCollection.addPoll(PollMessageService.this.pollCollection.createPoll(_id,
                        _statement,
                        _detail), /* broadcast = */false);
            }
        };

        // There is no destination check here. get-polls is only ever published without a
        // destination, so every other node answers it.
        getPollsMessageHandler = new AbstractMessageHandler(new MessageSelector(new And(new Expression[]{
            /* message_type = 'get-polls' and source_nodeAddress <>
             * HOST_ADDRESS. */
            new Equal(new Identifier("message_type"),
            new StringLiteral(GET_POLLS_MESSAGE_TYPE)),
            new NotEqual(new Identifier("source_nodeAddress"),
            new StringLiteral(HOST_ADDRESS))}))) {
            public void handle(final Message message) {
                if ((message == null)
                        || !(message instanceof TextMessage)) {
                    return;
                }

                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.log(Level.FINE,
                            "Handling message:\r\n\r\n" + message);
                }

                // Every reply carries the requester's address as its destination, so the other
                // nodes' selectors ignore it.
                Properties _messageProperties =
                        new Properties();
                _messageProperties.setStringProperty("destination_nodeAddress",
                        message.getStringProperty("source_nodeAddress"));

                // Each poll's add-poll message is published before its votes, because the vote
                // handlers look the poll up by ID.
                for (Poll poll : PollMessageService.this.pollCollection.getAllPolls()) {
                    /* add-poll: */
                    PollMessageService.this.publishNow(poll.getId()
                            + "\r\n"
                            + poll.getStatement()
                            + "\r\n"
                            + poll.getDetail(), _messageProperties, ADD_POLL_MESSAGE_TYPE);

                    /* vote-for-poll: */
                    for (String participantId : poll.getForSet()) {
                        PollMessageService.this.publishNow(poll.getId()
                                + "\r\n"
                                + participantId, _messageProperties, VOTE_FOR_MESSAGE_TYPE);
                    }

                    /* vote-against-poll: */
                    for (String participantId : poll.getAgainstSet()) {
                        PollMessageService.this.publishNow(poll.getId()
                                + "\r\n"
                                + participantId, _messageProperties, VOTE_AGAINST_MESSAGE_TYPE);
                    }
                }
            }
        };

        voteAgainstMessageHandler = new AbstractMessageHandler(new MessageSelector(new And(new Expression[]{
            /* message_type = 'vote-against' and source_nodeAddress <>
             * HOST_ADDRESS and (destination_nodeAddress is null or
             * destination_nodeAddress = HOST_ADDRESS). */
            new Equal(new Identifier("message_type"),
            new StringLiteral(VOTE_AGAINST_MESSAGE_TYPE)),
            new NotEqual(new Identifier("source_nodeAddress"),
            new StringLiteral(HOST_ADDRESS)),
            new Container(new Or(new Expression[]{
                new IsNull(new Identifier("destination_nodeAddress")),
                new Equal(new Identifier("destination_nodeAddress"),
                new StringLiteral(HOST_ADDRESS))}))}))) {
            public void handle(final Message message) {
                if ((message == null)
                        || !(message instanceof TextMessage)) {
                    return;
                }

                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.log(Level.FINE,
                            "Handling message:\r\n\r\n" + message);
                }

                StringTokenizer _tokens =
                        new StringTokenizer(((TextMessage) message).getText(),
                        "\r\n");
                // The expected format is "id CRLF participantId". A missing token makes nextToken
                // throw NoSuchElementException.
                String _id = _tokens.nextToken();
                String _participantId = _tokens.nextToken();
                PollMessageService.this.pollCollection.getPoll(_id).voteAgainst(_participantId,
                        false);
            }
        };

        voteForMessageHandler = new AbstractMessageHandler(new MessageSelector(new And(new Expression[]{
            /* message_type = 'vote-for' and source_nodeAddress <>
             * HOST_ADDRESS and (destination_nodeAddress is null or
             * destination_nodeAddress = HOST_ADDRESS). */
            new Equal(new Identifier("message_type"),
            new StringLiteral(VOTE_FOR_MESSAGE_TYPE)),
            new NotEqual(new Identifier("source_nodeAddress"),
            new StringLiteral(HOST_ADDRESS)),
            new Container(new Or(new Expression[]{
                new IsNull(new Identifier("destination_nodeAddress")),
                new Equal(new Identifier("destination_nodeAddress"),
                new StringLiteral(HOST_ADDRESS))}))}))) {
            public void handle(final Message message) {
                if ((message == null)
                        || !(message instanceof TextMessage)) {
                    return;
                }

                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.log(Level.FINE,
                            "Handling message:\r\n\r\n" + message);
                }

                StringTokenizer _tokens =
                        new StringTokenizer(((TextMessage) message).getText(),
                        "\r\n");
                // The expected format is "id CRLF participantId", and the poll is looked up in the
                // local collection by that ID.
                String _id = _tokens.nextToken();
                String _participantId = _tokens.nextToken();
                PollMessageService.this.pollCollection.getPoll(_id).voteFor(_participantId,
                        false);
            }
        };

        // Assigned last, but the handlers only read it when a message arrives, which is after
        // construction.
        this.pollCollection = pollCollection;
    }

    /**
     * <p>Subscribe to all relevant Poll-specific messages and add the
     * specified MessageHandler instance to the MessageServiceClient.</p>
     */
    protected void setUpMessageServiceClient()
    throws MessageServiceException {
        // There is one subscription whose selector is the OR of the four handler selectors, so the
        // client receives only messages that some handler accepts.
        MessageServiceClient _messageServiceClient = getMessageServiceClient();

        /* Subscribe to all relevant Poll-specific messages: */
        _messageServiceClient.subscribe(new MessageSelector(new Or(new Expression[]{
            addPollMessageHandler.getMessageSelector().getExpression(),
            getPollsMessageHandler.getMessageSelector().getExpression(),
            voteAgainstMessageHandler.getMessageSelector().getExpression(),
            voteForMessageHandler.getMessageSelector().getExpression()})));

        /* Add the MessageHandler instances: */
        _messageServiceClient.addMessageHandlers(new MessageHandler[]{
            addPollMessageHandler,
            getPollsMessageHandler,
            voteAgainstMessageHandler,
            voteForMessageHandler});
    }

    /**
     * <p>Unsubscribe from all relevant Poll-specific messages and remove the
     * specified MessageHandler instance from the MessageServiceClient.</p>
     */
    protected void tearDownMessageServiceClient()
    throws MessageServiceException {
        // Handlers are removed in the reverse order of their addition, and only then does the
        // client unsubscribe.
        MessageServiceClient _messageServiceClient = getMessageServiceClient();

        /* Remove the MessageHandler instances: */
        _messageServiceClient.removeMessageHandlers(new MessageHandler[]{
            voteForMessageHandler,
            voteAgainstMessageHandler,
            getPollsMessageHandler,
            addPollMessageHandler});

        /* Unsubscribe from all relevant Poll-specific messages: */
        _messageServiceClient.unsubscribe();
    }
}
