package com.zenlazo.support.example;

/**
 * One row of the resource table: a file name and its MIME type.
 */
public class TableItem {

	private String file;
	private String mime;

	public TableItem(String file, String mime) {
		this.file = file;
		this.mime = mime;
	}

	public String getFile() {
		return file;
	}

	public String getMime() {
		return mime;
	}
}
