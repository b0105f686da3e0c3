/*
 * Gives the app a clock aligned with the server. updateServerTime records a server timestamp
 * together with the device time at which it was received. Every other method derives the current
 * time from those two values, or from the device clock if no server time has been set.
 */
package pl.prilatro.obvolor.portal.managers;

import java.util.Date;

import org.androidannotations.annotations.EBean;

import timber.log.Timber;

@EBean(scope = EBean.Scope.Singleton)
public class CurrentTimeProvider
{

    private Date serverTime;
    private Date updateTime;

    private void log(String s) {
        Timber.i("CTP: " + s);
    }

    /**
     * Both values must be set together, since later reads add the device time elapsed since this
     * call to the server time.
     */
    public void updateServerTime(Date serverTime) {
        this.serverTime = serverTime;
        this.updateTime = new Date();
    }

    public Date getCurrentTime() {
        if (serverTime == null || updateTime == null) {
            return new Date();
        }
        else {
            // Example: server time 12:00:00 was stored when the device read 11:58:00; at device
            // time 11:58:30 this returns 12:00:30.
            return new Date(System.currentTimeMillis() - updateTime.getTime() + serverTime.getTime());
        }
    }

    public long currentTimeMillis() {
        return getCurrentTime().getTime();
    }

    /**
     * Both ends are inclusive, and a null end gives false.
     */
    public boolean isCurrent(Date startDate, Date endDate) {
        if (startDate == null || endDate == null) {
            return false;
        }
        return (currentTimeMillis() >= startDate.getTime() && currentTimeMillis() <= endDate.getTime());
    }

    /**
     * The offset is in seconds and may be negative for a time in the past.
     */
    public Date offsetSeconds(long offset) {
        return new Date(currentTimeMillis() + offset * 1000L);
    }

    /**
     * @param time in millis
     */
    public boolean isPast(long time) {
        return new Date(time).before(getCurrentTime());
    }
}
