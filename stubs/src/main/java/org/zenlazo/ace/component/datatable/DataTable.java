/*
 * Stand-in for the component library's data table: the standard JSF table, tag dataTable in
 * namespace http://xmlns.jcp.org/jsf/component. A request parameter named after the table's client
 * ID with "_select" or "_unselect" and holding a row index selects or unselects that row: a
 * SelectEvent or UnselectEvent of the row's data is queued for the Invoke Application phase and
 * handed to the method expression of the attribute rowSelectListener or rowUnselectListener.
 * The library's own rendering, selection state and scripts are not rebuilt.
 */
package org.zenlazo.ace.component.datatable;

import java.util.Map;

import javax.el.ValueExpression;
import javax.faces.component.FacesComponent;
import javax.faces.component.html.HtmlDataTable;
import javax.faces.context.FacesContext;
import javax.faces.event.AbortProcessingException;
import javax.faces.event.FacesEvent;
import javax.faces.event.PhaseId;

import org.zenlazo.ace.event.SelectEvent;
import org.zenlazo.ace.event.UnselectEvent;

@FacesComponent(value = "org.zenlazo.ace.DataTable", createTag = true, tagName = "dataTable")
public class DataTable extends HtmlDataTable {

    public void decode(final FacesContext context) {
        super.decode(context);
        final Map<String, String> _parameterMap = context.getExternalContext().getRequestParameterMap();
        final String _clientId = getClientId(context);
        queueRowEvent(_parameterMap.get(_clientId + "_select"), true);
        queueRowEvent(_parameterMap.get(_clientId + "_unselect"), false);
    }

    public void broadcast(final FacesEvent event) throws AbortProcessingException {
        super.broadcast(event);
        if (event instanceof SelectEvent) {
            invokeListener("rowSelectListener", event);
        } else if (event instanceof UnselectEvent) {
            invokeListener("rowUnselectListener", event);
        }
    }

    private void queueRowEvent(final String rowIndex, final boolean select) {
        if (rowIndex == null) {
            return;
        }
        final int _savedRowIndex = getRowIndex();
        setRowIndex(Integer.parseInt(rowIndex));
        if (isRowAvailable()) {
            final FacesEvent _event = select ? new SelectEvent(this, getRowData()) : new UnselectEvent(this, getRowData());
            _event.setPhaseId(PhaseId.INVOKE_APPLICATION);
            queueEvent(_event);
        }
        setRowIndex(_savedRowIndex);
    }

    private void invokeListener(final String attributeName, final FacesEvent event) {
        // The page's #{bean.method} reaches a component as a value expression: it is read again
        // as a method expression that takes the event.
        final ValueExpression _expression = getValueExpression(attributeName);
        if (_expression != null) {
            final FacesContext _context = getFacesContext();
            _context.getApplication().getExpressionFactory().createMethodExpression(_context.getELContext(),
                    _expression.getExpressionString(), null, new Class[] {event.getClass()})
                    .invoke(_context.getELContext(), new Object[] {event});
        }
    }
}
