/*
 * Stand-in for the push framework's SequenceTaggingServer: keeps the sequence number of the
 * listen request (parameter "sequence") and tags the response with it.
 */
package org.icepush;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.icepush.http.PushServer;
import org.icepush.util.Slot;

public class SequenceTaggingServer implements PushServer {

    private final Slot sequenceNo;
    private final PushServer server;

    public SequenceTaggingServer(final Slot sequenceNo, final PushServer server) {
        this.sequenceNo = sequenceNo;
        this.server = server;
    }

    public void service(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final String _sequence = request.getParameter("sequence");
        if (_sequence != null) {
            sequenceNo.setValue(Long.valueOf(_sequence));
        }
        response.setHeader("X-Push-Sequence", String.valueOf(sequenceNo.getValue()));
        server.service(request, response);
    }

    public void shutdown() {
        server.shutdown();
    }
}
