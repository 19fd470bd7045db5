/*
 * Reuses HelpActivity, changing only the page name page() returns.
 */
package eu.dordevex.topmetsat;

public class WhatNewActivity extends HelpActivity {

	@Override
	String page() {
		return "whatsnew";
	}
}
