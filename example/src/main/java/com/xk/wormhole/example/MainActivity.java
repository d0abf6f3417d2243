/*
 * Shows the text of a raw resource as the activity's only view, reading the whole resource into
 * one string before closing its stream.
 */
package com.xk.wormhole.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView view = new TextView(this);
        InputStream in = getResources().openRawResource(R.raw.greeting);
        try {
            // The delimiter \A matches only the start of input, so next() returns the entire
            // stream as a single token. An empty resource has no token, so next() throws.
            view.setText(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        } finally {
            try {
                // Runs even when reading fails.
                in.close();
            } catch (IOException ignored) {
            }
        }
        setContentView(view);
    }
}
