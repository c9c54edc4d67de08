/*
 * Shows the device contacts that have a phone number as a sectioned, searchable list with a letter
 * side index, and opens a detail screen when a row is tapped. Each onResume calls load(), which
 * fills contactList (name and id maps) and allContactNames in display-name order. A copy of the
 * names backs a StandardArrayAdapter wrapped in a SectionListAdapter, and populateSideIndex builds
 * one letter for each run of names sharing a first letter. Typing in the search field runs
 * MyFilter, which keeps names containing the query and swaps in a new adapter over the matches,
 * hiding the side index while a query is present.
 */
package com.garradex.app.ui.contacts;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.garradex.app.R;
import com.garradex.app.ui.ContactDetails;
import com.garradex.app.utils.PreferencesProviderWrapper;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint( { "ResourceAsColor", "NewApi" } )
public class ContactsActivity extends Activity {
	private SectionListView						listView;
	private SectionListAdapter					sectionAdapter;
	private StandardArrayAdapter				arrayAdapter;
	// Each entry is {letter, list position}; the position also counts the earlier letters, as set
	// in populateSideIndex.
	private ArrayList< Object[] >				sideIndexList						= new ArrayList< Object[] >( );
	private static final int					ADD_DATA							= 2;
	// Measured in onWindowFocusChanged; while it is still zero, displayListItem divides Y by zero,
	// which gives an int position of Integer.MAX_VALUE, so the touch scrolls nothing.
	private int									sideIndexHeight;
	private int									sideIndexSize;
	// Two backgrounds alternated by position parity, e.g. position 3 gets colors[1].
	private int[]								colors								= { R.drawable.list_click2, R.drawable.list_click1 };
	private final OnItemClickListener			mOnItemListViewClickListener		= new OnItemClickListener( ) {
																						@Override
																						public void onItemClick( AdapterView< ? > adptrView, View view, int pos, long id ) {
																							// The row's text views were filled by getView, and
																							// the id view carries the contact id, so both are
																							// passed as extras to ContactDetails; any exception
																							// here is swallowed and no screen opens.
																							try{String str_name = ( ( TextView )view.findViewById( R.id.row_title ) ).getText( ).toString( ).trim( );
																							String str_id = ( ( TextView )view.findViewById( R.id.row_id ) ).getText( ).toString( ).trim( );
																							( ( ImageView )view.findViewById( R.id.info_image ) ).setImageResource( R.drawable.info_active );
																							final int colorPos = pos % colors.length;
																							view.setBackgroundResource( colors[ colorPos ] );
																							Intent i = new Intent(ContactsActivity.this, ContactDetails.class);
																							i.putExtra("contact_name", str_name);
																							i.putExtra("contact_id", str_id);
																							startActivity( i );}catch(Exception ex){}
																						}
																					};

																				
	// Rebuilt as a new list on every load, and static, so every instance of this screen shares the
	// latest one.
	public static ArrayList< String >			allContactNames;
	// Static and read directly by getView and MyFilter to choose between the filtered and
	// unfiltered paths.
	public static EditText						search;
	private ArrayList< String >					contactNames;
	private TextWatcher							filterTextWatcher					= new TextWatcher( ) {
																						@Override
																						public void afterTextChanged( Editable s ) {
																							// The adapter exists only to obtain a MyFilter;
																							// Filter.filter runs performFiltering on a worker
																							// thread and publishResults on the UI thread, which
																							// installs the new adapter.
																							new StandardArrayAdapter( contactNames ).getFilter( ).filter( s.toString( ) );
																						}

																						@Override
																						public void beforeTextChanged( CharSequence s, int start, int count, int after ) { }

																						@Override
																						public void onTextChanged( CharSequence s, int start, int before, int count ) { }

																					};
	Button																			btn_addcontact;
	private static String[]					subContacts, subLookup;

	LinearLayout									sideIndex;
	// One map per kept contact, with the name under TAG_nameView and the contact id under
	// TAG_numberView, in the same order as allContactNames.
	ArrayList< HashMap< String, String > >		contactList							= new ArrayList< HashMap< String, String > >( );
	private final static String					TAG_nameView						= "nameView";
	private final static String					TAG_numberView						= "numberView";
	
