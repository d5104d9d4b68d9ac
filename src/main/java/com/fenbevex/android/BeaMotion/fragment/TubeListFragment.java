/*
 * Lists beacon records for one group, each row showing a name and a drawable icon. Tapping a row
 * opens YouTubeActivity with that record, and an optional downward fling finishes the host
 * activity. When group is "open", records come from the application object; otherwise they come
 * from the DbAdapter database filtered by group. showObjects sorts the records by RSSI, applies
 * the state filter and rebuilds the ArrayAdapter. group and useGesture come from the two-argument
 * constructor and are saved in onSaveInstanceState, so an instance the system recreates through
 * the no-argument constructor gets them back.
 */
package com.fenbevex.android.BeaMotion.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenbevex.android.BeaMotion.AppDelegate;
import com.fenbevex.android.BeaMotion.activity.YouTubeActivity;
import com.fenbevex.android.BeaMotion.db.DbAdapter;
import com.fenbevex.android.BeaMotion.db.DbObject;
import com.fenbevex.android.Response.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 一覧表示をするためのフラグメントです.<br>
 * 
 */
public class TubeListFragment extends BaseFragment {
	/**
	 * Static, so all instances share it; each onCreateView replaces it with a new adapter.
	 */
	static DbAdapter dbAdapter;
	private View layout;
	
	private ListView listView;
	private ArrayAdapter<String> adapter;
	private List<String> lists;		// ViewのListViwに表示するリスト

	private List<DbObject> objects;	// Beaconのレコードを格納するリスト
	private Map<String, Integer> pMap;  // uuid + major + minor その位置を格納するマップ

	private Drawable defaultDrawable;
	
	private String group = null;
	/**
	 * Used as a row filter in showObjects; while it is null, every record is listed.
	 */
	private String state = null;
	/**
	 * Defaults to true, so an instance built with the no-argument constructor uses gestures unless
	 * saved state says otherwise.
	 */
	private boolean useGesture = true;

    /**
     * The system recreates fragments through a public no-argument constructor, which is why this
     * one exists beside the two-argument one.
     */
    public TubeListFragment(){

    }

