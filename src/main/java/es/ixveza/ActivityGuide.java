package es.ixveza;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Shows the user guide: a short text on what each button of the main menu does.
 */
public class ActivityGuide extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
    }
}
