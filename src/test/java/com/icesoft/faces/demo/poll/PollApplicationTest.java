/*
 * Drives the poll page in a running web application while OtherNode listens and publishes on the
 * same broker. Messages between the nodes are text with fields separated by CRLF: an add-poll
 * carries id, statement and detail, and a vote carries poll id and participant. Tests create polls
 * through the create form, read columns of the rendered listing with values, and check what the
 * application published through otherNode.await. Each test works in its own realm so listings do
 * not mix. idOf searches every add-poll the other node has received so far, so it only works after
 * the poll's creation has been published.
 */
package com.icesoft.faces.demo.poll;

import com.icesoft.test.OtherNode;
import com.icesoft.test.WebApplication;
import com.icesoft.test.WebClient;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.jms.Message;
import javax.jms.TextMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The poll page and beans in the running web application, with another node on the broker.
 */
public class PollApplicationTest {
    /**
     * Shared by all tests; it keeps the messages it receives by type, and await with a zero wait
     * returns what has come so far.
     */
    private static OtherNode otherNode;
    private static WebApplication application;

    @BeforeClass
    public static void setUp() throws Exception {
        // The other node is set up before the application so it already receives the get-polls the
        // application sends when it starts.
        otherNode = new OtherNode();
        application = WebApplication.start();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        application.stop();
        otherNode.close();
    }

    @Test
    public void startsWithTheApplicationAndAsksTheOtherNodesForTheirPolls() throws Exception {
        // await takes the message type, the count to wait for and a limit in milliseconds; exactly
        // one get-polls must arrive within 10 seconds.
        assertEquals(1, otherNode.await("get-polls", 1, 10000).size());
        assertTrue(application.newClient().get("/poll.xhtml").body.contains("<span id=\"messaging\">on</span>"));
    }

    @Test
    public void createdPollsAreListedSortedByStatementAndPublished() throws Exception {
        final WebClient _client = application.newClient();
        _client.get("/poll.xhtml?realm=create");
        create(_client, "Zebra", "Stripes");
        final WebClient.Response _page = create(_client, "Apple", "Red");

        assertEquals(Arrays.asList("Apple", "Zebra"), _page.values("statement"));
        assertEquals(Arrays.asList("Red", "Stripes"), _page.values("detail"));
        // Waits for three add-poll messages or five seconds, whichever comes first; the check
        // below only needs Zebra's to be among them.
        final List<String> _texts = texts(otherNode.await("add-poll", 3, 5000));
        // The published text joins id, statement and detail with CRLF.
        assertTrue(_texts.toString(), _texts.contains(idOf("Zebra") + "\r\nZebra\r\nStripes"));
        // The id begins with the realm and a colon, and the rest holds no colon or line break.
        assertTrue(idOf("Apple").matches("create:[^:\r\n]+"));
    }

    @Test
    public void aVoteCountsOncePerParticipantAndSideAndIsPublished() throws Exception {
        final WebClient _client = application.newClient();
        _client.get("/poll.xhtml?realm=vote");
        create(_client, "Vote me", "Please");
        _client.submit("/poll.xhtml", "polls", "polls:list:0:voteFor", "For");
        // The second vote For from the same client must not count, so the tally below stays at 1.
        _client.submit("/poll.xhtml", "polls", "polls:list:0:voteFor", "For");
        final WebClient.Response _page = _client.submit("/poll.xhtml", "polls", "polls:list:0:voteAgainst", "Against");

        assertEquals(Arrays.asList("1"), _page.values("for"));
        assertEquals(Arrays.asList("1"), _page.values("against"));
        // The awaits below wait 0 ms and only collect what has already arrived, so the vote
        // messages get time to come in first.
        Thread.sleep(500);
        // Matching on this poll's id keeps votes from other tests out; a single message shows that
        // the repeated For was not published again.
        assertEquals(1, textsStartingWith(otherNode.await("vote-for", 100, 0), idOf("Vote me") + "\r\n").size());
        assertEquals(1, textsStartingWith(otherNode.await("vote-against", 100, 0), idOf("Vote me") + "\r\n").size());
    }

    @Test
    public void aRealmListsItsOwnPollsOnly() throws Exception {
        final WebClient _client = application.newClient();
        _client.get("/poll.xhtml?realm=a");

        assertTrue(create(_client, "Realm A poll", "Only in a").values("statement").contains("Realm A poll"));
        assertTrue(_client.get("/poll.xhtml?realm=a").values("statement").contains("Realm A poll"));
        // Another realm does not list the poll, and neither does the page without a realm.
        assertFalse(_client.get("/poll.xhtml?realm=b").values("statement").contains("Realm A poll"));
        assertFalse(_client.get("/poll.xhtml").values("statement").contains("Realm A poll"));
    }

