/*
 * Fetches every picture from the server on a worker thread and turns the response into a per-year,
 * per-month archive posted to mRespHandler. run posts to the all-pictures endpoint and hands the
 * response to GetArchiveResponseHandler. Its parseJSON builds BlessingPicture objects, keeps
 * morning pictures dated after a fixed cutoff, and groups them by month in
 * mArchivePictureHolderList through addArchivePictureToHolder. The month holders are then sorted,
 * gap-filled with empty months and split per year by makeYearArchiveHolderList, which reads the
 * minDate field set during parsing, so parsing must finish first. Success posts message 20
 * carrying the YearArchiveHolder list, while a result of 0 or any caught exception posts empty
 * message 19.
 */
package com.priralin.dailyconfesson.webhelpers;

import android.os.Handler;
import android.os.Message;

import com.priralin.dailyconfesson.model.ArchivePictureHolder;
import com.priralin.dailyconfesson.model.BlessingPicture;
import com.priralin.dailyconfesson.model.Comment;
import com.priralin.dailyconfesson.model.CommentUser;
import com.priralin.dailyconfesson.model.Like;
import com.priralin.dailyconfesson.model.YearArchiveHolder;
import com.priralin.dailyconfesson.util.Constants;
import com.priralin.dailyconfesson.util.Helper;
import com.priralin.dailyconfesson.util.JsonParser;
import com.priralin.dailyconfesson.util.Utils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * this web helper is to get archive pictures
 */
public class GetArchivePicturesHelper implements Runnable {

    /**
     * Receives message 19 or 20; every send happens on the thread running run(), because the
     * response handler runs inside execute.
     */
    private Handler mRespHandler;
    /**
     * Rebuilt on each successful response; holds one entry per month and year that has at least
     * one accepted picture, before empty months are filled in.
     */
    private ArrayList<ArchivePictureHolder> mArchivePictureHolderList;
    /**
     * Starts as the first picture's show_date and is replaced whenever Helper.compareDate(minDate,
     * showDate, null) is false. It covers every picture in the response, including ones later
     * filtered out, and stays null until a success response with pictures is parsed.
     */
    private String minDate;

    /**
     * constructor method of this class
     *
     * @param handler
     */
    public GetArchivePicturesHelper(Handler handler) {
        mRespHandler = handler;
    }

    /**
     * main function to be executed when calling the thread
     */
    @Override
    public void run() {
        // A new client per run; its connection manager is shut down after the request whether or
        // not it failed.
        HttpClient httpClient = new DefaultHttpClient();
        try {
            // specify the URL you want to post to
            HttpPost httppost = new HttpPost(Utils.getCorrectURL(Constants.HOST_URL + Constants.API_GET_ALL_PICS));

            // create a custom response handler
            ResponseHandler<Object> responseHandler = new GetArchiveResponseHandler();
            // The response handler runs synchronously inside execute, so all parsing and messaging
            // finish before the shutdown below.
            httpClient.execute(httppost, responseHandler);

        } catch (Exception ex) {
            ex.printStackTrace();
            // Request and connection errors end here; JSON errors are handled inside parseJSON and
            // do not reach this catch.
            mRespHandler.sendEmptyMessage(19);
        }
        httpClient.getConnectionManager().shutdown();
    }

    private class GetArchiveResponseHandler implements ResponseHandler<Object> {

        @Override
        public Object handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
            HttpEntity entity = response.getEntity();
            JsonParser jsonParser = new JsonParser(entity);
            JSONObject jsonObject = jsonParser.getJSONObject();
            parseJSON(jsonObject);
            return null;
        }

