/*
 * Lists the stored occasions and opens OccasionActivity, either to edit a tapped row or to add a
 * new occasion from the toolbar button. The list starts empty and is refilled from DAO in
 * onResume, so an occasion saved in OccasionActivity shows up once the user returns here.
 */
package com.velvifen.bloomtown.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvifen.bloomtown.R;
import com.velvifen.bloomtown.adapters.OccasionsAdapter;
import com.velvifen.bloomtown.dao.DAO;
import com.velvifen.bloomtown.models.Occasion;

import java.util.ArrayList;
import java.util.List;

public class OccasionsActivity extends BaseActivity {

    private ListView occasionsListview;
    private OccasionsAdapter adapter;

    public static void show(Activity activity) {
        final Intent intent = new Intent(activity, OccasionsActivity.class);

        activity.startActivity(intent);
        animationRightToLeft(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_occasions);
        setLabel(R.string.occasions_label);
        showBackButton();
        showOccasionButton();

        occasionsListview = (ListView) findViewById(R.id.occasions_listview);

        // While the adapter has no rows, the ListView shows this text instead.
        final TextView emptyText = (TextView) findViewById(android.R.id.empty);

        occasionsListview.setEmptyView(emptyText);

        adapter = new OccasionsAdapter(this, new ArrayList<Occasion>());
        occasionsListview.setAdapter(adapter);
        occasionsListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Occasion occasion = (Occasion) parent.getItemAtPosition(position);
                // The tapped row's occasion id opens OccasionActivity in edit mode.
                OccasionActivity.show(OccasionsActivity.this, occasion.getOccasionId());
            }
        });

        findViewById(R.id.toolbar_btn_occasion).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty id puts no extra on the intent, which opens OccasionActivity in add
                // mode.
                OccasionActivity.show(OccasionsActivity.this,"");
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on first show and on each return, so the list reflects saves made elsewhere.
        final List<Occasion> occasions = DAO.getOccasions();

        adapter.setData(occasions);
    }
}
