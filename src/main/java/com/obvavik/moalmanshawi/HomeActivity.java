/*
 * Lists the screens named in R.array.activity_000_classes, one text row each, and opens the one
 * tapped. onCreate reads the array into classes before setting the adapter, because binding and
 * the item count both index that field. A row's text comes from getTitle, which finds a string
 * resource by name at run time. A tap goes through open, which turns the same name into a class
 * name.
 */
package com.obvavik.moalmanshawi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The launcher: lists each screen named in R.array.activity_000_classes by its
 * {@code <Name>_activity_title} string and opens the one tapped.
 */
public class HomeActivity extends AppCompatActivity {

    private String[] classes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        classes = getResources().getStringArray(R.array.activity_000_classes);
        RecyclerView list = (RecyclerView) findViewById(R.id.home_list);
        list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // ViewHolder is abstract, hence the empty subclass; the row's root view is the
                // TextView that onBindViewHolder casts itemView to.
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(android.R.layout.simple_list_item_1, parent, false)) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
                ((TextView) holder.itemView).setText(getTitle(classes[position]));
                holder.itemView.setOnClickListener(v -> open(classes[position]));
            }

            @Override
            public int getItemCount() {
                return classes.length;
            }
        });
    }

    /** The screen's {@code <Name>_activity_title} string. */
    String getTitle(String name) {
        // For "Foo" this looks up Foo_activity_title; getIdentifier gives 0 when there is none,
        // and getString then throws.
        return getString(getResources().getIdentifier(name + "_activity_title", "string", getPackageName()));
    }

    void open(String name) {
        startActivity(new Intent().setClassName(this, getPackageName() + "." + name));
    }
}
