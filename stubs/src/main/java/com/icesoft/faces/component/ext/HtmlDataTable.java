/*
 * Stand-in for the faces framework's extended data table: a plain JSF HtmlDataTable.
 */
package com.icesoft.faces.component.ext;

public class HtmlDataTable extends javax.faces.component.html.HtmlDataTable {
}
