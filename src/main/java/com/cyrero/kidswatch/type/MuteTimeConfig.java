/*
 * Pairs a mute flag with an integer list; the constructor stores both as given.
 */
package com.cyrero.kidswatch.type;

import java.util.List;

public class MuteTimeConfig {
    boolean mute;
    List<Integer> mute_time;


    public MuteTimeConfig(boolean _mute,List<Integer> _mute_time) {
        this.mute = _mute;
        this.mute_time = _mute_time;
    }
}
