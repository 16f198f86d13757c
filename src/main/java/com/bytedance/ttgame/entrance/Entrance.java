/*
 * Describes one named entry a module offers, with setup, a button click handler and one of three
 * type codes.
 */
package com.bytedance.ttgame.entrance;

import android.widget.Button;

import com.cocos.game.AppActivity;

public interface Entrance {
    int TYPE_INFO = 0;
    int TYPE_DEBUG = 1;
    int TYPE_FEATURE = 2;

    String getName();

    void init(AppActivity activity);

    void onClick(AppActivity activity, Button button);

    int getType();
}
