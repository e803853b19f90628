/*
 * Plays the alarm sound repeatedly on a background thread. It raises the music stream to maximum
 * volume and plays the raw alarm resource up to NUM_OF_SONGS times with pauses in between. It then
 * restores the saved volume and, eight seconds later, broadcasts that the alarm clock stopped
 * ringing. The static isPlayingSound flag is shared with that thread, and onDestroy clears it,
 * interrupts the thread and releases the player to cut playback short.
 */
package com.evvatec.MojPlus.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.IBinder;

import com.evvatec.MojPlus.R;
import com.evvatec.MojPlus.helper.Common;

public class DEAlarmService extends Service {

    /**
     * Static, so its value holds for the whole process. It is set true when the thread begins and
     * false when the loop ends or the service is destroyed.
     */
    public static boolean isPlayingSound = false;
    private MediaPlayer   mediaPlayer;
    private Thread        thread;
    private Context context;
    private AudioManager    audioManager;

    /**
     * With 3 s before the first play and 13 s before each later one, the twelfth start comes 3 +
     * 11 × 13 = 146 s after the thread begins.
     */
    private static final int NUM_OF_SONGS     = 12;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Common.log("DEService onStartCommand()");

        context = this;

        // A start while an earlier one still plays leaves that one ringing, with its saved volume.
        if (thread != null && thread.isAlive()) {
            return Service.START_STICKY;
        }

        try {

            //POVECAM glasnost
            audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
            // The volume is saved before it is raised and kept final, so the thread can restore it
            // afterwards.
            final int currVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);

            // MediaPlayer.create returns null when the resource can't be prepared. The next call
            // then throws into the catch block below, and no thread starts.
            mediaPlayer = MediaPlayer.create(context, R.raw.alarm);

            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            mediaPlayer.setVolume(1f, 1f);

            thread = new Thread() {
                public void run() {

                    super.run();

                    isPlayingSound = true;

                    for (int i=0; i < NUM_OF_SONGS ; i++){
                        try {
                            Common.log("Service start alarm:"+i);


                            if(i == 0){
                                //3 sekunde za prvič
                                Thread.sleep(3000);
                            }else{
                                Thread.sleep(13000);
                            }

                            // Checked before each play, so clearing the flag in onDestroy ends the
                            // loop before the next start.
                            if(mediaPlayer != null && isPlayingSound){
                                // Calling start on a player that finished playing starts the clip
                                // again from the beginning.
                                mediaPlayer.start();
                            }else{
                                break;
                            }


                        }catch (Exception e){
                            // An interrupt during sleep lands here; the flag is cleared and the
                            // loop ends at once.
                            Common.log("Thread interunpted");
                            Common.exception(e);
                            isPlayingSound = false;
                            break;
                        }
                    }


                    //Ko se ugasne
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currVolume, 0);
                    isPlayingSound = false;

                    Thread stopBroadcastThread = new Thread(){
                        public void run() {
                            super.run();
                            try {
                                // A separate thread waits 8 s, so the stop broadcast follows the
                                // end of the loop by that delay. It is sent through the context
                                // saved in onStartCommand.
                                Thread.sleep(8000);
                                Intent stopIntent = new Intent();
                                stopIntent.setAction("com.evvatec.MojPlus.activity.MainActivity.alarmClockStopRinging");
                                context.sendBroadcast(stopIntent);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    };
                    stopBroadcastThread.start();

                }
            };

            thread.start();
            
        }catch (Exception e){
            Common.exception(e);
        }

        // START_STICKY asks the system to recreate the service after it is killed. A start while
        // the thread is still alive returns early above.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        Common.log("DEAlarmService onDestroy()");

        try {

            isPlayingSound = false;

            try {
                // thread is null if onStartCommand never started it, and the resulting exception
                // is caught just below.
                thread.interrupt();
                thread = null;
            }catch (Exception e){
                Common.exception(e);
            }

            if(mediaPlayer!=null) {
                mediaPlayer.reset();
                mediaPlayer.release();
            }

        }catch (Exception e){
            Common.exception(e);
        }

    }

    /**
     * Creates the player on the main thread in onPreExecute, then in the background starts it five
     * times at 10 s intervals. A failed round is logged and the loop continues.
     */
    class PlaySongTask extends AsyncTask {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mediaPlayer = MediaPlayer.create(context, R.raw.alarm);
        }

        @Override
        protected Object doInBackground(Object[] objects) {

            for (int i=0; i < 5 ; i++){
                try {
                    Common.log("Service start alarm:"+i);

                    if(mediaPlayer != null){
                        mediaPlayer.start();
                    }else{
                        break;
                    }

                    Thread.sleep(10000);

                }catch (Exception e){
                    Common.exception(e);
                }
            }

            return null;
        }
    }


}
