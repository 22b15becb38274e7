/*
 * Turns a list of events into rows of one of two grid layouts, chosen once by the event type given
 * at construction. setData copies the caller's list while holding that list's own lock, then tells
 * the view to redraw. getCount, getItem and getView then work only from that copy, and getView
 * fills the row's text views by position.
 */
package com.seltevia.predisatlib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.seltevia.predisatlib.data.Event;
import com.seltevia.predisatlib.data.EventFlare;
import com.seltevia.predisatlib.data.EventPass;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of passes (grid_pass) or flares (grid_flare) for a list screen. It shows a copy of the
 * list last given to {@link #setData(List)}, so the list may change on other threads meanwhile.
 */
public class Adapter extends BaseAdapter {
	/**
	 * Ids of the row's text views, in the same order as the values built in getView. Passes fill
	 * all twelve and flares only the first eight, so each layout must hold every id that its value
	 * array reaches.
	 */
	private static final int[] ITEMS = { R.id.item1, R.id.item2, R.id.item3, R.id.item4, R.id.item5,
			R.id.item6, R.id.item7, R.id.item8, R.id.item9, R.id.item10, R.id.item11, R.id.item12 };
	private final Context context;
	private final Event.Type type;
	/**
	 * The adapter's own copy, which getCount, getItem and getView read instead of the caller's
	 * list.
	 */
	private final List<Event> events = new ArrayList<>();

	public Adapter(Context context, Event.Type type) {
		this.context = context;
		this.type = type;
	}

	public void setData(List<? extends Event> list) {
		events.clear();
		// Holding the caller's list lock during the copy means a writer that also synchronizes on
		// it cannot change it half way through.
		synchronized (list) {
			events.addAll(list);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return events.size();
	}

	@Override
	public Event getItem(int position) {
		return events.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it stands, which works because one adapter shows only one
		// type, so every recycled row already has the matching layout.
		final View view = convertView != null ? convertView : LayoutInflater.from(context)
				.inflate(type == Event.Type.PASS ? R.layout.grid_pass : R.layout.grid_flare, parent, false);
		final String[] values;
		if (type == Event.Type.PASS) {
			// The cast holds only while every item matches the adapter's type; a flare in a pass
			// adapter would throw ClassCastException here.
			final EventPass e = (EventPass) getItem(position);
			values = new String[] { e.getDate(), e.name, Common.DF_MAG.format(e.magnitude),
					e.getTimeStart(), e.sAlt + "°", e.sAz, e.getTimeMax(), e.mAlt + "°", e.mAz,
					e.getTimeEnd(), e.eAlt + "°", e.eAz };
		} else {
			final EventFlare e = (EventFlare) getItem(position);
			values = new String[] { e.getDate(), e.getTimeMax(), Common.DF_MAG.format(e.magnitude),
					e.alt + "°", e.dir, e.distToCenter, Common.DF_MAG.format(e.magCenter), e.name };
		}
		for (int i = 0; i < values.length; i++)
			((TextView) view.findViewById(ITEMS[i])).setText(values[i]);
		return view;
	}
}
