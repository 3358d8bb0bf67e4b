/*
 * Lists the map titles and, on a tap, starts the activity whose class name sits at the same
 * position in a parallel string array.
 */
package us.belberen.ukrainemaps;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen: lists the maps and opens the one tapped.
 */
public class Dashboard000 extends ListActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.activity_000_titles)));
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		// The position indexes both arrays, so the titles and classes arrays must keep the same
		// order and length.
		String className = getResources().getStringArray(R.array.activity_000_classes)[position];
		// Class names are relative to the package, so each gets the package name and a dot
		// prefixed.
		startActivity(new Intent().setClassName(this, getPackageName() + "." + className));
	}
}
