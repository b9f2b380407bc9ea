/*
 * Runs a two-minute resend countdown as a started service. Each second it broadcasts the time
 * left, and it sets the shared App.resendCountdownEnded flag to false at the start and to true at
 * the end. The timer starts in onCreate, so a second start of a running service does not restart
 * the count.
 */
package contractor.service;

import android.app.Service;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.IBinder;

import contractor.App;

public class CountDownServiceSMS extends Service {
    CountDownTimer countDownTimer;

    /**
     * One intent is reused for every broadcast, so the final broadcast from onFinish still carries
     * the last BROADCAST_MILLISECOND value set by onTick.
     */
    Intent broadcastIntent = new Intent(BROADCAST_ACTION);
    private static final String BROADCAST_ACTION =
            "contractor.hamgaman.countdownsms";

    @Override
    public IBinder onBind(Intent intent) {

        throw new UnsupportedOperationException("Not yet implemented");
    }



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        return START_STICKY;
    }





    @Override
    public void onCreate() {
        super.onCreate();
        App.resendCountdownEnded=false;
        // The count totals 120000 ms with a 1000 ms step, so receivers see about 120 ticks with
        // falling millisUntilFinished.
        countDownTimer = new CountDownTimer(2 * 60 * 1000, 1000) {

            public void onTick(long millisUntilFinished) {


                broadcastIntent.putExtra("BROADCAST_MILLISECOND", millisUntilFinished);


                sendBroadcast(broadcastIntent);

            }

            public void onFinish() {

                App.resendCountdownEnded=true;
                sendBroadcast(broadcastIntent);
            }
        };
        countDownTimer.start();
    }

    @Override
    public void onDestroy() {
        // The count stops with the service, so no tick or end arrives after it is gone.
        countDownTimer.cancel();
        super.onDestroy();
    }
}
