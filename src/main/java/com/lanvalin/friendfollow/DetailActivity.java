/*
 * Shows one place's title and coordinates from the launching intent, lets the user edit the title,
 * and reports the outcome back to the caller through the activity result. onCreate reads the
 * extras "title", "latitude" and "longitude" and puts the title in an edit box. It shows each
 * coordinate as degrees, minutes and seconds from convertDecimalDegreesToOrdinal, followed by a
 * hemisphere word from string resources. Delete ends the activity with RESULT_CODE_DELETE and no
 * data. Save ends it with RESULT_CODE_SAVE and an intent carrying the edited title under "title".
 */
package com.lanvalin.friendfollow;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class DetailActivity extends Activity {
    /**
     * The caller tells delete from save by these result codes, which differ from Android's
     * RESULT_OK (-1) and RESULT_CANCELED (0).
     */
    public final int RESULT_CODE_DELETE = 1000, RESULT_CODE_SAVE = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        Bundle bundle = getIntent().getExtras();
        String title = "";
        // Extras are null when the activity starts without any, so the title stays empty and both
        // coordinates stay 0.
        if (bundle != null) {
            title = bundle.getString("title");
        }
        // Populate title edit text view
        EditText edtTitle = (EditText)findViewById(R.id.edt_title);
        edtTitle.setText(title);

        double latitude = 0;
        if (bundle != null) {
            latitude = bundle.getDouble("latitude");
        }
        String ordinalLatitude = this.convertDecimalDegreesToOrdinal(latitude);
        ordinalLatitude += " ";
        // Only strictly positive latitudes get the north word; 0 and negative values get south,
        // and the degrees shown are always unsigned.
        ordinalLatitude += latitude > 0 ? this.getString(R.string.str_north) : this.getString(R.string.str_south);
        TextView txvLatitude = (TextView)findViewById(R.id.txv_latitude);
        txvLatitude.setText(ordinalLatitude);

        double longitude = 0;
        if (bundle != null) {
            longitude = bundle.getDouble("longitude");
        }
        String ordinalLongitude = this.convertDecimalDegreesToOrdinal(longitude);
        ordinalLongitude += " ";
        // As with latitude, 0 and negative longitudes take the west word.
        ordinalLongitude += longitude > 0 ? this.getString(R.string.str_east) : this.getString(R.string.str_west);
        TextView txvLongitude = (TextView)findViewById(R.id.txv_longitude);
        txvLongitude.setText(ordinalLongitude);

        Button btnDelete = (Button)findViewById(R.id.btn_delete);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CODE_DELETE);
                finish();
            }
        });

        Button btnSave = (Button)findViewById(R.id.btn_save);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the edited title is returned; the coordinates are not sent back.
                Bundle bundle = new Bundle();
                bundle.putString("title", ((EditText)findViewById(R.id.edt_title)).getText().toString());
                Intent data = new Intent();
                data.putExtras(bundle);
                setResult(RESULT_CODE_SAVE, data);
                finish();
            }
        });
    }

    /**
     * Formats the absolute value as degrees, minutes and seconds. For example, -123.25 gives "123°
     * 15' 0"". The value is rounded to whole seconds first, then shifted half a second up, so that
     * truncating degrees, minutes and seconds carries over and is safe from floating-point error.
     */
    String convertDecimalDegreesToOrdinal(double coordinate) {
        // Example: 10.5 gives 37800 whole seconds, then 37800.5 / 3600 = 10.500138. That yields 10
        // degrees, 30.0083 minutes truncated to 30, and 0.5 seconds truncated to 0, so the result
        // is "10° 30' 0"".
        double absCoordinate = (Math.round(Math.abs(coordinate) * 3600.0) + 0.5) / 3600.0;
        String ordinalCoordinate = String.format("%d° ", (int)absCoordinate);
        double leftoverCoord = absCoordinate - (int)absCoordinate;
        double minutes = leftoverCoord * 60.0;
        ordinalCoordinate += String.format("%d\' ", (int)minutes);
        leftoverCoord = minutes - (int)minutes;
        double seconds = leftoverCoord * 60.0;
        ordinalCoordinate += String.format("%d\"", (int)seconds);
        return ordinalCoordinate;
    }

    /**
     * Returns true without inflating any resource, so no menu items are added.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
