/*
 * Shows the about page through HelpActivity, whose page() it overrides.
 */
package eu.dordevex.topmetsat;

public class AboutActivity extends HelpActivity {

	@Override
	String page() {
		return "about";
	}
}
