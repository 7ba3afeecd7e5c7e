/*
 * Keeps up to 500 swipe records for a list view, ordered newest first by the timestamp parsed from
 * each record's time text. add turns a ChildInfo into an immutable Item, places it with a binary
 * search over the descending list, trims the oldest entries, and asks the ThrottledNotifier for a
 * refresh. The Runnable given to the notifier reaches the BaseAdapter refresh through
 * superNotifyDataSetChanged. getView renders each Item into a recycled row whose views are cached
 * in a ViewHolder tag.
 */
package com.valritia.productions.gardenworld.attendshow.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valritia.productions.gardenworld.attendshow.R;
import com.valritia.productions.gardenworld.attendshow.model.ChildInfo;
import com.valritia.productions.gardenworld.attendshow.util.ThrottledNotifier;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 历史刷卡记录列表适配器
 * ---------------------------------------------------------------------------
 * 1. 记录按时间倒序排列（最新的在最上面）
 * 2. notifyDataSetChanged 走节流的 ThrottledNotifier
 * 3. ViewHolder 持有的 TextView 引用直接复用，不再每次 findViewById
 */
public class HistoryAdapter extends BaseAdapter {

    /** 最多保留 500 条 */
    public static final int MAX_HISTORY_COUNT = 500;

    /**
     * Parses incoming time text into epoch milliseconds; it is static and shared by all instances,
     * so parsing locks on it.
     */
    private static final SimpleDateFormat SDF_IN =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    /**
     * Used only when a record arrives without time text, formatting the current time in the same
     * pattern as the parsed input.
     */
    private static final SimpleDateFormat SDF_OUT =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    /**
     * Sorted by timeMs descending; index 0 is the newest record and the last index is the oldest.
     */
    private final List<Item> items = new ArrayList<>();
    private final LayoutInflater inflater;
    private final ThrottledNotifier notifier;

    public HistoryAdapter(Context ctx) {
        this.inflater = LayoutInflater.from(ctx);
        // Refresh requests from add go through this notifier. Any Throwable from the refresh is
        // logged rather than thrown into the notifier.
        this.notifier = new ThrottledNotifier(100, new Runnable() {
            @Override public void run() {
                // 匿名类里无法直接 super.notifyDataSetChanged()，经由外部类的 hook 方法调用
                try {
                    superNotifyDataSetChanged();
                } catch (Throwable t) {
                    Log.e("HistoryAdapter", "notifyDataSetChanged 失败", t);
                }
            }
        });
    }

    /** 包装 BaseAdapter.notifyDataSetChanged 为外部可调用的形式 */
    void superNotifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /** 取消尚未执行的节流刷新 */
    public void cancelPendingRefresh() {
        notifier.cancel();
    }

    @Override public int getCount() { return items.size(); }
    @Override public Item getItem(int position) { return items.get(position); }
    /**
     * Ids are only positions, so an item's id changes whenever a newer record is inserted above
     * it.
     */
    @Override public long getItemId(int position) { return position; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder h;
        // A null convertView means there is no recycled row, so one is inflated and its five
        // TextViews are cached in the tag. A recycled row reuses the holder stored there.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_history, parent, false);
            h = new ViewHolder();
            h.tvIndex  = convertView.findViewById(R.id.tvIndex);
            h.tvTime   = convertView.findViewById(R.id.tvTime);
            h.tvName   = convertView.findViewById(R.id.tvName);
            h.tvGrade  = convertView.findViewById(R.id.tvGrade);
            h.tvCardId = convertView.findViewById(R.id.tvCardId);
            convertView.setTag(h);
        } else {
            h = (ViewHolder) convertView.getTag();
        }
        Item it = items.get(position);
        // Numbering is 1-based from the top, so the newest record always shows 1 and the other
        // numbers shift down as records arrive.
        h.tvIndex.setText(String.valueOf(position + 1));
        h.tvTime.setText(it.timeStr);
        h.tvName.setText(it.name);
        h.tvGrade.setText(it.grade);
        h.tvCardId.setText(it.cardId);
        return convertView;
    }

    public void add(ChildInfo c) {
        // A missing or unparseable time makes ms the current time. For unparseable text, timeStr
        // still shows the raw text while the sort key is the arrival time.
        long ms = parseTimeMs(c.child_time);
        String timeStr = (c.child_time != null && !c.child_time.isEmpty())
                ? c.child_time
                : SDF_OUT.format(new Date());
        // Null display name, class and card id become empty strings, so getView never sets null
        // text.
        Item it = new Item(
                ms,
                timeStr,
                c.getDisplayName() == null ? "" : c.getDisplayName(),
                c.getDisplayClassName() == null ? "" : c.getDisplayClassName(),
                c.child_cardid == null ? "" : c.child_cardid);

        // 插入位置：保证按时间倒序（最新的在最上面），用二分查找定位
        int insertAt = Collections.binarySearch(items, it, new Comparator<Item>() {
            @Override public int compare(Item a, Item b) {
                // The arguments are reversed to give descending order. Example: with times [300,
                // 200, 100] and a new 250, binarySearch returns -2, so insertAt becomes 1 and the
                // list becomes [300, 250, 200, 100]. On an equal time the search returns a
                // matching index, and the new item is inserted there as is.
                return Long.compare(b.timeMs, a.timeMs);
            }
        });
        if (insertAt < 0) insertAt = -insertAt - 1;
        items.add(insertAt, it);

        // Removes from the end, where the oldest timestamps are. Adding one record to 500 removes
        // exactly one, which is the new record itself if it is the oldest.
        while (items.size() > MAX_HISTORY_COUNT) {
            items.remove(items.size() - 1);
        }

        notifier.request();
    }

    /** 解析 child_time；为空或格式异常时取当前时间 */
    private long parseTimeMs(String childTime) {
        if (childTime == null || childTime.isEmpty()) return System.currentTimeMillis();
        // SimpleDateFormat 非线程安全，解析时加锁
        try {
            synchronized (SDF_IN) {
                // SimpleDateFormat is lenient by default, so out-of-range fields such as month 13
                // roll over instead of raising ParseException.
                return SDF_IN.parse(childTime).getTime();
            }
        } catch (ParseException e) {
            return System.currentTimeMillis();
        }
    }

    /**
     * Immutable row model; every string field is non-null when built by add.
     */
    public static final class Item {
        public final long timeMs;
        public final String timeStr;
        public final String name;
        public final String grade;
        public final String cardId;

        Item(long timeMs, String timeStr, String name, String grade, String cardId) {
            this.timeMs = timeMs;
            this.timeStr = timeStr;
            this.name = name;
            this.grade = grade;
            this.cardId = cardId;
        }
    }

    private static final class ViewHolder {
        /**
         * Filled once per inflated row and reused through the view tag.
         */
        TextView tvIndex, tvTime, tvName, tvGrade, tvCardId;
    }
}
