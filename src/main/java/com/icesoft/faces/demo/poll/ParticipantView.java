package com.icesoft.faces.demo.poll;

import java.io.Serializable;
import java.util.Map;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;

/**
 * <p>The participant's view of the polls: the realm it works in, given by
 *    the "realm" request parameter of the page (none by default), the
 *    participant ID it votes with (one per session) and the form to create
 *    a poll.</p>
 */
@ManagedBean(name = "participantView")
@ViewScoped
public class ParticipantView implements Serializable {
    private static final String PARTICIPANT_ID = ParticipantView.class.getName() + ".participantId";

    private String realm;

    private String participantId;

    private String statement;

    private String detail;

    public static ParticipantView getInstance() {
        // The name must match the one in @ManagedBean on this class.
        return (ParticipantView) FacesUtils.getManagedBean("participantView");
    }

    public String getRealm() {
        return realm;
    }

    public String getParticipantId() {
        return participantId;
    }

    public String getStatement() {
        return statement;
    }

    public void setStatement(final String statement) {
        this.statement = statement;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(final String detail) {
        this.detail = detail;
    }

    /**
     * <p>Create a poll of the entered statement and detail in this
     *    participant's realm.</p>
     */
    public void createPoll() {
        PollCollection _pollCollection = PollCollection.getInstance();

        _pollCollection.addPoll(_pollCollection.createPoll(statement, detail));
        statement = null;
        detail = null;
    }

    @PostConstruct
    public void setUp() {
        ExternalContext _externalContext = FacesContext.getCurrentInstance().getExternalContext();
        String _realm = _externalContext.getRequestParameterMap().get("realm");

        realm = (_realm == null || _realm.length() == 0) ? null : _realm;

        Map<String, Object> _sessionMap = _externalContext.getSessionMap();

        synchronized (_externalContext.getSession(true)) {
            participantId = (String) _sessionMap.get(PARTICIPANT_ID);
            if (participantId == null) {
                participantId = UUID.randomUUID().toString();
                _sessionMap.put(PARTICIPANT_ID, participantId);
            }
        }
    }
}
