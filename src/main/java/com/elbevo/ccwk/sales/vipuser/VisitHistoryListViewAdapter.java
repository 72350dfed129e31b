/*
 * Adapts a list of per-visit maps to list rows. Each map holds the five string keys written by
 * addItem. The list passed to the constructor is stored by reference, so the caller and the
 * adapter share one list, and callers must call notifyDataSetChanged after changing it. getView
 * recycles row views through a ViewHolder kept in the view tag, fills the four text fields and
 * picks the type icon from visitTypeId.
 */
package com.elbevo.ccwk.sales.vipuser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elbevo.ccwk.sales.R;

import java.util.HashMap;
import java.util.List;

public class VisitHistoryListViewAdapter extends BaseAdapter {
    /**
     * Caches the child views of one row so a recycled view skips findViewById.
     */
    final class ViewHolder {
        TextView visitHistoryIdTextView;
        TextView visitTypeTextView; // 回访类型
        TextView visitLicenseTextView; // 车牌号
        TextView visitContentTextView; // 回访内容
        ImageView visitTypeImageView;
    }

    private Context mContext;
    /**
     * The caller's list is kept rather than copied, so changes made through either reference are
     * visible to both.
     */
    private List<HashMap<String, Object>> dataList;

    public VisitHistoryListViewAdapter(Context context, List<HashMap<String, Object>> dataList) {
        mContext = context;
        this.dataList = dataList;
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public HashMap<String, Object> getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are plain positions, so they shift when an earlier row is deleted.
        return position;
    }

    /**
     * Appends one row map without notifying; the fragment calls notifyDataSetChanged after its
     * loop.
     */
    public void addItem(String visitHistoryId, String visitTypeId, String visitTypeName, String visitLicense,
            String visitContent) {
        HashMap<String, Object> listHashMap = new HashMap<String, Object>();
        listHashMap.put("visitHistoryId", visitHistoryId);
        listHashMap.put("visitTypeId", visitTypeId);
        listHashMap.put("visitTypeName", visitTypeName);
        listHashMap.put("visitLicense", visitLicense);
        listHashMap.put("visitContent", visitContent);
        dataList.add(listHashMap);
    }

    /**
     * Removes by index, so List.remove throws if the position is outside the list.
     */
    public void deleteItem(int deletePosition) {
        dataList.remove(deletePosition);
    }

    /**
     * Empties the shared list in place, so the caller's reference also sees an empty list; an
     * already empty list is left untouched.
     */
    public void cleanList() {
        int size = dataList.size();
        if (size > 0) {
            dataList.removeAll(dataList);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // 判断convertView是否等于空
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // A new row is inflated with no parent; its holder is stored as the view tag so later
            // recycles can read it back.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.visit_history_list_item, null);
            viewHolder.visitHistoryIdTextView = (TextView) convertView.findViewById(R.id.visit_history_id_tv);
            viewHolder.visitTypeTextView = (TextView) convertView.findViewById(R.id.type_tv);
            viewHolder.visitLicenseTextView = (TextView) convertView.findViewById(R.id.license_tv);
            viewHolder.visitContentTextView = (TextView) convertView.findViewById(R.id.content_tv);
            viewHolder.visitTypeImageView = (ImageView) convertView.findViewById(R.id.type_iv);
            convertView.setTag(viewHolder);
        } else {
            // A recycled view already carries its holder from the inflate branch above.
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Every field is set again on each bind, so a recycled view never keeps text from its
        // previous row.
        viewHolder.visitHistoryIdTextView.setText((String) getItem(position).get("visitHistoryId"));
        viewHolder.visitTypeTextView.setText((String) getItem(position).get("visitTypeName"));
        viewHolder.visitLicenseTextView.setText((String) getItem(position).get("visitLicense"));
        viewHolder.visitContentTextView.setText((String) getItem(position).get("visitContent"));
        String visitTypeId = (String) getItem(position).get("visitTypeId");
        // visitTypeId values 1 to 5 and 100 each select their own icon resource; the id is
        // compared as a string.
        if (visitTypeId.equals("1")) {
            viewHolder.visitTypeImageView.setImageResource(R.drawable.activity_store);
        } else if (visitTypeId.equals("2")) {
            viewHolder.visitTypeImageView.setImageResource(R.drawable.activity_mobile);
        } else if (visitTypeId.equals("3")) {
            viewHolder.visitTypeImageView.setImageResource(R.drawable.activity_weixin);
        } else if (visitTypeId.equals("4")) {
            viewHolder.visitTypeImageView.setImageResource(R.drawable.activity_sms);
        } else if (visitTypeId.equals("5")) {
            viewHolder.visitTypeImageView.setImageResource(R.drawable.activity_qq);
        } else if (visitTypeId.equals("100")) {
            viewHolder.visitTypeImageView.setImageResource(R.drawable.activity_other);
        }
        return convertView;
    }
}