	String									contactId;
	String									contactName;
	String									hasPhone;
	String									phoneNo;
	String									lookupID;
	
	@Override
	public void onCreate( Bundle savedInstanceState ) {

		super.onCreate( savedInstanceState );
		setContentView( R.layout.contactlist_sidebar );

		btn_addcontact = ( Button )findViewById( R.id.btn_add_contact );
		search = ( EditText )findViewById( R.id.contactsearch );
		listView = ( SectionListView )findViewById( R.id.section_list_view );
		sideIndex = ( LinearLayout )findViewById( R.id.list_index );
		sideIndex.setOnTouchListener( new Indextouch( ) );

		btn_addcontact.setOnClickListener( new OnClickListener( ) {
			public void onClick( View v ) {
				// An insert intent with the contacts content type opens the platform's new-contact
				// editor.
				Intent in = new Intent( Intent.ACTION_INSERT );
				in.setType( ContactsContract.Contacts.CONTENT_TYPE );
				startActivityForResult( in, ADD_DATA );
			}
		} );
		listView.setOnItemClickListener( mOnItemListViewClickListener );
	}

	@Override
	protected void onResume( ) {
		super.onResume( );

		// Clearing the query before the watcher is re-added means this reset does not trigger a
		// filter pass, and getView takes the unfiltered path.
		search.setText( "" );
		getWindow( ).setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );

		load( );
		search.removeTextChangedListener( filterTextWatcher ); // added once, however often the tab resumes
		search.addTextChangedListener( filterTextWatcher );

		// With no contacts found, the adapter and side index from an earlier resume stay in place.
		if ( allContactNames.size( ) > 0 ) {
			// A separate copy so that the adapter and filter keep working on this list while a
			// later load replaces allContactNames.
			contactNames = new ArrayList< String >( allContactNames );
			arrayAdapter = new StandardArrayAdapter( contactNames );
			sectionAdapter = new SectionListAdapter( getApplicationContext( ), getLayoutInflater( ), arrayAdapter );
			listView.setAdapter( sectionAdapter );
			populateSideIndex( );
		}
		
		new PreferencesProviderWrapper(getApplicationContext()).setPreferenceStringValue("tab_num", "2");
	}

	@Override
	public void onWindowFocusChanged( boolean hasFocus ) {
		// The index height is only known after layout, and window focus arrives after it.
		sideIndexHeight = sideIndex.getHeight( );
		super.onWindowFocusChanged( hasFocus );
	}

// sideindex touch event
	private class Indextouch implements OnTouchListener {
		@Override
		public boolean onTouch( View v, MotionEvent event ) {

			// DOWN and MOVE highlight the index and scroll; any other action, such as UP or
			// CANCEL, clears the highlight. Returning true keeps the rest of the gesture coming to
			// this listener.
			if ( event.getAction( ) == MotionEvent.ACTION_MOVE || event.getAction( ) == MotionEvent.ACTION_DOWN ) {
				sideIndex.setBackgroundDrawable( getResources( ).getDrawable( R.drawable.rounded_rectangle_shape ) );
				float sideIndexX = event.getX( );
				float sideIndexY = event.getY( );
				// Touches at or beyond the top or left edge, where x or y is zero or negative, are
				// ignored.
				if ( sideIndexX > 0 && sideIndexY > 0 ) {
					displayListItem( sideIndexY );
				}
			} else {
				sideIndex.setBackgroundColor( Color.TRANSPARENT );
			}
			return true;
		}
	}

// Fast click scroll to list
	private void displayListItem( float Y ) {
		// The letters share the index height equally: height 520 with 26 letters gives 20 px each,
		// so Y = 65 picks item 3, the fourth letter; a Y past the last slice gives a position at
		// or above the size and is ignored.
		double pixelPerIndexItem = ( double )sideIndexHeight / sideIndexSize;
		int itemPosition = ( int )( Y / pixelPerIndexItem );
		if ( itemPosition < sideIndexList.size( ) ) {
			Object[] indexItem = sideIndexList.get( itemPosition );
			listView.setSelectionFromTop( ( Integer )indexItem[ 1 ], 0 );
		}
	}

