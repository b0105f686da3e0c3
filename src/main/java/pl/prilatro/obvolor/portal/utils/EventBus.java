package pl.prilatro.obvolor.portal.utils;

import org.androidannotations.annotations.EBean;

/**
 * One application-wide bus. Subscribers mark their handlers with greenrobot's @Subscribe, and
 * events are delivered on the posting thread.
 */
@EBean(scope = EBean.Scope.Singleton)
public class EventBus {
    private final org.greenrobot.eventbus.EventBus bus = org.greenrobot.eventbus.EventBus.getDefault();

    public void register(Object subscriber) {
        bus.register(subscriber);
    }

    public void unregister(Object subscriber) {
        bus.unregister(subscriber);
    }

    public void post(Object event) {
        bus.post(event);
    }
}
