/*
 * Binds file entries to list rows and tracks which rows are checked. Each item is a Map whose
 * "name" is shown as text and whose "time" string is parsed as epoch milliseconds and formatted.
 * Toggling a row's checkbox records the state in checkMap by position and asks the
 * CleanFileActivity held in delegate to recalculate.
 */
package com.zy.callrecord.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zy.callrecord.R;
import com.zy.callrecord.activity.CleanFileActivity;
import com.zy.callrecord.utils.date.DateStringUtils;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CleanFileListViewAdapter extends ArrayAdapter {
    private final int resourceId;

    public Map<Integer,Boolean> checkMap = new HashMap<>();

    /**
     * Must be set before any row is toggled, since each toggle dereferences it.
     */
    public WeakReference<CleanFileActivity> delegate;
    public CleanFileListViewAdapter(Context context, int resource, List<Map> objects, Map checkMap) {
        super(context, resource, objects);
        resourceId = resource;
        // The caller's map replaces the field's initial one, so the adapter and the caller read
        // and write the same check states.
        this.checkMap = checkMap;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        Map item = (Map) getItem(position);
        View view = LayoutInflater.from(getContext()).inflate(this.resourceId,null);
        TextView tv_name = view.findViewById(R.id.name);
        TextView tv_time = view.findViewById(R.id.time);
        tv_name.setText(item.get("name").toString());
        tv_time.setText(DateStringUtils.dateTimeCovertToString(new Date(Long.valueOf(item.get("time").toString()))));
        CheckBox cb = view.findViewById(R.id.checkbox);
        cb.setOnCheckedChangeListener((view1, isCheck) -> {
            checkMap.put(position,isCheck);
            delegate.get().caculteSize();
        });
        Boolean isCheck = checkMap.get(position);
        // The listener is attached first, so restoring a true state fires it, writing the same
        // value back and triggering a recalculation.
        cb.setChecked(isCheck);
        return view;
    }
}
