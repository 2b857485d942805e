/*
 * Displays one update's version, size and description list, which arrive as a five-entry string
 * list in the launching intent, and on confirmation hands the file name, size and MD5 to
 * UpdateDownloadService. onCreate parses the extras into fields and into the description list that
 * mBaseAdapter renders. The confirm listener checks storage and network before calling
 * downloadUpdateFile. The activity returns RESULT_OK when a download is started and
 * RESULT_CANCELED from the cancel button, and closes either way.
 */
package com.sydetia.update;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Shows the details of an update and starts its download.
 */
public class UpdateInfoDetailActivity extends Activity {
    private Context mContext = null;
    private static boolean clickEnabled = false;
    private LayoutInflater mInflater;
    private Button mCancelBT;
    private Button mConfirmBT;
    private ListView mListView = null;
    private TextView mVersionTV = null;
    private TextView mSizeTV = null;
    private TextView mDesTitle = null;

    /**
     * Filled from the intent extras in onCreate and read back by downloadUpdateFile when the
     * service is started.
     */
    private String mFileName;
    private String mVersion;
    private String mFileMD5;
    private int mSize;
    /**
     * Holds the description entries after the first separator. Index 0 is shown as the title and
     * the rest fill the list, which is why the adapter offsets positions by one.
     */
    ArrayList<String> mDescriptionsList = new ArrayList<String>();	

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
       // The home/up arrow enabled in onCreate only closes this screen and sets no result, so the
       // caller sees the default RESULT_CANCELED.
       switch (item.getItemId()) {
           case android.R.id.home:
               finish();
               break;
           default:
               break;
       }
       return super.onOptionsItemSelected(item);
    }
    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.update_info);

		Intent intent = this.getIntent();
		// The expected order is file name, version, size in bytes, MD5 and description text, and
		// all five entries must be present.
		ArrayList<String> list = intent.getStringArrayListExtra("ListString");

		mFileName = list.get(0);
		mVersion = list.get(1);
		// Must be a decimal int string, because Integer.parseInt throws otherwise and onCreate
		// fails.
		mSize = Integer.parseInt(list.get(2));
		mFileMD5 = list.get(3);

		// Description entries are separated by "$$"; the text before the first separator is skipped,
		// unless there is no separator: then the whole text is the title
		String[] descriptions = list.get(4).split("\\$\\$");
		// Example: "intro$$Fixes$$Faster boot$$New icons" splits into four parts and the loop
		// copies the last three, so "Fixes" becomes the title and the list shows the other two.
		for(int i=0;i<descriptions.length-1;i++){
			mDescriptionsList.add(descriptions[i+1]);
		}

        mVersionTV = findViewById(R.id.versionview);
        mVersionTV.setText(getResources().getString(R.string.info_version, mVersion));

        mSizeTV = findViewById(R.id.sizeview);
        mSizeTV.setText(getResources().getString(R.string.info_size, UpdateUtil.formatSize(mSize)));

        mDesTitle = findViewById(R.id.descriptionview);
        mDesTitle.setText(mDescriptionsList.isEmpty() ? descriptions[0] : mDescriptionsList.get(0));


        mListView = findViewById(R.id.infoList);
        mListView.setAdapter(mBaseAdapter);
        registerForContextMenu(mListView);

        mConfirmBT = findViewById(R.id.confirm);
        mConfirmBT.setOnClickListener(mConfirmUpdateListener);

        mCancelBT = findViewById(R.id.cancel);
        mCancelBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

 		// getActionBar returns null when the theme has no action bar, so the activity's theme must
 		// supply one.
 		final ActionBar actionBar = getActionBar();
 		actionBar.setTitle(mFileName);
 		actionBar.setIcon(R.drawable.remote_update);
 		actionBar.setDisplayShowTitleEnabled(true);
 		actionBar.setDisplayShowHomeEnabled(true);
 		actionBar.setDisplayHomeAsUpEnabled(true);

 	}

    private final View.OnClickListener mConfirmUpdateListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
			// Downloads need mounted external storage; without it only a toast is shown and the
			// screen stays open.
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				Toast.makeText(UpdateInfoDetailActivity.this, R.string.msg_no_sdcard, Toast.LENGTH_LONG).show();
			} else {

					ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
			            
					// Only a mobile connection triggers the confirmation dialog. Wi-Fi, other
					// network types and even no active network fall through to an immediate
					// download.
					if (activeNetInfo != null && activeNetInfo.isAvailable() && (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE)) {
						// Ask before downloading over mobile data
						new AlertDialog.Builder(UpdateInfoDetailActivity.this)
								.setTitle(R.string.title_dialog_alert)
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setMessage(R.string.notify_mobile_data)
								.setCancelable(true)
								.setPositiveButton(
										android.R.string.ok,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog, int which) {
												downloadUpdateFile();
											}
										}).setNegativeButton(android.R.string.cancel, null)
								.show();
					}else{
						downloadUpdateFile();

					}
			}
        }
    };
    
	/**
	 * The rows are display-only: isEnabled and areAllItemsEnabled return false, so no item can be
	 * selected or clicked, and getItem and getItemId return fixed values.
	 */
	BaseAdapter mBaseAdapter = new BaseAdapter() {

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses convertView when the list recycles a row and inflates the row layout only
			// when none is given.
			mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (convertView == null)
				convertView = mInflater.inflate(R.layout.update_info_item,
						null);
			ImageView icon = convertView
					.findViewById(R.id.description_icon);
			TextView text = convertView
					.findViewById(R.id.description_content);
			icon.setImageResource(R.drawable.ic_text_dot);
			// position + 1 skips the title entry at index 0, matching getCount's size - 1.
			text.setText(mDescriptionsList.get(position + 1));

			return convertView;
		}

		@Override
		public int getCount() {
			return mDescriptionsList != null ? (mDescriptionsList.size() - 1)
					: 0;
		}
	};

    /**
     * Called from both confirm paths. It finishes with RESULT_OK as soon as the service is
     * started, without waiting for the download.
     */
    private void downloadUpdateFile() {
        Intent intent = new Intent(
                UpdateInfoDetailActivity.this,
                UpdateDownloadService.class);
        intent.putExtra("download_name", mFileName);
        intent.putExtra("download_size", mSize);
        intent.putExtra("download_md5", mFileMD5);
        startService(intent);
        setResult(RESULT_OK);
        finish();
    }
}
