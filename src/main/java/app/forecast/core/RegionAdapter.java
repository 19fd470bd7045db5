/*
 * Feeds a list widget with one RegionItemView per region in the given list. Recycled views are
 * reused and filled again through setRegion. Item ids are just positions, and indexOfRegion finds
 * a region by identity.
 */
package app.forecast.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public class RegionAdapter extends BaseAdapter {
  private ArrayList items;
  private LayoutInflater inflater;
  Context context;

  /*        CONSTRUCTOR         */
  public RegionAdapter(Context context, ArrayList items) {
    this.items = items;
    this.context = context;
    inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  public int indexOfRegion(Region region) {
    for (int i = 0; i < items.size(); i++) {
      // Compares references, so an equal but distinct Region object gives -1.
      if (items.get(i) == region) return i;
    }
    return -1;
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public Object getItem(int position) {
    return items.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    RegionItemView itemView;
    // setRegion still runs for a new view, because only setRegion fills in the icon, label and
    // color.
    if (convertView == null) {
      itemView = new RegionItemView(context, (Region) items.get(position));
    } else {
      itemView = (RegionItemView) convertView;
    }
    itemView.setRegion((Region) items.get(position));
    return itemView;
  }

}
