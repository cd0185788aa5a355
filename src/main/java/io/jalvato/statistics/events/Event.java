package io.jalvato.statistics.events;

import io.jalvato.JalvaTo;
import io.jalvato.internal.Param;

/**
 * Base for tracked events. The hooks run around sending, and by default an event can be sent
 * unless user tracking is limited.
 */
public abstract class Event {

    public Event(){

    }

    public void onBeforeSendingEvent(){
        //doAction on before sending Event
    }

    public void onAfterSendingEvent(){
       //doAction on after sending Event
    }

    public abstract int getCategory();

    public Param getEventData(){
        return new Param();
    }

    public boolean canBeSent(){
        return !JalvaTo.getLimitUserTracking();
    }
}
