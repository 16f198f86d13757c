/*
 * Lets a module list the Entrance entries it provides.
 */
package com.bytedance.ttgame.entrance;

import java.util.List;

public interface IModule {
    List<Entrance> getEntrances();
}
