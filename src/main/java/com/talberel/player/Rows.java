/*
 * Builds the list and grid containers and the recycled row views that show catalog items. Items is
 * a base adapter that holds the item list and a selected index, and leaves getView to subclasses.
 * channelRow, channelCell and textRow reuse a convert view only when its child layout matches what
 * they build. They restyle and refill it on every call, so a recycled view never keeps an old
 * highlight or old text. label and art choose the display text and image source with fallbacks,
 * and both cell builders pass these to ImageLoader.bind.
 */
package com.talberel.player;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/** Adapters and row views. */
final class Rows {
    /**
     * Base for adapters over a list of items. Both setters call notifyDataSetChanged, so the
     * attached view redraws as soon as the data or the selection changes.
     */
    abstract static class Items extends BaseAdapter {
        ArrayList<XtreamClient.Item> data = new ArrayList<>();
        /**
         * Index of the highlighted position. The starting value of -1 matches no position, so
         * nothing is highlighted at first.
         */
        int selected = -1;

        void setData(ArrayList<XtreamClient.Item> next) {
            // A null list is replaced by a new empty one, so getCount and getItem never read
            // through null.
            data = next == null ? new ArrayList<>() : next;
            notifyDataSetChanged();
        }

        void setSelected(int index) {
            selected = index;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public XtreamClient.Item getItem(int position) {
            // An out-of-range position, including a negative one, gives null instead of throwing.
            // label, art and the row builders all accept a null item.
            return position >= 0 && position < data.size() ? data.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // The id is only the position, which can point to a different item after setData
            // replaces the list. This is why hasStableIds reports false.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }
    }

    static ListView list(Context context) {
        ListView list = new ListView(context);
        // Rounded surface background with 12dp corners and a 1dp border. The 4dp top and bottom
        // padding, together with clipToPadding false, lets rows scroll into the padding.
        list.setBackground(Ui.round(Ui.SURFACE, Ui.dp(context,12), Ui.BORDER, Ui.dp(context,1)));
        // Rows are separated by their own padding, so both the divider drawable and its height are
        // cleared.
        list.setDivider(null);
        list.setDividerHeight(0);
        list.setSelector(FocusNav.listSelector(context));
        list.setDrawSelectorOnTop(false);
        list.setPadding(0, Ui.dp(context,4), 0, Ui.dp(context,4));
        list.setClipToPadding(false);
        // Rows take focus themselves, not their child views, so key navigation moves one row at a
        // time.
        list.setItemsCanFocus(false);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // A transparent cache hint keeps the rounded background visible while the list scrolls.
        list.setCacheColorHint(Color.TRANSPARENT);
        FocusNav.apply(list, context);
        return list;
    }

    static GridView grid(Context context, int columns) {
        GridView grid = new GridView(context);
        // The caller fixes the number of columns. STRETCH_COLUMN_WIDTH then widens each column to
        // share the width left after the 6dp padding and the 8dp spacing.
        grid.setNumColumns(columns);
        grid.setHorizontalSpacing(Ui.dp(context,8));
        grid.setVerticalSpacing(Ui.dp(context,8));
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setPadding(Ui.dp(context,6), Ui.dp(context,6), Ui.dp(context,6), Ui.dp(context,6));
        grid.setClipToPadding(false);
        grid.setSelector(FocusNav.listSelector(context));
        grid.setCacheColorHint(Color.TRANSPARENT);
        FocusNav.apply(grid, context);
        return grid;
    }

    static String label(XtreamClient.Item item) {
        if (item == null) return "";
        // A name made only of spaces counts as missing. For example, name "  " with id "7" gives
        // "Channel 7", and with no id either the result is "Untitled". A non-blank name is
        // returned untrimmed.
        if (item.name != null && item.name.trim().length() > 0) return item.name;
        return item.id != null && item.id.length()>0 ? "Channel " + item.id : "Untitled";
    }

    static String art(XtreamClient.Item item) {
        if (item == null) return "";
        // extra is preferred over cover, and an empty string means there is no image. The result
        // is passed to ImageLoader.bind as the image source.
        return item.extra != null && item.extra.length()>0 ? item.extra : item.cover != null && item.cover.length()>0 ? item.cover : "";
    }

    static String catLabel(XtreamClient.Item item) {
        if (item == null) return "";
        String s = label(item);
        // The count is added after three spaces only when it is positive. For example, "News" with
        // count 12 gives "News   12", while a zero or negative count shows the bare label.
        if (item.count > 0) return s + "   " + item.count;
        return s;
    }

    /** EPG-style channel row: number | logo | name + archive detail. */
    static LinearLayout channelRow(Context context, View convert, XtreamClient.Item item, boolean playing) {
        return channelRow(context, convert, item, playing, false);
    }

    static LinearLayout channelRow(Context context, View convert, XtreamClient.Item item, boolean playing, boolean focused) {
        LinearLayout row;
        TextView num;
        ImageView logo;
        TextView title;
        TextView meta;
        // The recycled view is reused only if it has at least three children, like a row built
        // below. The casts then rely on the child order number, logo, info, with title and meta
        // inside info.
        if (convert instanceof LinearLayout && ((LinearLayout) convert).getChildCount() >= 3) {
            row = (LinearLayout) convert;
            num = (TextView) row.getChildAt(0);
            logo = (ImageView) row.getChildAt(1);
            LinearLayout info = (LinearLayout) row.getChildAt(2);
            title = (TextView) info.getChildAt(0);
            meta = (TextView) info.getChildAt(1);
        } else {
            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(Ui.dp(context,10), Ui.dp(context,8), Ui.dp(context,10), Ui.dp(context,8));
            row.setMinimumHeight(Ui.dp(context,56));
            // AbsListView layout params are required because the row sits directly inside a
            // ListView or GridView.
            row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

            num = Ui.label(context, "", 11, Ui.MUTED, false);
            // A fixed 40dp width keeps the number column aligned from row to row, whatever the
            // number's length.
            num.setWidth(Ui.dp(context,40));
            num.setGravity(Gravity.CENTER);

            logo = new ImageView(context);
            logo.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(context,42), Ui.dp(context,42)));
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);

