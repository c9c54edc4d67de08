/*
 * Wraps a BaseAdapter and inserts a header row wherever the first letter of the items changes,
 * building a fixed position map once in the constructor. Items must already be sorted by first
 * letter and have non-empty strings. Later changes to the wrapped adapter are not reflected.
 */
package com.garradex.app.ui.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of the wrapped adapter with a header row (the letter) before each new first letter of its
 * items: a header sits at its first item's position plus the number of headers before it.
 */
public class SectionListAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final BaseAdapter linkedAdapter;
	/** Per row: the wrapped adapter's position, or -1 for a header. */
	private final ArrayList< Integer > rows = new ArrayList< Integer >( );
	private final ArrayList< String > letters = new ArrayList< String >( );

	public SectionListAdapter( Context context, LayoutInflater inflater, BaseAdapter linkedAdapter ) {
		this.inflater = inflater;
		this.linkedAdapter = linkedAdapter;
		String last = "";
		for ( int i = 0; i < linkedAdapter.getCount( ); i++ ) {
			// Uppercasing makes apple and Avocado share the header A.
			String letter = linkedAdapter.getItem( i ).toString( ).substring( 0, 1 ).toUpperCase( );
			if ( ! letter.equals( last ) ) {
				last = letter;
				rows.add( -1 );
				letters.add( letter );
			}
			// Example: apple, avocado, banana give rows -1,0,1,-1,2 and letters A,A,A,B,B.
			// banana's header sits at its own position 2 plus the 1 header before it, which is 3.
			rows.add( i );
			letters.add( letter );
		}
	}

	@Override
	public int getCount( ) {
		return rows.size( );
	}

	@Override
	public Object getItem( int position ) {
		int i = rows.get( position );
		// A header's item is its letter string; every other position is delegated to the wrapped
		// adapter.
		return i < 0 ? letters.get( position ) : linkedAdapter.getItem( i );
	}

	@Override
	public long getItemId( int position ) {
		return position;
	}

	@Override
	public int getViewTypeCount( ) {
		return linkedAdapter.getViewTypeCount( ) + 1;
	}

	@Override
	public int getItemViewType( int position ) {
		int i = rows.get( position );
		// The wrapped adapter uses types 0 to n-1, so type n is free and reserved for headers;
		// getViewTypeCount adds one for it.
		return i < 0 ? linkedAdapter.getViewTypeCount( ) : linkedAdapter.getItemViewType( i );
	}

	@Override
	public View getView( int position, View convertView, ViewGroup parent ) {
		int i = rows.get( position );
		if ( i >= 0 ) {
			return linkedAdapter.getView( i, convertView, parent );
		}
		// View types keep recycling apart, so a convertView here is an earlier header TextView.
		TextView header = ( TextView )convertView;
		if ( header == null ) {
			header = ( TextView )inflater.inflate( android.R.layout.preference_category, parent, false );
		}
		header.setText( letters.get( position ) );
		return header;
	}
}
