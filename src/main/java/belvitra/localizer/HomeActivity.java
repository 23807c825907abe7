/*
 * Shows the home screen by inflating the activity_home layout when the activity is created.
 */
package belvitra.localizer;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class HomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_home);
    }
}
