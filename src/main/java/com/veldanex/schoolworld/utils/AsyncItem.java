/*
 * Parcelable grid cell for the asymmetric grid library. The library reads the spans to lay cells
 * out, and getContent hands the discussion to whatever renders the cell. writeToParcel writes the
 * three ints and then the JSON as a string, and the private constructor reads them back in that
 * same order.
 */
package com.veldanex.schoolworld.utils;

import android.os.Parcel;

import com.felipecsl.asymmetricgridview.library.model.AsymmetricItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One cell of the forum grid: its column and row span, its position and the discussion it shows.
 */
public class AsyncItem implements AsymmetricItem {

    private int columnSpan;
    private int rowSpan;
    private int position;
    private JSONObject content;

    public AsyncItem(int columnSpan, int rowSpan, int position, JSONObject content) {
        this.columnSpan = columnSpan;
        this.rowSpan = rowSpan;
        this.position = position;
        this.content = content;
    }

    /**
     * Fields must be read in the order writeToParcel wrote them. An unparsable string gives an
     * empty JSONObject instead of null.
     */
    private AsyncItem(Parcel in) {
        columnSpan = in.readInt();
        rowSpan = in.readInt();
        position = in.readInt();
        try {
            content = new JSONObject(in.readString());
        } catch (JSONException e) {
            content = new JSONObject();
        }
    }

    @Override
    public int getColumnSpan() {
        return columnSpan;
    }

    @Override
    public int getRowSpan() {
        return rowSpan;
    }

    public JSONObject getContent() {
        return content;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(columnSpan);
        dest.writeInt(rowSpan);
        dest.writeInt(position);
        // The JSON travels as its string form and is parsed again in the Parcel constructor.
        dest.writeString(content.toString());
    }

    public static final Creator<AsyncItem> CREATOR = new Creator<AsyncItem>() {
        @Override
        public AsyncItem createFromParcel(Parcel in) {
            return new AsyncItem(in);
        }

        @Override
        public AsyncItem[] newArray(int size) {
            return new AsyncItem[size];
        }
    };
}
