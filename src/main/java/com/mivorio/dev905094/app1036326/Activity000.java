/*
 * Builds the launcher list of the five audio screens. onCreate resolves each string id in TITLES
 * into a title and shows the titles in a plain ListView, and a tap starts the activity at the same
 * index of SCREENS. The two arrays are parallel, so an entry added to one must be added to the
 * other at the same position.
 */
package com.mivorio.dev905094.app1036326;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen: lists the audio screens by their titles and opens the one tapped.
 */
public class Activity000 extends AppCompatActivity implements AdapterView.OnItemClickListener {
    static final Class<?>[] SCREENS = {Audio596226.class, Audio596250.class, Audio596288.class, Audio596290.class,
            Audio596291.class};
    static final int[] TITLES = {R.string.Audio596226_activity_title, R.string.Audio596250_activity_title,
            R.string.Audio596288_activity_title, R.string.Audio596290_activity_title, R.string.Audio596291_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position indexes SCREENS directly, because the adapter holds the titles in
        // TITLES order.
        startActivity(new Intent(this, SCREENS[position]));
    }
}