            LinearLayout info = new LinearLayout(context);
            info.setOrientation(LinearLayout.VERTICAL);
            info.setPadding(Ui.dp(context,10), 0, 0, 0);
            title = Ui.label(context, "", 14, Ui.TEXT, false);
            title.setMaxLines(2);
            meta = Ui.label(context, "", 11, Ui.MUTED, false);
            meta.setMaxLines(1);
            info.addView(title);
            info.addView(meta);

            row.addView(num);
            row.addView(logo);
            // Width 0, height -2 (WRAP_CONTENT) and weight 1 let the text column take all the
            // width left after the number and the logo.
            row.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
        }
        // Highlight: playing = elevated fill, focused = surface fill; both with a primary stroke.
        if (playing) {
            row.setBackground(Ui.round(Ui.ELEVATED, Ui.dp(context,8), Ui.PRIMARY, Ui.dp(context,2)));
        } else if (focused) {
            row.setBackground(Ui.round(Ui.SURFACE, Ui.dp(context,8), Ui.PRIMARY, Ui.dp(context,2)));
        } else {
            // The background is reset explicitly because a recycled row that was playing or
            // focused would otherwise keep its highlight.
            row.setBackgroundColor(Color.TRANSPARENT);
        }

        // A null item or an empty num clears the text, so a recycled row never shows another
        // channel's number.
        num.setText(item == null || item.num == null || item.num.length() == 0 ? "" : item.num);
        title.setText(label(item));
        // The catch-up text appears only when archive is set and archiveDays is positive; for
        // example, 7 gives "7 day catch up". Otherwise the meta line is set to GONE and takes no
        // space under the title.
        String archive = item != null && item.archive && item.archiveDays>0 ? item.archiveDays + " day catch up" : "";
        meta.setText(archive);
        meta.setVisibility(archive.length() == 0 ? View.GONE : View.VISIBLE);
        ImageLoader.bind(logo, art(item), label(item));
        return row;
    }

    /** Poster-style grid cell: logo/cover with the title under it. */
    static LinearLayout channelCell(Context context, View convert, XtreamClient.Item item, boolean selected) {
        return channelCell(context, convert, item, selected, false);
    }

    static LinearLayout channelCell(Context context, View convert, XtreamClient.Item item, boolean selected, boolean focused) {
        LinearLayout cell;
        ImageView image;
        TextView title;
        // The same reuse check as in channelRow, here requiring two children in the order image,
        // then title.
        if (convert instanceof LinearLayout && ((LinearLayout) convert).getChildCount() >= 2) {
            cell = (LinearLayout) convert;
            image = (ImageView) cell.getChildAt(0);
            title = (TextView) cell.getChildAt(1);
        } else {
            cell = new LinearLayout(context);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            cell.setPadding(Ui.dp(context,6), Ui.dp(context,8), Ui.dp(context,6), Ui.dp(context,8));

            image = new ImageView(context);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(context,72), Ui.dp(context,72));
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            image.setLayoutParams(lp);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);

            title = Ui.label(context, "", 11, Ui.TEXT, false);
            title.setGravity(Gravity.CENTER);
            title.setMaxLines(2);
            title.setPadding(0, Ui.dp(context,6), 0, 0);

            cell.addView(image);
            cell.addView(title);
        }
        // In grid cells, selected and focused use the same look.
        boolean hl = selected || focused;
        // The background is rebuilt on every bind, so a recycled cell drops any earlier highlight.
        // When the cell is not highlighted, the stroke is transparent.
        cell.setBackground(Ui.round(hl ? Ui.ELEVATED : Ui.SURFACE, Ui.dp(context,10), hl ? Ui.PRIMARY : Color.TRANSPARENT, Ui.dp(context,1)));
        title.setText(label(item));
        ImageLoader.bind(image, art(item), label(item));
        return cell;
    }

    /** Simple text row. */
    static TextView textRow(Context context, View convert, String text, boolean selected) {
        TextView view;
        // Any recycled TextView is reused. Padding, minimum height and layout params are applied
        // again on every call, so they also hold for a view that was not built here.
        if (convert instanceof TextView) view = (TextView) convert;
        else view = Ui.label(context, "", 14, Ui.TEXT, false);
        view.setText(text == null ? "" : text);
        view.setPadding(Ui.dp(context,12), Ui.dp(context,12), Ui.dp(context,12), Ui.dp(context,12));
        view.setMinHeight(Ui.dp(context,44));
        // Selection uses the same elevated fill and 2dp primary stroke as a playing channel row.
        if (selected) view.setBackground(Ui.round(Ui.ELEVATED, Ui.dp(context,8), Ui.PRIMARY, Ui.dp(context,2)));
        else view.setBackgroundColor(Color.TRANSPARENT);
        view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        return view;
    }
}
