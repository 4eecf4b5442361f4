/*
 * Background task that waits for an audio stream to fall silent. It looks up
 * android.media.AudioSystem.isStreamActive by reflection and calls it in a loop. AudioService
 * starts subclasses whose onPostExecute acts on the result on the main thread, and stops them with
 * cancel(true). That interrupts the sleep and ends the loop with false. Only the first execute
 * argument is read, so execute needs at least one stream type.
 */
package com.priberex.audiocustomizer.service;

import android.os.AsyncTask;

import com.priberex.audiocustomizer.data.DebugLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** AsyncTask that polls android.media.AudioSystem#isStreamActive once per second and returns
 * true once the given stream is no longer active, false if the check is unavailable or fails.
 */
public class StreamActivityWaiter extends AsyncTask<Integer, Integer, Boolean> {
    @Override
    protected Boolean doInBackground(Integer... args) {
        return awaitStreamInactive(args);
    }

    protected Boolean awaitStreamInactive(Integer... args) {
        final int streamType = args[0];
        try {
            Class<?> audioSystem = Class.forName("android.media.AudioSystem");
            Method isStreamActive;
            int mode = 0;
            // mode records which form was found. Mode 1 is the (int, int) form, called with 0 as
            // the second argument. Mode 0 is the fallback (int) form.
            try {
                isStreamActive = audioSystem.getMethod("isStreamActive", int.class, int.class);
                mode = 1;
            } catch(NoSuchMethodException e) {
                isStreamActive = audioSystem.getMethod(
                        "isStreamActive", int.class);
            }
            while(true) {
                // The first check comes only after one second. A sound that ends within that
                // second is reported inactive on the first check.
                Thread.sleep(1000);
                boolean active;
                if(mode == 0)
                    active = (Boolean)isStreamActive.invoke(null, streamType);
                else if(mode == 1)
                    active = (Boolean)isStreamActive.invoke(null, streamType, 0);
                else return false; // Cannot allow it to proceed

                DebugLog.log("isActive: "+streamType+" "+active);
                if(!active) return true;
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }
}
