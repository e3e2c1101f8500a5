package lksd.BART;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the versions the remote device offers (the comma-separated codes in BlueTooth.versionList).
 * A tap finishes the Activity with RESULT_OK and the chosen code in VERSION_LIST_CHOICE.
 */
public class BTVersionListActivity extends Activity {
    // Debugging
    private static final boolean D = true;

    // Key of the chosen version code in the result Intent
    public static String VERSION_LIST_CHOICE = "version_list_choice";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (D) BlueTooth.debug("BTVersionListActivity onCreate " + BlueTooth.versionList);

        setContentView(R.layout.bt_version_list);
        setTitle(R.string.bt_select_version);
        // Backing out leaves this result
        setResult(Activity.RESULT_CANCELED);

        final ArrayAdapter<String> versionsArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                BlueTooth.versionList.split(","));
        ListView versionListView = (ListView) findViewById(R.id.bt_versions);
        versionListView.setAdapter(versionsArrayAdapter);
        versionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                String version = versionsArrayAdapter.getItem(position);
                if (D) BlueTooth.debug("BTVersionListActivity chose " + version);
                Intent intent = new Intent();
                intent.putExtra(VERSION_LIST_CHOICE, version);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }
}
