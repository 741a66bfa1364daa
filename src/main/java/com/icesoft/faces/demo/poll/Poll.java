package com.icesoft.faces.demo.poll;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import org.zenlazo.application.PortableRenderer;

/**
 * <p>A poll: a statement with its detail, voted for and against by
 *    participants. A participant's vote for a side counts once.</p>
 */
public class Poll {
    private final String id;

    private final String statement;

    private final String detail;

    private final PollCollection pollCollection;

    private final PortableRenderer portableRenderer;

    private final PollMessageService pollMessageService;

    private final Set<String> forSet = new CopyOnWriteArraySet<String>();

    private final Set<String> againstSet = new CopyOnWriteArraySet<String>();

    private volatile long lastActivityTime = System.currentTimeMillis();

    private boolean selected;

    /**
     * <p>Create a new poll in the current participant's realm. Its ID is
     *    unique across the nodes and reads "realm:uuid", or "uuid" when the
     *    participant works in no realm.</p>
     */
    public Poll(final String statement,
                final String detail,
                final PollCollection pollCollection,
                final PortableRenderer portableRenderer,
                final PollMessageService pollMessageService) {
        this(newId(ParticipantView.getInstance().getRealm()),
                statement,
                detail,
                pollCollection,
                portableRenderer,
                pollMessageService);
    }

    /**
     * <p>Create the poll of the specified ID, as received from another
     *    node.</p>
     */
    public Poll(final String id,
                final String statement,
                final String detail,
                final PollCollection pollCollection,
                final PortableRenderer portableRenderer,
                final PollMessageService pollMessageService) {
        this.id = id;
        this.statement = statement;
        this.detail = detail;
        this.pollCollection = pollCollection;
        this.portableRenderer = portableRenderer;
        this.pollMessageService = pollMessageService;
    }

    public String getId() {
        return id;
    }

    public String getStatement() {
        return statement;
    }

    public String getDetail() {
        return detail;
    }

    /**
     * @return The IDs of the participants who voted for this poll.
     */
    public Set<String> getForSet() {
        return forSet;
    }

    /**
     * @return The IDs of the participants who voted against this poll.
     */
    public Set<String> getAgainstSet() {
        return againstSet;
    }

    public long getLastActivityTime() {
        return lastActivityTime;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(final boolean selected) {
        this.selected = selected;
    }

    public void voteFor(final String participantId, final boolean broadcast) {
        vote(forSet, participantId, broadcast, PollMessageService.VOTE_FOR_MESSAGE_TYPE);
    }

    public void voteAgainst(final String participantId, final boolean broadcast) {
        vote(againstSet, participantId, broadcast, PollMessageService.VOTE_AGAINST_MESSAGE_TYPE);
    }

    private void vote(final Set<String> voteSet,
                      final String participantId,
                      final boolean broadcast,
                      final String messageType) {
        if (!voteSet.add(participantId)) {
            return;
        }

        lastActivityTime = System.currentTimeMillis();

        if (pollCollection.getPushMode().equalsIgnoreCase("push")) {
            portableRenderer.render("poll");
        }

        // The text is "id CRLF participantId", as the vote handlers read it.
        if (broadcast && (pollMessageService != null)) {
            pollMessageService.publishNow(id + "\r\n" + participantId, messageType);
        }
    }

    private static String newId(final String realm) {
        String _id = UUID.randomUUID().toString();

        return (realm == null) ? _id : realm + ":" + _id;
    }
}