	/**
	 * Stores the values that onCreateView reads and onSaveInstanceState saves.
	 */
	public TubeListFragment(String group, boolean useGesture) {
		this.group = group;
		this.useGesture = useGesture;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layout = inflater.inflate(R.layout.fragment_list, container, false);

		// Saved values take precedence over the constructor's values when the fragment is
		// recreated.
		if(savedInstanceState != null) {
			group = savedInstanceState.getString("group");
			useGesture = savedInstanceState.getBoolean("use_gesture");
		}

		listView = (ListView) layout.findViewById(R.id.listViewObject);
		listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		
		// ViewにonItemClick(押下)時のイベントを追加
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 遷移
				DbObject object = objects.get(position);
				// The record travels as the "object" extra, so DbObject has to be Serializable or
				// Parcelable for putExtra to accept it.
				Intent intent = new Intent(getActivity(), YouTubeActivity.class);
				intent.putExtra("object", object);
				startActivityForResult(intent, 40);
			}
		});

		// ViewにonItemSelected(選択)時のイベントを追加
		listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// 何もしない
			}
			public void onNothingSelected(AdapterView<?> parent) {
				// 何もしない
			}
		});
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Returning false reports the long press as unhandled.
				return false;
			}
		});

		// The gesture detector is attached only when useGesture is true; otherwise the list
		// handles touches alone.
		if(useGesture) {
			GestureDetector gesDetector = new GestureDetector(getActivity(), onGestureListener);
			View.OnTouchListener gestureListener = new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					// The detector's result becomes the touch result; when it is false, the
					// ListView still handles scrolling and taps itself.
					return gesDetector.onTouchEvent(event);
				}
			};

			listView.setOnTouchListener(gestureListener);
		}

        dbAdapter = new DbAdapter(getActivity());
        objects = new ArrayList<DbObject>();
        pMap = new HashMap<String, Integer>();

        // The "open" group is served from memory by the application object; every other group goes
        // to the database.
        if("open".equals(group)) {
			AppDelegate app = (AppDelegate) getActivity().getApplication();
			objects = app.selectBeacons(group);
        } else {
            // The database is opened only around this one query and closed right after.
            dbAdapter.open();
            DbObject where = new DbObject();
            where.setGroup(group);
            objects = dbAdapter.getObjects(where, "");
            dbAdapter.close();
        }

        // The map built here is replaced inside showObjects once sorting changes the order.
        makePMap();
        showObjects();

		return layout;
	}
	
	/*
	 * ジェスチャーの動作を登録
	 */
	private final GestureDetector.SimpleOnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				// dx is absolute while dyUp and dyDown are signed opposites, so at most one of
				// them can be positive.
				float dx = Math.abs(e1.getX() - e2.getX());
				float dyUp = e1.getY() - e2.getY();
				float dyDown = e2.getY() - e1.getY();
				float vy = Math.abs (velocityY);

				// A downward swipe closes the screen only if the finger moved down more than
				// 120px, at over 200px/s vertically, and no more than 250px sideways. For example,
				// dx 300 with dyDown 200 is ignored as horizontal. Upward swipes are ignored too.
				boolean dirUp = (dyUp > 120.0F && vy > 200.0F);
				boolean dirH = (dx > 250.0F);
				boolean dirDown = (dyDown > 120.0F && vy > 200.0F);

				if(dirUp || dirH) {
				    // do nothing
				} else if(dirDown) {
					// Down Swipe -> Close the screen
					getActivity().finish();
				} else {
				    // do nothing
				}
			} catch (Exception e) {
			}
			// Always returns false, so the fling is never reported as consumed.
			return false;
		}
	};

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys must match the ones onCreateView reads back from savedInstanceState.
        super.onSaveInstanceState(outState);
        outState.putString("group", group);
        outState.putBoolean("use_gesture", useGesture);
    }

	/**
	 * Takes no id and returns the root view inflated in onCreateView.
	 */
	public View findViewById() {
		return layout;
	}

	/**
	 * Queries with an empty DbObject, so it reloads without this fragment's group filter and also
	 * bypasses the "open" in-memory path.
	 */
	public void updateObjects() {
		dbAdapter.open();
		objects = dbAdapter.getObjects(new DbObject(),"");
		dbAdapter.close();
		
		makePMap();
		showObjects();
	}

	@SuppressWarnings("rawtypes")
	private void showObjects() {
		// よりBeaconが近いものが、一覧の上の方にくる
		int count = objects.size();
		Integer near_count = 0;
		Integer far_count = 0;
		Integer out_count = 0;
		for(DbObject e:objects) {
			if("near".equals(e.getState())) {
				near_count++;
			} else if("far".equals(e.getState())) {
				far_count++;
			} else if("out".equals(e.getState())) {
				out_count++;
			}
		}
		// Sorts by RSSI, strongest first: -50 comes before -70. Records with no RSSI come last.
		Collections.sort(objects, new Comparator<DbObject>(){
			@Override
			public int compare(DbObject obj1, DbObject obj2) {
				// Example: null against -60 gives 1 - 0 = 1, so the null record sorts after; two
				// nulls give 0 and keep their order.
				if (obj1.getRssi() == null || obj2.getRssi() == null) {
					return (obj1.getRssi() == null ? 1 : 0) - (obj2.getRssi() == null ? 1 : 0);
				}
				// The arguments are reversed so the larger, less negative RSSI comes first.
				return obj2.getRssi().compareTo(obj1.getRssi());
			}
		});

		// Rebuilt after sorting so that each key maps to its sorted position.
		makePMap();

		lists = new ArrayList<String>();
		for(DbObject e: objects) {
			// Records whose state differs from a non-null state are skipped, so lists can be
			// shorter than objects.
			if(state != null && ! state.equals(e.getState()) ) continue;

			String in = makeObjectInfo(e);
			lists.add(in);
		}
		
		// getView replaces the default ArrayAdapter binding and fills both the text and the icon.
		adapter = new ArrayAdapter<String>(getActivity(), R.layout.list_item_tube, R.id.text1, lists) {
			@Override
			public View getView(final int position, View convertView, final ViewGroup parent) {

				// A recycled row is reused as it is; a new one is inflated only when none is
				// available.
				if (null == convertView) {
					// 指定したレイアウトを読み込む
					convertView = ((LayoutInflater)getActivity().getSystemService
							(Context.LAYOUT_INFLATER_SERVICE)).inflate
							(R.layout.list_item_tube, null); }

				// データをセット
				TextView textView = (TextView) convertView.findViewById(R.id.text1);
				// setTextSize with one float argument sets the size in sp.
				textView.setTextSize(18);
				textView.setText(lists.get(position));

				// リストのアイコンの設定
				String filename = objects.get(position).getIcon();
				ImageView imageView = (ImageView) convertView.findViewById(R.id.image1);
				// A recycled row may still show another record's icon.
				imageView.setImageDrawable(null);
				if(filename!=null) {
					// Strips the extension to get a resource name, for example "beacon.png"
					// becomes "beacon"; a name with no dot is used unchanged.
					int i = filename.lastIndexOf(".");
					String basename = i>=0? filename.substring(0, i) : filename;
					// getIdentifier returns 0 when no drawable has that name.
					int resource_id = getResources().getIdentifier(basename, "drawable",( getActivity().getPackageName()) );
					imageView.setImageResource(resource_id);
				}
				return convertView;
			}
		};

		listView.setAdapter(adapter);
	}

    /**
     * Maps each record's uuid, major and minor to its index in objects.
     */
    private void makePMap() {
        // (uuid + major + minor) その位置(Position)のマップを生成
        pMap = new HashMap<String, Integer>();
        int i = 0;
        for (DbObject e:objects) {
            // Example key: uuid "U" with major 1 and minor 2 gives "U,1,2"; for duplicate keys,
            // the last index wins.
            String key = e.getUuid() + "," + e.getMajor() + "," + e.getMinor();
            pMap.put(key, i++);
        }
    }

	/**
	 * Calling with a null state throws NullPointerException as soon as objects is not empty.
	 */
	boolean existObjects(String state) {
		for(DbObject e:objects) {
			if(state.equals(e.getState())) return true;
		}
		return false;
	}


	/**
	 * Row text is only the record name; change this to show more fields.
	 */
	String makeObjectInfo(DbObject object) {
		return object.getName();
	}
	
	/* ************************************************************
	 * フラグメントのライフサイクル
	 * ***********************************************************/

	@Override
	public void onStart() {
		// These lifecycle overrides only delegate to the superclass.
		super.onStart();
	}
	
	@Override
	public void onResume() {
        super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
