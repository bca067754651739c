/*
 * Shows a maintenance screen in the bold condensed font, replacing the message text with the
 * MaintenanceMsg extra whenever the launching Intent carries extras.
 */
package com.zalrora;

import android.os.Bundle;
import android.widget.TextView;

import com.zalrora.utils.Utils;

public class UnderConstruction extends commonActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.under_construct);

        Bundle extras = getIntent().getExtras();

        ((TextView) findViewById(R.id.txtMsg)).setTypeface(Utils.HELVETICA_CONDENSED_BOLD(this));
        if (extras != null) {
            ((TextView) findViewById(R.id.txtMsg)).setText(extras.getString("MaintenanceMsg"));
        }
    }
}