// Generate side indexs
	@SuppressLint( "DefaultLocale" )
	private void populateSideIndex( ) {
		String letter = "", letter_temp;
		int index = 0;
		sideIndex.removeAllViews( );
		sideIndexList.clear( );
		for ( int i = 0; i < contactNames.size( ); i++ ) {
			Object[] temp = new Object[ 2 ];
			// A new entry starts only when the first letter differs from the previous name's,
			// which relies on load returning names sorted by display name.
			letter_temp = contactNames.get( i ).substring( 0, 1 ).toUpperCase( );
			if ( ! letter_temp.equals( letter ) ) {
				letter = letter_temp;
				temp[ 0 ] = letter;
				// Adds one for each letter already seen: for Adam, Alan, Bob, A maps to 0 and B to
				// 2 + 1 = 3.
				temp[ 1 ] = i + index;
				index = index + 1;
				sideIndexList.add( temp );
				TextView letter_txt = new TextView( this );
				letter_txt.setTextColor( getResources( ).getColor( R.color.green ) );
				letter_txt.setText( letter );
				letter_txt.setSingleLine( true );
				letter_txt.setHorizontallyScrolling( false );
				// getDimension returns a pixel value, and that number is applied here as a size in
				// dip.
				letter_txt.setTextSize( TypedValue.COMPLEX_UNIT_DIP, getResources( ).getDimension( R.dimen.message_item_text_padding_top ) );
				// Weight 1 spreads the letters evenly over the index, matching the equal slices
				// used in displayListItem.
				LayoutParams params = new LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f );
				params.gravity = Gravity.CENTER_HORIZONTAL;
				letter_txt.setLayoutParams( params );
				letter_txt.setPadding( 10, 0, 10, 0 );
				sideIndex.addView( letter_txt );
			}
		}
		sideIndexSize = sideIndexList.size( );
	}

	@SuppressLint( "NewApi" )
	public void load( ) {
		contactList.clear( );

		allContactNames = new ArrayList< String >( );
		try{String order = "display_name COLLATE LOCALIZED ASC";
			
			// Localized ascending order by display name gives the grouping that populateSideIndex
			// depends on.
			Cursor cursor = getContentResolver( ).query( ContactsContract.Contacts.CONTENT_URI,
                    null,
                    null,
                    null,
                    order);

			while ( cursor.moveToNext( ) ) {
				contactId = cursor.getString( cursor.getColumnIndex( ContactsContract.Contacts._ID ) );
				contactName = cursor.getString( cursor.getColumnIndex( ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME ) );
				String hasPhone = cursor.getString( cursor.getColumnIndex( ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER ) );
				// Only contacts with the has-phone flag above zero and a non-null name are kept,
				// so contactList and allContactNames stay aligned one to one.
				if ( Integer.parseInt( hasPhone ) > 0 ) {
					if ( contactName != null ) {
						HashMap< String, String > contactNum = new HashMap< String, String >( );
						contactNum.put( TAG_nameView, contactName );
						contactNum.put( TAG_numberView, contactId );
						contactList.add( contactNum );
						allContactNames.add( contactName );
					}
				}
			}

			if ( cursor != null ) {
				cursor.close( );
			}
		}catch(Exception ex){}

	}

