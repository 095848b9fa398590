/*
 * Shows a FileAdapter-backed RecyclerView under a custom toolbar whose back icon finishes the
 * activity.
 */
package net.alvolia.meetyou.ui.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.ui.adapters.FileAdapter;

public class FileActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private ImageView backIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file);

        toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        // The title is cleared before setSupportActionBar so the action bar shows no text beside
        // the custom back icon.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        backIcon = (ImageView) findViewById(R.id.toolbar_back);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        LinearLayoutManager _manager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(_manager);
        // The adapter takes no arguments, so the list's content comes entirely from FileAdapter
        // itself.
        FileAdapter _adapter = new FileAdapter();
        recyclerView.setAdapter(_adapter);
    }
}
