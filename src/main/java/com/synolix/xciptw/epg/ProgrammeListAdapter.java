/*
 * Builds the programme row for each channel in the EPG grid. For the channel at a position, it
 * scans the programme list held statically by EPGActivityXMLTV and keeps the programmes that end
 * within the next 24 hours. Each one becomes a TextView in a FrameLayout, placed left to right by
 * a running pixel offset where one hour equals a quarter of the screen width. Each cell's tag
 * carries the start time and channel name. On focus the programme is looked up again to fill the
 * activity's info box. On click the name is resolved to a stream through findStreamId, and
 * PlayStreamEPGActivity starts with a URL built from the selected account or the channel's direct
 * source. Channels without an EPG id get a single one-hour placeholder cell.
 */
package com.synolix.xciptw.epg;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.synolix.xciptw.PlayStreamEPGActivity;
import com.synolix.xciptw.R;
import com.synolix.xciptw.crypto.UrlEncoder;
import com.synolix.xciptw.database.AccountStore;
import com.synolix.xciptw.model.Account;
import com.synolix.xciptw.util.AppUtils;
import com.synolix.xciptw.util.Config;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ProgrammeListAdapter extends BaseAdapter {

    /** Channel list */
    ArrayList<HashMap<String, String>> items;

    /** Layout Inflater for stream list */
    LayoutInflater inflater;

    /** Current HashMap item for Channel in EPG ListView */
    HashMap<String, String> currentItem = new HashMap<String, String>();

    /**
     * Used for resources, preferences, the account store and starting the player activity.
     */
    Context context;

    /** Time Shift Offsets */
    int timeShiftHours = 0;

    /**
     * The time-shift offsets are instance state. getView loads them from preferences only when
     * "timeShiftHR" is stored, and they keep their values for later rows and for
     * showProgrammeInfo.
     */
    int timeShiftMinutes = 0;

    private ProgrammeClickListener clickListener = null;

    /** Stream details found by findStreamId */
    static String directSource, streamName, streamIndex;

    /**
     * The list is kept by reference, not copied.
     */
    public ProgrammeListAdapter(Context context, ArrayList<HashMap<String, String>> items) {
        this.context = context;
        this.items = items;
    }
    @Override
    public int getCount() {
        return items.size();
    }

    public String getItemLabel(int i) {
        return null;
    }

    @Override
    public Object getItem(int position) {
        return getItemLabel(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        int density = displayMetrics.densityDpi;
        // Integer scale factor: densityDpi divided by 160, truncated. For example, 320 dpi gives
        // 2, so each margin is 2 pixels and each cell loses a 4-pixel gap.
        int dpi = density / DisplayMetrics.DENSITY_DEFAULT;

        inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View itemView = inflater.inflate(R.layout.activity_epg_xmltv_item_pr, parent, false);

        // Each call overwrites this field, so it refers to the row most recently built.
        currentItem = items.get(position);

        /** defining FrameLayout holder in view */
        FrameLayout frameLayout = (FrameLayout) itemView.findViewById(R.id.layout_epg_holder_cu);
        // A fresh params object is created for each cell below and assigned here.
        FrameLayout.LayoutParams frameParams;

        /** Measuring height and width of the device in pixels */
        int deviceWidth = width;
        int deviceHeight = height;

        /** Setting height of EPG grid to 1/8 of display height */
        int epgGridHeight = deviceHeight / 8;

        int epgCellHeight = deviceHeight / 14;

        /** Width of one hour of programmes in pixels */
        int hourWidth = deviceWidth / 4;

        /** Current hour stamp and the stamp 24 hours ahead */
        String currentTimeStamp = AppUtils.currentHourStamp();
        // This stamp is the upper bound of the 24-hour window checked for each programme's end
        // time.
        String modifiedHourStamp = Config.hourStampAfter(24);

        /** Time format of programme stamps */
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

        /** Selected account and stored preferences */
        AccountStore accountStore = new AccountStore(context);
        // The account is read once per row and is used only inside the click handlers to build the
        // stream URL.
        Account selectedAccount = accountStore.getAccount();

        SharedPreferences shared;
        // These preferences hold the time-shift offsets and the "streamFormat" suffix used in
        // stream URLs.
        shared = context.getSharedPreferences(Config.PACKAGE_NAME, Context.MODE_PRIVATE);

        // A usable EPG id is one that is present, not empty and not the literal text "null". Any
        // other channel falls through to the placeholder branch.
        if ((currentItem.get("epg_channel_id") != null) &&
                !currentItem.get("epg_channel_id").equals("") &&
                !currentItem.get("epg_channel_id").equals("null")) {

            if (shared.contains("timeShiftHR")) {
                // Both offsets are stored as strings and parsed to int. Once the hour key exists,
                // the minute key is read as well.
                timeShiftHours = Integer.parseInt(shared.getString("timeShiftHR", null));
                timeShiftMinutes = Integer.parseInt(shared.getString("timeShiftMin", null));
            }

            String beginEvent;
            String endEvent;
            int cellWidth = 0;
            int totalCellWidth = 0;
            // The first visible programme is measured from the current hour stamp rather than from
            // its own start, so a show already running is cut at the left edge of the grid.
            boolean isFirst = false;

            try {
                // Cells are placed in the order programmes appear in the list, each starting where
                // the previous one ended. Start times are used only for widths, never for
                // positions.
                for (int i = 0; i < EPGActivityXMLTV.programmeList.size(); i++) {

                    if (EPGActivityXMLTV.programmeList.get(i).channelId.equals(currentItem.get("epg_channel_id"))) {

                        /** Filtering programmes - display programmes in which: */
                        boolean isProgrammeValid;

                        /** End Time is after the current hour stamp and before the stamp 24 hours ahead */
                        if (timeShiftHours == 0 && timeShiftMinutes == 0) {
                            beginEvent = EPGActivityXMLTV.programmeList.get(i).start;
                            endEvent = EPGActivityXMLTV.programmeList.get(i).stop;
                        } else {
                            // A non-zero offset in either field shifts both ends of the programme
                            // by the same amount.
                            beginEvent = Config.shiftTime(EPGActivityXMLTV.programmeList.get(i).start, timeShiftHours, timeShiftMinutes);
                            endEvent = Config.shiftTime(EPGActivityXMLTV.programmeList.get(i).stop, timeShiftHours, timeShiftMinutes);
                        }

                        String pastHoursMatch = AppUtils.compareDateStrings(endEvent, currentTimeStamp);
                        String recedingHoursMatch = AppUtils.compareDateStrings(endEvent, modifiedHourStamp);

                        // A programme is kept only when its end compares "larger" than the current
                        // hour stamp and "smaller" than the stamp 24 hours ahead. Programmes that
                        // have finished, or that end beyond the window, are skipped.
                        isProgrammeValid = pastHoursMatch.equals("larger") && recedingHoursMatch.equals("smaller");

                        if (isProgrammeValid) {

                            /** Parsing begin and end times */
                            Date d1 = sdf.parse(beginEvent);
                            // A parse failure throws ParseException, which ends the whole loop for
                            // this row. Cells already added stay visible.
                            Date d2 = sdf.parse(endEvent);

                            /** Creating and constructing list of programmes for current channel */
                            TextView programmeTextView = new TextView(context);

                            // The full programme length in minutes, used for every cell after the
                            // first.
                            int difference = AppUtils.minutesBetween(d1, d2);

                            /** Checking if this is the first element for the channel event list */
                            if (!isFirst) {

                                /**
                                 *  Setting calculation for the difference minutes between the hourstamp
                                 *  and first event's end time
                                 */
                                Date currentDate = sdf.parse(currentTimeStamp);
                                // For example, with a 14:00 hour stamp and a first programme
                                // ending at 14:25, partialMinutes is 25. With hourWidth 480 the
                                // cell spans 25 * 480 / 60 = 200 pixels.
                                int partialMinutes = AppUtils.minutesBetween(currentDate, d2);

                                /** Setting layout parameters for individual cells */
                                frameParams = new FrameLayout.LayoutParams(
                                        deviceWidth,
                                        deviceHeight);

                                /** Calculating width for FrameLayout cell parameters and setting it */
                                frameParams.width = partialMinutes * hourWidth / 60 - (2 * dpi);
                                frameParams.height = epgGridHeight;

                                // The left margin is the running offset, so the FrameLayout stacks
                                // cells horizontally by margin rather than by layout order.
                                frameParams.setMargins(
                                        totalCellWidth + (1 * dpi),
                                        1 * dpi,
                                        1 * dpi,
                                        1 * dpi);

                                programmeTextView.setLayoutParams(frameParams);
                                programmeTextView.setBackground(ContextCompat.getDrawable(context, R.drawable.btn_epg_list_first));
                                // The running total adds the width without the 2-dpi gap. With dpi
                                // 2, the first cell shows 196 pixels and the next one starts at
                                // 200 + 2.
                                cellWidth = partialMinutes * hourWidth / 60;
                                totalCellWidth += cellWidth;

                                isFirst = true;

                            } else {

                                /** Setting layout parameters for individual cells */
                                frameParams = new FrameLayout.LayoutParams(
                                        deviceWidth,
                                        deviceHeight);

                                /** Calculating width for FrameLayout cell parameters and setting it */
                                frameParams.width = difference * hourWidth / 60 - (2 * dpi);
                                // For example, a 90-minute programme with hourWidth 480 spans 90 *
                                // 480 / 60 = 720 pixels before the gap is subtracted.
                                frameParams.height = epgGridHeight;

                                frameParams.setMargins(
                                        totalCellWidth + (1 * dpi),
                                        1 * dpi,
                                        1 * dpi,
                                        1 * dpi);

                                programmeTextView.setLayoutParams(frameParams);

                                cellWidth = difference * hourWidth / 60;
                                totalCellWidth += cellWidth;

                                // The first cell uses a separate drawable from the later cells.
                                programmeTextView.setBackground(ContextCompat.getDrawable(context, R.drawable.btn_epg_list));
                            }

                            /** Setting Programme Name for current cell */
                            String titleString = EPGActivityXMLTV.programmeList.get(i).title;

                            // A color state list lets the text color follow the focused state set
                            // by the drawable.
                            programmeTextView.setTextColor(context.getResources().getColorStateList(R.color.btn_epg_focused_text));
                            programmeTextView.setTextSize(14);
                            programmeTextView.setPadding(0, 0 , 0 , 0);
                            programmeTextView.setGravity(Gravity.CENTER);
                            programmeTextView.setLines(2);
                            programmeTextView.setText(titleString);

                            /** Tag holds start time and channel name */
                            programmeTextView.setTag(EPGActivityXMLTV.programmeList.get(i).start + "::" + currentItem.get("name"));

                            // The tag set just above keeps the unshifted start, which is exactly
                            // what showProgrammeInfo compares against programmeList entries.
                            frameLayout.addView(programmeTextView);

                            /** Setting focusable property for the new TextView */
                            programmeTextView.setFocusable(true);

                            /** Click Listener for button goes here */
                            programmeTextView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    /** Firing Programme Click Listener */
                                    if (clickListener != null) {
                                        clickListener.onProgrammeClick((Integer) v.getTag());
                                    }

                                    // The stream is found by channel name, so channels with the
                                    // same name resolve to the first one in the channel array.
                                    String streamID = findStreamId(((TextView) v).getTag().toString().split("::")[1]);

                                    // streamName, streamIndex and directSource are static fields
                                    // written by the findStreamId call just above. They describe
                                    // the matched channel only when read right after that call.
                                    Intent intent = new Intent(context, PlayStreamEPGActivity.class);

                                    // An empty direct_source means the URL is built from the
                                    // account. It joins the decrypted server URL, "/live/", the
                                    // user name and the password, then the stream id with the
                                    // stored format as its extension. Any other value is used as
                                    // the URL as is.
                                    if (directSource.equals("")) {
                                        String finalURL = UrlEncoder.decrypt(selectedAccount.getServerUrl()) + "/live/" + UrlEncoder.decrypt(selectedAccount.getUsername()) + "/" + UrlEncoder.decrypt(selectedAccount.getPassword()) + "/";

                                        intent.putExtra("streamurl", finalURL + streamID + "." + shared.getString("streamFormat", null));
                                    } else {
                                        intent.putExtra("streamurl", directSource);
                                    }

                                    intent.putExtra("name", streamName);
                                    intent.putExtra("stream_id", streamID);
                                    intent.putExtra("c_array", EPGActivityXMLTV.channelArray.toString());
                                    // The same full channel array string is sent both as the full
                                    // list and as the filtered list.
                                    intent.putExtra("c_array_filtered", EPGActivityXMLTV.channelArray.toString());
                                    intent.putExtra("category_list", EPGActivityXMLTV.categoryList.toString());
                                    intent.putExtra("position", streamIndex);

                                    context.startActivity(intent);

                                }
                            });

                            /** Updating text for the focused view */
                            programmeTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View view, boolean isFocused) {

                                    if (isFocused) {

                                        TextView textView = (TextView) view;
                                        String s_progName = textView.getText().toString();
                                        // Part 0 of the tag is the unshifted start time, and the
                                        // cell text is the title. Together they identify the
                                        // programme in showProgrammeInfo.
                                        String s_progTime = textView.getTag().toString().split("::")[0];

                                        showProgrammeInfo(s_progTime, s_progName);

                                    }

                                }
                            });

                        }
                    }
                }

            } catch (ParseException e) {
                // The error is only printed, and the row is returned with whatever cells were
                // built before the failure.
                e.printStackTrace();
            }
        } else {
            /** Placeholder cell for channels without EPG id */
            TextView programmeTextView = new TextView(context);

            /** Setting layout parameters for individual cells */
            frameParams = new FrameLayout.LayoutParams(
                    deviceWidth,
                    deviceHeight);

            /** Calculating width for FrameLayout cell parameters and setting it */
            int totalCellWidth = 0;
            // The placeholder fills exactly one hour of grid width, which is hourWidth minus the
            // 2-dpi gap.
            frameParams.width = hourWidth - (2 * dpi);
            frameParams.height = epgGridHeight;

            frameParams.setMargins(
                    totalCellWidth + (1 * dpi),
                    1 * dpi,
                    1 * dpi,
                    1 * dpi);

            programmeTextView.setLayoutParams(frameParams);
            programmeTextView.setBackground(ContextCompat.getDrawable(context, R.drawable.btn_epg_list_first));

            /** Setting Programme Name for current cell */
            String titleString = "No Programme Data";

            programmeTextView.setTextColor(context.getResources().getColorStateList(R.color.btn_epg_focused_text));
            programmeTextView.setTextSize(14);
            // Unlike programme cells, the placeholder has 10 pixels of left padding and no fixed
            // line count.
            programmeTextView.setPadding(10, 0 , 0 , 0);
            programmeTextView.setGravity(Gravity.CENTER);
            programmeTextView.setText(titleString);

            /** Tag holds start time and channel name */
            programmeTextView.setTag("0" + "::" + currentItem.get("name"));

            // The tag uses "0" as its start, but the click handler reads only the channel-name
            // part after "::".
            frameLayout.addView(programmeTextView);

            /** Setting focusable property for the new TextView */
            programmeTextView.setFocusable(true);

            /** Click Listener for button goes here */
            programmeTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    /** Firing Programme Click Listener */
                    if (clickListener != null) {
                        clickListener.onProgrammeClick((Integer) v.getTag());
                    }

                    // This is the same lookup as for programme cells: the channel is matched by
                    // the name in the tag's second part.
                    String streamID = findStreamId(((TextView) v).getTag().toString().split("::")[1]);

                    Intent intent = new Intent(context, PlayStreamEPGActivity.class);

                    // The URL is chosen by the same rule as for programme cells: it is built from
                    // the account when direct_source is empty, and taken from direct_source
                    // otherwise.
                    if (directSource.equals("")) {
                        String finalURL = UrlEncoder.decrypt(selectedAccount.getServerUrl())+"/live/"+UrlEncoder.decrypt(selectedAccount.getUsername())+"/"+UrlEncoder.decrypt(selectedAccount.getPassword())+"/";
                        intent.putExtra("streamurl", finalURL+streamID+"."+shared.getString("streamFormat", null));
                    } else {
                        intent.putExtra("streamurl", directSource);
                    }
                    intent.putExtra("name", streamName);
                    intent.putExtra("stream_id", streamID);
                    intent.putExtra("c_array", EPGActivityXMLTV.channelArray.toString());
                    intent.putExtra("c_array_filtered", EPGActivityXMLTV.channelArray.toString());
                    intent.putExtra("category_list", EPGActivityXMLTV.categoryList.toString());
                    intent.putExtra("position", streamIndex);

                    context.startActivity(intent);

                }
            });

            /** Updating text for the focused view */
            programmeTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean isFocused) {

                    if (isFocused) {
                        // The info box gets fixed text here, because there is no programme entry
                        // to look up for this channel.
                        EPGActivityXMLTV.txtProgrammeTitle.setText("No Programme Data");
                        EPGActivityXMLTV.txtProgrammeTime.setText("");
                        EPGActivityXMLTV.txtProgrammeDescription.setText("Program data not available");
                    }
                }
            });

        }
        return itemView;
    }

    /** Listener for programme clicks */
    public interface ProgrammeClickListener {
        void onProgrammeClick(int position);
    }


    /**
     * Scans the activity's channel array in order and stops at the first entry whose "name" equals
     * the given text. It returns that entry's stream id and stores its direct source, index and
     * name in the static fields. When nothing matches, it returns an empty string and leaves the
     * static fields as the previous call set them.
     */
    public static String findStreamId(String cStreamName) {

        String cStreamId = "";

        for (int i = 0; i < EPGActivityXMLTV.channelArray.length(); i++) {
            try {
                JSONObject obj = EPGActivityXMLTV.channelArray.getJSONObject(i);
                String name = obj.getString("name");

                // Breaking on the first match means later channels with the same name are never
                // reached.
                if (obj.getString("name").equals(cStreamName)) {
                    cStreamId = obj.getString("stream_id");
                    // getString throws JSONException when a key is missing. The catch then moves
                    // on to the next entry, so a later entry may still match.
                    directSource = obj.getString("direct_source");
                    streamIndex = String.valueOf(i);
                    streamName = obj.getString("name");
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return cStreamId;
    }

    /**
     * Shows the details of the focused programme in the information box.
     * @param s_progStart start time of programme
     * @param s_progName name of programme
     */
    private void showProgrammeInfo(String s_progStart, String s_progName) {

        // Counts matches already written, so only the first valid programme with this start and
        // title fills the info box. The loop still scans the rest of the list.
        int uniqueProgramme = 0;

        for (int i = 0; i < EPGActivityXMLTV.programmeList.size(); i++) {

            // Matching uses the unshifted start stored in the cell tag together with the visible
            // title.
            if ((EPGActivityXMLTV.programmeList.get(i).start.equals(s_progStart)) &&
                    (EPGActivityXMLTV.programmeList.get(i).title.equals(s_progName)) && uniqueProgramme == 0) {

                String startEvent, endEvent;

                if (timeShiftHours == 0 && timeShiftMinutes == 0) {
                    startEvent = EPGActivityXMLTV.programmeList.get(i).start;
                    endEvent = EPGActivityXMLTV.programmeList.get(i).stop;
                } else {
                    startEvent = Config.shiftTime(EPGActivityXMLTV.programmeList.get(i).start, timeShiftHours, timeShiftMinutes);
                    endEvent = Config.shiftTime(EPGActivityXMLTV.programmeList.get(i).stop, timeShiftHours, timeShiftMinutes);
                }

                // Only the lower bound is checked here, against the activity's own hour stamp. The
                // 24-hour upper bound from getView is not applied.
                boolean isProgrammeValid = AppUtils.compareDateStrings(endEvent, EPGActivityXMLTV.hourStamp).equals("larger");

                if (isProgrammeValid) {
                    EPGActivityXMLTV.txtProgrammeTitle.setText(EPGActivityXMLTV.programmeList.get(i).title);
                    // Shows the shifted start and end times, each passed through Config.formatTime
                    // and joined with " - ".
                    String progDuration = Config.formatTime(startEvent) + " - " +
                            Config.formatTime(endEvent);
                    /** sets the time to the selected programme in information box */
                    EPGActivityXMLTV.txtProgrammeTime.setText(progDuration);
                    EPGActivityXMLTV.txtProgrammeDescription.setText(EPGActivityXMLTV.programmeList.get(i).description);
                    uniqueProgramme++;
                }

            }
        }

    }
}