// contacts list adapter
	private class StandardArrayAdapter extends BaseAdapter implements Filterable {

		/**
		 * Either the full copy of the names or the filtered matches.
		 */
		private final ArrayList< String >	items;

		public StandardArrayAdapter(ArrayList< String > args) {
			items = args;
		}

		@Override
		public View getView( int position, View convertView, ViewGroup parent ) {

			View view = convertView;
			if ( view == null ) {

				LayoutInflater vi = ( LayoutInflater )getSystemService( Context.LAYOUT_INFLATER_SERVICE );
				view = vi.inflate( R.layout.contactlist_item, null );

			}
			TextView textView = ( TextView )view.findViewById( R.id.row_title );
			TextView textView2 = ( TextView )view.findViewById( R.id.row_id );
			ImageView iv = ( ImageView )view.findViewById( R.id.list_image );

			// Without a query, the position indexes contactList directly, which works because it
			// matches the name order. With a query, positions refer to the filtered items, so
			// contactList is scanned for an equal name; with duplicate names the last match sets
			// the text.
			if ( search.getText( ).length( ) == 0 ) {

				if ( textView != null ) {
					textView.setText( contactList.get( position ).get( TAG_nameView ) );
				}
				if ( textView2 != null ) {
					textView2.setText( contactList.get( position ).get( TAG_numberView ) );
				}
			} else {

				for ( int i = 0; i < contactList.size( ); i++ ) {

					HashMap< String, String > hs = contactList.get( i );
					if ( items != null && items.size( ) > 0 ) {

						if ( items.get( position ).equals( hs.get( TAG_nameView ) ) ) {

							textView.setText( hs.get( TAG_nameView ) );
							textView2.setText( hs.get( TAG_numberView ) );
						}
					}
				}
			}

			textView.setTextColor( getApplicationContext( ).getResources( ).getColor( R.color.blue ) );

			iv.setBackgroundResource( R.drawable.contacts_user_default_icon );

			// Same parity rule as the click listener.
			final int colorPos = position % colors.length;
			view.setBackgroundResource( colors[ colorPos ] );
			return view;
		}

		 @Override
		public int getCount( ) {
			 return items.size( );
		}

		@Override
		public Object getItem( int position ) {
			return items.get( position );
		}

		@Override
		public long getItemId( int position ) {
			return 0;
		}

		@Override
		public Filter getFilter( ) {
			return new MyFilter( );
		}
	}

// Filter Class - Filters the contacts
	public class MyFilter extends Filter {
		@Override
		protected FilterResults performFiltering( CharSequence constraint ) {
			// The constraint argument is ignored; the current text of the search field is read
			// instead.
			CharSequence sequence = search.getText( ).toString( );
			FilterResults result = new FilterResults( );
			if ( sequence != null && sequence.toString( ).length( ) > 0 ) {

				// performFiltering runs on a worker thread, so the index visibility is changed on
				// the UI thread.
				runOnUiThread( new Runnable( ) {
					@Override
					public void run( ) {
						( ( LinearLayout )findViewById( R.id.list_index ) ).setVisibility( View.INVISIBLE );
					}
				} );

				ArrayList< String > filt = new ArrayList< String >( );
				ArrayList< String > Items = new ArrayList< String >( );
				// Locks the filter object, not the activity, and only copies the list reference.
				synchronized ( this ) {
					Items = contactNames;
				}
				for ( int i = 0; i < Items.size( ); i++ ) {
					String item = Items.get( i );
					// Case-insensitive substring match: "an" keeps both "Alan" and "ANNA".
					if ( item.toLowerCase( ).contains( sequence.toString( ).toLowerCase( ) ) )
						filt.add( item );
				}
				result.count = filt.size( );
				result.values = filt;
			} else {

				runOnUiThread( new Runnable( ) {
					@Override
					public void run( ) {
						( ( LinearLayout )findViewById( R.id.list_index ) ).setVisibility( View.VISIBLE );
					}
				} );

				// An empty query returns the whole name list and shows the index again.
				synchronized ( this ) {
					result.count = contactNames.size( );
					result.values = contactNames;
				}
			}

			return result;
		}

		@SuppressWarnings( "unchecked" )
		@Override
		protected void publishResults( CharSequence constraint, FilterResults results ) {
			ArrayList< String > filtered = ( ArrayList< String > )results.values;
			if ( filtered != null ) {

				// Each result gets a new adapter pair rather than updating the old one.
				arrayAdapter = new StandardArrayAdapter( filtered );
				sectionAdapter = new SectionListAdapter( getApplicationContext( ), getLayoutInflater( ), arrayAdapter );
				listView.setAdapter( sectionAdapter );
			}
		}
	}

	@Override
	public void onBackPressed( ) {

		// Back is forwarded to the parent activity that hosts this screen.
		super.getParent( ).onBackPressed( );

	}

	private AlertDialog	alert	= null;
}