    @Test
    public void messagesFromAnotherNodeChangeThePollsAndGetPollsIsAnsweredToItsSender() throws Exception {
        // A poll from the other node, published without this host as its source.
        otherNode.publish("remote-1\r\nBanana\r\nYellow", "add-poll");
        // Carries this host's address as source_nodeAddress; the assertion further down expects
        // such a poll not to appear.
        otherNode.publish("remote-own\r\nCherry\r\nMine", "add-poll",
            "source_nodeAddress", InetAddress.getLocalHost().getHostAddress());
        // Messages arrive asynchronously, so the page is reloaded until the poll shows.
        awaitPage("Banana");
        otherNode.publish("remote-1\r\nparticipant-1", "vote-for");
        otherNode.publish("remote-1\r\nparticipant-2", "vote-against");
        otherNode.publish("remote-1\r\nparticipant-3", "vote-against");
        // Two against votes from different participants give 2; waiting for that text makes sure
        // all three votes were applied before the checks.
        final WebClient.Response _page = awaitPage("<span class=\"against\">2</span>");

        assertEquals(Arrays.asList("1"), _page.values("for"));
        assertFalse(_page.body.contains("Cherry"));

        // An empty get-polls from the other node; the answers are collected below by their
        // destination address.
        otherNode.publish("", "get-polls");
        final List<Message> _answers = new ArrayList<Message>();
        for (final String _type : new String[] {"add-poll", "vote-for", "vote-against"}) {
            for (final Message _message : otherNode.await(_type, 100, 3000)) {
                // Only messages addressed to the other node count as answers, which keeps out
                // traffic from earlier tests.
                if (OtherNode.ADDRESS.equals(_message.getStringProperty("destination_nodeAddress"))) {
                    _answers.add(_message);
                }
            }
        }
        assertTrue(texts(_answers).containsAll(Arrays.asList(
            "remote-1\r\nBanana\r\nYellow", "remote-1\r\nparticipant-1", "remote-1\r\nparticipant-2")));
        // Answers are collected in the order add-poll, vote-for, vote-against, and the first must
        // not carry a later JMS timestamp than the last.
        assertTrue(_answers.get(0).getJMSTimestamp() <= _answers.get(_answers.size() - 1).getJMSTimestamp());
    }

    @Test
    public void selectingAndUnselectingARowThroughThePageMarksItsPoll() throws Exception {
        final WebClient _client = application.newClient();
        _client.get("/poll.xhtml?realm=select");
        create(_client, "First", "One");
        create(_client, "Second", "Two");

        // Rows are in statement order, First then Second, so selecting index 1 marks the second
        // row.
        assertEquals(Arrays.asList("", "Selected"),
            _client.submit("/poll.xhtml", "polls", "polls:list_select", "1").values("selected"));
        _client.submit("/poll.xhtml", "polls", "polls:list_select", "0");
        // After row 0 is selected as well, unselecting 1 leaves only the first row marked.
        final WebClient.Response _page = _client.submit("/poll.xhtml", "polls", "polls:list_unselect", "1");
        assertEquals(Arrays.asList("Selected", ""), _page.values("selected"));
        // The page renders the unselect field with the still-selected index 0.
        assertTrue(_page.body.contains("name=\"polls:list_unselect\" value=\"0\""));
    }

    /**
     * Package-private so PollAloneTest can reuse it; submits the create form and returns the page
     * rendered after it.
     */
    static WebClient.Response create(final WebClient client, final String statement, final String detail)
        throws Exception {
        return client.submit("/poll.xhtml", "create",
            "create:statement", statement, "create:detail", detail, "create:add", "Create poll");
    }

    private static WebClient.Response awaitPage(final String text) throws Exception {
        final WebClient _client = application.newClient();
        // Fifty tries 100 ms apart, about five seconds in all, each time loading a fresh page
        // without a realm.
        for (int i = 0; i < 50; i++) {
            final WebClient.Response _page = _client.get("/poll.xhtml");
            if (_page.body.contains(text)) {
                return _page;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No page shows " + text);
    }

    private static String idOf(final String statement) throws Exception {
        // Reads every add-poll received so far without waiting. The statement is matched between
        // two CRLFs, so only the middle field can match: for "create:x\r\nApple\r\nRed",
        // "\r\nApple\r\n" is found and "create:x" is returned.
        for (final String _text : texts(otherNode.await("add-poll", 100, 0))) {
            if (_text.contains("\r\n" + statement + "\r\n")) {
                return _text.substring(0, _text.indexOf("\r\n"));
            }
        }
        throw new AssertionError("No add-poll for " + statement);
    }

    private static List<String> texts(final List<Message> messages) throws Exception {
        final List<String> _texts = new ArrayList<String>();
        for (final Message _message : messages) {
            // Every message is cast to TextMessage, so a message of another kind throws
            // ClassCastException.
            _texts.add(((TextMessage) _message).getText());
        }
        return _texts;
    }

    private static List<String> textsStartingWith(final List<Message> messages, final String prefix) throws Exception {
        final List<String> _texts = new ArrayList<String>();
        for (final String _text : texts(messages)) {
            if (_text.startsWith(prefix)) {
                _texts.add(_text);
            }
        }
        return _texts;
    }
}
