/*
 * Holds an editable list of file-name and MIME-type rows for an ICEfaces data table, and joins the
 * on-demand render group named "userGroup" so changes can be pushed to the browser. The bean joins
 * the group when the render manager is injected. Adding a resource puts the new row at the top of
 * the list and asks the group to re-render. A rendering failure or disposal removes the bean from
 * the group.
 */
package com.zenlazo.support.example;

import com.icesoft.faces.async.render.OnDemandRenderer;
import com.icesoft.faces.async.render.RenderManager;
import com.icesoft.faces.async.render.Renderable;
import com.icesoft.faces.component.ext.HtmlDataTable;
import com.icesoft.faces.context.DisposableBean;
import com.icesoft.faces.webapp.xmlhttp.PersistentFacesState;
import com.icesoft.faces.webapp.xmlhttp.RenderingException;

import java.util.ArrayList;

import javax.faces.event.ActionEvent;

public class TestBean implements Renderable, DisposableBean {

	private PersistentFacesState state;
	private RenderManager renderManager;
	private OnDemandRenderer userGroup;
	private ArrayList resourceList = new ArrayList();
	private String newFile;
	private String newMime;
	private HtmlDataTable resourceTable;

	public TestBean() {
		resourceList.add(new TableItem("WP_Security_Whitepaper.pdf",
			"application/pdf"));
		resourceList.add(new TableItem("logo.jpg", "image/jpeg"));

		// Captures the faces state during construction, so the bean must be created within a faces
		// request; getState hands this state to the renderer for server-initiated renders.
		this.state = PersistentFacesState.getInstance();
	}

	public void addNewResource(ActionEvent event) {
		TableItem ti = new TableItem(newFile, newMime);
		// Index 0 puts the newest row first. userGroup stays null until setRenderManager runs, so
		// this needs the manager injected first.
		resourceList.add(0, ti);
		userGroup.requestRender();
	}

	public HtmlDataTable getResourceTable() {
		return resourceTable;
	}

	public void setResourceTable(HtmlDataTable resourceTable) {
		this.resourceTable = resourceTable;
	}

	public ArrayList getResourceList() {
		return resourceList;
	}

	public void setResourceList(ArrayList resourceList) {
		this.resourceList = resourceList;
	}

	public String getNewFile() {
		return newFile;
	}

	public void setNewFile(String newFile) {
		this.newFile = newFile;
	}

	public String getNewMime() {
		return newMime;
	}

	public void setNewMime(String newMime) {
		this.newMime = newMime;
	}

	public void setRenderManager(RenderManager renderManager) {
		this.renderManager = renderManager;
		// Every bean that asks for this name gets the same group, so a render request from any
		// member reaches all of them.
		userGroup = renderManager.getOnDemandRenderer("userGroup");
		userGroup.add(this);
	}

	public PersistentFacesState getState() {
		return state;
	}

	public void renderingException(RenderingException exception) {
		exception.printStackTrace();
		// Leaving the group after a failure stops further render attempts for this bean.
		userGroup.remove(this);
	}

	public void dispose() throws Exception {
		userGroup.remove(this);
	}
}
