/*
 * Screen listing the extensions, where each onResume reloads in the background: first a built-in
 * Google News entry, then every installed extension service, then the entries from a bundled JSON
 * catalog whose package is not installed yet. GetExtensionsTask gathers these rows off the UI
 * thread and then installs a new ExtensionsAdapter, whose own copy of the rows is what getView,
 * the click listener and the context menu index into. Tapping an installed row opens its settings
 * activity or launches its package, and tapping a catalog row opens its URL in the browser. A long
 * press on an installed row other than the first offers the system app details screen.
 */
package com.lorvivio.android.newsplus.extension;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvivio.android.newsplus.Prefs;
import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.newsplus.ui.UpgradeActivity;
import com.lorvivio.android.reader.ui.AbstractDialogActivity;
import com.lorvivio.android.util.ActivityUtils;
import com.lorvivio.android.util.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExtensionsActivity extends AbstractDialogActivity {

	protected ProgressDialog mBusy;
    private ExtensionsAdapter mAvailableAdapter;
	private ListView mAvailableList;
	/**
	 * Backing list handed to each new adapter; it is cleared and refilled after every load.
	 */
	private List<Extension> mAvailableExtensions = new ArrayList<Extension>();

    public static final int MENU_APP_INFO = Menu.NONE + 1;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setTitle(R.string.extension_title);
		setContentView(R.layout.extensions);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.extension_title);
        }

		mAvailableList = (ListView) findViewById(R.id.available_list);
		mAvailableList.setOnItemClickListener(mAvailableItemClickListener);
		// The empty view is shown by the list only while the adapter has no rows.
		mAvailableList.setEmptyView(findViewById(R.id.available_list_empty));
        registerForContextMenu(mAvailableList);
        View view = findViewById(R.id.hint);
        // The upgrade hint is shown only to users without premium access, and tapping it opens
        // UpgradeActivity.
        if (Prefs.hasPremiumAccess(this)) {
        	view.setVisibility(View.GONE);
        } else {
        	view.setVisibility(View.VISIBLE);
        }
        view.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				startActivity(new Intent(ExtensionsActivity.this, UpgradeActivity.class));
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// A new task on every resume, so extensions installed or removed while the user was in the
		// browser, a settings screen or app details show up on return.
		new GetExtensionsTask().execute();
	}



	/**
	 * Rows are collected into the task's own list and only moved into mAvailableExtensions on the
	 * UI thread in onPostExecute.
	 */
	private class GetExtensionsTask extends AsyncTask<Void, Void, Void> {
		List<Extension> extensions = new ArrayList<Extension>();

		@Override
		protected Void doInBackground(Void... params) {

			Context c = getApplicationContext();
			extensions.clear();

            List<ExtensionManager.ExtensionListing> installedExtensions = new ArrayList<ExtensionManager.ExtensionListing>();
            // The built-in entry has no componentName, so its packageName and settingsActivity
            // stay null and it always ends up at position 0, which is why the context menu
            // handlers skip that position.
            ExtensionManager.ExtensionListing listing = new ExtensionManager.ExtensionListing();
            listing.title = getString(R.string.extension_google_news_title);
            listing.description = getString(R.string.extension_google_news_description);
            listing.icon = getResources().getDrawable(R.drawable.ic_google_news);
            installedExtensions.add(listing);
            installedExtensions.addAll(ExtensionManager.getInstance(c).getAvailableExtensions());

            for (ExtensionManager.ExtensionListing extListing : installedExtensions) {
				Extension ext = new Extension();
				ext.title = extListing.title;
				ext.description = extListing.description;
				ext.icon = extListing.icon;
				ext.packageName = extListing.componentName == null ? null : extListing.componentName.getPackageName();
                ext.settingsActivity = extListing.settingsActivity;
				// Every entry from this list is marked installed, the built-in one included, which
				// sorts them under the installed header.
				ext.installed = true;
				extensions.add(ext);
			}

			// The catalog is filtered against the same list, so an installed extension appears
			// only once, as an installed row.
			List<Extension> availableExtensions = parseExtensions(installedExtensions);
			extensions.addAll(availableExtensions);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			Context c = getApplicationContext();
			
			mAvailableExtensions.clear();
			mAvailableExtensions.addAll(extensions);
			// A fresh adapter is built on each load; it copies the list, so its items stay fixed
			// until the next load replaces the adapter.
			mAvailableAdapter = new ExtensionsAdapter(c, R.layout.extension_row, mAvailableExtensions);
			mAvailableList.setAdapter(mAvailableAdapter);
			
			// mBusy is dismissed only if it is showing.
			if (mBusy != null && mBusy.isShowing()) {
				mBusy.dismiss();
			}
		}

	}

	/**
	 * Reads the bundled JSON, shaped as
	 * {"extensions":[{"package_name","title","description","icon","url"}]}, and returns rows for
	 * catalog packages that are not installed. Entries without package_name are skipped. On a JSON
	 * or I/O error the stack trace is printed and the rows gathered up to that point are returned.
	 */
	public List<Extension> parseExtensions(List<ExtensionManager.ExtensionListing> installedExtensions) {
		Context c = getApplicationContext();

		Set<String> installedList = new HashSet<String>();
		for (ExtensionManager.ExtensionListing listing : installedExtensions) {
			// The built-in entry has no component, so it never adds anything to the set.
			if (listing.componentName != null) {
				installedList.add(listing.componentName.getPackageName());
			}
		}
		
		List<Extension> list = new ArrayList<Extension>();
		
		try {
            InputStream is = c.getResources().openRawResource(R.raw.extensions);
            String json = Utils.convertStreamToString(is);
		
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.has("extensions")) {
            	JSONArray ja = jsonObject.getJSONArray("extensions");
            	for (int i = 0; i < ja.length(); i++) {
            		JSONObject jo = ja.getJSONObject(i);
            		if (jo.has("package_name")) {
            			String pn = jo.getString("package_name");
            			if (installedList.contains(pn)) {
            				// skip installed extensions
            			} else {
            				Extension extension = new Extension();
            				
            				if (jo.has("title")) {
            					extension.title = jo.getString("title");
            				}
            				if (jo.has("description")) {
            					extension.description = jo.getString("description");
            				}
            				if (jo.has("icon")) {
            					// Catalog icons are image URIs loaded later by ImageLoader in
            					// getView instead of drawables.
            					extension.iconUrl = jo.getString("icon");
            				}
            				if (jo.has("package_name")) {
            					extension.packageName = jo.getString("package_name");
            				}
            				if (jo.has("url")) {
            					extension.url = jo.getString("url");
            				}

            				list.add(extension);
            			}
            		}
            	}
            }
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
		    e.printStackTrace();
        }

		return list;
	}
	
	AdapterView.OnItemClickListener mAvailableItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Looks up the adapter's own copy of the rows, the same list getView draws from.
            Extension item = mAvailableAdapter.items.get(position);
            if (item == null) {
                // ignore
            } else if (item.installed) {
				// The settings activity takes precedence; when there is none the package's launch
				// intent is used. A null launch intent makes startActivity throw, which is caught,
				// so the tap does nothing; the built-in entry has neither and is ignored.
				if (item.settingsActivity != null) {
					try {
                        startActivity(new Intent().setComponent(item.settingsActivity));
					} catch (Exception e) {
						// ignore
					}
				} else if (item.packageName != null) {
					try {
						PackageManager pm = getPackageManager();
						Intent intent = pm.getLaunchIntentForPackage(item.packageName);
                        startActivity(intent);

					} catch (Exception e) {
						// ignore
					}
				}
			} else {
				// Catalog rows without a url do nothing when tapped.
				if (item.url != null) {
					// open in browser
					try {
                        ActivityUtils.openInBrowser(ExtensionsActivity.this, item.url);
					} catch (Exception e) {
						// ignore
					}
				}
			}
		}
	};
	
	public class ExtensionsAdapter extends ArrayAdapter<Extension> {
		
		public List<Extension> items;
		
        public ExtensionsAdapter(Context context, int textViewResourceId, List<Extension> items) {
                super(context, textViewResourceId, items);
                
                // A private copy; getView, the click listener and the context menu all read this
                // copy, not the list given to ArrayAdapter.
                this.items = new ArrayList<Extension>(items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                // A new row is inflated only when there is no recycled view to reuse.
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater) ExtensionsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.extension_row, null);
                }
                
                try {
                	Extension item = items.get(position);
                	if (item != null) {
                		ImageLoader imageLoader = ImageLoader.getInstance();
                		
                		ImageView icon = (ImageView) v.findViewById(R.id.icon);
                		// Cancels any image load still pending for a recycled row, so a late
                		// download for an earlier item cannot overwrite this item's icon.
                		imageLoader.cancelDisplayTask(icon);
                		if (item.icon != null) {
                			icon.setImageDrawable(item.icon);
                		} else {
                			ImageLoader.getInstance().displayImage(item.iconUrl, icon);
                		}
                		
                		TextView name = (TextView) v.findViewById(R.id.name);
                		name.setText(item.title);

                		TextView desc = (TextView) v.findViewById(R.id.desc);
                		desc.setText(item.description); 
                		
                		// The header shows on the first row and wherever the installed flag
                		// differs from the previous row; for rows [built-in installed, A
                		// installed, B catalog] rows 0 and 2 show headers and row 1 hides it.
                		separator = item.installed ? getString(R.string.extension_installed) : getString(R.string.extension_available);
                		
                		TextView separatorView = (TextView) v.findViewById(R.id.separator);

                		boolean showSeparator = false;
                		if (position == 0) {
                			showSeparator = true;
                		} else {
                			Extension previous = items.get(position-1);
                			previousSeparator = previous.installed ? getString(R.string.extension_installed) : getString(R.string.extension_available);
                			if (previousSeparator == null || previousSeparator.equals(separator)) {
                				showSeparator = false;
                			} else {
                				showSeparator = true;
                			}
                		}
                		
                		if (showSeparator) {
           			        separatorView.setText(separator);
                			separatorView.setVisibility(View.VISIBLE);
                		} else {
                			separatorView.setVisibility(View.GONE);
                		}
                	}
                	
				} catch (Exception e) {
					e.printStackTrace();
				}
                
                return v;
        }
        
        /**
         * Scratch values rewritten on every getView call; they carry no state between rows.
         */
        public String previousSeparator = null;
        public String separator;
	}
	
	/**
	 * Binds listings directly: icon drawable, title and description only, with no headers or image
	 * loading.
	 */
	public class ExtensionListingsAdapter extends ArrayAdapter<ExtensionManager.ExtensionListing> {
		
		public List<ExtensionManager.ExtensionListing> items;
		
        public ExtensionListingsAdapter(Context context, int textViewResourceId, List<ExtensionManager.ExtensionListing> items) {
                super(context, textViewResourceId, items);
                
                this.items = new ArrayList<ExtensionManager.ExtensionListing>(items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater) ExtensionsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.extension_row, null);
                }
                
                try {
                	ExtensionManager.ExtensionListing item = items.get(position);
                	if (item != null) {
                		ImageView icon = (ImageView) v.findViewById(R.id.icon);
                		icon.setImageDrawable(item.icon);
                		
                		TextView name = (TextView) v.findViewById(R.id.name);
                		name.setText(item.title);

                		TextView desc = (TextView) v.findViewById(R.id.desc);
                		desc.setText(item.description);
                	}
                	
				} catch (Exception e) {
					e.printStackTrace();
				}
                
                return v;
        }
	}

	/**
	 * Row model: installed rows carry an icon drawable and optional settingsActivity, while
	 * catalog rows carry iconUrl and url.
	 */
	public static class Extension {
		public String title;
		public String description;
		public Drawable icon;
		public String iconUrl;
		public String packageName;
        public ComponentName settingsActivity;
		public String url;
		public boolean installed = false;
	}

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        Extension extension = null;
        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // Position 0 is the built-in entry, which has no package to show app details for.
            if (info.position == 0) {
                return;
            }
            // A failed cast or an index out of range leaves extension null, so no item is added.
            extension = mAvailableAdapter.items.get(info.position);
        } catch (Exception e) {
            // ignore
        }

        if (extension != null && extension.installed) {
            menu.add(0, MENU_APP_INFO, 0, getText(R.string.menu_app_info));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Context c = getApplicationContext();

        Extension extension = null;
        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            // Returning true consumes the selection for the built-in row and for rows that could
            // not be resolved.
            if (info.position == 0) {
                return true;
            }
            extension = mAvailableAdapter.items.get(info.position);
        } catch (Exception e) {
            // ignore
        }

        if (extension == null) {
            return true;
        } else {
            switch (item.getItemId()) {
                case MENU_APP_INFO:
                    // Uses the row's packageName, which is set for installed service rows; the
                    // only row without one is the built-in entry, and position 0 is handled above.
                    ActivityUtils.showInstalledAppDetails(c, extension.packageName);
                    return true;
            }
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        // Returns false even after handling home, so the event is still reported as unhandled.
        return false;
    }
}
