/*
 * Shows a questions page in a WebView, passing MainActivity's current language code as the p1
 * query parameter.
 */
package eu.dordevex.topmetsat;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

public class QuestionsActivity extends AppCompatActivity {

	String languageCode;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
        // This layout is replaced at once by the WebView set on the next line, so only the WebView
        // is shown.
        setContentView(R.layout.questions);
        WebView wv = new WebView(this);
        setContentView(wv);
        

        languageCode = MainActivity.languageCode;
    
       try {
    	   wv.loadUrl("https://questions.example:9797/iap/static?p0=tmquestions&p1="+languageCode);
       }

       catch (Exception e) 
       {
    		e.printStackTrace();
       }

	}
	
}
