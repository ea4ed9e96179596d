/*
 * Feeds FileItem rows to a ListView, inflating one row layout per recycled view and filling its
 * three text views with the file name, the description string and the date string. The list is
 * held by reference, so the owner changes it and then calls notifyDataSetChanged to refresh the
 * rows.
 */
package com.solmetec.apkextractor.extractor.filepicker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solmetec.apkextractor.extractor.R;

import java.util.List;

public class FileListAdapter extends BaseAdapter {
	private static final String TAG = FileListAdapter.class.getSimpleName();
	private List<FileItem> items = null;
	private Context context = null;

	/**
	 * Caches the row's text views in the row's tag so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		private TextView nameView = null;
		private TextView countView = null;
		private TextView dateView = null;
	}

	public FileListAdapter(Context context, List<FileItem> items) {
		this.items = items;
		this.context = context;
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
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();

			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.xml_file_picker_list_item, parent, false);

			holder.nameView = (TextView) convertView.findViewById(R.id.xfpitRlTvFileName);
			holder.dateView = (TextView) convertView.findViewById(R.id.xfpitRlTvLastModifield);
			holder.countView = (TextView) convertView.findViewById(R.id.xfpitLlTvFileCount);

			convertView.setTag(holder);
		} else {
			// A recycled row already carries the holder it got when it was first inflated.
			holder = (ViewHolder) convertView.getTag();
		}
		FileItem fileItem = items.get(position);
		holder.nameView.setSingleLine(true);
		holder.nameView.setText(fileItem.getFile().getName());
		holder.countView.setText(fileItem.getInfo());
		holder.dateView.setText(fileItem.getModifiedDate());

		return convertView;
	}
}
