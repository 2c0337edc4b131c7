// Stand-in for MergeAdapter of the CWAC "merge" library (not available), written from the app's
// use in FileManager: one ListAdapter showing, in order, the rows of the adapters and the single
// views added to it. An added view is a row that is not enabled.
package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;

public class MergeAdapter extends BaseAdapter {

	/** Each piece is a ListAdapter or a View. */
	private final ArrayList<Object> pieces = new ArrayList<Object>();

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	};

	public void addAdapter(ListAdapter adapter) {
		pieces.add(adapter);
		adapter.registerDataSetObserver(observer);
	}

	public void addView(View view) {
		pieces.add(view);
	}

	private static int size(Object piece) {
		return piece instanceof ListAdapter ? ((ListAdapter) piece).getCount() : 1;
	}

	/** The piece holding the row; position is reduced to the row's place in it by find(). */
	private int pieceIndex;
	private int inPiece;

	private Object find(int position) {
		for (int i = 0; i < pieces.size(); i++) {
			Object piece = pieces.get(i);
			int n = size(piece);
			if (position < n) {
				pieceIndex = i;
				inPiece = position;
				return piece;
			}
			position -= n;
		}
		return null;
	}

	@Override
	public int getCount() {
		int total = 0;
		for (Object piece : pieces) {
			total += size(piece);
		}
		return total;
	}

	@Override
	public Object getItem(int position) {
		Object piece = find(position);
		return piece instanceof ListAdapter ? ((ListAdapter) piece).getItem(inPiece) : piece;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		int total = 0;
		for (Object piece : pieces) {
			if (piece instanceof ListAdapter) {
				total += ((ListAdapter) piece).getViewTypeCount();
			}
		}
		return Math.max(total, 1);
	}

	@Override
	public int getItemViewType(int position) {
		Object piece = find(position);
		if (!(piece instanceof ListAdapter)) {
			return AdapterView.ITEM_VIEW_TYPE_IGNORE;
		}
		int type = ((ListAdapter) piece).getItemViewType(inPiece);
		if (type < 0) {
			return type;
		}
		for (int i = 0; i < pieceIndex; i++) {
			if (pieces.get(i) instanceof ListAdapter) {
				type += ((ListAdapter) pieces.get(i)).getViewTypeCount();
			}
		}
		return type;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		Object piece = find(position);
		return piece instanceof ListAdapter && ((ListAdapter) piece).isEnabled(inPiece);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object piece = find(position);
		if (piece instanceof ListAdapter) {
			return ((ListAdapter) piece).getView(inPiece, convertView, parent);
		}
		return (View) piece;
	}
}
