/*
 * Declares a callback that receives the updated list of schedules.
 */
package org.soldaria;

import java.util.List;

import org.soldaria.telldus.Schedule;

public class Cache {
    public interface ScheduleCacheChangedListener {
        void onScheduleCacheChanged(List<Schedule> list);
    }
}
