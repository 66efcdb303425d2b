import java.util.Timer;
import java.util.TimerTask;

// Timer (implemented using a TimerTask) that calls run() on a Runnable object at a set interval.
public final class GameTimer extends TimerTask
{
        public Timer timer;
        public Runnable target;

        public GameTimer(int timerLength, Runnable r)
        {
                target = r;
                timer = new Timer();
                // Fixed-delay schedule: the first call comes after one interval, then one call per
                // interval.
                timer.schedule(this, timerLength, timerLength);
        }

        /**
         * Runs on the Timer's own thread, not the thread that delivers key and command events.
         */
        public void run()
        {
                target.run();
        }
}
