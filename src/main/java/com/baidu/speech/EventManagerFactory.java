/*
 * Builds speech event managers by type string and supplies a base class that moves work onto the
 * thread that created the manager. create maps "asr", "wp" and "slot" to their managers. In
 * AbsStreamManager, send posts each command to a Handler bound to the creating thread's Looper,
 * where the subclass's sendOnUiThread handles it. publishEvent posts results back through the same
 * Handler to each registered listener. SlotsEventManager uses this to run a slot word upload on a
 * worker thread and report a "slot.finish" event afterwards.
 */
package com.baidu.speech;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.voicerecognition.android.Device;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventManagerFactory {


    public static final Logger logger = Logger.getLogger("EventManagerFactory");

    public static final String TAG = "EventManagerFactory";

    /**
     * Type matching is exact and case-sensitive; an unmatched or null type returns null, so
     * callers must check the result.
     */
    public static final EventManager create(final Context context, final String type, final String params) {
        EventManager em = null;
        if ("asr".equals(type)) {
            em = new EventManagerAsrWrapper(context);
        } else if ("wp".equals(type)) {
            em = new EventManagerWp(context);
        } else if ("slot".equals(type)) {
            em = new SlotsEventManager(context);
        }
        return em;
    }

    public static final EventManager create(final Context context, final String type) {
        return create(context, type, null);
    }

    abstract static class AbsStreamManager implements EventManager {

        /**
         * Bound to the Looper of the thread running the constructor, so both queued commands and
         * listener callbacks run on that thread.
         */
        final Handler handler;

        /**
         * Guarded by its own monitor because the public register and unregister methods can be
         * called from any thread while publishEvent iterates the list on the handler thread.
         */
        final ArrayList<EventListener> listeners;

        AbsStreamManager(final Context context) {
            handler = new Handler(Looper.myLooper());
            listeners = new ArrayList<EventListener>();
        }


        @Override
        public final void send(final String name, final String params, final byte[] data, final int offset, final int length) {
            // Posting makes send return at once; commands then run one at a time on the handler
            // thread, in the order they were sent.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    sendOnUiThread(name, params, data, offset, length);
                }
            });
        }

        abstract void sendOnUiThread(String name, String params, byte[] data, int offset, int length);

        @Override
        public final void registerListener(final EventListener listener) {
            synchronized (listeners) {
                listeners.add(listener);
            }
        }

        @Override
        public final void unregisterListener(EventListener listener) {
            synchronized (listeners) {
                listeners.remove(listener);
            }
        }

        /**
         * Listeners are called on the handler thread even when publishEvent is invoked from a
         * worker thread, as SlotsEventManager does.
         */
        protected final void publishEvent(final String name, final String params, final byte[] data, final int offset, final int length) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (listeners) {
                        for (EventListener listener : listeners) {
                            // A null params is replaced by an empty JSON object string, so
                            // listeners never receive null params.
                            listener.onEvent(name, params == null ? new JSONObject().toString() : params, data, offset, length);
                        }
                        if ("asr.exit".equals(name)) {
                            handler.removeCallbacks(this); // 退出事件
                        }
                    }
                }
            });
        }

    }


    /**
     * Uploads one named slot and its word list, then reports the outcome as a "slot.finish" event;
     * any other command name is ignored.
     */
    static class SlotsEventManager extends AbsStreamManager {

        static final String SERVER_URL = "http://upl.baidu.com/words/add";

        Context mContext;

        SlotsEventManager(Context context) {
            super(context);
            mContext = context;
        }


        @Override
        void sendOnUiThread(final String name, final String params, final byte[] data, final int offset, final int length) {
            if ("slot.start".equals(name)) {
                logger.log(Level.FINE, name);
                // The HTTP request runs on a new thread so the handler thread is not blocked; its
                // result comes back through publishEvent.
                new Thread() {
                    @Override
                    public void run() {
                        JSONObject input = null;
                        HashMap<String, Object> res = new HashMap<String, Object>();
                        try {
                            // params must be a JSON object with string fields "name" and "words";
                            // unparsable params or a missing field throws and ends in the catch
                            // below with error -1.
                            input = new JSONObject(params);
                            String slotName = input.getString("name");
                            String wordsString = input.getString("words");
                            // Words are split on commas without trimming, so "red, blue" gives
                            // "red" and " blue".
                            String[] words = wordsString.split(",");
                            JSONObject slot = new JSONObject();
                            slot.put("slot_name", slotName);
                            JSONArray slotValues = new JSONArray();
                            if (words != null) {
                                // Each word becomes an entry with a fixed frequency of 100, e.g.
                                // "a,b" yields slot_value
                                // [{name:a,frequency:100},{name:b,frequency:100}].
                                for (String w : words) {
                                    JSONObject j = new JSONObject();
                                    j.put("name", w);
                                    j.put("frequency", 100);
                                    slotValues.put(j);
                                }
                            }
                            slot.put("slot_value", slotValues);

                            String uid = Device.getDeviceID(mContext);
                            // A fresh random UUID is sent as glb on every upload, while uid comes
                            // from the device.
                            String gid = UUID.randomUUID().toString();

                            String content = slot.toString();

                            List l = new ArrayList();
                            // Each value is URL-encoded as UTF-8 so the JSON content travels as
                            // one form field; the three pairs are then passed to EventContext.join
                            // with "&" as the separator.
                            l.add("uid=" + URLEncoder.encode(uid, "utf-8"));
                            l.add("glb=" + URLEncoder.encode(gid, "utf-8"));
                            l.add("content=" + URLEncoder.encode(content, "utf-8"));

                            String s = new EventContext(mContext).join(l, "&");

                            HashMap<String, String> heads = new HashMap<String, String>();

                            heads.put("Content-Type", "application/x-www-form-urlencoded");
                            String httpRes = new EventContext(mContext).httpRequest(
                                    SERVER_URL + "?version=1",
                                    heads, s.getBytes("utf-8"), true
                            );

                            // The reply must be JSON holding result.err_no; 0 maps to desc
                            // "success" and any other number to "fail", while a reply lacking
                            // those fields throws into the catch.
                            JSONObject json = new JSONObject(httpRes);
                            int err = json.getJSONObject("result").getInt("err_no");
                            res.put("error", err);
                            res.put("desc", err == 0 ? "success" : "fail");
                            logger.info("slot uplad, server response : " + json);
                        } catch (Exception e) {
                            // Any exception here, including network or JSON errors, is reported as
                            // error -1 with the exception text as desc.
                            res.put("error", -1);
                            res.put("desc", String.valueOf(e));
                            e.printStackTrace();
                            logger.log(Level.WARNING, "slot upload, error", e);
                        }
                        // Reached after both the success path and the catch path, so a
                        // "slot.start" normally produces one "slot.finish" event holding error and
                        // desc.
                        publishEvent("slot.finish", new JSONObject(res).toString(), null, 0, 0);
                    }
                }.start();
            }
        }
    }

    static class TtsEventManager extends AbsStreamManager {

        TtsEventManager(Context context) {
            super(context);
        }

        @Override
        void sendOnUiThread(String name, String params, byte[] data, int offset, int length) {
            if ("start".equals(name)) {

            }
        }

    }


}