        /**
         * parse JSON Object sent from server and send message according to the status
         *
         * @param jsonObject
         */
        private void parseJSON(JSONObject jsonObject) {
            try {
                int result = jsonObject.getInt("result");
                // Only 0 and 1 are handled; any other result value matches no case and posts no
                // message at all.
                switch (result) {
                    case 0: // failure
                        mRespHandler.sendEmptyMessage(19);
                        break;
                    case 1: // success
                        // Reset before the loop so a reused helper never carries holders over from
                        // an earlier response.
                        mArchivePictureHolderList = new ArrayList<>();

                        // response data
                        JSONArray picsObject = jsonObject.getJSONArray("pics");
                        int picsLength = picsObject.length();

                        // A missing id, filename, show_date or show_time throws out of this loop
                        // to the outer catch, discarding every picture parsed so far and posting
                        // 19.
                        for (int i = 0; i < picsLength; i++) {
                            JSONObject singlePicObject = picsObject.getJSONObject(i);

                            String id = singlePicObject.getString("id");
                            String filename = singlePicObject.getString("filename");
                            String showDate = singlePicObject.getString("show_date");
                            String showTime = singlePicObject.getString("show_time");

                            // Seeds minDate with the first picture so the comparison below always
                            // has a value to compare against.
                            if (i == 0) {
                                minDate = showDate;
                            }

                            if (!Helper.compareDate(minDate, showDate, null)) {
                                minDate = showDate;
                            }

                            ArrayList<Comment> comments = new ArrayList<Comment>();
                            // A missing comments array or a malformed comment stops comment
                            // parsing for this picture only; comments read before the error are
                            // kept and the picture is still built.
                            try {
                                JSONArray commentsArray = singlePicObject.getJSONArray("comments");
                                for (int j = 0; j < commentsArray.length(); j++) {
                                    JSONObject commentObject = commentsArray.getJSONObject(j);
                                    String commentContent = commentObject.getString("content");
                                    String createTime = commentObject.getString("create_time");
                                    String status = commentObject.getString("status");
                                    JSONObject userObject = commentObject.getJSONObject("user");
                                    String username = userObject.getString("username");
                                    String avatar = userObject.getString("avatar");
                                    CommentUser commentUser = new CommentUser(username, Utils.getCorrectURL(Constants.AVATARS_URL + avatar));
                                    Comment comment = new Comment(commentContent, createTime, status, commentUser);
                                    comments.add(comment);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            ArrayList<Like> likes = new ArrayList<Like>();
                            // Likes get the same tolerance: a missing or malformed likes array
                            // keeps the likes read so far and does not drop the picture.
                            try {
                                JSONArray likesArray = singlePicObject.getJSONArray("likes");
                                for (int j = 0; j < likesArray.length(); j++) {
                                    JSONObject likesObject = likesArray.getJSONObject(j);
                                    String like_id = likesObject.getString("id");
                                    Like like = new Like(like_id);
                                    likes.add(like);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            BlessingPicture blessingPicture = new BlessingPicture(id, filename, Utils.getCorrectURL(Constants.PICS_URL + filename), showDate, showTime, comments, likes);
                            try {
                                // Only morning pictures whose show_date is strictly after the
                                // fixed date pass; 2020-03-14 itself is excluded while 2020-03-15
                                // is kept. An unparsable show_date skips just this picture.
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                                Date launchDate = sdf.parse("2020-03-14");
                                Date showDateDate = sdf.parse(showDate);
                                if (blessingPicture.getShowTime().equals("morning") && showDateDate.after(launchDate)) {
                                    addArchivePictureToHolder(blessingPicture);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        // Orders month holders chronologically by year and month, so the year
                        // grouping below meets years in ascending order.
                        Collections.sort(mArchivePictureHolderList, new ArchiveHolderComparator());
                        ArrayList<YearArchiveHolder> yearArchiveHolders = makeYearArchiveHolderList(mArchivePictureHolderList);

                        // obtainMessage returns a Message already targeted at mRespHandler, so
                        // sendMessage delivers it there.
                        Message message = mRespHandler.obtainMessage();
                        message.what = 20;
                        message.obj = yearArchiveHolders;
                        mRespHandler.sendMessage(message);

                        break;
                }
            } catch (Exception e) {
                // Also reached when the result key or the pics array is missing.
                mRespHandler.sendEmptyMessage(19);
                e.printStackTrace();
            }
        }

        /**
         * this method will add the blessing picture to the holder
         * @param blessingPicture
         */
        private void addArchivePictureToHolder(BlessingPicture blessingPicture) {

            // Helper.picNeedToBeAddedToArchive makes the final inclusion decision; a rejected
            // picture leaves every holder unchanged.
            if (!Helper.picNeedToBeAddedToArchive(blessingPicture)) {
                return;
            }

            // Month name, year and numeric month are all derived from show_date; name and year
            // form the grouping key, and monthShort is what the comparator and gap filling parse.
            String month = Helper.monthToString(Helper.getMonthFromString(blessingPicture.getShowDate()));
            String year = Helper.getYearFromDateStr(blessingPicture.getShowDate());
            String monthShort = Helper.getMonthShortStrFromDate(blessingPicture.getShowDate());


            if (mArchivePictureHolderList.size() != 0) {
                boolean add = false;
                // Linear scan for a holder with the same month name and year; the first match
                // receives the picture, so each month and year pair gets a single holder.
                for (ArchivePictureHolder holder : mArchivePictureHolderList) {
                    if (holder.getMonthText().equals(month) && holder.getYear().equals(year)) {
                        holder.addBlessingPicture(blessingPicture);
                        add = true;
                        break;
                    }
                }
                // No holder matched this month and year, so a new one is started with this
                // picture.
                if (!add) {
                    ArchivePictureHolder holder = new ArchivePictureHolder(month, year, monthShort);
                    holder.addBlessingPicture(blessingPicture);
                    mArchivePictureHolderList.add(holder);
                }
            } else {
                // With an empty list the first accepted picture always starts a new holder.
                ArchivePictureHolder holder = new ArchivePictureHolder(month, year, monthShort);
                holder.addBlessingPicture(blessingPicture);
                mArchivePictureHolderList.add(holder);
            }
        }

        /**
         * this method will new the YearArchiveHolder object list from the arrayList
         * @param archivePictureHolderList
         * @return
         */
        private ArrayList<YearArchiveHolder> makeYearArchiveHolderList(ArrayList<ArchivePictureHolder> archivePictureHolderList) {
            // Collects distinct years in the order they first appear, which after the earlier sort
            // is ascending. With an empty input no years exist and minDate is never read.
            ArrayList<YearArchiveHolder> yearArchiveholderList = new ArrayList<>();
            ArrayList<String> years = new ArrayList<>();
            for (ArchivePictureHolder eachHolder : archivePictureHolderList) {
                if (!years.contains(eachHolder.getYear())) {
                    years.add(eachHolder.getYear());
                }
            }

            // Per year: gather its holders, add an empty holder for every Helper.months name not
            // yet present, then sort. For example, a minDate of 2020-03-15 gives year 2020 months
            // from March on, while every other year gets all months.
            for (String year : years) {
                ArrayList<ArchivePictureHolder> holders = new ArrayList<>();
                for (ArchivePictureHolder eachHolder : archivePictureHolderList) {
                    if (year.equals(eachHolder.getYear())) {
                        holders.add(eachHolder);
                    }
                }
                for (String month : Helper.months) {
                    String monthShort = Helper.monthToShortMonth(month);

                    // skip months before the earliest picture within its year
                    if (Integer.parseInt(monthShort) < Helper.getMonthFromString(minDate) && Integer.parseInt(Helper.getYearFromDateStr(minDate)) == Integer.parseInt(year)) {
                        continue;
                    }

                    boolean add = true;
                    for (ArchivePictureHolder archivePictureHolder : holders) {
                        // Uses contains on the month text, so any holder whose text includes the
                        // month name counts as present.
                        if (archivePictureHolder.getMonthText().contains(month)) {
                            add = false;
                            break;
                        }
                    }
                    if (add) {
                        holders.add(new ArchivePictureHolder(month, year, monthShort));
                    }
                }

                // Re-sorts so the newly added empty months fall into chronological order alongside
                // the populated ones.
                Collections.sort(holders, new ArchiveHolderComparator());

                yearArchiveholderList.add(new YearArchiveHolder(year, holders));
            }

            return yearArchiveholderList;
        }

        /**
         * Compares holders by the first day of their month, built as year-monthShort-1; year 2021
         * with monthShort 03 parses to 2021-03-01.
         */
        class ArchiveHolderComparator implements Comparator<ArchivePictureHolder> {

            @Override
            public int compare(ArchivePictureHolder o1, ArchivePictureHolder o2) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    return sdf.parse(o1.getYear() + "-" + o1.getMonthShort()+ "-" + "1").compareTo(sdf.parse(o2.getYear()+ "-" + o2.getMonthShort() + "-" + "1"));
                } catch (Exception e) {
                    e.printStackTrace();
                    // Returns 1 whenever either holder's year or month cannot be parsed, whatever
                    // the argument order.
                    return 1;
                }
            }
        }

    }

}
